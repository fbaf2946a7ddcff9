/*
 * Lets the user choose a date range and file name, then writes either sales lines or opening-stock
 * lines in that range to a CSV file in the helper's storage directory on a background task, and
 * can open a share chooser for the result. The "Action" intent extra decides both the screen
 * labels and which export ExportTask runs. The dateFrom and dateTo fields are set by the two date
 * pickers and spliced into each query. Each export method opens its own readable database from
 * dbHelper and returns a message string, which onPostExecute shows as a toast.
 */
package com.tornera.smartlink;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ImportExportTrans extends androidx.appcompat.app.AppCompatActivity {

    /**
     * Stays empty unless the intent carries "Action" on a fresh start. Only values containing
     * "Export" make the start button do anything, and only "Export-Sales" and "Export-OpStock"
     * choose an export.
     */
    private String action = "";
    EditText fileNameEdit, dateFromEdit, dateToEdit;
    CheckBox shareCheckBox, sumCheckBox;
    SmartLinkDatabaseHelper dbHelper;
    /**
     * Eight-digit yyyyMMdd strings. They go unquoted into the between clause, so the date columns
     * are compared against plain integers.
     */
    String dateFrom, dateTo;
    SmartLinkHelper helper = new SmartLinkHelper();
    /**
     * Created in onPreExecute and dismissed in onPostExecute, so it spans the whole background
     * export.
     */
    private ProgressDialog progressDialog;

    Boolean flag = true;

    /**
     * Passes itself as the scanner callback so the written CSV is indexed and visible to other
     * apps. Both callbacks are empty, so the scan result is ignored.
     */
    private class MediaScanClient implements MediaScannerConnection.MediaScannerConnectionClient{
        @Override public void onMediaScannerConnected() {}
        public void scanFile(Context context, String path) {
            MediaScannerConnection.scanFile(context,new String[] { path },null, this);
        }

        @Override public void onScanCompleted(String path, Uri uri) {}
    }

    /**
     * Writes a header line built from the cursor's column names, then one comma-joined line per
     * row, with CRLF line ends. With zero rows the file is still created by FileWriter but left
     * empty, and the result stays "Export Completed".
     */
    private String exportSales(String filename) {
         String result = "Export Completed";
        File root = helper.getStorageDir(this);
        File file = new File(root, filename);
        // This handle is closed on the success path and in the catch, and is also handed to
        // closeExport in finally.
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Indexed by the stored SALE_MODE value. Only 0 to 3 map to a label. Any other value
        // throws, and the outer catch turns that into an error result for the whole export.
        String [] SaleModes =  new String[]{"Cash","Credit","Card","Other"};
        Cursor curCSV = null;
        BufferedWriter bw = null;
        try {
            // CUST_ID is aliased to CUST_CODE so the per-column check below can swap it for an
            // account code. AMOUNT is computed as PRICE*QTY, and ordering by bill then SL_No keeps
            // each bill's lines together.
            String sql = "select  BILL_NO,BILL_DATE,CUST_ID AS CUST_CODE,CUST_NAME,SALE_MODE,SL_No, PROD_CODE,PROD_NAME ,PRICE, QTY ,ss.UOM,PRICE*QTY as  AMOUNT,PACK_QTY  from sales_sub ss inner join sales s on ss.sale_id= s._id inner join products p on ss.prod_id=p.ID  where s.bill_date between "+dateFrom+ " and "+ dateTo + " order by bill_no,SL_No";
            curCSV = db.rawQuery(sql, null);
            // The file is created or truncated here, before the row count is known.
            FileWriter fw = new FileWriter(file);
            bw = new BufferedWriter(fw);
            int rowcount = 0;
            int colcount = 0;
            rowcount = curCSV.getCount();
            colcount = curCSV.getColumnCount();
            String colValue = "";
            if ( rowcount > 0){
                curCSV.moveToFirst();
                for (int i = 0; i < colcount; i++) {
                    if (i != colcount - 1) {
                        bw.write(curCSV.getColumnName(i) + ",");
                    } else {
                        bw.write(curCSV.getColumnName(i));
                    }
                }
                bw.write("\r\n");
                for (int i = 0; i < rowcount; i++) {
                     curCSV.moveToPosition(i);
                    for (int j = 0; j < colcount; j++) {
                        // A null cell becomes blank rather than the text "null". Date and code
                        // columns are then rewritten from the raw cursor value.
                        colValue= curCSV.getString(j);
                        if (colValue == null) {
                            colValue = "";
                        }
                        // Column names are upper-cased before comparing, so the alias matches
                        // whatever case SQLite reports.
                        if (curCSV.getColumnName(j).toUpperCase().equals("CUST_CODE")) {
                            colValue = helper.getAccountCode(curCSV.getString(j), dbHelper);
                        }else if (curCSV.getColumnName(j).toUpperCase().equals("SALE_MODE")) {
                            // For example, a stored 1 is written as "Credit".
                            colValue = SaleModes[curCSV.getInt(j)];
                        }else if (curCSV.getColumnName(j).toUpperCase().equals("BILL_DATE")) {
                            // The stored long is turned into display text by
                            // helper.formatLongDate.
                            colValue = helper.formatLongDate(curCSV.getLong(j));
                        }
                        if (j != colcount - 1) {
                            bw.write(colValue + ",");
                        } else {
                            bw.write(colValue);
                        }
                    }
                    bw.write("\r\n");
                }
                // The writer and cursor are closed before the scan and share, so other apps read a
                // complete file.
                bw.flush();
                bw.close();
                curCSV.close();
                db.close();
                new MediaScanClient().scanFile(this,file.getAbsolutePath());
                if (shareCheckBox.isChecked()) {
                        Uri uri = null;
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            uri = FileProvider.getUriForFile(
                                    ImportExportTrans.this,
                                    ImportExportTrans.this.getApplicationContext()
                                            .getPackageName() + ".provider", file);
                        }
                        else {
                            uri = Uri.fromFile(file);
                        }
                        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                        // Without this grant, the receiving app cannot open the content URI.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.setType("application/octet-stream");
                        // The address fields are empty, so the user fills them in within the
                        // chosen app.
                        String[] to = {""};
                        String[] cc = {""};
                        intent.putExtra(Intent.EXTRA_EMAIL, to);
                        intent.putExtra(Intent.EXTRA_BCC, cc);
                        intent.putExtra(Intent.EXTRA_STREAM, uri);
                        intent.putExtra(Intent.EXTRA_SUBJECT, "Sales Export to CSV " + dateFrom + " To " + dateTo);
                        startActivity(Intent.createChooser(intent, "Share/mail exported file..."));
                    }catch (Exception ex) {
                            result = "Error in Sharing :" + ex.getMessage();
                        }

                    }
            }

            } catch (Exception sqlEx) {
            // The message is replaced only while db is still open, so a failure raised after the
            // success path closed it leaves "Export Completed".
            if (db.isOpen()) {
                 db.close();
                 result = "Error in export :" + sqlEx.getMessage().toString();
            }
        } finally {
            // bw and curCSV may still be null here if the failure happened before they were
            // assigned, and they may already be closed.
            helper.closeExport(bw, curCSV, db);
        }
        return result;
    }

    /**
     * Follows the same write, scan and share steps as exportSales. sumCheckBox chooses between
     * per-line detail and per-product totals.
     */
    private String exportOpStock(String filename) {
            String result = "Export Completed";
            File root = helper.getStorageDir(this);
            File file = new File(root, filename);
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor curCSV = null;
            BufferedWriter bw = null;
            try {
                // In summary mode there is one row per product code, name, UOM, pack quantity and
                // barcode. For example, lines at cost 10 qty 2 and cost 20 qty 1 give Cost 15, QTY
                // 3 and AMOUNT 40. The summary has no TRANS_DATE column, so no date formatting
                // happens in that mode.
                String sql = sumCheckBox.isChecked() ? ("select   PROD_CODE,PROD_NAME ,avg(ss.COST) as Cost, sum(QTY) as QTY ,ss.UOM, sum(ss.COST*QTY) as  AMOUNT,PACK_QTY,barcode  from Opening_Stock_sub ss inner join opening_Stock s on ss.trans_id= s._id inner join products p on ss.prod_id=p.ID  where s.trans_date between " + dateFrom + " and " + dateTo + " group by prod_code,prod_name,ss.UOM,pack_Qty,barcode ")
                            : ("select  TRANS_NO,TRANS_DATE,SL_No, PROD_CODE,PROD_NAME ,ss.COST, QTY ,ss.UOM, ss.COST*QTY as  AMOUNT,PACK_QTY,barcode,notes  from Opening_Stock_sub ss inner join opening_Stock s on ss.trans_id= s._id inner join products p on ss.prod_id=p.ID  where s.trans_date between "+dateFrom+ " and "+ dateTo + " order by trans_no,SL_No");
                curCSV = db.rawQuery(sql, null);
                FileWriter fw = new FileWriter(file);
                bw = new BufferedWriter(fw);
                int rowcount = 0;
                int colcount = 0;
                rowcount = curCSV.getCount();
                colcount = curCSV.getColumnCount();
                String colValue = "";
                if ( rowcount > 0){
                    curCSV.moveToFirst();
                    for (int i = 0; i < colcount; i++) {
                        if (i != colcount - 1) {
                            bw.write(curCSV.getColumnName(i) + ",");
                        } else {
                            bw.write(curCSV.getColumnName(i));
                        }
                    }
                    bw.write("\r\n");
                    for (int i = 0; i < rowcount; i++) {
                        curCSV.moveToPosition(i);
                        for (int j = 0; j < colcount; j++) {
                            // The null check runs first, so TRANS_DATE is only formatted when a
                            // value is present.
                            colValue = curCSV.getString(j);
                            if (colValue == null) {
                                colValue = "";
                            } else { if (curCSV.getColumnName(j).toUpperCase().equals("TRANS_DATE")) {
                                colValue = helper.formatLongDate(curCSV.getLong(j));
                            }
                            }
                            if (j != colcount - 1) {
                                bw.write(colValue + ",");
                            } else {
                                bw.write(colValue);
                            }
                        }
                        bw.write("\r\n");
                    }
                    bw.flush();
                    bw.close();
                    curCSV.close();
                    db.close();
                    // The scan runs only after the writer, cursor and database are closed, so the
                    // indexed file is complete.
                    new MediaScanClient().scanFile(this,file.getAbsolutePath());
                    if(shareCheckBox.isChecked()) {
                            Uri uri = null;

                        try {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                uri = FileProvider.getUriForFile(
                                        ImportExportTrans.this,
                                        ImportExportTrans.this.getApplicationContext()
                                                .getPackageName() + ".provider", file);
                            } else {
                                uri = Uri.fromFile(file);
                            }
                            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            intent.setType("application/octet-stream");
                            String[] to = {""};
                            String[] cc = {""};
                            intent.putExtra(Intent.EXTRA_EMAIL, to);
                            intent.putExtra(Intent.EXTRA_BCC, cc);
                            intent.putExtra(Intent.EXTRA_STREAM, uri);
                            // The subject carries the raw yyyyMMdd strings, not the dd-MM-yyyy
                            // display text.
                            intent.putExtra(Intent.EXTRA_SUBJECT, "Op.Stock Export to CSV " + dateFrom + " To " + dateTo);
                            startActivity(Intent.createChooser(intent, "Share/mail exported file..."));
                        } catch (Exception ex) {
                                result = "Error in Sharing :" + ex.getMessage();
                            }
                    }
                }
            } catch (Exception sqlEx) {
                if (db.isOpen()) {
                    db.close();
                    result = "Error in export :" + sqlEx.getMessage().toString();
                }
            } finally {
                helper.closeExport(bw, curCSV, db);
            }
            return result;
    }

    /**
     * The suffix check is case-sensitive. "stock" becomes "stock.csv", but "stock.CSV" becomes
     * "stock.CSV.csv".
     */
    private void startExport() {
        String fileName = fileNameEdit.getText().toString();
        if (fileName.isEmpty()) {
            fileNameEdit.setError("File name required");
            return;
        }
        if (!fileName.endsWith(".csv")) {
            fileName = fileName + ".csv";
        }

        if (action.contains("Export")) {
            // execute returns at once, and the export itself runs in doInBackground.
            new ExportTask().execute(fileName);

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_import_export_trans);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        fileNameEdit = (EditText)findViewById(R.id.etFilename);
        dateFromEdit = (EditText)findViewById(R.id.editTextdatefrom);
        dateToEdit = (EditText)findViewById(R.id.editTextdateto);
        shareCheckBox = (CheckBox) findViewById(R.id.checkBoxShare);
        sumCheckBox = (CheckBox) findViewById(R.id.checkBoxSum);
        // The database name comes from helper.getFinYearDbName, so exports read that database
        // only.
        dbHelper = new SmartLinkDatabaseHelper(this,helper.getFinYearDbName(this));
        Bundle extras = getIntent().getExtras();
        // On recreation from saved state, the extra is not read and action stays empty.
        if (savedInstanceState == null) {
            if (extras != null) {
                action = extras.getString("Action");
            }

        }

        // Query dates are kept as yyyyMMdd, the fields show dd-MM-yyyy
        final SimpleDateFormat sdfCode = new SimpleDateFormat("yyyyMMdd");
        // Both ends default to today, so an untouched form exports only today's records.
        dateFrom = sdfCode.format(new Date());
        dateTo = sdfCode.format(new Date());
        final SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
        dateFromEdit.setText(sdf.format(new Date()));
        dateToEdit.setText(sdf.format(new Date()));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        final Button startButton = (Button) findViewById(R.id.buttonStartImport);
        // When checkRegistration returns true, the user is sent to Register and the rest of setup
        // is skipped. The start button gets no listener, and the date fields get no picker.
        if (helper.checkRegistration(dbHelper, getApplicationContext())) {
            startActivity(new Intent(getApplicationContext(), Register.class));
            return;
        } else {
            startButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // startExport only queues the task, so the button is enabled again before the
                    // export ends.
                    startButton.setEnabled(false);
                    startExport();
                    startButton.setEnabled(true);
                }
            });
        }

        if (action.contains("Export")) {
            startButton.setText("Start Export");
            toolbar.setTitle(action);
            setSupportActionBar(toolbar);
            ((TextView) findViewById(R.id.textViewInfo)).setText("");
            // The file name defaults to the action text, for example "Export-Sales", which
            // startExport turns into "Export-Sales.csv".
            fileNameEdit.setText(action);

        }
        // The totals option is shown only for opening stock. exportSales never reads it.
        if (action.equals("Export-OpStock")) {
            sumCheckBox.setVisibility(View.VISIBLE);

        }
        // TYPE_NULL keeps the keyboard closed, so the field changes only through the picker.
        dateFromEdit.setInputType(InputType.TYPE_NULL);
        dateFromEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker always opens on today, not on the date chosen before.
                final Calendar c = Calendar.getInstance();
                int mYear = c.get(Calendar.YEAR);
                int mMonth = c.get(Calendar.MONTH);
                int mDay = c.get(Calendar.DAY_OF_MONTH);

                DatePickerDialog dialog = new DatePickerDialog(ImportExportTrans.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear,
                                          int dayOfMonth) {

                        // The picker's month is zero-based, hence the +1. For example, day 5 and
                        // month index 0 become "05" and "01", with the year padded to four digits.
                        DecimalFormat mFormat = new DecimalFormat("00");
                        String day = mFormat.format(dayOfMonth);
                        String month = mFormat.format(monthOfYear + 1);
                        DecimalFormat decformat = new DecimalFormat("0000");
                        String yr = decformat.format(year);
                        // The query string and the visible text are updated together so they stay
                        // in step.
                        dateFrom = yr + month + day;
                        dateFromEdit.setText(day + "-" + month + "-" + yr);

                    }
                }, mYear, mMonth, mDay);
                dialog.setTitle("Select date From");
                dialog.show();
            }
        });


        // Nothing checks that To is not earlier than From. A reversed range matches no rows and
        // gives an empty file.
        dateToEdit.setInputType(InputType.TYPE_NULL);
        dateToEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Calendar c = Calendar.getInstance();
                int mYear = c.get(Calendar.YEAR);
                int mMonth = c.get(Calendar.MONTH);
                int mDay = c.get(Calendar.DAY_OF_MONTH);

                DatePickerDialog dialog = new DatePickerDialog(ImportExportTrans.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear,
                                          int dayOfMonth) {


                        DecimalFormat mFormat = new DecimalFormat("00");
                        String day = mFormat.format(dayOfMonth);
                        String month = mFormat.format(monthOfYear + 1);
                        DecimalFormat decformat = new DecimalFormat("0000");
                        String yr = decformat.format(year);
                        // This sets the upper bound of the inclusive between clause used by both
                        // exports.
                        dateTo = yr + month + day;
                        dateToEdit.setText(day + "-" + month + "-" + yr);

                    }
                }, mYear, mMonth, mDay);
                dialog.setTitle("Select date To");
                dialog.show();
            }
        });

    }

    /**
     * Runs one export off the main thread and reports its message on the main thread.
     */
    private class ExportTask extends AsyncTask<String, String, String> {
        int progress = 0;

        @Override
        protected String doInBackground(String... params) {
            String exportResult = "" ;
            String filename = params[0];

            // Any other action leaves the result empty, so the toast shows no text.
            if (action.equals("Export-Sales")) {
                exportResult = exportSales(filename);
            } else if (action.equals("Export-OpStock")) {
                exportResult = exportOpStock(filename);
            }

            return exportResult;
        }

        @Override
        protected void onPostExecute(final String result) {
            Toast.makeText(ImportExportTrans.this, result, Toast.LENGTH_LONG).show();
            progressDialog.dismiss();
        }

        /**
         * Replaces the dialog text with the first value passed to publishProgress.
         */
        @Override
        protected void onProgressUpdate(String... text) {
            progressDialog.setMessage(text[0]);
        }


        @Override
        protected void onPreExecute() {
            // Runs on the main thread before doInBackground, so the dialog exists before the
            // export can finish.
            progressDialog = ProgressDialog.show(ImportExportTrans.this, "", "Importing..., please wait");
        }
    }

}
