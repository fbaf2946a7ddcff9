/*
 * Shows one stored quotation in a popup sized to 90% of the screen, lets the user edit its
 * customer, discount and notes, and turns it into a PDF (view, system print, share) or a receipt
 * sent to a Bluetooth or USB printer. onCreate opens the financial-year database, reads the
 * currency and printer settings and, for a nonzero quote_id extra, fills the screen through
 * loadQuote; the Action extra then decides whether the fields are editable and whether delete is
 * offered. For the New and Edit actions, every menu action first calls saveQuote so the QUOTATION
 * header row matches the screen before anything is rendered. The three renderers reread the line
 * items from QUOTATION_sub, sum them into a total, and take the discount and net amount from the
 * on-screen fields, so updateNetAmount must have run for the net figure to be current.
 */
package com.tornera.smartlink;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.hardware.usb.UsbDevice;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import printer.usb.driver.UsbPrinter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.Set;
import java.util.UUID;

public class QuotePopOptions extends AppCompatActivity {

    TextView billNoView, netAmountView, grossAmountView;
    EditText custNameInput, custPhoneInput, custAreaInput, discountInput, notesInput;
    Button customerButton;
    /**
     * Linked customer id as text; "0" means no linked customer. loadQuote and onActivityResult set
     * it, the CLEAR CUST branch resets it to "0", and saveQuote writes it back.
     */
    String custId = "0";
    /**
     * Set in onCreate from the quote_id extra; every query in this class builds its WHERE clause
     * from this id.
     */
    Long quoteId;
    /**
     * grossAmount comes from the AMOUNT column in loadQuote; netAmount is recomputed by
     * updateNetAmount as gross minus the typed discount.
     */
    BigDecimal discountAmount, grossAmount, netAmount;
    SmartLinkHelper receiptUtil = new SmartLinkHelper();
    SmartLinkDatabaseHelper dbHelper;
    /**
     * billDate is the formatted BILL_DATE text set by loadQuote and printed by all three
     * renderers.
     */
    String currencyName = "", printerName = "", billDate;
    /**
     * One shared cursor field: loadQuote and each renderer assign a new query to it, replacing
     * whatever it held before.
     */
    Cursor cursor;
    /**
     * Bluetooth state filled by connectPrinter and written to by printViaBluetooth; onDestroy
     * closes any socket still held.
     */
    BluetoothAdapter bluetoothAdapter;
    BluetoothSocket bluetoothSocket;
    BluetoothDevice bluetoothDevice;
    OutputStream outputStream;
    InputStream inputStream;
    Boolean isRestricted = true;
    int pendingCount = 0;
    /**
     * "New" and "Edit" are the editable modes that save before output, "Del" also shows the delete
     * button, and any other value makes the screen view only.
     */
    String action = "New";

    /**
     * Connects through connectPrinter, then writes the receipt as plain bytes with ESC ! mode
     * switches, using fixed 32-dash separators. Returns false when the connection fails or any
     * step throws, true after flushing and closing the stream and socket.
     */
    private Boolean printViaBluetooth() {
        Boolean success = true;
        if (!connectPrinter()) {
            Toast.makeText(QuotePopOptions.this, "Check your setting for Bluetooth printer name for Quotes and make sure the printer is on and paired", Toast.LENGTH_LONG).show();
            return false;
        }
        try {

            String msg = "";
            // ESC ! n selects the print mode
            byte[] header = new byte[3];
            header[0] = 0x1B;
            header[1] = 0x21;
            header[2] |= 0x00; //normal text
            // Sends normal mode before any text so the job starts from a known print mode.
            outputStream.write(header);
            byte[] boldHeader = {0x1B, 0x21, 0x08}; //bold text

            SQLiteDatabase db = dbHelper.getReadableDatabase();
            String QueryString = "";
            // Ordering by SL_No makes the printed rows follow the serial numbers.
            QueryString = "select * from QUOTATION_sub where SALE_ID=" + quoteId + " order by SL_No;";
            BigDecimal TotalAmount = BigDecimal.ZERO;
            cursor = db.rawQuery(QueryString, null);
            int indexSlNo = cursor.getColumnIndex("SL_No");
            int indexProdId = cursor.getColumnIndex("PROD_ID");
            int indexQty = cursor.getColumnIndex("QTY");
            int indexUom = cursor.getColumnIndex("UOM");
            int indexPrice = cursor.getColumnIndex("PRICE");
            String ProductName, slno, uom;
            BigDecimal rate, qty;
            String CompInv = dbHelper.getOrCreateSetting("Company_Name_Inv", "", "Company Name in Invoice", "String", 105, 0);
            // An invoice-specific company name wins; when it is empty the general company name
            // setting is used instead.
            String CompName = CompInv;
            if (CompInv.isEmpty())
                CompName = dbHelper.getOrCreateSetting("Company_Name", "", "Company Name", "String", 100, 0);
            String CompAdd1 = dbHelper.getOrCreateSetting("Company_Add", "", "Company Address", "String", 101, 0);
            // The literal " Phone:" is always present, so this string is never empty even when
            // both settings are blank.
            String CompPhone = dbHelper.getOrCreateSetting("Company_Area", "", "Company Area", "String", 102, 0) + " Phone:" + dbHelper.getOrCreateSetting("Company_Phone", "", "Company Phone", "String", 103, 0);
            String CompEmail = dbHelper.getOrCreateSetting("Company_Web", "", "Company Web", "String", 103, 0) + " " + dbHelper.getOrCreateSetting("Company_Email", "", "Company Email", "String", 103, 0);
            msg = CompName + "\n";
            outputStream.write(header);
            outputStream.write(boldHeader);
            outputStream.write(msg.getBytes());
            outputStream.write(header);
            if (!CompAdd1.trim().isEmpty()) {
                msg = CompAdd1 + "\n";
                outputStream.write(msg.getBytes());
            }

            msg = CompPhone + "," + CompEmail + "\n";
            // With every contact setting blank, msg is " Phone:, " plus a newline, which trims to
            // "Phone:," of length 7, so the line prints only when some contact setting holds text.
            if (msg.trim().length() > 7)
                outputStream.write(msg.getBytes());

            String Header = dbHelper.getOrCreateSetting("Quote_Heading", "QUOTATION", "Header in quotation", "String", 108, 0);
            // Twelve leading spaces push the heading toward the middle of the line; an empty
            // heading setting falls back to QUOTATION.
            msg = "            " + (Header.isEmpty() ? "QUOTATION" : Header) + "\n";
            if (!msg.trim().isEmpty()) {
                outputStream.write(boldHeader);
                outputStream.write(msg.getBytes());
            }
            if (custNameInput.getText().toString().trim().length() > 0) {
                // No newline follows the name, so the quote number and date are written directly
                // after it.
                msg = "To :" + custNameInput.getText().toString();
                outputStream.write(msg.getBytes());
            }
            // billNoView already holds the "Quote# :" prefix set by loadQuote.
            msg = billNoView.getText().toString() + "    " + billDate + "\n";
            outputStream.write(msg.getBytes());
            // The dashes carry no newline; the next text is written right after them.
            msg = "--------------------------------";
            outputStream.write(msg.getBytes());
            // With no line items the whole totals block is skipped and only the footer follows.
            if (cursor != null && cursor.getCount() > 0) {
                int counter = 0;
                cursor.moveToFirst();
                do {
                    slno = cursor.getString(indexSlNo);
                    int product_id = cursor.getInt(indexProdId);
                    ProductName = receiptUtil.getProductName(product_id, dbHelper);
                    rate = receiptUtil.toBigDecimal(cursor.getString(indexPrice));
                    qty = receiptUtil.toBigDecimal(cursor.getString(indexQty));
                    uom = cursor.getString(indexUom);
                    msg = ProductName + " @" + rate.toString() + " X " + qty.toString() + " " + uom;

                    // Line amount is rate times quantity, e.g. 12.50 x 3 gives 37.50, since
                    // BigDecimal adds the scales of the two factors.
                    BigDecimal amount = rate.multiply(qty);
                    msg = slno + " " + msg + " " + receiptUtil.formatAmountPadded(amount,currencyName).trim()+"\n";
                    TotalAmount = TotalAmount.add(amount);
                    outputStream.write(msg.getBytes());
                    // counter is tested before it increments, so the stream is flushed after the
                    // 6th, 12th, 18th row and so on.
                    if (counter++ >= 5) {
                        outputStream.flush();
                        counter = 0;
                    }

                } while (cursor.moveToNext());

                msg = "--------------------------------";
                outputStream.write(msg.getBytes());


                // The total is the sum of the printed rows, not the AMOUNT stored on the header
                // row.
                msg = "Total    : " + receiptUtil.formatAmountGrouped(TotalAmount,currencyName)+"\n";
                outputStream.write(boldHeader);
                outputStream.write(msg.getBytes());
                String discInput = discountInput.getText().toString();
                // An empty discount field counts as zero, so no discount lines are printed.
                if (discInput.isEmpty()) discInput = "0";
                BigDecimal discAmt = receiptUtil.toBigDecimal(discInput);
                outputStream.write(header);

                // Discount and net lines appear only for a positive discount; the net figure is
                // parsed back from netAmountView, which updateNetAmount keeps in step with the
                // discount field.
                if (discAmt.compareTo(BigDecimal.ZERO) > 0) {
                    msg = "Discount  : " + receiptUtil.formatAmountGrouped(receiptUtil.toBigDecimal(discountInput.getText().toString()),currencyName)+"\n";
                    outputStream.write(msg.getBytes());
                    String netAmt = netAmountView.getText().toString();
                    msg = "Net Amount: " + receiptUtil.formatAmountPadded(receiptUtil.toBigDecimal(netAmt.trim()),currencyName)+"\n";
                    outputStream.write(boldHeader);
                    outputStream.write(msg.getBytes());
                    outputStream.write(header);
                }
                msg = "--------------------------------";
                outputStream.write(msg.getBytes());

            }
            // The footer setting is read before this database handle is closed.
            String Footer = dbHelper.getOrCreateSetting("Quote_Footer", "", "Quotation footer", "String", 108, 0) + "\n";
            db.close();
            outputStream.write(Footer.getBytes());
            msg = "--------------------------------";
            outputStream.write(msg.getBytes());

            // extra new lines to feed paper
            msg = " \n";
            outputStream.write(msg.getBytes());
            msg = " \n";
            outputStream.write(msg.getBytes());
            msg = " \n";
            outputStream.write(msg.getBytes());
            outputStream.flush();

            // Waits a second after flushing before the stream and socket are closed so the
            // buffered receipt has time to reach the printer.
            SystemClock.sleep(1000);
            outputStream.close();
            bluetoothSocket.close();
        } catch (Exception ex) {
            Toast.makeText(QuotePopOptions.this, ex.toString() + "\n" + "Exception BTPrint \n", Toast.LENGTH_LONG).show();
            success = false;
        }
        return success;
    }

    /**
     * Net = grossAmount minus the discount field, with an empty field read as 0: gross 500 and
     * discount "50" give 450, an empty field gives 500, and a discount of 600 gives -100, as
     * nothing clamps it. grossAmount must already be set by loadQuote. Runs on every discount
     * keystroke and once at the end of loadQuote.
     */
    private void updateNetAmount() {
        String discInput = discountInput.getText().toString();
        if (discInput.isEmpty()) discInput = "0";
        netAmount = grossAmount;
        discountAmount = receiptUtil.toBigDecimal(discInput);
        netAmount = netAmount.subtract(discountAmount);
        String newText = receiptUtil.formatAmountPadded(netAmount,currencyName);
        netAmountView.setText(newText);
        newText = receiptUtil.formatAmountPadded(netAmount,currencyName);
    }


    /**
     * Deletes the header row, then all its line items by SALE_ID. A failure is reported in a
     * toast, and the method returns true in either case, so the confirm dialog closes the activity
     * either way.
     */
    private Boolean deleteQuote() {

        String id = quoteId.toString();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        try {
            db.execSQL("Delete from QUOTATION where _id=" + id);
            db.execSQL("Delete from  QUOTATION_sub where SALE_ID=" + id);
            Toast toast = Toast.makeText(QuotePopOptions.this, "QUOTATION Deleted", Toast.LENGTH_LONG);
            toast.show();
        } catch (Exception exd) {
            Toast toast = Toast.makeText(QuotePopOptions.this, "Error in Deleting " + exd.toString(), Toast.LENGTH_LONG);
            toast.show();
        }
        db.close();
        return true;
    }

    /**
     * Finds the paired device whose name equals printerName, ignoring case and surrounding spaces,
     * opens an RFCOMM socket to it and stores its streams in the fields. Returns true only when
     * the socket connected; no paired devices, no name match or any exception give false with a
     * toast.
     */
    private Boolean connectPrinter() {
        String msg = "";
        Boolean foundDevice = false;
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        try {
            // The enable request does not wait for the user; the bonded-device lookup runs
            // immediately, and the result comes back to onActivityResult with request code 0,
            // which that switch ignores.
            if (!bluetoothAdapter.isEnabled()) {
                Intent enableBT = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBT, 0);
            }

            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();

            if (pairedDevices.size() > 0) {
                // The first matching paired device wins if several share the name.
                for (BluetoothDevice pairedDev : pairedDevices) {
                    if (pairedDev.getName().trim().toUpperCase().equals(printerName.toUpperCase().trim())) {
                        bluetoothDevice = pairedDev;
                        foundDevice = true;
                        break;
                    }
                }
                if (!foundDevice) {
                    msg += "Specified Printer not found";
                    Toast.makeText(QuotePopOptions.this, msg, Toast.LENGTH_LONG).show();
                    return false;
                }
                // serial port profile
                UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
                bluetoothSocket = bluetoothDevice.createRfcommSocketToServiceRecord(uuid);
                // Discovery is cancelled before connect because an ongoing scan slows down a
                // Bluetooth connection.
                bluetoothAdapter.cancelDiscovery();
                bluetoothSocket.connect();
                outputStream = bluetoothSocket.getOutputStream();
                inputStream = bluetoothSocket.getInputStream();

                return true;

            } else {
                msg += "No Devices found";
                Toast.makeText(QuotePopOptions.this, msg, Toast.LENGTH_LONG).show();
                return foundDevice;
            }

        } catch (Exception ex) {
            Toast.makeText(QuotePopOptions.this, msg + ex.toString() + "\n" + " InitPrinter \n", Toast.LENGTH_LONG).show();
        }
        return false;
    }

    /**
     * Reads the QUOTATION header row for the given id into the screen fields and amount fields.
     * Returns false with a toast when no row matches; on success it also computes the net amount.
     */
    private Boolean loadQuote(String quoteId) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        int indexCustId = 0;
        int indexCustName = 0;
        int indexCustPhone = 0;
        int indexCustArea = 0;
        int indexBillNo = 0;
        int indexDate = 0;
        int indexAmount, indexDiscAmt;
        String QueryString = "";
        QueryString = "Select * from QUOTATION where _id=" + quoteId;
        cursor = db.rawQuery(QueryString, null);
        if (cursor.moveToFirst()) {
            indexCustId = cursor.getColumnIndex("CUST_ID");
            indexCustName = cursor.getColumnIndex("CUST_NAME");
            indexCustPhone = cursor.getColumnIndex("CUST_PHONE");
            indexCustArea = cursor.getColumnIndex("CUST_AREA");
            indexBillNo = cursor.getColumnIndex("BILL_NO");
            indexDate = cursor.getColumnIndex("BILL_DATE");
            indexAmount = cursor.getColumnIndex("AMOUNT");
            indexDiscAmt = cursor.getColumnIndex("DISC_AMT");
            // BILL_DATE is stored as a long and turned into display text by formatLongDate.
            billDate = (receiptUtil.formatLongDate(cursor.getLong(indexDate)));

            custNameInput.setText(cursor.getString(indexCustName));
            custPhoneInput.setText(cursor.getString(indexCustPhone));
            custAreaInput.setText(cursor.getString(indexCustArea));
            // The discount TextWatcher is registered in onCreate only after loadQuote runs, so
            // this setText does not trigger updateNetAmount before grossAmount is set two lines
            // below.
            discountInput.setText(cursor.getString(indexDiscAmt));
            grossAmountView.setText(receiptUtil.formatAmountPadded(receiptUtil.toBigDecimal(cursor.getString(indexAmount)),currencyName));
            grossAmount = receiptUtil.toBigDecimal(cursor.getString(indexAmount));
            discountAmount = receiptUtil.toBigDecimal(cursor.getString(indexDiscAmt));
            custId = cursor.getString(indexCustId);
            billNoView.setText("Quote# :"+cursor.getString(indexBillNo));
            // A positive customer id means a linked customer, so the button switches to offering
            // to clear it.
            if (Integer.parseInt(custId) > 0) {
                customerButton.setText("CLEAR CUST");
            }
            String notes = cursor.getString(cursor.getColumnIndex("NOTES"));
            // A NULL NOTES column shows as an empty field.
            if (notes == null) notes = "";
            notesInput.setText(notes);
        } else {
            Toast toast = Toast.makeText(QuotePopOptions.this, "Bill Not found", Toast.LENGTH_SHORT);
            toast.show();
            cursor.close();
            db.close();
            return false;
        }
        // A stored discount of exactly "0" shows as a blank field; a value such as "0.00" does not
        // match and stays visible.
        if (discountInput.getText().toString().trim().equals("0")) discountInput.setText("");

        // Needed because no TextWatcher is attached yet; this fills netAmount and netAmountView
        // for the loaded quote.
        updateNetAmount();
        cursor.close();
        db.close();
        return true;
    }

    @Override
    public void onActivityResult(int R, int R2, Intent data) {
        super.onActivityResult(R, R2, data);
        switch (R) {
            case (1): {
                if (R2 == RESULT_OK) {
                    custId = String.valueOf(data.getIntExtra("AccID", 0));
                    custNameInput.setText(data.getStringExtra("AccName"));
                    custAreaInput.setText(data.getStringExtra("Area"));
                    custPhoneInput.setText(data.getStringExtra("Phone"));
                    customerButton.setText("CLEAR CUST");
                }
                break;
            }
        }

    }

    /**
     * Offers the PDF to other apps through a chooser, but only if the file exists; otherwise
     * nothing happens. The authority must match a FileProvider declared with packageName +
     * ".provider".
     */
    private void shareFile(String filePath) {
        Intent intshare = new Intent(Intent.ACTION_SEND);
        File fileToShare = new File(filePath);

        if (fileToShare.exists()) {

            intshare.setType("application/pdf");
            // Shared through the FileProvider: a file:// URI is refused from SDK 24 on.
            intshare.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intshare.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, getPackageName() + ".provider", fileToShare));
            intshare.putExtra(Intent.EXTRA_SUBJECT, "Quote");
            intshare.putExtra(Intent.EXTRA_TEXT, "Created and shared with Acme Billing app");
            startActivity(Intent.createChooser(intshare, "Invoice PDF"));
        }
    }

    /**
     * Prints the same receipt as printViaBluetooth through the UsbPrinter driver, but centres the
     * heading and right-aligns amounts using a column count clamped to 32..48. The first attached
     * device matching a vendor/product pair in the table is used. Returns false when no device is
     * found, permission is not yet held, or any step throws.
     */
    private Boolean printViaUsb() {
        UsbDevice mUsbDevice = null;
        Boolean success = true;
        UsbPrinter myUsbPrinter = new UsbPrinter(this, usbPermissionHandler);
        // vendor id, product id pairs of the supported printers
        final int productDesc[][] = {
                {0x485, 0x7541},
                {0x1CB0, 0x003},
                {0x483, 0x5740},
                {0x493, 0x8760},
                {0x416, 0x5011},
                {0x416, 0xAABB},
        };
        myUsbPrinter.Close();

        // Pairs are tried in table order, and the first device found stops the search.
        for (int i = 0; i < productDesc.length; i++) {
            mUsbDevice = myUsbPrinter.FindDevice(productDesc[i][0], productDesc[i][1]);
            if (mUsbDevice != null) {
                break;
            }
        }

        if (mUsbDevice != null) {

            // check user has permission to access device
            if(!myUsbPrinter.HasPermission(mUsbDevice)) {
                // request permission
                myUsbPrinter.RequestPermiss(mUsbDevice);
            }else{
                Toast.makeText(getApplicationContext(), "obtaining USB device access permissions success",
                        Toast.LENGTH_SHORT).show();
            }
            // Permission is checked again right after requesting it; while it is still missing the
            // method returns false without printing, and the user has to print again once access
            // is granted.
            if (!myUsbPrinter.HasPermission(mUsbDevice)) {
                return false;
            }
            try {

                String msg = "";
                // ESC ! n selects the print mode
                byte[] header = new byte[3];
                header[0] = 0x1B;
                header[1] = 0x21;
                header[2] |= 0x00; //normal text
                byte[] boldHeader = {0x1B, 0x21, 0x08}; //bold text

                SQLiteDatabase db = dbHelper.getReadableDatabase();
                String QueryString = "";
                QueryString = "select * from QUOTATION_sub where SALE_ID=" + quoteId + " order by SL_No;";
                BigDecimal TotalAmount = BigDecimal.ZERO;
                cursor = db.rawQuery(QueryString, null);
                int indexSlNo = cursor.getColumnIndex("SL_No");
                int indexProdId = cursor.getColumnIndex("PROD_ID");
                int indexQty = cursor.getColumnIndex("QTY");
                int indexUom = cursor.getColumnIndex("UOM");
                int indexPrice = cursor.getColumnIndex("PRICE");
                String ProductName, slno, uom;
                BigDecimal rate, qty;
                String CompInv = dbHelper.getOrCreateSetting("Company_Name_Inv", "", "Company Name in Invoice", "String", 105, 0);
                String CompName = CompInv;
                if (CompInv.isEmpty())
                    CompName = dbHelper.getOrCreateSetting("Company_Name", "", "Company Name", "String", 100, 0);
                String CompAdd1 = dbHelper.getOrCreateSetting("Company_Add", "", "Company Address", "String", 101, 0);
                String CompPhone = dbHelper.getOrCreateSetting("Company_Area", "", "Company Area", "String", 102, 0) + " Phone:" + dbHelper.getOrCreateSetting("Company_Phone", "", "Company Phone", "String", 103, 0);
                String CompEmail = dbHelper.getOrCreateSetting("Company_Web", "", "Company Web", "String", 103, 0) + " " + dbHelper.getOrCreateSetting("Company_Email", "", "Company Email", "String", 103, 0);
                // The column width comes from the BT_PrintColSO setting, defaulting to 32.
                String numberOfCols=dbHelper.getOrCreateSetting("BT_PrintColSO", "32", "Printable Characters-2 in=32, 3 in = 48(BT Printer Sales Order) ", "String", 122, 0);
                if (numberOfCols==null||numberOfCols.isEmpty())numberOfCols="32";
                // Clamped to 32..48: "40" stays 40, "20" becomes 32, "80" becomes 48; a
                // non-numeric value throws into the catch below and the print fails with a toast.
                int printCharacters=Integer.parseInt(numberOfCols);
                if(printCharacters<32)printCharacters=32;
                if(printCharacters>48)printCharacters=48;


                myUsbPrinter.WriteBytes(header, mUsbDevice);
                myUsbPrinter.WriteBytes(boldHeader, mUsbDevice);

                msg = CompName;
                myUsbPrinter.WriteText(msg, "US-ASCII", mUsbDevice);
                myUsbPrinter.WriteBytes(header, mUsbDevice);

                if (!CompAdd1.trim().isEmpty()) {
                    msg = CompAdd1;
                    myUsbPrinter.WriteText(msg, "US-ASCII", mUsbDevice);
                }

                msg = CompPhone + "," + CompEmail;
                if (msg.trim().length() > 7)
                    myUsbPrinter.WriteText(msg, "US-ASCII", mUsbDevice);

                String Header = dbHelper.getOrCreateSetting("Quote_Heading", "QUOTATION", "Header in quotation", "String", 108, 0);
                // Centring pad: "QUOTATION" (9 chars) at 32 columns gives (32-9)/2 = 11 spaces,
                // and at 48 columns 19 spaces.
                int spcCount = (printCharacters - Header.length()) / 2;//centering text in the printable width
                if(printCharacters ==Header.length())spcCount=0;
                msg =receiptUtil.repeat(" ",spcCount)+ Header;
                // Unlike the Bluetooth path there is no QUOTATION fallback here, so an empty
                // heading setting leaves only spaces and nothing is printed.
                if (!msg.trim().isEmpty()) {
                    myUsbPrinter.WriteBytes(boldHeader, mUsbDevice);
                    myUsbPrinter.WriteText(msg, "US-ASCII", mUsbDevice);
                }
                if (custNameInput.getText().toString().trim().length() > 0) {
                    msg = "To :" + custNameInput.getText().toString();
                    myUsbPrinter.WriteText(msg, "US-ASCII", mUsbDevice);
                }
                msg = billNoView.getText().toString() + "    " + billDate;
                myUsbPrinter.WriteText(msg, "US-ASCII", mUsbDevice);
                msg = receiptUtil.repeat("-",printCharacters);
                myUsbPrinter.WriteText(msg, "US-ASCII", mUsbDevice);
                if (cursor != null && cursor.getCount() > 0) {
                    int counter = 0;
                    cursor.moveToFirst();
                    do {
                        slno = cursor.getString(indexSlNo);
                        int product_id = cursor.getInt(indexProdId);
                        ProductName = receiptUtil.getProductName(product_id, dbHelper);
                        rate = receiptUtil.toBigDecimal(cursor.getString(indexPrice));
                        qty = receiptUtil.toBigDecimal(cursor.getString(indexQty));
                        uom = cursor.getString(indexUom);
                        msg = ProductName + " @" + rate.toString() + " X " + qty.toString() + " " + uom;

                        BigDecimal amount = rate.multiply(qty);
                        String amt = receiptUtil.formatAmountGrouped(amount,currencyName).trim();
                        msg = slno + " " + msg + " ";
                        // Example at 32 columns: textWidth is 25, so "1 Tea @10 X 2 Nos " (18
                        // chars) with amount "20.00" gets 25-18+(7-5) = 9 spaces, giving 18+9+5 =
                        // 32 characters.
                        int textWidth = printCharacters - 7; // the last 7 columns hold the right aligned amount
                        if (msg.length() < textWidth) {
                            spcCount = textWidth - msg.length() + (7 - amt.length());
                            msg = msg + receiptUtil.repeat(" ", spcCount) + amt;
                        }
                        else {
                            String l2 = msg.substring(textWidth);
                            msg = msg.substring(0, textWidth);
                            myUsbPrinter.WriteText(msg, "US-ASCII", mUsbDevice);
                            msg = "   " + l2 + " ";
                            spcCount = textWidth - msg.length() + (7 - amt.length());
                            msg = msg + receiptUtil.repeat(" ", spcCount) + amt;
                        }

                        myUsbPrinter.WriteText(msg, "US-ASCII", mUsbDevice);
                        if (counter++ >= 5) {
                            if (outputStream != null) outputStream.flush();
                            counter = 0;
                        }
                        TotalAmount = TotalAmount.add(amount);

                    } while (cursor.moveToNext());

                    // Separators here match the configured width instead of a fixed 32 dashes.
                    msg = receiptUtil.repeat("-",printCharacters);
                    myUsbPrinter.WriteText(msg, "US-ASCII", mUsbDevice);


                    msg = "Total   :" + receiptUtil.formatAmountGrouped(TotalAmount,currencyName);
                    myUsbPrinter.WriteBytes(boldHeader, mUsbDevice);
                    myUsbPrinter.WriteText(msg, "US-ASCII", mUsbDevice);
                    String discInput = discountInput.getText().toString();
                    if (discInput.isEmpty()) discInput = "0";
                    BigDecimal discAmt = receiptUtil.toBigDecimal(discInput);
                    myUsbPrinter.WriteBytes(header, mUsbDevice);

                    // As in the Bluetooth path, the discount and net lines print only for a
                    // positive discount, with the net parsed from netAmountView.
                    if (discAmt.compareTo(BigDecimal.ZERO) > 0) {
                        msg = "Discount:" + receiptUtil.formatAmountGrouped(receiptUtil.toBigDecimal(discountInput.getText().toString()),currencyName);
                        myUsbPrinter.WriteText(msg, "US-ASCII", mUsbDevice);
                        String netAmt = netAmountView.getText().toString();
                        msg = "Net Amt :" + receiptUtil.formatAmountPadded(receiptUtil.toBigDecimal(netAmt.trim()),currencyName);
                        myUsbPrinter.WriteBytes(boldHeader, mUsbDevice);
                        myUsbPrinter.WriteText(msg, "US-ASCII", mUsbDevice);
                        myUsbPrinter.WriteBytes(header, mUsbDevice);
                    }
                }
                db.close();
                msg = dbHelper.getOrCreateSetting("Quote_Footer", "", "Quotation footer", "String", 108, 0);
                myUsbPrinter.WriteText(msg, "US-ASCII", mUsbDevice);
                msg = receiptUtil.repeat("-",printCharacters);
                myUsbPrinter.WriteText(msg, "US-ASCII", mUsbDevice);

                // extra lines to feed paper
                msg = " ";
                myUsbPrinter.WriteText(msg, "US-ASCII", mUsbDevice);
                msg = " ";
                myUsbPrinter.WriteText(msg, "US-ASCII", mUsbDevice);
                msg = " ";
                myUsbPrinter.WriteText(msg, "US-ASCII", mUsbDevice);


                myUsbPrinter.Close();
            } catch (Exception ex) {
                Toast.makeText(QuotePopOptions.this, ex.toString() + "Exception BTPrint \n", Toast.LENGTH_LONG).show();
                success = false;
            }

        }else{
            Toast.makeText(getApplicationContext(), "obtaining USB device access failed",
                    Toast.LENGTH_SHORT).show();
            return false;
        }

        return success;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quote_pop_options);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The database name comes from receiptUtil per financial year, so each year has its own
        // quotation tables.
        dbHelper = new SmartLinkDatabaseHelper(this, receiptUtil.getFinYearDbName(QuotePopOptions.this));
        // isRestricted is true when receiptUtil.getLoginDay returns 0.
        isRestricted = (receiptUtil.getLoginDay(QuotePopOptions.this) == 0);

        // size the popup window to 90% of the screen
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        // For a 1080 x 2340 pixel screen this gives 972 x 2106; the cast drops any fraction.
        double width = dm.widthPixels * 0.9;
        double height = dm.heightPixels * 0.9;
        int iwidth = (int)width;//convert to integer
        int iheight = (int)height;//convert to integer
        getWindow().setLayout(iwidth,iheight);

        Bundle extras = getIntent().getExtras();
        netAmountView = (TextView) this.findViewById(R.id.textViewNetAmt);
        grossAmountView = (TextView) this.findViewById(R.id.textViewGrossAmt);
        billNoView = (TextView) this.findViewById(R.id.TextviewBillNo);
        custNameInput = (EditText) this.findViewById(R.id.editTextCustName);
        custPhoneInput = (EditText) this.findViewById(R.id.editTextCustPhone);
        custAreaInput = (EditText) this.findViewById(R.id.editTextArea);
        discountInput = (EditText) this.findViewById(R.id.editTextDiscount);
        notesInput = (EditText) this.findViewById(R.id.editTextNotes);
        customerButton = (Button) this.findViewById(R.id.buttonCustomer);
        // currencyName is passed to every amount formatter in this class.
        currencyName = dbHelper.getOrCreateSetting("currency_name", "", "Currency  short Name", "String", 502, 0);
        printerName = dbHelper.getOrCreateSetting("BT_PrinterQuote", " ", "Bluetooth Printer Name-Quote/Order(as seen in bluetooth settings)", "String", 117, 0);
        
        // Only an empty quote printer name falls back to the sales printer name; a value of spaces
        // is caught later by the trim check before Bluetooth printing.
        if (printerName.isEmpty()) printerName = dbHelper.getOrCreateSetting("BT_PrinterSales", " ", "Bluetooth Printer Name-Sales(as seen in bluetooth settings)", "String", 115, 0);

        if (savedInstanceState == null) {
            if (extras != null) {
                quoteId = extras.getLong("quote_id");
                // A quote id of 0 loads nothing and leaves the fields empty.
                if (quoteId != 0) loadQuote(quoteId.toString());
                action = extras.getString("Action");
                // Any action other than New or Edit makes every input and the customer button read
                // only.
                if (!action.equals("New") && !action.equals("Edit")) {// view only
                    custNameInput.setEnabled(false);
                    custPhoneInput.setEnabled(false);
                    custAreaInput.setEnabled(false);
                    discountInput.setEnabled(false);
                    notesInput.setEnabled(false);
                    customerButton.setEnabled(false);
                }
                Button DelButton = (Button) findViewById(R.id.buttonDelSale);
                // Deletion asks for confirmation first; Yes deletes the quote and its lines and
                // closes the popup, No just dismisses the dialog.
                DelButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(QuotePopOptions.this);
                        builder.setIcon(android.R.drawable.ic_dialog_alert)
                                .setTitle("Delete Quote ?")
                                .setMessage("Are you sure to Delete this Quote ?")
                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        deleteQuote();
                                        QuotePopOptions.this.finish();
                                    }
                                })
                                .setNegativeButton("No", null)
                                .show();
                    }
                });

                // INVISIBLE keeps the button's space in the layout while hiding it for every
                // action except "Del".
                if (action.equals("Del")) DelButton.setVisibility(View.VISIBLE);
                else DelButton.setVisibility(View.INVISIBLE);
            }
        }
        // The button toggles on its label: "CLEAR CUST" unlinks the customer and resets custId to
        // "0"; any other label opens SelectAccount with request code 1, whose result is handled in
        // onActivityResult.
        customerButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (customerButton.getText().equals("CLEAR CUST")) {
                    custId = "0";
                    custNameInput.setText("");
                    custAreaInput.setText("");
                    custPhoneInput.setText("");
                    customerButton.setText("CUSTOMER");
                } else {
                    Intent dlgintent = new Intent(getApplicationContext(), SelectAccount.class);
                    dlgintent.putExtra("AcType", "CUS");
                    dlgintent.putExtra("Selectables", "SUP");
                    startActivityForResult(dlgintent, 1);
                }
            }
        });
        // Recomputes the net amount on every edit of the discount field; it is registered after
        // loadQuote so loading a quote does not fire it.
        discountInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                updateNetAmount();
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_sales_checkout_bt, menu);

        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (bluetoothSocket != null)
                bluetoothSocket.close();
        } catch (Exception ex) {
            Log.e("Tag", "Exe ", ex);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        String pdfPath = "";
        Boolean SaveSuccess = true;
        switch (id) {
            // Save only writes for New or Edit; in the other modes it just closes the popup.
            case R.id.action_Save_salebill:
                if (action.equals("New") || action.equals("Edit")) {//new/edit action
                    SaveSuccess = saveQuote();
                } else SaveSuccess = true;
                if (SaveSuccess) finish();

                break;

            case R.id.action_Print_salebill:
                if (action.equals("New") || action.equals("Edit")) {//new/edit action
                    SaveSuccess = saveQuote();
                } else SaveSuccess = true;
                // System printing needs PdfDocument, available from SDK 19; below that nothing
                // happens and the popup stays open.
                if (Build.VERSION.SDK_INT >= 19 && SaveSuccess) {
                    pdfPath = createPdf();
                    receiptUtil.printDocument(pdfPath, "Bill", this);
                    finish();
                }
                break;

            case R.id.action_Share_salebill:
                // View-only modes share without saving or closing; editable modes save, share and
                // then close.
                if (!action.equals("New") && !action.equals("Edit")) { //view/share action
                    pdfPath = createPdf();
                    shareFile(pdfPath);
                } else {
                    if (saveQuote()) {
                        pdfPath = createPdf();
                        shareFile(pdfPath);
                        finish();
                    }
                }
                break;

            case R.id.action_PDF:
                // View-only modes open the PDF without closing; editable modes save first and
                // close after opening it.
                if (!action.equals("New") && !action.equals("Edit")) { //view/pdf action
                    pdfPath = createPdf();
                    receiptUtil.viewPdf(pdfPath, QuotePopOptions.this);
                } else {
                    if (saveQuote()) {
                        pdfPath = createPdf();
                        receiptUtil.viewPdf(pdfPath, QuotePopOptions.this);
                        finish();
                    }
                }
                break;

            case R.id.action_Print_bt:
                SaveSuccess=true;
                if (action.equals("New") || action.equals("Edit")) {//new/edit action
                    SaveSuccess = saveQuote();
                }
                if(SaveSuccess) {
                    if (printerName.trim().isEmpty() || printerName== null)
                        Toast.makeText(QuotePopOptions.this, "Please set Bluetooth printer name in settings", Toast.LENGTH_LONG).show();
                    else {
                        // The popup closes only when printing succeeded, so a failed print can be
                        // retried.
                        if (printViaBluetooth())
                            finish();
                    }
                }
                break;

            case R.id.action_Print_USB:
                SaveSuccess = true;
                if (action.equals("New") || action.equals("Edit")) {//new/edit action
                    SaveSuccess = saveQuote();
                }
                // Closes only after a successful USB print, for the same reason as the Bluetooth
                // branch.
                if (SaveSuccess)
                    if (printViaUsb())
                        finish();

                break;

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Writes the editable header fields back to the QUOTATION row, one column per statement, with
     * values bound as parameters. The "!= ?" condition skips the write when the stored value
     * already equals the new one. Line items and the stored AMOUNT are left untouched, and an
     * empty discount is stored as "0".
     */
    private boolean saveQuote() {
        String quoteId = this.quoteId.toString();
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        String query = "update QUOTATION set cust_id =? where _id="+quoteId+" and cust_id!= ?;";
        db.execSQL(query, new Object[]{custId, custId});

        query = "update QUOTATION set cust_name =? where _id="+quoteId+" and cust_name!= ?;";
        db.execSQL(query, new Object[]{custNameInput.getText().toString().trim(), custNameInput.getText().toString().trim()});

        query = "update QUOTATION set cust_phone =? where _id="+quoteId+" and cust_phone!= ?;";
        db.execSQL(query, new Object[]{custPhoneInput.getText().toString().trim(), custPhoneInput.getText().toString().trim()});

        query = "update QUOTATION set cust_area =? where _id="+quoteId+" and cust_area!= ?;";
        db.execSQL(query, new Object[]{custAreaInput.getText().toString().trim(), custAreaInput.getText().toString().trim()});

        query = "update QUOTATION set notes =? where _id="+quoteId+" and notes!= ?;";
        db.execSQL(query, new Object[]{notesInput.getText().toString().trim(), notesInput.getText().toString().trim()});

        String discAmt = discountInput.getText().toString().trim();
        if (discAmt.isEmpty()) discAmt = "0";
        query = "update QUOTATION set disc_amt =? where _id="+quoteId+" and disc_amt!= ?;";
        db.execSQL(query, new Object[]{discAmt, discAmt});

        return true;
    }


    /**
     * Builds a one-page PDF 225 points wide whose height is computed from the rows to draw, writes
     * it to Quote.pdf in the storage directory and returns that path. Below KitKat it shows a
     * toast and returns an empty string.
     */
    private String createPdf() {
        int rowCount = 0;
        int pdfHeight, yBillName;
        String discAmt;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
            Toast.makeText(this, "PDF Creation requires OS version of 4.4 or higher", Toast.LENGTH_LONG).show();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) return "";
        PdfDocument myPdfDocument = new PdfDocument();
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        String QueryString = "select * from QUOTATION_sub where SALE_ID=" + quoteId + " order by SL_No;";
        int indexSlNo, indexProdId, indexQty, indexUom, indexPrice;
        String ProductName, slno, uom;
        BigDecimal rate, qty;
        BigDecimal TotalAmount = BigDecimal.ZERO;
        cursor = db.rawQuery(QueryString, null);
        indexSlNo = cursor.getColumnIndex("SL_No");
        indexProdId = cursor.getColumnIndex("PROD_ID");
        indexQty = cursor.getColumnIndex("QTY");
        indexUom = cursor.getColumnIndex("UOM");
        indexPrice = cursor.getColumnIndex("PRICE");
        // count the printed rows to size the page; long descriptions take two rows
        if (cursor != null && cursor.moveToFirst()) {
            do {
                rowCount++;
                int product_id = cursor.getInt(indexProdId);
                ProductName = receiptUtil.getProductName(product_id, dbHelper);
                rate = receiptUtil.toBigDecimal(cursor.getString(indexPrice));
                qty = receiptUtil.toBigDecimal(cursor.getString(indexQty));
                uom = cursor.getString(indexUom);
                String msg = ProductName + " @" + rate.toString() + " X " + qty.toString() + " " + uom;

                if (msg.length() > 25) rowCount++;
            } while (cursor.moveToNext());
        }

        // Fixed 135 for the header block, plus 30 and 30 around the items and 15 per row: three
        // items with one wrapped description give rowCount 4 and a height of 135 + 30 + 60 + 30 =
        // 255.
        pdfHeight = 135;
        pdfHeight += (30 + rowCount * 15) + 30;
        // A discount adds its Discount and Net Amount rows below the total.
        if (receiptUtil.toBigDecimal(discountInput.getText().toString()).compareTo(BigDecimal.ZERO) > 0) pdfHeight += 30;
        PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(225, pdfHeight , 1).create();

        PdfDocument.Page myPage = myPdfDocument.startPage(pageInfo);
        Canvas canvas = myPage.getCanvas();

        Paint myPaint = new Paint();
        myPaint.setColor(Color.BLACK);
        String CompInv = dbHelper.getOrCreateSetting("Company_Name_Inv", "", "Company Name in Invoice", "String", 105, 0);
        String CompName = CompInv;
        if (CompInv.isEmpty())
            CompName = dbHelper.getOrCreateSetting("Company_Name", "", "Company Name", "String", 100, 0);
        int yName = 20;

        myPaint.setTextSize(12);// medium text
        canvas.drawText(CompName, 10, yName, myPaint);
        myPaint.setTextSize(10); // small text

        String Header = dbHelper.getOrCreateSetting("Quote_Heading", "QUOTATION", "Header in quotation", "String", 108, 0);
        Header = Header == null || Header.trim().isEmpty() ? "QUOTATION" : Header;
        String Footer = dbHelper.getOrCreateSetting("Quote_Footer", "", "Quotation footer", "String", 108, 0);
        yBillName = yName + 20;

        // Centres around x = 112, half the page width: a heading 60 points wide starts at 112 - 30
        // = 82.
        canvas.drawText(Header, 112 - (int) myPaint.measureText(Header) / 2, yBillName, myPaint); // centered text
        myPaint.setTextSize(8);
        int ycomp = yBillName + 15;
        String CompAdd1 = "";
        CompAdd1 = dbHelper.getOrCreateSetting("Company_Add", "", "Company Address", "String", 101, 0);
        String CompPhone = dbHelper.getOrCreateSetting("Company_Area", "", "Company Area", "String", 102, 0) + " Phone:" + dbHelper.getOrCreateSetting("Company_Phone", "", "Company Phone", "String", 103, 0);
        String CompEmail = dbHelper.getOrCreateSetting("Company_Web", "", "Company Web", "String", 103, 0) + " " + dbHelper.getOrCreateSetting("Company_Email", "", "Company Email", "String", 103, 0);

        myPaint.setTextSize(8);
        if (!CompAdd1.isEmpty()) {
            canvas.drawText(CompAdd1, 10, ycomp, myPaint);
            ycomp += 11;
        }

        // With blank area and phone settings CompPhone is " Phone:" (7 characters), so this line
        // is skipped.
        if (CompPhone.length() > 8) {
            canvas.drawText(CompPhone, 10, ycomp, myPaint);
            ycomp += 11;
        }

        // With blank web and email settings CompEmail is a single space, so the length test skips
        // it.
        if (CompEmail.length() > 3) {
            canvas.drawText(CompEmail, 10, ycomp, myPaint);
            ycomp += 15;
        }


        canvas.drawText("To :" + custNameInput.getText(), 10, ycomp, myPaint);
        ycomp += 15;
        // The quote number sits at x = 165 on the same baseline as the date on the left.
        canvas.drawText(billNoView.getText().toString(), 165, ycomp, myPaint);
        canvas.drawText("Date :" + billDate, 10, ycomp, myPaint);
        ycomp = ycomp + 5;
        canvas.drawLine(10, ycomp, 215, ycomp, myPaint);

        ycomp += 15;
        myPaint.setTextSize(8);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    slno = cursor.getString(indexSlNo);
                    int product_id = cursor.getInt(indexProdId);
                    ProductName = receiptUtil.getProductName(product_id, dbHelper);
                    rate = receiptUtil.toBigDecimal(cursor.getString(indexPrice));
                    qty = receiptUtil.toBigDecimal(cursor.getString(indexQty));
                    uom = cursor.getString(indexUom);
                    String msg = ProductName + " @" + rate.toString() + " X " + qty.toString() + " " + uom;

                    BigDecimal amount = rate.multiply(qty);
                    canvas.drawText(slno, 10, ycomp, myPaint);

                    // A 40-character description draws characters 0-24 on the first row and 25-39
                    // on a second row 15 points lower; the amount is then drawn on that second
                    // row.
                    if (msg.length() > 25) {// wrap long descriptions onto a second row
                        String l2 = msg.substring(25);
                        msg = msg.substring(0, 25);
                        canvas.drawText(msg, 25, ycomp, myPaint);
                        if (l2.length() > 0) {
                            ycomp += 15;
                            canvas.drawText(l2, 25, ycomp, myPaint);
                        }
                    } else
                        canvas.drawText(msg, 25, ycomp, myPaint);
                    msg = receiptUtil.formatAmountPadded(amount,currencyName).trim();
                    // Right-aligns the amount to x = 215 by subtracting its measured width.
                    canvas.drawText(msg, 215 - myPaint.measureText(msg), ycomp, myPaint);
                    TotalAmount = TotalAmount.add(amount);

                    ycomp += 15;

                } while (cursor.moveToNext());
            }
            canvas.drawLine(10, ycomp, 215, ycomp, myPaint);
            ycomp += 15;
            myPaint.setTextSize(10); // medium text
            canvas.drawText("Total:", 105, ycomp, myPaint);
            // Unlike the item amounts, the total starts at a fixed x of 175 instead of being
            // right-aligned.
            canvas.drawText(receiptUtil.formatAmountPadded(TotalAmount,currencyName), 175, ycomp, myPaint);
            ycomp += 15;
            discAmt = discountInput.getText().toString();
            if (discAmt.isEmpty()) discAmt = "0";
            // Discount and Net Amount rows appear only for a positive discount, matching the 30
            // points reserved for them above.
            if (receiptUtil.toBigDecimal(discAmt).compareTo(BigDecimal.ZERO) > 0) {
                myPaint.setTextSize(9);
                canvas.drawText("Discount", 105, ycomp, myPaint);
                canvas.drawText(receiptUtil.formatAmountPadded(receiptUtil.toBigDecimal(discountInput.getText().toString()), currencyName), 185, ycomp, myPaint);
                ycomp += 15;
                myPaint.setTextSize(10); // medium text
                canvas.drawText("Net Amount", 105, ycomp, myPaint);
                String netAmt = netAmountView.getText().toString();
                canvas.drawText(receiptUtil.formatAmountPadded(receiptUtil.toBigDecimal(netAmt.trim()), currencyName), 175, ycomp, myPaint);
                ycomp += 15;
            }
            canvas.drawLine(10, ycomp, 215, ycomp, myPaint);
            myPaint.setTextSize(8); // small text
            ycomp += 15;
            // The footer is centred around x = 112 the same way as the heading.
            canvas.drawText(Footer, 112 - (int) myPaint.measureText(Footer) / 2, ycomp, myPaint); // centered text
            ycomp += 15;
            canvas.drawLine(10, ycomp, 215, ycomp, myPaint);
        }
        myPdfDocument.finishPage(myPage);

        // The same file name is used every time, so each call replaces the previous PDF.
        String file = receiptUtil.getStorageDir(QuotePopOptions.this).getAbsolutePath() + "/" + "Quote"+ ".pdf";
        File myFile = new File(file);
        if (myFile.exists())
            try {
                myFile.delete();
            } catch (Exception ex) {
            }

        // try-with-resources closes the stream; a write failure shows a toast, but the path is
        // still returned to the caller.
        try (FileOutputStream out = new FileOutputStream(myFile)) {
            myPdfDocument.writeTo(out);
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(QuotePopOptions.this, "Something wrong: " + e.toString(), Toast.LENGTH_LONG).show();
        }

        myPdfDocument.close();
        return file;
    }

    @Override
    public void onBackPressed() {
        Toast.makeText(QuotePopOptions.this, "Tap Save Icon on top to Save and Close", Toast.LENGTH_LONG).show();
    }

    /**
     * Passed to UsbPrinter; message code 0 shows a permission-granted toast and every other code
     * is ignored. The no-argument Handler binds to the looper of the creating thread, here the
     * main thread while the activity is constructed.
     */
    private final Handler usbPermissionHandler = new Handler() {
        @SuppressWarnings("unused")
        @Override
        public void handleMessage(Message msg) {

            switch(msg.what){
                case 0:
                    Toast.makeText(getApplicationContext(), "obtaining USB device access permissions success",
                            Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;

            }
        }
    };
}
