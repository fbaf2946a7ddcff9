/*
 * Shows one saved sale order in a window sized to 90% of the screen. It fills the header fields
 * from the SALEORDER table and lets the user edit customer, phone, area, discount and notes, then
 * writes the changed fields back. The order's item rows in SALEORDER_sub are rendered with the
 * same totals logic in three ways: as text streamed to a paired Bluetooth printer, as text sent to
 * a USB printer found by vendor and product id, and as a one-page PDF that is viewed, shared or
 * printed. onCreate must run first, because it sets soId, strAction and the currency and printer
 * settings that every other method reads. In the "New" and "Edit" actions, the back key and every
 * save or output action in the menu call saveOrder first, and a false result (no customer chosen)
 * stops the output or the exit.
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

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.Set;
import java.util.UUID;

import lib.usb.printer.UsbPrinter;

public class SOPopOptions extends AppCompatActivity {
    TextView textViewNetAmt;
    TextView textViewGrossAmt;
    TextView textViewBillNo;
    EditText editTextCustName;
    EditText editTextCustPhone;
    EditText editTextArea;
    EditText editTextDiscount;
    EditText editTextNotes;
    Button buttonCustomer;
    /**
     * Shared by loadBill, printViaBluetooth, printViaUsb and createPdf. Each of them assigns its
     * own query result here before reading it, so a cursor left by one method is never read by the
     * next.
     */
    Cursor crsBill;
    SmartLinkDatabaseHelper dbh;
    SmartLinkHelper rptUtils = new SmartLinkHelper();
    /**
     * Customer account id kept as text, where "0" means no customer. loadBill, onActivityResult
     * and the customer button set it, and saveOrder and loadBill parse it as an integer, so it
     * must always hold an integer string. saveOrder refuses to save while it parses to zero or
     * less.
     */
    String custID = "0";
    /**
     * Order row id from the "SO_id" extra. It is joined into the SQL text of every query and
     * delete, and a value of 0 skips loadBill.
     */
    Long soId;
    String strBillDate;
    /**
     * Gross comes from the order's AMOUNT column in loadBill. updateNetAmount derives net as gross
     * minus the discount field, so gross must be loaded before the first net recalculation.
     */
    BigDecimal dblGrossAmt, dblDiscountAmt, dblNetAmount;
    Boolean printMode2Inch = true;
    int intActivityStatus = 0;
    /**
     * Screen mode from the "Action" extra. "New" and "Edit" keep the inputs editable and save
     * before output, "Del" shows the delete button, and any other value makes the form read-only
     * and skips saving.
     */
    String strAction = "New";
    /**
     * Currency short name passed to every amount-formatting call, on screen, on paper and in the
     * PDF.
     */
    String strCurrency = "";
    /**
     * Paired-device name of the sale-order Bluetooth printer. connectPrinter matches it against
     * bonded devices after trimming and upper-casing both sides.
     */
    String strPrinterName = "";
    /**
     * Connection objects set by connectPrinter and used by printViaBluetooth, which closes the
     * stream and socket at the end. onDestroy closes the socket again in case a print left it
     * open.
     */
    OutputStream btOutputStream;
    BluetoothAdapter btAdapter;
    BluetoothSocket btSocket;
    BluetoothDevice btDevice;
    InputStream btInput;
    /**
     * Receives messages from the UsbPrinter created in printViaUsb. Only code 0 produces a toast;
     * every other code is ignored.
     */
    private final Handler handlerPrint = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    Toast.makeText(getApplicationContext(), "obtaining USB device access permissions success",
                            Toast.LENGTH_SHORT).show();
                    break;
            }

        }
    };

    /**
     * Connects to the named Bluetooth printer, then writes the order as plain text lines
     * QSL_COLCNT characters wide. The printout runs: company header, centred title, customer, bill
     * number and date, one or two lines per item with the amount right-aligned, then total,
     * discount and net. Returns true after the socket is closed, or false when connecting fails or
     * any step throws.
     */
    private Boolean printViaBluetooth() {
        // connectPrinter already shows its own reason on every false path, so a failed connection
        // produces this broader hint as a second toast.
        if (!connectPrinter()) {
            Toast.makeText(this, "Check your setting for Bluetooth printer name for Sale Order and make sure the printer is on and paired", Toast.LENGTH_LONG).show();
            return false;
        }

        try {
            // FONT_BOLD starts equal to FONT_NORMAL and gets 0x8 OR-ed into its third byte, giving
            // 0 | 8 = 8. FONT_MODE only serves as the base for that OR, and the first two bytes
            // are the same in all three arrays.
            byte[] FONT_NORMAL = {27, 33, 0};
            byte[] FONT_MODE = {27, 33, 0};
            byte[] FONT_BOLD = {27, 33, 0};
            FONT_BOLD[2] = (byte) (FONT_MODE[2] | 0x8);

            btOutputStream.write(FONT_NORMAL); //initialize.

            SQLiteDatabase db = dbh.getReadableDatabase();
            // Only this order's item rows, in serial-number order, so the printed lines follow the
            // order's own numbering.
            String strSqlDetail = "select * from SALEORDER_sub where SALE_ID=" + soId + " order by SL_No;";
            BigDecimal dblBillGrossAmt = BigDecimal.ZERO;

            crsBill = db.rawQuery(strSqlDetail, null);
            // The invoice-specific company name wins; when it is empty, the general company name
            // is used instead.
            String compname = dbh.getOrCreateSetting("Company_Name_Inv", "", "Company Name in Invoice",
                    "String", 105, 0);

            if (compname.isEmpty()) {
                compname = dbh.getOrCreateSetting("Company_Name", "", "Company Name",
                        "String", 100, 0);
            }
            String compaddress = dbh.getOrCreateSetting("Company_Add", "", "Company Address",
                    "String", 101, 0);


            // The literal " Phone:" is always part of this string, even when area and phone are
            // both empty, which matters for the length check further down.
            String compContact = dbh.getOrCreateSetting("Company_Area", "", "Company Area",
                    "String", 102, 0) + " Phone:"
                    + dbh.getOrCreateSetting("Company_Phone", "", "Company Phone",
                    "String", 103, 0);


            String compWebEmail =
                    dbh.getOrCreateSetting("Company_Web", "", "Company Web",
                            "String", 103, 0) + " " +
                    dbh.getOrCreateSetting("Company_Email", "", "Company Email",
                            "String", 103, 0);

            // Setting for the printable line width. Its description offers 32 for 2-inch and 48
            // for 3-inch paper, and a null or empty value falls back to "32" below.
            String strColCnt = dbh.getOrCreateSetting("BT_PrintColSO", "32", "Printable Characters-2 in=32, 3 in = 48(BT Printer Sales Order) ",
                    "String", 122, 0);

            if (strColCnt == null || strColCnt.isEmpty()) {
                strColCnt = "32";
            }

            // A non-numeric setting throws here and ends the print through the catch block. Widths
            // out of range are clamped: "20" becomes 32, "60" becomes 48 and "40" stays 40.
            int QSL_COLCNT = Integer.parseInt(strColCnt);
            if (QSL_COLCNT < 32) QSL_COLCNT = 32;
            if (QSL_COLCNT > 48) QSL_COLCNT = 48;

            // Amounts occupy the last 7 columns. With 32 columns the amount area starts at index
            // 25, so item text before it must fit in 25 characters.
            int QSL_Amt_POS = QSL_COLCNT - 7;

            compname = compname + "\n";
            btOutputStream.write(FONT_NORMAL);
            btOutputStream.write(FONT_BOLD);
            btOutputStream.write(compname.getBytes());

            btOutputStream.write(FONT_NORMAL);
            String tempStr = compaddress + "\n";
            // A blank address is skipped. trim also removes the appended newline, so an address of
            // "\n" alone counts as empty.
            if (!tempStr.trim().isEmpty()) {
                btOutputStream.write(tempStr.getBytes());
            }
            tempStr = compContact + "," + compWebEmail;
            tempStr = tempStr + "\n";

            // With all four contact settings empty, the text is " Phone:, " plus a newline, which
            // trims to "Phone:," of length 7. The line is therefore printed only when at least one
            // setting adds non-blank text.
            if (tempStr.trim().length() > 7) {
                //writing compContact
                btOutputStream.write(tempStr.getBytes());
            }

            // Centres the 10-character title: (32 - 10) / 2 = 11 leading spaces at 32 columns, and
            // (48 - 10) / 2 = 19 at 48 columns.
            int QSL_TITLE_POS = 10;

            if (QSL_COLCNT == 10) {
                QSL_TITLE_POS = 0;
            } else {
                QSL_TITLE_POS = (QSL_COLCNT - 10) / 2;
            }
            String str2 = rptUtils.repeat(" ", QSL_TITLE_POS);

            str2 = str2 + "SALE ORDER\n";
            if (!str2.trim().isEmpty()) {
                btOutputStream.write(FONT_BOLD);
                btOutputStream.write(str2.getBytes());
            }
            // The "To :" line appears only when a customer name was entered, loaded or picked.
            if (editTextCustName.getText().toString().trim().length() > 0) {
                str2 = "To :" + editTextCustName.getText() + "\n";
                btOutputStream.write(str2.getBytes());
            }


            // The bill number text is the "SO# :" label that loadBill put in textViewBillNo,
            // followed by four spaces and the formatted order date.
            str2 = (textViewBillNo.getText().toString()) + "    " + strBillDate + "\n";

            btOutputStream.write(str2.getBytes());

            // Separator rule of exactly QSL_COLCNT dashes, written without a newline.
            str2 = rptUtils.repeat("-", QSL_COLCNT);

            btOutputStream.write(str2.getBytes());


            // Counts item lines between flushes. It rises to 5 over the first five lines, and the
            // sixth line resets it and flushes, so the stream is flushed after every sixth item.
            int printbatchcounter = 0;
            if (crsBill != null) {
                if (crsBill.getCount() > 0) {
                    crsBill.moveToFirst();
                    String strSlNo="";
                    String strProdName="";
                    BigDecimal dblRate=BigDecimal.ZERO;
                    BigDecimal dblQty=BigDecimal.ZERO;
                    String strUom="";
                    String strDescription="";
                    BigDecimal dblLineTotal=BigDecimal.ZERO;

                    do {

                        // Product names come from a separate lookup by PROD_ID through the helper,
                        // not from the detail row itself.
                        strSlNo = crsBill.getString(crsBill.getColumnIndex("SL_No"));
                        int ProdID = crsBill.getInt(crsBill.getColumnIndex("PROD_ID"));
                        strProdName = rptUtils.getProductName(ProdID, dbh);
                        dblRate = rptUtils.toBigDecimal(crsBill.getString(crsBill.getColumnIndex("PRICE")));
                        dblQty = rptUtils.toBigDecimal(crsBill.getString(crsBill.getColumnIndex("QTY")));
                        strUom = crsBill.getString(crsBill.getColumnIndex("UOM"));
                        // The description reads name, "@", rate, "X", quantity and unit, for
                        // example "Soap @10 X 2 pcs".
                        strDescription = strProdName + " @" + dblRate.toString() + " X " + dblQty.toString() + " " + strUom;
                        // The line total is the exact BigDecimal product of rate and quantity,
                        // e.g. 12.50 × 3 = 37.50. These products, not the order's stored AMOUNT,
                        // add up to the printed Total.
                        dblLineTotal = dblRate.multiply(dblQty);
                        String strLineTotal = rptUtils.formatAmountGrouped(dblLineTotal, strCurrency).trim();

                        // Padding places the amount so each line ends at column QSL_COLCNT: the
                        // length is str2 + (QSL_Amt_POS - str2) + (7 - amount) + amount =
                        // QSL_Amt_POS + 7. At 32 columns, "1 Soap @10 X 2 pcs " is 19 characters,
                        // so QSL_NAME_LEN = 6, and a 5-character amount gets 6 + 2 = 8 spaces,
                        // ending at 19 + 8 + 5 = 32.
                        str2 = strSlNo + " " + strDescription + " ";
                        int QSL_NAME_LEN = QSL_Amt_POS - str2.length();
                        int QSL_space_Len = QSL_NAME_LEN + (7 - strLineTotal.length());
                        if (str2.length() < QSL_Amt_POS) {
                            //one line printing
                            str2 = str2 + rptUtils.repeat(" ", QSL_space_Len) + strLineTotal + "\n";
                            btOutputStream.write(str2.getBytes());
                        } else {
                            //Two line printing
                            tempStr = str2.substring(0, QSL_Amt_POS) + "\n";
                            btOutputStream.write(tempStr.getBytes());
                            tempStr = "   " + str2.substring(QSL_Amt_POS) + " ";
                            QSL_NAME_LEN = QSL_Amt_POS - tempStr.length();
                            QSL_space_Len = QSL_NAME_LEN + (7 - strLineTotal.length());

                            tempStr = tempStr + rptUtils.repeat(" ", QSL_space_Len) + strLineTotal + "\n";
                            btOutputStream.write(tempStr.getBytes());
                        }

                        if (printbatchcounter >= 5) {
                            printbatchcounter = 0;
                            btOutputStream.flush();
                        } else {
                            printbatchcounter++;
                        }
                        // Running total kept in full precision and formatted only when printed.
                        dblBillGrossAmt = dblBillGrossAmt.add(dblLineTotal);
                    } while (crsBill.moveToNext());
                    str2 = rptUtils.repeat("-", QSL_COLCNT);
                    btOutputStream.write(str2.getBytes());
                    String strLblTotal = "Total   :" + rptUtils.formatAmountGrouped(dblBillGrossAmt, strCurrency) + "\n";
                    int iR2LStart = (QSL_COLCNT / 2) - 3;
                    int iR2LMiddle = iR2LStart + 8;
                    int iR2LRemaining = strLblTotal.length() - iR2LMiddle;

                    // The Total line is written in the bold mode. FONT_NORMAL follows right after,
                    // so the Discount line prints in normal weight.
                    btOutputStream.write(FONT_BOLD);
                    btOutputStream.write(strLblTotal.getBytes());

                    // An empty discount field means zero. The Discount and Net Amt lines are
                    // printed only for a discount above zero, so an order without a discount ends
                    // at Total.
                    str2 = editTextDiscount.getText().toString();
                    if (str2.isEmpty()) str2 = "0";
                    BigDecimal bdDiscAmt = rptUtils.toBigDecimal(str2);
                    btOutputStream.write(FONT_NORMAL);
                    if (bdDiscAmt.compareTo(BigDecimal.ZERO) > 0) {

                        strLblTotal = "Discount:" + rptUtils.formatAmountGrouped(rptUtils.toBigDecimal(editTextDiscount.getText().toString()), strCurrency) + "\n";
                        btOutputStream.write(strLblTotal.getBytes());

                        // The net amount is parsed back from the text that updateNetAmount showed
                        // on screen, rather than being recomputed here.
                        strLblTotal = "Net Amt :" + rptUtils.formatAmountPadded(rptUtils.toBigDecimal(textViewNetAmt.getText().toString().trim()), strCurrency) + "\n";
                        btOutputStream.write(FONT_BOLD);
                        btOutputStream.write(strLblTotal.getBytes());
                        btOutputStream.write(FONT_NORMAL);
                    }


                }
            }


            // The cursor and database are released before the closing lines, which need only the
            // output stream.
            str2 = "" + "\n";
            crsBill.close();
            db.close();
            btOutputStream.write(str2.getBytes());


            // A closing rule is followed by three lines holding a single space each, then a flush
            // that pushes all buffered text to the printer.
            str2 = rptUtils.repeat("-", QSL_COLCNT);
            btOutputStream.write(str2.getBytes());
            str2 = " " + "\n";
            btOutputStream.write(str2.getBytes());
            btOutputStream.write(str2.getBytes());
            btOutputStream.write(str2.getBytes());
            btOutputStream.flush();

            // Waits one second after the final flush before the stream and socket are closed.
            SystemClock.sleep(1000);
            btOutputStream.close();
            btSocket.close();


        } catch (Exception e) {
            Toast.makeText(this, e.toString() + "\n" + "Exception BTPrint " + "\n", Toast.LENGTH_LONG).show();
            try {
                btSocket.close();
            } catch (Exception ex) {
                Log.e("Tag", "Exe ", ex);
            }
            return false;
        }
        return true;
    }

    /**
     * Recomputes dblNetAmount as gross minus the discount field and shows it padded with the
     * currency. It is called from loadBill and on every discount keystroke. An empty field counts
     * as 0, so gross 500 with discount "50" shows 450, and clearing the field shows 500 again.
     */
    private void updateNetAmount() {
        String strTemp = editTextDiscount.getText().toString();
        if (strTemp.isEmpty()) strTemp = "0";

        dblNetAmount = dblGrossAmt;
        dblDiscountAmt = rptUtils.toBigDecimal(strTemp);
        dblNetAmount = dblNetAmount.subtract(dblDiscountAmt);

        strTemp = rptUtils.formatAmountPadded(dblNetAmount, strCurrency);
        textViewNetAmt.setText(strTemp);

        strTemp = rptUtils.formatAmountPadded(dblNetAmount, strCurrency);

    }

    /**
     * Removes the order header by _id and then its item rows by SALE_ID, each in its own
     * statement. An error only shows a toast, and the result is always true; the delete dialog
     * finishes the screen afterwards either way.
     */
    private Boolean deleteSaleOrder() {
        String strBillID = soId.toString();
        SQLiteDatabase db = dbh.getReadableDatabase();
        try {
            String strQuery = "Delete from SALEORDER where _id=" + strBillID;
            db.execSQL(strQuery);

            strQuery = "Delete from  SALEORDER_sub where SALE_ID=" + strBillID;
            db.execSQL(strQuery);
            Toast.makeText(this, "SALE ORDER Deleted",
                    Toast.LENGTH_LONG).show();

        } catch (Exception e) {
            Toast.makeText(this, "Error in Deleting "+e.toString(),
                    Toast.LENGTH_LONG).show();
        }

        db.close();
        return true;
    }

    /**
     * Finds the bonded device whose name matches strPrinterName, opens an RFCOMM socket to it with
     * the serial-port service UUID, and stores the socket and its streams in the fields. Returns
     * false after a toast when no devices are paired, no name matches, or any call throws. On a
     * device without Bluetooth, getDefaultAdapter returns null and the resulting exception also
     * ends in false.
     */
    private Boolean connectPrinter() { //Bluetooth

        Boolean binitialized = false;
        String strMsg = "";
        btAdapter = BluetoothAdapter.getDefaultAdapter();
        try {
            // When Bluetooth is off, the system enable dialog is started with request code 0,
            // which onActivityResult does not handle. The method continues at once without waiting
            // for the user's answer.
            if (!btAdapter.isEnabled()) {
                Intent enableBluetooth = new Intent(
                        BluetoothAdapter.ACTION_REQUEST_ENABLE);
                int REQUEST_ENABLE_BT = 0;
                startActivityForResult(enableBluetooth, REQUEST_ENABLE_BT);
            }

            Boolean blFound = false;

            Set<BluetoothDevice> pairedDevices = btAdapter.getBondedDevices();
            if (pairedDevices.size() > 0) {
                // Names are compared trimmed and upper-cased on both sides, so a setting of "mini
                // printer " matches a device named "MINI PRINTER". The first match wins.
                for (BluetoothDevice device : pairedDevices) {
                    String strPrinterNameinPairedList = device.getName();
                    strPrinterNameinPairedList = strPrinterNameinPairedList.trim().toUpperCase();
                    if (strPrinterNameinPairedList.equals(strPrinterName.toUpperCase().trim())) {
                        blFound = true;
                        btDevice = device;
                        binitialized = true;
                        break;
                    }
                }
                if (!blFound) {
                    strMsg = strMsg + "Specified Printer not found";
                    Toast.makeText(this, strMsg, Toast.LENGTH_LONG).show();
                    return false;
                }

                // Standard SerialPortService ID
                UUID uuid = UUID
                        .fromString("00001101-0000-1000-8000-00805F9B34FB");

                btSocket = btDevice.createRfcommSocketToServiceRecord(uuid);
                // Discovery is cancelled before connect because an ongoing scan slows an RFCOMM
                // connection. connect blocks until the link is up or throws.
                btAdapter.cancelDiscovery();
                btSocket.connect();
                btOutputStream = btSocket.getOutputStream();
                btInput = btSocket.getInputStream();
                binitialized = true;
                return true;
            } else {
                strMsg = strMsg + "No Devices found";
                Toast.makeText(this, strMsg, Toast.LENGTH_LONG).show();
                return binitialized;
            }

        } catch (Exception e) {
            strMsg = strMsg + e.toString() + "\n" + " InitPrinter " + "\n";
            Toast.makeText(this, strMsg, Toast.LENGTH_LONG).show();
            return false;
        }
    }

    /**
     * Loads the order header with the given id into the form and the amount fields, or returns
     * false with a toast when no row exists. It then reads the customer accounts and, for an order
     * with no customer, fills in the only customer account when exactly one exists.
     */
    private Boolean loadBill(String strBillId) {
        SQLiteDatabase db = dbh.getReadableDatabase();
        String strBillToLoad = strBillId;
        strBillToLoad = "Select * from SALEORDER where _id=" + strBillToLoad;
        crsBill = db.rawQuery(strBillToLoad, null);

        if (crsBill.moveToFirst()) {
            long longDate = crsBill.getLong(crsBill.getColumnIndex("BILL_DATE"));
            strBillDate = rptUtils.formatLongDate(longDate);
            editTextCustName.setText(crsBill.getString(crsBill.getColumnIndex("CUST_NAME")));
            editTextCustPhone.setText(crsBill.getString(crsBill.getColumnIndex("CUST_PHONE")));
            editTextArea.setText(crsBill.getString(crsBill.getColumnIndex("CUST_AREA")));
            // onCreate registers the discount TextWatcher only after this method runs, so setting
            // the discount text here does not trigger updateNetAmount. The explicit call further
            // down does that once gross is known.
            editTextDiscount.setText(crsBill.getString(crsBill.getColumnIndex("DISC_AMT")));

            // The same AMOUNT value feeds both the displayed gross text and dblGrossAmt, from
            // which the net is derived.
            textViewGrossAmt.setText(rptUtils.formatAmountPadded(rptUtils.toBigDecimal(crsBill.getString(crsBill.getColumnIndex("AMOUNT"))), strCurrency));

            dblGrossAmt = rptUtils.toBigDecimal(crsBill.getString(crsBill.getColumnIndex("AMOUNT")));
            dblDiscountAmt = rptUtils.toBigDecimal(crsBill.getString(crsBill.getColumnIndex("DISC_AMT")));

            // A stored customer id above zero means a customer is attached, so the button switches
            // to its clearing role.
            custID = crsBill.getString(crsBill.getColumnIndex("CUST_ID"));
            textViewBillNo.setText("SO# :" + crsBill.getString(crsBill.getColumnIndex("BILL_NO")));
            if (Integer.parseInt(custID) > 0) {
                buttonCustomer.setText("CLEAR CUST");

            }
            String strTempNotes = crsBill.getString(crsBill.getColumnIndex("NOTES"));
            // A NULL NOTES column is shown as an empty field.
            if (strTempNotes == null) strTempNotes = "";
            editTextNotes.setText(strTempNotes);

            String strTemp = editTextDiscount.getText().toString();
            // A stored discount of "0" is shown as an empty field. updateNetAmount and saveOrder
            // both treat empty as zero, so the totals do not change.
            if (strTemp.trim().equals("0")) editTextDiscount.setText("");
            updateNetAmount();
            crsBill.close();
            // Accounts whose ACC_TYPE is like 'CUS' are the customer accounts considered for the
            // automatic pick below.
            crsBill = db.rawQuery("Select * from Accounts where ACC_TYPE like 'CUS'", null);

            // onCreate calls this method before it assigns strAction from the extras, so at this
            // point strAction still holds its initial "New". The pick also needs custID to be zero
            // or less and exactly one customer account to exist.
            if (crsBill.moveToFirst()) {
                // a single customer account is picked automatically for a new order
                if (Integer.parseInt(custID) <= 0 && strAction.equals("New") && crsBill.getCount() == 1) {
                    custID = crsBill.getString(crsBill.getColumnIndex("_id"));
                    editTextCustName.setText(crsBill.getString(crsBill.getColumnIndex("ACC_NAME")));
                    editTextArea.setText(crsBill.getString(crsBill.getColumnIndex("AREA")));
                    editTextCustPhone.setText(crsBill.getString(crsBill.getColumnIndex("PHONE")));
                    buttonCustomer.setText("CLEAR CUST");
                }
            }
            crsBill.close();
            db.close();
        } else {
            Toast.makeText(this, "Bill Not found", Toast.LENGTH_SHORT).show();
            crsBill.close();
            db.close();
            return false;
        }
        return true;
    }

    /**
     * Sends the same text layout as the Bluetooth path to the first USB device whose vendor and
     * product id appear in the table, writing each line through UsbPrinter with the "US-ASCII"
     * charset. Returns true after the final connection reset, or false when no device is found,
     * permission is missing or any step throws.
     */
    private Boolean printViaUsb() {
        UsbPrinter uslPrinter = new UsbPrinter(this, handlerPrint);
        UsbDevice devicePrinter = null;

        //FORMAT: VENDOR ID, PRODUCT  ID,
        int[][] usbIds = new int[6][2];
        usbIds[0][0] = 0x485;
        usbIds[0][1] = 0x7541;

        usbIds[1][0] = 0x1CB0;
        usbIds[1][1] = 0x3;

        usbIds[2][0] = 0x483;
        usbIds[2][1] = 0x5740;

        usbIds[3][0] = 0x493;
        usbIds[3][1] = 0x8760;

        usbIds[4][0] = 0x416;
        usbIds[4][1] = 0x5011;

        usbIds[5][0] = 0x416;
        usbIds[5][1] = 0xaabb;

        // The connection is reset before searching. The table is tried in order from row 0 to row
        // 5, and the first pair that findDevice resolves is used.
        uslPrinter.resetConnection();
        int count = 0;
        while (count < 6) {
            devicePrinter = uslPrinter.findDevice(usbIds[count][0], usbIds[count][1]);
            if (devicePrinter != null) {
                break;
            }
            count++;
        }
        if (devicePrinter == null) {
            Toast.makeText(getApplicationContext(), "obtaining USB device access failed",
                    Toast.LENGTH_SHORT).show();
            return false;
        }
        // When permission is missing, a request is made and hasPermission is checked again right
        // away. If it still reports no access, the method returns false and nothing is printed in
        // this call.
        if (!uslPrinter.hasPermission( devicePrinter)) {
            uslPrinter.requestPermission( devicePrinter);
        } else {
            Toast.makeText(getApplicationContext(), "obtaining USB device access permissions success",
                    Toast.LENGTH_SHORT).show();
        }

        if (!uslPrinter.hasPermission( devicePrinter)) {
            return false;
        }


        try {
            byte[] FONT_NORMAL = {27, 33, 0};
            byte[] FONT_MODE = {27, 33, 0};

            byte[] FONT_BOLD = {27, 33, 0};
            FONT_BOLD[2] = (byte) (FONT_MODE[2] | 0x8);

            SQLiteDatabase db = dbh.getReadableDatabase();
            String strSqlDetail = "select * from SALEORDER_sub where SALE_ID=" + soId + " order by SL_No;";
            BigDecimal dblBillGrossAmt = BigDecimal.ZERO;

            crsBill = db.rawQuery(strSqlDetail, null);
            String compname = dbh.getOrCreateSetting("Company_Name_Inv", "", "Company Name in Invoice",
                    "String", 105, 0);

            if (compname.isEmpty()) {
                compname = dbh.getOrCreateSetting("Company_Name", "", "Company Name",
                        "String", 100, 0);
            }
            String compaddress = dbh.getOrCreateSetting("Company_Add", "", "Company Address",
                    "String", 101, 0);


            String compContact = dbh.getOrCreateSetting("Company_Area", "", "Company Area",
                    "String", 102, 0) + " Phone:"
                    + dbh.getOrCreateSetting("Company_Phone", "", "Company Phone",
                    "String", 103, 0);


            String compWebEmail =
                    dbh.getOrCreateSetting("Company_Web", "", "Company Web",
                            "String", 103, 0) + " " +
                    dbh.getOrCreateSetting("Company_Email", "", "Company Email",
                            "String", 103, 0);

            String strColCnt = dbh.getOrCreateSetting("BT_PrintColSO", "32", "Printable Characters-2 in=32, 3 in = 48(BT Printer Sales Order) ",
                    "String", 122, 0);

            if (strColCnt == null || strColCnt.isEmpty()) {
                strColCnt = "32";
            }

            int QSL_COLCNT = Integer.parseInt(strColCnt);
            if (QSL_COLCNT < 32) QSL_COLCNT = 32;
            if (QSL_COLCNT > 48) QSL_COLCNT = 48;

            int QSL_Amt_POS = QSL_COLCNT - 7;

            // Strings on this path carry no trailing newline, unlike the Bluetooth path, and there
            // is no batch flush. The width, centring and padding arithmetic is the same.
            uslPrinter.writeBytes(FONT_NORMAL, devicePrinter);
            uslPrinter.writeBytes(FONT_BOLD, devicePrinter);
            uslPrinter.writeText(compname, "US-ASCII", devicePrinter);
            uslPrinter.writeBytes(FONT_NORMAL, devicePrinter);

            String tempStr = compaddress;
            if (!tempStr.trim().isEmpty()) {
                uslPrinter.writeText(tempStr, "US-ASCII", devicePrinter);
            }
            tempStr = compContact + "," + compWebEmail;
            if (tempStr.trim().length() > 7) {
                //writing compContact
                uslPrinter.writeText(tempStr, "US-ASCII", devicePrinter);
            }

            int QSL_TITLE_POS = 10;

            if (QSL_COLCNT == 10) {
                QSL_TITLE_POS = 0;
            } else {
                QSL_TITLE_POS = (QSL_COLCNT - 10) / 2;
            }
            String str2 = rptUtils.repeat(" ", QSL_TITLE_POS);

            str2 = str2 + "SALE ORDER";
            if (!str2.trim().isEmpty()) {
                uslPrinter.writeBytes(FONT_BOLD, devicePrinter);
                uslPrinter.writeText(str2, "US-ASCII", devicePrinter);
            }
            if (editTextCustName.getText().toString().trim().length() > 0) {
                str2 = "To :" + editTextCustName.getText() + "";
                uslPrinter.writeText(str2, "US-ASCII", devicePrinter);
            }

            str2 = (textViewBillNo.getText().toString()) + "    " + strBillDate;

            uslPrinter.writeText(str2, "US-ASCII", devicePrinter);

            str2 = rptUtils.repeat("-", QSL_COLCNT);

            uslPrinter.writeText(str2, "US-ASCII", devicePrinter);

            if (crsBill != null) {
                if (crsBill.getCount() > 0) {
                    crsBill.moveToFirst();
                    String strSlNo = "";
                    String strProdName = "";
                    BigDecimal dblRate = BigDecimal.ZERO;
                    BigDecimal dblQty = BigDecimal.ZERO;
                    String strUom = "";
                    String strDescription = "";
                    BigDecimal dblLineTotal = BigDecimal.ZERO;

                    do {

                        strSlNo = crsBill.getString(crsBill.getColumnIndex("SL_No"));
                        int ProdID = crsBill.getInt(crsBill.getColumnIndex("PROD_ID"));
                        strProdName = rptUtils.getProductName(ProdID, dbh);
                        dblRate = rptUtils.toBigDecimal(crsBill.getString(crsBill.getColumnIndex("PRICE")));
                        dblQty = rptUtils.toBigDecimal(crsBill.getString(crsBill.getColumnIndex("QTY")));
                        strUom = crsBill.getString(crsBill.getColumnIndex("UOM"));
                        strDescription = strProdName + " @" + dblRate.toString() + " X " + dblQty.toString() + " " + strUom;
                        dblLineTotal = dblRate.multiply(dblQty);
                        String strLineTotal = rptUtils.formatAmountGrouped(dblLineTotal, strCurrency).trim();

                        str2 = strSlNo + " " + strDescription + " ";
                        int QSL_NAME_LEN = QSL_Amt_POS - str2.length();
                        int QSL_space_Len = QSL_NAME_LEN + (7 - strLineTotal.length());
                        // Same one-line or two-line split as in printViaBluetooth, with each
                        // item's amount ending at column QSL_COLCNT.
                        if (str2.length() < QSL_Amt_POS) {
                            //one line printing
                            str2 = str2 + rptUtils.repeat(" ", QSL_space_Len) + strLineTotal + "";
                            uslPrinter.writeText(str2, "US-ASCII", devicePrinter);
                        } else {
                            //Two line printing
                            tempStr = str2.substring(0, QSL_Amt_POS) + "";
                            uslPrinter.writeText(tempStr, "US-ASCII", devicePrinter);
                            tempStr = "   " + str2.substring(QSL_Amt_POS) + " ";
                            QSL_NAME_LEN = QSL_Amt_POS - tempStr.length();
                            QSL_space_Len = QSL_NAME_LEN + (7 - strLineTotal.length());

                            tempStr = tempStr + rptUtils.repeat(" ", QSL_space_Len) + strLineTotal+ "";
                            uslPrinter.writeText(tempStr, "US-ASCII", devicePrinter);
                        }

                        dblBillGrossAmt = dblBillGrossAmt.add(dblLineTotal);
                    } while (crsBill.moveToNext());
                    str2 = rptUtils.repeat("-", QSL_COLCNT);
                    uslPrinter.writeText(str2, "US-ASCII", devicePrinter);
                    String strLblTotal = "Total   :" + rptUtils.formatAmountGrouped(dblBillGrossAmt, strCurrency);
                    int iR2LStart = (QSL_COLCNT / 2) - 3;
                    int iR2LMiddle = iR2LStart + 8;
                    int iR2LRemaining = strLblTotal.length() - iR2LMiddle;

                    uslPrinter.writeBytes(FONT_BOLD, devicePrinter);
                    uslPrinter.writeText(strLblTotal, "US-ASCII", devicePrinter);

                    str2 = editTextDiscount.getText().toString();
                    if (str2.isEmpty()) str2 = "0";
                    BigDecimal bdDiscAmt = rptUtils.toBigDecimal(str2);
                    uslPrinter.writeBytes(FONT_NORMAL, devicePrinter);
                    if (bdDiscAmt.compareTo(BigDecimal.ZERO) > 0) {

                        strLblTotal = "Discount:" + rptUtils.formatAmountGrouped(rptUtils.toBigDecimal(editTextDiscount.getText().toString()),strCurrency);
                        uslPrinter.writeText(strLblTotal, "US-ASCII", devicePrinter);

                        strLblTotal = "Net Amt :" + rptUtils.formatAmountPadded(rptUtils.toBigDecimal(textViewNetAmt.getText().toString().trim()), strCurrency);
                        uslPrinter.writeBytes(FONT_BOLD, devicePrinter);
                        uslPrinter.writeText(strLblTotal, "US-ASCII", devicePrinter);
                        uslPrinter.writeBytes(FONT_NORMAL, devicePrinter);
                    }


                }
            }


            // The item cursor and database are closed before the closing writes. resetConnection
            // runs again after the last line, as it did before the device search.
            str2 = "" + "";
            crsBill.close();
            db.close();
            uslPrinter.writeText(str2, "US-ASCII", devicePrinter);


            str2 = rptUtils.repeat("-", QSL_COLCNT);
            uslPrinter.writeText(str2, "US-ASCII", devicePrinter);

            str2 = " ";
            uslPrinter.writeText(str2, "US-ASCII", devicePrinter);
            uslPrinter.writeText(str2, "US-ASCII", devicePrinter);
            uslPrinter.writeText(str2, "US-ASCII", devicePrinter);
            uslPrinter.resetConnection();
            return true;

        } catch (Exception e) {
            Toast.makeText(this, e.toString() + "Exception BTPrint " + "\n", Toast.LENGTH_LONG).show();
            return false;
        }
    }

    /**
     * Draws the order on a single PDF page 225 points wide, writes it to SO.pdf in the helper's
     * storage directory, and returns that path. Below Android 4.4 (API 19), where PdfDocument is
     * not available, it returns an empty string instead. Callers pass the result to the view,
     * share or print helpers.
     */
    private String createPdf() {
        int pdfMajorVersion = Build.VERSION.SDK_INT;
        int pageHeight;
        // The page width is 200 + 25 = 225 points. Separator lines run from x = 10 to 215, leaving
        // 10 points on each side.
        int pageWidth = 200;
        int compensation = 25;

        pageWidth = pageWidth + compensation;

        if (pdfMajorVersion < Build.VERSION_CODES.KITKAT) {
            Toast.makeText(this, "PDF Creation requires OS version of 4.4 or higher", Toast.LENGTH_LONG).show();
        }

        if (pdfMajorVersion < Build.VERSION_CODES.KITKAT ) { return ""; }

        PdfDocument document = new PdfDocument();
        SQLiteDatabase db = dbh.getReadableDatabase();
        String strSqlDetail = "select * from SALEORDER_sub where SALE_ID=" + soId + " order by SL_No;";
        BigDecimal dblBillGrossAmt = BigDecimal.ZERO;
        Cursor crsBrt = db.rawQuery(strSqlDetail, null);
        crsBill = crsBrt;
        int productnamelen = 25;
        int totalNoRows = 0;
        // count printed rows, long descriptions take two rows
        if (crsBrt != null && crsBrt.moveToFirst()) {
            do {
                totalNoRows++;
                int ProdID = crsBrt.getInt(crsBrt.getColumnIndex("PROD_ID"));
                String strProdName = rptUtils.getProductName(ProdID, dbh);

                String strDescription = "";
                BigDecimal dblRate = rptUtils.toBigDecimal(crsBrt.getString(crsBrt.getColumnIndex("PRICE")));
                BigDecimal dblQty = rptUtils.toBigDecimal(crsBrt.getString(crsBrt.getColumnIndex("QTY")));
                String strUom = crsBrt.getString(crsBrt.getColumnIndex("UOM"));
                strDescription = strProdName + " @" + dblRate.toString() + " X " + dblQty.toString() + " " + strUom;
                // A description over 25 characters is split in the drawing loop, so it counts as a
                // second row here. Both loops must use the same productnamelen for the page height
                // to match.
                if (strDescription.length() > productnamelen) totalNoRows++;
            } while (crsBrt.moveToNext());
        }
        // Height is 15 points per row plus 195 for the header and totals. Four items with one long
        // description give 5 rows, so 5 × 15 + 195 = 270 points.
        pageHeight = ((totalNoRows) * 15) + 195;

        PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(pageWidth, pageHeight, 1).create();
        PdfDocument.Page page = document.startPage(pageInfo);
        Canvas canvas = page.getCanvas();
        // create a new paint object
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        // Company name at 12 points, with the same invoice-name fallback as the printer paths.
        String shopName = dbh.getOrCreateSetting("Company_Name_Inv", "", "Company Name in Invoice",
                "String",105,0);

        if(shopName.isEmpty()){
            shopName = dbh.getOrCreateSetting("Company_Name", "", "Company Name",
                    "String",100,0);
        }
//draw company name

        paint.setTextSize(12);
        canvas.drawText(shopName, 10, 20, paint);

//finished drawing company name.
        paint.setTextSize(10);

        String docTitle = "SALE ORDER";
        // Centres the title on x = 112, about half of the 225-point width: the start is 112 minus
        // half the measured text width.
        int titleStartx = 10 + 102 - (int) (paint.measureText(docTitle) / 2);

        canvas.drawText(docTitle, titleStartx, 40, paint);
//finished drawing Document name

        int iNextLine = 55;
//drawing shop address
        paint.setTextSize(8);
        shopName = dbh.getOrCreateSetting("Company_Add", "",
                "Company Address", "String",101,0);
        paint.setTextSize(8);
        // The address line, and the 11-point advance under it, appear only when the address
        // setting is non-empty.
        if (!shopName.isEmpty()) {

            canvas.drawText(shopName, 10, iNextLine, paint);
            iNextLine = iNextLine + 11;
        }

//draw customer, bill number and date
        String str2 = "To :" + editTextCustName.getText();
        // The "To :" line is drawn even with an empty name. The bill number at x = 165 and the
        // date at x = 10 share the next baseline.
        canvas.drawText(str2, 10, iNextLine, paint);
        iNextLine = iNextLine + 15;
        str2 = (textViewBillNo.getText().toString()) ;

        canvas.drawText(str2, 165, iNextLine, paint);
        shopName = "Date :" + strBillDate;
        canvas.drawText(shopName, 10, iNextLine, paint);
        iNextLine = iNextLine + 5;

        // Each rule sits 5 points below the last text baseline, and the next text starts 15 points
        // below the rule.
        canvas.drawLine(10, iNextLine, 215, iNextLine, paint);
        iNextLine = iNextLine + 15;

        paint.setTextSize(8);
        if (crsBrt != null) {
            if (crsBrt.getCount() > 0) {
                crsBrt.moveToFirst();
                String strSlNo = "";
                String strProdName = "";
                BigDecimal dblRate = BigDecimal.ZERO;
                BigDecimal dblQty = BigDecimal.ZERO;
                String strUom = "";
                String strDescription = "";
                BigDecimal dblLineTotal = BigDecimal.ZERO;
                String strOverFlow = "";
                do {

                    strSlNo = crsBrt.getString(crsBrt.getColumnIndex("SL_No"));
                    int ProdID = crsBrt.getInt(crsBrt.getColumnIndex("PROD_ID"));
                    strProdName = rptUtils.getProductName(ProdID, dbh);
                    dblRate = rptUtils.toBigDecimal(crsBrt.getString(crsBrt.getColumnIndex("PRICE")));
                    dblQty = rptUtils.toBigDecimal(crsBrt.getString(crsBrt.getColumnIndex("QTY")));
                    strUom = crsBrt.getString(crsBrt.getColumnIndex("UOM"));
                    strDescription = strProdName + " @" + dblRate.toString() + " X " + dblQty.toString() + " " + strUom;
                    dblLineTotal = dblRate.multiply(dblQty);
                    strOverFlow = "";
                    // Descriptions longer than 25 characters are cut at index 25, and the
                    // remainder is drawn on the next row at the same x as one piece, without
                    // further splitting.
                    if (strDescription.length() > productnamelen) {
                        strOverFlow = strDescription.substring(productnamelen);
                        strDescription = strDescription.substring(0, productnamelen );
                    }

                    shopName = strSlNo;

                    int xpos = 10;
                    canvas.drawText(shopName, xpos, iNextLine, paint);


                    shopName = strDescription;

                    xpos = 10 + 15;
                    canvas.drawText(shopName, xpos, iNextLine, paint);

                    if (strOverFlow.length() > 0) {
                        iNextLine = iNextLine + 15;
                        canvas.drawText(strOverFlow, xpos, iNextLine, paint);
                    }

                    // The amount goes on the item's last row, so for a split description it sits
                    // beside the overflow text.
                    strDescription = rptUtils.formatAmountPadded(dblLineTotal, strCurrency).trim();

                    // right aligned at x = 215
                    canvas.drawText(strDescription, 215 - paint.measureText(strDescription), iNextLine, paint);

                    dblBillGrossAmt = dblBillGrossAmt.add(dblLineTotal);

                    // Each item row advances 15 points, the same row height used in the page-size
                    // estimate.
                    iNextLine = iNextLine + 15;
                } while (crsBrt.moveToNext());
            }


            // The totals block is drawn whenever the cursor exists, even with no items; in that
            // case Total shows zero.
            canvas.drawLine(10, iNextLine, 215, iNextLine, paint);
            iNextLine = iNextLine + 15;
            paint.setTextSize(10);
            shopName = "Total:";
            int xpos = 105;
            canvas.drawText(shopName, xpos, iNextLine, paint);

            shopName = rptUtils.formatAmountPadded(dblBillGrossAmt, strCurrency);
            // The Total and Net Amount values start at a fixed x of 175 and the discount at 185.
            // Unlike the item amounts, they are not measured for right alignment.
            canvas.drawText(shopName, 175, iNextLine, paint);

            iNextLine = iNextLine + 15;

            String strTemp = editTextDiscount.getText().toString();
            if (strTemp.isEmpty()) strTemp = "0";
            BigDecimal bdDiscAmt = rptUtils.toBigDecimal(strTemp);
            // The Discount and Net Amount rows appear only for a discount above zero, with an
            // empty field read as 0. The net value is parsed back from textViewNetAmt.
            if (bdDiscAmt.compareTo(BigDecimal.ZERO) > 0) {
                paint.setTextSize(9);
                shopName = "Discount";

                xpos = 105;
                canvas.drawText(shopName, xpos, iNextLine, paint);

                shopName = rptUtils.formatAmountPadded(rptUtils.toBigDecimal(editTextDiscount.getText().toString()), strCurrency);
                canvas.drawText(shopName, 185, iNextLine, paint);
                iNextLine = iNextLine + 15;


                paint.setTextSize(10);
                shopName = "Net Amount";
                xpos = 105;
                canvas.drawText(shopName, xpos, iNextLine, paint);

                shopName = rptUtils.formatAmountPadded(rptUtils.toBigDecimal(textViewNetAmt.getText().toString().trim()), strCurrency);
                canvas.drawText(shopName, 175, iNextLine, paint);
                iNextLine = iNextLine + 15;

            }
            canvas.drawLine(10, iNextLine, 215, iNextLine, paint);
            paint.setTextSize(8);
            iNextLine = iNextLine + 15;
            shopName = "";
            // Drawing an empty string centred on x = 112 leaves a blank 15-point band between the
            // last two rules.
            int strStartX = 112 - (int) paint.measureText(shopName) / 2;
            canvas.drawText(shopName, strStartX, iNextLine, paint);
            iNextLine = iNextLine + 15;
            canvas.drawLine(10, iNextLine, 215, iNextLine, paint);

        }
        // finish the page
        document.finishPage(page);
        // The cursor and database are closed once the page is finished, before the file is
        // written.
        if (crsBrt != null) crsBrt.close();
        db.close();

        String targetPdf = rptUtils.getStorageDir(SOPopOptions.this).getAbsolutePath() + "/SO.pdf";
        File filePath = new File(targetPdf);
        // An existing SO.pdf is removed first, so each call writes a fresh file at the same path.
        if (filePath.exists()) {
            try {
                filePath.delete();
            } catch (Exception ex) {

            }
        }

        FileOutputStream fosPdf = null;
        // A write error only shows a toast. The path is returned either way, so callers receive it
        // whether or not the file was written.
        try {
            fosPdf = new FileOutputStream(filePath);
            document.writeTo(fosPdf);

        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, "Something wrong: " + e.toString(), Toast.LENGTH_LONG).show();
        } finally {
            if (fosPdf != null) {
                try {
                    fosPdf.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // close the document
        document.close();
        return targetPdf;

    }

    /**
     * Writes the form's customer, contact, notes and discount fields into the order header and
     * returns true. It returns false with a toast when no customer is chosen, which the back key
     * and the menu treat as staying on the screen. Item rows and the stored gross amount are left
     * untouched.
     */
    private boolean saveOrder() {
        if (Integer.parseInt(custID) <= 0) {
            Toast.makeText(this, "Customer Selection is required ",  Toast.LENGTH_LONG).show();
            return false;
        }

        String strBillID = soId.toString();
        SQLiteDatabase db = dbh.getWritableDatabase();
        String strQuery ;

        // Each update carries a != guard (IS NOT for notes, which may be NULL), so a column is
        // written only when its value changes. The
        // values are bound, and only _id is joined into the SQL text.
        strQuery = "update SALEORDER set cust_id =? where _id=" + strBillID + " and cust_id!= ?;";
        db.execSQL(strQuery, new Object[]{custID, custID});

        String strCustName = editTextCustName.getText().toString().trim();
        strQuery = "update SALEORDER set cust_name =? where _id=" + strBillID + " and cust_name!= ?;";
        db.execSQL(strQuery, new Object[]{strCustName, strCustName});

        String strCustPhone = editTextCustPhone.getText().toString().trim();
        strQuery = "update SALEORDER set cust_phone =? where _id=" + strBillID + " and cust_phone!= ?;";
        db.execSQL(strQuery, new Object[]{strCustPhone, strCustPhone});

        String strCustArea = editTextArea.getText().toString().trim();
        strQuery = "update SALEORDER set cust_area =? where _id=" + strBillID + " and cust_area!= ?;";
        db.execSQL(strQuery, new Object[]{strCustArea, strCustArea});

        String strNotes = editTextNotes.getText().toString().trim();
        strQuery = "update SALEORDER set notes =? where _id=" + strBillID + " and notes is not ?;";
        db.execSQL(strQuery, new Object[]{strNotes, strNotes});

        // An empty discount is stored as "0", the value that loadBill later turns back into an
        // empty field.
        String strDiscAmt = editTextDiscount.getText().toString().trim();
        if (strDiscAmt.isEmpty()) {
            strDiscAmt = "0";
        }
        strQuery = "update SALEORDER set disc_amt =? where _id=" + strBillID + " and disc_amt!= ?;";
        db.execSQL(strQuery, new Object[]{strDiscAmt, strDiscAmt});

        return true;
    }

    /**
     * Request code 1 comes from the customer button's SelectAccount launch. On success, the chosen
     * account's id, name, area and phone fill the form and the button switches to clearing. A
     * missing AccID extra yields "0", which saveOrder rejects.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check which request we're responding to
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            // Make sure the request was successful
            if (resultCode == RESULT_OK) {
                custID = String.valueOf(data.getIntExtra("AccID", 0));
                editTextCustName.setText(data.getStringExtra("AccName"));
                editTextArea.setText(data.getStringExtra("Area"));
                editTextCustPhone.setText(data.getStringExtra("Phone"));
                buttonCustomer.setText("CLEAR CUST");
            }
        }
    }

    /**
     * In "New" and "Edit", the back key saves and leaves only when saveOrder succeeds, so without
     * a customer the screen stays open with its toast. Other actions simply finish.
     */
    @Override
    public void onBackPressed() {
        Boolean bSave = false;
        if (strAction.equals("New") || strAction.equals("Edit")) {
            bSave = saveOrder();
            if (bSave) {
                Toast.makeText(getApplicationContext(), "Order Saved.",  Toast.LENGTH_LONG).show();
                finish();
            }
        } else {
            finish();
        }

    }

    /**
     * Builds the form and opens the database whose name the helper chooses for the financial year.
     * The currency and printer settings are read before the order is loaded, because loadBill
     * formats amounts with strCurrency.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quote_pop_options);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        dbh = new SmartLinkDatabaseHelper(this, rptUtils.getFinYearDbName(this));
        if (rptUtils.getLoginDay(this) != 0) printMode2Inch = false;

        DisplayMetrics dm = new DisplayMetrics();
        SOPopOptions.this.getWindowManager().getDefaultDisplay().getMetrics(dm);

        // The window is set to 90% of the screen in each direction; for example, 1080 × 2340
        // pixels gives 972 × 2106.
        int width = (int) (dm.widthPixels * 0.90);
        int height = (int) (dm.heightPixels * 0.90);
        SOPopOptions.this.getWindow().setLayout(width, height);

        final Bundle extras = getIntent().getExtras();
        textViewNetAmt = (TextView) findViewById(R.id.textViewNetAmt);
        textViewGrossAmt = (TextView) findViewById(R.id.textViewGrossAmt);
        textViewBillNo = (TextView) findViewById(R.id.TextviewBillNo);

        editTextCustName = (EditText) findViewById(R.id.editTextCustName);
        editTextCustPhone = (EditText) findViewById(R.id.editTextCustPhone);
        editTextArea = (EditText) findViewById(R.id.editTextArea);

        editTextDiscount = (EditText) findViewById(R.id.editTextDiscount);
        editTextNotes = (EditText) findViewById(R.id.editTextNotes);
        buttonCustomer = (Button) findViewById(R.id.buttonCustomer);

        strCurrency = dbh.getOrCreateSetting("currency_name", "", "Currency  short Name",
                "String", 502, 0);
        // The sale-order printer setting falls back to the general sales printer only when the
        // returned name has zero length. A single space is not treated as empty by this check.
        strPrinterName = dbh.getOrCreateSetting("BT_PrinterSO", " ", "Bluetooth Printer Name-Sale Order(as seen in bluetooth settings)",
                "String",121,0);


        if (strPrinterName.isEmpty() ) {
            strPrinterName = dbh.getOrCreateSetting("BT_PrinterSales", " ", "Bluetooth Printer Name-Sales(as seen in bluetooth settings)",
                    "String",115,0);


        }

        // Extras are read only on a fresh start, not when the activity is recreated from saved
        // state.
        if (savedInstanceState == null && extras != null) {
            soId = extras.getLong("SO_id");
            if (soId != 0) {
                loadBill(soId.toString());
            }

            // Any action other than "New" or "Edit" disables all inputs and the customer button.
            // This leaves a read-only view that can still print, share or show the PDF.
            strAction = extras.getString("Action");
            if (strAction.equals("New") || strAction.equals("Edit")) {
            } else {
                editTextCustName.setEnabled(false);
                editTextCustPhone.setEnabled(false);
                editTextArea.setEnabled(false);
                editTextDiscount.setEnabled(false);
                editTextNotes.setEnabled(false);
                buttonCustomer.setEnabled(false);
            }
            // The delete button is always wired but shown only for "Del"; INVISIBLE keeps its
            // layout space. Confirming deletes the header and items and closes the screen.
            Button buttonDeleteSalesOrder = (Button) findViewById(R.id.buttonDelSale);
            buttonDeleteSalesOrder.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    new AlertDialog.Builder(SOPopOptions.this)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle("Delete Sale Order?")
                            .setMessage("Are you sure to Delete this Sale Order ?")

                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {

                                    deleteSaleOrder();
                                    finish();

                                }

                            })
                            .setNegativeButton("No", null)
                            .show();
                }
            });
            if (strAction.equals("Del")) {
                buttonDeleteSalesOrder.setVisibility(View.VISIBLE);
            } else {
                buttonDeleteSalesOrder.setVisibility(View.INVISIBLE);
            }


        }

        // Any tax system other than OFF hides the discount field and its label. A discount already
        // stored still counts in the net amount and the printouts.
        String sTaxSystem = ""
                + dbh.getOrCreateSetting("Tax_System", "OFF", "TAX System : GST / VAT / OFF",
                "String",126,0).toUpperCase();
        if (!sTaxSystem.equals("OFF")) {
            editTextDiscount.setVisibility(View.INVISIBLE);
            findViewById(R.id.textView4).setVisibility(View.INVISIBLE);
        }

        // The button's label selects its role. "CLEAR CUST" resets custID to "0" and empties the
        // contact fields; any other label opens SelectAccount for a result handled under request
        // code 1.
        buttonCustomer.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (buttonCustomer.getText().equals("CLEAR CUST")) {
                    custID = "0";
                    editTextCustName.setText("");
                    editTextArea.setText("");
                    editTextCustPhone.setText("");
                    buttonCustomer.setText("CUSTOMER");
                }else{
                    Intent myIntent = new Intent(SOPopOptions.this.getApplicationContext(), SelectAccount.class);
                    myIntent.putExtra("AcType", "CUS");
                    myIntent.putExtra("Selectables", "SUP");
                    startActivityForResult(myIntent, 1);
                }
            }
        });
        // The net amount is recalculated on every change to the discount text. The watcher is
        // added after loadBill, so loadBill's own setText calls do not fire it.
        editTextDiscount.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateNetAmount();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_sales_checkout_bt, menu);
        return true;
    }

    /**
     * Closes a Bluetooth socket that may still be open if the activity ends during a print. Close
     * errors are only logged.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (btSocket != null) {
                btSocket.close();
            }
        } catch (Exception e) {
            Log.e("Tag", "Exe ", e);
        }

    }

    /**
     * In "New" and "Edit", each action saves first and proceeds only if saving worked; in other
     * actions it outputs without saving. Successful USB or Bluetooth printing and the Save item
     * close the screen, while viewing, sharing and system-printing the PDF leave it open.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        Boolean bDoPrint =true;

        Boolean bSave=false;
        switch (id) {
            case R.id.action_Share_salebill:
                if (strAction.equals("New") || strAction.equals("Edit")) {
                    bSave = saveOrder();
                    if (bSave) {
                        rptUtils.sharePdf(createPdf(), this);
                    }
                } else {
                    rptUtils.sharePdf(createPdf(), this);
                }
                break;

            case R.id.action_Save_salebill:
                if (strAction.equals("New") || strAction.equals("Edit")) {
                    bSave = saveOrder();
                    if (bSave) {
                        finish();
                    }
                } else {
                    finish();
                }
                break;

            case R.id.action_PDF:
                if (strAction.equals("New") || strAction.equals("Edit")) {
                    bSave = saveOrder();
                    if (bSave) {
                        rptUtils.viewPdf(createPdf(), this);
                    }
                } else {
                    rptUtils.viewPdf(createPdf(), this);
                }
                break;

            case R.id.action_Print_USB:
                if (strAction.equals("New") || strAction.equals("Edit")) {
                    bSave = saveOrder();
                    bDoPrint = bSave;
                }
                if (bDoPrint) {
                    bSave = printViaUsb();
                    if (bSave) {
                        finish();
                    }

                }
                break;

            case R.id.action_Print_bt:
                if (strAction.equals("New") || strAction.equals("Edit")) {
                    bSave = saveOrder();
                    bDoPrint = bSave;
                }
                if (bDoPrint) {
                    // Bluetooth printing needs a non-blank printer name; otherwise a hint is shown
                    // and nothing is sent.
                    if (!strPrinterName.trim().isEmpty() && strPrinterName != null) {
                        bSave = printViaBluetooth();
                        if (bSave) {
                            finish();
                        }
                    } else {
                        Toast.makeText(this, "Please set Bluetooth printer name in settings", Toast.LENGTH_LONG).show();
                    }
                }
                break;


            case R.id.action_Print_salebill:
                if (strAction.equals("New") || strAction.equals("Edit")) {
                    bSave = saveOrder();
                    bDoPrint = bSave;
                }

                // System printing goes through the PDF, so it runs only from Android 4.4 on, the
                // same limit createPdf enforces.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ) {
                    if (bDoPrint) rptUtils.printDocument(createPdf(),"Bill",this);
                }

                break;

            default:
                break;
        }


        return super.onOptionsItemSelected(item);
    }


}
