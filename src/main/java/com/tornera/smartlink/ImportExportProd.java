/*
 * Builds a screen that moves products or customers between the app's SQLite tables and CSV files
 * in the app storage directory, with the mode picked by the "Action" intent extra. onCreate reads
 * the action, loads up to five custom product column names, labels the button and wires it to one
 * of four routines. Exports run inside the click handler and write one CSV row per query row.
 * Imports check that the file exists and then hand its path to an AsyncTask, which parses rows in
 * the background, inserts or updates records, and raises the matching code serial. The activity's
 * progressDialog is shared between the activity and whichever import task is running.
 */
package com.tornera.smartlink;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The action string chosen in onCreate decides which of the export or import routines the start
 * button calls; dbHelper, fileNameInput and customColumnCount must be set in onCreate before any
 * of them run.
 */
public class ImportExportProd extends AppCompatActivity {
    SmartLinkDatabaseHelper dbHelper;
    EditText fileNameInput;
    SmartLinkHelper appHelper = new SmartLinkHelper();
    /**
     * Defaults to "Import", which matches none of the four action strings, so without an extra the
     * button gets no click listener.
     */
    private String actionName = "Import";
    private String customField1Name;
    private String customField2Name;
    private String customField3Name;
    private String customField4Name;
    private String customField5Name;
    /**
     * Created in each task's onPreExecute and dismissed in its onPostExecute; progress updates set
     * its message, so it is only valid while an import task is running.
     */
    private ProgressDialog progressDialog;
    /**
     * Number of leading custom columns with non-blank names, from 0 to 5; ProductImportTask
     * expects exactly 9 plus this many fields per row.
     */
    int customColumnCount = 0;
    /**
     * True when appHelper.getLoginDay returns 0.
     */
    Boolean isStandard = true;

    // lets the media scanner pick up the exported file
    private class MediaScanNotifier implements MediaScannerConnection.MediaScannerConnectionClient {

        /**
         * Passes itself as the completion client and null MIME types, so the scanner infers the
         * type from the file; both callbacks are empty, so nothing waits on the scan.
         */
        public void scanFile(Context context, String filePath) {
            MediaScannerConnection.scanFile(context, new String[]{filePath}, null, this);
        }

        @Override
        public void onMediaScannerConnected() {

        }

        @Override
        public void onScanCompleted(String path, Uri uri) {
        }
    }

    /**
     * Runs on the UI thread inside the click handler, so the whole table is written before the
     * button is enabled again.
     */
    private void exportProducts() {
        File exportDir = appHelper.getStorageDir(this);
        // mkdirs creates any missing parent folders; its boolean result is not checked, and a
        // failure shows up later when FileWriter throws.
        if (!exportDir.exists()) {
            exportDir.mkdirs();
        }
        String fileName;
        fileName = fileNameInput.getText().toString();
        // Names typed without the extension get it appended, so "Stock" becomes "Stock.csv"; a
        // name already ending in ".csv" is kept as is.
        if (!fileName.endsWith(".csv"))
            fileName = fileName + ".csv";
        File file = new File(exportDir, fileName);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor curCSV = null;
        BufferedWriter bw = null;
        try {
            // The aliases become the header row, so the file has eleven columns in this select
            // order, with ID eighth and BARCODE tenth.
            curCSV = db.rawQuery("select prod_code as Code,prod_name as ProductName,Cost,PRICEU1 as MRP,UOM as Unit,Stock,Category, ID,tax_rate,BARCODE,prod_name_local from products", null);
            // FileWriter without the append flag truncates an existing file, and it is opened
            // before the row count is known, so an empty table still leaves an empty file and
            // shows no toast.
            FileWriter fw = new FileWriter(file);
            bw = new BufferedWriter(fw);
            int rows = curCSV.getCount();
            int cols = curCSV.getColumnCount();
            // With zero rows the writer and cursor are not closed here; that work is left to
            // closeExport in the finally block.
            if (rows > 0) {
                curCSV.moveToFirst();
                // header row
                for (int i = 0; i < cols; i++) {

                    // A comma follows every name except the last, so a three-column result gives
                    // "A,B,C" with no trailing comma.
                    if (i != cols - 1) {
                        bw.write(curCSV.getColumnName(i) + ",");
                    } else {
                        bw.write(curCSV.getColumnName(i));
                    }
                }
                bw.write("\r\n");

                // Rows are read by absolute position rather than moveToNext, so row i of the file
                // is always cursor position i.
                for (int i = 0; i < rows; i++) {
                    curCSV.moveToPosition(i);
                    for (int j = 0; j < cols; j++) {
                        String str = curCSV.getString(j);
                        // SQL NULLs become empty fields so the column count of each line stays
                        // equal to the header's.
                        if (str == null) {
                            str = "";
                        }
                        // Commas are removed rather than quoted, so "Pens, blue" is written as
                        // "Pens blue" and the line still splits into the same number of fields.
                        str = str.replace(",", "");
                        if (j != cols - 1) {
                            bw.write(str + ",");

                        } else {
                            bw.write(str);
                        }

                    }

                    bw.write("\r\n");

                }

                // Flush and close happen before the scan so the media scanner sees the complete
                // file.
                bw.flush();
                bw.close();
                curCSV.close();
                db.close();
                // The toast reports the number of rows exported, not counting the header.
                MediaScanNotifier msn = new MediaScanNotifier();

                msn.scanFile(this, file.getAbsolutePath());

                Toast.makeText(this, "Exported Successfully: " + rows, Toast.LENGTH_LONG).show();

            }

        } catch (Exception sqlEx) {
            // The error toast only appears if the database is still open, so an exception raised
            // after db.close above is not reported.
            if (db.isOpen()) {
                db.close();
                Toast.makeText(this, "Error :" + sqlEx.getMessage().toString(), Toast.LENGTH_LONG).show();
            }
        } finally {
            // Runs on every path, including the zero-row case and after an exception, with
            // whatever writer, cursor and database exist at that point.
            appHelper.closeExport(bw, curCSV, db);
        }
    }

    /**
     * Follows exportProducts step by step, but for accounts of type CUS; its nine columns are in
     * the order CustomerImportTask reads, code first and ID last.
     */
    private void exportCustomers() {
        File exportDir = appHelper.getStorageDir(this);
        if (!exportDir.exists()) {
            exportDir.mkdirs();
        }
        String fileName;
        fileName = fileNameInput.getText().toString();
        if (!fileName.endsWith(".csv"))
            fileName = fileName + ".csv";
        File file = new File(exportDir, fileName);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor curCSV = null;
        BufferedWriter bw = null;
        try {
            // Only customer accounts are selected, and _id is exported under the alias ID so a
            // reimport can restore it from the ninth field.
            curCSV = db.rawQuery("select Acc_code as Code,acc_name as Name,OP_Balance,opBal_type,Address,area,phone,email," +
                    "_id as ID from accounts where acc_type='CUS'", null);
            FileWriter fw = new FileWriter(file);
            bw = new BufferedWriter(fw);
            int rows = curCSV.getCount();
            int cols = curCSV.getColumnCount();
            if (rows > 0) {
                curCSV.moveToFirst();
                for (int i = 0; i < cols; i++) {
                    if (i != cols - 1) {
                        bw.write(curCSV.getColumnName(i) + ",");
                    } else {
                        bw.write(curCSV.getColumnName(i));
                    }
                }
                bw.write("\r\n");
                for (int i = 0; i < rows; i++) {
                    curCSV.moveToPosition(i);
                    for (int j = 0; j < cols; j++) {
                        String str = curCSV.getString(j);
                        if (str == null) {
                            str = "";
                        }
                        //replace comma in field
                        str = str.replace(",", "");
                        if (j != cols - 1) {
                            bw.write(str + ",");

                        } else {
                            bw.write(str);
                        }

                    }
                    bw.write("\r\n");

                }
                bw.flush();
                bw.close();
                curCSV.close();
                db.close();
                MediaScanNotifier msn = new MediaScanNotifier();
                msn.scanFile(this, file.getAbsolutePath());
                Toast.makeText(this, "Exported Successfully: " + rows, Toast.LENGTH_LONG).show();
            }
        } catch (Exception sqlEx) {
            if (db.isOpen()) {
                db.close();
                Toast.makeText(this, "Error :" + sqlEx.getMessage().toString(), Toast.LENGTH_LONG).show();
            }
        } finally {
            appHelper.closeExport(bw, curCSV, db);
        }
    }

    /**
     * The path is storage directory plus "/" plus the typed name, so "CustomerList" resolves to
     * that directory's "CustomerList.csv".
     */
    private void importCustomers() {
        File file = appHelper.getStorageDir(this);
        String filename = file.getAbsolutePath() + "/" + fileNameInput.getText().toString();
        if (!filename.endsWith(".csv"))
            filename = filename + ".csv";
        // Checking existence here keeps a missing file from ever reaching the background task,
        // which would otherwise only report it after the progress dialog has appeared.
        File checkFile = new File(filename);
        if (!checkFile.exists()) {
            Toast.makeText(this, "file not found", Toast.LENGTH_LONG).show();
            return;
        }
        // execute returns at once, so the button enabled around this call is re-enabled while the
        // import is still running.
        CustomerImportTask importTask = new CustomerImportTask();
        importTask.execute(filename);
    }

    /**
     * Same path rule as importCustomers, for products; the two differ only in which task they
     * start.
     */
    private void importProducts() {
        File file = appHelper.getStorageDir(this);
        String filename = file.getAbsolutePath() + "/" + fileNameInput.getText().toString();
        if (!filename.endsWith(".csv"))
            filename = filename + ".csv";
        File checkFile = new File(filename);
        if (!checkFile.exists()) {
            Toast.makeText(this, "file not found", Toast.LENGTH_LONG).show();
            return;
        }
        ProductImportTask importTask = new ProductImportTask();
        importTask.execute(filename);
    }

    /**
     * Reads the action, builds the custom column list and then wires the single start button; the
     * registration check returns early, so when it triggers no button listener is set.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_import_products);
        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        fileNameInput = (EditText) findViewById(R.id.etFilename);

        // The database helper is opened on the name returned for the current financial year, so
        // imports and exports touch only that year's database.
        dbHelper = new SmartLinkDatabaseHelper(this, appHelper.getFinYearDbName(this));
        int day_id = appHelper.getLoginDay(this);
        isStandard = (day_id == 0) ? true : false;
        Button startButton = findViewById(R.id.buttonStartImport);
        final Bundle extra = getIntent().getExtras();
        // Action is read from the extras on every creation.
        if (extra != null) {
            // getString returns null when the bundle lacks an "Action" key, and the later equals
            // calls are made on that value.
            actionName = extra.getString("Action");
        }
        // The stamp has minute resolution, so two exports in the same minute get the same default
        // name and the second overwrites the first.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmm");
        Date now = new Date();
        String timestamp = formatter.format(now);

        if (actionName.equals("Export-Prod")) {
            fileNameInput.setText("Products-Exp-" + timestamp);
        }

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        // Each call returns the stored setting or creates it with an empty default, so on first
        // run all five names are empty and customColumnCount stays 0.
        customField1Name = dbHelper.getOrCreateSetting("Custom_field1", "", "Custom column 1 Name", "String", 126, 0);
        customField2Name = dbHelper.getOrCreateSetting("Custom_field2", "", "Custom column 2 Name", "String", 127, 0);
        customField3Name = dbHelper.getOrCreateSetting("Custom_field3", "", "Custom column 3 Name", "String", 128, 0);
        customField4Name = dbHelper.getOrCreateSetting("Custom_field4", "", "Custom column 4 Name", "String", 129, 0);
        customField5Name = dbHelper.getOrCreateSetting("Custom_field5", "", "Custom column 5 Name", "String", 130, 0);
        // Counting stops at the first blank name: with names "Size", "" and "Color", only Size is
        // counted, blankNameFound turns true at the second field, and customColumnCount ends at 1.
        boolean blankNameFound = false;
        String customColumnStr = "";
        // The numbers 10 to 14 continue the fixed column list shown to the user, so the first
        // custom column is the tenth column of the file.
        if (!customField1Name.isEmpty() && !blankNameFound) {
            customColumnStr = customColumnStr + "\n10. " + customField1Name;
            customColumnCount = 1;
        } else blankNameFound = true;
        if (!customField2Name.isEmpty() && !blankNameFound) {
            customColumnStr = customColumnStr + "\n11. " + customField2Name;
            customColumnCount = 2;
        } else blankNameFound = true;
        if (!customField3Name.isEmpty() && !blankNameFound) {
            customColumnStr = customColumnStr + "\n12. " + customField3Name;
            customColumnCount = 3;
        } else blankNameFound = true;

        if (!customField4Name.isEmpty() && !blankNameFound) {
            customColumnStr = customColumnStr + "\n13. " + customField4Name;
            customColumnCount = 4;
        } else blankNameFound = true;

        if (!customField5Name.isEmpty() && !blankNameFound) {
            customColumnStr = customColumnStr + "\n14. " + customField5Name;
            customColumnCount = 5;
        }

        // When this check returns true the registration screen is started and the rest of onCreate
        // is skipped, leaving the button without a listener.
        if (appHelper.checkRegistration(dbHelper, getApplicationContext())) {
            Intent reg = new Intent(getApplicationContext(), Register.class);
            startActivity(reg);
            return;
        }
        // Products and customers are tested in two separate if chains, but the four action strings
        // are distinct, so at most one branch runs.
        if (actionName.equals("Import-Prod")) {
            startButton.setText("Start Import ");
            toolbar.setTitle("Import Products from csv file");
            setSupportActionBar(toolbar);
            startButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Disabling the button stops a second click while the file check and task
                    // launch run; for imports it is re-enabled once execute has returned, not when
                    // the task ends.
                    startButton.setEnabled(false);
                    importProducts();
                    startButton.setEnabled(true);
                }
            });
            String instructions = "=> The first row in csv file should contain column headers (not be blank)" + "\n"+"=> Product name or any other field should not contain comma ( , ) or apostrophe ( ' )\n";
            instructions = instructions + "* All the below mentioned columns should exist in the csv file in the same order ";

            TextView inst = (TextView) findViewById(R.id.textViewNotes);
            inst.setText(instructions);
            // The listed order matches the fields ProductImportTask reads: code, barcode, name,
            // cost, price, unit, stock, category, ID, then any custom columns.
            instructions = "Column Order :" + "\n" + "1: Prod Code(entry optional if barcode given)" + "\n" + "2: Barcode (entry optional if prod tvpcode given) " + "\n" +
                    "3: Product Name (entry required)" + "\n" + "4: Cost" + "\n" + "5: Price" + "\n" + "6: Unit" + "\n" + "7: System Stock" + "\n" +
                    "8: Category" + "\n" + "9: ID" + customColumnStr;
            ((TextView) findViewById(R.id.textViewInfo)).setText(instructions);
        } else if (actionName.equals("Export-Prod")) {
            startButton.setText("Start Export ");
            toolbar.setTitle("Export Products");
            setSupportActionBar(toolbar);
            // The export runs synchronously here, so the button stays disabled until the whole
            // file is written.
            startButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startButton.setEnabled(false);
                    exportProducts();
                    startButton.setEnabled(true);
                }
            });
            String instructions = "";
            ((TextView) findViewById(R.id.textViewInfo)).setText(instructions);
        }
        // A customer import defaults the file name to "CustomerList.csv", which importCustomers
        // uses unchanged since it already ends in ".csv".
        if (actionName.equals("Import-Cust")) {
            startButton.setText("Start Import ");
            toolbar.setTitle("Import Customers");
            setSupportActionBar(toolbar);
            fileNameInput.setText("CustomerList.csv");

            startButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startButton.setEnabled(false);
                    importCustomers();
                    startButton.setEnabled(true);
                }
            });
            String instructions = "Column Order : "+ "\n" + "1: Code " + " (input Optional)" + ", 2:  Name" + ", 3: op. Balance " + ", 4: Dr/Cr " + ", 5: Address " + ", 6: Area, 7: Phone,8:email , 9: ID(optional)";
            ((TextView) findViewById(R.id.textViewInfo)).setText(instructions);
        } else if (actionName.equals("Export-Cust")) {
            startButton.setText("Start Export ");
            toolbar.setTitle("Export Customers");
            setSupportActionBar(toolbar);
            // The default name has no extension; exportCustomers appends ".csv" when it builds the
            // file.
            fileNameInput.setText("Customer-Exp-" + timestamp);
            startButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startButton.setEnabled(false);
                    exportCustomers();
                    startButton.setEnabled(true);
                }
            });
            ((TextView) findViewById(R.id.textViewInfo)).setText("");
        }

    }


    /**
     * Reads the file line by line, updates customers whose code already exists, skips names
     * already present, inserts the rest, and finally raises the cust_code serial.
     */
    private class CustomerImportTask extends AsyncTask<String, String, String> {
        /**
         * Counts inserted rows only; updates of existing codes are not counted.
         */
        int importedCount = 0;

        @Override
        protected void onPostExecute(String s) {
            Toast.makeText(ImportExportProd.this, s, Toast.LENGTH_LONG).show();
            progressDialog.dismiss();
        }

        @Override
        protected void onProgressUpdate(String... text) {
            progressDialog.setMessage(text[0]);

        }

        @Override
        protected void onPreExecute() {
            // Assigns the activity field, so onProgressUpdate and onPostExecute of this task work
            // on this dialog.
            progressDialog = ProgressDialog.show(ImportExportProd.this,
                    "", "Importing..., please wait");

        }

        @Override
        protected String doInBackground(String... params) {
            // Exactly one path is expected, the one built by importCustomers.
            String filePath = params[0];
            File file = new File(filePath);
            BufferedReader buffer;
            try {
                buffer = new BufferedReader(new FileReader(file));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return "File not found";
            }

            SQLiteDatabase db = dbHelper.getWritableDatabase();

            // True until the first row that passes the length check, which is then dropped as the
            // header.
            boolean headerSkipped = true;
            String line;
            int i = 0;
            long maxExistingTvpCode = Long.parseLong("0");

            while (true) {
                try {
                    // The loop ends at end of file or, through the catch below, at the first read
                    // error.
                    if (!((line = buffer.readLine()) != null)) break;
                    // String.split drops trailing empty strings, so a row ending in an empty email
                    // such as "C1,Ann,0,Dr,Rd,North,555," gives seven fields and is skipped below.
                    String[] rawfields = line.split(",");
                    // Because this check comes before the header check, a header row with fewer
                    // than eight fields is skipped here and the first data row is taken as the
                    // header instead.
                    if (rawfields.length < 8) {
                        Log.d("CSVParser", "Skipping Bad CSV Row");
                        continue;
                    }
                    if (headerSkipped) {
                        headerSkipped = false;
                        continue;
                    }

                    i++;
                    publishProgress("Processing :" + String.valueOf(i));
                    ContentValues values = new ContentValues();

                    // Fields are read by position: 0 code, 1 name, 2 opening balance, 3 Dr or Cr,
                    // 4 address, 5 area, 6 phone, 7 email, 8 optional ID.
                    String tvpCode = rawfields[0].toString().trim(); // if empty, a new code is taken from the serials
                    String name = rawfields[1].toString().trim(); // customer name can not be empty, row is skipped if empty
                    // Codes longer than ten characters keep their last ten, so "CUST-000123"
                    // becomes "UST-000123".
                    if (tvpCode.length() > 10)
                        tvpCode = tvpCode.substring(tvpCode.length() - 10);
                    try {
                        // All non-digits are stripped before parsing, so "C0042" gives 42; a code
                        // with no digits gives an empty string, parseLong throws, and the row does
                        // not count toward the maximum.
                        String onlyNumbers = tvpCode.replaceAll("\\D+", "");
                        long tempNum = Long.parseLong(onlyNumbers);
                        if (tempNum > maxExistingTvpCode) {
                            maxExistingTvpCode = tempNum;
                        }
                    } catch (Exception e) {
                    }
                    // The maximum code above is updated before this check, so a row with an empty
                    // name still counts toward it even though it is skipped here.
                    if (name.length() > 40) name = name.substring(0, 40);
                    if (name.isEmpty()) {
                        continue;
                    }
                    // A code already in Accounts means the row updates that account's name,
                    // contact and balance fields in place; code, type and group are not changed.
                    if (!tvpCode.isEmpty()) {
                        Cursor cursor = db.rawQuery("Select acc_name from Accounts where  acc_code=?;", new String[]{tvpCode});
                        if (cursor.moveToFirst()) {
                            values.put("ACC_NAME", name);
                            values.put("PHONE", rawfields[6].trim());
                            values.put("AREA", rawfields[5].trim());
                            values.put("EMAIL", rawfields[7].trim());
                            values.put("ADDRESS", rawfields[4].trim());
                            values.put("OP_BALANCE", rawfields[2].trim());
                            values.put("OPBAL_TYPE", rawfields[3].trim());
                            cursor.close();
                            try {
                                db.update("Accounts", values, "acc_code = ?", new String[]{tvpCode});
                            } catch (SQLiteException ex) {
                                Log.d("Update", "Error updating , tvpcode :" + tvpCode + " " + ex.getMessage());
                            }
                            continue;
                        } else cursor.close();
                    }
                    // For a new code or a blank one, an exact name match on any account skips the
                    // row, so reimporting the same file adds nothing new.
                    Cursor cursor = db.rawQuery("Select acc_name from Accounts where   acc_name=?;", new String[]{name});
                    if (cursor.moveToFirst()) {
                        cursor.close();
                        continue; // customer name already exists, skip row
                    }
                    cursor.close();
                    // Blank codes take the next cust_code serial padded to four digits, so serial
                    // 7 gives "C0007".
                    if (tvpCode.isEmpty()) {
                        NumberFormat formatter = new DecimalFormat("0000");
                        tvpCode = "C" + formatter.format(appHelper.nextSerialNo("cust_code", true, dbHelper));
                    }
                    // The ID is applied only when the ninth field parses as a positive number;
                    // otherwise the insert lets SQLite choose _id.
                    if (rawfields.length > 8) {
                        try {
                            if (Long.parseLong(rawfields[8].trim()) > 0)
                                values.put("_id", rawfields[8].trim());
                        } catch (Exception e) {
                        }
                    }
                    // Every inserted row gets the fixed customer type, group 2 named CUSTOMERS and
                    // an unlocked edit flag.
                    values.put("ACC_NAME", name);
                    values.put("PHONE", rawfields[6].trim());
                    values.put("AREA", rawfields[5].trim());
                    values.put("EMAIL", rawfields[7].trim());
                    values.put("ADDRESS", rawfields[4].trim());
                    values.put("OP_BALANCE", rawfields[2].trim());
                    values.put("OPBAL_TYPE", rawfields[3].trim());
                    values.put("ACC_CODE", tvpCode);
                    values.put("ACC_TYPE", "CUS");
                    values.put("GROUP_ID", "2");
                    values.put("GROUP_NAME", "CUSTOMERS");
                    values.put("EDIT_LOCKED", "0");
                    db.insert("ACCOUNTS", null, values);
                    importedCount++;
                } catch (IOException e) {
                    e.printStackTrace();
                    break;

                }
            }
            try {
                buffer.close();
            } catch (IOException e) {
            }
            // The serial target is the larger of the highest numeric code seen and the inserted
            // count, plus one; with codes up to 42 and 5 inserts the serial is set to 43.
            if (maxExistingTvpCode < importedCount) maxExistingTvpCode = importedCount;
            maxExistingTvpCode = maxExistingTvpCode + 1;
            appHelper.nextSerialNo("cust_code", true, dbHelper);
            // The where clause only moves the serial forward, so a serial already at 50 is left at
            // 50.
            db.execSQL("update serials set serial_no=" + maxExistingTvpCode + " where serial_name = 'cust_code' and serial_no < " + maxExistingTvpCode + ";");
            if (db.isOpen())
                db.close();
            return "file imported, rows :" + String.valueOf(importedCount);
        }
    }


    /**
     * Validates the whole file's column counts first, then reads it again to insert products that
     * are not already present, and finally raises the product_code serial.
     */
    private class ProductImportTask extends AsyncTask<String, String, String> {
        int importedCount = 0;

        @Override
        protected void onPostExecute(String s) {
            Toast.makeText(ImportExportProd.this, s, Toast.LENGTH_LONG).show();
            progressDialog.dismiss();
        }

        @Override
        protected void onProgressUpdate(String... text) {
            progressDialog.setMessage(text[0]);

        }

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(ImportExportProd.this,
                    "", "Importing..., please wait");

        }

        /**
         * Two passes are made so that a file with any row of the wrong width is rejected before
         * anything is inserted.
         */
        @Override
        protected String doInBackground(String... params) {

            String filePath = params[0];
            File file = new File(filePath);
            BufferedReader buffer;
            try {
                buffer = new BufferedReader(new FileReader(file));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return "File not found";
            }

            String line;
            int i = 0;
            // first pass: check the column count of every row
            try {
                // The header row is counted and checked here like any other row, so it too must
                // have exactly 9 plus customColumnCount fields.
                while ((line = buffer.readLine()) != null) {
                    i++;
                    // A trailing space keeps split from dropping trailing empty fields, so "A,B,"
                    // becomes "A,B, " and gives three fields instead of two.
                    if (line.endsWith(",")) line = line + " ";
                    String rawfields[] = line.split(",");
                    publishProgress("Verifying row :" + String.valueOf(i));
                    // The error shows the one-based row number and, when present, the third field,
                    // which holds the product name.
                    if (rawfields.length <  9+customColumnCount) {
                        try {
                            buffer.close();
                        } catch (IOException e) {
                        }
                        return "required Columns missing for Row :" + String.valueOf(i)+ ":"+(rawfields.length > 2 ? rawfields[2] : "");
                    }
                    // Extra fields usually mean a comma inside a value, since values are not
                    // quoted; rawfields[2] always exists here because the length is above nine.
                    if (rawfields.length > 9+customColumnCount) {
                        try {
                            buffer.close();
                        } catch (IOException e) {
                        }
                        return "Extra Columns found for Row :" + String.valueOf(i)+ ":"+rawfields[2]+"\n please check columns count and there is no comma exist is name";
                    }
                }

            } catch (IOException e) {
                // A read error during validation returns an empty string, so the toast shows no
                // text and nothing is imported.
                return "";
            }
            try {
                buffer.close();
            } catch (IOException e) {
            }
            // The reader is reopened because the first pass consumed the file and BufferedReader
            // cannot rewind.
            try {
                buffer = new BufferedReader(new FileReader(file));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return "File not found";
            }

            // The database is opened only after validation passes, so a rejected file never opens
            // it for writing.
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            boolean headerSkipped = true;
            i = 0;
            long maxExistingTvpCode = Long.parseLong("0");
            BigDecimal taxRate = BigDecimal.ZERO;
            while (true) {
                try {
                    if (!((line = buffer.readLine()) != null)) break;
                    // The same trailing-space padding as the first pass keeps field counts
                    // consistent between the two passes.
                    if (line.endsWith(",")) line = line + " ";
                    String[] rawfields = line.split(",");
                    // After validation no row should fail this check; it still guards against
                    // reading past the fields below.
                    if (rawfields.length < 9 + customColumnCount) {
                        Log.d("CSVParser", "Skipping Bad CSV Row");
                        continue;
                    }
                    // The first row of the right width is dropped as the header, matching the
                    // instruction that the first row holds column names.
                    if (headerSkipped) {
                        headerSkipped = false;
                        continue;
                    }

                    i++;
                    publishProgress("Processing :" + String.valueOf(i));
                    ContentValues values = new ContentValues();

                    String tvpCode = rawfields[0].toString().trim();
                    String barcode = rawfields[1].toString().trim();
                    String name = rawfields[2].toString().trim(); //prod name can not be empty, row is skipped if empty
                    if (barcode == null) barcode = "";
                    if (tvpCode.length() > 10)
                        tvpCode = tvpCode.substring(tvpCode.length() - 10);
                    if (name.length() > 100) name = name.substring(0, 100);
                    if (name.isEmpty()) {
                        continue; // skip blank row
                    }
                    // Blank cost and price become "0", while a blank stock is stored as an empty
                    // string.
                    String costStr = rawfields[3].trim();
                    if (costStr == null || costStr.isEmpty()) {
                        costStr = "0";
                    }
                    String priceStr = rawfields[4].trim();

                    if (priceStr == null || priceStr.isEmpty()) {
                        priceStr = "0";
                    }
                    String unit = rawfields[5].trim();
                    if (unit == null || unit.isEmpty()) {
                        unit = "";
                    }
                    String stockStr = rawfields[6].trim();
                    String category = rawfields[7].trim();
                    if (category == null || category.isEmpty()) {
                        category = "0";
                    }
                    // The ninth field is stored in p_id, not in the row's key column.
                    String p_id = rawfields[8].trim();
                    if (p_id == null || p_id.isEmpty()) {
                        p_id = "";
                    }

                    // A row needs at least one of code, barcode or ID; a row with only a name and
                    // prices is skipped.
                    if (tvpCode.isEmpty() && barcode.isEmpty() && p_id.isEmpty())
                        continue;

                    // skip products that already exist
                    if (!tvpCode.isEmpty() && !barcode.isEmpty()) {
                        // SQLite LIKE without wildcards compares ASCII letters case-insensitively,
                        // so "ab1" matches an existing "AB1", and a % or _ inside a code acts as a
                        // wildcard.
                        Cursor cursor = db.rawQuery("Select prod_name from products where  prod_code like ? and barcode like ?;", new String[]{tvpCode, barcode});
                        if (cursor.moveToFirst()) {
                            cursor.close();
                            continue;
                        }
                        cursor.close();
                    }
                    if (!tvpCode.isEmpty() && barcode.isEmpty()) {
                        // A row with a code and no barcode is a duplicate only of a product with
                        // that code whose barcode is null or empty; rows with only a barcode or
                        // only an ID skip both checks and are always inserted.
                        Cursor cursor = db.rawQuery("Select prod_name from products where  prod_code like ? and (barcode is null or barcode like '') ;", new String[]{tvpCode});
                        if (cursor.moveToFirst()) {
                            cursor.close();
                            continue;
                        }
                        cursor.close();
                    }
                    // Tax rate and local name are fixed to "0" and empty on import, since the file
                    // has no columns for them.
                    values.put("prod_code", tvpCode);
                    values.put("prod_name", name);
                    values.put("Cost", costStr);
                    values.put("PRICEU1", priceStr);
                    values.put("UOM", unit);
                    values.put("stock", stockStr);
                    values.put("Category", category);
                    values.put("Tax_Rate", "0");
                    values.put("prod_name_local", "");
                    values.put("barcode", barcode);
                    values.put("p_id", p_id);

                    // Custom column j comes from zero-based field 8 plus j, so custom_1 reads the
                    // tenth column, matching the "10." label shown in onCreate.
                    for (int j = 1; j <= customColumnCount; j++) {
                        if (9 + j <= rawfields.length)
                            values.put("custom_" + j, rawfields[9 + j - 1].trim());
                    }

                    // The insert result is not checked, so a row the table rejects is still
                    // counted as imported.
                    db.insert("PRODUCTS", null, values);
                    importedCount = importedCount + 1;
                } catch (IOException e) {
                    e.printStackTrace();
                    if (db.isOpen())
                        db.close();
                    break;
                }
            }
            try {
                buffer.close();
            } catch (IOException e) {
            }
            // No product code is parsed into the maximum, so the serial target is the inserted
            // count plus one; 25 inserts set product_code to 26 unless it is already higher.
            if (maxExistingTvpCode < importedCount) maxExistingTvpCode = importedCount;
            maxExistingTvpCode = maxExistingTvpCode + 1;
            appHelper.nextSerialNo("product_code", true, dbHelper);
            db.execSQL("update serials set serial_no=" + maxExistingTvpCode + " where serial_name = 'product_code' and serial_no < " + maxExistingTvpCode + ";");
            if (db.isOpen())
                db.close();
            return "File imported, rows :" + String.valueOf(importedCount);
        }
    }
}
