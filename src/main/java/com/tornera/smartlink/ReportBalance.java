/*
 * Builds an account balance report as of a chosen date, shows it in a list, and can render it to a
 * PDF for sharing, viewing or printing. onCreate reads settings and wires up the date picker, the
 * account type spinner and the Go button. Go calls loadBalances, which runs BalanceLoadTask: it
 * copies accounts with signed opening balances into a temporary table, adds the movements that the
 * helper computes up to dateKey, and totals the result. onPostExecute binds the non-zero rows to
 * BalanceCursorAdapter and sets reportReady. The menu actions then call buildPdf, which walks the
 * same shared cursor field. Throughout, a positive balance means debit and a negative one means
 * credit.
 */
package com.tornera.smartlink;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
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

import androidx.appcompat.app.ActionBar;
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

public class ReportBalance extends AppCompatActivity {
    SmartLinkDatabaseHelper settings;
    SmartLinkHelper reportHelper = new SmartLinkHelper();
    PhotoDbHelper tempDbHelper;
    Cursor cursor;
    Spinner typeSpinner;
    EditText editTextDate;
    TextView balanceText;
    ListView accountList;
    String dateKey;
    private ProgressDialog progressDialog;
    private String acctype = "All";
    private String selectedType;
    private String reportTitle = "T R I A L  B A L A N C E";
    /**
     * cursor is still null when this field initialiser runs, so the adapter starts empty.
     * onPostExecute later swaps in the real cursor through changeCursor.
     */
    BalanceCursorAdapter adapter = new BalanceCursorAdapter(this, cursor);
    Boolean trialBalance = false;
    String filterText = "",chargeName, taxSystem;
    /**
     * balanceStale is set true after each computation and set false by edits to the option field,
     * by picking a date, and by onResume. reportReady gates every PDF menu action.
     */
    Boolean isRestricted = true,balanceStale = false,reportReady = false, taxAdded;
    /**
     * Set while a BalanceLoadTask is running and cleared at the end of onPostExecute, so only one
     * load runs at a time.
     */
    private boolean balanceLoading = false;
    String currency_name = "";


    /**
     * Binds each tempTB row to the tb_list layout. BALANCE is split into the Debit or Credit
     * column by its sign.
     */
    private class BalanceCursorAdapter extends CursorAdapter {
        SmartLinkHelper formatter = new SmartLinkHelper();

        // The adapter constructor
        private BalanceCursorAdapter(Context context, Cursor cursor) {
            super(context, cursor, 0);
        }

        // The newView method is used to inflate a new view and return it,
        // you don't bind any data to the view at this point.
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return LayoutInflater.from(context).inflate(R.layout.tb_list, parent, false);
        }

        // The bindView method is used to bind all data to a given view
        // such as setting the text on a TextView.
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Find fields to populate in inflated template
            TextView idLabel =(TextView) view.findViewById(R.id.AccID);
            TextView nameLabel = (TextView) view.findViewById(R.id.AccName);
            TextView drLabel = (TextView) view.findViewById(R.id.Debit);
            TextView crLabel= (TextView) view.findViewById(R.id.Credit);
            TextView descLabel = (TextView) view.findViewById(R.id.Desc);
            // Extract properties from cursor
            String bal = cursor.getString(cursor.getColumnIndexOrThrow("BALANCE"));
            // A null or empty BALANCE is treated as "0", because new BigDecimal would throw on
            // either.
            if(bal == null){
                bal="0";
            }
            if(bal.isEmpty()){
                bal="0";
            }
            String Ac_date = cursor.getString(cursor.getColumnIndexOrThrow("GROUP_NAME"));
            String Ac_id = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
            BigDecimal amount = new BigDecimal(bal);
            // Only positive amounts go in the Debit column. Zero or negative amounts go in Credit
            // as the absolute value, so -250 is shown as 250 under Credit. Zero rows are excluded
            // by the list query anyway.
            if (amount.compareTo(BigDecimal.ZERO) > 0) {
                crLabel.setText("");
                drLabel.setText(reportHelper.formatAmountPadded(amount,currency_name));
            } else {
                crLabel.setText(reportHelper.formatAmountPadded(amount.abs(),currency_name));
                drLabel.setText("");
            }
            nameLabel.setText(cursor.getString(cursor.getColumnIndexOrThrow("ACC_NAME")));
            descLabel.setText(Ac_date);
            idLabel.setText(Ac_id);
            // The id is bound but hidden, so each row still carries its account _id.
            idLabel.setVisibility(View.GONE);

        }
    }


    private void loadBalances() {
        // Repeated taps on Go while a load is running return here without starting a second task.
        if (balanceLoading) {
            return;
        }
        balanceLoading = true;

        this.balanceText.setText("");
        editTextDate.setError( null );

        // The string argument is not read by doInBackground.
        new BalanceLoadTask().execute("");
    }

    /**
     * Detaches the list and clears reportReady, so no PDF can be built until a fresh load
     * finishes. The cursor field itself is left as it is.
     */
    private void clearReport(){
        accountList.setAdapter(null);
        balanceText.setText("");
        reportReady = false;
    }



    /**
     * Runs one report load. The temporary tables are rebuilt in the background, and the list,
     * total and flags are updated on the UI thread afterwards.
     */
    private class BalanceLoadTask extends AsyncTask<String, String, String> {
        /**
         * Both databases are opened when the task object is constructed on the UI thread. They are
         * closed in onPostExecute.
         */
        SQLiteDatabase db1 = ReportBalance.this.settings.getReadableDatabase();
        SQLiteDatabase  db2 = tempDbHelper.getWritableDatabase();
        String searchText;
        BigDecimal total = BigDecimal.ZERO ;
        /**
         * These two lists are filled in parallel by loadCustomerBalances: the amount at index i
         * belongs to the account id at index i.
         */
        private ArrayList<String> listAccId = new ArrayList <String>();
        private ArrayList<Double> listAmt = new ArrayList <Double>();



        @Override
        protected void onPreExecute() {
            // The dialog stays up for the whole run. onProgressUpdate changes its text, and
            // onPostExecute dismisses it.
            progressDialog = ProgressDialog.show(ReportBalance.this, "", "Preparing..., please wait");
            EditText editText = findViewById(R.id.editTextopt);
            searchText = editText.getText().toString();
        }

        @Override
        protected String doInBackground(String... ts) {
            // tempTB is dropped and recreated on every run, so no rows from an earlier date or
            // type survive.
            db2.execSQL("drop table IF EXISTS tempTB " );
            db2.execSQL("Create table tempTB " +
                    "(_id INTEGER PRIMARY KEY ," +
                    "ACC_NAME VARCHAR(40),"  +
                    "Group_id integer," +
                    "GROUP_NAME," +
                    " BALANCE DECIMAL(12,3) DEFAULT 0 ," +
                    " ADDRESS VARCHAR(50),"  +
                    "AREA VARCHAR(30),"      +
                    "PHONE VARCHAR(25),"     +
                    "ACC_TYPE TEXT(3))");


            // clean table
            db2.execSQL("DELETE FROM tempTB " );

            //Load accounts
            String sman = settings.getOrCreateSetting("client_codew", "", "Client tvpcode on w. server", "String", 502,0);
            // Only the exact stored string "True" turns the salesman filter on. The salesman code
            // is used as a LIKE pattern, so any % or _ in it acts as a wildcard.
            Boolean cust_filter = settings.getOrCreateSetting("cust_sm_filter", "False", "Filter customer list by salesman", "Boolean", 511,0).equals("True");
            if (cust_filter) {
                cursor = db1.rawQuery("Select * from Accounts  Where SMAN_CODE LIKE ? ", new String[]{sman});
            } else {
                cursor = db1.rawQuery("Select * from Accounts ", null);
            }
            publishProgress("Loading Customers");
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        // Only accounts of the chosen type are listed; the trial balance takes all.
                        if (!trialBalance && !acctype.equals("All") && !acctype.equals(cursor.getString(cursor.getColumnIndex("ACC_TYPE")))) continue;
                        // A null opening balance counts as "0". Only the exact string "0" is
                        // forced to DR without reading OPBAL_TYPE; any other value takes its DR/CR
                        // type from the row.
                        String Bal = cursor.getString(cursor.getColumnIndex("OP_BALANCE"));
                        if (Bal == null) {
                            Bal = "0";
                        }
                        // total is used here as per-account scratch space. It is reset to zero
                        // before the grand total is summed.
                        total = reportHelper.toBigDecimal(Bal);
                        String Dcr;
                        if (!Bal.equals("0")) {
                            Dcr = cursor.getString(cursor.getColumnIndex("OPBAL_TYPE"));
                        } else {
                            Dcr = "DR";
                        }
                        // Credit openings are stored negated. For example, OP_BALANCE "150" with
                        // OPBAL_TYPE "CR" is stored as BALANCE -150, while "150" with "DR" stays
                        // 150.
                        if (Dcr.equals("CR")) {
                            total=total.multiply(new BigDecimal("-1"));
                        }

                        ContentValues values = new ContentValues();
                        // The account's own _id becomes the tempTB key, and the balance updates
                        // below match rows on it.
                        values.put("_id", cursor.getString(cursor.getColumnIndex("_id")));
                        values.put("ACC_NAME", cursor.getString(cursor.getColumnIndex("ACC_NAME")));
                        values.put("Group_id", cursor.getString(cursor.getColumnIndex("GROUP_ID")));
                        // SQLite column names are case-insensitive, so "group_name" fills the
                        // GROUP_NAME column.
                        values.put("group_name", cursor.getString(cursor.getColumnIndex("GROUP_NAME")));
                        values.put("BALANCE", total.toString());
                        values.put("ADDRESS", cursor.getString(cursor.getColumnIndex("ADDRESS")));
                        values.put("AREA", cursor.getString(cursor.getColumnIndex("AREA")));
                        values.put("PHONE", cursor.getString(cursor.getColumnIndex("PHONE")));
                        values.put("ACC_TYPE", cursor.getString(cursor.getColumnIndex("ACC_TYPE")));
                        db2.insert("tempTB", null, values);


                    }
                    while (cursor.moveToNext());
                }
            }
                cursor.close();


            db2.execSQL("drop table IF EXISTS tempTrans " );
            db2.execSQL("Create table tempTrans " +
                    "(TRANS_NO VARCHAR(10)," +
                    "TRANS_DATE LONG," +
                    "ACC_ID_DR INTEGER," +
                    "ACC_ID_CR INTEGER ," +
                    "ACC_NAME VARCHAR(40),"  +
                    "NARRATION  VARCHAR(100) ,"  +
                    " AMOUNT DECIMAL(10,3))");


            // clean table
            db2.execSQL("DELETE FROM tempTrans " );

            //recalculate balance
            publishProgress("Processing Transactions");
            // dateKey is the yyyyMMdd string from the date picker. taxSystem and taxAdded come
            // from the settings read in onCreate. The results arrive in listAccId and listAmt.
            reportHelper.loadCustomerBalances(db1,  dateKey,   true, taxSystem, taxAdded,
                    listAccId, listAmt);
            balanceStale=true;




            // apply the transaction amounts to the temporary balances
            publishProgress("Preparing output");
            cursor = db2.rawQuery("Select * from tempTrans; ",null);
            cursor.close();
            // Each pair adds its amount to the matching row. Ids with no tempTB row, such as
            // accounts excluded by type, update nothing. Repeated ids accumulate: opening -150
            // plus amounts 200 and -20 gives 30.
            for (int i = 0; i < listAccId.size(); i++){
                String id = listAccId.get(i);
                String abc = "update tempTB set Balance=Balance+"+ listAmt.get(i).toString()+" where _id=" + id;
                db2.execSQL(abc);
            }
            // The pairs are emptied once they have been applied.
            listAccId.clear();
            listAmt.clear();
            // The grand total sums every tempTB row, including zero balances. For example, 500,
            // -300 and -200 sum to 0; in trial balance mode a non-zero sum is the opening-balance
            // difference.
            total = BigDecimal.ZERO;
            cursor = db2.rawQuery("Select Balance from tempTB ", null);
            if (cursor.moveToFirst()) {
                do{
                   total = total.add(reportHelper.toBigDecimal(cursor.getString(0))) ;
                } while (cursor.moveToNext());
            }
            cursor.close();




            return "";
        }

    @Override
    protected void onProgressUpdate(String... strings) {
        // Runs on the UI thread with the stage name passed to publishProgress.
        progressDialog.setMessage(strings[0]);
    }

    @Override
    protected void onPostExecute(String s) {

            // Only non-zero balances are listed, grouped by group name and then account name. This
            // cursor stays in the shared field for buildPdf and is closed by the next changeCursor
            // or by onDestroy.
            cursor = db2.rawQuery("Select * from tempTB  where balance <> 0 order by group_name, Acc_name" ,null);
            // changeCursor also closes the cursor the adapter held before.
            adapter.changeCursor(cursor);
            accountList.setAdapter(adapter);
            String text=trialBalance?"Diff. in Op Bal : ":"Total : ";
            text+=total.abs().toString();
            // A zero total is labelled Dr. For example, -1250.5 becomes "Total : 1250.5 (Cr)".
            if (total.compareTo(BigDecimal.ZERO) < 0)  {
                text += " (Cr)";
            } else {
                text += " (Dr)";
            }
            balanceText.setText(text);
            if (cursor.getCount() == 0){
                Toast.makeText(ReportBalance.this,"No data found",Toast.LENGTH_LONG).show();

            }
            if (db1.isOpen()) {
                db1.close();
            }
            if (db2.isOpen()) {
                db2.close();
            }


            // Only after this can the menu actions build a PDF from the cursor.
            reportReady =true;
            balanceLoading = false;
            progressDialog.dismiss();

    }

}


    private String buildPdf( ) {

        Boolean newPage;

        // PdfDocument needs API 19. Returning "" tells every caller that no file was made.
        if (Build.VERSION.SDK_INT < 19) {
            Toast.makeText(this,"PDF Creation requires OS version of 4.4 or higher",Toast.LENGTH_LONG).show();
        }
        if (Build.VERSION.SDK_INT < 19) {
            return "";
        }

        // A closed cursor, for example after onDestroy, yields "" instead of a PDF.
        if (this.cursor.isClosed()){
            return "";
        }
        int page = 1;
        // create a new document
        PdfDocument document = new PdfDocument();
        newPage = true;

        String Header = settings.getOrCreateSetting("Company_Name", "", "Company Name", "String", 100,0);

        // create a page description
        PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(500, 842, page).create();

        // start a page
        PdfDocument.Page document_page = document.startPage(pageInfo);
        Canvas canvas = document_page.getCanvas();
        Paint title = new Paint();
        title.setColor(Color.BLACK);
        title.setTextSize(16);
        int left = 30;
        int top = 50;
        int line_gap = 15;
        // The company block is drawn only on the first page's canvas, above the first page
        // heading.
        canvas.drawText(Header,left, top, title);

        title.setTextSize(10);
        top+=line_gap;
        Header = settings.getOrCreateSetting("Company_Add", "", "Company Address", "String", 101,0);
        if (Header.length()>0) {
            canvas.drawText(Header, left, top, title);
            top+=line_gap;
        }

        Header = settings.getOrCreateSetting("Company_Area", "", "Company Area", "String", 102,0) +
                "  " +
                settings.getOrCreateSetting("Company_Phone", "", "Company Phone", "String", 103,0);
        // The two-space separator alone is 2 characters, so the line is skipped when area and
        // phone are both empty. Any text longer than 5 characters is drawn.
        if (Header.length()>5) {
            canvas.drawText(Header, left, top, title);
            top += line_gap;
        }

        Header = settings.getOrCreateSetting("Company_Web", "", "Company Web", "String", 103,0)
                + ", " +
                settings.getOrCreateSetting("Company_Email", "", "Company Email", "String", 103,0);
        // With web and email both empty, only ", " (2 characters) remains, which fails the length
        // test, so the line is skipped.
        if (Header.length()>5) {
            canvas.drawText(Header, left, top, title);
            top += line_gap;
        }

        // Header is reused here as the "As on" date line, which is drawn under the title on every
        // page.
        Header = "As on " + editTextDate.getText().toString();

        // The hidden spinner still fires its initial selection and replaces reportTitle, so trial
        // balance mode sets its title back here.
        if (trialBalance){
            reportTitle = "T R I A L  B A L A N C E";
        }

        title.setTextSize(8);
        int line = 0;
        int currentTop = top;
        BigDecimal tot_cr = BigDecimal.ZERO;
        BigDecimal tot_dr = BigDecimal.ZERO;

        if (cursor != null) {
            if (cursor.getCount()>0) {
                cursor.moveToFirst();
                do {

                    // After 50 rows the page is closed with a rule, and a new page starts at y 50
                    // with a fresh heading.
                    if (line >= 50) {
                        canvas.drawLine(10, currentTop, 490, currentTop, title);
                        document.finishPage(document_page);
                        page += 1;
                        newPage = true;
                        pageInfo = new PdfDocument.PageInfo.Builder(500, 842, page).create();
                        document_page = document.startPage(pageInfo);
                        canvas = document_page.getCanvas();
                        currentTop = 50;
                        line = 0;

                    }
                    // newPage is true for the first row and after each page break, so the title,
                    // date, page number and column headings appear once per page.
                    if (newPage) {
                        newPage = false;
                        title.setTextSize(16);
                        title.setFakeBoldText(true);
                        // The title is centred on 250, half the page width. A title 180 points
                        // wide starts at x 160.
                        int modifyLeft = 250 - (int) title.measureText(reportTitle) / 2;
                        canvas.drawText(reportTitle, modifyLeft, currentTop, title);
                        title.setTextSize(14);
                        currentTop += line_gap;

                        title.setFakeBoldText(false);
                        title.setTextSize(10);
                        canvas.drawText(Header, left, currentTop, title);
                        String pageno = "Page : " + page;
                        canvas.drawText(pageno, 400, currentTop, title);
                        currentTop += line_gap;

                        title.setTextSize(10);

                        canvas.drawLine(left, currentTop, 470, currentTop, title);
                        currentTop += 12;
                        // The column labels sit at x 360 and 430. The amounts below are
                        // right-aligned to x 390 and 465 by subtracting their measured width.
                        canvas.drawText("Debit", left + 330, currentTop, title);
                        canvas.drawText("Credit", left + 400, currentTop, title);
                        currentTop += 8;
                        canvas.drawLine(left, currentTop, 470, currentTop, title);
                        currentTop += line_gap - 5;

                    }
                    title.setTextSize(9);

                    BigDecimal balance = new BigDecimal(cursor.getString(cursor.getColumnIndexOrThrow("BALANCE")));
                    String   value_str = "";
                    String   vDebit    = "";
                    // Zero or positive balances go to Debit, and negative ones go to Credit as
                    // their absolute value. The totals add the raw amounts before they are
                    // formatted for display.
                    if (balance.compareTo(BigDecimal.ZERO) >= 0) {
                        vDebit= balance.toString();
                    } else {
                        value_str= balance.abs().toString();
                    }
                    String AccName = cursor.getString(cursor.getColumnIndexOrThrow("ACC_NAME"));
                    if (value_str == null) {
                        value_str ="";
                    } else {
                        if (value_str.length() > 0) {
                            tot_cr = tot_cr.add(new BigDecimal(value_str));
                            value_str = reportHelper.formatAmountGrouped(new BigDecimal(value_str),currency_name);
                        }
                    }
                    if (vDebit == null) {
                        vDebit ="";
                    } else {
                        if (vDebit.length() > 0) {
                            tot_dr = tot_dr.add(new BigDecimal(vDebit));
                            vDebit = reportHelper.formatAmountGrouped(new BigDecimal(vDebit),currency_name);
                        }
                    }

                    canvas.drawText(AccName, left, currentTop, title);
                    canvas.drawText(vDebit, 390 - title.measureText(vDebit), currentTop, title);
                    canvas.drawText(value_str, 465 - title.measureText(value_str), currentTop, title);


                    line++;
                    // Rows are 17 points apart, which is the space the page break allows for.
                    currentTop += 17;

                } while (cursor.moveToNext());
            }

            // The totals row is drawn even for an empty cursor. In that case no heading is drawn,
            // and both totals are zero.
            title.setTextSize(9);
            canvas.drawLine(left, currentTop, 470, currentTop, title);
            currentTop += 10;
            String totDr=reportHelper.formatAmountGrouped(tot_dr,currency_name);
            float Width   =  title.measureText(totDr);
            canvas.drawText("Total:", 300, currentTop, title);

            canvas.drawText(totDr, 390 - Width, currentTop, title);
            String totCr = reportHelper.formatAmountGrouped(tot_cr,currency_name);
            canvas.drawText(totCr, 465 - title.measureText(totCr), currentTop, title);
            canvas.drawLine(left, currentTop+10, 470, currentTop+10, title);
        }


        document.finishPage(document_page);
        // Every build writes to the same ReportOS.pdf in the helper's storage directory, replacing
        // the previous report.
        String targetPdf = reportHelper.getStorageDir(ReportBalance.this).getAbsolutePath() + "/ReportOS.pdf";
        // write the document content

        File filePath = new File(targetPdf);
        // Any earlier file is removed first, and a failed delete is ignored.
        if (filePath.exists()) {
            try {
                filePath.delete();
            } catch (Exception e) {
            }
        }

        // try-with-resources closes the stream. On an IOException the user sees a toast and "" is
        // returned, so callers stop before sharing, viewing or printing.
        try (FileOutputStream out = new FileOutputStream(filePath)) {
            document.writeTo(out);
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, "Something wrong: " + e.toString(), Toast.LENGTH_LONG).show();
            targetPdf = "";
        }
        // close the document
        document.close();
        return targetPdf;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_balance);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

            // Settings are read from the database named by getFinYearDbName, so each financial
            // year keeps its own values.
            String finyear = reportHelper.getFinYearDbName(this);
        settings = new SmartLinkDatabaseHelper(this, finyear);
        //Account type spinner
        typeSpinner = (Spinner) findViewById(R.id.spinnerType);
        // The listener below maps these labels to CUS, SUP, GEN and CLI. Because the spinner
        // selects its first item on layout, acctype becomes CUS even though it starts as "All".
        String[] spinnerArray = {"Customers","Suppliers", "Accounts","Clients"};

        ArrayAdapter<String> typeAdapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, spinnerArray);
        typeSpinner.setAdapter(typeAdapter);

        // BalanceLoadTask rebuilds its tables in this database on each run.
        tempDbHelper = new PhotoDbHelper(this, "Reptemp.db");

        isRestricted = (reportHelper.getLoginDay(this)==0);
        currency_name = settings.getOrCreateSetting("currency_name","", "Currency  short Name", "String", 502, 0);
        // The tax system is upper-cased, so "gst" and "GST" are passed to the balance calculation
        // the same way.
        taxSystem = settings.getOrCreateSetting("Tax_System","OFF", "TAX System : GST / VAT / OFF", "String", 126, 0).toUpperCase();
        taxAdded = settings.getOrCreateSetting("Tax_Addition","False", "TAX to be added extra to price", "Boolean", 127, 0).equals("True");


        Button buttonGo = (Button) findViewById(R.id.buttongo);
        buttonGo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                loadBalances();
            }

        });

        buttonGo.requestFocus();
        balanceText = (TextView) findViewById(R.id.TextViewBalance);
        editTextDate = (EditText) findViewById(R.id.editTextDateTo);
        // dateKey (yyyyMMdd) drives the query, and the field shows dd-MM-yyyy. Both start at
        // today, and the picker keeps them in step.
        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyyMMdd");
        dateKey= sdf1.format(new Date());
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
        editTextDate.setText(sdf.format(new Date()));

        balanceText.setText("");


        Bundle extras = getIntent().getExtras();
        // The trial balance flag is read from the intent only on a fresh start, not when the
        // activity is restored from saved state.
        if (savedInstanceState == null){

            if( extras != null ) {

                trialBalance          = extras.getBoolean("isTB");
                if (trialBalance){
                    // Trial balance mode hides the type choice. The load task ignores acctype
                    // while trialBalance is true.
                    typeSpinner.setVisibility(View.INVISIBLE);
                    this.acctype = "All";
                    this.trialBalance = true;
                    toolbar.setTitle("Trial Balance");
                    setSupportActionBar(toolbar);


                }

            }
        }



        // spinner listener

        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // Each label sets both the ACC_TYPE code used by the filter and the PDF title.
                selectedType = typeSpinner.getSelectedItem().toString();
                switch (selectedType) {
                    case "Customers":
                        acctype = "CUS";
                        reportTitle="Customers Balance Report";
                        break;
                    case "Suppliers":
                        acctype = "SUP";
                        reportTitle="Suppliers Balance Report";

                        break;
                    case "Clients":
                        acctype = "CLI";
                        reportTitle="Clients Balance Report";

                        break;
                    case "Accounts":
                        acctype="GEN";
                        reportTitle="Gen Accounts Balance Report";

                        break;
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                acctype = "";
            }
        });

        EditText editTextOpt = (EditText) findViewById(R.id.editTextopt);
        editTextOpt.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // Any edit to the option field marks the computed balances as no longer current.
                balanceStale = false;

            }
        });
        chargeName = settings.getOrCreateSetting("Sales_Bill_ChargeName", "Freight", "Sales Bill-Add. Charges Name ", "String", 107,0);
        // The option field is shown only when the charge name setting contains "#@".
        if (!chargeName.contains("#@")){
            editTextOpt.setVisibility(View.GONE);

        }
        // edittext date to
        editTextDate.setInputType(InputType.TYPE_NULL);
        // The field takes no keyboard input, so the date can be changed only through this picker.
        editTextDate.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View view)  {
                // The picker always opens on today's date, not on the date chosen earlier.
                Calendar cal = Calendar.getInstance();

                int y = cal.get(Calendar.YEAR);
                int m = cal.get(Calendar.MONTH);
                int d = cal.get(Calendar.DAY_OF_MONTH);

                DatePickerDialog datePickerDialog = new DatePickerDialog(
                        ReportBalance.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                        DecimalFormat sdfr = new DecimalFormat("00");
                        String dayStr = sdfr.format(day);
                        // DatePicker months start at 0, hence the +1. Day 7 with month index 0
                        // gives "07" and "01".
                        String monStr = sdfr.format(month + 1);
                        DecimalFormat sdfry = new DecimalFormat("0000");
                        String yearStr = sdfry.format(year);
                        dateKey = yearStr + monStr + dayStr;
                        editTextDate.setText(dayStr + "-" + monStr + "-" + yearStr);
                        balanceStale = false;
                        // Changing the date drops the shown report, so a PDF cannot pair old
                        // figures with the new "As on" date.
                        clearReport();
                    }
                }, y, m, d);
                datePickerDialog.setTitle("Select date To");
                datePickerDialog.show();
            }

        });

        // listener of listview > item click
        accountList = findViewById(R.id.ListViewRep);
        accountList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {


            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int pos, long idRow) {
            }
        });


     }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_share_print, menu);
        return true;
    }
    /**
     * Share, PDF and Print all need API 19 and reportReady. Each builds the PDF and hands its path
     * to the helper, and returns false if nothing was built.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        String targetPdf="";

        switch (item.getItemId()) {

            case R.id.action_Share:
                if (Build.VERSION.SDK_INT < 19) {
                    Toast.makeText(this,"Requires Android version Kitkat or higher",Toast.LENGTH_LONG).show();
                }else {
                        if (!reportReady){return false;}
                            targetPdf = buildPdf();
                            if (targetPdf.isEmpty()) {return false;}
                            reportHelper.sharePdf(targetPdf,this);
                    }
                break;

            case R.id.action_PdfRep:

                if (Build.VERSION.SDK_INT < 19) {
                    Toast.makeText(this,"Requires Android version Kitkat or higher",Toast.LENGTH_LONG).show();
                }else {
                    if (!reportReady){return false;}


                    targetPdf = buildPdf();
                    if (targetPdf.isEmpty()) {
                        return false;
                    }
                    reportHelper.viewPdf(targetPdf,this);
                }



                break;

            case R.id.action_Print:

                if (Build.VERSION.SDK_INT < 19) {
                    Toast.makeText(this,"Requires Android version Kitkat or higher",Toast.LENGTH_LONG).show();
                }else {
                    if (!reportReady){return false;}


                    targetPdf = buildPdf();
                    if (targetPdf.isEmpty()) {
                        return false;
                    }
                    String printFileName = "Balance";

                    reportHelper.printDocument(targetPdf,printFileName,this);

                }

                break;



            default:
                // Not handled here; fall through to the superclass.
                break;

        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning to the activity also marks the balances as not current.
        balanceStale=false;
    }

    @Override
    protected void onDestroy() {
        // changeCursor(null) closes the report cursor the adapter holds before the activity goes
        // away.
        adapter.changeCursor(null);
        super.onDestroy();
    }
}
