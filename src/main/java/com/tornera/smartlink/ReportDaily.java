/*
 * Builds a day report of cash movement for a chosen date range, and lets the user view it as a
 * PDF, share it, email it or print it on a paired Bluetooth printer. Pressing generate runs
 * GenerateReportTask, which rebuilds a scratch table in a separate report database from the sales,
 * sales_ret and Receipt_payment tables of the finance-year database. Rows are either grouped per
 * day and payment mode or written one per voucher. buildPdf and printBluetooth read that table
 * back ordered by date, lay out numbered rows and finish with cash-in, cash-out and balance totals
 * taken from rows whose PAY_MODE is 0. fromDate, toDate and summaryMode are shared by the
 * listeners, the task and both renderers. The output buttons are hidden whenever a date or
 * checkbox changes and are shown again only after a generation finishes.
 */
package com.tornera.smartlink;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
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

public class ReportDaily extends AppCompatActivity {
    /**
     * The selected range as yyyyMMdd digit strings. They are spliced unquoted into every report
     * query, so bill_date and trans_date are compared to them as numbers, and onPreExecute parses
     * them with Long.parseLong to check their order.
     */
    String fromDate,toDate;
    SQLiteDatabase readableDb;
    /**
     * Holds the SQL of whichever query the task built last. It is rebuilt from scratch before each
     * rawQuery, so its value between queries carries no meaning.
     */
    String queryText = "";
    EditText fromDateField,
            toDateField;
    String extraText = "";
    CheckBox summaryCheck, openingBalanceCheck;
    TextView totalView;
    Button pdfButton, shareButton, gmailButton, generateButton, btPrintButton;
    /**
     * Scratch database Reptemp.db that holds the generated table. The task drops and refills it,
     * and buildPdf and printBluetooth read it back.
     */
    PhotoDbHelper tempDb;
    /**
     * Name of the scratch table. The same name is used for the drop, the create, the inserts and
     * both renderers' selects, so changing it here changes all of them together.
     */
    String tableName = "dailyrepsum";
    /**
     * taxAdded comes from the Tax_Addition setting. When it is true and taxSystem is GST or VAT,
     * the report queries add the tax columns to each line total.
     */
    Boolean taxAdded, isRestricted = true;
    private ProgressDialog progressDialog;
    String taxSystem = "";
    /**
     * summaryMode mirrors the summary checkbox. It chooses grouped or per-voucher queries in the
     * task, and the matching row layout in buildPdf and printBluetooth.
     */
    Boolean summaryMode = true, summaryModeSaved = true;
    SmartLinkDatabaseHelper settings;
    /**
     * Bluetooth state is filled in by connectPrinter. printBluetooth writes through btOut and
     * closes btOut and btSocket when it finishes or fails.
     */
    BluetoothAdapter btAdapter;
    BluetoothSocket btSocket;
    BluetoothDevice btDevice;
    OutputStream btOut;
    InputStream btIn;
    int lastIndex = -1;
    SmartLinkHelper utils = new SmartLinkHelper();
    /**
     * Matched against paired device names, ignoring case and surrounding spaces, to choose the
     * printer.
     */
    String printerName = "";
    /**
     * Passed to the amount formatters for every amount and total, in both the PDF and the
     * printout.
     */
    String currencyCode = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // settings is opened on the finance-year database named by the helper. Every setting below
        // and the source tables read through readableDb come from it.
        settings = new SmartLinkDatabaseHelper(this, utils.getFinYearDbName(this));
        isRestricted = utils.getLoginDay(this) == 0;
        // The report data goes to its own database, so the scratch table is never created in the
        // finance-year database.
        tempDb = new PhotoDbHelper(this,"Reptemp.db");
        setContentView(R.layout.activity_report_daily);
        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        readableDb = settings.getReadableDatabase();
        summaryCheck = (CheckBox) findViewById(R.id.chksum);
        openingBalanceCheck = (CheckBox) findViewById(R.id.chkopBal);
        totalView = (TextView) findViewById(R.id.TextViewTotal);
        fromDateField = (EditText) findViewById(R.id.editTextDate);
        toDateField = (EditText) findViewById(R.id.editTextDateTo);
        // The current moment is formatted twice: yyyyMMdd for the query variables and dd-MM-yyyy
        // for the visible fields. Both ends of the range therefore start on today.
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMdd");
        fromDate = dateFormatter.format(new Date());
        toDate = dateFormatter.format(new Date());
        dateFormatter= new SimpleDateFormat("dd-MM-yyyy");
        fromDateField.setText(dateFormatter.format(new Date()));
        toDateField.setText(dateFormatter.format(new Date()));
        // TYPE_NULL keeps the soft keyboard from opening, so dates are entered only through the
        // picker that the click listener opens.
        fromDateField.setInputType(InputType.TYPE_NULL);
        fromDateField.requestFocus();
        totalView.setText("");
        currencyCode = settings.getOrCreateSetting("currency_name", "", "Currency  short Name", "String", 502,0);
        printerName = settings.getOrCreateSetting("BT_PrinterSales", " ", "Bluetooth Printer Name-Sales(as seen in bluetooth settings)", "String",115,0);

        // The value is upper-cased once here, so the GST/VAT comparisons in the task match
        // whatever case is stored. taxAdded on the next line is true only for the exact text True.
        taxSystem = settings.getOrCreateSetting("Tax_System", "OFF", "TAX System : GST / VAT / OFF", "String" ,126,0).toUpperCase();
        taxAdded = settings.getOrCreateSetting("Tax_Addition", "False", "TAX to be added extra to price", "Boolean",127,0).equals("True");

        generateButton = (Button) findViewById(R.id.buttongenerate);
        pdfButton = (Button) findViewById(R.id.buttonpdf);
        shareButton = (Button) findViewById(R.id.buttonshare);
        gmailButton = (Button) findViewById(R.id.buttongmail);
        btPrintButton = (Button) findViewById(R.id.buttonbtprint);

        // The output buttons start hidden. Only onPostExecute shows them, so PDF, share and print
        // cannot run in this screen before a generation has completed.
        shareButton.setVisibility(View.INVISIBLE);
        pdfButton.setVisibility(View.INVISIBLE);
        gmailButton.setVisibility(View.INVISIBLE);
        btPrintButton.setVisibility(View.INVISIBLE);
        generateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // Each click starts a fresh task. Because the task drops and recreates the scratch
               // table, the rows of any earlier run are discarded.
               new GenerateReportTask().execute();
            }
        });

        pdfButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // PdfDocument, which buildPdf relies on, exists only from API 19. Older systems
                // get a toast and no file is built.
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
                    Toast.makeText(ReportDaily.this, "PDF Creation requires OS version of 4.4 or higher",Toast.LENGTH_LONG).show();
                    return;
                }
                // buildPdf renders the scratch table, writes the file and returns its path, which
                // the helper then opens for viewing.
                utils.viewPdf(buildPdf(), ReportDaily.this);
            }
        });

        shareButton = (Button) findViewById(R.id.buttonshare);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
                    Toast.makeText(ReportDaily.this, "PDF Creation requires OS version of 4.4 or higher",Toast.LENGTH_LONG).show();
                    return;
                }
                // A new PDF is rendered on every press, so the shared file reflects the table as
                // it is now.
                utils.sharePdf(buildPdf(), ReportDaily.this);
            }
        });

        gmailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
                    Toast.makeText(ReportDaily.this, "PDF Creation requires OS version of 4.4 or higher", Toast.LENGTH_LONG).show();
                    return;
                }

                // A PDF is built first, then handed to shareEmail by path. shareEmail does nothing
                // if the file is absent.
                shareEmail(buildPdf());
            }
        });
        // The email button is taken out of the layout here. onPostExecute shows only the PDF,
        // share and print buttons, so this one stays gone.
        gmailButton.setVisibility(View.GONE);
        btPrintButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                printBluetooth();
            }
        });
        generateButton.requestFocus();

        fromDateField.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The picker always opens on today's date, not on the date already chosen in the
                // field.
                Calendar newCalendar = Calendar.getInstance();
                int year = newCalendar.get(Calendar.YEAR);
                int month = newCalendar.get(Calendar.MONTH);
                int day = newCalendar.get(Calendar.DAY_OF_MONTH);

                DatePickerDialog datePickerDialog = new DatePickerDialog(ReportDaily.this, new DatePickerDialog.OnDateSetListener() {

                    // monthOfYear is zero-based, so 1 is added before padding. For example, day 5
                    // with monthOfYear 2 gives "05" and "03", so fromDate becomes the four-digit
                    // year followed by "0305" and the field shows 05-03 and the year.
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        DecimalFormat formatter = new DecimalFormat("00");
                        String  day = formatter.format(dayOfMonth);
                        String month = formatter.format(monthOfYear+1);
                        formatter = new DecimalFormat("0000");
                        String year2 = formatter.format(year);
                        fromDate= year2+month+day;
                        fromDateField.setText(day +"-"+month+"-"+year2);
                        // The chosen range no longer matches the generated table, so the output
                        // buttons are hidden until the report is generated again.
                        shareButton.setVisibility(View.INVISIBLE);
                        pdfButton.setVisibility(View.INVISIBLE);
                        gmailButton.setVisibility(View.INVISIBLE);
                        btPrintButton.setVisibility(View.INVISIBLE);
                    }

                }, year, month, day);
                datePickerDialog.setTitle("Select date From");
                datePickerDialog.show();
            }
        });
        // summaryMode is taken from the checkbox's initial state before the listener is attached,
        // so it is right even if the box is never touched.
        summaryMode = summaryCheck.isChecked();
        summaryCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                // Switching modes changes both the queries and the row layout, so the output
                // buttons are hidden until the next generation.
                summaryMode = b;
                shareButton.setVisibility(View.INVISIBLE);
                pdfButton.setVisibility(View.INVISIBLE);
                gmailButton.setVisibility(View.INVISIBLE);
                btPrintButton.setVisibility(View.INVISIBLE);
            }
        });
        // The opening-balance row is added only during generation, so toggling this box only hides
        // the outputs and forces a regeneration.
        openingBalanceCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                shareButton.setVisibility(View.INVISIBLE);
                pdfButton.setVisibility(View.INVISIBLE);
                gmailButton.setVisibility(View.INVISIBLE);
                btPrintButton.setVisibility(View.INVISIBLE);
            }
        });
        toDateField.setInputType(InputType.TYPE_NULL);
        toDateField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Calendar newCalendar = Calendar.getInstance();
                int year = newCalendar.get(Calendar.YEAR);
                int month = newCalendar.get(Calendar.MONTH);
                int day = newCalendar.get(Calendar.DAY_OF_MONTH);

                DatePickerDialog datePickerDialog = new DatePickerDialog(ReportDaily.this, new DatePickerDialog.OnDateSetListener() {

                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        DecimalFormat formatter = new DecimalFormat("00");
                        String  day = formatter.format(dayOfMonth);
                        String month = formatter.format(monthOfYear+1);
                        formatter = new DecimalFormat("0000");
                        String year2 = formatter.format(year);
                        // Same padding as the from-date picker, so toDate stays comparable as a
                        // number with fromDate and with the stored dates.
                        toDate= year2+month+day;
                        toDateField.setText(day +"-"+month+"-"+year2);
                        shareButton.setVisibility(View.INVISIBLE);
                        pdfButton.setVisibility(View.INVISIBLE);
                        gmailButton.setVisibility(View.INVISIBLE);
                        btPrintButton.setVisibility(View.INVISIBLE);
                    }

                }, year, month, day);
                datePickerDialog.setTitle("Select date To");
                datePickerDialog.show();
            }
        });
        String web_co_id = settings.getOrCreateSetting("web_co_id", "0", " web_co_id", "String",507,0).trim();
        if(web_co_id.equals("52")) { // This company may only view the current date report
            toDateField.setEnabled(false);
            fromDateField.setEnabled(false);
        }
    }

    /**
     * Runs generation off the UI thread. onPreExecute checks the range and shows the progress
     * dialog, doInBackground fills the scratch table, and onPostExecute shows the output buttons
     * and dismisses the dialog.
     */
    private class GenerateReportTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            BigDecimal opBalance = BigDecimal.ZERO;

            summaryModeSaved = summaryMode;
            SQLiteDatabase db = tempDb.getWritableDatabase();
            // Dropping the table first clears the previous run. The create then defines the
            // columns that both renderers read by name: TRANS_DATE, TRANS_TYPE, PAYMODE_STR,
            // DESCRIPTION, TOTAL and PAY_MODE.
            db.execSQL("DROP TABLE IF EXISTS " +tableName);
            db.execSQL("Create table IF NOT EXISTS "+ tableName +"  ( _id INTEGER PRIMARY KEY AUTOINCREMENT,"
                            + "TRANS_DATE LONG,TRANS_TYPE TEXT(15),PAYMODE_STR TEXT(10),DESCRIPTION TEXT(50),TOTAL DECIMAL(10,3), PAY_MODE TINYINT)");

            // When the box is ticked, one cash-mode row labelled OP.Balance and dated fromDate is
            // inserted with a zero total. Because its PAY_MODE is 0 it goes through the cash
            // totals, where it adds nothing.
            if(openingBalanceCheck.isChecked()) {
                Long.parseLong(fromDate);
                opBalance = BigDecimal.ZERO;
                ContentValues values = new ContentValues();
                values.put("TRANS_TYPE", "OP.Balance");
                values.put("PAYMODE_STR", "Cash");
                values.put("DESCRIPTION", "");
                values.put("TOTAL", opBalance.toString());
                values.put("PAY_MODE", "0");
                values.put("TRANS_DATE", fromDate);
                db.insert(tableName, null, values);
            }

            // Summary mode: each query groups by date and mode, so the table receives one row per
            // day and payment mode for each source, with no description.
            if(summaryMode) {
                // The line total is AMOUNT less DISC_AMT, plus SGST_AMT and CGST_AMT for GST or
                // TAX_AMT for VAT when taxAdded is set. The else binds to the inner tax-system
                // test, so if taxAdded is false or the system is neither, the plain query stays.
                queryText = "select BILL_DATE , sum(AMOUNT-DISC_AMT) AS TOTAL,sum(CASH_TEND) as CASH_TEND ,SALE_MODE from sales ";
                if (taxAdded)
                    if (taxSystem.toUpperCase().equals("GST"))
                        queryText = "select BILL_DATE , sum(AMOUNT-DISC_AMT+SGST_AMT+CGST_AMT) AS TOTAL,sum(CASH_TEND) as CASH_TEND,SALE_MODE from sales ";
                    else if (taxSystem.toUpperCase().equals("VAT"))
                        queryText = "select BILL_DATE , sum(AMOUNT-DISC_AMT+TAX_AMT) AS TOTAL,sum(CASH_TEND) as CASH_TEND,SALE_MODE from sales ";
                // BETWEEN includes both ends, so a one-day range with equal from and to dates
                // returns that day's rows.
                queryText += " where bill_date between " + fromDate + " and " + toDate;
                queryText += " GROUP BY BILL_DATE, SALE_MODE";
                Cursor salesCursor = readableDb.rawQuery(queryText, null);
                // SALE_MODE indexes these labels directly: 0 Cash, 1 Credit, 2 Card, 3 Other. A
                // stored mode outside 0 to 3 would throw inside the task.
                String[] paymentModeStrings = {"Cash", "Credit", "Card", "Other"};
                if (salesCursor != null && salesCursor.moveToFirst()) {
                    do {
                        ContentValues values = new ContentValues();
                        values.put("TRANS_TYPE", "Sales");
                        values.put("PAYMODE_STR", paymentModeStrings[salesCursor.getInt(salesCursor.getColumnIndex("SALE_MODE"))]);
                        String totString = salesCursor.getString(salesCursor.getColumnIndex("TOTAL"));
                        // For credit sales (mode 1) the cash tendered is taken off the total,
                        // leaving the amount still owed. For example, a credit total of 500 with
                        // CASH_TEND 200 is stored as a Sales-Credit row of 300.
                        if (salesCursor.getString(salesCursor.getColumnIndex("SALE_MODE")).equals("1"))
                            totString = utils.toBigDecimal(totString).subtract(utils.toBigDecimal(salesCursor.getString(salesCursor.getColumnIndex("CASH_TEND")))).toString();
                        values.put("TOTAL", totString);
                        values.put("PAY_MODE", salesCursor.getString(salesCursor.getColumnIndex("SALE_MODE")));
                        values.put("TRANS_DATE", salesCursor.getString(salesCursor.getColumnIndex("BILL_DATE")));
                        db.insert(tableName, null, values);

                        // A credit sale with cash tendered above zero gets a second row for that
                        // cash. In the 500/200 example this is a Sales-Partpay row of 200 with
                        // PAY_MODE 0, so the renderers count it as cash in.
                        totString = salesCursor.getString(salesCursor.getColumnIndex("CASH_TEND"));
                        if (utils.toBigDecimal(totString).compareTo(BigDecimal.ZERO)>0 && salesCursor.getString(salesCursor.getColumnIndex("SALE_MODE")).equals("1")) {
                            values = new ContentValues();
                            values.put("TRANS_TYPE", "Sales-Partpay");
                            values.put("PAYMODE_STR", paymentModeStrings[0]);
                            values.put("TOTAL", salesCursor.getString(salesCursor.getColumnIndex("CASH_TEND")));
                            values.put("PAY_MODE", 0);
                            values.put("TRANS_DATE", salesCursor.getString(salesCursor.getColumnIndex("BILL_DATE")));
                            db.insert(tableName, null, values);
                        }
                    } while (salesCursor.moveToNext());
                }
                salesCursor.close();

                // Returns use the same total formula and tax rules as sales, grouped the same way,
                // but there is no cash-tendered split.
                queryText = "select BILL_DATE , sum(AMOUNT-DISC_AMT) AS TOTAL,SALE_MODE from sales_ret ";
                if (taxAdded)
                    if (taxSystem.toUpperCase().equals("GST"))
                        queryText = "select BILL_DATE , sum(AMOUNT-DISC_AMT+SGST_AMT+CGST_AMT) AS TOTAL,SALE_MODE from sales_ret ";
                    else if (taxSystem.toUpperCase().equals("VAT"))
                        queryText = "select BILL_DATE , sum(AMOUNT-DISC_AMT+TAX_AMT) AS TOTAL,SALE_MODE from sales_ret ";
                queryText += " where bill_date between " + fromDate + " and " + toDate;
                queryText += " GROUP BY BILL_DATE ,SALE_MODE";
                Cursor salesRetCursor = readableDb.rawQuery(queryText, null);
                if (salesRetCursor != null && salesRetCursor.moveToFirst()) {
                    do {
                        ContentValues values = new ContentValues();
                        values.put("TRANS_TYPE", "S.Ret/Cancel");
                        values.put("PAYMODE_STR", paymentModeStrings[salesRetCursor.getInt(salesRetCursor.getColumnIndex("SALE_MODE"))]);
                        // Returns are stored negated by prefixing a minus sign to the text total.
                        // A cash return of 150 becomes -150, so the renderers add it to Cash OUT.
                        values.put("TOTAL", "-" + salesRetCursor.getString(salesRetCursor.getColumnIndex("TOTAL")));
                        values.put("PAY_MODE", salesRetCursor.getString(salesRetCursor.getColumnIndex("SALE_MODE")));
                        values.put("TRANS_DATE", salesRetCursor.getString(salesRetCursor.getColumnIndex("BILL_DATE")));
                        db.insert(tableName, null, values);
                    } while (salesRetCursor.moveToNext());
                }
                salesRetCursor.close();

                // Receipts and payments use their own label set, in which mode 1 means Cheque
                // rather than Credit.
                paymentModeStrings = new String[]{"Cash", "Cheque", "Card", "Other"};
                queryText = "select TRANS_DATE , sum(AMOUNT) AS TOTAL,PAY_MODE from Receipt_payment ";
                // LIKE with no wildcards matches the whole text REC, and SQLite's LIKE ignores
                // ASCII case. Receipts keep their positive totals.
                queryText += " where  VCHR_TYPE like 'REC' and  trans_date between " + fromDate + " and " + toDate;
                queryText += " GROUP BY TRANS_DATE ,PAY_MODE";
                Cursor receiptCursor = readableDb.rawQuery(queryText, null);
                if (receiptCursor != null && receiptCursor.moveToFirst()) {
                    do {
                        ContentValues values = new ContentValues();
                        values.put("TRANS_TYPE", "Receipts");
                        values.put("PAYMODE_STR", paymentModeStrings[receiptCursor.getInt(receiptCursor.getColumnIndex("PAY_MODE"))]);
                        values.put("TOTAL", receiptCursor.getString(receiptCursor.getColumnIndex("TOTAL")));
                        values.put("PAY_MODE", receiptCursor.getString(receiptCursor.getColumnIndex("PAY_MODE")));
                        values.put("TRANS_DATE", receiptCursor.getString(receiptCursor.getColumnIndex("TRANS_DATE")));
                        db.insert(tableName, null, values);
                    } while (receiptCursor.moveToNext());
                }
                receiptCursor.close();

                queryText = "select  TRANS_DATE ,sum(AMOUNT) AS TOTAL,PAY_MODE from Receipt_payment ";
                // Payments come from the same table, filtered on PAY, and are stored negated on
                // the next lines so that cash payments reduce the balance.
                queryText += " where  VCHR_TYPE like 'PAY' and  trans_date between " + fromDate + " and " + toDate;
                queryText += " GROUP BY TRANS_DATE ,PAY_MODE";
                Cursor paymentCursor = readableDb.rawQuery(queryText, null);
                if (paymentCursor != null && paymentCursor.moveToFirst()) {
                    do {
                        ContentValues values = new ContentValues();
                        values.put("TRANS_TYPE", "Payments");
                        values.put("PAYMODE_STR", paymentModeStrings[paymentCursor.getInt(paymentCursor.getColumnIndex("PAY_MODE"))]);
                        values.put("TOTAL", "-" + paymentCursor.getString(paymentCursor.getColumnIndex("TOTAL")));
                        values.put("PAY_MODE", paymentCursor.getString(paymentCursor.getColumnIndex("PAY_MODE")));
                        values.put("TRANS_DATE", paymentCursor.getString(paymentCursor.getColumnIndex("TRANS_DATE")));
                        db.insert(tableName, null, values);
                    } while (paymentCursor.moveToNext());
                }
                paymentCursor.close();
            }
            else {
                    // Detail mode: one row per voucher. select * brings in BILL_NO and CUST_NAME
                    // for the description, and the extra columns carry the computed total and
                    // CASH_TEND. The tax rules match the summary queries.
                    queryText = "select  * , AMOUNT-DISC_AMT AS TOTAL ,CASH_TEND from sales ";
                    if (taxAdded)
                        if (taxSystem.toUpperCase().equals("GST"))
                            queryText = "select *, AMOUNT-DISC_AMT+SGST_AMT+CGST_AMT AS TOTAL,CASH_TEND  from sales ";
                        else if (taxSystem.toUpperCase().equals("VAT"))
                            queryText = "select *, AMOUNT-DISC_AMT+TAX_AMT AS TOTAL,CASH_TEND  from sales ";

                    queryText += " where bill_date between " + fromDate + " and " + toDate;
                    queryText += " order by bill_date,_id";
                    Cursor salesCursor = readableDb.rawQuery(queryText, null);
                String[] paymentModeStrings = {"Cash", "Credit", "Card", "Other"};
                if (salesCursor != null && salesCursor.moveToFirst()) {
                    do {
                        ContentValues values = new ContentValues();
                        values.put("TRANS_TYPE", "Sales");
                        values.put("PAYMODE_STR", paymentModeStrings[salesCursor.getInt(salesCursor.getColumnIndex("SALE_MODE"))]);
                        // The description is the bill number and customer name joined by a hyphen.
                        // The renderers decide whether it fits on the main line or goes on a line
                        // of its own.
                        values.put("DESCRIPTION", salesCursor.getString(salesCursor.getColumnIndex("BILL_NO")) + "-" + salesCursor.getString(salesCursor.getColumnIndex("CUST_NAME")));
                        String totString = salesCursor.getString(salesCursor.getColumnIndex("TOTAL"));
                        // The same credit split as in summary mode, applied per bill. The owed
                        // part goes into this row, and any cash tendered becomes a Sales-Partpay
                        // cash row below.
                        if (salesCursor.getString(salesCursor.getColumnIndex("SALE_MODE")).equals("1"))
                            totString = utils.toBigDecimal(totString).subtract(utils.toBigDecimal(salesCursor.getString(salesCursor.getColumnIndex("CASH_TEND")))).toString();
                        values.put("TOTAL", totString);
                        values.put("PAY_MODE", salesCursor.getString(salesCursor.getColumnIndex("SALE_MODE")));
                        values.put("TRANS_DATE", salesCursor.getString(salesCursor.getColumnIndex("BILL_DATE")));
                        db.insert(tableName, null, values);

                        totString = salesCursor.getString(salesCursor.getColumnIndex("CASH_TEND"));
                        if (utils.toBigDecimal(totString).compareTo(BigDecimal.ZERO)>0 && salesCursor.getString(salesCursor.getColumnIndex("SALE_MODE")).equals("1")) {
                            values = new ContentValues();
                            values.put("TRANS_TYPE", "Sales-Partpay");
                            values.put("PAYMODE_STR", paymentModeStrings[0]);
                            values.put("DESCRIPTION", salesCursor.getString(salesCursor.getColumnIndex("BILL_NO")) + "-" + salesCursor.getString(salesCursor.getColumnIndex("CUST_NAME")));
                            values.put("TOTAL", salesCursor.getString(salesCursor.getColumnIndex("CASH_TEND")));
                            values.put("PAY_MODE", 0);
                            values.put("TRANS_DATE", salesCursor.getString(salesCursor.getColumnIndex("BILL_DATE")));
                            db.insert(tableName, null, values);
                        }
                   } while (salesCursor.moveToNext());
                }
                salesCursor.close();

                // Per-bill returns, negated like the summary ones. Their order here does not
                // matter, because both renderers re-sort the table by trans_date.
                queryText = "select *, AMOUNT-DISC_AMT AS TOTAL from sales_ret ";
                    if (taxAdded)
                        if (taxSystem.toUpperCase().equals("GST"))
                            queryText = "select *, AMOUNT-DISC_AMT+SGST_AMT+CGST_AMT AS TOTAL from sales_ret ";
                        else if (taxSystem.toUpperCase().equals("VAT"))
                            queryText = "select  *, AMOUNT-DISC_AMT+TAX_AMT AS TOTAL from sales_ret ";
                    queryText += " where bill_date between " + fromDate + " and " + toDate;
                    Cursor salesRetCursor = readableDb.rawQuery(queryText, null);
                if (salesRetCursor != null && salesRetCursor.moveToFirst()) {
                    do {
                        ContentValues values = new ContentValues();
                        values.put("TRANS_TYPE", "S.Ret/Cancel");
                        values.put("PAYMODE_STR", paymentModeStrings[salesRetCursor.getInt(salesRetCursor.getColumnIndex("SALE_MODE"))]);
                        values.put("DESCRIPTION", salesRetCursor.getString(salesRetCursor.getColumnIndex("BILL_NO")) + "-" + salesRetCursor.getString(salesRetCursor.getColumnIndex("CUST_NAME")));
                        values.put("TOTAL", "-" + salesRetCursor.getString(salesRetCursor.getColumnIndex("TOTAL")));
                        values.put("PAY_MODE", salesRetCursor.getString(salesRetCursor.getColumnIndex("SALE_MODE")));
                        values.put("TRANS_DATE", salesRetCursor.getString(salesRetCursor.getColumnIndex("BILL_DATE")));
                        db.insert(tableName, null, values);
                    } while (salesRetCursor.moveToNext());
                }
                salesRetCursor.close();

                queryText = "select *, AMOUNT AS TOTAL  from Receipt_payment ";
                queryText += " where  VCHR_TYPE like 'REC' and  trans_date between " + fromDate + " and " + toDate;
                Cursor receiptCursor = readableDb.rawQuery(queryText, null);
                if (receiptCursor != null && receiptCursor.moveToFirst()) {
                    do {
                        ContentValues values = new ContentValues();
                        values.put("TRANS_TYPE", "Receipts");
                        values.put("PAYMODE_STR", paymentModeStrings[receiptCursor.getInt(receiptCursor.getColumnIndex("PAY_MODE"))]);
                        // Receipt descriptions use the voucher number and party name instead of
                        // bill and customer.
                        values.put("DESCRIPTION", receiptCursor.getString(receiptCursor.getColumnIndex("VCHR_NO")) + "-" + receiptCursor.getString(receiptCursor.getColumnIndex("PARTY_NAME")));
                        values.put("TOTAL", receiptCursor.getString(receiptCursor.getColumnIndex("TOTAL")));
                        values.put("PAY_MODE", receiptCursor.getString(receiptCursor.getColumnIndex("PAY_MODE")));
                        values.put("TRANS_DATE", receiptCursor.getString(receiptCursor.getColumnIndex("TRANS_DATE")));
                        db.insert(tableName, null, values);
                    } while (receiptCursor.moveToNext());
                }
                receiptCursor.close();

                queryText = "select *, AMOUNT AS TOTAL  from Receipt_payment ";
                queryText += " where  VCHR_TYPE like 'PAY' and  trans_date between " + fromDate + " and " + toDate;
                queryText += " order by trans_date,_id";
                Cursor paymentCursor = readableDb.rawQuery(queryText, null);
                if (paymentCursor != null && paymentCursor.moveToFirst()) {
                    do {
                        ContentValues values = new ContentValues();
                        values.put("TRANS_TYPE", "Payments");
                        values.put("PAYMODE_STR", paymentModeStrings[paymentCursor.getInt(paymentCursor.getColumnIndex("PAY_MODE"))]);
                        values.put("DESCRIPTION", paymentCursor.getString(paymentCursor.getColumnIndex("VCHR_NO")) + "-" + paymentCursor.getString(paymentCursor.getColumnIndex("PARTY_NAME")));
                        values.put("TOTAL", "-" + paymentCursor.getString(paymentCursor.getColumnIndex("TOTAL")));
                        values.put("PAY_MODE", paymentCursor.getString(paymentCursor.getColumnIndex("PAY_MODE")));
                        values.put("TRANS_DATE", paymentCursor.getString(paymentCursor.getColumnIndex("TRANS_DATE")));
                        db.insert(tableName, null, values);
                    } while (paymentCursor.moveToNext());
                }
                paymentCursor.close();
            }
            return tableName;
        }

        @Override
        protected void onPostExecute(String result) {
            // The task finished without cancellation, so the scratch table matches the current
            // inputs and the PDF, share and print buttons are shown.
            pdfButton.setVisibility(View.VISIBLE);
            shareButton.setVisibility(View.VISIBLE);
            btPrintButton.setVisibility(View.VISIBLE);
            progressDialog.dismiss();
        }

        @Override
        protected void onPreExecute() {
            // yyyyMMdd digit order makes numeric comparison follow calendar order, so a larger
            // fromDate means the range is reversed.
            if(Long.parseLong(fromDate) > Long.parseLong(toDate)) {
                Toast.makeText(ReportDaily.this, "Please check given dates", Toast.LENGTH_LONG).show();
                // Stop the task so no report is built and no dialog is dismissed
                cancel(false);
                return;
            }
            // This dialog is dismissed in onPostExecute once the table has been filled.
            progressDialog = ProgressDialog.show(ReportDaily.this, "", "Preparing..., please wait");
        }

        @Override
        protected void onProgressUpdate(Void... values) {}
    }

    /**
     * Connects to the printer, sends a header, then one line per scratch row and the cash totals,
     * and finally closes the connection. It returns false if connecting fails, or if anything
     * throws while printing; in that case it closes what is open and shows the error.
     */
    private Boolean printBluetooth() {
        if (!connectPrinter()) {
            Toast.makeText(this, "Check your setting for Bluetooth printer name for Sales and make sure the printer is on and paired", Toast.LENGTH_LONG).show();
            return false;
        }

        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            // Both arrays begin as the ESC/POS select-print-mode command with mode byte 0. Writing
            // PrintHeader after a bold section returns the printer to normal text.
            byte[] PrintHeader = {(byte) 0x1B, 0x21, 0x00};
            byte[] PrintHeaderBold = {(byte) 0x1B, 0x21, 0x00};
            btOut.write(PrintHeader);  // Set printer to Normal Mode

            PrintHeaderBold[2] |= 0x08;     // Set printer to Bold


            db = tempDb.getWritableDatabase();
            // Ordering by trans_date groups rows by day, which the date headings below depend on.
            cursor = db.rawQuery("Select * from " + tableName + " order by trans_date", null);
            BigDecimal totalCashIn = BigDecimal.ZERO;
            BigDecimal totalCashOut = BigDecimal.ZERO;

            // The invoice company name is preferred. The general company name is read only when
            // the invoice name is empty.
            String companyName = settings.getOrCreateSetting("Company_Name_Inv", "", "Company Name in Invoice", "String", 105, 0);
            if(companyName.isEmpty())
                companyName = settings.getOrCreateSetting("Company_Name", "", "Company Name", "String", 100, 0);

            String strAddress = settings.getOrCreateSetting("Company_Add", "", "Company Address", "String", 101, 0);

            String btCols="";
            btCols =  settings.getOrCreateSetting("BT_PrintColSales", "32", "Printable Characters-2 in=32, 3 in = 48(BT Printer Sales) ","String",116,0);
            // An empty or null value falls back to 32. The width is then clamped to 32 to 48, so
            // 20 becomes 32 and 60 becomes 48. Text that is not a number throws and ends up in the
            // catch toast.
            int numCols = Integer.parseInt(btCols == null  || btCols.isEmpty() ? "32" : btCols);
            if(numCols < 32)
                numCols = 32;
            if(numCols > 48)
                numCols = 48;

            String toPrint = companyName + "\n";
            btOut.write(PrintHeader);
            btOut.write(PrintHeaderBold);
            btOut.write(toPrint.getBytes());
            btOut.write(PrintHeader);

            toPrint =  strAddress  + "\n";
            // The address line is sent only if it contains something besides whitespace.
            if(!toPrint.trim().isEmpty())
                btOut.write(toPrint.getBytes());

            String reportHeader = "Day Report:" + fromDateField.getText().toString() + "-" + toDateField.getText().toString();
            toPrint = reportHeader  + "\n";
            btOut.write(PrintHeader);
            btOut.write(toPrint.getBytes());
            btOut.write(PrintHeader);

            toPrint = utils.repeat("-",numCols);
            btOut.write(toPrint.getBytes());

            // The summary line is a 3-character row number, descLen characters of text, a space
            // and a 9-character amount, which adds up to numCols. At 32 columns descLen is 19.
            int  descLen = numCols-13;
            if (cursor != null && cursor.getCount() > 0 ) {
                cursor.moveToFirst();
                int rowCount = 0;
                String prevDate = "";
                String transDateString = "";
                int printCounter = 0;
                do {
                    rowCount++;
                    printCounter++;
                    String total = cursor.getString(cursor.getColumnIndexOrThrow("TOTAL"));
                    String description = cursor.getString(cursor.getColumnIndexOrThrow("DESCRIPTION"));
                    String payModeString = cursor.getString(cursor.getColumnIndexOrThrow("PAYMODE_STR"));
                    int payMode  = cursor.getInt(cursor.getColumnIndexOrThrow("PAY_MODE"));
                    String transType = cursor.getString(cursor.getColumnIndexOrThrow("TRANS_TYPE"));
                    BigDecimal amount = utils.toBigDecimal(total);
                    String amtString = utils.formatAmountGrouped(utils.toBigDecimal(total), currencyCode);
                    // Only cash rows (PAY_MODE 0) enter the totals. The else belongs to the inner
                    // test, so positive amounts go to totalCashIn, and negative or zero amounts go
                    // to totalCashOut, where zero changes nothing.
                    if (payMode == 0)
                        if (amount.compareTo(BigDecimal.ZERO) > 0)
                            totalCashIn = totalCashIn.add(amount);
                        else
                            totalCashOut = totalCashOut.add(amount);

                    if(summaryMode) {
                        Long transDate = cursor.getLong(cursor.getColumnIndexOrThrow("TRANS_DATE"));
                        transDateString = utils.formatLongDate(transDate);
                        // A date heading is printed only when the date changes from the previous
                        // row, so each day appears once because of the ordered query.
                        if(!prevDate.equals(transDateString)) {
                            toPrint = transDateString  +"\n";
                            prevDate = transDateString;
                            btOut.write(toPrint.getBytes());
                        }
                        // The row number is right-aligned in 3 characters, so row 7 prints as two
                        // spaces and 7. From row 1000 no padding is added and the line grows by
                        // one character.
                        int i = 3 - Integer.toString(rowCount).length();
                        String rowNumber = (i > 0 ? utils.repeat(" ", i) : "") + Integer.toString(rowCount);

                        // The leading space counts inside descLen, separating the text from the
                        // row number. Longer text is cut at descLen and shorter text is padded to
                        // it.
                        String descText = " " + transType + "-" + payModeString;
                        // Print description
                        if (descText.length() > descLen) {
                            descText = descText.substring(0, descLen);
                        }

                        i = descLen - descText.length();
                        if (i > 0)
                            descText += utils.repeat(" ", i);

                        // The trimmed amount is right-aligned in 9 characters. Longer amounts are
                        // not cut, so they push the line past numCols.
                        toPrint = rowNumber + descText + " ";
                        i = amtString.trim().length();
                        i = 9 - i;
                        amtString = amtString.trim();
                        if (i > 0)
                            toPrint +=  utils.repeat(" ", i ) + amtString;
                        else
                            toPrint += amtString;

                        toPrint +=  "\n";
                        btOut.write(toPrint.getBytes());
                    }
                    else {
                        Long transDate = cursor.getLong(cursor.getColumnIndexOrThrow("TRANS_DATE"));
                        transDateString = utils.formatLongDate(transDate);
                        if(!prevDate.equals(transDateString)) {
                            toPrint =transDateString  +"\n";
                            prevDate = transDateString;
                            btOut.write(toPrint.getBytes());
                        }
                        // In detail mode a description shorter than numCols-26 characters (6 at 32
                        // columns, 22 at 48) is joined to the mode after a # sign and not printed
                        // separately. Longer ones get their own line below the row.
                        if (description.length() < numCols-26) {
                            payModeString += "#" + description;
                            description = "";
                        }

                        int i = 3 - Integer.toString(rowCount).length();
                        String rowNumber = (i > 0 ? utils.repeat(" ", i) : "") + Integer.toString(rowCount);

                        String descText = transType + "-" + payModeString;
                        // Print description
                        if (descText.length() > descLen) {
                            descText = descText.substring(0, descLen);
                        }

                        i = descLen - descText.length();
                        if (i > 0)
                            descText += utils.repeat(" ", i);

                        // The detail line is row number, space, descLen characters of text and an
                        // 8-character amount, which is one character less than numCols.
                        toPrint = rowNumber + " " + descText;
                        i = amtString.trim().length();
                        i = 8 - i;
                        amtString = amtString.trim();
                        if (i > 0)
                            toPrint +=  utils.repeat(" ", i ) + amtString;
                        else
                            toPrint += amtString;

                        toPrint +=  "\n";
                        btOut.write(toPrint.getBytes());
                        // The separate description line is printed in full, without truncation or
                        // padding.
                        if (!description.trim().isEmpty()) {
                            toPrint = description + "\n";   // Description
                            btOut.write(toPrint.getBytes());
                        }
                    }

                    // printCounter is reset after each flush, so the stream is flushed after every
                    // 11 rows.
                    if(printCounter > 10) {
                        btOut.flush();
                        printCounter=0;
                    }
                } while (cursor.moveToNext());

                // Print total
                toPrint = utils.repeat("-", numCols);
                btOut.write(toPrint.getBytes());
                // The totals are printed in bold, and no normal-mode command follows before the
                // closing rule and blank lines.
                btOut.write(PrintHeaderBold);

                toPrint = "Total Cash IN  : " +  utils.formatAmountGrouped(totalCashIn, currencyCode) + "\n";
                btOut.write(toPrint.getBytes());
                toPrint = "Total Cash OUT : " +  utils.formatAmountGrouped(totalCashOut, currencyCode) + "\n";
                btOut.write(toPrint.getBytes());
                // Cash-out amounts are already negative, so adding them gives the balance. For
                // example, 1000 in and -300 out print a balance of 700.
                toPrint = "Balance Cash   : " +  utils.formatAmountGrouped(totalCashIn.add(totalCashOut), currencyCode) + "\n";
                btOut.write(toPrint.getBytes());
            }

            // The closing rule is printed even when the table has no rows. In that case no totals
            // are printed.
            toPrint = utils.repeat("-", numCols);
            btOut.write(toPrint.getBytes());

            cursor.close();
            db.close();
            btOut.write(new String("\n").getBytes());
            btOut.write(" \n".getBytes());
            btOut.write(" \n".getBytes());            // Feed blank lines
            btOut.write(" \n".getBytes());

            btOut.flush();
            // Waits one second after the final flush before the stream and socket are closed.
            SystemClock.sleep(1000);
            btOut.close();
            btSocket.close();
        } catch (Exception ex) {
            // On any failure, whatever is still open is closed, the close errors are ignored, and
            // the exception text is shown.
            if (cursor != null && !cursor.isClosed())
                cursor.close();
            if (db != null && db.isOpen())
                db.close();
            try { if (btOut != null) btOut.close(); } catch (IOException e) {}
            try { if (btSocket != null) btSocket.close(); } catch (IOException e) {}
            Toast.makeText(this, ex.toString() + "\nException BTPrint \n", Toast.LENGTH_LONG).show();
            return false;
        }

        return true;
    }

    /**
     * Draws the scratch table onto portrait pages 325 by 842 points wide and tall, writes them to
     * ReportDaily.pdf in the helper's storage directory, and returns that path. The path is
     * returned even when writing the file failed.
     */
    private String buildPdf() {
        BigDecimal amount;
        SQLiteDatabase db = tempDb.getWritableDatabase();
        Cursor cursor = db.rawQuery("Select * from " + tableName + " order by trans_date", null);

        PdfDocument pdfDocument = new PdfDocument();
        PdfDocument.PageInfo pageInfo;
        Canvas myCanvas;
        Paint myPaint = new Paint();
        PdfDocument.Page myPage;
        Boolean newPage = true;
        BigDecimal totalCashIn = BigDecimal.ZERO;
        BigDecimal totalCashOut = BigDecimal.ZERO;
        int itemCount = 0;
        // The company name is drawn only at the top of the first page, above where the per-page
        // header begins.
        String companyName = settings.getOrCreateSetting("Company_Name", "", "Company Name", "String", 105, 0);
        pageInfo = new PdfDocument.PageInfo.Builder(325, 842, 1).create();
        myPage = pdfDocument.startPage(pageInfo);
        myCanvas = myPage.getCanvas();
        myPaint.setColor(Color.BLACK);
        myPaint.setTextSize(10);
        myCanvas.drawText(companyName,25,40,myPaint);
        myPaint.setTextSize(10);
        myPaint.setTextSize(8);
        // Fixed x positions for the row number, date, transaction type and mode columns. Amounts
        // are right-aligned so that they end at amountCol, and the rule lines span from startX to
        // amountCol.
        int startY=60,startX =25, dateCol=55,voucherCol = 115, descCol=175, amountCol=300;
        String reportHeader = "Daily Report : " + fromDateField.getText().toString() +" To "+ toDateField.getText().toString();
        if (cursor != null) {
            int printedCount = 0, count = 0, pageIndex = 1;
            // itemCount is the baseline y of the next line, not a count of items. Rows start at 60
            // on the first page.
            itemCount = startY;
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    // A new page starts before a row when the next line would come within 30
                    // points of the bottom. printedCount grows only when a description line is
                    // drawn, so in summary mode only the height check applies; the first page
                    // holds 49 rows, since rows start at 90 and the break comes once itemCount
                    // passes 812.
                    if (printedCount == 36 || itemCount + 30 > 842) {
                        myCanvas.drawLine(startX, (float) (itemCount), amountCol, itemCount, myPaint);
                        pdfDocument.finishPage(myPage);
                        pageIndex++;
                        newPage = true;
                        pageInfo = new PdfDocument.PageInfo.Builder(325, 842, pageIndex).create();
                        myPage = pdfDocument.startPage(pageInfo);
                        myCanvas = myPage.getCanvas();
                        // Later pages have no company name, so the header starts higher at 40.
                        // Their rows start at 70, giving 50 summary rows per page.
                        itemCount = 40;
                        printedCount = 0;
                    }
                    // The report header and a rule line are drawn at the top of every page, and
                    // together move the first row down by 30 points.
                    if (newPage) {
                        newPage = false;
                        myPaint.setTextSize(10);
                        myCanvas.drawText(reportHeader,startX,itemCount,myPaint);
                        itemCount += 15;
                        myCanvas.drawLine(startX, (float) (itemCount), amountCol, itemCount, myPaint);

                        itemCount += 15;
                        myPaint.setTextSize(8);
                    }
                    count++;
                    String total = cursor.getString(cursor.getColumnIndexOrThrow("TOTAL"));
                    String description = cursor.getString(cursor.getColumnIndexOrThrow("DESCRIPTION"));
                    String payModeString = cursor.getString(cursor.getColumnIndexOrThrow("PAYMODE_STR"));
                    int payMode  = cursor.getInt(cursor.getColumnIndexOrThrow("PAY_MODE"));
                    String transType = cursor.getString(cursor.getColumnIndexOrThrow("TRANS_TYPE"));
                    amount = utils.toBigDecimal(total);
                    String amtString = utils.formatAmountPadded(utils.toBigDecimal(total), currencyCode);
                    // Same cash-only totals as the printout: positive cash amounts go in, negative
                    // or zero ones go out.
                    if (payMode == 0)
                        if (amount.compareTo(BigDecimal.ZERO) > 0)
                            totalCashIn = totalCashIn.add(amount);
                        else
                            totalCashOut = totalCashOut.add(amount);

                    if(summaryMode) {
                        Long transDate = cursor.getLong(cursor.getColumnIndexOrThrow("TRANS_DATE"));
                        String transDateString = utils.formatLongDate(transDate);
                        myCanvas.drawText(Integer.toString(count), startX, itemCount, myPaint);
                        myCanvas.drawText(transDateString,dateCol,itemCount, myPaint);
                        myCanvas.drawText(transType,voucherCol,itemCount, myPaint);
                        myCanvas.drawText(payModeString,descCol,itemCount, myPaint);
                        // Subtracting the measured text width from amountCol right-aligns every
                        // amount against the same edge.
                        myCanvas.drawText(amtString,amountCol - myPaint.measureText(amtString), itemCount, myPaint);
                    }
                    else {
                        Long transDate = cursor.getLong(cursor.getColumnIndexOrThrow("TRANS_DATE"));
                        String transDateString = utils.formatLongDate(transDate);
                        // A description under 7 characters is appended to the mode after a # sign.
                        // Longer descriptions are drawn on an extra line under the date column, 10
                        // points below the row.
                        if(description.length() < 7) {
                            payModeString += "#" + description;
                            description = "";
                        }
                        myCanvas.drawText(Integer.toString(count), startX, itemCount, myPaint);
                        myCanvas.drawText(transDateString,dateCol, itemCount, myPaint);
                        myCanvas.drawText(transType,voucherCol,itemCount, myPaint);
                        myCanvas.drawText(payModeString,descCol,itemCount, myPaint);
                        myCanvas.drawText(amtString,amountCol - myPaint.measureText(amtString), itemCount, myPaint);
                        if (!description.isEmpty()) {
                            itemCount += 10;
                            printedCount += 1;
                            myCanvas.drawText(description,dateCol, itemCount, myPaint);
                        }
                    }
                    // Each row advances 15 points, on top of the 10 points already added for any
                    // description line.
                    itemCount += 15;
                } while (cursor.moveToNext());
            }
            // Print total
            myCanvas.drawLine(startX, (float) (itemCount), amountCol, itemCount, myPaint);
            // The totals block is drawn after the last row on the current page, using the same
            // labels and balance rule as the printout.
            itemCount += 15;
            myPaint.setTextSize(10);
            String strTotal = "Total Cash IN       :    " + utils.formatAmountPadded(totalCashIn, currencyCode);
            myCanvas.drawText(strTotal, startX, itemCount, myPaint);
            itemCount += 15;
            strTotal = "Total Cash OUT  :    " + utils.formatAmountPadded(totalCashOut, currencyCode);
            myCanvas.drawText(strTotal, startX, itemCount, myPaint);
            itemCount += 15;
            strTotal = "Balance Cash      :    " + utils.formatAmountPadded(totalCashIn.add(totalCashOut), currencyCode);
            myCanvas.drawText(strTotal, startX, itemCount, myPaint);
            itemCount += 15;
            myCanvas.drawLine(startX, (float) (itemCount), amountCol, itemCount, myPaint);
        }
        //Finish the page
        pdfDocument.finishPage(myPage);

        // The file name is fixed, so each build replaces the previous report file.
        String filePath = utils.getStorageDir(this).getAbsolutePath() + "/ReportDaily.pdf";

        File file = new File(filePath);
        // Any earlier file is deleted first. Errors from the delete are ignored, and the stream
        // below creates or truncates the file in any case.
        if (file.exists()) {
            try {
                file.delete();
            }
            catch (Exception e) {}
        }
        // The stream is closed by try-with-resources. A write failure is only printed to the log,
        // so callers still receive the path.
        try (FileOutputStream pdfOut = new FileOutputStream(file)) {
            pdfDocument.writeTo(pdfOut);
        } catch (IOException e) {
            e.printStackTrace();
        }
        pdfDocument.close();

        if (cursor != null)
            cursor.close();
        // The scratch database handle is closed after the cursor.
        if(db.isOpen())
            db.close();
        return  filePath;
    }

    /**
     * Finds the paired device whose name matches printerName and opens an RFCOMM socket to it,
     * setting btDevice, btSocket, btOut and btIn. It returns false with a toast when nothing is
     * paired, no name matches, or anything throws.
     */
    private Boolean connectPrinter() {
        String devText = "";
        Boolean printerFound = false;
        try {
            // On hardware with no Bluetooth adapter this returns null, and the call on the next
            // line then throws into the catch, which reports the error.
            btAdapter = BluetoothAdapter.getDefaultAdapter();
            // If Bluetooth is off, the enable request is started and the method continues at once
            // without waiting for the answer, so connecting may fail on this attempt.
            if (!btAdapter.isEnabled()) {
                Intent enableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBluetooth, 0);
            }

            Set<BluetoothDevice> pairedDevices = btAdapter.getBondedDevices();
            if (pairedDevices.size() > 0) {
                for (BluetoothDevice device : pairedDevices) {
                    // The first paired device whose trimmed, upper-cased name equals the setting
                    // is used. With the default setting of a single space, only a device whose
                    // name is blank once trimmed would match.
                    if (device.getName().trim().toUpperCase().equals(printerName.toUpperCase().trim())) {
                        btDevice = device;
                        printerFound = true;
                        break;
                    }
                }
                if (!printerFound) {
                    devText += "Specified Printer not found";
                    Toast.makeText(this, devText, Toast.LENGTH_LONG).show();
                    return false;
                }
            } else {
                devText += "No Devices found";
                Toast.makeText(this, devText, Toast.LENGTH_LONG).show();
                return printerFound;
            }

            // Standard Serial Port Profile UUID
            UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
            btSocket = btDevice.createRfcommSocketToServiceRecord(uuid);
            // Discovery is cancelled before connecting, because an active scan slows down an
            // RFCOMM connection.
            btAdapter.cancelDiscovery();
            // connect blocks until the link is up or fails, and it runs on whichever thread called
            // printBluetooth.
            btSocket.connect();
            btOut = btSocket.getOutputStream();
            btIn = btSocket.getInputStream();

        } catch (Exception ex) {
            // A half-opened socket is closed, and the partial message is shown together with the
            // exception.
            try { if (btSocket != null) btSocket.close(); } catch (IOException e) {}
            Toast.makeText(this, devText + ex.toString() + "\n InitPrinter \n", Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    /**
     * Sends the PDF at filePath through a send intent with the configured recipient and BCC
     * addresses when those are set. Nothing happens if the file does not exist.
     */
    private void shareEmail(String filePath) {
        File file;
        Intent email;
        email = new Intent(Intent.ACTION_SEND);
        file = new File(filePath);
        String EmailAdd = settings.getOrCreateSetting("Report_Email", "", "Report to Email Address", "String", 126,0);
        String EmailBCC = settings.getOrCreateSetting("Report_EmailBCC", "", "Report to Email BCC", "String", 127,0);
        if (file.exists()) {
            email.setType("application/pdf");
            // The intent is limited to this single app package, so only that mail app can handle
            // it from the chooser.
            email.setPackage("com.google.android.gm");
            if(!EmailAdd.isEmpty())
                email.putExtra(Intent.EXTRA_EMAIL, new String[]{EmailAdd});
            if(!EmailBCC.isEmpty())
                email.putExtra(Intent.EXTRA_BCC, new String[]{EmailBCC});
            email.putExtra(Intent.EXTRA_STREAM,Uri.parse("file://"+filePath));
            email.putExtra(Intent.EXTRA_SUBJECT,"SmartCafe");
            email.putExtra(Intent.EXTRA_TEXT,"Report");
            startActivity(Intent.createChooser(email,"PDF"));
        }
    }
}
