package com.tornera.smartlink;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * A receipt printer on Robolectric's UsbManager: one bulk OUT endpoint, whose bytes are collected
 * (the shadow's pipe must be drained while the app writes). Tests using it add
 * {@code @Config(shadows = UsbPrinterDevice.Manager.class)}.
 */
public class UsbPrinterDevice {
    public final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    @Implements(UsbManager.class)
    public static class Manager extends ShadowUsbManager {
        static volatile UsbDeviceConnection opened;

        @Implementation
        @Override
        protected UsbDeviceConnection openDevice(UsbDevice device) {
            opened = super.openDevice(device);
            return opened;
        }
    }

    /** Attaches a printer with the first vendor/product id pair the app looks for, permission granted. */
    public UsbPrinterDevice(Context ctx) {
        UsbEndpoint out = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbInterface intf = new UsbInterface(0, 0, "printer", 7, 1, 2);
        intf.setEndpoints(new Parcelable[]{out});
        UsbConfiguration config = new UsbConfiguration(1, "config", 0, 0);
        config.setInterfaces(new Parcelable[]{intf});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 1157, 30017, 7, 1, 2, "maker", "printer", "1",
                new UsbConfiguration[]{config}, "serial", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "serial";
                    }
                });
        Manager.opened = null;
        shadowOf((UsbManager) ctx.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        Thread drain = new Thread(() -> {
            try {
                // The shadow makes its pipe when the app claims the interface.
                while (Manager.opened == null || ReflectionHelpers.getField(shadowOf(Manager.opened), "outgoingDataPipedInputStream") == null) {
                    Thread.sleep(5);
                }
                InputStream in = shadowOf(Manager.opened).getOutgoingDataStream();
                for (int b = in.read(); b >= 0; b = in.read()) {
                    synchronized (printed) {
                        printed.write(b);
                    }
                }
            } catch (Exception ignored) {
            }
        });
        drain.setDaemon(true);
        drain.start();
    }

    public String text() throws InterruptedException {
        Thread.sleep(300);
        synchronized (printed) {
            return new String(printed.toByteArray(), java.nio.charset.StandardCharsets.US_ASCII);
        }
    }
}
