/*
 * Runs the checkout screen for one saved sale. The sales row is loaded into editable customer,
 * discount, charges, cash and pay-mode fields, every edit recomputes the net amount and change,
 * and saveSale writes only the changed columns back. The loaded amounts and field texts, plus a
 * fresh sales_sub query each time, feed four outputs: a USB printer, a Bluetooth print service
 * reached through btHandler, a raw Bluetooth socket, and a one-page PDF to print, view or share.
 * In the New and Edit actions every output saves first, and saveSale refuses a missing customer or
 * pay mode. Successful saves, Bluetooth prints and USB prints close the activity.
 */
package com.tornera.smartlink;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.hardware.usb.UsbDevice;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Set;
import java.util.UUID;

/**
 * Fields are shared by all paths. loadSale and recalculateTotals set the amounts, and the
 * listeners change payMode and customerId. Each printer path reads these fields along with the
 * current text of the input fields rather than re-reading the sales row.
 */
public class SaleBillpopOptions  extends AppCompatActivity   {
    TextView netAmountView;
    TextView changeView;
    TextView changeLabelView;
    TextView grossAmountView;
    TextView billNoView;
    TextView taxDetailView;
    TextView chargesView;
    EditText customerNameField;
    EditText customerPhoneField;
    EditText customerAreaField;
    EditText cashField;
    EditText discountField;
    EditText notesField;
    EditText chargesField;
    /**
     * grossAmount and the three tax amounts come only from the sales row in loadSale. netAmount,
     * discountAmount, chargesAmount and cashTendered are rebuilt from the text fields by
     * recalculateTotals, which every edit of discount, charges or cash triggers, so after an edit
     * they match what the screen shows.
     */
    BigDecimal grossAmount;
    BigDecimal discountAmount;
    BigDecimal netAmount;
    BigDecimal cashTendered;
    BigDecimal chargesAmount;
    BigDecimal taxAmount;
    BigDecimal sgstAmount;
    BigDecimal cgstAmount;
    /**
     * Helper bound in onCreate to the database named by utils.getFinYearDbName. Methods open a
     * SQLiteDatabase from it for their own work and close it when done, and settings are read
     * through its getOrCreateSetting.
     */
    SmartLinkDatabaseHelper db;
    SmartLinkHelper utils = new SmartLinkHelper();
    ImageButton customerButton;
    Button ledgerButton;
    Button balanceButton;
    /**
     * Kept as text, where "0" means no customer is chosen. saveSale parses it and refuses to save
     * at zero or below. loadSale replaces it with CUST_ID, and the account picker result replaces
     * it with the chosen AccID.
     */
    String customerId ="0";
    /**
     * Id of the sales row, taken from the sale_id extra. It is concatenated into every SQL string
     * that reads or changes this sale and its lines, so it must be set before loadSale, saveSale,
     * deleteSale, any print or buildPdfBill runs.
     */
    Long saleId;
    /**
     * One cursor field is reused for the sales header, the Reg_No lookup and every line-item
     * query. Each method reassigns it before reading, so its content only means something inside
     * the method that last set it.
     */
    Cursor saleCursor;
    String billDate;
    /**
     * taxSystem is matched against "GST", "VAT" and "OFF", and any other value takes the no-tax
     * branches when printing. taxExtra chooses between adding stored tax on top of the gross
     * amount and treating line prices as tax-inclusive. Both come from intent extras and are read
     * before loadSale uses them.
     */
    String taxSystem;
    Boolean taxExtra;
    String freightLabel = "Freight";
    private RadioButton cashRadio;
    private RadioButton creditRadio;
    private RadioButton cardRadio;
    private RadioButton otherRadio;
    private RadioGroup payModeGroup;
    Boolean showBalance;
    Boolean isRestricted =true;
    /**
     * Written only by btHandler as the print service reports its state. printViaService reads it
     * to decide whether it must start a connection before printing.
     */
    Boolean printerConnected = false;
    /**
     * Socket-path connection objects. initBluetoothPrinter fills printerDevice, printSocket,
     * printStream and inputStream, and printLogo(1) and printViaSocket write to printStream. The
     * socket is closed at the end of each socket print and again in onDestroy.
     */
    BluetoothAdapter bluetoothAdapter;
    BluetoothSocket printSocket;
    BluetoothDevice printerDevice;
    OutputStream printStream;
    InputStream inputStream;
    /**
     * -1 means no pay mode is chosen; 0 is cash, 1 credit, 2 card and 3 other. This is the same
     * order the radio listener uses and the same order as the payModes arrays that the print and
     * PDF paths index with it, so any value outside 0..3 makes those lookups throw.
     */
    int payMode = -1;
    /**
     * Balance stored by BalanceTask. The credit-sale balance lines of the USB, service and PDF
     * outputs read it, and the new balance printed there is this value plus netAmount.
     */
    BigDecimal outstandingBalance = BigDecimal.ZERO;
    /**
     * Action extra. "New" and "Edit" keep the fields editable and make every output, Back and the
     * save item run saveSale first. Any other value, including "Del", makes the inputs read-only
     * and skips saving; "Del" also shows the delete button.
     */
    String action = "New";
    /**
     * Taken from the ADDI_SOS column. When it is not null, deleteSale clears exp_doc_id on the
     * SALEORDER row with this id.
     */
    String saleOrderId;
    String regNo = "";
    String accountType;
    /**
     * Characters per printed line, kept as the text of the setting. The USB path reads its own
     * copy of the setting and clamps it to 32..48, and the service path parses this field with the
     * same clamp. The socket path overwrites it from the setting and only raises values below 32.
     */
    String printColumns = "32";
    /**
     * Selects the Bluetooth route: "2" uses printViaService and anything else uses printViaSocket.
     * onResume replaces this initial value with the trimmed BT_PrintMethod setting before the menu
     * can be used.
     */
    String printMethod = "2";


    /**
     * Print-service instance for method 2. onResume creates one and starts connecting when a
     * printer name is set. printViaService creates one when no connection is known, and onPause
     * stops it and drops the reference.
     */
    bluetooth.printer.BluetoothPrintService btPrinter = null;
    /**
     * Device handed back by btPrinter.getDevByMac for the paired device whose name matched, then
     * passed to btPrinter.connect.
     */
    BluetoothDevice selectedDevice = null;
    String printerName = "";
    /**
     * Minimum-lines setting, kept as text. printViaSocket pads the printout until its counted
     * lines exceed this number, and the catch blocks around that padding ignore a value that does
     * not parse.
     */
    String minLines = "0";
    /**
     * Currency setting read in onCreate and passed to every amount formatter. An empty string is
     * passed instead where a bare number is wanted, such as tax rates and PDF quantities.
     */
    String currencyCode = "";

    /**
     * Message handler given to the USB controller. A message whose what is 0 shows a success
     * toast, and all other messages are ignored.
     */
    private final Handler usbHandler = new Handler() {
        @Override
        public void handleMessage(Message paramAnonymousMessage) {
            if (paramAnonymousMessage.what == 0) {
                Toast.makeText(SaleBillpopOptions.this.getApplicationContext(), "obtaining USB device access permissions success", Toast.LENGTH_SHORT).show();
            }
        }
    };
    /**
     * Sends the bill to the first attached USB printer whose id pair is listed below and returns
     * true only when every send ran without an exception. It returns false when there is no
     * device, when permission is still missing after the request, or when any exception occurs
     * while printing. On an exception a toast shows it and the cursor, database and controller are
     * closed. Line items come from a fresh sales_sub query, while customer, discount, charges and
     * the grand total come from the on-screen fields.
     */
    private Boolean printViaUsb() {

        printer.usb.driver.UsbPrinterController usbPrinter = new printer.usb.driver.UsbPrinterController(this, this.usbHandler);
        // Candidate id pairs, tried in order. The first pair for which getDevice returns a device is used,
        // and the remaining pairs are not tried.
        int[][] deviceIds = {{1157, 30017}, {7344, 3}, {1155, 22336}, {1171, 34656}, {1046, 20497}, {1046, 43707}};
        usbPrinter.close();
        UsbDevice device = null;
        for (int i = 0; i < deviceIds.length; i++) {
            device = usbPrinter.getDevice(deviceIds[i][0], deviceIds[i][1]);
            if (device != null)
                break;
        }
        if (device != null){
            // If hasPermission reports false for the device, requestPermission is called and
            // hasPermission is checked once more. A second false ends the print with nothing sent.
            if (!usbPrinter.hasPermission(device)){
                usbPrinter.requestPermission(device);
            } else
                Toast.makeText(getApplicationContext(), "obtaining USB device access permissions success", Toast.LENGTH_SHORT).show();
            if (!usbPrinter.hasPermission(device)) {
                return false;
            }
            // Declared before the try so the catch block can close it when a failure happens after
            // it was opened.
            SQLiteDatabase database = null;
            try {
                // Three command sequences that share their first two bytes; a3 and a5 are a2 with
                // one extra bit OR-ed into the third byte. The code sends a3 or a5 before headings
                // and totals, and sends a2 to return to the plain setting.
                byte[] a2 = new byte[] {27, 33, 0};
                byte[] a3 = new byte[] {27, 33, 0};
                byte[] a5 = new byte[] {27, 33, 0};
                a3[2] = (byte)(0x8 | a2[2]);
                a5[2] = (byte)(0x10 | a2[2]);

                database = db.getReadableDatabase();
                String payModes[] = {"Cash", "Credit", "Card", "Other"};
                BigDecimal totalB = BigDecimal.ZERO;
                // Line items for this sale in SL_No order. This query runs fresh in every output
                // path; only the header values come from loadSale.
                saleCursor = database.rawQuery("select * from sales_sub where SALE_ID=" + saleId + " order by SL_No;", null);
                String itemText ="";
                BigDecimal tempB;

                // The invoice-specific company name is preferred. When that setting comes back
                // empty, the general company name setting is printed instead. The same lookups and
                // fallbacks repeat in the service, socket and PDF paths.
                String CompanyName = db.getOrCreateSetting("Company_Name_Inv", "", "Company Name in Invoice", "String", 105, 0);
                if (CompanyName.isEmpty()) {
                    CompanyName = db.getOrCreateSetting("Company_Name", "", "Company Name", "String", 100, 0);
                }
                String CompanyAddress = db.getOrCreateSetting("Company_Add", "", "Company Address", "String", 101, 0);
                // The fixed " Phone:" label and the space between web and email mean these two
                // strings are never empty, even when all four settings are blank. That is why the
                // location line below is tested by length rather than by emptiness.
                String CompanyLoc = db.getOrCreateSetting("Company_Area", "", "Company Area", "String", 102, 0) + " Phone:" + db.getOrCreateSetting("Company_Phone", "", "Company Phone", "String", 103, 0);
                String CompanyContact = db.getOrCreateSetting("Company_Web", "", "Company Web", "String", 103, 0) + " " + db.getOrCreateSetting("Company_Email", "", "Company Email", "String", 103, 0);
                // Unlike the service path, the USB path reads the column setting itself instead of
                // using printColumns. A null or empty result falls back to 32.
                String selectColumns = db.getOrCreateSetting("BT_PrintColSales", "32", "Printable Characters-2 in=32, 3 in = 48(BT Printer Sales) ", "String", 116, 0);

                if (selectColumns == null || selectColumns.isEmpty()) {
                    selectColumns = "32";
                }
                // A non-numeric setting throws NumberFormatException here, before anything has
                // been sent, so the catch returns false and nothing is printed.
                int columns = Integer.parseInt(selectColumns);
                // Width is clamped to 32..48 columns: 40 stays 40, 20 becomes 32 and 80 becomes
                // 48.
                if (columns < 32) {
                    columns = 32;
                }
                if (columns > 48) {
                    columns = 48;
                }

                String textToPrint = CompanyName + "\n";
                // a2 and a3 are sent before the company name and a2 again after it, so only the
                // name line is printed under a3.
                usbPrinter.sendBytes(a2, device);
                usbPrinter.sendBytes(a3, device);
                usbPrinter.sendText(textToPrint, "US-ASCII", device);
                usbPrinter.sendBytes(a2, device);
                textToPrint = CompanyAddress + "\n";
                if (!textToPrint.trim().isEmpty()) {
                    usbPrinter.sendText(textToPrint, "US-ASCII", device);
                }

                textToPrint = CompanyLoc + "," + CompanyContact + "\n";
                // Skips the location line when every part is blank. With all four settings empty
                // the string is " Phone:, \n", which trims to "Phone:," of length 7 and fails the
                // > 7 test. Any non-blank area, phone, web or email makes it longer.
                if (textToPrint.trim().length() > 7) {
                    usbPrinter.sendText(textToPrint, "US-ASCII", device);
                }
                String Heading = db.getOrCreateSetting("Sales_Bill_Heading", "INVOICE", "Heading in Sales Bill", "String", 106, 0);
                if (Heading.isEmpty()) {
                    Heading = "INVOICE";
                }
                // Left padding that centres the heading. At 32 columns, "INVOICE" (7 characters)
                // gets (32 - 7) / 2 = 12 spaces, with integer division dropping the half.
                int n = columns == Heading.length() ? 0 : (columns - Heading.length()) / 2;
                itemText = this.utils.repeat(" ", n);
                textToPrint = itemText + Heading;
                if (!textToPrint.trim().isEmpty()) {
                    usbPrinter.sendBytes(a3, device);
                    usbPrinter.sendText(textToPrint, "US-ASCII", device);
                }

                // payModes[payMode] needs payMode in 0..3. A value of -1 throws
                // ArrayIndexOutOfBoundsException, which the catch turns into a toast and a false
                // return.
                textToPrint = "Payment:" + payModes[payMode];
                usbPrinter.sendBytes(a2, device);
                usbPrinter.sendText(textToPrint, "US-ASCII", device);

                // The customer line is printed only for a non-blank name, and this path prints no
                // area or phone lines.
                if (customerNameField.getText().toString().trim().length() > 0) {
                    textToPrint = "To :" + customerNameField.getText();
                    usbPrinter.sendText(textToPrint, "US-ASCII", device);
                }

                // billNoView already holds the "Bill# :" prefix set by loadSale, so the bill
                // number is printed with that prefix, followed by four spaces and the formatted
                // bill date.
                textToPrint = billNoView.getText().toString() + "    " + billDate;
                usbPrinter.sendText(textToPrint, "US-ASCII", device);

                // One dash per column. The same string is sent after the header, after the items,
                // after the totals and after the footer.
                String separator = this.utils.repeat("-", columns);
                usbPrinter.sendText(separator, "US-ASCII", device);
                // Each item row reserves its last 9 columns for the line amount and gives the
                // description columns - 9 characters: 23 at 32 columns and 39 at 48.
                int itemWidth = columns - 9;

                // With no line items, the whole block of rows, totals, tax, discount, charges and
                // grand total is skipped. Only the header, balance and footer are sent.
                if (this.saleCursor != null && this.saleCursor.getCount() > 0) {
                    this.saleCursor.moveToFirst();

                    int labarabi = 0;

                    do {
                        String sNo = this.saleCursor.getString(this.saleCursor.getColumnIndex("SL_No"));
                        int pId = this.saleCursor.getInt(this.saleCursor.getColumnIndex("PROD_ID"));
                        String pName = this.utils.getProductName(pId, db);
                        BigDecimal rate = this.utils.toDecimal(this.saleCursor.getString(this.saleCursor.getColumnIndex("PRICE")));
                        BigDecimal qty = this.utils.toDecimal(this.saleCursor.getString(this.saleCursor.getColumnIndex("QTY")));
                        String  uom = this.saleCursor.getString(this.saleCursor.getColumnIndex("UOM"));

                        // Line amount as stored, which is price times quantity. The tax-inclusive
                        // branches below replace it with the pre-tax amount, and the result is
                        // what gets printed and summed.
                        tempB = rate.multiply(qty);
                        String rateText;
                        itemText = sNo + " " + pName;
                        BigDecimal taxRate = this.utils.toDecimal(this.saleCursor.getString(this.saleCursor.getColumnIndex("TAX_RATE")));
                        this.utils.toDecimal(this.saleCursor.getString(this.saleCursor.getColumnIndex("CGST_RATE")));
                        this.utils.toDecimal(this.saleCursor.getString(this.saleCursor.getColumnIndex("SGST_RATE")));
                        Double trateD = Double.parseDouble(taxRate.toString());
                        if (taxSystem.equals("GST")) {
                            if (taxExtra) {
                                rateText = itemText + " @" + this.utils.formatAmountPadded(rate, currencyCode) + " X " + this.utils.formatAmountPadded(qty, currencyCode) + " " + uom+" GST "+ this.utils.formatAmountPadded(taxRate, "") + "%";
                            } else {
                                // Tax-inclusive prices are scaled by 100 / (100 + rate) to show
                                // pre-tax figures. A price of 118 at 18% becomes 118 / 118 * 100 =
                                // 100, and a line of 236 becomes 200. The math runs in double and
                                // returns to BigDecimal through the double's string form.
                                Double rateD = Double.parseDouble(rate.toString());
                                Double ltD = Double.parseDouble(tempB.toString());
                                rateD = (rateD / (trateD + 100)) * 100;
                                ltD = (ltD / (trateD + 100)) * 100;
                                tempB = this.utils.toDecimal(ltD.toString());
                                rate = this.utils.toDecimal(rateD.toString());
                                rateText = itemText + " @" + this.utils.formatAmountPadded(rate, currencyCode) + " X " + this.utils.formatAmountPadded(qty, currencyCode) + " " + uom+" GST "+ this.utils.formatAmountPadded(taxRate, "") + "%";
                            }
                        } else if (taxSystem.equals("VAT")) {
                            if (taxExtra) {
                                rateText = itemText + " @" + this.utils.formatAmountPadded(rate, currencyCode) + " X " + this.utils.formatAmountPadded(qty, currencyCode) + " " + uom+" VAT "+ this.utils.formatAmountPadded(taxRate, "") + "%";
                            } else {
                                // Same pre-tax scaling as the GST branch, only labelled VAT.
                                Double rateD = Double.parseDouble(rate.toString());
                                Double ltD = Double.parseDouble(tempB.toString());
                                rateD = (rateD / (trateD + 100)) * 100;
                                ltD = (ltD / (trateD + 100)) * 100;
                                tempB = this.utils.toDecimal(ltD.toString());
                                rate = this.utils.toDecimal(rateD.toString());
                                rateText = itemText + " @" + this.utils.formatAmountPadded(rate, currencyCode) + " X " + this.utils.formatAmountPadded(qty, currencyCode) + " " + uom+" VAT "+ this.utils.formatAmountPadded(taxRate, "") + "%";
                            }
                        } else {
                            // Without GST or VAT, the row shows rate, quantity and unit with no
                            // tax label, and the line amount stays as price times quantity.
                            rateText = itemText + " @" + this.utils.formatAmountPadded(rate, currencyCode) + " X " + this.utils.formatAmountPadded(qty, currencyCode) + " " + uom;
                        }

                        // Line amount formatted and trimmed so it can be right-aligned inside the
                        // 9 reserved columns. An amount longer than 9 characters shrinks the
                        // padding before it.
                        String UnitRate = this.utils.formatAmountPadded(tempB, currencyCode).trim();
                        int uw = itemWidth;
                        // Descriptions of uw characters or more are cut into uw-character slices.
                        // The first slice is sent as is, later slices get a two-space indent, and
                        // the last remainder, also indented, carries the amount. At 32 columns a
                        // 50-character text prints as 23 characters, then 2 + 23, then 2 + 4
                        // followed by the amount.
                        if (rateText.length() >= uw) {

                            String linePart;

                            boolean ff = true;
                            while (true) {
                                linePart = rateText.substring(0, uw);
                                rateText = rateText.substring(uw);
                                if (rateText.length() <= uw) {
                                    if (!ff) {
                                        linePart = "  " + linePart;
                                    }
                                    usbPrinter.sendText(linePart, "US-ASCII", device);

                                    rateText = "  " + rateText;
                                    // Padding puts the amount at the right edge, because rateText
                                    // + spaces + UnitRate comes to uw + 9 = columns characters. At
                                    // 32 columns a 6-character tail and a 6-character amount get
                                    // 23 - 6 + 3 = 20 spaces.
                                    int spaces = uw - rateText.length() + (9 - UnitRate.length());
                                    usbPrinter.sendText(rateText + this.utils.repeat(" ", spaces) + UnitRate, "US-ASCII", device);
                                    break;
                                }
                                if (ff) {
                                    ff = false;
                                } else {
                                    linePart = "  " + linePart;
                                }
                                usbPrinter.sendText(linePart, "US-ASCII", device);
                            }
                        } else {
                            int spaces = uw - rateText.length() + (9 - UnitRate.length());
                            usbPrinter.sendText(rateText + this.utils.repeat(" ", spaces) + UnitRate, "US-ASCII", device);
                        }

                        int printed = labarabi;
                        labarabi = printed + 1;
                        if (printed >= 5) {
                            labarabi = 0;
                        }
                        // Total is the sum of the printed line amounts, which are pre-tax when
                        // prices include tax. It is not checked against the gross amount stored
                        // with the sale.
                        totalB = totalB.add(tempB);

                    } while (this.saleCursor.moveToNext());

                    usbPrinter.sendText(separator, "US-ASCII", device);

                    // Right-aligned by left-padding with columns minus its length. USB strings
                    // carry no newline, so no extra space is added as in the Bluetooth paths. A
                    // 13-character text at 32 columns gets 19 spaces.
                    itemText = "Total: " + this.utils.formatAmountPadded(totalB, currencyCode);
                    int spaceLen = columns - itemText.length();
                    itemText = this.utils.repeat(" ", spaceLen) + itemText;
                    usbPrinter.sendBytes(a3, device);
                    usbPrinter.sendText(itemText, "US-ASCII", device);

                    // Empty discount and charges fields are read as 0, so the lines below print
                    // only positive amounts.
                    String DiscountAmtDS = discountField.getText().toString();
                    BigDecimal DiscountAmt;
                    if (DiscountAmtDS.isEmpty()) {
                        DiscountAmtDS = "0";
                    }
                    DiscountAmt = this.utils.toDecimal(DiscountAmtDS);
                    String ChargesDS = this.chargesField.getText().toString();
                    if (ChargesDS.isEmpty()) {
                        ChargesDS = "0";
                    }
                    BigDecimal addCharges = this.utils.toDecimal(ChargesDS);

                    usbPrinter.sendBytes(a2, device);
                    // Tax lines use the SGST, CGST or VAT amounts loaded from the sales row, not a
                    // sum over the printed items.
                    if (this.taxSystem.equals("GST")) {
                        itemText = this.utils.formatAmountPadded(this.sgstAmount, currencyCode);
                        usbPrinter.sendBytes(a3, device);
                        itemText = "SGST: " + itemText;
                        spaceLen = columns - itemText.length();
                        usbPrinter.sendText(this.utils.repeat(" ", spaceLen) + itemText, "US-ASCII", device);
                        itemText = "CGST: " + this.utils.formatAmountPadded(this.cgstAmount, currencyCode);
                        spaceLen = columns - itemText.length();
                        usbPrinter.sendText(this.utils.repeat(" ", spaceLen) + itemText, "US-ASCII", device);
                    } else if (this.taxSystem.equals("VAT")) {
                        itemText = this.utils.formatAmountPadded(this.taxAmount, currencyCode);
                        usbPrinter.sendBytes(a3, device);
                        itemText = "VAT: " + itemText;
                        spaceLen = columns - itemText.length();
                        usbPrinter.sendText(this.utils.repeat(" ", spaceLen) + itemText, "US-ASCII", device);
                    }
                    if (DiscountAmt.compareTo(BigDecimal.ZERO) > 0) {
                        // The discount is parsed again from the field for display; the check above
                        // used the copy that maps empty text to 0.
                        itemText = this.utils.formatAmountPadded(this.utils.toDecimal(this.discountField.getText().toString()), this.currencyCode);
                        usbPrinter.sendBytes(a3, device);
                        itemText = "Discount:" + itemText;
                        spaceLen = columns - itemText.length();
                        usbPrinter.sendText(this.utils.repeat(" ", spaceLen) + itemText, "US-ASCII", device);
                    }

                    // Extra charges are printed under the freightLabel text, sent after both a3
                    // and a5.
                    if (addCharges.compareTo(BigDecimal.ZERO) > 0) {
                        itemText = this.utils.formatAmountPadded(addCharges, this.currencyCode);
                        usbPrinter.sendBytes(a3, device);
                        usbPrinter.sendBytes(a5, device);
                        itemText = freightLabel + ":" + itemText;
                        spaceLen = columns - itemText.length();
                        usbPrinter.sendText(this.utils.repeat(" ", spaceLen) + itemText, "US-ASCII", device);
                    }
                    // The grand total is parsed from netAmountView, which recalculateTotals last
                    // filled, so it matches the on-screen net amount at the moment of printing.
                    itemText = this.netAmountView.getText().toString();
                    itemText = "G Total:" + this.utils.formatAmountPadded(this.utils.toDecimal(itemText.trim()), this.currencyCode);
                    spaceLen = columns - itemText.length();
                    itemText = this.utils.repeat(" ", spaceLen) + itemText;
                    usbPrinter.sendBytes(a3, device);
                    usbPrinter.sendBytes(a5, device);
                    usbPrinter.sendText(itemText, "US-ASCII", device);

                    usbPrinter.sendBytes(a2, device);
                    usbPrinter.sendText(separator, "US-ASCII", device);
                }

                // Printed only for credit sales with showBalance on, where new balance =
                // outstanding balance + netAmount. Both figures print as absolute values, with Cr
                // for negative, Dr for positive and no suffix at zero. An old balance of -50 and a
                // net of 120 print as "Old Bal:50 Cr Bal:70 Dr".
                if (showBalance && payMode == 1) {
                    BigDecimal oldBalance = this.outstandingBalance;
                    String balanceText = "Old Bal:" + oldBalance.abs().toString();
                    if (oldBalance.compareTo(BigDecimal.ZERO) < 0) {
                        balanceText += " Cr";
                    } else if (oldBalance.compareTo(BigDecimal.ZERO) > 0) {
                        balanceText += " Dr";
                    }

                    discountAmount = this.utils.toDecimal(this.discountField.getText().toString());

                    BigDecimal newBalance = oldBalance.add(this.netAmount);

                    balanceText += " Bal:" + newBalance.abs().toString();
                    if (newBalance.compareTo(BigDecimal.ZERO) < 0) {
                        balanceText += " Cr";
                    } else if (newBalance.compareTo(BigDecimal.ZERO) > 0) {
                        balanceText += " Dr";
                    }
                    usbPrinter.sendBytes(a3, device);
                    usbPrinter.sendText(balanceText, "US-ASCII", device);
                    usbPrinter.sendBytes(a2, device);
                }

                // The footer setting is read, then the cursor and database are closed. The
                // remaining sends use only strings already built.
                String footer = db.getOrCreateSetting("Sales_Bill_Footer", "Thank you, visit again", "Sales Bill footer", "String", 106, 0);
                saleCursor.close();
                database.close();

                usbPrinter.sendText(footer, "US-ASCII", device);
                usbPrinter.sendText(separator, "US-ASCII", device);
                // Three single-space sends follow the last separator before the controller is
                // closed.
                usbPrinter.sendText(" ", "US-ASCII", device);
                usbPrinter.sendText(" ", "US-ASCII", device);
                usbPrinter.sendText(" ", "US-ASCII", device);
                usbPrinter.close();
                return Boolean.valueOf(true);
            } catch (Exception e) {
                // Any exception ends the print. The toast shows it, the cursor and an open
                // database are closed, and a failure while closing the controller is ignored, so
                // false is still returned.
                Toast.makeText(this, e.toString() + " Exception USBPrint ", Toast.LENGTH_LONG).show();
                if (saleCursor != null) saleCursor.close();
                if (database != null && database.isOpen()) database.close();
                try {
                    usbPrinter.close();
                } catch (Exception ex1) {

                }
                return false;
            }
        } else {
            Toast.makeText(getApplicationContext(), "obtaining USB device access failed", Toast.LENGTH_SHORT).show();
            return false;
        }
    }


    /**
     * Handles state messages from the print service. what 1 with arg1 3 marks the printer
     * connected and shows a toast, while arg1 values 2, 0 and 1 only log. what 5 clears the flag,
     * and what 6 clears it and shows a toast; other values change nothing.
     */
    private final Handler btHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            String tm = "";
            switch (msg.what) {
                // connection state changed
                case 1:
                    switch (msg.arg1) {
                        case 3:
                            tm = "Connect successful";
                            Toast.makeText(SaleBillpopOptions.this, tm, Toast.LENGTH_SHORT).show();
                            printerConnected = true;
                            break;
                        case 2:
                            Log.d("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd", "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd.....");
                            break;
                        case 0:
                        case 1:
                            Log.d("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd", "\ufffd\u0234\ufffd\ufffd\ufffd\ufffd\ufffd.....");
                            break;
                    }
                    break;
                // connection lost
                case 5:
                    printerConnected = false;
                    break;
                // unable to connect
                case 6:
                    Toast.makeText(SaleBillpopOptions.this, "Unable to connect BT  printer", Toast.LENGTH_SHORT).show();
                    printerConnected = false;
                    break;
            }
        }

    };
    /**
     * Prints through the Bluetooth print service. When no connection is known and a name with
     * method 2 is set, it builds a fresh service, starts connecting by name and sleeps two
     * seconds. It then proceeds only if printerConnected is true; otherwise it returns false, and
     * a later attempt can print once btHandler reports the connection. It returns true after the
     * last write, or false with a toast when any write or query throws.
     */
    private Boolean printViaService() {


        if (!printerConnected) {
            if (!printerName.trim().isEmpty() && printMethod.equals("2")) {
                btPrinter = new bluetooth.printer.BluetoothPrintService(this, btHandler);
                connectPrinter(this.printerName);
                SystemClock.sleep(2000);
            }

            // This toast appears whenever no connection was known on entry, even when the wait
            // ends with the printer connected.
            Toast.makeText(this, "Please wait while connecting / Check your setting for 'Bluetooth printer name for Sales' and make sure the printer is on and paired", Toast.LENGTH_LONG).show();
            if (!printerConnected) {
                return false;
            }

        }

        // The logo, if there is one, goes out through the service before INIT and the text.
        printLogo(2);
        try {
            byte[] a2 = new byte[] {27, 33, 0};
            byte[] a3 = new byte[] {27, 33, 0};
            byte[] a5 = new byte[] {27, 33, 0};
            byte[] a6 = new byte[] {27, 33, 0};
            byte[] a6ox = new byte[] {27, 33, 0};
            // INIT is written first, then the variants below are built from a2 the same way as in
            // the USB path, with a6ox and a6 each setting a further single bit.
            btPrinter.write(PrinterCommands.INIT);
            a3[2] = (byte)(0x8 | a2[2]);
            a5[2] = (byte)(0x10 | a2[2]);
            a6ox[2] = (byte)(0x20 | a2[2]);
            a6[2] = (byte)(0x1 | a2[2]);

            SQLiteDatabase database = db.getReadableDatabase();
            saleCursor = database.rawQuery("select * from sales_sub where SALE_ID=" + saleId + " order by SL_No;", null);
            BigDecimal totalB = BigDecimal.ZERO;
            String itemText ="";
            BigDecimal tempB;
            String payModes[] = {"Cash", "Credit", "Card", "Other"};

            String CompanyName = db.getOrCreateSetting("Company_Name_Inv", "", "Company Name in Invoice", "String", 105, 0);
            if (CompanyName.isEmpty()) {
                CompanyName = db.getOrCreateSetting("Company_Name", "", "Company Name", "String", 100, 0);
            }

            String CompanyAddress = db.getOrCreateSetting("Company_Add", "", "Company Address", "String", 101, 0);
            String CompanyLoc = db.getOrCreateSetting("Company_Area", "", "Company Area", "String", 102, 0) + " Phone:" + db.getOrCreateSetting("Company_Phone", "", "Company Phone", "String", 103, 0);
            String CompanyContact = db.getOrCreateSetting("Company_Web", "", "Company Web", "String", 103, 0) + " " + db.getOrCreateSetting("Company_Email", "", "Company Email", "String", 103, 0);
            // This path uses printColumns as loaded in onResume rather than re-reading the
            // setting. A null or empty value is replaced by "32" before parsing, and a non-numeric
            // one throws into the catch.
            String selectColumns = printColumns;

            if (selectColumns == null || selectColumns.isEmpty()) {
                printColumns = "32";
            }

            int columns = Integer.parseInt(printColumns);
            if (columns < 32) {
                columns = 32;
            }
            if (columns > 48) {
                columns = 48;
            }
            String textToPrint = CompanyName + "\n";

            // The company name is sent after a2, a3 and a6ox, and a2 follows it, so only the name
            // line uses that combination.
            btPrinter.write(a2);
            btPrinter.write(a3);
            btPrinter.write(a6ox);
            // getBytes uses the platform default charset here, whereas the USB path sends text as
            // US-ASCII.
            btPrinter.write(textToPrint.getBytes());


            btPrinter.write(a2);

            textToPrint = CompanyAddress + "\n";
            if (!textToPrint.trim().isEmpty()) {
                 btPrinter.write(textToPrint.getBytes());
            }

            textToPrint = CompanyLoc + "," + CompanyContact + "\n";
            if (textToPrint.trim().length() > 7) {
                 btPrinter.write(textToPrint.getBytes());
            }
            String Heading = db.getOrCreateSetting("Sales_Bill_Heading", "INVOICE", "Heading in Sales Bill", "String", 106, 0);
            if (Heading.isEmpty()) {
                Heading = "INVOICE";
            }
            // Same centring as the USB path; here the heading text also carries its own newline.
            int n = columns == Heading.length() ? 0 : (columns - Heading.length()) / 2;
            itemText = this.utils.repeat(" ", n);
            textToPrint = itemText + Heading+ "\n";

            if (!textToPrint.trim().isEmpty()) {
                btPrinter.write(a3);
                btPrinter.write(textToPrint.getBytes());
            }
            // payModes[payMode] throws for -1, which lands in the catch with a toast and a false
            // return.
            textToPrint = "Payment:" + payModes[payMode] + "\n";
            btPrinter.write(a2);
            btPrinter.write(textToPrint.getBytes());


            if (customerNameField.getText().toString().trim().length() > 0) {
                textToPrint = "To :" + customerNameField.getText() + "\n";
                btPrinter.write(textToPrint.getBytes());

            }

            // Unlike the USB path, area and phone are each printed on their own line under a "
            // :" label when they are non-blank.
            if (customerAreaField.getText().toString().trim().length() > 0) {
                textToPrint = "   :" + customerAreaField.getText() + "\n";
                btPrinter.write(textToPrint.getBytes());

            }


            if (customerPhoneField.getText().toString().trim().length() > 0) {
                textToPrint = "   :" + customerPhoneField.getText() + "\n";
                btPrinter.write(textToPrint.getBytes());
            }

            textToPrint = billNoView.getText().toString() + "    " + billDate + "\n";
            btPrinter.write(textToPrint.getBytes());

            // In this path the separator includes its newline, so each one is sent as a full line.
            String separator = this.utils.repeat("-", columns)+ "\n";
            btPrinter.write(separator.getBytes());

            // Same 9-column amount reserve as the USB path.
            int itemWidth = columns - 9;

            this.saleCursor.getCount();
            if (this.saleCursor != null && this.saleCursor.getCount() > 0) {
                this.saleCursor.moveToFirst();

                int labarabi = 0;
                do {

                    String sNo = this.saleCursor.getString(this.saleCursor.getColumnIndex("SL_No"));

                    int pId = this.saleCursor.getInt(this.saleCursor.getColumnIndex("PROD_ID"));
                    String pName = this.utils.getProductName(pId, db);
                    BigDecimal rate = this.utils.toDecimal(this.saleCursor.getString(this.saleCursor.getColumnIndex("PRICE")));
                    BigDecimal qty= this.utils.toDecimal(this.saleCursor.getString(this.saleCursor.getColumnIndex("QTY")));
                    String  uom = this.saleCursor.getString(this.saleCursor.getColumnIndex("UOM"));

                    // Line amount before any tax adjustment; the tax-inclusive branches below
                    // replace it.
                    tempB = rate.multiply(qty);
                    itemText = sNo + " " + pName;
                    BigDecimal trate = this.utils.toDecimal(this.saleCursor.getString(this.saleCursor.getColumnIndex("TAX_RATE")));

                    this.utils.toDecimal(this.saleCursor.getString(this.saleCursor.getColumnIndex("CGST_RATE")));
                    this.utils.toDecimal(this.saleCursor.getString(this.saleCursor.getColumnIndex("SGST_RATE")));
                    Double trateD = Double.parseDouble(trate.toString());

                    String rateText;
                    if (taxSystem.equals("GST")) {
                        if (taxExtra) {
                            // Quantity is printed with BigDecimal.toString rather than the amount
                            // formatter that the USB path uses.
                            rateText = itemText + " @" + this.utils.formatAmountPadded(rate, currencyCode) + " X " + qty.toString().trim() + " " + uom+" GST "+ this.utils.formatAmountPadded(trate, "") + "%";
                        } else {
                            // For tax-inclusive prices, rate and line amount are scaled by 100 /
                            // (100 + rate) as in the USB path, so 118 at 18% shows as 100.
                            Double rateD = Double.parseDouble(rate.toString());
                            Double ltD = Double.parseDouble(tempB.toString());
                            rateD = (rateD / (trateD + 100)) * 100;
                            ltD = (ltD / (trateD + 100)) * 100;
                            tempB = this.utils.toDecimal(ltD.toString());
                            rate = this.utils.toDecimal(rateD.toString());
                            rateText = itemText + " @" + this.utils.formatAmountPadded(rate, currencyCode) + " X " + qty.toString().trim()  + " " + uom+" GST "+ this.utils.formatAmountPadded(trate, "") + "%";
                        }
                    } else if (taxSystem.equals("VAT")) {
                        if (taxExtra) {
                            rateText = itemText + " @" + this.utils.formatAmountPadded(rate, currencyCode) + " X " + qty.toString().trim() + " " + uom+" VAT "+ this.utils.formatAmountPadded(trate, "") + "%";
                        } else {
                            Double rateD = Double.parseDouble(rate.toString());
                            Double ltD = Double.parseDouble(tempB.toString());
                            rateD = (rateD / (trateD + 100)) * 100;
                            ltD = (ltD / (trateD + 100)) * 100;
                            tempB = this.utils.toDecimal(ltD.toString());
                            rate = this.utils.toDecimal(rateD.toString());
                            rateText = itemText + " @" + this.utils.formatAmountPadded(rate, currencyCode) + " X " + qty.toString().trim() + " " + uom+" VAT "+ this.utils.formatAmountPadded(trate, "") + "%";
                        }
                    } else
                    {
                        rateText = itemText + " @" + this.utils.formatAmountPadded(rate, currencyCode) + " X "+ qty.toString().trim() + " " + uom;
                    }

                    // The adjusted line amount is formatted and trimmed for the 9 reserved
                    // columns.
                    String UnitRate = this.utils.formatAmountPadded(tempB, currencyCode).trim();

                    int uw = itemWidth;
                    // Same slicing as the USB path, except every slice and the final amount row
                    // end with "\n". For a 50-character text at 32 columns the rows are 23
                    // characters, then 2 + 23, then 2 + 4 padded out to the amount.
                    if (rateText.length() >= uw) {

                        String linePart;
                        boolean ff=true;
                        while (true) {
                            linePart = rateText.substring(0, uw);
                            rateText = rateText.substring(uw);
                            if (rateText.length() <= uw) {
                                if (ff) {
                                    btPrinter.write((linePart+"\n").getBytes());
                                } else {
                                    btPrinter.write(("  "+linePart+"\n").getBytes());
                                }

                                rateText = "  "+ rateText;

                                int spaces = uw - rateText.length() + (9 - UnitRate.length());

                                itemText = rateText+ this.utils.repeat(" ", spaces) + UnitRate + "\n";
                                btPrinter.write(itemText.getBytes());
                                break;
                            }
                            if (ff) {
                                 btPrinter.write((linePart+"\n").getBytes());
                                ff = false;
                            } else {
                                 btPrinter.write(("  "+linePart+"\n").getBytes());
                            }
                        }
                    } else {
                        // A row shorter than uw is padded so that text, spaces and amount fill
                        // exactly columns characters before the newline.
                        int spaces = uw - rateText.length() + (9 - UnitRate.length());

                        itemText = rateText + this.utils.repeat(" ", spaces) +UnitRate+"\n";

                       btPrinter.write(itemText.getBytes());
                    }


                    this.utils.getProductNameLocal(pId, db);

                    int printed = labarabi;
                    labarabi = printed + 1;
                    if (printed >= 5) {
                        labarabi = 0;
                    }
                    // Total is the sum of the adjusted line amounts, as in the USB path.
                    totalB = totalB.add(tempB);


                } while (this.saleCursor.moveToNext());

                btPrinter.write(separator.getBytes());

                itemText = "Total: " + this.utils.formatAmountPadded(totalB, currencyCode) + "\n";

                // Here the measured text ends with "\n", which counts in length but takes no
                // column, so the padding adds one back. With "Total: 250.00\n" (14 characters) at
                // 32 columns that gives 32 - 14 + 1 = 19 spaces, putting the 13 visible characters
                // at the right edge.
                int spaceLen = columns - itemText.length();

                itemText = this.utils.repeat(" ", spaceLen + 1) + itemText;
                btPrinter.write(a3);
                btPrinter.write(itemText .getBytes());

                // Empty discount and charges fields count as 0 for the tests below.
                String DiscountAmtDS = discountField.getText().toString();
                BigDecimal DiscountAmt;
                if (DiscountAmtDS.isEmpty()) {
                    DiscountAmtDS = "0";
                }
                DiscountAmt = this.utils.toDecimal(DiscountAmtDS);
                String ChargesDS = this.chargesField.getText().toString();
                if (ChargesDS.isEmpty()) {
                    ChargesDS = "0";
                }
                BigDecimal addCharges = this.utils.toDecimal(ChargesDS);

                btPrinter.write(a2);
                // Tax lines use the loaded SGST and CGST or VAT amounts and the same +1 right
                // alignment as the total.
                if (this.taxSystem.equals("GST")) {
                    itemText = this.utils.formatAmountPadded(this.sgstAmount, currencyCode);
                    btPrinter.write(a3);
                    itemText = "SGST: " + itemText +"\n";
                    spaceLen = columns - itemText.length();
                    itemText = this.utils.repeat(" ", spaceLen + 1) + itemText;
                    btPrinter.write(itemText.getBytes());

                    itemText = "CGST: " + this.utils.formatAmountPadded(this.cgstAmount, currencyCode) +"\n";
                    spaceLen = columns - itemText.length();
                    itemText = this.utils.repeat(" ", spaceLen + 1) + itemText;
                    btPrinter.write(itemText.getBytes());
                } else if (this.taxSystem.equals("VAT")) {
                    itemText = this.utils.formatAmountPadded(this.taxAmount, currencyCode);
                    btPrinter.write(a3);
                    itemText = "VAT: " + itemText+"\n";
                    spaceLen = columns - itemText.length();
                    itemText = this.utils.repeat(" ", spaceLen + 1) + itemText;
                    btPrinter.write(itemText.getBytes());

                }
                // A positive discount is parsed again from the field and right-aligned with the +1
                // padding.
                if (DiscountAmt.compareTo(BigDecimal.ZERO) > 0) {
                    itemText = this.utils.formatAmountPadded(this.utils.toDecimal(this.discountField.getText().toString()), this.currencyCode);
                    btPrinter.write(a3);
                    itemText = "Discount:" + itemText+"\n";
                    spaceLen = columns - itemText.length();

                    btPrinter.write((this.utils.repeat(" ", spaceLen + 1)  + itemText).getBytes());
                }


                // Positive charges print under freightLabel after a3 and a5.
                if (addCharges.compareTo(BigDecimal.ZERO) > 0) {
                    itemText = this.utils.formatAmountPadded(addCharges, this.currencyCode);
                    btPrinter.write(a3);
                    btPrinter.write(a5);
                    itemText = freightLabel + ":" + itemText+"\n";
                    spaceLen = columns - itemText.length();
                    itemText = this.utils.repeat(" ", spaceLen + 1)  + itemText;
                    btPrinter.write((itemText ).getBytes());
                }
                // The grand total here is sent without padding, after a3 and a6ox, so it starts at
                // the left edge.
                itemText = this.netAmountView.getText().toString();
                itemText = "G Total:" + this.utils.formatAmountPadded(this.utils.toDecimal(itemText.trim()), this.currencyCode) + "\n";
                btPrinter.write(a3);
                btPrinter.write(a6ox);
                btPrinter.write((itemText).getBytes());

                btPrinter.write(a2);
                btPrinter.write(separator.getBytes());

            }

            // Same credit-sale balance line as the USB path: outstanding balance plus netAmount,
            // shown as absolute values with Cr or Dr.
            if (showBalance && payMode==1) {
                BigDecimal oldBalance = this.outstandingBalance;
                String  balanceText = "Old Bal:" + oldBalance.abs().toString();
                if (oldBalance.compareTo(BigDecimal.ZERO) < 0) {
                    balanceText += " Cr";
                } else if (oldBalance.compareTo(BigDecimal.ZERO) > 0) {
                    balanceText += " Dr" ;
                }

                discountAmount =this.utils.toDecimal(this.discountField.getText().toString());

                BigDecimal newBalance =oldBalance.add(this.netAmount);

                balanceText += " Bal:" + newBalance.abs().toString();
                if (newBalance.compareTo(BigDecimal.ZERO) < 0) {
                    balanceText += " Cr";
                } else if (newBalance.compareTo(BigDecimal.ZERO) > 0) {
                    balanceText += " Dr" ;
                }
                balanceText += "\n";

                btPrinter.write(a3);
                btPrinter.write((balanceText).getBytes());
                btPrinter.write(a2);

            }

            // Paper cut is on only when the setting text is exactly "True"; any other text,
            // including "true", leaves it off.
            Boolean paperCut =
                    db.getOrCreateSetting("BTPrint_PaperCut", "False", "Paper Cut -Bluetooth Print", "Boolean", 110, 0).equals("True");
            // The footer text gets a newline so it is sent as a full line.
            String footer = db.getOrCreateSetting("Sales_Bill_Footer", "Thank you, visit again", "Sales Bill footer", "String", 106, 0)+"\n";

            // The database is closed before the footer writes, since the rest of the printout
            // needs only strings already built.
            database.close();

            btPrinter.write(footer.getBytes());
            btPrinter.write(separator.getBytes());
            Calendar calendar = Calendar.getInstance();
            // A print timestamp from the device clock, not the bill date, closes the printout
            // between two a6 sends.
            String date = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(calendar.getTime()) + "\n";
            btPrinter.write(a6);
            btPrinter.write(date.getBytes());
            btPrinter.write(a6);

            btPrinter.write(" \n".getBytes());
            btPrinter.write(" \n".getBytes());
            btPrinter.write(" \n".getBytes());

            // PAPER_CUT is written after the trailing blank lines only when the setting allows it.
            if (paperCut)
                btPrinter.write(PrinterCommands.PAPER_CUT);

            // The service stays connected after printing; onPause stops it.
            return true;
        } catch(Exception ex) {
            Toast.makeText(this, ex.toString() + "\nException BTPrint \n", Toast.LENGTH_LONG).show();

            return false;
        }

    }

    /**
     * Prints over a raw RFCOMM socket that initBluetoothPrinter opens for this print and that is
     * closed at the end, on success and on failure. Its layout differs from the other paths. Item
     * names get their own line and the quantity and rate row follows with the amount, and a local
     * name line may follow. The item block is padded toward minLines, and credit sales with cash
     * show Cash Paid and Balance.
     */
    private Boolean printViaSocket() {
        // Without a connection nothing is written, and the toast tells the user to check the
        // printer name and pairing.
        if (!initBluetoothPrinter()) {
            Toast.makeText(this, "Check your setting for Bluetooth printer name for Sales and make sure the printer is on and paired", Toast.LENGTH_LONG).show();
            return false;
        }

        // The logo is written to printStream, so this call must come after initBluetoothPrinter
        // has opened the stream.
        printLogo(1);
        try {
            byte[] a2 = new byte[] {27, 33, 0};
            byte[] a3 = new byte[] {27, 33, 0};
            byte[] a5 = new byte[] {27, 33, 0};
            byte[] a6 = new byte[] {27, 33, 0};

            a3[2] = (byte)(0x8 | a2[2]);
            a5[2] = (byte)(0x10 | a2[2]);
            a6[2] = (byte)(0x1 | a2[2]);

            printStream.write(a2);

            SQLiteDatabase database = db.getReadableDatabase();
            saleCursor = database.rawQuery("select * from sales_sub where SALE_ID=" + saleId + " order by SL_No;", null);
            BigDecimal totalB = BigDecimal.ZERO;
            String itemText ="";
            BigDecimal tempB;
            String payModes[] = {"Cash", "Credit", "Card", "Other"};

            String CompanyName = db.getOrCreateSetting("Company_Name_Inv", "", "Company Name in Invoice", "String", 105, 0);
            if (CompanyName.isEmpty()) {
                CompanyName = db.getOrCreateSetting("Company_Name", "", "Company Name", "String", 100, 0);
            }

            String CompanyAddress = db.getOrCreateSetting("Company_Add", "", "Company Address", "String", 101, 0);
            String CompanyLoc = db.getOrCreateSetting("Company_Area", "", "Company Area", "String", 102, 0) + " Phone:" + db.getOrCreateSetting("Company_Phone", "", "Company Phone", "String", 103, 0);
            String CompanyContact = db.getOrCreateSetting("Company_Web", "", "Company Web", "String", 103, 0) + " " + db.getOrCreateSetting("Company_Email", "", "Company Email", "String", 103, 0);
            // The column setting is read again here and stored in printColumns, replacing the
            // onResume value. A null or empty setting becomes "32".
            String selectColumns = db.getOrCreateSetting("BT_PrintColSales", "32", "Printable Characters-2 in=32, 3 in = 48(BT Printer Sales) ", "String", 116, 0);
            printColumns = selectColumns;

            if (selectColumns == null || selectColumns.isEmpty()) {
                printColumns = "32";
            }

            int columns;
            columns = Integer.parseInt(printColumns);
            // Only the lower bound of 32 is applied in this path, so a setting of 48 or more is
            // used as is.
            if (columns < 32) {
                columns = 32;
            }

            // Two blank lines come before the company name, which is sent under a2, a3 and a5. The
            // address and contact lines that follow stay under a2 and a3.
            String textToPrint = "\n\n"+CompanyName + "\n";
            printStream.write(a2);

            printStream.write(a3);
            printStream.write(a5);
            printStream.write(textToPrint.getBytes());
            printStream.write(a2);

            printStream.write(a3);

            textToPrint = CompanyAddress + "\n";
            if (!textToPrint.trim().isEmpty()) {
                printStream.write(textToPrint.getBytes());
            }

            textToPrint = CompanyLoc + "," + CompanyContact + "\n";
            if (textToPrint.trim().length() > 7) {
                printStream.write(textToPrint.getBytes());
            }
            String Heading = db.getOrCreateSetting("Sales_Bill_Heading", "INVOICE", "Heading in Sales Bill", "String", 106, 0);
            if (Heading.isEmpty()) {
                Heading = "INVOICE";
            }
            // Same centring as the other paths; at 32 columns "INVOICE" gets 12 leading spaces.
            int n = columns == Heading.length() ? 0 : (columns - Heading.length()) / 2;
            itemText = this.utils.repeat(" ", n);
            textToPrint = itemText + Heading+ "\n";

            if (!textToPrint.trim().isEmpty()) {
                printStream.write(a3);
                printStream.write(a5);
                printStream.write(textToPrint.getBytes());
            }

            printStream.write(a2);
            // payModes[payMode] throws for -1. The catch then closes the stream and socket and
            // returns false.
            textToPrint = "Payment:" + payModes[payMode] + "\n";
            printStream.write(a2);
            printStream.write(textToPrint.getBytes());

            // The customer name is sent after a5 and only when it is non-blank. Area and phone are
            // not printed in this path.
            if (customerNameField.getText().toString().trim().length() > 0) {
                textToPrint = "To :" + customerNameField.getText() + "\n";
                printStream.write(a5);
                printStream.write(textToPrint.getBytes());

            }
            textToPrint = billNoView.getText().toString() + "    " + billDate + "\n";
            printStream.write(textToPrint.getBytes());

            printStream.write(a2);
            // The separator here has no newline of its own and is written as exactly columns
            // dashes.
            String separator = this.utils.repeat("-", columns);
            printStream.write(separator.getBytes());

            // lines printed so far, used to pad up to the minimum line setting
            int noOfLines = 0;
            // Amount reserve of 9 columns, as in the other paths.
            int itemWidth = columns - 9;


            // Counts items to decide when to flush the stream; see the end of the loop.
            int labarabi = 0;

            if (this.saleCursor != null && this.saleCursor.getCount() > 0) {
                this.saleCursor.moveToFirst();
                do {
                    String sNo = this.saleCursor.getString(this.saleCursor.getColumnIndex("SL_No"));

                    int pId = this.saleCursor.getInt(this.saleCursor.getColumnIndex("PROD_ID"));
                    String pName = this.utils.getProductName(pId, db);
                    BigDecimal rate = this.utils.toDecimal(this.saleCursor.getString(this.saleCursor.getColumnIndex("PRICE")));
                    BigDecimal qty= this.utils.toDecimal(this.saleCursor.getString(this.saleCursor.getColumnIndex("QTY")));
                    String  uom = this.saleCursor.getString(this.saleCursor.getColumnIndex("UOM"));

                    tempB = rate.multiply(qty);
                    // The name line includes its newline, so it fits when name and newline
                    // together are at most itemWidth characters. A longer one is cut once at
                    // itemWidth, and the rest, newline included, follows with a two-space indent.
                    // Both rows count toward noOfLines.
                    itemText = sNo + " " + pName + "\n";
                    if (itemText.length() <= itemWidth) {
                        printStream.write(itemText.getBytes());
                        noOfLines++;
                    } else {
                        printStream.write((itemText.substring(0, itemWidth) + "\n").getBytes());
                        noOfLines++;
                        printStream.write(("  " + itemText.substring(itemWidth)).getBytes());
                        noOfLines++;
                    }
                    // Indent used only by the no-tax row: 13 spaces when columns exceed 32, and 3
                    // otherwise. The GST and VAT rows start with two spaces instead.
                    String indent = columns > 32 ? "             " : "   ";
                    BigDecimal trate = this.utils.toDecimal(this.saleCursor.getString(this.saleCursor.getColumnIndex("TAX_RATE")));
                    this.utils.toDecimal(this.saleCursor.getString(this.saleCursor.getColumnIndex("CGST_RATE")));
                    this.utils.toDecimal(this.saleCursor.getString(this.saleCursor.getColumnIndex("SGST_RATE")));
                    Double trateD = Double.parseDouble(trate.toString());


                    String rateText;

                    // Rows in this path read quantity, unit, "@" and rate, followed by GST or VAT
                    // and the rate percent when a tax system is active. Tax-inclusive prices are
                    // first scaled by 100 / (100 + rate), as in the other paths.
                    if (taxSystem.equals("GST")) {
                        if (taxExtra) {
                            rateText = "  " + this.utils.formatAmount(qty, currencyCode) + uom + " @ " + this.utils.formatAmount(rate, currencyCode) + " GST " + this.utils.formatAmountPadded(trate, "") + "%";
                        } else {
                            Double rateD = Double.parseDouble(rate.toString());
                            Double ltD = Double.parseDouble(tempB.toString());
                            rateD = (rateD / (trateD + 100)) * 100;
                            ltD = (ltD / (trateD + 100)) * 100;
                            tempB = this.utils.toDecimal(ltD.toString());
                            rate = this.utils.toDecimal(rateD.toString());
                            rateText = "  " + this.utils.formatAmount(qty, currencyCode) + " " + uom + " @ " + this.utils.formatAmount(rate, currencyCode) + " GST " + this.utils.formatAmountPadded(trate, "") + "%";
                        }
                    } else if (taxSystem.equals("VAT")) {
                        if (taxExtra) {
                            rateText = "  " + this.utils.formatAmount(qty, currencyCode) + " " + uom + " @ " + this.utils.formatAmount(rate, currencyCode) + " VAT " + this.utils.formatAmountPadded(trate, "") + "%";
                        } else {
                            Double rateD = Double.parseDouble(rate.toString());
                            Double ltD = Double.parseDouble(tempB.toString());
                            rateD = (rateD / (trateD + 100)) * 100;
                            ltD = (ltD / (trateD + 100)) * 100;
                            tempB = this.utils.toDecimal(ltD.toString());
                            rate = this.utils.toDecimal(rateD.toString());
                            rateText = "  " + this.utils.formatAmount(qty, currencyCode) + " " + uom + " @ " + this.utils.formatAmount(rate, currencyCode) + " VAT " + this.utils.formatAmountPadded(trate, "") + "%";
                        }
                    } else
                    {
                        rateText = indent + this.utils.formatAmountPadded(qty, currencyCode) + " " + uom + " @ " + this.utils.formatAmountPadded(rate, currencyCode);
                    }
                    // The adjusted line amount is trimmed for the 9 reserved columns.
                    String UnitRate = this.utils.formatAmountPadded(tempB, currencyCode).trim();



                    int uw = itemWidth;
                    // Long rows are sliced into uw-character pieces exactly as in the service
                    // path, with one line counted for each row written.
                    if (rateText.length() >= uw) {
                        String linePart;
                        boolean ff=true;
                        while (true) {
                            linePart = rateText.substring(0, uw);

                            rateText = rateText.substring(uw);

                            if (rateText.length() <= uw) {
                                if (ff) {
                                    printStream.write((linePart+"\n").getBytes());
                                } else {
                                    printStream.write(("  "+linePart+"\n").getBytes());
                                }
                                noOfLines++;

                                rateText = "  "+ rateText;

                                int spaces = uw - rateText.length() + (9 - UnitRate.length());

                                itemText = rateText+ this.utils.repeat(" ", spaces) + UnitRate + "\n";
                                printStream.write(itemText.getBytes());
                                noOfLines++;
                                break;
                            }
                            if (ff) {
                                printStream.write((linePart+"\n").getBytes());
                                ff = false;
                            } else {
                                printStream.write(("  "+linePart+"\n").getBytes());
                            }
                            noOfLines++;


                        }
                    } else {
                        int spaces = uw - rateText.length() + (9 - UnitRate.length());


                        itemText = rateText + this.utils.repeat(" ", spaces) +UnitRate+"\n";

                        printStream.write(itemText.getBytes());
                        noOfLines++;
                    }

                    // A non-empty local product name is printed on its own line, indented three
                    // spaces, and counted.
                    itemText = this.utils.getProductNameLocal(pId, db) ;


                    if (!itemText.isEmpty()) {
                        printStream.write(( "   " + itemText + "\n").getBytes());
                        noOfLines++;
                    }

                    // Every sixth item, when the counter has reached 5, flushes the stream, counts
                    // one extra line and restarts the counter, so items 6, 12, 18 and so on
                    // trigger it.
                    int printed = labarabi;
                    labarabi = printed + 1;
                    if (printed >= 5) {
                        printStream.flush();
                        noOfLines++;
                        labarabi = 0;
                    }
                    totalB = totalB.add(tempB);


                } while (this.saleCursor.moveToNext());

                // With a positive minLines, rows of dots fill the item area until noOfLines
                // exceeds minLines. For example, 4 item lines with minLines 10 write 7 dot rows
                // and leave noOfLines at 11. The dot rows carry no newline, and a non-numeric
                // minLines throws inside the block and is ignored.
                try {
                    if (Integer.parseInt(minLines) > 0) {
                        String dots = this.utils.repeat(".", columns);
                        while (noOfLines <= Integer.parseInt(minLines)) {
                            noOfLines++;
                            printStream.write(dots.getBytes());
                        }
                    }
                } catch (Exception px) {
                }

                // The separator closes the item block after any padding.
                printStream.write(separator.getBytes());


                // Same +1 right alignment as the service path, because the text includes its
                // newline.
                itemText = "Total: " + this.utils.formatAmountPadded(totalB, currencyCode) + "\n";

                int spaceLen = columns - itemText.length();

                itemText = this.utils.repeat(" ", spaceLen + 1) + itemText;
                printStream.write(a3);
                printStream.write(itemText.getBytes());

                String DiscountAmtDS = discountField.getText().toString();
                BigDecimal DiscountAmt;
                if (DiscountAmtDS.isEmpty()) {
                    DiscountAmtDS = "0";
                }
                DiscountAmt = this.utils.toDecimal(DiscountAmtDS);
                String ChargesDS = this.chargesField.getText().toString();
                if (ChargesDS.isEmpty()) {
                    ChargesDS = "0";
                }
                BigDecimal addCharges = this.utils.toDecimal(ChargesDS);

                printStream.write(a2);
                if (this.taxSystem.equals("GST")) {
                    itemText = this.utils.formatAmountPadded(this.sgstAmount, currencyCode);
                    printStream.write(a3);
                    itemText = "SGST: " + itemText + "\n";
                    spaceLen = columns - itemText.length();
                    itemText = this.utils.repeat(" ", spaceLen + 1)  + itemText;
                    printStream.write(itemText.getBytes());

                    itemText = "CGST: " + this.utils.formatAmountPadded(this.cgstAmount, currencyCode) + "\n";
                    spaceLen = columns - itemText.length();
                    itemText = this.utils.repeat(" ", spaceLen + 1) + itemText;
                    printStream.write(itemText.getBytes());
                } else if (this.taxSystem.equals("VAT")) {
                    itemText = this.utils.formatAmountPadded(this.taxAmount, currencyCode);
                    printStream.write(a3);
                    itemText = "VAT: " + itemText + "\n";
                    spaceLen = columns - itemText.length();
                    itemText = this.utils.repeat(" ", spaceLen + 1)   + itemText;
                    printStream.write(itemText.getBytes());

                }
                if (DiscountAmt.compareTo(BigDecimal.ZERO) > 0) {
                    itemText = this.utils.formatAmountPadded(this.utils.toDecimal(this.discountField.getText().toString()), this.currencyCode);
                    printStream.write(a3);
                    itemText = "Discount:" + itemText + "\n";
                    spaceLen = columns - itemText.length();
                    printStream.write((this.utils.repeat(" ", spaceLen + 1) + itemText).getBytes());
                }

                if (addCharges.compareTo(BigDecimal.ZERO) > 0) {
                    itemText = this.utils.formatAmountPadded(addCharges, this.currencyCode);
                    printStream.write(a3);
                    printStream.write(a5);
                    itemText = freightLabel + ":" + itemText + "\n";
                    spaceLen = columns - itemText.length();
                    itemText = this.utils.repeat(" ", spaceLen + 1)  + itemText;
                    printStream.write(itemText.getBytes());
                }
                // Unlike the service path, the grand total here is right-aligned with the same +1
                // padding.
                itemText = this.netAmountView.getText().toString();
                itemText = "G Total:" + this.utils.formatAmountPadded(this.utils.toDecimal(itemText.trim()), this.currencyCode) + "\n";
                spaceLen = columns - itemText.length();
                itemText = this.utils.repeat(" ", spaceLen + 1) + itemText;
                printStream.write(a3);
                printStream.write(a5);
                printStream.write((itemText).getBytes());

                printStream.write(a2);
                printStream.write(separator.getBytes());

            }

            // For a credit sale with positive cash, Cash Paid and the remaining balance are
            // printed; a net of 500 with cash of 200 gives Balance 300. This uses cashTendered
            // from recalculateTotals, not the stored outstanding balance.
            if (this.payMode == 1 && this.cashTendered.compareTo(BigDecimal.ZERO) > 0) {
                printStream.write(a3);
                printStream.write(a5);
                itemText = "Cash Paid :" + this.utils.formatAmountPadded(this.cashTendered, currencyCode);
                printStream.write((itemText + "\n").getBytes());
                itemText = "Balance :" + this.utils.formatAmount(this.utils.toDecimal(this.netAmountView.getText().toString().trim()).subtract(this.cashTendered), currencyCode);
                printStream.write((itemText + "\n").getBytes());
                printStream.write(a2);
            }



            Boolean paperCut =
                    db.getOrCreateSetting("BTPrint_PaperCut", "False", "Paper Cut -Bluetooth Print", "Boolean", 110, 0).equals("True");
            // The default footer text passed here differs from the one the other three paths pass.
            String footer = db.getOrCreateSetting("Sales_Bill_Footer", "Thank you for shopping", "Sales Bill footer", "String", 106, 0)+"\n";
            database.close();
            printStream.write((footer ).getBytes());
            printStream.write(separator.getBytes());

            Calendar calendar = Calendar.getInstance();
            String date = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(calendar.getTime()) + "\n";
            // The print timestamp is sent after a6, and a2 restores the plain setting.
            printStream.write(a6);
            printStream.write(date.getBytes());
            printStream.write(a2);

            printStream.write(" \n".getBytes());
            printStream.write(" \n".getBytes());
            printStream.write(" \n".getBytes());
            // This second padding writes blank lines only if the item padding did not already run,
            // since after that padding noOfLines is above minLines. In practice it fills the slip
            // only when the sale had no items.
            try {
                if (Integer.parseInt(minLines) > 0) {
                    while (noOfLines <= Integer.parseInt(minLines)) {
                        noOfLines++;
                        printStream.write(" \n".getBytes());
                    }
                }
            } catch(Exception ex) {

            }

            if (paperCut)
                printStream.write(PrinterCommands.PAPER_CUT);

            // Flushes, pauses one second, then closes the stream and socket. Each socket print
            // opens its own connection, so nothing stays open afterwards.
            printStream.flush();

            SystemClock.sleep(1000);
            printStream.close();
            printSocket.close();


            return true;
        } catch(Exception ex) {
            Toast.makeText(this, ex.toString() + "\nException BTPrint \n", Toast.LENGTH_LONG).show();
            try {
                printStream.flush();

                SystemClock.sleep(1000);
                printStream.close();
                printSocket.close();
            } catch(Exception px) {

            }
            return false;
        }

    }

    /**
     * Rebuilds the net amount from grossAmount. SGST plus CGST, or the VAT amount, is added only
     * when tax is extra; then the discount is subtracted and charges are added. Change is cash
     * minus net and is shown only when cash is positive. A gross of 1000 with extra GST of 90 +
     * 90, discount 50 and charges 20 gives 1150, and cash of 1200 then shows 50.
     */
    private void recalculateTotals() {
        String discountText = this.discountField.getText().toString();
        String cashText = this.cashField.getText().toString();
        String chargesText = this.chargesField.getText().toString();
        if (cashText.isEmpty()) {
            cashText = "0";
        }
        if (chargesText.isEmpty()) {
            chargesText = "0";
        }
        this.netAmount = this.grossAmount;
        if (!this.taxSystem.equals("OFF")) {
            if (this.taxSystem.equals("GST")) {
                if (this.taxExtra) {
                    this.netAmount = this.netAmount.add(this.sgstAmount).add(this.cgstAmount);
                }
            } else if (this.taxSystem.equals("VAT") && this.taxExtra) {
                this.netAmount = this.netAmount.add(this.taxAmount);
            }
        }
        this.discountAmount = this.utils.toDecimal(discountText);
        this.chargesAmount = this.utils.toDecimal(chargesText);
        this.netAmount = this.netAmount.subtract(this.discountAmount).add(this.chargesAmount);
        this.netAmountView.setText(this.utils.formatAmount(this.netAmount, currencyCode));
        this.cashTendered = this.utils.toDecimal(cashText);
        BigDecimal change = this.cashTendered.subtract(this.netAmount);
        this.utils.formatAmount(change, currencyCode);
        // The change view is cleared on every call, so deleting the cash entry removes the old
        // change figure.
        this.changeView.setText("");
        if (this.cashTendered.compareTo(BigDecimal.ZERO) > 0) {
            this.changeView.setText(this.utils.formatAmount(change, currencyCode));
        }
    }

    /**
     * Reads printer name, column width and method from settings on every resume. For method 2 with
     * a name set, it builds a new print service and starts connecting, and btHandler later reports
     * the result through printerConnected.
     */
    @Override
    protected void onResume() {

        showBalance = false;
        freightLabel = "Freight";
        // Only the sales printer setting is read here, and its value replaces whatever name
        // onCreate stored.
        this.printerName = db.getOrCreateSetting("BT_PrinterSales", " ", "Bluetooth Printer Name-Sales(as seen in bluetooth settings)", "String", 115, 0);
        printColumns = db.getOrCreateSetting("BT_PrintColSales", "32", "Printable Characters-2 in=32, 3 in = 48(BT Printer Sales) ", "String", 116, 0);
        // Trimmed so that a padded setting still compares equal to "2".
        this.printMethod = db.getOrCreateSetting("BT_PrintMethod", "1", "Bluetooth Printing Method 1=Socket, 2: Service  ", "String", 104, 0).trim();
        if (freightLabel.isEmpty())
            freightLabel = "Freight";
        chargesView.setText(freightLabel);
        if (!this.printerName.trim().isEmpty() && this.printMethod.equals("2")) {
            btPrinter = new bluetooth.printer.BluetoothPrintService(this, btHandler);
            connectPrinter(printerName);
        }
        super.onResume();
    }
    /**
     * Stops the print service on every pause and drops it; onResume or printViaService creates a
     * new one.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (btPrinter != null) {
            btPrinter.stop();
        }
        btPrinter = null;
    }

    /**
     * Closes the socket if one is still open; any close error is only logged.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (printSocket != null) {
                printSocket.close();
            }
        } catch (Exception ex) {
            Log.e("Tag", "Exe ", ex);
        }
    }

    /**
     * Looks through paired devices for one whose name matches deviceName, ignoring case and
     * surrounding spaces, and asks btPrinter to connect to the first match. btPrinter must exist
     * first, which is why both callers create it just before calling. The connection result
     * arrives later through btHandler; the return value only says whether a matching device was
     * found.
     */
    private boolean connectPrinter(String deviceName) {
        Boolean found = false;
        Set<BluetoothDevice> pairedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
        if (pairedDevices.size() > 0) {

            for (BluetoothDevice device : pairedDevices) {
                String deviceBTName = device.getName();
                if (deviceBTName.trim().toUpperCase().equals(deviceName.toUpperCase().trim())) {
                    this.selectedDevice = btPrinter.getDevByMac(device.getAddress());
                    btPrinter.connect(this.selectedDevice);
                    found = true;
                    break;
                }
            }
            if (!found) {
                String msg = ""+"Specified Printer not found";
                Toast.makeText(this, msg,
                        Toast.LENGTH_LONG).show();
                return false;
            }
        } else {
            String msg = ""+"No Devices found";
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }
    /**
     * Deletes this sale and gives its stock back. The header row goes first. Each line's quantity
     * is then added back to products.van_stock while the lines still exist, then the lines are
     * deleted and any sale order pointing at this bill is unlinked. Errors only show toasts, and
     * the method returns true either way.
     */
    private Boolean deleteSale() {
        String saleIdS;
        saleIdS = this.saleId.toString();
        SQLiteDatabase database = db.getReadableDatabase();
        try {
                database.execSQL("Delete from sales where _id=" + saleIdS);
            Cursor cursor = database.rawQuery("select prod_id,qty from sales_sub where sale_id=" + saleIdS, null);
            try
            {
                while (cursor.moveToNext())
                {
                    // The quantity is spliced into the SQL as text, so a line with qty 3 for
                    // product 12 runs "Update products set van_stock=van_stock+3 where ID=12".
                    database.execSQL("Update products set van_stock=van_stock+" + cursor.getString(1) + " where ID=" + cursor.getInt(0));
                }
            } catch (Exception px) {
                Toast.makeText(getApplicationContext(),"Error In stock updation-del"+px.getMessage(), Toast.LENGTH_SHORT).show();
            }
            cursor.close();
            // Lines are deleted only after the stock loop, which needs them for their quantities.
            database.execSQL("Delete from  sales_sub where SALE_ID=" + saleIdS);
            if ( this.saleOrderId!= null) {

                database.execSQL("update SALEORDER set exp_doc_id=null where _id=" + this.saleOrderId);
            }
            Toast.makeText(this, "Bill Deleted", Toast.LENGTH_LONG).show();
        }catch (Exception ex) {

            Toast.makeText(this, "Error in Deleting " + ex.toString(), Toast.LENGTH_LONG).show();
        }
        database.close();
        return true;
    }

    /**
     * Finds the paired device whose name matches printerName, ignoring case and surrounding
     * spaces, opens an RFCOMM socket to it, connects, and keeps both streams in fields for
     * printViaSocket. It returns true only after a successful connect. No paired devices, no
     * match, or any exception returns false, and the last case also closes a half-opened socket.
     */
    private Boolean initBluetoothPrinter() {
        String msg = "";
        Boolean found = false;
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        try {
            // If Bluetooth is off, this only starts the system request to enable it and carries on
            // without waiting, so the lookup below sees the adapter as it is now.
            if (!bluetoothAdapter.isEnabled()) {
                Intent turnOn = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(turnOn, 0);
            }
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        if (pairedDevices.size() > 0) {

            for (BluetoothDevice device : pairedDevices) {
                String deviceBTName = device.getName();
                if (deviceBTName.trim().toUpperCase().equals(printerName.toUpperCase().trim())) {
                    printerDevice = device;
                    found = true;
                    break;
                }
            }
            if (!found) {
                msg = ""+"Specified Printer not found";
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                // No match opens the printer settings dialog and keeps the name it returns for the
                // next attempt.
                this.printerName = utils.showBtPrinterSettings(this, db, "BT_PrinterSales", "BT_PrintColSales", "Bluetooth Printer Name-Sales(as seen in bluetooth settings after pairing)");

                return false;
            } else {
                // The well-known Serial Port Profile UUID, used to open an RFCOMM socket to the
                // matched device.
                UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
                printSocket = printerDevice.createRfcommSocketToServiceRecord(uuid);

                // Discovery is cancelled before connecting, because an active discovery slows
                // RFCOMM connections. connect blocks the calling thread until it succeeds or
                // throws.
                bluetoothAdapter.cancelDiscovery();
                printSocket.connect();
                // Both streams are kept in fields, and printViaSocket and printLogo(1) write to
                // printStream.
                printStream = printSocket.getOutputStream();
                inputStream = printSocket.getInputStream();
                return true;
            }

        } else {
            msg = ""+"No Devices found";
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
        }catch (Exception ex) {

            // Any exception, including a failed connect, shows a toast with the message so far,
            // closes a half-opened socket and returns false.
            Toast.makeText(this, msg+ex.toString() +"\n InitPrinter \n", Toast.LENGTH_LONG).show();
            try {
                if (printSocket != null) printSocket.close();
            } catch (IOException closeEx) {
            }

            return false;
        }
        // Reached only when there are no paired devices, so found is still false here.
        return found;
    }


    /**
     * Fills the screen from the sales row with this id. It sets the customer fields, discount,
     * charges, cash, gross and tax amounts, bill number, linked sale order and notes. It then sets
     * the pay mode and the cash-field state, looks up the customer's Reg_No and recomputes totals.
     * If the row is missing it shows a toast and returns false. taxSystem and taxExtra must be set
     * first, as onCreate does.
     */
    private Boolean loadSale(String saleId) {
        SQLiteDatabase database = db.getReadableDatabase();
        this.regNo ="";
        this.saleCursor = database.rawQuery("Select * from sales where _id=" + saleId, null);
        if (this.saleCursor.moveToFirst()) {
            // BILL_DATE is stored as a long and formatted once here, and every output prints this
            // string.
            this.billDate = this.utils.formatLongDate(this.saleCursor.getLong(this.saleCursor.getColumnIndex("BILL_DATE")));
            this.customerNameField.setText(this.saleCursor.getString(this.saleCursor.getColumnIndex("CUST_NAME")));
            this.customerPhoneField.setText(this.saleCursor.getString(this.saleCursor.getColumnIndex("CUST_PHONE")));
            this.customerAreaField.setText(this.saleCursor.getString(this.saleCursor.getColumnIndex("CUST_AREA")));
            this.discountField.setText(this.saleCursor.getString(this.saleCursor.getColumnIndex("DISC_AMT")));
            this.chargesField.setText(this.saleCursor.getString(this.saleCursor.getColumnIndex("ADD_CHARGES")));
            this.cashField.setText(this.saleCursor.getString(this.saleCursor.getColumnIndex("CASH_TEND")));
            // The same AMOUNT column feeds both the gross view and grossAmount, which is the base
            // of recalculateTotals.
            this.grossAmountView.setText(this.utils.formatAmount(this.utils.toDecimal(this.saleCursor.getString(this.saleCursor.getColumnIndex("AMOUNT"))), currencyCode));
            this.grossAmount = this.utils.toDecimal(this.saleCursor.getString(this.saleCursor.getColumnIndex("AMOUNT")));
            this.discountAmount = this.utils.toDecimal(this.saleCursor.getString(this.saleCursor.getColumnIndex("DISC_AMT")));
            this.cashTendered = this.utils.toDecimal(this.saleCursor.getString(this.saleCursor.getColumnIndex("CASH_TEND")));
            this.taxAmount = this.utils.toDecimal(this.saleCursor.getString(this.saleCursor.getColumnIndex("TAX_AMT")));
            this.cgstAmount = this.utils.toDecimal(this.saleCursor.getString(this.saleCursor.getColumnIndex("CGST_AMT")));
            this.sgstAmount = this.utils.toDecimal(this.saleCursor.getString(this.saleCursor.getColumnIndex("SGST_AMT")));
            this.customerId = this.saleCursor.getString(this.saleCursor.getColumnIndex("CUST_ID"));
            // The "Bill# :" prefix set here is part of the text every output prints.
            this.billNoView.setText("Bill# :" + this.saleCursor.getString(this.saleCursor.getColumnIndex("BILL_NO")));
            this.saleOrderId = this.saleCursor.getString(this.saleCursor.getColumnIndex("ADDI_SOS"));
            // Tax detail text is hidden when tax is OFF. Otherwise it shows the SGST and CGST
            // amounts or the VAT amount, the same way whether tax is extra or included.
            if (this.taxSystem.equals("OFF")) {
                this.taxDetailView.setVisibility(View.INVISIBLE);
            } else if (this.taxSystem.equals("GST")) {
                if (this.taxExtra) {
                    this.taxDetailView.setText("SGST : " + this.utils.formatAmountPadded(this.sgstAmount, currencyCode) + " , CGST : " + this.utils.formatAmountPadded(this.cgstAmount, currencyCode));
                } else {
                    this.grossAmount.subtract(this.sgstAmount).subtract(this.cgstAmount);
                    this.taxDetailView.setText("SGST : " + this.utils.formatAmountPadded(this.sgstAmount, currencyCode) + " , CGST : " + this.utils.formatAmountPadded(this.cgstAmount, currencyCode));
                }
            } else if (this.taxSystem.equals("VAT")) {
                if (this.taxExtra) {
                    this.taxDetailView.setText("VAT : " + this.utils.formatAmountPadded(this.taxAmount, currencyCode));
                } else {
                    this.grossAmount.subtract(this.taxAmount);
                    this.taxDetailView.setText("VAT : " + this.utils.formatAmountPadded(this.taxAmount, currencyCode));
                }
            }
            // Null notes are replaced by empty text before being shown.
            String notes = this.saleCursor.getString(this.saleCursor.getColumnIndex("NOTES"));
            if (notes == null) notes = "";
            this.notesField.setText(notes);
            // Zero values are shown as empty fields, and saveSale writes empty discount, charges
            // and cash back as "0".
            if (this.discountField.getText().toString().trim().equals("0"))
                this.discountField.setText("");
            if (this.cashField.getText().toString().trim().equals("0"))
                this.cashField.setText("");
            if (this.chargesField.getText().toString().trim().equals("0"))
                this.chargesField.setText("");
            // A negative stored amount sets cash to 0 and disables the field. The pay-mode rule
            // after the switch sets the enabled state again, so the field stays disabled only when
            // payMode is not 0 or 1.
            if (this.utils.toDecimal(this.saleCursor.getString(this.saleCursor.getColumnIndex("AMOUNT"))).compareTo(BigDecimal.ZERO) < 0) {
                this.cashField.setText("0");
                this.cashField.setEnabled(false);
            }

            // New bills start with no pay mode, so saveSale forces a choice, while other actions
            // restore SALE_MODE. The radio group listener is attached in onCreate after loadSale,
            // so these check calls do not run it and payMode keeps the stored value.
            this.payMode = -1;
            if (!this.action.equals("New")) {
                this.payMode = this.saleCursor.getInt(this.saleCursor.getColumnIndex("SALE_MODE"));
                switch (this.payMode) {
                    case 0:
                        this.payModeGroup.check(cashRadio.getId());
                        break;
                    case 1:
                        this.payModeGroup.check(creditRadio.getId());
                        break;
                    case 2:
                        this.payModeGroup.check(cardRadio.getId());
                        cardRadio.setSelected(true);
                        break;
                    case 3:
                        this.payModeGroup.check(otherRadio.getId());
                        break;
                }
            }
            this.saleCursor.close();
            // Here cash entry is enabled only when payMode is 0 or 1.
            this.cashField.setEnabled(this.payMode == 0 || this.payMode == 1);
            // A positive customer id enables the ledger and balance buttons and reads the
            // customer's Reg_No, with null kept as empty text.
            if (this.customerId != null && Integer.parseInt(this.customerId) > 0) {
                this.ledgerButton.setEnabled(true);
                this.balanceButton.setEnabled(true);
                this.saleCursor = database.rawQuery("Select Reg_No from accounts where _id=" + this.customerId, null);
                if (this.saleCursor != null && this.saleCursor.moveToFirst()) {
                    regNo = this.saleCursor.getString(saleCursor.getColumnIndex("REG_NO"));
                      if (regNo==null) {
                        this.regNo ="";
                    }
                    {
                        if (this.regNo.isEmpty())
                        {
                            this.regNo = "";
                        }
                    }
                }
                this.saleCursor.close();
            }

            // Totals are computed once here, because the text watchers are attached only after
            // loadSale returns, so the setText calls above do not trigger them.
            this.recalculateTotals();
            database.close();
            // A credit sale starts a balance lookup when showBalance is on.
            if (showBalance&& payMode==1)
                new SaleBillpopOptions.BalanceTask().execute("");
            return true;
        }
        else {
            Toast.makeText(this, "Bill Not found", Toast.LENGTH_SHORT).show();
            this.saleCursor.close();
            database.close();
            return false;
        }
    }

    /**
     * Shows a progress dialog, sets outstandingBalance in doInBackground and puts a "Balance : x"
     * label on balanceButton, with Cr for a negative value and Dr for a positive one. The print
     * and PDF balance lines read outstandingBalance, so they use whatever this task last stored.
     */
    private class BalanceTask extends AsyncTask<String, Void, String> {
        private ProgressDialog progressDialog;
        String balanceText;

        @Override
        protected String doInBackground(String... strings) {
            outstandingBalance = BigDecimal.ZERO;
           balanceText = "Balance : " + outstandingBalance.abs().toString();
            if (outstandingBalance.compareTo(BigDecimal.ZERO) < 0) {
                balanceText += " Cr";
            } else if (outstandingBalance.compareTo(BigDecimal.ZERO) > 0) {
                balanceText +=  " Dr";
            }
            return  balanceText;
        }
        @Override
        protected void onPreExecute() {
            // The dialog is created on the UI thread before doInBackground starts and is dismissed
            // in onPostExecute.
            progressDialog = ProgressDialog.show(SaleBillpopOptions.this, "", "Calculating..., please wait");
        }
        @Override
        protected void onPostExecute(String res) {
            // onPostExecute runs on the UI thread, so the button text can be set here. It uses the
            // balanceText field rather than the returned value, which holds the same string.
            balanceButton.setText(balanceText);
            progressDialog.dismiss();
        }
        @Override
        protected void onProgressUpdate(Void... values) {
        }
    }

    /**
     * For New and Edit, Back leaves only after saveSale succeeds, so a failed check keeps the user
     * on the screen with the error shown. Other actions leave at once.
     */
    @Override
    public void onBackPressed() {
        if(this.action.equals("New")|| this.action.equals("Edit"))
        {
            if (saveSale()) {
                Toast.makeText(getApplicationContext(), "Bill Saved.", Toast.LENGTH_LONG).show();
                finish();
            }
        }
        else
        {
            finish();
        }
    }

    /**
     * Handles the account picker started with request code 1. The chosen account's id, name, area,
     * phone, Reg_No and type replace the current values, and the ledger and balance buttons are
     * enabled again. A cancelled pick leaves the buttons disabled, as the click handler left them.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                // A missing AccID becomes "0", which saveSale rejects as no customer.
                this.customerId = String.valueOf(data.getIntExtra("AccID", 0));
                this.customerNameField.setText(data.getStringExtra("AccName"));
                this.customerAreaField.setText(data.getStringExtra("Area"));
                this.customerPhoneField.setText(data.getStringExtra("Phone"));
                this.regNo = data.getStringExtra("RegNo");
                this.accountType =data.getStringExtra("AccType");
                this.ledgerButton.setEnabled(true);
                this.balanceButton.setEnabled(true);
                this.balanceButton.setText("VIEW BALANCE");
                if(showBalance)
                    new SaleBillpopOptions.BalanceTask().execute("");
              }
        }
    }


    /**
     * Builds the screen: it sizes the window, reads settings and extras, loads the sale, sets the
     * read-only state and the delete button, then attaches listeners. The order matters. taxSystem
     * and taxExtra are read before loadSale uses them, and the watchers and pay-mode listener are
     * added after loadSale so its setText and check calls do not trigger them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sale_billpop_options);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        db = new SmartLinkDatabaseHelper(this,utils.getFinYearDbName(this));
        isRestricted = utils.getLoginDay(this) == 0;

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        // The window takes 98% of the display in each direction, truncated to whole pixels, so
        // 1080 x 1920 gives 1058 x 1881.
        int width = (int) (dm.widthPixels * 0.98);
        int height = (int) (dm.heightPixels * 0.98);

        getWindow().setLayout(width, height);

        Bundle extras = getIntent().getExtras();
        currencyCode = db.getOrCreateSetting(
                "currency_name", "", "Currency  short Name", "String", 502, 0);
        netAmountView = (TextView) findViewById(R.id.textViewNetAmt);
        grossAmountView = (TextView) findViewById(R.id.textViewGrossAmt);
        changeView = (TextView) findViewById(R.id.textViewChange);
        changeLabelView = (TextView) findViewById(R.id.tvlblChange);
        billNoView = (TextView) findViewById(R.id.TextviewBillNo);
        customerNameField = (EditText) findViewById(R.id.editTextCustName);
        customerPhoneField = (EditText) findViewById(R.id.editTextCustPhone);
        customerAreaField = (EditText) findViewById(R.id.editTextArea);
        discountField = (EditText) findViewById(R.id.editTextDiscount);
        cashField = (EditText) findViewById(R.id.editTextTenderCash);
        chargesView = (TextView) findViewById(R.id.textViewCharges);
        chargesField = (EditText) findViewById(R.id.editTextCharges);
        taxDetailView = (TextView) findViewById(R.id.textViewTaxDet);
        notesField = (EditText) findViewById(R.id.editTextNotes);
        cashRadio = (RadioButton) findViewById(R.id.radioCash);
        creditRadio = (RadioButton) findViewById(R.id.radioCredit);
        cardRadio = (RadioButton) findViewById(R.id.radioCard);
        otherRadio = (RadioButton) findViewById(R.id.radioOther);
        payModeGroup = (RadioGroup) findViewById(R.id.radioGrouppaymode);
        customerButton = (ImageButton) findViewById(R.id.buttonCustomer);
        ledgerButton = (Button) findViewById(R.id.buttonLedger);
        balanceButton = (Button) findViewById(R.id.buttonBalance);

        ledgerButton.setEnabled(false);
        balanceButton.setEnabled(false);
        // A blank sales printer name falls back to the sale-order printer setting; onResume later
        // reads the sales setting again.
        this.printerName = db.getOrCreateSetting("BT_PrinterSales", " ", "Bluetooth Printer Name-Sales(as seen in bluetooth settings)", "String", 115, 0);
        if (printerName.trim().isEmpty()) {
            this.printerName = db.getOrCreateSetting("BT_PrinterSO", " ", "Bluetooth Printer Name-Sale Order(as seen in bluetooth settings after pairing)", "String", 121, 0);
        }
        // Read once here; only printViaSocket uses it.
        minLines = db.getOrCreateSetting("BT_PrMinLines", "0", "BT Print minimum lines)", "String", 115, 0);
        String appName = db.getOrCreateSetting("win_app_name", "0", "Windows Application name bitsys or bitlink", "String", 506, 0);



        // The freight label is fixed to "Freight" here and again in onResume, and is shown beside
        // the charges field.
        this.showBalance = false;
        this.freightLabel = "Freight";
        if (this.freightLabel.isEmpty())
            this.freightLabel = "Freight";
        this.chargesView.setText(this.freightLabel);
        // Extras are read and the sale loaded only on a first start; with a saved instance state
        // the extras are not read again.
        if (savedInstanceState == null) {
            if (extras != null) {
                saleId = extras.getLong("sale_id");
                this.action = extras.getString("Action");
                this.taxSystem = extras.getString("TaxSystem");
                this.taxExtra = extras.getBoolean("IsTaxExtra");
                if (saleId != 0)
                    loadSale(saleId.toString());
                // Actions other than New and Edit make every input and the customer button
                // read-only.
                if(this.action.equals("New")|| this.action.equals("Edit"))
                {

                }else
                {
                    customerNameField.setEnabled(false);
                    customerPhoneField.setEnabled(false);
                    customerAreaField.setEnabled(false);
                    cashField.setEnabled(false);
                    discountField.setEnabled(false);
                    chargesField.setEnabled(false);
                    payModeGroup.setEnabled(false);
                    cardRadio.setEnabled(false);
                    cashRadio.setEnabled(false);
                    creditRadio.setEnabled(false);
                    otherRadio.setEnabled(false);
                    notesField.setEnabled(false);
                    customerButton.setEnabled(false);
                }

                Button delButton = (Button) findViewById(R.id.buttonDelSale);
                // Delete asks for confirmation, and Yes deletes the sale and closes the screen
                // whatever deleteSale reported.
                delButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new AlertDialog.Builder(SaleBillpopOptions.this).setIcon(android.R.drawable.ic_dialog_alert)
                                .setTitle("Delete Sales ?")
                                .setMessage("Are you sure to Delete this bill ?")
                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,int which) {
                                        deleteSale();
                                        finish();
                                    }
                                })
                                .setNegativeButton("No", null)
                                .show();
                    }
                });
                // The delete button is visible only for the "Del" action.
                if (this.action.equals("Del"))
                    delButton.setVisibility(View.VISIBLE);
                else
                    delButton.setVisibility(View.GONE);
            }
        }
        // With any tax system active, the discount entry and its label are hidden, so the discount
        // can only come from the loaded sale.
        if (!this.taxSystem.equals("OFF")) {

            this.discountField.setVisibility(View.INVISIBLE);
            findViewById(R.id.textView4).setVisibility(View.INVISIBLE);
        }

        // Opens the account picker with request code 1 and disables the ledger and balance buttons
        // until onActivityResult re-enables them with a chosen account.
        customerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), SelectAccount.class);
                intent.putExtra("AcType", "CUS");
                intent.putExtra("Action", "SALES");
                intent.putExtra("Selectables", "SUP");
                startActivityForResult(intent,1);
                ledgerButton.setEnabled(false);
                balanceButton.setEnabled(false);
                balanceButton.setText("VIEW BALANCE");
       }

               });
        // Starts a balance lookup on each tap.
        balanceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new SaleBillpopOptions.BalanceTask().execute("");
            }
        });
        // Each change to discount, charges or cash recomputes the totals at once, on every
        // keystroke.
        discountField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                recalculateTotals();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        chargesField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                recalculateTotals();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        cashField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                recalculateTotals();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Maps the checked radio to payMode 0 to 3, and an unknown id becomes cash. Credit with a
        // chosen customer also starts a balance lookup and relabels the change field as Balance.
        // Cash entry stays enabled only for cash and credit, and choosing card or other clears it.
        payModeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == cashRadio.getId()) {
                    changeLabelView.setText("Change");
                    payMode = 0;
                } else if (checkedId == creditRadio.getId()) {
                    customerButton.setEnabled(true);
                    payMode = 1;
                    if(!customerId.equals("0"))
                        new SaleBillpopOptions.BalanceTask().execute("");
                    changeLabelView.setText("Balance");
                } else if (checkedId == cardRadio.getId()) {
                    customerButton.setEnabled(true);
                    payMode = 2;
                } else if (checkedId == otherRadio.getId()) {
                    customerButton.setEnabled(true);
                    payMode = 3;
                }else {
                    payMode = 0;
                }
                cashField.setEnabled(payMode <= 1);
                if(payMode >1)
                    cashField.setText("");

            }
        });

        // Notes pass through the shared sanitizing filter and are capped at 100 characters.
        InputFilter[] editFilters = new InputFilter[2];
        editFilters[0] = utils.sanitizingFilter;
        editFilters[1] = new InputFilter.LengthFilter(100);
        notesField.setFilters(editFilters);

        // One value of the application-name setting, compared case-insensitively, hides the cash
        // entry and its labels.
        if (appName.toLowerCase().equals("bitsys")) {
            cashField.setVisibility(View.INVISIBLE);
            ((TextView) findViewById(R.id.tvCash)).setVisibility(View.INVISIBLE);
            ((TextView) findViewById(R.id.tvlblChange)).setVisibility(View.INVISIBLE);

        }

    }




    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_sales_checkout_bt_a4, menu);
        return true;
    }
    /**
     * Sends logo.jpg from the app storage directory, if it exists and decodes, ahead of the bill
     * text. Method 1 writes to printStream and method 2 to btPrinter, so the matching connection
     * must already be open. Any failure is only logged, and printing continues without the logo.
     */
    private void printLogo(int printMethod) {
        File directory = utils.getStorageDir(this);
        File imageFile = new File(directory, "logo" + ".jpg");
        if (imageFile.exists()) {
            String imagePath =imageFile.getAbsolutePath();
            byte[] fieldA1 = new byte[] { 0x1B, 0x61, 0x00 };
            byte[] fieldA2 = new byte[] { 0x1B, 0x61, 0x01 };
            try {
                String path = imagePath;
                Bitmap mBitmap = BitmapFactory.decodeFile(path);
                byte[] a2 = new byte[] {27, 33, 0};

                if (mBitmap!=null) {
                    // BitmapEncoder turns the bitmap into printer bytes, which are written between
                    // fieldA2 and fieldA1 and followed by a2.
                    byte[] cmd = BitmapEncoder.toBytes(mBitmap);
                    if (printMethod == 1) {

                        printStream.write(fieldA2);
                        printStream.write(cmd);
                        printStream.write(fieldA1);
                        printStream.write(a2);
                    }
                    else if (printMethod == 2) {
                        btPrinter.write(fieldA2);
                        btPrinter.write(cmd);
                        btPrinter.write(fieldA1);
                        btPrinter.write(a2);
                    }

                    // Pauses two seconds after sending the logo, blocking the calling thread.
                    SystemClock.sleep(2000);
                } else {
                    // A file that exists but does not decode is only logged.
                    Log.e("Print Photo error", "the file isn't exists");

                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("PrintTools", "the file isn't exists");
            }
        }
    }

    /**
     * For New and Edit, each output item saves first and stops if saving fails. System print and
     * PDF need KitKat or later, and Bluetooth and USB prints close the screen when they succeed.
     * The save item closes the screen after a successful save, or at once for other actions.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Boolean saved = true;
        switch (item.getItemId()) {

            case R.id.action_Print_salebill:

                if ((this.action.equals("New") || this.action.equals("Edit"))) {
                    saved = saveSale();
                }
                // The system print dialog gets the PDF from buildPdfBill, and the screen stays
                // open afterwards.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && saved) {
                    utils.printDocument(buildPdfBill(), "Bill", this);
                }
                break;
            case R.id.action_PDF:

                // The PDF is rebuilt on each request and opened in a viewer; for New and Edit a
                // failed save skips it.
                if ((this.action.equals("New") || this.action.equals("Edit"))) {
                    saved = saveSale();
                    if (!saved)
                        break;
                    String pathName = buildPdfBill();
                    utils.viewPdf(pathName, this);
                }
                else {
                    String pathName = buildPdfBill();
                    utils.viewPdf(pathName, this);
                }
                break;
            // Sharing also rebuilds the PDF, after a successful save for New and Edit.
            case R.id.action_Share_salebill:
                if (!this.action.equals("New") && !this.action.equals("Edit")) {
                    utils.sharePdf(buildPdfBill(), this);
                } else {
                    if (saveSale()) {
                        utils.sharePdf(buildPdfBill(), this);
                    }
                }
                break;
            case R.id.action_Print_bt:
                if ((this.action.equals("New") || this.action.equals("Edit"))) {
                    saved = saveSale();
                }
                if (saved) {
                    // A blank printer name opens the printer settings dialog and stops, so the
                    // print must be started again once a name is saved.
                    if (this.printerName.trim().isEmpty())
                    {
                        Toast.makeText(this, "Please set Bluetooth printer name ", Toast.LENGTH_LONG).show();
                        this.printerName = utils.showBtPrinterSettings(this, db, "BT_PrinterSales", "BT_PrintColSales", "Bluetooth Printer Name-Sales(as seen in bluetooth settings after pairing)");
                        break;
                    }
                    if (!this.printerName.isEmpty()) {
                        // printMethod "2" uses the print service, and any other value uses the
                        // socket path.
                        if(printMethod.equals("2")){
                            Boolean print = printViaService();
                            if (print)
                                finish();
                        }
                          else {
                            Boolean print = printViaSocket();
                            if (print)
                                finish();
                        }

                    }
                }
                break;
            // USB printing needs no printer name, since it searches the listed device ids itself.
            case R.id.action_Print_USB:
                if ((this.action.equals("New") || this.action.equals("Edit"))) {
                    saved = saveSale();
                }
                Boolean print;
                if (saved) {
                    print = printViaUsb();
                    if (print)
                        finish();
                }

                break;
            case R.id.action_Save_salebill:
                if (!this.action.equals("New") && !this.action.equals("Edit")) {
                    finish();
                } else {
                    if (saveSale()) {
                        finish();
                    }
                }
                break;
        }

        // Every item also reaches the superclass, whose return value is passed back.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Validates, then writes the on-screen values into the sales row. The checks run in order: a
     * customer must be chosen, a pay mode must be picked, and for credit sales cash paid may not
     * exceed the net amount. Each column update carries a != condition, so a column that already
     * holds the value is left as it is. Returns true after the writes and after marking
     * Has-Entries True.
     */
    private boolean saveSale() {

        customerNameField.setError(null);
        cashField.setError(null);
        if (Integer.parseInt(this.customerId) <= 0) {
            Toast.makeText(this, "Select a customer", Toast.LENGTH_LONG).show();
            customerNameField.setError("Customer required");
            return false;
        }
        if (this.payMode < 0) {
            Toast.makeText(this, "Select pay mode", Toast.LENGTH_LONG).show();
            // The pay-mode group background turns orange to point at the missing choice.
            payModeGroup.setBackgroundColor(Color.parseColor("#ffb74d"));
             return false;
        }

        // Empty cash is written into the field as "0" before the checks parse it.
        if (this.cashField.getText().toString().isEmpty() || this.cashField.getText().toString()==null) {
            this.cashField.setText("0");
        }
        Boolean lessrud = true;
        // Credit sales cannot record more cash than the bill: with a net of 500, cash of 600 is
        // refused while 500 is accepted. Cash and card sales skip this check.
        if (Double.parseDouble(this.cashField.getText().toString()) > 0 && payMode == 1 && (utils.toDecimal(this.netAmountView.getText().toString()).doubleValue() < Double.parseDouble(this.cashField.getText().toString())))
        {
            lessrud = false;
        }
        if (!lessrud)
        {
            Toast.makeText(this, "Amount paid greater than Bill amount ", Toast.LENGTH_LONG).show();
            cashField.setError("Greater than bill amount");
            return false;
        }



        String saleIdS = this.saleId.toString();
        SQLiteDatabase database = db.getWritableDatabase();
        String tString = this.customerId;
        // Values are bound as arguments while the sale id is concatenated, and each statement
        // repeats the value as the second argument for its != check.
        database.execSQL("update sales set cust_id =? where _id=" + saleIdS + " and cust_id!= ?;", new Object[]{tString, tString});
        tString = this.customerNameField.getText().toString().trim();
        database.execSQL("update sales set cust_name =? where _id=" + saleIdS + " and cust_name!= ?;", new Object[]{tString, tString});
            tString = this.customerPhoneField.getText().toString().trim();
        database.execSQL("update sales set cust_phone =? where _id=" + saleIdS + " and cust_phone!= ?;", new Object[]{tString, tString});
        tString = this.customerAreaField.getText().toString().trim();
        database.execSQL("update sales set cust_area =? where _id=" + saleIdS + " and cust_area!= ?;", new Object[]{tString, tString});
        tString = this.notesField.getText().toString().trim();
        database.execSQL("update sales set notes =? where _id=" + saleIdS + " and notes!= ?;", new Object[]{tString, tString});
        tString = this.discountField.getText().toString().trim();
        if(tString.isEmpty())
            tString="0";
        database.execSQL("update sales set disc_amt =? where _id=" + saleIdS + " and disc_amt!= ?;", new Object[]{tString, tString});
        tString = this.chargesField.getText().toString().trim();
        if(tString.isEmpty())
            tString="0";
        database.execSQL("update sales set ADD_CHARGES =? where _id=" + saleIdS + " and ADD_CHARGES!= ?;", new Object[]{tString, tString});
        tString = this.cashField.getText().toString().trim();
        if(tString.isEmpty())
            tString="0";
        database.execSQL("update sales set cash_tend =? where _id=" + saleIdS + " and cash_tend!= ?;", new Object[]{tString, tString});
        // sale_mode is written inline from the integer payMode.
        database.execSQL("update sales set sale_mode ='" + this.payMode + "' where _id=" + saleIdS + " and sale_mode!= " + this.payMode + ";");
        database.close();
        // The Has-Entries setting is created if missing and then set to True after each successful
        // save.
        db.getOrCreateSetting("Has-Entries","False","Has Entries made to web backup","Boolean", 506, 0);
        db.updateSetting("Has-Entries", "True");
        return true;
    }
    /**
     * Draws the bill on one page 225 points wide and writes it to bill.pdf in the storage
     * directory, returning that path. Below KitKat it shows a toast and returns an empty string.
     * Line items come from a fresh query, and totals, tax, discount, charges and cash come from
     * the loaded fields and on-screen text, as in the printer paths.
     */
    private String buildPdfBill() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            Toast.makeText(this, "PDF Creation requires OS version of 4.4 or higher", Toast.LENGTH_LONG).show();
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return "";
        }
        PdfDocument pdfDocument = new PdfDocument();
        SQLiteDatabase database = db.getReadableDatabase();
        String payModes[] = { "Cash", "Credit", "Card", "Other" };
        BigDecimal totalB = BigDecimal.ZERO;
        // The same cursor is walked twice, first to size the page and then to draw.
        saleCursor = database.rawQuery("select * from sales_sub where SALE_ID=" + this.saleId + " order by SL_No;", null);
        // Page size in PDF points: 225 wide, and 250 high plus 14 for each estimated row.
        int pHeight = 250;
        int pWidth = 225;
        int locy;
        // number of item rows, used to size the page
        int labarabi =0;

        // Estimates rows per item: 1, plus 1 when the plain description exceeds 25 characters,
        // plus 1 for a local name, and 1 more when that name exceeds 25. Ten items with long
        // descriptions and no local names give 20 rows, so the page is 250 + 20 * 14 = 530 high.
        if (saleCursor != null && saleCursor.moveToFirst()) {
            do {
                labarabi++;
                int pId = this.saleCursor.getInt(this.saleCursor.getColumnIndex("PROD_ID"));
                String pName = this.utils.getProductName(pId, db);
                BigDecimal rate = this.utils.toDecimal(this.saleCursor.getString(this.saleCursor.getColumnIndex("PRICE")));
                BigDecimal qty = this.utils.toDecimal(this.saleCursor.getString(this.saleCursor.getColumnIndex("QTY")));
                String uom = this.saleCursor.getString(this.saleCursor.getColumnIndex("UOM"));

                String itemText = pName + " @" + rate.toString() + " X " + qty.toString() + " " + uom;
                if (itemText.length() > 25) {
                    labarabi++;
                }
                 String notesL = this.utils.getProductNameLocal(pId, db);

                    if (notesL.length() > 0) {
                        labarabi++;

                    }
                    if (notesL.length() > 25) {
                        labarabi++;
                    }
                } while (saleCursor.moveToNext());
            }
            pHeight += labarabi*14;

        PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(pWidth, pHeight, 1).create();
        PdfDocument.Page page = pdfDocument.startPage(pageInfo);
        Canvas canvas = page.getCanvas();
        Paint pBrush = new Paint();
        pBrush.setColor(Color.BLACK);
        String itemText;
        String companyName = db.getOrCreateSetting("Company_Name_Inv", "", "Company Name in Invoice", "String", 105, 0);
               if (companyName.isEmpty()) {
            companyName = db.getOrCreateSetting("Company_Name", "", "Company Name", "String", 100, 0);
        }
        pBrush.setTextSize(12);
        // Company name at 12 points, on baseline y 20 with a left margin of 10.
        canvas.drawText( companyName, 10, 20, pBrush);
        String companyAddress = db.getOrCreateSetting("Company_Add", "", "Company Address", "String", 101, 0);

        String companyLoc = db.getOrCreateSetting("Company_Area", "", "Company Area", "String", 102, 0) + " Phone:" + db.getOrCreateSetting("Company_Phone", "", "Company Phone", "String", 103, 0);
        String companyContact = db.getOrCreateSetting("Company_Web", "", "Company Web", "String", 103, 0) + " " + db.getOrCreateSetting("Company_Email", "", "Company Email", "String", 103, 0);

        // locy is the baseline of the next text row; it moves 10 after each company line and 14
        // after most other rows.
        locy = 34;
        pBrush.setTextSize(8);
        if (!companyAddress.isEmpty()) {
            canvas.drawText(companyAddress, 10, locy, pBrush);
            locy += 10;
        }
        // With all four contact settings blank, companyLoc is " Phone:" (7 characters) and
        // companyContact is " " (1 character), so the > 8 and > 3 tests skip both lines.
        if (companyLoc.length() > 8) {
            canvas.drawText(companyLoc, 10, locy, pBrush);
            locy += 10;
        }
        if (companyContact.length() > 3) {
            canvas.drawText(companyContact, 10, locy, pBrush);
            locy += 14;
        }

        pBrush.setTextSize(12);
        String Heading = db.getOrCreateSetting("Sales_Bill_Heading", "INVOICE", "Heading in Sales Bill", "String", 106, 0);
        if (Heading.isEmpty()) {
            Heading = "INVOICE";
        }
        // Centres the heading at x = 112 - width / 2, so a heading that measures 50 points starts
        // at 87.
        canvas.drawText(Heading, (pWidth/2) - ((int) pBrush.measureText(Heading))/2, locy, pBrush);
        locy += 14;
        // payModes[payMode] needs payMode in 0..3; -1 throws out of this method.
        itemText = "Payment:" + payModes[payMode];
        pBrush.setTextSize(8);
        canvas.drawText(itemText, 10, locy, pBrush);
        locy += 14;
        // The To line is drawn even when the customer name is blank.
        canvas.drawText("To :" + this.customerNameField.getText(), 10, locy, pBrush);
        locy += 14;
        // The bill number at x 165 and the date at x 10 share one baseline.
        canvas.drawText(this.billNoView.getText().toString(), 165, locy, pBrush);
        canvas.drawText("Date :" + this.billDate, 10, locy, pBrush);
        locy += 5;
        // Rules run from x 10 to x 215, 10 points in from each page edge.
        canvas.drawLine(5 + 5, locy, pWidth-5 -5, locy,pBrush);
        locy += 14;
        pBrush.setTextSize(8);


        if (this.saleCursor != null) {
            if (this.saleCursor.getCount() > 0) {
                this.saleCursor.moveToFirst();
                do {
                    String sNo = saleCursor.getString(saleCursor.getColumnIndex("SL_No"));
                    int pId = this.saleCursor.getInt(this.saleCursor.getColumnIndex("PROD_ID"));
                    String pName = this.utils.getProductName(pId, db);
                    BigDecimal rate = this.utils.toDecimal(saleCursor.getString(saleCursor.getColumnIndex("PRICE")));
                    BigDecimal qty = this.utils.toDecimal(saleCursor.getString(saleCursor.getColumnIndex("QTY")));
                    String uom = saleCursor.getString(saleCursor.getColumnIndex("UOM"));
                    // Line amount before tax adjustment; tax-inclusive prices are scaled by 100 /
                    // (100 + rate) below, as in the printer paths.
                    BigDecimal ltext = rate.multiply(qty);
                    BigDecimal trate = this.utils.toDecimal(this.saleCursor.getString(this.saleCursor.getColumnIndex("TAX_RATE")));
                    this.utils.toDecimal(this.saleCursor.getString(this.saleCursor.getColumnIndex("CGST_RATE")));
                    this.utils.toDecimal(this.saleCursor.getString(this.saleCursor.getColumnIndex("SGST_RATE")));
                    Double trateD = Double.parseDouble(trate.toString());




                    if (taxSystem.equals("GST")) {
                        if (taxExtra) {
                            itemText = pName + " @" + this.utils.formatAmountPadded(rate, currencyCode) + " X " + this.utils.formatAmountPadded(qty, "") + " " + uom+" GST "+ this.utils.formatAmountPadded(trate, "") + "%";
                        } else {
                            Double rateD = Double.parseDouble(rate.toString());
                            Double ltD = Double.parseDouble(ltext.toString());
                            rateD = (rateD / (trateD + 100)) * 100;
                            ltD = (ltD / (trateD + 100)) * 100;
                            ltext = this.utils.toDecimal(ltD.toString());
                            rate = this.utils.toDecimal(rateD.toString());

                            itemText = pName + " @" + this.utils.formatAmountPadded(rate, currencyCode) + " X " + this.utils.formatAmountPadded(qty, "") + " " + uom+" GST "+ this.utils.formatAmountPadded(trate, "") + "%";
                        }
                    } else if (taxSystem.equals("VAT")) {
                        if (taxExtra) {
                            itemText = pName + " @" + this.utils.formatAmountPadded(rate, currencyCode) + " X " + this.utils.formatAmountPadded(qty, "") + " " + uom+" VAT "+ this.utils.formatAmountPadded(trate, "") + "%";
                        } else {
                            Double rateD = Double.parseDouble(rate.toString());
                            Double ltD = Double.parseDouble(ltext.toString());
                            rateD = (rateD / (trateD + 100)) * 100;
                            ltD = (ltD / (trateD + 100)) * 100;
                            ltext = this.utils.toDecimal(ltD.toString());
                            rate = this.utils.toDecimal(rateD.toString());

                            itemText = pName + " @" + this.utils.formatAmountPadded(rate, currencyCode) + " X " + this.utils.formatAmountPadded(qty, "") + " " + uom+" VAT "+ this.utils.formatAmountPadded(trate, "") + "%";
                        }
                    } else
                    {
                        itemText = pName + " @" + this.utils.formatAmountPadded(rate, currencyCode) + " X "+ this.utils.formatAmountPadded(qty, "")  + " " + uom;
                    }

                    // The serial number is drawn in the left margin, and the description starts at
                    // x 25.
                    canvas.drawText(sNo, 10, locy, pBrush);


                    // Wraps the description by measured width. The first prefix whose width
                    // reaches 150 points is found and shortened by one character. That piece is
                    // drawn at x 25 and the baseline moves down 14, repeating until the rest is
                    // narrower than 150.
                    float ls = pBrush.measureText(itemText);
                    while (ls > 150)
                    {

                        int i = 1;
                        for (i = 1; i < itemText.length(); i++)
                        {
                            if (pBrush.measureText(itemText.substring(0, i)) >= 150)
                            {
                                break;
                            }
                        }

                        i -= 1;
                        String tTemp = itemText.substring(0, i);
                        itemText =itemText.substring(i);

                        canvas.drawText(tTemp, 25, locy, pBrush);
                        locy += 14;
                        ls = pBrush.measureText(itemText);
                    }
                    if (itemText.length() > 0)
                    {
                        canvas.drawText(itemText, 25, locy, pBrush);
                    }

                    // The amount is right-aligned to end 10 points from the right edge, on the
                    // same baseline as the last description piece.
                    String ungang = this.utils.formatAmountPadded(ltext,currencyCode).trim();

                    ls = pBrush.measureText(ungang);

                    canvas.drawText(ungang,pWidth-10-ls, locy, pBrush);
                    totalB = totalB.add(ltext);



                    locy += 14;
                    String notesL = this.utils.getProductNameLocal(pId, db);
                    String ns2 = "";
                    // A local product name longer than 30 characters is split at 30 into two rows,
                    // with the second drawn at x 25.
                    if (notesL.length() > 0) {
                        if (notesL.length() > 30) {
                            ns2 = notesL.substring( 30               );
                            notesL = notesL.substring( 0, 30);
                        }

                        canvas.drawText(notesL, 30, locy, pBrush);
                        if (ns2.length()>0) {
                            locy += 14;
                            canvas.drawText(ns2, 25, locy, pBrush);

                        }
                        locy += 14;
                    }


                } while (saleCursor.moveToNext());
            }
            // Closing rule under the items; the totals block below is drawn only when the
            // line-item cursor is not null.
            canvas.drawLine(5 + 5, locy, pWidth-5 -5, locy,pBrush);



            locy += 14;

            pBrush.setTextSize(9);
            // Totals use 9-point labels at x 105, with values right-aligned to 10 points from the
            // edge.
            canvas.drawText("Total:", 105 , locy, pBrush);
            itemText = this.utils.formatAmountPadded(totalB, currencyCode);
            float ls = pBrush.measureText(itemText);
            canvas.drawText(itemText, pWidth-10-ls, locy, pBrush);
            locy += 14;


            // Empty discount and charges fields count as 0 for the checks below.
            String DiscountAmtDS = this.discountField.getText().toString();
            BigDecimal DiscountAmt;
            if (DiscountAmtDS.isEmpty()) {
                DiscountAmtDS = "0";
            }
            DiscountAmt = this.utils.toDecimal(DiscountAmtDS);
            String ChargesDS = this.chargesField.getText().toString();
            if (ChargesDS.isEmpty()) {
                ChargesDS = "0";
            }
            BigDecimal addCharges = this.utils.toDecimal(ChargesDS);

            // Tax rows show the loaded SGST and CGST amounts, or the VAT amount.
            if (this.taxSystem.equals("GST")) {
                canvas.drawText("SGST :", 105, locy, pBrush);
                itemText = this.utils.formatAmountPadded(this.sgstAmount, currencyCode);
                ls = pBrush.measureText(itemText);
                canvas.drawText(itemText, pWidth-10-ls, locy, pBrush);
                locy += 14;

                canvas.drawText("CGST :", 105, locy, pBrush);
                itemText = this.utils.formatAmountPadded(this.cgstAmount, currencyCode);
                ls = pBrush.measureText(itemText);
                canvas.drawText(itemText, pWidth-10-ls, locy, pBrush);
                locy += 14;

              } else if (this.taxSystem.equals("VAT")) {
                canvas.drawText("VAT :", 105, locy, pBrush);
                itemText = this.utils.formatAmountPadded(this.taxAmount, currencyCode);
                ls = pBrush.measureText(itemText);
                canvas.drawText(itemText, pWidth-10-ls, locy, pBrush);
                locy += 14;
            }



            // The Net Amount row appears only when there is a discount, extra charges or an active
            // tax system; otherwise the Total row is the final figure.
            if ((DiscountAmt.compareTo(BigDecimal.ZERO) > 0 || addCharges.compareTo(BigDecimal.ZERO) > 0 || !this.taxSystem.equals("OFF"))) {

                if (DiscountAmt.compareTo(BigDecimal.ZERO) > 0) {
                    pBrush.setTextSize(9);
                    canvas.drawText("Discount", 105, locy, pBrush);
                    itemText = this.utils.formatAmountPadded(this.utils.toDecimal(this.discountField.getText().toString()), this.currencyCode);

                    ls = pBrush.measureText(itemText);
                    canvas.drawText(itemText, pWidth-10-ls, locy, pBrush);

                    locy += 14;
                }

                if (addCharges.compareTo(BigDecimal.ZERO) > 0) {
                    pBrush.setTextSize(9);
                    canvas.drawText(this.freightLabel, 105, locy, pBrush);
                    itemText = this.utils.formatAmountPadded(addCharges, this.currencyCode);
                    ls = pBrush.measureText(itemText);
                    canvas.drawText(itemText, pWidth-10-ls, locy, pBrush);
                    locy += 14;

                }

                pBrush.setTextSize(9);
                canvas.drawText("Net Amount", 105, locy, pBrush);
                itemText = this.netAmountView.getText().toString();
                itemText = this.utils.formatAmount(this.utils.toDecimal(itemText.trim()), this.currencyCode);
                 ls = pBrush.measureText(itemText);
                canvas.drawText(itemText, pWidth-10-ls, locy, pBrush);
                locy += 14;
            }



            // For a credit sale with cash tendered, Cash Paid and the remaining balance are drawn,
            // so a net of 500 with cash of 200 gives 300.
            if (this.payMode == 1 && this.cashTendered.compareTo(BigDecimal.ZERO) > 0) {
                canvas.drawText("Cash Paid :", 105, locy, pBrush);
                itemText = this.utils.formatAmount(this.cashTendered, this.currencyCode);

                ls = pBrush.measureText(itemText);
                canvas.drawText(itemText, pWidth-10-ls, locy, pBrush);
                locy += 14;
                canvas.drawText("Balance :", 125, locy, pBrush);

                itemText = this.netAmountView.getText().toString();
                itemText = this.utils.formatAmount(this.utils.toDecimal(itemText.trim()).subtract(this.cashTendered), this.currencyCode);
                    ls = pBrush.measureText(itemText);
                canvas.drawText(itemText, pWidth-10-ls, locy, pBrush);
                locy += 14;

            }

            canvas.drawLine(5 + 5, locy, pWidth-5 -5, locy,pBrush);



            // Credit-sale balance line as in the printer paths, here with amounts formatted and
            // the suffixes written as (Cr) and (Dr).
            if (this.showBalance && this.payMode == 1) {
                String  balanceText = "Old Bal:" + this.utils.formatAmountPadded(this.outstandingBalance.abs(), currencyCode) ;
                if (this.outstandingBalance.compareTo(BigDecimal.ZERO) < 0) {
                    balanceText += " (Cr)  ";
                } else if (this.outstandingBalance.compareTo(BigDecimal.ZERO) > 0) {
                    balanceText += " (Dr)  " ;
                }

                discountAmount =this.utils.toDecimal(this.discountField.getText().toString());

                BigDecimal newBalance =this.outstandingBalance.add(this.netAmount);

                balanceText += " Balance: " + this.utils.formatAmountPadded(newBalance.abs(), currencyCode);
                if (newBalance.compareTo(BigDecimal.ZERO) < 0) {
                    balanceText += " (Cr)";
                } else if (newBalance.compareTo(BigDecimal.ZERO) > 0) {
                    balanceText += " (Dr)" ;
                }


                locy += 14;
                canvas.drawText(balanceText, 10, locy, pBrush);

            }

            String footer = db.getOrCreateSetting("Sales_Bill_Footer", "Thank you, visit again", "Sales Bill footer", "String", 106, 0);

            pBrush.setTextSize(8);


            locy += 14;
            // The footer is centred the same way as the heading.
            canvas.drawText( footer, pWidth/2 - ((int) pBrush.measureText(footer))/2, locy, pBrush);
            locy += 14;

            canvas.drawLine(5 + 5, locy, pWidth-5 -5, locy,pBrush);
        }

        // The cursor and database are closed before the page is finished and written.
        saleCursor.close();
        database.close();
        pdfDocument.finishPage(page);
        String dirPath= this.utils.getStorageDir(this).getAbsolutePath();
        // The file is always bill.pdf in the app storage directory, and an existing one is deleted
        // first, so each call replaces the previous bill.
        String targetPdf = dirPath + "/bill.pdf";
        File filePath = new File(targetPdf);
        if (filePath.exists()) {
            try {
                filePath.delete();
            } catch(Exception ex) {

            }
        }
        // A write error shows a toast, but the path is still returned, so callers get a path even
        // when the file was not written.
        try (FileOutputStream out = new FileOutputStream(filePath)) {
            pdfDocument.writeTo(out);
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, "Something wrong: " + e.toString(), Toast.LENGTH_LONG).show();
        }
        pdfDocument.close();
return targetPdf;
    }

}
