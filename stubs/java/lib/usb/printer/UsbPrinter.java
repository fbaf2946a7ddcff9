// Stand-in for the USB receipt-printer driver under this name, which no registry serves: the
// same driver as printer.usb.driver.UsbPrinterController, with the names SOPopOptions calls.
package lib.usb.printer;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.os.Handler;

import printer.usb.driver.UsbPrinterController;

public class UsbPrinter {
    private final UsbPrinterController driver;

    public UsbPrinter(Context context, Handler handler) {
        driver = new UsbPrinterController(context, handler);
    }

    public void resetConnection() { driver.close(); }

    public UsbDevice findDevice(int vendorId, int productId) { return driver.getDevice(vendorId, productId); }

    public boolean hasPermission(UsbDevice device) { return driver.hasPermission(device); }

    public void requestPermission(UsbDevice device) { driver.requestPermission(device); }

    public boolean writeBytes(byte[] data, UsbDevice device) { return driver.sendBytes(data, device); }

    public boolean writeText(String text, String charset, UsbDevice device) { return driver.sendText(text, charset, device); }
}
