/*
 * Captures what the app sends to receipt printers. The USB and Bluetooth shadows both write into
 * one static buffer, and attachUsb or pairBluetooth set up a device and clear that buffer. A test
 * calls a setup method before printing and reads the output with text(). Output from several
 * prints accumulates until the next setup call.
 */
package com.tornera.smartlink;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

/**
 * Receipt printers on Robolectric's Bluetooth and USB shadows, keeping every byte the app sends.
 * Tests using them add {@code @Config(shadows = {Printers.Usb.class, Printers.Bt.class})}.
 */
public class Printers {
    /**
     * Shared by both shadows and by every test in the run; only attachUsb and pairBluetooth reset
     * it.
     */
    static final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    @Implements(UsbDeviceConnection.class)
    public static class Usb extends ShadowUsbDeviceConnection {
        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            // Only transfers toward the device are recorded, and the full length is always
            // returned so the app sees a complete write.
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) printed.write(buffer, 0, length);
            return length;
        }
    }

    @Implements(BluetoothSocket.class)
    public static class Bt extends ShadowBluetoothSocket {
        @Implementation
        @Override
        protected OutputStream getOutputStream() {
            // Every shadowed Bluetooth socket writes into the same buffer.
            return printed;
        }
    }

    /** A USB printer with the first vendor/product id pair the app looks for, permission granted. */
    static void attachUsb(Context ctx) {
        printed.reset();
        // Endpoint address 0x01 has the direction bit clear, so getDirection() reports USB_DIR_OUT
        // and bulkTransfer above records the app's writes.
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
        shadowOf((UsbManager) ctx.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
    }

    /** A paired Bluetooth printer with the given name. */
    static void pairBluetooth(String name) {
        printed.reset();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(printer).setName(name);
        // The bonded set is replaced by this single device, so it is the only printer the adapter
        // reports.
        shadowOf(adapter).setBondedDevices(Collections.singleton(printer));
    }

    static String text() {
        // Decoded as US-ASCII; bytes outside that range become replacement characters, which still
        // allows substring checks on receipt text.
        return new String(printed.toByteArray(), StandardCharsets.US_ASCII);
    }
}
