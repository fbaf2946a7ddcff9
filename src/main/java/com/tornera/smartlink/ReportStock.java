/*
 * Shows a stock report as of a chosen date. Pressing Go runs LoadReportTask, which has
 * SmartLinkHelper build a summary table in a temporary database once per date or resume, then
 * recomputes each row's amount. queryStock then filters that table into reportCursor, which
 * StockCursorAdapter shows in the list. The category, stock-level and search inputs re-run
 * queryStock against the table already built, but only once dataReady is set. The menu draws the
 * current cursor as a paged PDF through buildPdf and hands the file to the helper to view, print
 * or share. Date changes and onResume clear tableLoaded so the summary is rebuilt, and clearReport
 * clears dataReady and reportReady so no filter or menu action reads a stale table.
 */
package com.tornera.smartlink;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ReportStock extends AppCompatActivity {

    EditText dateToInput;
     PhotoDbHelper tempDb;
    SmartLinkDatabaseHelper settingsDb;
    SQLiteDatabase writableDb;
    /**
     * Summary table name inside the temporary Reptemp.db database opened in onCreate; every query,
     * update and the summary build use this name.
     */
    String tempTableName = "tempStock";
    Cursor reportCursor;
    TextView balanceText;
    ListView reportList;
    /**
     * Report date as yyyyMMdd, set to today in onCreate and replaced by the date picker; passed to
     * buildStockSummary when the table is rebuilt.
     */
    String dateKey;
    String[] categories;
    private ProgressDialog progressDialog;
    private String selectedCategory="<All>";
    /**
     * Text of the selected category spinner item; "<All>" means no category condition, and any
     * other value is matched with LIKE '%value%'.
     */
    private String categoryFilter;
    /**
     * Drawn centred at the top of every PDF page; the category listener replaces it with a title
     * that names the category.
     */
    private String reportTitle="REPORT STOCK";
    /**
     * Built before any query has run, so it holds no cursor at first; each requery supplies one
     * through changeCursor, which also closes the cursor it replaces.
     */
    StockCursorAdapter stockAdapter=new StockCursorAdapter(this,reportCursor);
    Spinner categorySpinner;
    Spinner optionSpinner;
    EditText searchInput;
    /**
     * Filled by queryStock with the active category and stock-level filters and appended to the
     * "As on" line of the PDF header; it is empty when no filter applies.
     */
    String filterText;
    Boolean cacheValid=false;
    String dateTag = "";
    Boolean isRestricted=true;
    /**
     * False forces the next load to rebuild the summary table; set after a build and cleared by a
     * date change and by onResume.
     */
    Boolean tableLoaded=false;
    /**
     * Set only after a load has finished and bound the list; the PDF, print and share menu actions
     * do nothing while it is false.
     */
    Boolean reportReady=false;
    /**
     * Set once the table has amounts computed; the spinner and search listeners requery only while
     * it is true.
     */
    Boolean dataReady=false;
    /**
     * Binds one summary row to the stockrep layout, showing name, movement details and closing
     * quantity with its unit.
     */
    private class StockCursorAdapter extends CursorAdapter {
        SmartLinkHelper utils= new SmartLinkHelper();
        private StockCursorAdapter(Context context, Cursor cursor){
            super(context,cursor,0);
        }
        @Override
        public View newView(Context context, Cursor cursor,ViewGroup parent){
            return LayoutInflater.from(context).inflate(R.layout.stockrep,parent,false);
        }
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Find views to populate
            TextView nameView = (TextView) view.findViewById(R.id.prodName);
            TextView DescView = (TextView) view.findViewById(R.id.Desc);
            TextView qtyView = (TextView) view.findViewById(R.id.Qty);
            TextView productidView = (TextView) view.findViewById(R.id.ID);
            // A null or empty CLOSE_QTY becomes "0" so the BigDecimal parse below does not throw
            // on a product with no closing figure.
            String CloseQty = cursor.getString(cursor.getColumnIndexOrThrow("CLOSE_QTY"));
            if (CloseQty == null) CloseQty = "0";
            if (CloseQty.isEmpty()) CloseQty = "0";
            // Movement line built from the raw column strings, for example "Op.Qty:10    Qty In:5
            // Qty Out:3".
            String Desc = "Op.Qty:" + cursor.getString(cursor.getColumnIndexOrThrow("OP_QTY"));
            Desc = Desc + "    Qty In:" + cursor.getString(cursor.getColumnIndexOrThrow("QTY_IN"));
            Desc = Desc + "    Qty Out:" + cursor.getString(cursor.getColumnIndexOrThrow("QTY_OUT"));
            BigDecimal Qty = new BigDecimal(CloseQty);
             qtyView.setText(helper.formatAmountPadded(Qty,currencyName).trim() + " " + cursor.getString(cursor.getColumnIndexOrThrow("UNIT")));
            nameView.setText(cursor.getString(cursor.getColumnIndexOrThrow("PROD_NAME")));
            DescView.setText(Desc);
            productidView.setText(cursor.getString(cursor.getColumnIndexOrThrow("PROD_ID")));
            // The product id is written into the row but kept hidden, so it is there to read from
            // the view without being shown.
            productidView.setVisibility(View.GONE);
        }
    }

    String currencyName="";
    SmartLinkHelper helper= new SmartLinkHelper();

    /**
     * Clears the balance text and any date error, then starts a load; the task ignores the string
     * passed to execute.
     */
    private void startLoad() {
        balanceText.setText("");
        dateToInput.setError(null);
        LoadReportTask t = new LoadReportTask();
        t.execute(new String[]{""});
    }

    /**
     * Detaches the list and lowers both ready flags, so the filters and the PDF actions stay idle
     * until Go loads the new date.
     */
    private void clearReport() {
        reportList.setAdapter(null);
        balanceText.setText("");
        reportReady = false;
        dataReady = false;
    }

    /**
     * Loads the report off the UI thread behind a progress dialog, then queries and binds the list
     * on the UI thread.
     */
    private class LoadReportTask extends AsyncTask<String, Void, String> {
        /**
         * The settings database is opened when the task object is created, on the UI thread inside
         * startLoad, and closed in onPostExecute after use.
         */
        SQLiteDatabase settingsDb1 = settingsDb.getReadableDatabase();

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(ReportStock.this, "",
                    "Preparing..., please wait");

        }

        @SuppressLint("WrongThread")
        protected String doInBackground(String... path) {
            // The expensive summary build runs only when the date changed or the activity resumed;
            // otherwise the existing table is reused.
            if (!tableLoaded) {

                helper.buildStockSummary(writableDb, settingsDb1, tempTableName, dateKey);
                tableLoaded = true;
            }

            // Recomputed on every load, so each row's amount equals cost times closing quantity
            // even when the build step was skipped.
            writableDb.execSQL("update " +tempTableName+ " set amount=cost*close_qty;");
            dataReady = true;

            return "";
        }


        protected void onProgressUpdate(Void... voids) {
        }

        @Override
        protected void onPostExecute(String msg) {
            // Runs on the UI thread after dataReady is set, so queryStock does not return early
            // and reportCursor holds the filtered rows.
            queryStock();
            stockAdapter.changeCursor(reportCursor);
            reportList.setAdapter(stockAdapter);
            balanceText.setText("");
            if (reportCursor.getCount() == 0) {
                Toast.makeText(ReportStock.this, "No data found", Toast.LENGTH_LONG).show();
            }


            if (settingsDb1.isOpen()) {
                settingsDb1.close();
            }


            // Set only here, after the list is bound, so the menu actions cannot render a PDF
            // before the first load finishes.
            reportReady = true;
            progressDialog.dismiss();


        }

    }

    /**
     * Draws reportCursor into a PDF file in the helper's storage directory and returns its path,
     * or "" when the OS is below API 19, the cursor is closed or writing fails; callers treat ""
     * as failure.
     */
    private String buildPdf() {
        if (Build.VERSION.SDK_INT < 19) {
            Toast.makeText(this, "PDF Creation requires OS version of 4.4 or higher", Toast.LENGTH_LONG).show();
        }
        String PdfFile ="";
        if (Build.VERSION.SDK_INT < 19) return PdfFile;
        Boolean Header = true;

        if (reportCursor.isClosed()) return PdfFile;


        int pageNumber = 1;
        int lineCount = 0;
        int LineGap = 15;
        int leftMargin = 30;
        int StartLeft;
        String msg;
        PdfDocument myPdfDocument = new PdfDocument();
        String ReportStr = "As on " + dateToInput.getText().toString();
        // Page size in PDF units; the right-aligned columns below end at fixed x positions inside
        // the 595-unit width.
        int pageHeight = 842;
        int pageWidth = 595;
        float imgwidth;
        float xpos;
        PdfDocument.PageInfo myPageInfo = new PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageNumber).create();
        PdfDocument.Page myPage = myPdfDocument.startPage(myPageInfo);
        Canvas canvas = myPage.getCanvas();
        Paint myPaint = new Paint();

        int yPos = 50;
        StartLeft = leftMargin;
        // The company block is drawn once, on the first page only; the name is 16-point and the
        // other lines are 10-point.
        msg = settingsDb.getOrCreateSetting("Company_Name", "", "Company Name", "String", 100, 0);
        myPaint.setColor(Color.BLACK);
        myPaint.setTextSize(16);
        canvas.drawText(msg, leftMargin, yPos, myPaint);
        yPos = yPos + 15;
        msg = settingsDb.getOrCreateSetting("Company_Add", "", "Company Address", "String", 101, 0);
        myPaint.setTextSize(10);
        if (msg.length() > 0) {
            canvas.drawText(msg, leftMargin, yPos, myPaint);
            yPos = yPos + 15;
        }

        msg = settingsDb.getOrCreateSetting("Company_Area", "", "Company Area", "String", 102, 0) + "  ";
        msg = msg + settingsDb.getOrCreateSetting("Company_Phone", "", "Company Phone", "String", 103, 0);
        // Area plus two spaces gives length 2 when both settings are empty, so the > 5 test skips
        // a line that would be blank; the web/email line below works the same way with ", ".
        if (msg.length() > 5) {
            canvas.drawText(msg, leftMargin, yPos, myPaint);
            yPos = yPos + 15;
        }

        msg = settingsDb.getOrCreateSetting("Company_Web", "", "Company Web", "String", 103, 0) + ", ";
        msg = msg + settingsDb.getOrCreateSetting("Company_Email", "", "Company Email", "String", 103, 0);
        if (msg.length() > 5) {
            canvas.drawText(msg, leftMargin, yPos, myPaint);
            yPos = yPos + 15;
        }

        // The header line becomes "As on <date>" followed by the filter summary from queryStock.
        ReportStr=ReportStr+"  "+filterText;
        myPaint.setTextSize(8);

        BigDecimal TotalAmount = BigDecimal.ZERO;
        BigDecimal TotalQty = BigDecimal.ZERO;
        if (reportCursor != null) {
            if (reportCursor.getCount() > 0) {
                reportCursor.moveToFirst();
                String paidTo;
                do {
                    // After 40 rows the page is closed with a rule and a fresh page is started at
                    // yPos 50; setting Header makes the title and column headings repeat there.
                    if (lineCount >= 40) {
                        lineCount = 0;
                        canvas.drawLine(10, yPos, pageWidth - 10, yPos, myPaint);
                        myPdfDocument.finishPage(myPage);
                        pageNumber++;
                        Header = true;
                        lineCount = 0;
                        yPos = 50;
                        pageHeight = 842;
                        pageWidth = 595;
                        myPageInfo = new PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageNumber).create();
                        myPage = myPdfDocument.startPage(myPageInfo);
                        canvas = myPage.getCanvas();
                    }
                    if (Header) {
                        Header = false;
                        myPaint.setTextSize(16);
                        myPaint.setFakeBoldText(true);
                        // The title is centred by measuring it: with a measured width of 100, it
                        // starts at 595/2 - 100/2 = 297 - 50 = 247.
                        int w = (int) myPaint.measureText(reportTitle);
                        int LeftStart = (pageWidth / 2) - (w / 2);
                        canvas.drawText(reportTitle, LeftStart, yPos, myPaint);
                        yPos = yPos + 15;

                        myPaint.setFakeBoldText(false);
                        myPaint.setTextSize(10);
                        canvas.drawText(ReportStr, leftMargin, yPos, myPaint);
                        msg = "Page : " + pageNumber;
                        // The page number is placed at a fixed x of 495 on the same baseline as
                        // the "As on" line.
                        canvas.drawText(msg, 495, yPos, myPaint);
                        yPos = yPos + 15;

                        myPaint.setTextSize(10);
                        canvas.drawLine(leftMargin, yPos, 565, yPos, myPaint);
                        yPos = yPos + 12;
                        StartLeft = leftMargin;
                        canvas.drawText("Code", StartLeft, yPos, myPaint);
                        StartLeft = 90;
                        canvas.drawText("Product Name", StartLeft, yPos, myPaint);
                        StartLeft = 407;
                        canvas.drawText("Stock", StartLeft, yPos, myPaint);
                        StartLeft = 480;
                        canvas.drawText("Cost", StartLeft, yPos, myPaint);
                        StartLeft = 540;
                        canvas.drawText("Value", StartLeft, yPos, myPaint);

                        yPos = yPos + 8;
                        canvas.drawLine(leftMargin, yPos, 565, yPos, myPaint);
                        yPos = yPos + 10;
                    }

                    myPaint.setTextSize(9);

                    // Every row's AMOUNT, CLOSE_QTY and COST text must parse as a BigDecimal; the
                    // totals add each row's amount and closing quantity.
                    BigDecimal Amount = new BigDecimal(reportCursor.getString(reportCursor.getColumnIndexOrThrow("AMOUNT")));
                    BigDecimal Qty = new BigDecimal(reportCursor.getString(reportCursor.getColumnIndexOrThrow("CLOSE_QTY")));
                    BigDecimal Cost = new BigDecimal(reportCursor.getString(reportCursor.getColumnIndexOrThrow("COST")));


                    TotalAmount = TotalAmount.add(Amount);
                    TotalQty = TotalQty.add(Qty);


                    paidTo = reportCursor.getString(reportCursor.getColumnIndexOrThrow("PROD_NAME"));
                    String VrType = reportCursor.getString(reportCursor.getColumnIndexOrThrow("PROD_CODE"));

                    canvas.drawText(VrType, leftMargin, yPos, myPaint);

                    canvas.drawText(paidTo, 90, yPos, myPaint);


                    String Testing = helper.formatAmountGrouped(Qty,currencyName);
                    float w = myPaint.measureText(Testing);
                    // Right-aligns the stock figure so its number ends at x = 435: a formatted
                    // width of 30 starts it at 405, and the unit follows past that edge.
                    float LeftStart = 435 - w;
                    msg = Testing + " " + reportCursor.getString(reportCursor.getColumnIndexOrThrow("UNIT"));
                    canvas.drawText(msg, LeftStart, yPos, myPaint);

                    Testing = helper.formatAmountGrouped(Cost,currencyName);
                    w = myPaint.measureText(Testing);
                    // Cost and value are right-aligned the same way, ending at x = 505 and x =
                    // 565.
                    LeftStart = 505 - w;
                    canvas.drawText(Testing, LeftStart, yPos, myPaint);

                    Testing = helper.formatAmountGrouped(Amount,currencyName);
                    w = myPaint.measureText(Testing);
                    LeftStart = 565 - w;
                    canvas.drawText(Testing, LeftStart, yPos, myPaint);

                    lineCount++;
                    // Rows are 15 units apart, so with 40 rows per page the data takes 600 units
                    // below the header.
                    yPos += LineGap;
                } while (reportCursor.moveToNext());
            }
            // The totals block is drawn even when the cursor is empty, showing zero totals between
            // two rules.
            myPaint.setTextSize(10);
            imgwidth = 565 - 30;
            xpos = 30f;

            canvas.drawLine(xpos, yPos, xpos + imgwidth, yPos, myPaint);
            yPos += 10;
            // Total quantity and total value are right-aligned to the same x = 435 and x = 565
            // edges as the row columns, so they sit under their columns.
            ReportStr = "Total   :   " + helper.formatAmountGrouped(TotalQty,currencyName);
            float w = myPaint.measureText(ReportStr);
            float LeftStart = 435 - w;
            canvas.drawText(ReportStr, LeftStart, yPos, myPaint);
            ReportStr = helper.formatAmountGrouped(TotalAmount,currencyName);
            w = myPaint.measureText(ReportStr);
            LeftStart = 565 - w;
            canvas.drawText(ReportStr, LeftStart, yPos, myPaint);
            yPos = yPos + 10;
            canvas.drawLine(xpos, yPos, xpos + imgwidth, yPos, myPaint);
        }

        myPdfDocument.finishPage(myPage);
        PdfFile=helper.getStorageDir(this).getAbsolutePath() +"/Reportstock.pdf";
        File myFile = new File(PdfFile);
        // Any earlier Reportstock.pdf is removed first, so the file always holds the latest
        // render.
        if (myFile.exists()) {
            try {
                myFile.delete();
            } catch (Exception ignored) {

            }
        }
        try (FileOutputStream pdfOut = new FileOutputStream(myFile)) {
            myPdfDocument.writeTo(pdfOut);
        } catch (IOException e) {
            e.printStackTrace();
            // On a write failure the user sees the error and the path is cleared, so the caller
            // stops before viewing, printing or sharing.
            Toast.makeText(this, "Something wrong: " + e.toString(), Toast.LENGTH_LONG).show();
            PdfFile = "";
        }
        myPdfDocument.close();
        return PdfFile;
    }

    /**
     * Rebuilds reportCursor from the summary table using the current filters; it does nothing
     * until a load has finished.
     */
    private void queryStock() {
        if (!dataReady) return;
        filterText ="Filters : ";
        // The always-true "where 1" lets each optional filter add itself as " and ..." without
        // tracking whether it is the first condition.
        String query = "Select * from " + tempTableName + " where 1 ";
        // user-entered values are bound as arguments, not concatenated into the SQL
        List<String> args = new ArrayList<>();
        if (!categoryFilter.equals("<All>")) {
            query = query + " and category" + " like ? ";
            args.add("%" + categoryFilter + "%");
            filterText= filterText+ "category : " + categoryFilter;
        }

        // Stock-level options follow the order of the option spinner entries: position 1 keeps
        // stock above 0, 2 keeps stock below 0, 3 keeps zero stock, and 0 ("All") adds nothing.
        if (optionSpinner.getSelectedItemId() == 1) {
            query = query + " and close_qty > 0 ";
            filterText= filterText+ ",stock > 0 ";
        }

        if (optionSpinner.getSelectedItemId() == 2) {
            query = query + " and close_qty < 0 ";
            filterText= filterText+ ",stock < 0 ";
        }

        if (optionSpinner.getSelectedItemId() == 3) {
            query = query + " and close_qty = 0 ";
            filterText= filterText+ ",stock = 0 ";
        }

        // The search matches code or name anywhere in the text, but it is not added to filterText,
        // so the PDF header does not show it.
        if (!searchInput.getText().toString().trim().isEmpty()) {
            String searchString = searchInput.getText().toString();
            String condition="  ( prod_code like ? or prod_name like ?) ";
            args.add("%" + searchString + "%");
            args.add("%" + searchString + "%");
            query = query + " and  " + condition;
           }

        // When no filter was appended, the prefix alone is dropped so the PDF header shows no
        // "Filters :" label.
        if(filterText.equals("Filters : ")) filterText="";


        query = query + " order by prod_name ";
        reportCursor = writableDb.rawQuery(query, args.toArray(new String[0]));

    }


    /**
     * Fills categories with "<All>" followed by each distinct product category, giving an array
     * one longer than the row count.
     */
    public void loadCategories() {
        SQLiteDatabase db = settingsDb.getReadableDatabase();
        String query;
        Cursor cursor;
        int cnt;
        query = "SELECT DISTINCT category from products;";
        cursor = db.rawQuery(query, null);
        categories = new String[1];
        if (cursor != null) {
            categories = new String[cursor.getCount() + 1];
            categories[0] = "<All>";
            cnt = 1;
            while (cursor.moveToNext()) {
                categories[cnt] = cursor.getString(0);
                cnt++;
            }
        }
        cursor.close();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_stock);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        // The settings and product database is chosen by the helper's financial-year database
        // name.
        settingsDb = new SmartLinkDatabaseHelper(this,helper.getFinYearDbName(this));
        categorySpinner = (Spinner) findViewById(R.id.spinnerType);
        loadCategories();
       ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, categories);
        categorySpinner.setAdapter(adapter);

        optionSpinner = (Spinner) findViewById(R.id.spinnerOpt);
        String[] AccOptArray = new String[]{"All", " Above 0 ", " Below 0 ", "0 Stock"};
        ArrayAdapter<String> AccAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, AccOptArray);
        optionSpinner.setAdapter(AccAdapter);

        searchInput=(EditText) findViewById(R.id.edSearch);
        currencyName=settingsDb.getOrCreateSetting("currency_name","","Currency  short Name","String",502,0);
        // Summary rows go to a separate Reptemp.db database, opened once here and closed in
        // onDestroy.
        tempDb = new PhotoDbHelper(this, "Reptemp.db");
        // The login day is 0 exactly when isRestricted is true.
        isRestricted = helper.getLoginDay(this) == 0;
        writableDb = tempDb.getWritableDatabase();
        Button btnOk = (Button)findViewById(R.id.buttongo) ;
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoad();
            }
        });
        btnOk.requestFocus();

        balanceText = (TextView) findViewById(R.id.TextViewBalance);

        dateToInput = (EditText) findViewById(R.id.editTextDateTo);

        // Today is stored twice: as yyyyMMdd in dateKey for the summary build and as dd-MM-yyyy in
        // the date field for display and the PDF header.
        SimpleDateFormat newFormat = new SimpleDateFormat("yyyyMMdd");
        dateKey = newFormat.format(new Date());
        newFormat = new SimpleDateFormat("dd-MM-yyyy");
        dateToInput.setText(newFormat.format(new Date()));
        balanceText.setText("");

     categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Updates the filter and PDF title on every selection; the list is only requeried
                // once data is loaded, otherwise the value waits for the next Go.
                String selItem = categorySpinner.getSelectedItem().toString();
                categoryFilter = selItem;
                reportTitle = "Stock Report : " + selItem;
                if(selItem.equals("<All>")){
                    reportTitle="Stock Report";
                }
                if (dataReady) {
                    queryStock();
                    stockAdapter.changeCursor(reportCursor);
                    reportList.setAdapter(stockAdapter);
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                selectedCategory = "<All>";
                categoryFilter = selectedCategory;
                reportTitle = "Stock Report  ";
            }
        });
        optionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (dataReady) {
                    queryStock();
                    stockAdapter.changeCursor(reportCursor);
                    reportList.setAdapter(stockAdapter);
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // With the input type set to none the keyboard does not open, so the date can only be set
        // through the picker.
        dateToInput.setInputType(InputType.TYPE_NULL);
        dateToInput.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final Calendar c = Calendar.getInstance();
                int mYear = c.get(Calendar.YEAR);
                int mMonth = c.get(Calendar.MONTH);
                int mDay = c.get(Calendar.DAY_OF_MONTH);
                DatePickerDialog datePickerDialog = new DatePickerDialog(ReportStock.this,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                                // Day and month are zero-padded and the month shifted from
                                // 0-based: day 5 with monthOfYear 2 gives "05" and "03", so
                                // dateKey ends in "0305" and the field shows "05-03-" followed by
                                // the year.
                                DecimalFormat decimalFormatter = new DecimalFormat("00");
                                String FDay = decimalFormatter.format(dayOfMonth);
                                String FMonth = decimalFormatter.format(monthOfYear + 1);
                                decimalFormatter = new DecimalFormat("0000");
                                String FYear = decimalFormatter.format(year);
                                dateKey = FYear + FMonth + FDay;
                                dateToInput.setText(FDay + "-" + FMonth + "-" + FYear);
                                // A new date makes the existing table stale, so the next Go
                                // rebuilds it, and clearReport hides the old rows meanwhile.
                                tableLoaded = false;
                                clearReport();

                            }
                        }, mYear, mMonth, mDay);
                datePickerDialog.setTitle("Select date To");
                datePickerDialog.show();
            }
        });


        reportList = (ListView) findViewById(R.id.ListViewRep);
       reportList.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                      }
                });

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Each keystroke requeries the loaded table, so the list narrows as the search
                // text changes without rebuilding the summary.
                if (dataReady) {
                    queryStock();
                    stockAdapter.changeCursor(reportCursor);
                    reportList.setAdapter(stockAdapter);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_share_print, menu);
        return true;
    }

    /**
     * Each of the three actions needs API 19 and a finished load, renders a new PDF, then views,
     * prints or shares it; they return false early when not ready or when the PDF could not be
     * written.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String pdfname;

        // Handle item selection
        switch (item.getItemId()) {

            case R.id.action_PdfRep:
                if (Build.VERSION.SDK_INT < 19) {
                    Toast.makeText(this, "Requires Android version Kitkat or higher",
                            Toast.LENGTH_LONG).show();
                } else {
                    if (!reportReady) return false;
                    pdfname = buildPdf();
                    if (pdfname.isEmpty()) return false;
                    helper.viewPdf(pdfname, this);
                }
                break;

            case R.id.action_Print:
                if (Build.VERSION.SDK_INT < 19) {
                    Toast.makeText(this, "Requires Android version Kitkat or higher",
                            Toast.LENGTH_LONG).show();
                } else {
                    if (!reportReady) return false;
                    pdfname = buildPdf();
                    if (pdfname.isEmpty()) return false;
                    helper.printDocument(pdfname, "Balance", this);
                }
                break;

            case R.id.action_Share:
                if (Build.VERSION.SDK_INT < 19) {
                    Toast.makeText(this, "Requires Android version Kitkat or higher",
                            Toast.LENGTH_LONG).show();
                } else {
                    if (!reportReady) return false;
                    pdfname = buildPdf();
                    if (pdfname.isEmpty()) return false;
                    helper.sharePdf(pdfname, this);
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Returning to the activity forces the next Go to rebuild the summary, so changes made
        // elsewhere are picked up.
        tableLoaded = false;
    }

    @Override
    protected void onDestroy() {
        // Releases the last report cursor and the temporary database opened in onCreate.
        if (reportCursor != null && !reportCursor.isClosed()) reportCursor.close();
        if (writableDb != null && writableDb.isOpen()) writableDb.close();
        super.onDestroy();
    }
}
