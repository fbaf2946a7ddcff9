// Stand-in for the USB receipt-printer driver under this name, which no registry serves: the
// same driver as UsbPrinterController, with the method names that QuotePopOptions calls.
package printer.usb.driver;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.os.Handler;

public class UsbPrinter {
    private final UsbPrinterController driver;

    public UsbPrinter(Context context, Handler handler) {
        driver = new UsbPrinterController(context, handler);
    }

    public void Close() { driver.close(); }

    public UsbDevice FindDevice(int vendorId, int productId) { return driver.getDevice(vendorId, productId); }

    public boolean HasPermission(UsbDevice device) { return driver.hasPermission(device); }

    public void RequestPermiss(UsbDevice device) { driver.requestPermission(device); }

    public boolean WriteBytes(byte[] data, UsbDevice device) { return driver.sendBytes(data, device); }

    public boolean WriteText(String text, String charset, UsbDevice device) { return driver.sendText(text, charset, device); }
}
