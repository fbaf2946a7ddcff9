/*
 * Uploads locally stored quotations or sale orders from the app's SQLite database to a remote SQL
 * Server or MySQL database when Wi-Fi is up. onCreate takes the local query and document type
 * ("SO" or "Quote") from the intent and loads connection settings, and the Start button runs the
 * matching AsyncTask. Each task checks that the device is registered, then for every local header
 * takes the next server number from the SERIAL counter, inserts the header and its lines through
 * updatable result sets, commits, and marks the local row synced. The static connection and result
 * sets are shared by testConnection, the tasks and onPostExecute.
 */
package com.tornera.smartlink;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class WIFIUpSynch extends AppCompatActivity {
    TextView statusView;
    TextView messageView;
    Button actionButton;

    private ProgressBar progressBar;

    /**
     * Opened by testConnection, used by the running task on its background thread, and closed in
     * onPostExecute or the error handlers.
     */
    static Connection connection;
    static PreparedStatement statement;
    /**
     * Holds the mobile_clients rows in testConnection, then each detail insert target in the
     * tasks; the last one assigned is closed after a run.
     */
    static ResultSet detailResultSet;
    /**
     * Only a default; loadSettings replaces it from the stored setting.
     */
    private String serverType = "SQLSERVER";
    /**
     * Local SQLite select from the "Query" extra; its rows must include _id, BILL_DATE, BILL_NO,
     * NOTES, AMOUNT, CUST_ID and CUST_NAME.
     */
    String query;
    /**
     * "SO" or "Quote" picks the export task; any other value makes Start do nothing.
     */
    String docName;
    Boolean enabled = true;
    SmartLinkDatabaseHelper localDb;

    String serverIp, serverPort, serverDatabase, serverUser, serverPassword, salesmanCode, deviceCode;
    /**
     * Computed in testConnection and written into each exported header.
     */
    String clientAppId;

    SmartLinkHelper syncUtil = new SmartLinkHelper();

    /**
     * Has a side effect: it sets the status text to "Ready to Sync", or to a not-connected
     * message, besides returning the state.
     */
    private Boolean isWifiConnected() {
        ConnectivityManager connMgr = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        statusView.setText("Ready to Sync");
        if (!networkInfo.isConnected()) {
            statusView.setText("WIFI Not Connected....!");
        }
        return networkInfo.isConnected();
    }

    /**
     * Opens the shared connection, derives this device's key and scans the active mobile_clients
     * rows for it. It returns exactly "Connected" on success, leaving the connection open, and the
     * tasks compare against that string. An unregistered device closes the connection and gets the
     * key in the message; any exception returns "Connection failed" with its message.
     */
    private String testConnection(String serverType) {
        try {
            String sqhl;
            // Matched with contains and tested first, so a value holding both names is treated as
            // SQL Server.
            if (serverType.contains("SQLSERVER")) {
                Class.forName("net.sourceforge.jtds.jdbc.Driver");
                // An empty port falls back to 1433, the standard SQL Server port; the MySQL branch
                // uses the port as stored, so an empty one yields "host:/database".
                if (serverPort == null || serverPort.isEmpty()) {
                    serverPort = "1433";
                }
                connection = DriverManager.getConnection("jdbc:jtds:sqlserver://" + serverIp + ":" + serverPort + ";databaseName=" + serverDatabase + ";user=" + serverUser + ";password=" + serverPassword + ";");
                // Active clients are rows with inactive 0 or null here; the MySQL query tests
                // inactive=FALSE instead.
                sqhl = "select pkey,client_app_id,inactive from mobile_clients where inactive = 0 or inactive is null; ";


            } else if (serverType.contains("MYSQL")) {
                Class.forName("com.mysql.jdbc.Driver");
                connection = DriverManager.getConnection("jdbc:mysql://" + serverIp + ":" + serverPort + "/" + serverDatabase, serverUser, serverPassword);
                sqhl = "select pkey,client_app_id,inactive from mobile_clients where inactive=FALSE; ";
            } else {
                return "Invalid server type: " + serverType;
            }
            String sIMEI;
            sIMEI = syncUtil.getImei(getApplicationContext());
            String androidId = syncUtil.getAndroidId(getApplicationContext());
            String installationId = syncUtil.getInstallId(getApplicationContext() );
            // The key combines three device identifiers and must equal a client_app_id on the
            // server for the export to proceed.
            clientAppId = syncUtil.generateInstallKey(sIMEI, androidId, installationId);
            statement = connection.prepareStatement(sqhl);
            detailResultSet = statement.executeQuery();
            Boolean isRegistered = false;
            String retMessage = "Connected";
            // Stops at the first match; both sides are trimmed, so a padded value such as "ABC  "
            // still matches "ABC".
            while (detailResultSet.next()) {
                if (detailResultSet.getString(2).trim().equals(clientAppId.trim())) {
                    isRegistered = true;
                    break;
                }
            }

            if (!isRegistered) {
                connection.close();
                return "Please register this device on server : " + clientAppId;
            }

            return retMessage;
        } catch (Exception ex) {
            return "Connection failed :\n" + ex.getMessage();
        }
    }

    /**
     * A new task is built on every click because an AsyncTask instance can be executed only once.
     */
    private void startQuoteSync() {
        QuoteExportTask exportTask = new QuoteExportTask();
        exportTask.execute();
    }

    private void startSaleOrderSync() {
        SaleOrderExportTask exportTask = new SaleOrderExportTask();
        exportTask.execute();
    }

    /**
     * Fills the connection fields from localDb by key; called in onCreate and again in onResume,
     * so values edited while the screen was away are used on return.
     */
    private void loadSettings() {
        // Load settings from SmartLinkDatabaseHelper
        serverType = localDb.getOrCreateSetting("server_type", "SQLSERVER", "Server Type : SQLSERVER / MYSQL", "String", 409, 0);
        serverIp = localDb.getOrCreateSetting("server_ip", "", "Server IP Address", "String", 410, 0);
        serverPort = localDb.getOrCreateSetting("server_port", "", "Server Port No", "String", 411, 0);
        serverDatabase = localDb.getOrCreateSetting("server_database", "", "Database Name", "String", 412, 0);
        serverUser = localDb.getOrCreateSetting("server_user", "", "User Name", "String", 413, 0);
        serverPassword = localDb.getOrCreateSetting("server_userpass", "", "User Password", "String", 414, 0);
        salesmanCode = localDb.getOrCreateSetting("salesman_code", "", "Salesman Code on server", "String", 415, 0);
        // Becomes the prefix of each exported Voucher_no.
        deviceCode = localDb.getOrCreateSetting("device_code", "", "Device/Client Code on server", "String", 415, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_up_synch);


        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        progressBar = findViewById(R.id.progressBar);
        progressBar.setVisibility(View.INVISIBLE);
        statusView = findViewById(R.id.tvstatus);
        messageView = findViewById(R.id.tvmessage);
        actionButton = findViewById(R.id.btnstop);
        actionButton.setText("Start");

        // localDb must exist before loadSettings and the tasks use it.
        localDb = new SmartLinkDatabaseHelper(this, syncUtil.getFinYearDbName(this));
        statusView.setText("Loading");
        messageView.setText("");

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Load settings from SmartLinkDatabaseHelper
        loadSettings();

        // The caller must supply the "Query" and "Doc_Name" extras; getExtras returns null when
        // there are none, and the next line would then throw.
        Bundle bundle = getIntent().getExtras();
        query = bundle.getString("Query");
        docName = bundle.getString("Doc_Name");

        // Called here only for its status text; the click handler checks again before starting.
        isWifiConnected();
        actionButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The button label decides the action: "Start" runs an export, and after a
                // "Finished" run the label becomes "Close", which finishes the activity.
                if (actionButton.getText().toString().toLowerCase().contains("start")) {
                    if (isWifiConnected()) {
                        if (docName.equals("SO")){
                            startSaleOrderSync();
                        } else if (docName.equals("Quote")) {
                            startQuoteSync();
                        }
                    }
                } else {
                    finish();
                }
            }
        });
    }

    /**
     * onResume also follows onCreate, so on first start the settings are read twice.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Reload settings
        loadSettings();
    }

    /**
     * Exports each quotation from the query with its Quotation_sub lines into Sale_quote and
     * Sale_Quote_sub, returning a status string for onPostExecute.
     */
    private class QuoteExportTask extends AsyncTask<String, String, String> {
        /**
         * Counts header and line inserts together, e.g. one quotation with three lines gives 4.
         */
        int exportedCount = 0;

        @Override
        protected String doInBackground(String... params) {
            SQLiteDatabase db = localDb.getReadableDatabase();
            Cursor cursor = null;
            cursor = db.rawQuery(query, null);

            // Returning here means no network access happens when there is nothing to export.
            if (cursor == null || cursor.getCount() == 0) {
                if (cursor != null) {
                    cursor.close();
                }
                db.close();
                return "No data to export";
            }

            // Positions on the first row for the do-while below, which handles the current row
            // before advancing.
            if (!cursor.moveToFirst()) {
                cursor.close();
                db.close();
                return "No data to export";
            }

            // Test connection before starting export
            String connResult = testConnection(serverType);
            // Any other result, such as the registration message, becomes the final status.
            if (!connResult.equals("Connected")) {
                cursor.close();
                db.close();
                return connResult;
            }

            ResultSet rsEntry = null;
            try {
                Date openingDate;
                DateFormat formatter;
                // The pattern has to match what formatLongDate returns; parsing yields midnight of
                // that day, which java.sql.Date carries to Entry_Date.
                formatter = new SimpleDateFormat("dd-MM-yyyy");
                do {
                    String eID = cursor.getString(cursor.getColumnIndex("_id"));
                    String sDate = syncUtil.formatLongDate(cursor.getLong(cursor.getColumnIndex("BILL_DATE")));
                    openingDate = formatter.parse(sDate);
                    java.sql.Date bDate = new java.sql.Date(openingDate.getTime());

                    // The counter increment commits at once and apart from the header transaction,
                    // so a number taken for a quotation whose commit never happens stays used.
                    // Example: Entry_no 500 is stored as 501 and this quotation gets 500.
                    connection.setAutoCommit(true);

                    // Scrollable and updatable so first() and updateRow() work on this result.
                    PreparedStatement stmtExisting = connection.prepareStatement("SELECT Entry_no FROM SERIAL WHERE sl_name='Squote_no'", ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
                    ResultSet rsExisting = stmtExisting.executeQuery();
                    // If no Squote_no row exists, first() returns false and getLong throws
                    // SQLException, ending the run through the handler below.
                    rsExisting.first();
                    Long entryNo = rsExisting.getLong(1);
                    // Update the row
                    rsExisting.updateLong(1, entryNo + 1);
                    rsExisting.updateRow(); // Save changes
                    rsExisting.close();
                    stmtExisting.close();
                    // From here the header and all its lines are committed together by
                    // connection.commit().
                    connection.setAutoCommit(false);
                    // Selecting by the new number gives both a duplicate check and an empty
                    // updatable result used as the insert target.
                    PreparedStatement stmtEntry = connection.prepareStatement("Select * from Sale_quote where Entry_no=" + entryNo.toString(), ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
                    rsEntry = stmtEntry.executeQuery();
                    // An existing row stops the whole export; quotations committed before this one
                    // stay on the server and stay marked locally.
                    if (rsEntry.next()) {
                        rsEntry.close();
                        cursor.close();
                        db.close();
                        connection.close();
                        // The number follows the text with no separator, e.g. "Entry No
                        // Duplication-Quotation500".
                        return "Entry No Duplication-Quotation" + entryNo.toString();
                    }
                    // Update Progress
                    publishProgress("Exporting : " + cursor.getString(cursor.getColumnIndex("BILL_NO")));

                    rsEntry.moveToInsertRow();

                    rsEntry.updateLong("Entry_no", entryNo);
                    rsEntry.updateDate("Entry_Date", bDate);
                    rsEntry.updateString("Notes", cursor.getString(cursor.getColumnIndex("NOTES")));
                    rsEntry.updateBigDecimal("Amount", syncUtil.toBigDecimal(cursor.getString(cursor.getColumnIndex("AMOUNT"))));
                    // Example: deviceCode "D1" and BILL_NO "17" give "D1/17".
                    rsEntry.updateString("Voucher_no", deviceCode + "/" + cursor.getString(cursor.getColumnIndex("BILL_NO")));
                    rsEntry.updateString("Sub_Code", syncUtil.getAccountCode(cursor.getString(cursor.getColumnIndex("CUST_ID")), localDb));
                    rsEntry.updateInt("Acc_no", 0);
                    rsEntry.updateString("CUST_NAME", cursor.getString(cursor.getColumnIndex("CUST_NAME")));
                    rsEntry.updateString("Counter_Code", salesmanCode);
                    rsEntry.updateString("client_app_id", clientAppId);
                    rsEntry.updateTimestamp("sync_time", null);

                    // Sent inside the open transaction; nothing is durable until the commit after
                    // the lines.
                    rsEntry.insertRow();
                    stmtEntry.close();
                    exportedCount++;

                    // Lines are tied to the header by the local _id and sent in SL_No order.
                    String subQuery = "select * from Quotation_sub where SALE_ID=" + eID + " order by SL_No;";
                    Cursor subCursor = db.rawQuery(subQuery, null);

                    if (subCursor != null) {
                        while (subCursor.moveToNext()) {
                            String productCode;
                            // Each line gets its own updatable select by the new number as insert
                            // target, closed after its insert.
                            PreparedStatement stmtDetail = connection.prepareStatement("Select * from Sale_Quote_sub where Entry_no=" + entryNo.toString(), ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
                            detailResultSet = stmtDetail.executeQuery();

                            detailResultSet.moveToInsertRow();
                            detailResultSet.updateLong("Entry_no", entryNo);

                            // Maps the local product id to the server product code through
                            // syncUtil and localDb.
                            productCode = syncUtil.getProductCode(subCursor.getInt(subCursor.getColumnIndex("PROD_ID")), localDb);

                            detailResultSet.updateString("prod_code", productCode);
                            detailResultSet.updateInt("SL_No", subCursor.getInt(subCursor.getColumnIndex("SL_No")));
                            // Text that is not numeric throws NumberFormatException, which the
                            // handler below reports as "Invalid number : ...".
                            detailResultSet.updateBigDecimal("Quantity", new BigDecimal(subCursor.getString(subCursor.getColumnIndex("QTY"))));
                            detailResultSet.updateBigDecimal("Rate", new BigDecimal(subCursor.getString(subCursor.getColumnIndex("PRICE"))));
                            detailResultSet.updateString("Unit", subCursor.getString(subCursor.getColumnIndex("UOM")));
                            detailResultSet.updateBigDecimal("COST", new BigDecimal(subCursor.getString(subCursor.getColumnIndex("COST"))));
                            detailResultSet.updateBigDecimal("pack_qty", new BigDecimal(subCursor.getString(subCursor.getColumnIndex("PACK_QTY"))));
                            // Discount and free quantity go out as zero, with the free unit equal
                            // to the line's unit.
                            detailResultSet.updateBigDecimal("discount", BigDecimal.ZERO);
                            detailResultSet.updateBigDecimal("Foc_Qty", BigDecimal.ZERO);
                            detailResultSet.updateString("Foc_Unit", subCursor.getString(subCursor.getColumnIndex("UOM")));
                            detailResultSet.updateString("Loc_code", "");
                            detailResultSet.updateString("Batch", "");

                            detailResultSet.insertRow();
                            stmtDetail.close();
                            exportedCount++;
                        }
                        // The local row is marked synced, with the server number, only after the
                        // commit, so a failed commit leaves it unmarked.
                        connection.commit();
// Update Entry Table
                        db.execSQL("Update Quotation set SYNC_ENTRY_NO=" + entryNo + ",IS_SYNCHED=1 where  _id=" + eID);
                    }
                    // Closed per header so cursors do not build up across the loop.
                    subCursor.close();
                } while (cursor.moveToNext());

            } catch (SQLException e) {
                // Closes the local and remote resources and returns the driver message as the
                // status; earlier commits stay in place.
                e.printStackTrace();
                try {
                    cursor.close();
                    db.close();
                    connection.close();
                } catch (SQLException sqlException) {
                    sqlException.printStackTrace();
                }
                return e.getMessage();

            } catch (ParseException e) {
                // Reached when the date text does not fit the dd-MM-yyyy pattern.
                try {
                    cursor.close();
                    db.close();
                    connection.close();
                } catch (SQLException sqlException) {
                    sqlException.printStackTrace();
                }
                e.printStackTrace();
                return e.getMessage();
            } catch (NumberFormatException e) {
                // Reached when a quantity, rate, cost or pack value is not numeric.
                try {
                    cursor.close();
                    db.close();
                    connection.close();
                } catch (SQLException sqlException) {
                    sqlException.printStackTrace();
                }
                e.printStackTrace();
                return "Invalid number : " + e.getMessage();
            }
            // On success the database handle and connection stay open here; onPostExecute closes
            // the connection.
            try {
                rsEntry.close();
                detailResultSet.close();
                cursor.close();
            } catch (SQLException e) {
                e.printStackTrace();
                return e.getMessage();
            }
            // This shows only briefly, since onPostExecute then replaces the status with the
            // returned text.
            publishProgress("Completed");
            return "Finished";
        }

        @Override
        protected void onPostExecute(String ExportResult) {
            statusView.setText(ExportResult);
            progressBar.setVisibility(View.INVISIBLE);
            // Any other result keeps the label "Start", so the user can run the export again.
            if (ExportResult.equals("Finished")) {
                actionButton.setText("Close");
            }
            try {
                // Results containing "not connected" skip the close; errors from closing are
                // ignored.
                if (!ExportResult.toLowerCase().contains("not connected")) {
                    connection.close();
                }
            } catch (Exception ex) {
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // Runs on the UI thread with each string passed to publishProgress.
            statusView.setText(values[0]);
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground starts.
            statusView.setText("Connecting");
            messageView.setText("");
            progressBar.setVisibility(View.VISIBLE);
        }


    }

    /**
     * Same flow as QuoteExportTask, but it numbers from the SOrder_No counter, reads SALEORDER and
     * SALEORDER_sub, writes sale_order and sale_order_sub, fills CUST_REF and puts the header date
     * on every line.
     */
    private class SaleOrderExportTask extends AsyncTask<String, String, String> {
        int exportedCount = 0;

        @Override
        protected String doInBackground(String... params) {
            // Same early exit as the quotation task: no rows means no connection is opened.
            SQLiteDatabase db = localDb.getReadableDatabase();
            Cursor cursor = null;
            cursor = db.rawQuery(query, null);

            if (cursor == null || cursor.getCount() == 0) {
                if (cursor != null) {
                    cursor.close();
                }
                db.close();
                return "No data to export";
            }

            if (!cursor.moveToFirst()) {
                cursor.close();
                db.close();
                return "No data to export";
            }

            // Test connection before starting export
            String connResult = testConnection(serverType);
            if (!connResult.equals("Connected")) {
                cursor.close();
                db.close();
                return connResult;
            }

            ResultSet rsEntry = null;
            try {
                Date openingDate;
                DateFormat formatter;
                formatter = new SimpleDateFormat("dd-MM-yyyy");
                do {
                    String eID = cursor.getString(cursor.getColumnIndex("_id"));
                    String sDate = syncUtil.formatLongDate(cursor.getLong(cursor.getColumnIndex("BILL_DATE")));
                    // The date text must match the dd-MM-yyyy pattern, or the ParseException
                    // handler below ends the run.
                    openingDate = formatter.parse(sDate);
                    java.sql.Date bDate = new java.sql.Date(openingDate.getTime());

                    // The counter row is updated in autocommit mode
                    connection.setAutoCommit(true);

                    // Get the serial entry number
                    String sQuery = "SELECT Entry_no FROM SERIAL WHERE sl_name='SOrder_No'";
                    PreparedStatement stmtExisting = connection.prepareStatement(sQuery, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
                    ResultSet rsExisting = stmtExisting.executeQuery();
                    rsExisting.first();
                    // With no SOrder_No row, first() returns false and getLong throws
                    // SQLException.
                    Long entryNo = rsExisting.getLong(1);
                    // Update the row
                    rsExisting.updateLong(1, entryNo + 1);
                    rsExisting.updateRow(); // Save changes
                    rsExisting.close();
                    stmtExisting.close();
                    // The header and its lines now share one transaction, committed after the last
                    // line.
                    connection.setAutoCommit(false);

                    // Start export process
                    PreparedStatement stmtEntry = connection.prepareStatement("Select * from sale_order where Entry_no=" + entryNo.toString(), ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
                    rsEntry = stmtEntry.executeQuery();
                    // A clash stops the export; sale orders already committed keep their server
                    // rows and local marks.
                    if (rsEntry.next()) {
                        rsEntry.close();
                        cursor.close();
                        db.close();
                        connection.close();
                        return "Entry No Duplication-Sale Order" + entryNo.toString();
                    }
                    // Update Progress
                    publishProgress("Exporting : " + cursor.getString(cursor.getColumnIndex("BILL_NO")));
                    rsEntry.moveToInsertRow();
// Update Data
                    rsEntry.updateLong("Entry_no", entryNo);
                    rsEntry.updateDate("Entry_Date", bDate);
                    rsEntry.updateString("Notes", cursor.getString(cursor.getColumnIndex("NOTES")));
                    rsEntry.updateBigDecimal("Amount", syncUtil.toBigDecimal(cursor.getString(cursor.getColumnIndex("AMOUNT"))));
                    rsEntry.updateString("Voucher_no", deviceCode + "/" + cursor.getString(cursor.getColumnIndex("BILL_NO")));
                    rsEntry.updateString("Sub_Code", syncUtil.getAccountCode(cursor.getString(cursor.getColumnIndex("CUST_ID")), localDb));
                    rsEntry.updateInt("Acc_no", 0);
                    // CUST_REF is written as an empty string because no local column supplies it.
                    rsEntry.updateString("CUST_REF", "");
                    rsEntry.updateString("CUST_NAME", cursor.getString(cursor.getColumnIndex("CUST_NAME")));
                    rsEntry.updateString("Counter_Code", salesmanCode);
                    rsEntry.updateString("client_app_id", clientAppId);
                    // sync_time goes out null, here through updateDate rather than
                    // updateTimestamp.
                    rsEntry.updateDate("sync_time", null);

                    rsEntry.insertRow();
                    stmtEntry.close();
                    exportedCount++;

                    // Product details
                    String subQuery = "select * from SALEORDER_sub where SALE_ID=" + eID + " order by SL_No;";
                    Cursor subCursor = db.rawQuery(subQuery, null);
                    if (subCursor != null) {
                        while (subCursor.moveToNext()) {
                            String productCode;
                            // A fresh updatable select by the new number serves as the insert
                            // target for each line.
                            PreparedStatement stmtDetail = connection.prepareStatement("Select * from sale_order_sub where Entry_no=" + entryNo.toString(), ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
                            detailResultSet = stmtDetail.executeQuery();

                            detailResultSet.moveToInsertRow();
                            detailResultSet.updateLong("Entry_no", entryNo);
                            productCode = syncUtil.getProductCode(subCursor.getInt(subCursor.getColumnIndex("PROD_ID")), localDb);
                            detailResultSet.updateString("prod_code", productCode);
                            detailResultSet.updateInt("SL_No", subCursor.getInt(subCursor.getColumnIndex("SL_No")));
                            detailResultSet.updateBigDecimal("Quantity", new BigDecimal(subCursor.getString(subCursor.getColumnIndex("QTY"))));
                            detailResultSet.updateBigDecimal("Rate", new BigDecimal(subCursor.getString(subCursor.getColumnIndex("PRICE"))));
                            detailResultSet.updateString("Unit", subCursor.getString(subCursor.getColumnIndex("UOM")));
                            detailResultSet.updateBigDecimal("COST", new BigDecimal(subCursor.getString(subCursor.getColumnIndex("COST"))));
                            detailResultSet.updateBigDecimal("pack_qty", new BigDecimal(subCursor.getString(subCursor.getColumnIndex("PACK_QTY"))));
                            // Each line carries the header's date as sale_Date.
                            detailResultSet.updateDate("sale_Date", bDate);
                            detailResultSet.updateBigDecimal("discount", BigDecimal.ZERO);
                            detailResultSet.updateBigDecimal("Foc_Qty", BigDecimal.ZERO);
                            detailResultSet.updateString("Foc_Unit", subCursor.getString(subCursor.getColumnIndex("UOM")));
                            detailResultSet.updateString("Loc_code", "");
                            detailResultSet.updateString("Batch", "");
                            detailResultSet.insertRow();
                            stmtDetail.close();
                            exportedCount++;
                        }
                        // Marking SALEORDER only after the commit keeps unexported orders unmarked
                        // when the commit fails.
                        connection.commit();
// Update Serial No and synchronised tag
                        db.execSQL("Update SALEORDER set SYNC_ENTRY_NO=" + entryNo + ",IS_SYNCHED=1 where  _id=" + eID);
                    }
                    subCursor.close();

                } while (cursor.moveToNext());

            } catch (SQLException e) {
                // Closes everything and returns the driver message; orders committed earlier are
                // kept.
                e.printStackTrace();
                try {
                    cursor.close();
                    db.close();
                    connection.close();
                } catch (SQLException sqlException) {
                    sqlException.printStackTrace();
                }
                return e.getMessage();

            } catch (ParseException e) {
                try {
                    cursor.close();
                    db.close();
                    connection.close();
                } catch (SQLException sqlException) {
                    sqlException.printStackTrace();
                }
                e.printStackTrace();
                return e.getMessage();
            } catch (NumberFormatException e) {
                // Non-numeric line values end the run with the "Invalid number" prefix.
                try {
                    cursor.close();
                    db.close();
                    connection.close();
                } catch (SQLException sqlException) {
                    sqlException.printStackTrace();
                }
                e.printStackTrace();
                return "Invalid number : " + e.getMessage();
            }
            try {
                // Normal end: closes the last header and detail results and the cursor; the
                // connection is closed in onPostExecute.
                rsEntry.close();
                detailResultSet.close();
                cursor.close();
            } catch (SQLException e) {
                e.printStackTrace();
                return e.getMessage();
            }
            publishProgress("Completed");
            return "Finished";
        }

        @Override
        protected void onPostExecute(String ExportResult) {
            statusView.setText(ExportResult);
            progressBar.setVisibility(View.INVISIBLE);
            // Only a "Finished" result switches the button to Close.
            if (ExportResult.equals("Finished")) {
                actionButton.setText("Close");
            }
            try {
                // Close errors are swallowed, so the status text always shows the export result.
                if (!ExportResult.toLowerCase().contains("not connected")) {
                    connection.close();
                }
            } catch (Exception ex) {
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {
            statusView.setText(values[0]);
        }

        @Override
        protected void onPreExecute() {
            statusView.setText("Connecting");
            messageView.setText("");
            progressBar.setVisibility(View.VISIBLE);
        }
    }

}
