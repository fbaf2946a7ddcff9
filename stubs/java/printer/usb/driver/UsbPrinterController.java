// Stand-in for the USB receipt-printer driver the app was built with, which no registry serves.
// It drives an ESC/POS printer through android.hardware.usb: finds the device by vendor and
// product id, asks for permission (the handler gets what=0 once it is granted), claims interface 0
// and writes to its bulk OUT endpoint. Each text call prints one line.
package printer.usb.driver;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;

import java.io.UnsupportedEncodingException;

public class UsbPrinterController {
    private static final String ACTION_USB_PERMISSION = "printer.usb.driver.USB_PERMISSION";
    private final Context context;
    private final Handler handler;
    private final UsbManager usbManager;
    private UsbDeviceConnection connection;
    private UsbInterface usbInterface;
    private UsbEndpoint endpoint;
    private UsbDevice connectedDevice;

    private final BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            if (ACTION_USB_PERMISSION.equals(intent.getAction())
                    && intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false) && handler != null) {
                handler.obtainMessage(0).sendToTarget();
            }
        }
    };

    public UsbPrinterController(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
        this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    public void close() {
        if (connection != null) {
            if (usbInterface != null) connection.releaseInterface(usbInterface);
            connection.close();
        }
        connection = null;
        usbInterface = null;
        endpoint = null;
        connectedDevice = null;
    }

    public UsbDevice getDevice(int vendorId, int productId) {
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (device.getVendorId() == vendorId && device.getProductId() == productId) return device;
        }
        return null;
    }

    public boolean hasPermission(UsbDevice device) {
        return usbManager.hasPermission(device);
    }

    public void requestPermission(UsbDevice device) {
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        if (Build.VERSION.SDK_INT >= 33) {
            context.getApplicationContext().registerReceiver(permissionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.getApplicationContext().registerReceiver(permissionReceiver, filter);
        }
        Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName());
        usbManager.requestPermission(device, PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE));
    }

    private boolean open(UsbDevice device) {
        if (connection != null && device.equals(connectedDevice)) return true;
        close();
        if (device.getInterfaceCount() == 0) return false;
        UsbInterface intf = device.getInterface(0);
        for (int i = 0; i < intf.getEndpointCount(); i++) {
            UsbEndpoint ep = intf.getEndpoint(i);
            if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                endpoint = ep;
            }
        }
        if (endpoint == null) return false;
        connection = usbManager.openDevice(device);
        if (connection == null || !connection.claimInterface(intf, true)) {
            close();
            return false;
        }
        usbInterface = intf;
        connectedDevice = device;
        return true;
    }

    public boolean sendBytes(byte[] data, UsbDevice device) {
        if (!open(device)) return false;
        return connection.bulkTransfer(endpoint, data, data.length, 3000) >= 0;
    }

    public boolean sendText(String text, String charset, UsbDevice device) {
        try {
            byte[] line = (text + "\n").getBytes(charset);
            return sendBytes(line, device);
        } catch (UnsupportedEncodingException e) {
            return false;
        }
    }
}
