/*
 * Shows a stock ledger for one product over a date range, and exports it as a PDF that can be
 * printed, viewed or shared. The user picks the product through SelectProduct and the From and To
 * dates through date pickers, which keep yyyyMMdd codes alongside the dd-MM-yyyy text on screen.
 * The Go button starts LedgerLoadTask. That task passes both databases, the table name, the date
 * codes and the product to helper.buildStockLedger, then queries the table into the shared cursor
 * that LedgerCursorAdapter shows, and sets reportReady. The toolbar actions run only once
 * reportReady is true. They redraw that same cursor into a PDF with a running balance and pass the
 * file to helper. Changing the product or either date clears the report, so the ledger must be
 * loaded again before it can be exported.
 */
package com.tornera.smartlink;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ReportStockLedger extends AppCompatActivity {
    TextView balanceView;
    TextView nameView;
    EditText dateFromField;
    EditText dateToField;
    Button productButton;
    ListView listView;
    /**
     * Result of the last load. The adapter, buildPdf and onDestroy all read this one object, and
     * each load replaces it with a new cursor.
     */
    Cursor cursor;
    /**
     * Source database for the ledger, read in LedgerLoadTask. It also holds the company and
     * currency settings used in the PDF.
     */
    SmartLinkDatabaseHelper configStore;
    /**
     * Opens Reptemp.db, where the ledger table is read back from. Its writable connection stays
     * open while cursor reads through it.
     */
    PhotoDbHelper tempDb;

    /**
     * Heading centred on every PDF page. buildPdf declares a local title of its own, so only
     * this.title refers to this field there.
     */
    private String title = "STOCK LEDGER";

    /**
     * Built while cursor is still null, so the list stays empty until LedgerLoadTask hands a real
     * cursor to changeCursor.
     */
    LedgerCursorAdapter adapter= new LedgerCursorAdapter(this,cursor);
    /**
     * yyyyMMdd codes of the chosen dates. These, not the dd-MM-yyyy field text, are what
     * buildStockLedger receives.
     */
    String dateFromCode;
    String dateToCode;
    /**
     * Table in Reptemp.db that buildStockLedger is given and onPostExecute queries.
     */
    String tableName="tempStkLed";
    /**
     * Empty until a product is picked, and loadLedger refuses to run while it is empty.
     */
    String productId="";
    String productName;


    private ProgressDialog progressDialog;
    /**
     * Currency short name from settings, passed to every amount formatter call in the list and in
     * the PDF.
     */
    String currencyName="";
    SmartLinkHelper helper = new SmartLinkHelper();
    Boolean isRestricted=true;
    Boolean dataLoaded=false;
    /**
     * Set only when a load finishes and cleared by clearReport. It gates the three PDF menu
     * actions.
     */
    Boolean reportReady=false;
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_share_print, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Print, view and share follow the same steps. Each needs API 19 for PdfDocument and a
        // loaded report. It builds the PDF and returns false if the path came back empty,
        // otherwise it passes the path to helper. Handled items still fall through to super.
        int id = item.getItemId();
        switch (id){
            case R.id.action_Print:
                if (Build.VERSION.SDK_INT >=19) {
                    if (!reportReady){
                        return false;
                    }
                    String fileName=buildPdf(); if (fileName.isEmpty()){return false;}
                    helper.printDocument(fileName,"Balance",this);
                }else {
                    Toast.makeText(this, "Requires Android version Kitkat or higher", Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.action_PdfRep:
                if (Build.VERSION.SDK_INT >=19) {
                    if (!reportReady){
                        return false;
                    }
                    String fileName=buildPdf(); if (fileName.isEmpty()){return false;}
                    helper.viewPdf(fileName,this);
                }else {
                    Toast.makeText(this, "Requires Android version Kitkat or higher", Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.action_Share:
                if (Build.VERSION.SDK_INT >=19) {
                    if (!reportReady){
                        return false;
                    }
                    String fileName=buildPdf(); if (fileName.isEmpty()){return false;}
                    helper.sharePdf(fileName,this);
                }else {
                    Toast.makeText(this, "Requires Android version Kitkat or higher", Toast.LENGTH_LONG).show();
                }
                break;

        }


        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onResume() {
        super.onResume();
        dataLoaded=false;
    }


    private void loadLedger(){
        // Clears the previous error and balance text before checking the product, so a failed
        // check leaves only the new error.
        nameView.setError(null);
        balanceView.setText("");
        if(productId.isEmpty () || productId==null) {
            nameView.setError("Please Select a product");
            return;}
        // A new task is created on each call because an AsyncTask instance can be executed only
        // once. Its database fields are opened here, on the UI thread.
        LedgerLoadTask t1=new LedgerLoadTask();
        t1.execute("");
    }
    /**
     * Called whenever the product or a date changes, so the list, the balance text and the menu
     * actions never show a ledger loaded for other inputs. The cursor itself stays open until the
     * next load or onDestroy.
     */
    private void clearReport(){
        listView.setAdapter(null);
        reportReady=false;
        balanceView.setText("");
    }
 /**
  * Redraws the current cursor into a multi-page PDF and returns the file path. It returns an empty
  * string when the OS is below API 19, when the cursor is closed, or when the file cannot be
  * written, and callers treat that empty string as failure.
  */
 private String buildPdf(){
     String fileName="";
     String title="STOCK LEDGER";
     android.graphics.pdf.PdfDocument pdfDocument;
     if (Build.VERSION.SDK_INT <19){
         Toast.makeText(this, "PDF Creation requires OS version of 4.4 or higher", Toast.LENGTH_LONG).show();
     }
     if (Build.VERSION.SDK_INT <19){ return "";}
     // The cursor is walked again from its first row, so it must be the open one from the last
     // load.
     if (cursor.isClosed()) {return "";}
     pdfDocument = new android.graphics.pdf.PdfDocument();

     Boolean isNewPage=true;
     int startPos=65;
     // Company details come from settings with empty defaults, and blank values drop the matching
     // header lines below.
     String cName=configStore.getOrCreateSetting("Company_Name","","Company Name","String",100,0);
     String cAdd=configStore.getOrCreateSetting("Company_Add","","Company Address","String",101,0);
     String cArea=configStore.getOrCreateSetting("Company_Area","","Company Area","String",102,0);
     String cPhone=configStore.getOrCreateSetting("Company_Phone","","Company Phone","String",103,0);
     String cWeb=configStore.getOrCreateSetting("Company_Web","","Company Web","String",103,0);
     String cEmail=configStore.getOrCreateSetting("Company_Email","","Company Email","String",103,0);
     title=cName;

     // A4 size in PostScript points, 595 by 842. The third argument is the page number.
     android.graphics.pdf.PdfDocument.PageInfo pageInfo = new android.graphics.pdf.PdfDocument.PageInfo.Builder(595, 842, 1).create();
     android.graphics.pdf.PdfDocument.Page page = pdfDocument.startPage(pageInfo);
     Canvas canvas = page.getCanvas();
     int pageNumber=1;

     Paint paint = new Paint();
     paint.setColor(Color.BLACK);
     paint.setTextSize(16);
     canvas.drawText(title, 30,50, paint);
     title=cAdd;
     paint.setTextSize(10);
     // Each header line moves startPos down only when it is drawn, so the table starts higher when
     // lines are skipped.
     if (title.length()>0) {canvas.drawText(title, 30,startPos, paint); startPos+=15;}
     title = cArea + "  " + cPhone;
     // The joined string always contains the two-character separator. The line is therefore
     // skipped when the two parts together have three characters or fewer. With both parts empty
     // the length is 2 and nothing is drawn.
     if (title.length()>5) {canvas.drawText(title, 30,startPos, paint); startPos+=15;}
     title=cWeb + ", " + cEmail;
     if (title.length()>5) {canvas.drawText(title, 30,startPos, paint); startPos+=15;}


     // The period and the product name are taken from the on-screen text, so the PDF shows what
     // the user sees.
     String period="From " + dateFromField.getText().toString() + " To " + dateToField.getText().toString();
     String clientName=nameView.getText().toString();
     paint.setTextSize(8);
     int rows=0;
     String qty_out;
     String qty_in;
     // Totals are kept in BigDecimal so quantity sums stay exact. The balance starts at zero at
     // the cursor's first row.
     BigDecimal totalQtyIn=new BigDecimal("0"); BigDecimal totalQtyOut=new BigDecimal("0"); BigDecimal balance=new BigDecimal("0");
     // Rows per page, also capped so a row and the totals block below it stay above the page
     // bottom. A new page starts only when a further row exists, so a full last page never
     // leaves an empty trailing page.
     int pageMax=50;
     if (cursor!=null) {
         if (cursor.getCount()>0) {
             cursor.moveToFirst();
             do {
                 // Page one with all three company lines starts rows at 185, so after 42 rows
                 // startPos is 815 and 815+35 exceeds 842. Continuation pages start rows at 125
                 // and hold 46. The height test therefore ends each page before pageMax is
                 // reached.
                 if (rows >= pageMax || startPos + 35 > pageInfo.getPageHeight()) {
                     // Rule under the last row of the full page, drawn before that page is
                     // finished.
                     canvas.drawLine(10,startPos,585,startPos,paint);
                     pdfDocument.finishPage(page);
                     rows=0;
                     pageNumber+=1;
                     isNewPage=true;
                     pageInfo = new android.graphics.pdf.PdfDocument.PageInfo.Builder(595, 842, pageNumber).create();
                     page = pdfDocument.startPage(pageInfo);
                     canvas = page.getCanvas();
                     // Continuation pages have no company block, so their heading starts at 50.
                     startPos=50;
                 }

                 // Heading, product name, period, page number and column titles are drawn on the
                 // first page and again after each page break.
                 if (isNewPage){
                     isNewPage=false;
                     int length = 16;
                     paint.setTextSize(length);
                     paint.setFakeBoldText(true);
                     // report heading centred on the page
                     int width = (int) paint.measureText(this.title);
                     // 297 is half of the 595-point page width. A heading 120 points wide
                     // therefore starts at 237.
                     canvas.drawText(this.title, 297 - width / 2, startPos, paint);
                     startPos+=15;

                     paint.setFakeBoldText(false);
                     paint.setTextSize(10);
                     canvas.drawText(clientName, 30, startPos, paint);
                     startPos+=15;
                     canvas.drawText(period, 30, startPos, paint);
                     canvas.drawText("Page : " + pageNumber, 495, startPos, paint);

                     startPos+=15;
                     paint.setTextSize(10);
                     canvas.drawLine(30, startPos, 565, startPos, paint);
                     startPos+=12;

                     canvas.drawText("Date", 30, startPos, paint);
                     canvas.drawText("Description", 90, startPos, paint);
                     canvas.drawText("Unit",395, startPos, paint);
                     canvas.drawText("Qty IN",427, startPos, paint);
                     canvas.drawText("Qty Out", 475, startPos, paint);
                     canvas.drawText("Balance", 525, startPos, paint);
                     startPos+=8;
                     canvas.drawLine(30, startPos, 565, startPos, paint);
                     startPos+=10;

                 }
                 paint.setTextSize(9);
                 qty_in = cursor.getString(cursor.getColumnIndexOrThrow("QTY_IN"));
                 qty_out = cursor.getString(cursor.getColumnIndexOrThrow("QTY_OUT"));
                 // Null or empty quantities count as zero, so new BigDecimal never receives an
                 // empty string.
                 if (qty_in == null || qty_in.isEmpty()){qty_in="0";}
                 if (qty_out == null || qty_out.isEmpty()){qty_out="0";}
                 // Each row adds its inward quantity and subtracts its outward one, so the balance
                 // column is cumulative in query order. For example, in 10 and then out 4 shows 10
                 // and then 6.
                 balance=balance.add(new BigDecimal(qty_in)); totalQtyIn=totalQtyIn.add(new BigDecimal(qty_in));
                 balance=balance.subtract(new BigDecimal(qty_out)); totalQtyOut=totalQtyOut.add(new BigDecimal(qty_out));

                 // The local title is reused as a scratch string for each cell of the row.
                 title=helper.formatLongDate(cursor.getLong(cursor.getColumnIndexOrThrow("TRANS_DATE")));
                 canvas.drawText(title, 30,startPos, paint);

                 title = cursor.getString(cursor.getColumnIndexOrThrow("DESCRIPTION"));
                 canvas.drawText(title, 90,startPos, paint);

                 title = cursor.getString(cursor.getColumnIndexOrThrow("UNIT"));
                 // Subtracting the text width right-aligns the cell so it ends at x=410. A unit 20
                 // points wide starts at 390. The quantity and balance columns do the same against
                 // 455, 510 and 560.
                 canvas.drawText(title, 410 - paint.measureText(title),startPos, paint);


                 // The test is on the raw string, so a cell stays blank only when the value was
                 // exactly "0" or was replaced by "0" above.
                 if (! qty_in.equals("0")) {
                     title = helper.formatAmountGrouped(new BigDecimal(qty_in), currencyName);
                     canvas.drawText(title, 455 - paint.measureText(title), startPos, paint);
                 }
                 if (! qty_out.equals("0")) {
                     title = helper.formatAmountGrouped(new BigDecimal(qty_out), currencyName);
                     canvas.drawText(title, 510 - paint.measureText(title), startPos, paint);
                 }

                 title = helper.formatAmountGrouped(balance, currencyName);
                 canvas.drawText(title, 560 - paint.measureText(title), startPos, paint);

                 // Each row takes 15 points, and rows counts toward the page limit.
                 startPos=startPos+15;
                 rows=rows+1;

             } while (cursor.moveToNext());
         }


     // The totals are drawn only when a cursor exists, right after the last row on the last page.
     paint.setTextSize(10);
     canvas.drawLine(30,startPos,565,startPos,paint);
     startPos=startPos+10;
     // The label is part of the same string, so the whole text ends at x=457 and runs leftwards
     // across the Qty IN column.
     title="Total:    " + helper.formatAmountGrouped(totalQtyIn,currencyName);
     canvas.drawText(title, 457 - paint.measureText(title),startPos,paint);
     title = helper.formatAmountGrouped(totalQtyOut,currencyName);
     canvas.drawText(title, 510 - paint.measureText(title),startPos,paint);
     canvas.drawLine(30,startPos+10,565,startPos+10,paint);
     }

     // The last page is finished whether or not any rows were drawn.
     pdfDocument.finishPage(page);
     String myDir=helper.getStorageDir(this).getAbsolutePath();
     // The file name never changes, so each export replaces the previous one.
     String fileNameFromInternal = "/ReportStockLedger.pdf";
     fileName=myDir + fileNameFromInternal;
     File file = new File(fileName);
     // The earlier file is removed first. A failed delete is ignored, because the stream below
     // truncates the file anyway.
     if (file.exists()) {
         try {
             file.delete();
         } catch (Exception e) {
         }
     }
     try (FileOutputStream out = new FileOutputStream(file)) {
         pdfDocument.writeTo(out);
     } catch (IOException e) {
         // An empty name makes the menu handler stop without printing, viewing or sharing.
         fileName="";
         e.printStackTrace();
         Toast.makeText(this, "Something wrong: " + e.toString(), Toast.LENGTH_LONG).show();
     }

     // close the document
     pdfDocument.close();

     return fileName;
 }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 is the product picker that productButton starts. It returns the ProdID
        // and ProdName extras.
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    productId= data.getStringExtra("ProdID");
                    productName=data.getStringExtra("ProdName");
                    nameView.setText(productName);
                }else {
                    productId="";
                    productName="";
                    nameView.setText("");
                }
                // Any return, chosen or cancelled, discards the shown report so it cannot be
                // exported for the wrong product.
                clearReport();
                break;
            default:
                break;
        }
    }

    /**
     * Runs buildStockLedger off the UI thread. Back on the UI thread it reads the resulting table
     * into cursor and shows it.
     */
    private class LedgerLoadTask extends AsyncTask<String, Void, String> {
        /**
         * Both connections are opened when the task object is built in loadLedger, before any
         * background work starts.
         */
        SQLiteDatabase readDb= configStore.getReadableDatabase();
        SQLiteDatabase writeDb=tempDb.getWritableDatabase();
        /**
         * Stock balance text returned by buildStockLedger, shown once the task finishes.
         */
        String balance="0";

        @Override
        protected String doInBackground(String... params) {
            // Do background work
            balance=helper.buildStockLedger(writeDb,readDb,tableName,dateFromCode,dateToCode,productId);
            dataLoaded=true;
            return "";
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected void onPostExecute(String result) {
            // Update UI
            balanceView.setText("Stock : " +balance );

                // Rows come back ordered by TRANS_DATE and then TRANS_NO, and the running balance
                // in buildPdf depends on this order. The writable connection stays open because
                // this cursor reads through it.
                cursor = writeDb.rawQuery("Select * from " + tableName + " order by trans_date,TRANS_NO", null);
            if (cursor.getCount()==0){
                Toast.makeText(ReportStockLedger.this, "No data found", Toast.LENGTH_LONG).show();
            }
            // Only the source connection is closed here. The temp connection is closed in
            // onDestroy.
            if (readDb.isOpen()) {readDb.close();}
            reportReady=true;
            // changeCursor closes the cursor from any earlier load, so only the newest one stays
            // open.
            adapter.changeCursor(cursor);
            listView.setAdapter(adapter);

            // Dismisses the dialog opened in onPreExecute, also when no rows were found.
            progressDialog.dismiss();
        }

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(ReportStockLedger.this, "",
                    "Preparing..., please wait");
            // Runs on the UI thread before doInBackground
        }
    }

    @Override
    protected void onDestroy() {
        // A cursor exists only after a load, which is also when the task opened the temp
        // connection.
        if (cursor != null) {
            cursor.close();
            tempDb.getWritableDatabase().close();
        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_stock_ledger);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar =  getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Settings and source data come from the database named by helper.getFinYearDbName.
        configStore =  new SmartLinkDatabaseHelper(this,helper.getFinYearDbName(this));
        currencyName=configStore.getOrCreateSetting("currency_name","","Currency  short Name","String",502,0);
        // Separate scratch database that holds the generated ledger table.
        tempDb = new PhotoDbHelper(this,"Reptemp.db");
        if (helper.getLoginDay(this)==0){
            isRestricted=true;
        }else{
            isRestricted=false;
        }

        Button btnGo = findViewById(R.id.buttongo);
        btnGo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadLedger();
            }
        });
        btnGo.requestFocus();
        balanceView=findViewById(R.id.TextViewBalance);
        nameView=findViewById(R.id.textViewName);
        dateFromField = (EditText) findViewById(R.id.editTextDateFrom);
        dateToField = (EditText) findViewById(R.id.editTextDateTo);
        // Both dates default to today. The pickers below keep each code and its displayed text in
        // step.
        SimpleDateFormat df4code = new SimpleDateFormat("yyyyMMdd");
        dateFromCode=df4code.format(new Date());
        dateToCode=df4code.format(new Date());

        SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy");
        dateFromField.setText(df.format(new Date()));
        dateToField.setText(df.format(new Date()));
        // With no input type the keyboard does not open, so a tap opens the date picker instead.
        dateFromField.setInputType(InputType.TYPE_NULL);
        balanceView.setText("");
        dateFromField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar calendar = Calendar.getInstance();
                int mYear = calendar.get(Calendar.YEAR);
                int mMonth = calendar.get(Calendar.MONTH);
                int mDay = calendar.get(Calendar.DAY_OF_MONTH);
                // The picker opens on the stored From code, read back by character position. The
                // month is reduced by one because DatePickerDialog months start at zero, so month
                // digits 03 give 2.
                int myear=Integer.parseInt(dateFromCode.substring(0,4));
                int mmonth = Integer.parseInt(dateFromCode.substring(4,6))-1;
                int mday=Integer.parseInt(dateFromCode.substring(6,8));
                DatePickerDialog datePickerDialog = new DatePickerDialog(ReportStockLedger.this, new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        String smonth,sday,syear;
                        // Day and month are padded to two digits, and the month index is raised by
                        // one. Day 5 in month index 0 therefore gives "05" and "01", which keeps
                        // the code at eight digits.
                        DecimalFormat mFormat= new DecimalFormat("00");
                        sday=mFormat.format(dayOfMonth); smonth=mFormat.format(monthOfYear+1);
                        DecimalFormat dFormat= new DecimalFormat("0000");
                        syear=dFormat.format(year);
                        dateFromCode=syear+smonth+sday;
                        dateFromField.setText(sday + "-" + smonth + "-" + syear);
                        clearReport();
                    }
                }, myear, mmonth, mday);
                datePickerDialog.setTitle("Select date From");
                datePickerDialog.show();
            }
        });
        dateToField.setInputType(InputType.TYPE_NULL);
        dateToField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This picker opens on the current date each time, not on the stored To code.
                Calendar cldr = Calendar.getInstance();
                int day = cldr.get(Calendar.DAY_OF_MONTH);
                int month = cldr.get(Calendar.MONTH);
                int year = cldr.get(Calendar.YEAR);
                DatePickerDialog picker = new DatePickerDialog(ReportStockLedger.this, new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        String smonth,sday,syear;
                        DecimalFormat mFormat= new DecimalFormat("00");
                        sday=mFormat.format(dayOfMonth); smonth=mFormat.format(monthOfYear+1);
                        DecimalFormat dFormat= new DecimalFormat("0000");
                        syear=dFormat.format(year);
                        dateToCode=syear+smonth+sday;
                        dateToField.setText(sday + "-" + smonth + "-" + syear);
                        dataLoaded=false;
                        clearReport();
                    }
                }, year, month, day);
                picker.setTitle("Select date To");
                picker.show();
            }
        });

        listView=(ListView)findViewById(R.id.ListViewRep);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });

        productButton = (Button) findViewById(R.id.buttonProd);
        productButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        // Request code 1 ties the result to the case handled in onActivityResult.
                        Intent current = new Intent(getApplicationContext(),SelectProduct.class);
                        startActivityForResult(current,1);
                    }
                });

    }

    /**
     * Binds one list row per ledger entry from the stockledger layout, and colours each row by the
     * direction of the movement.
     */
    private class LedgerCursorAdapter extends CursorAdapter{

        SmartLinkHelper helper=new SmartLinkHelper();
        private LedgerCursorAdapter(Context context, Cursor cursor){
            super(context,cursor,0);
        }
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return LayoutInflater.from(context).inflate(R.layout.stockledger,parent,false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            TextView textViewID=(TextView)view.findViewById(R.id.ID);
            TextView textViewName=(TextView)view.findViewById(R.id.prodName);
            TextView textViewQty=(TextView)view.findViewById(R.id.Qty);
            TextView textViewDesc=(TextView)view.findViewById(R.id.Desc);

            String balanceStr;
            // A null or empty QTY_IN counts as zero.
            String qty_in=cursor.getString(cursor.getColumnIndexOrThrow("QTY_IN"));
            if (qty_in == null){qty_in="0";}
            if (qty_in.isEmpty()){qty_in="0";}
             BigDecimal dueBalance=new BigDecimal(qty_in);
            String qty_out;
            // rows without an inward quantity show the outward quantity as negative
            if (dueBalance.compareTo(BigDecimal.ZERO)== 0){
                qty_out=cursor.getString(cursor.getColumnIndexOrThrow("QTY_OUT"));
                if (qty_out == null){qty_out="0";}
                balanceStr = "-" + (qty_out.isEmpty() ? "0" : qty_out);
                dueBalance=new BigDecimal(balanceStr);
                // Outward rows get an orange background and inward rows a green one. For example,
                // an empty QTY_IN with QTY_OUT 5 shows -5 on orange.
                view.setBackgroundColor(Color.parseColor("#ffcc80"));
            }else{
                view.setBackgroundColor(Color.parseColor("#c5e1a5"));
            }
            BigDecimal balance=dueBalance;
            // The row title joins the formatted date and the entry number.
            String name=ReportStockLedger.this.helper.formatLongDate(ReportStockLedger.this.cursor.getLong(ReportStockLedger.this.cursor.getColumnIndex("TRANS_DATE"))) + "  Entry# : " +
            cursor.getString(cursor.getColumnIndexOrThrow("TRANS_NO"));
            String desc=cursor.getString(cursor.getColumnIndexOrThrow("DESCRIPTION"));
            // The signed quantity, trimmed of padding, followed by the unit.
            String hint=ReportStockLedger.this.helper.formatAmountPadded(balance,currencyName); hint=hint.trim();
            hint=hint + " " + cursor.getString(cursor.getColumnIndexOrThrow("UNIT")) ;
            textViewQty.setText(hint);
            textViewName.setText(name);
            textViewDesc.setText(desc);
            // The row id is filled in but kept hidden.
            textViewID.setText(cursor.getString(cursor.getColumnIndexOrThrow("_id")));
            textViewID.setVisibility(View.GONE);

        }
    }
}
