/*
 * Uploads documents stored in the device's SQLite database to a web server as JSON, one post per
 * document. The document types are quotations, sales returns, sales, sale orders and receipts. The
 * launching intent supplies the SQL that picks the header rows and a document name, and the
 * button's click handler starts the matching background task. Each task reads a header row, joins
 * its detail rows into a flat array of line objects, and posts the array through postJson. It then
 * writes the server's reply back onto the header row as its sync entry number. Settings read
 * through the database helper are kept in activity fields that the tasks read. The button text
 * doubles as state: it starts an upload until a run returns Finished, then closes the screen.
 */
package com.tornera.smartlink;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.sql.Date;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebUpSynch extends AppCompatActivity {
    private ProgressBar progressBar;
    Button actionButton;
    TextView statusView, messageView;
    Boolean enabled = true;
    /**
     * Shared helper for connectivity checks, device identifiers, date text, number conversion and
     * code lookups, used by the activity and every task.
     */
    SmartLinkHelper util = new SmartLinkHelper();
    /**
     * Every task's onPostExecute tries to close this static connection inside a try whose catch
     * ignores any exception, so a failing close never reaches the user.
     */
    static Connection dbConnection;
    private String dbType = "SQLSERVER";
    /**
     * query is raw SQL from the intent that each task runs to get header rows; docName picks the
     * task; clientType changes how customers are sent in the sales, sales return and sale order
     * tasks.
     */
    String query, counterCode, docName, webUrl, clientAppId, clientType;
    /**
     * Opened in onCreate on the database whose name util.getFinYearDbName returns; it serves both
     * the settings (getOrCreateSetting) and the document tables the tasks read and update.
     */
    SmartLinkDatabaseHelper settingsHelper;
    /**
     * Loaded by loadSettings and only tested for emptiness here, to decide whether to show the
     * setup toast.
     */
    String webCoCode = "";
    /**
     * Reloaded at the start of each run that reaches the settings step; the quotation and sales
     * return tasks use it as the voucher number prefix.
     */
    String serialPrefix = "";

    /**
     * Each starter builds a fresh task object because an AsyncTask instance can be executed only
     * once; a new tap after a failed run therefore starts a whole new run.
     */
    private void uploadQuotes() {
        new QuoteUploadTask().execute();
    }

    private void uploadReceipts() {
        new ReceiptUploadTask().execute();
    }

    private void uploadSaleOrders() {
        new SaleOrderUploadTask().execute();
    }

    private void uploadSales() {
        new SalesUploadTask().execute();
    }

    private void uploadSalesReturns() {
        new SalesReturnUploadTask().execute();
    }

    /**
     * Sends jsonObj as the body of a POST to urlPost and returns the first line of the reply on
     * HTTP 200. Failures come back as ordinary strings rather than exceptions: "Error : ..." when
     * offline or on a non-200 status, and "Exception: ..." when anything throws. Callers detect
     * these by searching the text. The network work runs on the calling thread, and every call in
     * this class comes from a doInBackground.
     */
    private String postJson(String jsonObj, String urlPost) {
        String data = "";
        StringBuffer buffer = new StringBuffer("");

        // Checked before any connection is opened, so an offline device gets a message containing
        // "Error" at once instead of waiting out the timeouts.
        if (!util.isOnline(WebUpSynch.this)) return "Error : Please Check your internet connetion";
        try {
            URL url = new URL(urlPost);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            // Both limits are in milliseconds: up to 15 seconds to connect and up to 15 seconds of
            // waiting between reads.
            urlConnection.setReadTimeout(15000);
            urlConnection.setConnectTimeout(15000);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);

            // The body goes out through writeBytes, which writes one byte per char, taking the low
            // eight bits of each.
            DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
            wr.writeBytes(jsonObj);
            wr.flush();
            // The stream is closed before getResponseCode so the whole body is sent before the
            // status line is read.
            wr.close();

            int responseCode = urlConnection.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

                // only the first line of the response is used
                String line = reader.readLine();

                // An empty reply leaves data as an empty string. The sales, sale order and receipt
                // tasks reject that through isNumeric; the sales return task rejects it when
                // parseInt fails.
                if (line != null) {
                    buffer.append(line);
                }

                data = buffer.toString();
                reader.close();
            } else {
                // The status code is folded into the text; e.g. a 500 reply returns "Error : 500 "
                // with a trailing space.
                return new String("Error : " + responseCode + " ");
            }
        } catch (Exception e) {
            // data is still empty unless the failure came after the line was read, so the message
            // normally carries only the exception text.
            return new String("Exception: " + data + e.getMessage());
        }

        return data;
    }

    /**
     * Replaces five characters in note text before it goes into the JSON: & becomes +, and % / > <
     * each become a space. None of these are regex metacharacters, so replaceAll matches them
     * literally. For example, "A&B 50% <x>" becomes "A+B 50   x ". A null argument throws, so the
     * NOTES column must not be null.
     */
    private String sanitizeText(String val) {
        val = val.replaceAll("&", "+")
                .replaceAll("%", " ")
                .replaceAll("/", " ")
                .replaceAll(">", " ")
                .replaceAll("<", " ");
        return val;
    }

    /**
     * True only for a non-empty string made entirely of digits. "1234" passes, while "", "-5",
     * "12.0" and "12 " with a trailing space all fail. Character.isDigit also accepts digits from
     * non-Latin scripts. The tasks use this to decide whether a server reply is an entry number
     * that may be pasted into an UPDATE statement.
     */
    public static boolean isNumeric(String str) {
        if (str == null || str.length() == 0) {
            return false;
        }
        char[] chars = str.toCharArray();

        for (char c : chars) {
            if (!Character.isDigit(c)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Reads the counter code, server URL and company web code through getOrCreateSetting, each
     * with an empty default. It only warns: the button still starts an upload. An empty URL base
     * makes the endpoint string relative, so new URL throws and postJson returns an Exception
     * message.
     */
    private void loadSettings() {
        counterCode = settingsHelper.getOrCreateSetting("client_codeW", "", "Device/Client Code on server", "String", 502, 0);
        webUrl = settingsHelper.getOrCreateSetting("web_url", "", "url for web sync", "String", 453, 0);
        webCoCode = settingsHelper.getOrCreateSetting("web_CoCode", "", "Company Web Code", "String", 454, 0);

        if (webUrl.isEmpty() || webCoCode.isEmpty())
            Toast.makeText(this.getApplicationContext(), "set url / WebCode in sync settings", Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webup_synch);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        progressBar = findViewById(R.id.progressBar);
        // Hidden until a task's onPreExecute shows it, and hidden again by its onPostExecute.
        progressBar.setVisibility(View.INVISIBLE);
        statusView = findViewById(R.id.tvstatus);
        messageView = findViewById(R.id.tvmessage);
        actionButton = findViewById(R.id.btnstop);
        // The same button starts an upload and later closes the screen; onClick decides by this
        // text, so it must contain "start" for the first tap to upload.
        actionButton.setText("Start Upload");
        // The helper must exist before loadSettings and before any task runs, since both read
        // settings and documents through it.
        settingsHelper = new SmartLinkDatabaseHelper(this, util.getFinYearDbName(this));
        statusView.setText("");
        messageView.setText("");
// Get the ActionBar here to configure the way it behaves.
        final ActionBar ab = getSupportActionBar();
        // getSupportActionBar returns the toolbar installed just above, so setSupportActionBar has
        // to come first.
        ab.setDisplayHomeAsUpEnabled(true); //set back button

        loadSettings();

        // The caller must pass Query, the SQL selecting the header rows to upload, and Doc_Name,
        // which picks the task.
        Bundle params = getIntent().getExtras();
        query = params.getString("Query");
        docName = params.getString("Doc_Name");
        // "1" is the default when the setting is missing. With "1", the sales return and sale
        // order tasks take Sub_Code from the stored CUST_CODE, and the sales task sends name plus
        // phone as CUST_NAME.
        clientType = settingsHelper.getOrCreateSetting("client_type", "1", "Client type(0=Salesman,1=Customer)", "String", 501, 0);

        String imei = util.getImei(this.getApplicationContext());
        String aid = util.getAndroidId((this.getApplicationContext()));
        String installID = util.getInstallId(this.getApplicationContext());
        // Computed once from the IMEI, Android id and install id, then sent unchanged as
        // client_app_id on every line of every upload from this screen.
        clientAppId = util.generateInstallKey(imei, aid, installID);

        actionButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Lower-casing lets "Start Upload" match; after a run returns Finished the text is
                // "Close", so the next tap calls finish instead.
                if (actionButton.getText().toString().toLowerCase().contains("start")) {
                    // Doc_Name must equal one of these five strings exactly, case included; any
                    // other value makes the tap do nothing.
                    if (docName.equals("Order"))
                        uploadSaleOrders();
                    else if (docName.equals("Quote"))
                        uploadQuotes();
                    else if (docName.equals("Sale"))
                        uploadSales();
                    else if (docName.equals("SaleRet"))
                        uploadSalesReturns();
                    else if (docName.equals("Rec"))
                        uploadReceipts();

                } else {
                    finish();
                }

            }

        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads settings on each return to the screen, so values changed elsewhere are used by
        // the next upload.
        loadSettings();

    }

    /**
     * Uploads quotations. For each header row from query, it reads the Quotation_sub lines in
     * SL_No order and posts them to updquote_from_mob.php. It then stores the reply on the
     * matching Quotation row.
     */
    private class QuoteUploadTask extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, resetting the status texts and showing
            // the spinner.
            statusView.setText("Connecting");
            messageView.setText("");
            progressBar.setVisibility(View.VISIBLE);
        }

        /**
         * Counts header rows plus detail lines processed; e.g. two quotes of three lines each give
         * 8.
         */
        int recordCount = 0;

        @Override
        protected String doInBackground(String... params) {

            // Open a connection to your database
            SQLiteDatabase db = settingsHelper.getReadableDatabase();
            // query must return the header columns read below: _id, BILL_DATE, BILL_NO, NOTES,
            // AMOUNT, CUST_ID, CUST_NAME and CUST_PHONE. If one is missing, getColumnIndex returns
            // -1 and the read throws.
            Cursor cursor = db.rawQuery(query, null);
            // A zero row count skips the loop and falls to the closing block, which returns "No
            // Records to Upload".
            if (cursor != null && cursor.getCount() != 0) {
                if (!cursor.moveToFirst()) {
                    cursor.close();
                    db.close();
                    publishProgress("disconnected");
                    return "No Records to Upload";
                }
                String webCoId = settingsHelper.getOrCreateSetting("web_co_id", "0", " web_co_id", "String", 507, 0);
                // web_co_id is created with default "0", so an unset company id stops the run here
                // before anything is posted.
                if (webCoId.isEmpty() || webCoId.equals("0")) {
                    return "Invalid Web Co ID";
                }
                serialPrefix = settingsHelper.getOrCreateSetting("serial_prefix", "", "Serial # Prefix", "String", 502, 0);
                // Must match the text that util.formatLongDate produces; a mismatch throws
                // ParseException, which ends the run with that message.
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");

                JSONObject paramObject = new JSONObject();
                JSONArray jsonQuoteDet = null;
                JSONObject temp;
                Long quoteID = Long.parseLong("0");
                // One post per header row. A failure on any row returns at once, leaving earlier
                // rows already marked and later rows untouched.
                do {

                    try {
                        // A new array for each header row, so each post carries only that quote's
                        // lines.
                        jsonQuoteDet = new JSONArray();
                        String saleID = cursor.getString(cursor.getColumnIndex("_id"));
                        // The stored long becomes dd-MM-yyyy text and is parsed back into a
                        // java.sql.Date at midnight, dropping the time of day. org.json writes the
                        // value through its toString, so the server receives yyyy-mm-dd text.
                        Date saleDate = new Date(dateFormat.parse(util.formatLongDate(cursor.getLong(cursor.getColumnIndex("BILL_DATE")))).getTime());
                        publishProgress("Exporting : " + cursor.getString(cursor.getColumnIndex("BILL_NO")));

                        Calendar cal = Calendar.getInstance();
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        // Taken once per header row, so every line of one quote carries the same
                        // sync_time.
                        String sync_time = sdf.format(cal.getTime());
                        String Sub_code = "";
                        //Details
                        String purQuery = "select * from Quotation_sub where SALE_ID=" + saleID + " order by SL_No;";
                        Cursor cuDet = db.rawQuery(purQuery, null);
                        recordCount++;
                        if (cuDet != null) {
                            // Each detail line becomes one JSON object that repeats all the header
                            // fields, so the server gets a flat list rather than a header with
                            // nested lines.
                            while (cuDet.moveToNext()) {
                                temp = new JSONObject();
                                String memo = sanitizeText(cursor.getString(cursor.getColumnIndex("NOTES")));
                                temp.put("Entry_Date", saleDate);
                                temp.put("Notes", memo);
                                temp.put("Amount", util.toBigDecimal(cursor.getString(cursor.getColumnIndex("AMOUNT"))));
                                // Joined with a slash; e.g. prefix QT and bill 15 give "QT/15",
                                // and an empty prefix gives "/15".
                                temp.put("Voucher_no", serialPrefix + "/" + cursor.getString(cursor.getColumnIndex("BILL_NO")));

                                String cust_id = cursor.getString(cursor.getColumnIndex("CUST_ID")).trim();
                                // A linked customer, meaning an id that is present and not "0", is
                                // sent with its account code from util.getAccountCode and its
                                // plain name. A walk-in customer keeps Sub_code empty and sends
                                // name and phone joined.
                                if (cust_id != null && !cust_id.isEmpty() && !cust_id.equals("0")) {
                                    Sub_code = util.getAccountCode(cursor.getString(cursor.getColumnIndex("CUST_ID")), settingsHelper);
                                    temp.put("CUST_NAME", cursor.getString(cursor.getColumnIndex("CUST_NAME")));
                                } else {
                                    String cust_name = cursor.getString(cursor.getColumnIndex("CUST_NAME")) + " " + cursor.getString(cursor.getColumnIndex("CUST_PHONE"));
                                    // Cut to 40 characters: a 35-character name, a space and a
                                    // 10-digit phone make 46, so the last 6 are dropped.
                                    if (cust_name.length() > 40)
                                        cust_name = cust_name.substring(0, 40);
                                    temp.put("CUST_NAME", cust_name);
                                }

                                temp.put("Sub_Code", Sub_code);
                                temp.put("Counter_Code", counterCode);
                                temp.put("client_app_id", clientAppId);
                                temp.put("comp_id", webCoId);
                                temp.put("sync_time", sync_time);
                                temp.put("BillID", saleID);


                                temp.put("prod_code", util.getProductCode(cuDet.getInt(cuDet.getColumnIndex("PROD_ID")), settingsHelper));
                                temp.put("SL_No", cuDet.getInt(cuDet.getColumnIndex("SL_No")));
                                // new BigDecimal throws on a null or non-numeric QTY, PRICE, COST
                                // or PACK_QTY. Neither catch below handles that exception, so it
                                // propagates out of doInBackground.
                                temp.put("Quantity", new BigDecimal(cuDet.getString(cuDet.getColumnIndex("QTY"))));
                                temp.put("Rate", new BigDecimal(cuDet.getString(cuDet.getColumnIndex("PRICE"))));

                                temp.put("Unit", cuDet.getString(cuDet.getColumnIndex("UOM")));


                                temp.put("COST", new BigDecimal(cuDet.getString(cuDet.getColumnIndex("COST"))));
                                temp.put("pack_qty", new BigDecimal(cuDet.getString(cuDet.getColumnIndex("PACK_QTY"))));
                                temp.put("sale_Date", saleDate);
                                // Discount and free quantity go out as zero, with the free unit
                                // equal to the line unit and empty location and batch.
                                temp.put("discount", BigDecimal.ZERO);

                                temp.put("Foc_Qty", BigDecimal.ZERO);
                                temp.put("Foc_Unit", cuDet.getString(cuDet.getColumnIndex("UOM")));
                                temp.put("Loc_code", "");
                                temp.put("Batch", "");
                                jsonQuoteDet.put(temp);
                                recordCount++;
                            }
                        }
                        cuDet.close();
                        paramObject.put("QuoteDet", jsonQuoteDet);
                        Log.i("json", jsonQuoteDet.toString());
                        // The bare array, not paramObject, is the request body.
                        String res = postJson(jsonQuoteDet.toString(), webUrl + "/updquote_from_mob.php");
                        // Any reply without "Error" or "Exception" counts as success and is stored
                        // as SYNC_ENTRY_NO through bound arguments; this task does not require the
                        // reply to be a number.
                        if (res.contains("Error") || res.contains("Exception"))
                            return res;
                        else
                            db.execSQL("Update Quotation set SYNC_ENTRY_NO=?,IS_SYNCHED=1 where  _id=?", new Object[]{res, saleID});

                    } catch (JSONException jo) {
                        // A JSON failure happens before the post, so this quote is neither sent
                        // nor marked and the loop moves on to the next row.
                        jo.printStackTrace();
                    } catch (ParseException e) {
                        // A date that does not parse closes cursor and database and ends the run
                        // with the parse message.
                        cursor.close();
                        db.close();

                        e.printStackTrace();
                        return e.getMessage();
                    }
                } while (cursor.moveToNext());

                cursor.close();
                publishProgress("Completed");
                return "Finished";
            }

            cursor.close();
            db.close();
            publishProgress("disconnected");
            return "No Records to Upload";
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // Update the UI with the progress
            statusView.setText(values[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            messageView.setText(result);
            progressBar.setVisibility(View.INVISIBLE);
            if (result.equals("Finished")) {
                actionButton.setText("Close");
            }
            // Close the database connection
            try {
                // The close attempt is skipped only when the result mentions "not connected"; any
                // exception it raises is swallowed.
                if (!result.toLowerCase().contains("not connected"))
                    dbConnection.close();
            } catch (Exception ex) {
            }

        }

    }

    /**
     * Uploads sales returns from SALES_ret_sub lines to cl_upload_sreturn.php and marks SALES_ret
     * rows. The flow matches the quotation task, but it adds tax fields and stores only a reply
     * that parses as an int.
     */
    private class SalesReturnUploadTask extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            // Same UI reset as the other tasks, done on the UI thread before the background work.
            statusView.setText("Connecting");
            messageView.setText("");
            progressBar.setVisibility(View.VISIBLE);
        }

        int recordCount = 0;

        @Override
        protected String doInBackground(String... params) {

            // Open a connection to your database
            SQLiteDatabase db = settingsHelper.getReadableDatabase();
            // Besides the quotation columns, query must also return TAX_AMT, SGST_AMT, CGST_AMT,
            // CUST_CODE, CUST_AREA and SALE_MODE.
            Cursor cursor = db.rawQuery(query, null);
            if (cursor != null && cursor.getCount() != 0) {

                if (!cursor.moveToFirst()) {
                    cursor.close();
                    db.close();
                    publishProgress("disconnected");
                    return "No Records to Upload";
                }
                String webCoId = settingsHelper.getOrCreateSetting("web_co_id", "0", " web_co_id", "String", 507, 0);
                // Stops the run before any post when the company id is unset or still at its "0"
                // default.
                if (webCoId.isEmpty() || webCoId.equals("0")) {
                    return "Invalid Web Co ID";
                }


                serialPrefix = settingsHelper.getOrCreateSetting("serial_prefix", "", "Serial # Prefix", "String", 502, 0);

                SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
                JSONObject paramObject = new JSONObject();
                JSONArray jsonPurDet = null;
                JSONObject temp;
                Long purchaseID = Long.parseLong("0");
                do {

                    try {
                        jsonPurDet = new JSONArray();
                        String saleID = cursor.getString(cursor.getColumnIndex("_id"));
                        // Same dd-MM-yyyy round trip as the quotation task; a mismatch ends the
                        // run through the ParseException catch.
                        Date saleDate = new Date(dateFormat.parse(util.formatLongDate(cursor.getLong(cursor.getColumnIndex("BILL_DATE")))).getTime());
                        publishProgress("Exporting : " + cursor.getString(cursor.getColumnIndex("BILL_NO")));

                        String Sub_code = "";
                        Calendar cal = Calendar.getInstance();
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        String sync_time = sdf.format(cal.getTime());

                        //Details
                        String purQuery = "select * from SALES_ret_sub where SALE_ID=" + saleID + " order by SL_No;";
                        Cursor cuDet = db.rawQuery(purQuery, null);
                        recordCount++;
                        if (cuDet != null) {
                            while (cuDet.moveToNext()) {
                                temp = new JSONObject();
                                String memo1 = sanitizeText(cursor.getString(cursor.getColumnIndex("NOTES")));
                                temp.put("Entry_Date", saleDate);
                                temp.put("Notes", memo1);
                                temp.put("Amount", util.toBigDecimal(cursor.getString(cursor.getColumnIndex("AMOUNT"))));
                                // Joined with a hyphen here, unlike the slash in quotations; e.g.
                                // prefix SR and bill 7 give "SR-7".
                                temp.put("Voucher_no", serialPrefix + "-" + cursor.getString(cursor.getColumnIndex("BILL_NO")));
                                // Header tax totals, converted from the stored text by
                                // util.toBigDecimal and repeated on every line.
                                temp.put("tax_amt", util.toBigDecimal(cursor.getString(cursor.getColumnIndex("TAX_AMT"))));
                                temp.put("sgst_amt", util.toBigDecimal(cursor.getString(cursor.getColumnIndex("SGST_AMT"))));
                                temp.put("cgst_amt", util.toBigDecimal(cursor.getString(cursor.getColumnIndex("CGST_AMT"))));

                                String cust_id = cursor.getString(cursor.getColumnIndex("CUST_ID")).trim();

                                // With no linked customer, or with clientType "1", Sub_Code is the
                                // stored CUST_CODE and the name gets the phone appended and is cut
                                // to 40 characters. Otherwise the account code comes from
                                // util.getAccountCode and the plain name is sent.
                                if (cust_id == null || cust_id.isEmpty() || cust_id.equals("0") || clientType.equals("1")) {
                                    Sub_code = cursor.getString(cursor.getColumnIndex("CUST_CODE"));
                                    String cust_name = cursor.getString(cursor.getColumnIndex("CUST_NAME")) + " " + cursor.getString(cursor.getColumnIndex("CUST_PHONE"));
                                    if (cust_name.length() > 40)
                                        cust_name = cust_name.substring(0, 40);
                                    temp.put("CUST_NAME", cust_name);


                                } else {
                                    Sub_code = util.getAccountCode(cursor.getString(cursor.getColumnIndex("CUST_ID")), settingsHelper);
                                    temp.put("CUST_NAME", cursor.getString(cursor.getColumnIndex("CUST_NAME")));
                                }
                                // CUST_NAME1 carries the stored name uncut and without the phone,
                                // whatever CUST_NAME got above.
                                temp.put("CUST_NAME1", cursor.getString(cursor.getColumnIndex("CUST_NAME")));
                                temp.put("CUST_AREA", cursor.getString(cursor.getColumnIndex("CUST_AREA")));
                                temp.put("CUST_PHONE", cursor.getString(cursor.getColumnIndex("CUST_PHONE")));
                                temp.put("Pay_Mode", cursor.getString(cursor.getColumnIndex("SALE_MODE")));
                                temp.put("Sub_Code", Sub_code);
                                temp.put("Counter_Code", counterCode);
                                temp.put("comp_id", webCoId);
                                temp.put("client_app_id", clientAppId);
                                temp.put("sync_time", sync_time);
                                temp.put("BillID", saleID);


                                temp.put("prod_code", util.getProductCode(cuDet.getInt(cuDet.getColumnIndex("PROD_ID")), settingsHelper));
                                temp.put("SL_No", cuDet.getInt(cuDet.getColumnIndex("SL_No")));
                                temp.put("Quantity", new BigDecimal(cuDet.getString(cuDet.getColumnIndex("QTY"))));
                                temp.put("Rate", new BigDecimal(cuDet.getString(cuDet.getColumnIndex("PRICE"))));
                                temp.put("Unit", cuDet.getString(cuDet.getColumnIndex("UOM")));
                                temp.put("COST", new BigDecimal(cuDet.getString(cuDet.getColumnIndex("COST"))));
                                temp.put("pack_qty", new BigDecimal(cuDet.getString(cuDet.getColumnIndex("PACK_QTY"))));
                                temp.put("sale_Date", saleDate);
                                temp.put("discount", BigDecimal.ZERO);

                                // Per-line tax rates; like the quantities, they throw if the
                                // stored text is not a number.
                                temp.put("TAX_RATE", new BigDecimal(cuDet.getString(cuDet.getColumnIndex("TAX_RATE"))));
                                temp.put("SGST_RATE", new BigDecimal(cuDet.getString(cuDet.getColumnIndex("SGST_RATE"))));
                                temp.put("CGST_RATE", new BigDecimal(cuDet.getString(cuDet.getColumnIndex("CGST_RATE"))));


                                temp.put("Foc_Qty", BigDecimal.ZERO);
                                temp.put("Foc_Unit", cuDet.getString(cuDet.getColumnIndex("UOM")));
                                temp.put("Loc_code", "");
                                temp.put("Batch", "");

                                jsonPurDet.put(temp);
                                recordCount++;
                            }
                        }
                        cuDet.close();
                        paramObject.put("Salesret", jsonPurDet);
                        Log.i("salesret", jsonPurDet.toString());
                        String res = postJson(jsonPurDet.toString(), webUrl + "/cl_upload_sreturn.php");
                        // Three failure checks run in turn: an Error or Exception string from
                        // postJson, an HTML line break that marks an HTML reply, and finally any
                        // text that is not an int.
                        if (res.contains("Error") || res.contains("Exception")) {
                            return res;
                        }
                        else if (res.contains("<br />")) {
                            return res;
                        }
                        else
                            try {
                                // the server answers with the new entry number
                                Integer.parseInt(res);
                                // Reached only after parseInt succeeds, so res is an integer
                                // literal when concatenated into the SQL. For example, "4821" is
                                // stored, while "48x" or "99999999999" is returned as the result
                                // instead.
                                db.execSQL("Update SALES_ret set SYNC_ENTRY_NO=" + res + ",IS_SYNCHED=1 where  _id=" + saleID);
                            } catch (Exception ex) {
                                return res;
                            }
                    } catch (JSONException jo) {
                        // A JSON failure happens before the post, so the row stays unmarked and
                        // the loop continues.
                        jo.printStackTrace();
                    } catch (ParseException e) {
                        cursor.close();
                        db.close();

                        e.printStackTrace();
                        return e.getMessage();
                    }
                } while (cursor.moveToNext());
                cursor.close();
                publishProgress("Completed");
                return "Finished";
            }

            cursor.close();
            db.close();
            publishProgress("disconnected");
            return "No Records to Upload";
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // Update the UI with the progress
            statusView.setText(values[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            // Same ending as the quotation task: only "Finished" turns the button to Close, and
            // the connection close ignores errors.
            messageView.setText(result);
            progressBar.setVisibility(View.INVISIBLE);
            if (result.equals("Finished")) {
                actionButton.setText("Close");
            }
            // Close the database connection
            try {
                if (!result.toLowerCase().contains("not connected"))
                    dbConnection.close();
            } catch (Exception ex) {
            }

        }

    }

    /**
     * Uploads sales from SALES_sub to cl_upload_sales.php. Unlike quotes and returns, it sets
     * is_synched to -1 on the SALES row before posting. The reply replaces that with 1 and the
     * entry number only when it is all digits.
     */
    private class SalesUploadTask extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            statusView.setText("Connecting");
            messageView.setText("");
            progressBar.setVisibility(View.VISIBLE);
        }

        int recordCount = 0;

        @Override
        protected String doInBackground(String... params) {

            // Open a connection to your database
            SQLiteDatabase db = settingsHelper.getReadableDatabase();
            // query must also return DISC_AMT, SALE_MODE, CASH_TEND and CREATE_ON, on top of the
            // columns the sales return task reads.
            Cursor cursor = db.rawQuery(query, null);
            if (cursor != null && cursor.getCount() != 0) {


                if (!cursor.moveToFirst()) {
                    cursor.close();
                    db.close();
                    publishProgress("disconnected");
                    return "No Records to Upload";
                }
                String webCoId = settingsHelper.getOrCreateSetting("web_co_id", "0", " web_co_id", "String", 507, 0);
                // Unset company id ends the run before any row is touched.
                if (webCoId.isEmpty() || webCoId.equals("0")) {
                    return "Invalid Web Co ID";
                }
                serialPrefix = settingsHelper.getOrCreateSetting("serial_prefix", "", "Serial # Prefix", "String", 502, 0);

                SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");

                JSONObject paramObject = new JSONObject();
                JSONArray jsonPurDet = null;
                JSONObject temp;

                Long purchaseID = Long.parseLong("0");
                do {

                    try {
                        jsonPurDet = new JSONArray();
                        String saleID = cursor.getString(cursor.getColumnIndex("_id"));

                        // Bill date goes through the same dd-MM-yyyy round trip; a mismatch ends
                        // the run via the ParseException catch.
                        Date saleDate = new Date(dateFormat.parse(util.formatLongDate(cursor.getLong(cursor.getColumnIndex("BILL_DATE")))).getTime());
                        publishProgress("Exporting : " + cursor.getString(cursor.getColumnIndex("BILL_NO")));


                        Calendar cal = Calendar.getInstance();
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        String sync_time = sdf.format(cal.getTime());
                        String Sub_code = "";

                        //Details
                        String purQuery = "select * from SALES_sub where SALE_ID=" + saleID + " order by SL_No;";
                        Cursor cuDet = db.rawQuery(purQuery, null);
                        recordCount++;
                        if (cuDet != null) {
                            while (cuDet.moveToNext()) {
                                temp = new JSONObject();
                                String memo1 = sanitizeText(cursor.getString(cursor.getColumnIndex("NOTES")));
                                temp.put("Entry_Date", saleDate);
                                temp.put("Notes", memo1);
                                temp.put("Amount", util.toBigDecimal(cursor.getString(cursor.getColumnIndex("AMOUNT"))));
                                // Header discount and tax totals, repeated on every line.
                                temp.put("disc_amt", util.toBigDecimal(cursor.getString(cursor.getColumnIndex("DISC_AMT"))));
                                temp.put("tax_amt", util.toBigDecimal(cursor.getString(cursor.getColumnIndex("TAX_AMT"))));
                                temp.put("sgst_amt", util.toBigDecimal(cursor.getString(cursor.getColumnIndex("SGST_AMT"))));
                                temp.put("cgst_amt", util.toBigDecimal(cursor.getString(cursor.getColumnIndex("CGST_AMT"))));

                                // Voucher_no is the bare BILL_NO, with no prefix.
                                temp.put("Voucher_no", cursor.getString(cursor.getColumnIndex("BILL_NO")));

                                String cust_id = cursor.getString(cursor.getColumnIndex("CUST_ID")).trim();

                                // Both branches look up the account code from CUST_ID. The
                                // condition only decides the name: the plain name for a linked
                                // customer when clientType is not "1", otherwise name plus phone
                                // cut to 40 characters.
                                if (cust_id != null && !cust_id.isEmpty() && !cust_id.equals("0") && !clientType.equals("1")) {
                                    Sub_code = util.getAccountCode(cursor.getString(cursor.getColumnIndex("CUST_ID")), settingsHelper);
                                    temp.put("CUST_NAME", cursor.getString(cursor.getColumnIndex("CUST_NAME")));
                                } else {
                                    Sub_code = util.getAccountCode(cursor.getString(cursor.getColumnIndex("CUST_ID")), settingsHelper);
                                    String cust_name = cursor.getString(cursor.getColumnIndex("CUST_NAME")) + " " + cursor.getString(cursor.getColumnIndex("CUST_PHONE"));
                                    if (cust_name.length() > 40)
                                        cust_name = cust_name.substring(0, 40);
                                    temp.put("CUST_NAME", cust_name);
                                }
                                temp.put("Pay_Mode", cursor.getString(cursor.getColumnIndex("SALE_MODE")));
                                temp.put("Sub_Code", Sub_code);
                                temp.put("Counter_Code", counterCode);
                                temp.put("comp_id", webCoId);
                                // A non-zero SALE_MODE sends the tendered cash text as cash_paid;
                                // mode 0 sends the number 0.
                                if (cursor.getInt(cursor.getColumnIndex("SALE_MODE")) != 0)
                                    temp.put("cash_paid", cursor.getString(cursor.getColumnIndex("CASH_TEND")));
                                else
                                    temp.put("cash_paid", 0);
                                temp.put("client_app_id", clientAppId);
                                temp.put("sync_time", sync_time);
                                // add_time is the raw stored CREATE_ON long, not formatted text.
                                temp.put("add_time", cursor.getLong(cursor.getColumnIndex("CREATE_ON")));
                                temp.put("BillID", saleID);


                                temp.put("prod_code", util.getProductCode(cuDet.getInt(cuDet.getColumnIndex("PROD_ID")), settingsHelper));
                                temp.put("SL_No", cuDet.getInt(cuDet.getColumnIndex("SL_No")));
                                temp.put("Quantity", new BigDecimal(cuDet.getString(cuDet.getColumnIndex("QTY"))));
                                temp.put("Rate", new BigDecimal(cuDet.getString(cuDet.getColumnIndex("PRICE"))));

                                temp.put("Unit", cuDet.getString(cuDet.getColumnIndex("UOM")));


                                temp.put("COST", new BigDecimal(cuDet.getString(cuDet.getColumnIndex("COST"))));
                                temp.put("pack_qty", new BigDecimal(cuDet.getString(cuDet.getColumnIndex("PACK_QTY"))));
                                temp.put("sale_Date", saleDate);
                                temp.put("discount", BigDecimal.ZERO);


                                temp.put("TAX_RATE", new BigDecimal(cuDet.getString(cuDet.getColumnIndex("TAX_RATE"))));
                                temp.put("SGST_RATE", new BigDecimal(cuDet.getString(cuDet.getColumnIndex("SGST_RATE"))));
                                temp.put("CGST_RATE", new BigDecimal(cuDet.getString(cuDet.getColumnIndex("CGST_RATE"))));

                                temp.put("Foc_Qty", BigDecimal.ZERO);
                                temp.put("Foc_Unit", cuDet.getString(cuDet.getColumnIndex("UOM")));
                                temp.put("Loc_code", "");
                                temp.put("Batch", "");
                                jsonPurDet.put(temp);
                                recordCount++;
                            }
                        }
                        cuDet.close();
                        paramObject.put("Sales", jsonPurDet);
                        Log.i("sales", jsonPurDet.toString());
                        // Written before the post, so a failed upload leaves this row at -1 rather
                        // than its previous flag.
                        db.execSQL("update SALES set is_synched=-1 where  _id=" + saleID);

                        String res = postJson(jsonPurDet.toString(), webUrl + "/cl_upload_sales.php");

                        // Only an all-digit reply is accepted; e.g. "1234" is written as
                        // SYNC_ENTRY_NO, while a postJson failure such as "Error : 500 " ends the
                        // run as "Error:Error : 500 ".
                        if (isNumeric(res))
                            db.execSQL("Update SALES set SYNC_ENTRY_NO=" + res + ",IS_SYNCHED=1 where  _id=" + saleID);
                        else {
                            return "Error:" + res;
                        }

                    } catch (JSONException jo) {
                        // JSON failures happen before the -1 mark and the post, so the row keeps
                        // its flag and the loop moves on.
                        jo.printStackTrace();
                    } catch (ParseException e) {
                        cursor.close();
                        db.close();

                        e.printStackTrace();
                        return e.getMessage();
                    }

                } while (cursor.moveToNext());

                cursor.close();
                publishProgress("Completed");
                return "Finished";
            }

            cursor.close();
            db.close();
            publishProgress("disconnected");
            return "No Records to Upload";
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // Update the UI with the progress
            statusView.setText(values[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            // Same ending as the other tasks; any result other than "Finished" leaves the button
            // ready to start again.
            messageView.setText(result);
            progressBar.setVisibility(View.INVISIBLE);
            if (result.equals("Finished")) {
                actionButton.setText("Close");
            }
            // Close the database connection
            try {
                if (!result.toLowerCase().contains("not connected"))
                    dbConnection.close();
            } catch (Exception ex) {
            }

        }

    }

    /**
     * Uploads sale orders from SALEORDER_sub to cl_upload_so.php, using the same -1 then 1 marking
     * as the sales task. A fully finished run also closes the screen.
     */
    private class SaleOrderUploadTask extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            statusView.setText("Connecting");
            messageView.setText("");
            progressBar.setVisibility(View.VISIBLE);
        }

        int recordCount = 0;

        @Override
        protected String doInBackground(String... params) {

            // Open a connection to your database
            SQLiteDatabase db = settingsHelper.getReadableDatabase();
            // query must return the header columns read below, including CUST_CODE, CUST_AREA and
            // CREATE_ON.
            Cursor cursor = db.rawQuery(query, null);
            if (cursor != null && cursor.getCount() != 0) {
                if (!cursor.moveToFirst()) {
                    cursor.close();
                    db.close();
                    publishProgress("disconnected");
                    return "No Records to Upload";
                }

                SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");

                JSONObject paramObject = new JSONObject();
                JSONArray jsonPurDet = null;
                JSONObject temp;

                String res = "";
                Long purchaseID = Long.parseLong("0");

                // Read once before the loop, so every row of this run shares one company id; an
                // unset id ends the run before any post.
                String webCoId = settingsHelper.getOrCreateSetting("web_co_id", "0", " web_co_id", "String", 507, 0);
                if (webCoId.isEmpty() || webCoId.equals("0")) {
                    return "Invalid Web Co ID";
                }
                serialPrefix = settingsHelper.getOrCreateSetting("serial_prefix", "", "Serial # Prefix", "String", 502, 0);

                do {

                    try {
                        jsonPurDet = new JSONArray();
                        String saleID = cursor.getString(cursor.getColumnIndex("_id"));

                        // Same dd-MM-yyyy round trip as the other tasks; a parse failure ends the
                        // run with its message.
                        Date saleDate = new Date(dateFormat.parse(util.formatLongDate(cursor.getLong(cursor.getColumnIndex("BILL_DATE")))).getTime());
                        publishProgress("Exporting : " + cursor.getString(cursor.getColumnIndex("BILL_NO")));


                        String Sub_code = "";
                        Calendar cal = Calendar.getInstance();
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        String sync_time = sdf.format(cal.getTime());

                        //Details
                        String purQuery = "select * from SALEORDER_sub where SALE_ID=" + saleID + " order by SL_No;";
                        Cursor cuDet = db.rawQuery(purQuery, null);
                        recordCount++;
                        if (cuDet != null) {
                            while (cuDet.moveToNext()) {
                                temp = new JSONObject();
                                String memo1 = sanitizeText(cursor.getString(cursor.getColumnIndex("NOTES")));
                                temp.put("Entry_Date", saleDate);
                                temp.put("Notes", memo1);
                                temp.put("Amount", util.toBigDecimal(cursor.getString(cursor.getColumnIndex("AMOUNT"))));

                                // The prefix is the counter code, not the serial prefix; e.g.
                                // counter C1 and bill 9 give "C1-9".
                                temp.put("Voucher_no", counterCode + "-" + cursor.getString(cursor.getColumnIndex("BILL_NO")));

                                // With clientType "1", the stored CUST_CODE and plain name are
                                // sent and CUST_ID is not read. Otherwise a linked customer is
                                // looked up by account code, and a walk-in gets an empty Sub_code
                                // and name plus phone.
                                if (!clientType.equals("1")) {
                                    String cust_id = cursor.getString(cursor.getColumnIndex("CUST_ID")).trim();
                                    if (cust_id != null && !cust_id.isEmpty() && !cust_id.equals("0")) {

                                        Sub_code = util.getAccountCode(cursor.getString(cursor.getColumnIndex("CUST_ID")), settingsHelper);
                                        temp.put("CUST_NAME", cursor.getString(cursor.getColumnIndex("CUST_NAME")));

                                    } else {
                                        String cust_name = cursor.getString(cursor.getColumnIndex("CUST_NAME")) + " " + cursor.getString(cursor.getColumnIndex("CUST_PHONE"));
                                        if (cust_name.length() > 40)
                                            cust_name = cust_name.substring(0, 40);
                                        temp.put("CUST_NAME", cust_name);
                                        Sub_code = "";

                                    }
                                } else {
                                    Sub_code = cursor.getString(cursor.getColumnIndex("CUST_CODE"));
                                    temp.put("CUST_NAME", cursor.getString(cursor.getColumnIndex("CUST_NAME")));
                                }


                                temp.put("CUST_AREA", cursor.getString(cursor.getColumnIndex("CUST_AREA")));
                                temp.put("CUST_PHONE", cursor.getString(cursor.getColumnIndex("CUST_PHONE")));
                                temp.put("Sub_Code", Sub_code);
                                temp.put("Counter_Code", counterCode);
                                temp.put("comp_id", webCoId);
                                temp.put("client_app_id", clientAppId);
                                temp.put("sync_time", sync_time);
                                // add_time is the raw CREATE_ON long, as in the sales task.
                                temp.put("add_time", cursor.getLong(cursor.getColumnIndex("CREATE_ON")));
                                temp.put("BillID", saleID);


                                temp.put("prod_code", util.getProductCode(cuDet.getInt(cuDet.getColumnIndex("PROD_ID")), settingsHelper));
                                temp.put("SL_No", cuDet.getInt(cuDet.getColumnIndex("SL_No")));
                                temp.put("Quantity", new BigDecimal(cuDet.getString(cuDet.getColumnIndex("QTY"))));
                                temp.put("Rate", new BigDecimal(cuDet.getString(cuDet.getColumnIndex("PRICE"))));
                                temp.put("Unit", cuDet.getString(cuDet.getColumnIndex("UOM")));
                                temp.put("COST", new BigDecimal(cuDet.getString(cuDet.getColumnIndex("COST"))));
                                temp.put("pack_qty", new BigDecimal(cuDet.getString(cuDet.getColumnIndex("PACK_QTY"))));
                                temp.put("sale_Date", saleDate);
                                temp.put("discount", BigDecimal.ZERO);

                                temp.put("Foc_Qty", BigDecimal.ZERO);
                                temp.put("Foc_Unit", cuDet.getString(cuDet.getColumnIndex("UOM")));
                                temp.put("Loc_code", "");
                                temp.put("Batch", "");

                                jsonPurDet.put(temp);
                                recordCount++;
                            }

                        }
                        cuDet.close();
                        paramObject.put("SODet", jsonPurDet);
                        Log.i("json", jsonPurDet.toString());
                        // Marked -1 before the post, as in the sales task, so a failed reply
                        // leaves the order at -1.
                        db.execSQL("update SALEORDER set is_synched=-1 where  _id=" + saleID);
                        res = postJson(jsonPurDet.toString(), webUrl + "/cl_upload_so.php");

                        // Only an all-digit reply is pasted into the UPDATE; anything else ends
                        // the run prefixed with "Error:".
                        if (isNumeric(res))
                            db.execSQL("Update SALEORDER set SYNC_ENTRY_NO=" + res + ",IS_SYNCHED=1 where  _id=" + saleID);
                        else {
                            return "Error:" + res;
                        }

                    } catch (JSONException jo) {
                        // JSON failures come before the mark and the post, so this order keeps its
                        // flag and the loop continues.
                        jo.printStackTrace();
                    } catch (ParseException e) {

                        cursor.close();
                        db.close();

                        e.printStackTrace();
                        return e.getMessage();
                    }

                } while (cursor.moveToNext());
                cursor.close();
                publishProgress("Completed");
                return "Finished";
            }

            cursor.close();
            db.close();
            publishProgress("disconnected");
            return "No Records to Upload";
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // Update the UI with the progress
            statusView.setText(values[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            messageView.setText(result);
            progressBar.setVisibility(View.INVISIBLE);
            if (result.equals("Finished")) {
                actionButton.setText("Close");
                // Only this task closes the screen itself after a full run, so the Close text is
                // shown just before the activity finishes.
                finish();
            }
            // Close the database connection
            try {
                if (!result.toLowerCase().contains("not connected"))
                    dbConnection.close();
            } catch (Exception ex) {
            }


        }

    }

    /**
     * Uploads receipts. Each header row is a receipt, and its settled bills come from
     * Receipt_Bills by REC_ENTRY_NO. It posts to cl_upload_receipts.php and marks Receipt_payment
     * rows -1, then 1 with the entry number.
     */
    private class ReceiptUploadTask extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            statusView.setText("Connecting");
            messageView.setText("");
            progressBar.setVisibility(View.VISIBLE);
        }

        int recordCount = 0;

        @Override
        protected String doInBackground(String... params) {

            // Open a connection to your database
            SQLiteDatabase db = settingsHelper.getReadableDatabase();
            // query must return the receipt columns read below: _id, TRANS_DATE, VCHR_NO, NOTES,
            // AMOUNT, DISC_AMT, PARTY_ID, PARTY_NAME, REF_NO, CHEQUE_NO, ACC_ID, ACC_NAME,
            // PAY_MODE and CREATE_ON.
            Cursor cursor = db.rawQuery(query, null);

            if (cursor != null && cursor.getCount() != 0) {
                if (!cursor.moveToFirst()) {
                    cursor.close();
                    db.close();
                    publishProgress("disconnected");
                    return "No Records to Upload";
                }
                String webCoId = settingsHelper.getOrCreateSetting("web_co_id", "0", " web_co_id", "String", 507, 0);
                // Unset company id ends the run before any receipt is posted.
                if (webCoId.isEmpty() || webCoId.equals("0")) {
                    return "Invalid Web Co ID";
                }
                serialPrefix = settingsHelper.getOrCreateSetting("serial_prefix", "", "Serial # Prefix", "String", 502, 0);

                SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");

                JSONObject paramObject = new JSONObject();
                JSONArray jsonPurDet = null;
                JSONObject temp;

                String res = "";
                Long purchaseID = Long.parseLong("0");
                do {
                    try {
                        jsonPurDet = new JSONArray();
                        String recID = cursor.getString(cursor.getColumnIndex("_id"));

                        // The receipt date uses TRANS_DATE, not BILL_DATE, in the same dd-MM-yyyy
                        // round trip.
                        Date recDate = new Date(dateFormat.parse(util.formatLongDate(cursor.getLong(cursor.getColumnIndex("TRANS_DATE")))).getTime());
                        publishProgress("Exporting : " + cursor.getString(cursor.getColumnIndex("VCHR_NO")));

                        Calendar cal = Calendar.getInstance();
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        String sync_time = sdf.format(cal.getTime());
                        String Sub_code = "";
                        //Details
                        String billQuery = "select * from Receipt_Bills where REC_ENTRY_NO=" + recID;
                        Cursor cuBills = db.rawQuery(billQuery, null);
                        recordCount++;
                        // moveToFirst returns false when the receipt has no bill rows, which picks
                        // the single-line branch.
                        if (!cuBills.moveToFirst()) {
                            // receipt without bills: one line with empty bill fields
                            temp = new JSONObject();
                            temp.put("Trans_Date", recDate);
                            temp.put("Notes", cursor.getString(cursor.getColumnIndex("NOTES")));
                            temp.put("Amount", util.toBigDecimal(cursor.getString(cursor.getColumnIndex("AMOUNT"))));
                            temp.put("Disc_Amt", util.toBigDecimal(cursor.getString(cursor.getColumnIndex("DISC_AMT"))));
                            temp.put("Voucher_no", cursor.getString(cursor.getColumnIndex("VCHR_NO")));
                            temp.put("Party_ID", cursor.getString(cursor.getColumnIndex("PARTY_ID")));
                            // PARTY_ID is trimmed before the account lookup, and the trimmed value
                            // is what getAccountCode receives.
                            String cust_id = cursor.getString(cursor.getColumnIndex("PARTY_ID")).trim();

                            Sub_code = util.getAccountCode(cust_id, settingsHelper);
                            temp.put("CUST_NAME", cursor.getString(cursor.getColumnIndex("PARTY_NAME")));
                            temp.put("Sub_Code", Sub_code);
                            temp.put("Counter_Code", counterCode);
                            temp.put("client_app_id", clientAppId);
                            temp.put("comp_id", webCoId);
                            temp.put("sync_time", sync_time);
                            temp.put("add_time", cursor.getLong(cursor.getColumnIndex("CREATE_ON")));

                            temp.put("TransID", recID);
                            temp.put("Ref_No", cursor.getString(cursor.getColumnIndex("REF_NO")));
                            temp.put("Cheque_No", cursor.getString(cursor.getColumnIndex("CHEQUE_NO")));
                            temp.put("Acc_id", util.toBigDecimal(cursor.getString(cursor.getColumnIndex("ACC_ID"))));
                            // The account name is prefixed with the counter code; e.g. counter C1
                            // and account Cash give "C1-Cash".
                            temp.put("Acc_name", counterCode + "-" + cursor.getString(cursor.getColumnIndex("ACC_NAME")));
                            temp.put("Pay_Mode", cursor.getInt(cursor.getColumnIndex("PAY_MODE")));
                            // Without bills, Bill_Date falls back to the sync time text and the
                            // document fields to 0, so the server still gets one line for the
                            // receipt.
                            temp.put("Bill_Date", sync_time);
                            temp.put("Doc_Entry_No", 0);
                            temp.put("Doc_Vchr_No", "0");
                            temp.put("Amt_Paid", 0);

                            jsonPurDet.put(temp);

                            paramObject.put("RecDet", jsonPurDet);

                        } else {
                            // one line per settled bill
                            do {
                                temp = new JSONObject();
                                temp.put("Trans_Date", recDate);
                                temp.put("Notes", cursor.getString(cursor.getColumnIndex("NOTES")));
                                temp.put("Amount", util.toBigDecimal(cursor.getString(cursor.getColumnIndex("AMOUNT"))));
                                temp.put("Disc_Amt", util.toBigDecimal(cursor.getString(cursor.getColumnIndex("DISC_AMT"))));
                                temp.put("Voucher_no", cursor.getString(cursor.getColumnIndex("VCHR_NO")));
                                temp.put("Party_ID", cursor.getString(cursor.getColumnIndex("PARTY_ID")));
                                String cust_id = cursor.getString(cursor.getColumnIndex("PARTY_ID")).trim();

                                Sub_code = util.getAccountCode(cust_id, settingsHelper);
                                temp.put("CUST_NAME", cursor.getString(cursor.getColumnIndex("PARTY_NAME")));
                                temp.put("Sub_Code", Sub_code);
                                temp.put("Counter_Code", counterCode);
                                temp.put("client_app_id", clientAppId);
                                temp.put("comp_id", webCoId);
                                // Unlike the single-line branch, these bill lines carry no
                                // add_time.
                                temp.put("sync_time", sync_time);


                                temp.put("TransID", recID);
                                temp.put("Ref_No", cursor.getString(cursor.getColumnIndex("REF_NO")));
                                temp.put("Cheque_No", cursor.getString(cursor.getColumnIndex("CHEQUE_NO")));
                                temp.put("Acc_id", util.toBigDecimal(cursor.getString(cursor.getColumnIndex("ACC_ID"))));

                                temp.put("Acc_name", counterCode + "-" + cursor.getString(cursor.getColumnIndex("ACC_NAME")));

                                temp.put("Pay_Mode", cursor.getInt(cursor.getColumnIndex("PAY_MODE")));
                                // Each bill's own date goes through the same dd-MM-yyyy round
                                // trip; a parse failure ends the whole run.
                                Date billDate = new Date(dateFormat.parse(util.formatLongDate(cuBills.getLong(cuBills.getColumnIndex("BILL_DATE")))).getTime());
                                temp.put("Bill_Date", billDate);
                                temp.put("Doc_Entry_No", cuBills.getString(cuBills.getColumnIndex("DOC_ENTRY_NO")));
                                temp.put("Doc_Vchr_No", cuBills.getString(cuBills.getColumnIndex("DOC_VCHR_NO")));
                                // Amt_Paid is sent as the stored text of AMT_PAID, not converted
                                // to a number.
                                temp.put("Amt_Paid", cuBills.getString(cuBills.getColumnIndex("AMT_PAID")));


                                jsonPurDet.put(temp);
                            } while (cuBills.moveToNext());
                            paramObject.put("RecDet", jsonPurDet);
                        }

                        // Marked -1 before posting, so a failed reply leaves the receipt at -1.
                        db.execSQL("update Receipt_payment set is_synched=-1 where  _id=" + recID);

                        res = postJson(jsonPurDet.toString(), webUrl + "/cl_upload_receipts.php");
                        // Only an all-digit reply is stored as SYNC_ENTRY_NO; anything else ends
                        // the run prefixed with "Error:".
                        if (isNumeric(res))
                            db.execSQL("Update Receipt_payment set SYNC_ENTRY_NO=" + res + ",IS_SYNCHED=1 where  _id=" + recID);
                        else {
                            return "Error:" + res;
                        }

                    } catch (JSONException jo) {
                        // JSON failures come before the -1 mark and the post, so the receipt keeps
                        // its flag and the loop continues.
                        jo.printStackTrace();
                    } catch (ParseException e) {

                        cursor.close();
                        db.close();

                        e.printStackTrace();
                        return e.getMessage();
                    }

                } while (cursor.moveToNext());

                cursor.close();
                publishProgress("Completed");
                return "Finished";
            }

            cursor.close();
            db.close();
            publishProgress("disconnected");
            return "No Records to Upload";
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // Update the UI with the progress
            statusView.setText(values[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            // Same ending as the other tasks: the result is shown, and only "Finished" turns the
            // button to Close.
            messageView.setText(result);
            progressBar.setVisibility(View.INVISIBLE);
            if (result.equals("Finished")) {
                actionButton.setText("Close");
            }
            // Close the database connection
            try {
                if (!result.toLowerCase().contains("not connected"))
                    dbConnection.close();
            } catch (Exception ex) {
            }

        }

    }
}
