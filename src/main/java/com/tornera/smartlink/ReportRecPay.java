/*
 * Shows receipt or payment vouchers from the Receipt_Payment table for a date range. The same rows
 * can be rendered as a PDF or sent to a paired Bluetooth printer. The Go button runs loadReport,
 * which builds one WHERE clause from the report type, the yyyyMMdd date fields, the party-name box
 * and the pay-mode radio choice. It then hands the list cursor to ReportCursorAdapter and a SUM
 * query to the total label. The PDF builder and the Bluetooth printer both walk that shared
 * cursor, so they print the last loaded report, and the menu acts only after a load has set query.
 * Bluetooth printing first calls connectPrinter, which opens an RFCOMM socket and starts a reader
 * thread that runs until the shared stopWorker flag is set.
 */
package com.tornera.smartlink;

import android.app.DatePickerDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Set;
import java.util.UUID;

/**
 * The fields below are shared by the load, list, PDF and Bluetooth paths. cursor holds the rows of
 * the latest successful loadReport, or null before the first one.
 */
public class ReportRecPay extends AppCompatActivity {
    SQLiteDatabase database;
    Cursor cursor;
    ListView listView;
    EditText fromDateInput, toDateInput;
    TextView totalView;
    ReportCursorAdapter adapter;
    /**
     * Stays empty until loadReport gets past its date check. onOptionsItemSelected treats a
     * non-empty value as "a report has been loaded".
     */
    String query = "";
    /**
     * Either "REC" or "PAY". It drives the VCHR_TYPE filter and the titles, and onCreate replaces
     * it with the "Options" intent extra on a fresh start.
     */
    String reportType = "REC";
    Boolean showSettingFlag = true;
    /**
     * -1 means all modes, and 0 to 3 match the PAY_MODE values cash, cheque, card and other. The
     * label arrays are indexed by value+1, so -1 selects the empty label and 1 selects "Cheque".
     */
    int payModeFilter = -1;
    /**
     * fromDate and toDate are kept as yyyyMMdd digit strings. loadReport can then compare them as
     * longs and splice them straight into the BETWEEN clause.
     */
    String fromDate;
    String toDate;
    private RadioGroup payModeGroup;
    private RadioButton radioOther, radioAll, radioCash, radioCheque, radioCard;
    SmartLinkHelper utils = new SmartLinkHelper();
    BluetoothAdapter bluetoothAdapter;
    BluetoothSocket btSocket;
    BluetoothDevice bluetoothDevice;
    OutputStream btOutput;
    InputStream btInput;
    Thread workerThread;
    /**
     * The reader thread collects incoming bytes here until a newline, and readBufferPos is the
     * next free slot.
     */
    byte[] readBuffer;
    int readBufferPos;
    /**
     * Volatile because the UI thread sets it on a print failure while the worker loop reads it on
     * every pass.
     */
    volatile boolean stopWorker;
    Boolean printerConnected = false;
    /**
     * Loaded in onCreate and compared with bonded device names in connectPrinter, ignoring case
     * and surrounding spaces.
     */
    String printerName = "";
    SmartLinkDatabaseHelper settings;
    String currencyName ="";
    /**
     * The cursor field is still null here, so the adapter starts empty. loadReport later swaps
     * real rows in through changeCursor.
     */
    public ReportRecPay() {
        this.adapter = new ReportRecPay.ReportCursorAdapter(this, this.cursor);
    }

    /**
     * Returns true only if the printer connected and every write succeeded. Any exception closes
     * the stream and socket, shows a toast and returns false.
     */
    private Boolean printViaBluetooth() {
        Boolean result = false;
        if (!connectPrinter()) {
            Toast.makeText(this, "Check your setting for Bluetooth printer name for Sales and make sure the printer is on and paired", Toast.LENGTH_LONG).show();
            return false;
        }

        result = true;
        // format resets the print mode with a zero third byte. bold is the same sequence with bit
        // 0x8 set, so writing one of them before a text line switches the style for what follows.
        byte[] format = new byte[] { 27, 33, 0};

        byte[] tempFormat = new byte[] { 27, 33, 0};
        int modeInt=payModeFilter;
        int paperWidth;

        try {
            this.btOutput.write(format);
            byte[] bold = new byte[] { 27, 33, 0};
            byte mode = (byte) 0x0;
            mode |= 0x8; // bold flag of ESC !
            bold[2] = (byte) (tempFormat[2] | mode);

            SQLiteDatabase db = settings.getReadableDatabase();
            String[] payMode={"","Cash ","Cheque ","Card ","Other "};

            String title = payMode[modeInt+1] + " Sales Report from " + ((EditText) findViewById(R.id.editTextDate)).getText().toString() + " To " + ((EditText) findViewById(R.id.editTextDateTo)).getText().toString();
            BigDecimal total = BigDecimal.ZERO;
            String value ="";
            // The invoice company name is preferred, and the plain Company_Name setting is used
            // only when that is empty.
            String compName =settings.getOrCreateSetting("Company_Name_Inv","","Company Name in Invoice","String", 105, 0);
            if  (compName.isEmpty()) {
                compName=settings.getOrCreateSetting("Company_Name", "", "Company Name", "String", 100, 0);
            }
            String compAddr =settings.getOrCreateSetting("Company_Add","","Company Address","String", 101, 0);
            // A setting of "40" is used as-is, "20" is raised to 32 and "64" is lowered to 48. A
            // non-numeric value makes parseInt throw, and the catch below ends printing with a
            // toast.
            value =settings.getOrCreateSetting("BT_PrintColSales","32","Printable Characters-2 in=32, 3 in = 48(BT Printer Sales) ","String", 116, 0);
            if (value ==null || value.isEmpty()) {value="32";}
            paperWidth = Integer.parseInt(value);
            if  (paperWidth <32){ paperWidth=32;}
            if (paperWidth>48) {paperWidth=48;}
            title = compName + "\n";
            this.btOutput.write(format);
            this.btOutput.write(bold);
            this.btOutput.write(title.getBytes());
            this.btOutput.write(format);
            title = compAddr + "\n";
            if (!title.trim().isEmpty()) {
                this.btOutput.write(title.getBytes());
            }
            String repType="Receipts ";
            if (reportType.equals("PAY")) { repType="Payments ";}
            // Same value+1 indexing as the label array: filter 2 gives "Card  Receipts Report",
            // and filter -1 gives a title with no mode word.
            title =payMode[payModeFilter+1] + " " +repType+"Report";
            title= title + "\n";
            this.btOutput.write(format);
            this.btOutput.write(bold);
            this.btOutput.write(title.getBytes());
            title = ((EditText) findViewById(R.id.editTextDate)).getText().toString() + " To " + ((EditText) findViewById(R.id.editTextDateTo)).getText().toString() + "\n";

            this.btOutput.write(title.getBytes());

            this.btOutput.write(format);
            title=utils.repeat("-",paperWidth);

            this.btOutput.write(title.getBytes());

            // Walks the cursor from the last loadReport. With a null or empty cursor, only the
            // header, the rules and blank feed lines are printed.
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    // The list adapter moves this cursor while it binds rows, so the walk must
                    // restart at the first row.
                    cursor.moveToFirst();
                    int sno = 0;
                    int valPrint=0;
                    do {
                        sno = sno + 1;
                        valPrint=valPrint+1;
                        title = cursor.getString(cursor.getColumnIndexOrThrow("AMOUNT"));
                        String strDisc = cursor.getString(cursor.getColumnIndexOrThrow("DISC_AMT"));
                        Long transDate= cursor.getLong(cursor.getColumnIndexOrThrow("TRANS_DATE"));
                        String tDate=utils.formatLongDate(transDate);
                        int iPaymode=cursor.getInt(cursor.getColumnIndexOrThrow("PAY_MODE"));
                        String cPartyName=cursor.getString(cursor.getColumnIndexOrThrow("PARTY_NAME"));
                        String cVoucherNo=cursor.getString(cursor.getColumnIndexOrThrow("VCHR_NO"));
                        // AMOUNT is parsed directly, so a null or non-numeric value throws and the
                        // catch block aborts the printout.
                        BigDecimal amount=new BigDecimal(title);
                        BigDecimal disAmt =utils.toBigDecimal(strDisc);
                        title= utils.formatAmountGrouped(amount,currencyName);
                        value= sno + " " + tDate + " " + cVoucherNo + " " + payMode[iPaymode + 1] ;
                        // The spaces work out to paperWidth minus both text lengths, which
                        // right-aligns the amount. With width 32, a 20-character left part and an
                        // 8-character amount, 4 spaces are added and the line is exactly 32
                        // characters.
                        value = value + utils.repeat(" ", paperWidth-8-value.length()+(8-title.length()));
                        title=value+title + "\n";
                        this.btOutput.write(title.getBytes());
                        total = total.add(amount);
                        title=cPartyName + "\n";
                        this.btOutput.write(title.getBytes());
                        // The discount line is written only when the discount is above zero. Zero
                        // or negative discounts print nothing extra.
                        if (disAmt.compareTo(BigDecimal.ZERO) > 0) {
                            title= utils.formatAmountGrouped(disAmt,currencyName) + "\n";
                            title="Discount: " + title;
                            this.btOutput.write(title.getBytes());
                        }
                        // valPrint reaches 11 after the eleventh row and is reset, so the stream
                        // is flushed once every 11 rows while the loop runs.
                        if (valPrint >10){
                            this.btOutput.flush();
                            valPrint=0;
                        }
                    } while (cursor.moveToNext());
                    // This total covers the AMOUNT column only, and discounts are not subtracted.
                    this.btOutput.write(utils.repeat("-",paperWidth).getBytes());

                    title = "Total:";
                    title = title + utils.formatAmountGrouped(total,currencyName) + "\n";
                    this.btOutput.write(bold);
                    this.btOutput.write(title.getBytes());
                }
            }
            this.btOutput.write(utils.repeat("-",paperWidth).getBytes());
            title  = "" + "\n";
            this.btOutput.write(title.getBytes());
            this.btOutput.write(" \n".getBytes());
            this.btOutput.write(" \n".getBytes());
            this.btOutput.write(" \n".getBytes());
            this.btOutput.flush();
            // The pause gives the printer a second to receive the flushed bytes before the stream
            // and socket are closed.
            SystemClock.sleep(1000);
            this.btOutput.close();
            this.btSocket.close();
        } catch (Exception e) {
            result = false;
            // Setting stopWorker ends the reader thread's loop, since its socket is about to be
            // closed.
            this.stopWorker = true;
            try { if (this.btOutput != null) { this.btOutput.close(); } } catch (IOException ignored) { }
            try { if (this.btSocket != null) { this.btSocket.close(); } } catch (IOException ignored) { }
            Toast.makeText(this, e.toString() + "\nException BTPrint \n", Toast.LENGTH_LONG).show();
        }

        return result;
    }
    /**
     * Returns true only when a bonded device with the configured name is found and the socket
     * connects. A missing device, no bonded devices, or any exception gives false with a toast.
     */
    private Boolean connectPrinter() {
        Boolean result = false;
        String msg = "";
        Boolean found = false;
        String devName;
        UUID uuidSting;
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        try {
            // startActivityForResult does not wait for the user. The lookup continues at once, and
            // while the adapter is off, getBondedDevices returns an empty set, so "No Devices
            // found" is shown.
            if (!bluetoothAdapter.isEnabled()) {
                Intent enableBluetooth = new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE");
                this.startActivityForResult(enableBluetooth, 0);
            }
            Set<BluetoothDevice> pairedDevices = this.bluetoothAdapter.getBondedDevices();
            if (pairedDevices.size() > 0) {
                for(BluetoothDevice device : pairedDevices){
                    devName = device.getName() ;
                    // Both names are trimmed and upper-cased, so "printer01 " matches a configured
                    // "PRINTER01". The first match wins.
                    if (devName.trim().toUpperCase().equals(printerName.toUpperCase().trim())) {
                        BluetoothDevice device1 = (BluetoothDevice) device;
                        this.bluetoothDevice = device1;
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    msg =msg + "Specified Printer not found";
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    return  found;
                } else {
                    uuidSting = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
                    // The socket is created by calling createRfcommSocket through reflection on
                    // RFCOMM channel 1.
                    this.btSocket =(BluetoothSocket)this.bluetoothDevice.getClass().getMethod("createRfcommSocket", int.class).invoke(this.bluetoothDevice, 1);
                    // Discovery is cancelled before connect because an ongoing scan slows the
                    // connection attempt.
                    this.bluetoothAdapter.cancelDiscovery();
                    this.btSocket.connect();
                    this.btOutput = this.btSocket.getOutputStream();
                    this.btInput = this.btSocket.getInputStream();
                    // The reader starts only after btInput is assigned, because its loop reads
                    // from that stream straight away.
                    this.startReader();
                    return true;
                }
            } else {
                msg =msg + "No Devices found";
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            Toast.makeText(this, msg + e.toString() + "\n InitPrinter \n", Toast.LENGTH_LONG).show();
            return false;
        }

        return  result;
    }
    /**
     * Fills the list and the total label from the current filters. Nothing changes except the
     * cleared total when the dates are reversed.
     */
    private void loadReport() {
        totalView.setText("");
        // The yyyyMMdd strings compare correctly as numbers. A rejected range returns before query
        // is set, so the menu still reflects the previous load.
        if (Long.parseLong(fromDate) > Long.parseLong(toDate)) {
            Toast.makeText(this, "Please check given dates", Toast.LENGTH_LONG).show();
            return;
        }
        String temp ;
        query = "select * from Receipt_Payment  ";
        // The LIKE has no wildcard, so it matches the whole voucher type. Only reportType and the
        // yyyyMMdd strings are inserted into the text.
        temp =" where VCHR_TYPE like '" + reportType + "' and  trans_date between " + fromDate + " and " + toDate;
        String temp1 ;
        temp1 = ((EditText) findViewById(R.id.editTextName)).getText().toString();
        String[] args = null;
        if (!temp1.isEmpty()) {
            // The name is bound as a parameter and wrapped in % for a substring match. args stays
            // null when the box is empty.
            temp =temp + " and  party_name like ? ";
            args = new String[] {"%" + temp1 + "%"};
        }
        // A filter of -1 adds no pay_mode condition, so all modes are included.
        if (payModeFilter>=0) {
            temp =temp + " and pay_mode=" + payModeFilter ;
        }
        // Sorting by trans_date and then _id keeps same-day vouchers in entry order, which the PDF
        // and printer numbering follow.
        cursor = this.database.rawQuery(query + temp + " order by trans_date,_id", args);
        // changeCursor closes the previous cursor, so repeated loads do not leave old cursors
        // open.
        adapter.changeCursor(cursor);
        listView.setAdapter(adapter);
        BigDecimal total=BigDecimal.ZERO;
        // Reuses the exact WHERE text and args of the list query, so the total covers the same
        // rows. SUM yields NULL when no row matches.
        String str="select sum(Amount) as TOTAL from Receipt_Payment " + temp;
        Cursor cur = this.database.rawQuery(str,args);
        if (cur !=null) {
            if (cur.moveToFirst()){
                total=utils.toBigDecimal(cur.getString(0));
            }
        }
        cur.close();
         totalView.setText("Total: " + utils.formatAmountGrouped(total,currencyName));
        // The empty list is already shown when this toast appears, and the total reflects the
        // empty result.
        if (cursor.getCount()==0) {
            Toast.makeText(this, "No data found", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The worker polls available() in a loop and splits the incoming bytes at newline (10). Each
     * complete line is posted to a Handler created on the calling UI thread, which logs it.
     */
    private void startReader() {
        try {
            final Handler handler = new Handler();
            this.stopWorker = false;
            this.readBufferPos = 0;
            this.readBuffer = new byte[1024];
            this.workerThread = new Thread(new Runnable() {
                public void run() {
                    while(!Thread.currentThread().isInterrupted() && !ReportRecPay.this.stopWorker) {
                        try {
                            int bytesAvailable = ReportRecPay.this.btInput.available();
                            if (bytesAvailable > 0) {
                                byte[] packetBytes = new byte[bytesAvailable];
                                ReportRecPay.this.btInput.read(packetBytes);

                                for(int i = 0; i < bytesAvailable; ++i) {
                                    byte b = packetBytes[i];
                                    // A newline closes the current line. Its bytes are copied out
                                    // and readBufferPos is reset for the next line, and the
                                    // newline itself is never stored.
                                    if (b == 10) {
                                        byte[] encodedBytes = new byte[ReportRecPay.this.readBufferPos];
                                        System.arraycopy(ReportRecPay.this.readBuffer, 0, encodedBytes, 0, encodedBytes.length);
                                        final String data = new String(encodedBytes, "US-ASCII");
                                        ReportRecPay.this.readBufferPos = 0;
                                        handler.post(new Runnable() {
                                            public void run() {

                                                Log.d("e",data);
                                            }
                                        });
                                    } else {
                                        ReportRecPay.this.readBuffer[ReportRecPay.this.readBufferPos++] = b;
                                    }
                                }
                            }
                        } catch (IOException e) {
                            // An IOException, for example after the socket is closed when printing
                            // ends, stops the loop by setting stopWorker.
                            ReportRecPay.this.stopWorker = true;
                        }
                    }

                }
            });
            this.workerThread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the path of the written PDF, or "" on Android versions below KitKat, where
     * PdfDocument is unavailable. The path is returned even if writing failed.
     */
    private String buildPdfReport() {

        String pdfFolderName;
        BigDecimal totAmt=BigDecimal.ZERO;
        BigDecimal totDiscAmt=BigDecimal.ZERO;

        String reportName;

        if (Build.VERSION.SDK_INT<Build.VERSION_CODES.KITKAT){
            Toast.makeText(this,"PDF Creation requires OS version of 4.4 or higher",Toast.LENGTH_LONG).show();
        }
        if (Build.VERSION.SDK_INT<Build.VERSION_CODES.KITKAT){return "";}

        PdfDocument pdf = new PdfDocument();
        PdfDocument.Page page;
        Canvas  canvas;
        Boolean newpage=true;

        String compName = settings.getOrCreateSetting("Company_Name", "", "Company Name", "String", 105, 0);

        // 595 by 842 points is an A4 page, and page numbers start at 1.
        PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(595, 842, 1).create();
        page = pdf.startPage(pageInfo);
        canvas = page.getCanvas();
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setTextSize(12.0F);
        // The company name is drawn only on the first page, at y 20, above the report header that
        // starts at y 40.
        canvas.drawText(compName, 10.0F, 20, paint);

        String[] payMode={"","Cash","Cheque","Card","Other"};

        paint.setTextSize(10.0F);
        String repType ="Receipts ";
        if (reportType.equals("PAY")) { repType ="Payments ";
        }
        reportName = payMode[payModeFilter+1] +" " + repType+"  report from " + ((EditText) findViewById(R.id.editTextDate)).getText().toString() + " To " + ((EditText) findViewById(R.id.editTextDateTo)).getText().toString();
        paint.setTextSize(8.0F);
        String nResult;
        int tot = 0;
        int ypos = 40;
        int scount=0;
        int pagecount = 1;
            // With a null cursor only the company name page is written. An empty cursor still gets
            // the total line, showing zero amounts.
            if (this.cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    do {
                      // 45 rows per page
                      if (scount >=45){
                        // The header moves the first row to y 93. 45 rows at 15 points each put
                        // the last row at 753 and the closing line at 768, which stays inside the
                        // 842-point page.
                        canvas.drawLine(40, ypos, 555, ypos, paint);
                        pdf.finishPage(page);
                        pagecount=pagecount+1;
                          newpage = true;
                        pageInfo = new PdfDocument.PageInfo.Builder(595, 842, pagecount).create();
                        page = pdf.startPage(pageInfo);
                        canvas = page.getCanvas();
                        ypos=40;
                        scount=0;
                      }
                        // newpage is true for the first page and after each break. The header
                        // redraws the title, the page number and column captions at the same x
                        // positions the row text uses.
                        if (newpage) {
                            newpage = false;
                            paint.setTextSize(10.0F);
                            canvas.drawText(reportName,40, ypos, paint);
                              canvas.drawText("Page:"+ pagecount,485, ypos, paint);
                            ypos = ypos + 15;
                            canvas.drawLine(40, ypos, 555, ypos, paint);
                            ypos = ypos + 15;
                            canvas.drawText("S#",  40, ypos, paint);
                            canvas.drawText("Date", 65, ypos, paint);
                            canvas.drawText("V.No", 125, ypos, paint);
                            canvas.drawText("Pay Mode", 160, ypos, paint);
                            canvas.drawText("Party", 210, ypos, paint);
                            canvas.drawText("Amount", 455, ypos, paint);
                            canvas.drawText("Discount", 515, ypos, paint);
                            ypos = ypos + 8;
                            canvas.drawLine(40, ypos, 555, ypos, paint);
                            ypos = ypos + 15;
                            paint.setTextSize(8.0F);
                        }
                        tot = tot + 1;
                        BigDecimal oAmtTot = new BigDecimal(cursor.getString(cursor.getColumnIndexOrThrow("AMOUNT")));
                        // DISC_AMT is parsed directly here, so a null or non-numeric discount
                        // throws out of this method.
                        BigDecimal oAmtPaid = new BigDecimal(cursor.getString(cursor.getColumnIndexOrThrow("DISC_AMT")));
                        Long oBillTime = cursor.getLong(cursor.getColumnIndexOrThrow("TRANS_DATE"));
                        int payMode1 = cursor.getInt(cursor.getColumnIndexOrThrow("PAY_MODE"));
                        String cPartyName=cursor.getString(cursor.getColumnIndexOrThrow("PARTY_NAME"));
                        String cVoucherNo=cursor.getString(cursor.getColumnIndexOrThrow("VCHR_NO"));

                        String tDate=utils.formatLongDate(oBillTime);
                        String amt=utils.formatAmountPadded(oAmtTot,currencyName);
                        String amt1 =utils.formatAmountPadded(oAmtPaid,currencyName);
                        nResult = Integer.toString(tot);
                        canvas.drawText(nResult, 40, ypos, paint);
                        canvas.drawText(tDate, 65, ypos, paint);
                        canvas.drawText(cVoucherNo, 125, ypos, paint);
                        canvas.drawText(payMode[payMode1+1], 160, ypos, paint);
                        canvas.drawText(cPartyName, 210, ypos, paint);
                        canvas.drawText(amt, 455, ypos, paint);

                        canvas.drawText(amt1, 515, ypos, paint);
                        scount=scount+1;
                        totAmt = totAmt.add(oAmtTot);
                        totDiscAmt=totDiscAmt.add(oAmtPaid);
                        ypos =  ypos + 15;

                    } while (cursor.moveToNext());
                }
            // The closing rule and the totals are drawn on the page that holds the last row. The
            // amount and discount sums sit side by side under their columns.
            canvas.drawLine(40, ypos, 555, ypos, paint);
            ypos = ypos + 15;
            paint.setTextSize(10.0F);
            totAmt.subtract(totDiscAmt);
            canvas.drawText("Total : "+utils.formatAmountPadded(totAmt,currencyName)+"  "+utils.formatAmountPadded(totDiscAmt,currencyName), 440, ypos, paint);
            ypos = ypos + 15;
            canvas.drawLine(40, ypos, 555, ypos, paint);
             }
        pdf.finishPage(page);
        String storageDir= utils.getStorageDir(ReportRecPay.this).getAbsolutePath();
        // A fixed file name is used, so each build replaces the previous payreport.pdf in the
        // helper's storage directory.
        pdfFolderName = storageDir + "/payreport.pdf";
        File pdfFile = new File(pdfFolderName);
        if (pdfFile.exists()) {
            try {
                pdfFile.delete();
            } catch (Exception e) {
            }
        }
        FileOutputStream pdfOut = null;
        // A write failure is reported by toast, the stream is still closed in finally, and the
        // path is returned as usual.
        try {
            pdfOut = new FileOutputStream(pdfFile);
            pdf.writeTo(pdfOut);
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this,"Something wrong: " + e.toString(), Toast.LENGTH_LONG).show();
        } finally {
            if (pdfOut != null) {
                try { pdfOut.close(); } catch (IOException ignored) { }
            }
        }

        pdf.close();
        return  pdfFolderName;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The settings helper is created first because the currency name, the printer name and the
        // report database all come from it.
        settings  = new SmartLinkDatabaseHelper(this, utils.getFinYearDbName(this) );
        int loginDay=utils.getLoginDay(this);
        // true only when the login day is 0.
        if (loginDay==0){showSettingFlag=true;}else{showSettingFlag=false;}
        this.setContentView(R.layout.activity_report_rec_pay);
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        Intent intent = this.getIntent();
        Bundle bundle = intent.getExtras();
        currencyName = settings.getOrCreateSetting("currency_name","","Currency  short Name","String", 502, 0);
        // The extra is read only on a fresh start and defaults to "REC" when it is missing.
        if (savedInstanceState == null && bundle != null) {
            this.reportType = bundle.getString("Options", "REC");
        }
        if (reportType.equals("REC")){
            toolbar.setTitle("Receipts Report");
        } else {
            toolbar.setTitle("Payments Report");
        }

        this.setSupportActionBar(toolbar);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The Go button is the only path to loadReport, so nothing is listed until it is pressed.
        Button btn = findViewById(R.id.buttongo);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                loadReport();
            }
        });
        btn.requestFocus();
        this.database = settings.getReadableDatabase();

        this.radioAll = (RadioButton)findViewById(R.id.radioAll);
        this.radioCash = (RadioButton)findViewById(R.id.radioCash);
        this.radioCheque = (RadioButton)findViewById(R.id.radioCheq);
        this.radioCard = (RadioButton)findViewById(R.id.radioCard);
        this.radioOther = (RadioButton)findViewById(R.id.radioOther);
        this.payModeGroup = (RadioGroup)findViewById(R.id.radioGrouppaymode);
        // radioAll is checked before the change listener is attached further down, so no callback
        // fires and payModeFilter keeps its initial -1.
        this.payModeGroup.check(radioAll.getId());
        this.totalView = (TextView)findViewById(R.id.TextViewTotal);

        this.fromDateInput=(EditText) findViewById(R.id.editTextDate);
        this.toDateInput =(EditText) findViewById(R.id.editTextDateTo);
        // Both dates start at today: yyyyMMdd in the fields for querying and dd-MM-yyyy in the
        // boxes for display.
        SimpleDateFormat sdfps = new SimpleDateFormat("yyyyMMdd");
        this.fromDate=sdfps.format(new Date());
        this.toDate=sdfps.format(new Date());
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
        this.fromDateInput.setText(sdf.format(new Date()));
        this.toDateInput.setText(sdf.format(new Date()));
        // TYPE_NULL keeps the soft keyboard away, so dates change only through the pickers, which
        // update both the field and the box together.
        this.fromDateInput.setInputType(InputType.TYPE_NULL);
        this.fromDateInput.requestFocus();
        this.totalView.setText("");
        printerName=settings.getOrCreateSetting("BT_PrinterSales"," ","Bluetooth Printer Name-Sales(as seen in bluetooth settings)","String", 115, 0);


        this.fromDateInput.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Calendar cal = Calendar.getInstance();
                int year = cal.get(Calendar.YEAR);
                int month = cal.get(Calendar.MONTH);
                int day = cal.get(Calendar.DAY_OF_MONTH);
                // The picker always opens at today's date, not at the date chosen earlier.
                DatePickerDialog dialog = new DatePickerDialog(ReportRecPay.this, new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // dayOfMonth 5 gives "05". monthOfYear is zero-based, so 2 gives "03". The
                        // year is padded to four digits, and the parts are joined as yyyyMMdd.
                        DecimalFormat df = new DecimalFormat("00");
                        String day = df.format((long)dayOfMonth);
                        String month = df.format((long)(monthOfYear + 1));
                        DecimalFormat df1 = new DecimalFormat("0000");
                        String yearText = df1.format(year);
                       ReportRecPay.this.fromDate=yearText + month + day;
                        ReportRecPay.this.fromDateInput.setText(day + "-" + month + "-" + yearText);

                    }
                }, year, month, day);
                dialog.setTitle("Select star date");
                dialog.show();
            }
        });

        this.toDateInput.setInputType(InputType.TYPE_NULL);
        this.toDateInput.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Calendar cal = Calendar.getInstance();
                int year = cal.get(Calendar.YEAR);
                int month = cal.get(Calendar.MONTH);
                int day = cal.get(Calendar.DAY_OF_MONTH);
                DatePickerDialog dialog = new DatePickerDialog(ReportRecPay.this, new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        DecimalFormat df = new DecimalFormat("00");
                        String day = df.format((long)dayOfMonth);
                        String month = df.format((long)(monthOfYear + 1));
                        DecimalFormat df1 = new DecimalFormat("0000");
                        String yearText = df1.format(year);
                        ReportRecPay.this.toDate=yearText + month + day;
                        ReportRecPay.this.toDateInput.setText(day + "-" + month + "-" + yearText);

                    }
                }, year, month, day);
                dialog.setTitle("Select date To");
                dialog.show();
            }
        });
        this.listView = (ListView)this.findViewById(R.id.ListViewBillList);
        // The values match the PAY_MODE codes shown by the adapter. An unrecognised id falls back
        // to 0 (cash). A change takes effect only at the next Go.
        this.payModeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == radioAll.getId()) {
                    payModeFilter = -1;
                } else if (checkedId == radioCash.getId()) {
                    payModeFilter = 0;
                } else if (checkedId == radioCheque.getId()) {
                    payModeFilter = 1;
                } else if (checkedId == radioCard.getId()) {
                    payModeFilter = 2;
                } else if (checkedId == radioOther.getId()) {
                    payModeFilter = 3;
                } else {
                    payModeFilter = 0;

                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.menu_share_print_bt, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.action_PdfRep:
                // Each PDF action rebuilds the file from the current cursor. Nothing happens until
                // a load has set query.
                if (!this.query.isEmpty()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        this.utils.viewPdf(this.buildPdfReport(), this);
                    } else {
                        Toast.makeText(this, "Requires Android version Kitkat or higher", Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.action_Print:
                if (!this.query.isEmpty()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        this.utils.printDocument(this.buildPdfReport(), " Report", this);
                     } else {
                        Toast.makeText(this, "Requires Android version Kitkat or higher", Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.action_Share:
                if (!this.query.isEmpty()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        this.utils.sharePdf(this.buildPdfReport(),this);
                    } else {
                        Toast.makeText(this, "Requires Android version Kitkat or higher", Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // Bluetooth printing has no version check because it does not use PdfDocument.
            case R.id.action_Print_bt:
                if (!this.query.isEmpty()) {
                    printViaBluetooth();
                }

        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Binds each Receipt_Payment row to a three-line list item with the amount on the right. It
     * reads the columns of the current cursor row by name.
     */
    private class ReportCursorAdapter extends CursorAdapter {
        SmartLinkHelper helper = new SmartLinkHelper();

        private ReportCursorAdapter(Context context, Cursor cursor) {
            super(context, cursor, 0);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // attachToRoot is false because the ListView adds the row view itself.
            return LayoutInflater.from(context).inflate(R.layout.lvlist_3line_amt, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            TextView billNo = (TextView)view.findViewById(R.id.TransID);
            TextView line1 = (TextView)view.findViewById(R.id.tvline1);
            TextView line2 = (TextView)view.findViewById(R.id.tvline2);
            TextView line3 = (TextView)view.findViewById(R.id.tvline3);
            TextView amount = (TextView)view.findViewById(R.id.tvAmount);
            String Amt = cursor.getString(cursor.getColumnIndexOrThrow("AMOUNT"));
            String DiscAmt = cursor.getString(cursor.getColumnIndexOrThrow("DISC_AMT"));
            Long transDate= cursor.getLong(cursor.getColumnIndexOrThrow("TRANS_DATE"));
            String strDate=helper.formatLongDate(transDate);
            String billdetails = strDate +" #" + cursor.getString(cursor.getColumnIndexOrThrow("VCHR_NO"));
            int paymode = cursor.getInt(cursor.getColumnIndexOrThrow("PAY_MODE"));

            String paymodes ="";
            // Codes 0 to 3 get a bracketed label. Any other value leaves the label empty, so the
            // line starts with a space.
            switch (paymode) {
                case 0:
                    paymodes = "(Cash)";
                    break;
                case 1:
                    paymodes = "(Cheque)";
                    break;
                case 2:
                    paymodes = "(Card)";
                    break;
                case 3:
                    paymodes = "(Other)";
                    break;
            }
            billdetails = paymodes + " " + billdetails;
            // Unlike the printer path, both AMOUNT and DISC_AMT are parsed directly, so a null
            // value throws during binding.
            amount.setText(helper.formatAmountPadded(new BigDecimal(Amt),currencyName));
            line1.setText(cursor.getString(cursor.getColumnIndexOrThrow("PARTY_NAME")));
            String temp = "Amount:" + helper.formatAmountPadded(new BigDecimal(Amt),currencyName);
            temp = temp + " Discount:" + helper.formatAmountPadded(new BigDecimal(DiscAmt),currencyName);
            line2.setText(temp);
            line3.setText(billdetails);

            // The row id is stored in a hidden view so the row can still be identified without
            // showing it.
            billNo.setText(cursor.getString(cursor.getColumnIndexOrThrow("_id")));
            billNo.setVisibility(View.GONE);


        }
    }

    /**
     * changeCursor(null) closes the last report cursor before the activity goes away.
     */
    @Override
    protected void onDestroy() {
        adapter.changeCursor(null);
        super.onDestroy();
    }
}
