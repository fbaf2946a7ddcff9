/*
 * Pulls product and customer records from a remote SQL Server or MySQL database over JDBC into the
 * local SQLite store, and opens an upload screen for sales orders and quotations not yet synced.
 * Connection settings are read from the local settings table into fields by loadSettings, in
 * onCreate and again in onResume. Each download button starts an AsyncTask whose background step
 * calls connectToServer, then walks the server rows, updates or inserts matching local rows, and
 * finally raises a local serial counter. connectToServer and both tasks share the static
 * connection, statement and resultSet, and each task's onPostExecute closes the connection.
 */
package com.tornera.smartlink;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class WIFISynchActivity extends AppCompatActivity {
    SmartLinkDatabaseHelper dbHelper;
    /**
     * connectToServer tests this with contains, so any value holding "SQLSERVER" picks the jTDS
     * driver and one holding "MYSQL" but not "SQLSERVER" picks the MySQL driver; loadSettings
     * replaces this starting value.
     */
    private String serverType = "SQLSERVER";
    String serverIp;
    String serverPort;
    String serverDatabase;
    String serverUser;
    String serverPassword;
    String salesmanCode;
    String deviceCode;

    private ProgressDialog progressDialog;
    /**
     * Set in onCreate from the login day and read by onOptionsItemSelected to decide whether the
     * settings screen may open.
     */
    Boolean isRestricted = true;
    SmartLinkHelper utils = new SmartLinkHelper();
    /**
     * These three are static and shared: connectToServer assigns connection and runs its client
     * check through statement and resultSet, then the running sync task replaces statement and
     * resultSet with its own query.
     */
    static Connection connection;
    static PreparedStatement statement;
    static ResultSet resultSet;
    TextView statusText;

    /**
     * Used only by ProductSyncTask, which adds a leading "select " when the text does not already
     * start with it in any letter case.
     */
    String query = "select * from products ";
    /**
     * Reads the Wi-Fi NetworkInfo from ConnectivityManager and returns its connected state,
     * writing a message to statusText when it is down; onCreate discards the returned value, so
     * the check only affects that message.
     */
    private Boolean isWifiConnected() {
        getApplicationContext();
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        final android.net.NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (!wifi.isConnected()) {
            statusText.setText("WIF Not Connected....!");
        }
        return wifi.isConnected();
    }

    // Opens the server connection and checks that this device is registered in mobile_clients
    private String connectToServer(String serverType) {
        // Because result starts as "not connected", an exception thrown before the connection
        // opens yields "not connected" plus a newline and the exception message.
        String result = "not connected";
        try {
            String clientQuery;
            // SQLSERVER is checked first; for example "MYSQL" fails the first test, passes the
            // second and uses the MySQL driver, while "ORACLE" fails both and returns "Invalid
            // server type: ORACLE" without opening any connection.
            if (!serverType.contains("SQLSERVER")) {
                if (!serverType.contains("MYSQL")) {
                    return "Invalid server type: " + serverType;
                }
                Class.forName("com.mysql.jdbc.Driver");
                connection = DriverManager.getConnection("jdbc:mysql://" + serverIp + ":" + serverPort + "/" + serverDatabase, serverUser, serverPassword);
                // The MySQL query treats inactive as a boolean, while the SQL Server query below
                // also accepts a NULL inactive as active.
                clientQuery = "select pkey,client_app_id,inactive from mobile_clients where inactive=FALSE; ";
            } else {
                Class.forName("net.sourceforge.jtds.jdbc.Driver");
                // An empty port is replaced by 1433 in the field itself, so the default stays in
                // place for later calls until loadSettings reads the settings again.
                if (serverPort == null || serverPort.isEmpty()) {
                    serverPort = "1433";
                }
                // The user name and password travel as properties inside the jTDS URL, so the
                // single-argument getConnection is used here instead of the three-argument form
                // used for MySQL.
                String url = "jdbc:jtds:sqlserver://" + serverIp + ":" + serverPort + ";databaseName=" + serverDatabase + ";user=" + serverUser + ";password=" + serverPassword + ";";
                connection = DriverManager.getConnection(url);
                clientQuery = "select pkey,client_app_id,inactive from mobile_clients where inactive = 0 or inactive is null; ";
            }
            String result2 = "Connected";
            String imei = utils.getImei(getApplicationContext());
            String androidId = utils.getAndroidId(getApplicationContext());
            String installId = utils.getInstallId(getApplicationContext());
            // thisAppId is built by utils from the IMEI, Android id and install id, and is
            // compared after trimming with the second column, client_app_id, of each active row.
            String thisAppId = utils.generateInstallKey(imei, androidId, installId);
            statement = connection.prepareStatement(clientQuery);
            resultSet = statement.executeQuery();
            Boolean deviceFound = false;
            // Inside the loop result holds the last client id read and is put back to "Connected"
            // only on a match, so callers must test for exactly "Connected" to know that the
            // device is registered.
            result = result2;
            while (true) {
                if (!resultSet.next()) {
                    break;
                }
                result = resultSet.getString(2).trim();
                if (resultSet.getString(2).trim().equals(thisAppId.trim())) {
                    deviceFound = true;
                    result = result2;
                    break;
                }
            }
            // With no matching row the connection is closed here, and the message carries
            // thisAppId so that value can be registered on the server.
            if (!deviceFound) {
                connection.close();
                result = "Please register this device on server : " + thisAppId;
            }
        } catch (Exception exception) {
            // Errors from the driver, the network or the query are appended to whatever result
            // holds; the text then never equals "Connected", so both tasks stop and show it.
            result = result + "\n" + exception.getMessage();
        }
        return result;
    }

    private String trimmed(String value) {
        // Maps null to an empty string, so values read through this helper can be tested with
        // isEmpty without a null check.
        return value == null ? "" : value.trim();
    }

    /**
     * Each setting is read by key through getOrCreateSetting with its default text and label;
     * being called from onResume as well, it picks up values changed on the settings screen when
     * this activity comes back to the front.
     */
    private void loadSettings() {
        serverType = dbHelper.getOrCreateSetting("server_type", "SQLSERVER", "Server Type : SQLSERVER / MYSQL", "String", 409, 0);
        serverIp = dbHelper.getOrCreateSetting("server_ip", "", "Server IP Address", "String", 410, 0);
        serverPort = dbHelper.getOrCreateSetting("server_port", "", "Server Port No", "String", 411, 0);
        serverDatabase = dbHelper.getOrCreateSetting("server_database", "", "Database Name", "String", 412, 0);
        serverUser = dbHelper.getOrCreateSetting("server_user", "", "User Name", "String", 413, 0);
        serverPassword = dbHelper.getOrCreateSetting("server_userpass", "", "User Password", "String", 414, 0);
        salesmanCode = dbHelper.getOrCreateSetting("salesman_code", "", "Salesman Code on server", "String", 415, 0);
        deviceCode = dbHelper.getOrCreateSetting("device_code", "", "Device/Client Code on server", "String", 415, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_synch);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The local database name comes from utils.getFinYearDbName, and both sync tasks open
        // their writable SQLite handle through this helper.
        dbHelper = new SmartLinkDatabaseHelper(this, utils.getFinYearDbName(this));
        final androidx.appcompat.app.ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);

        // isRestricted is true only when the login day is 0.
        if (utils.getLoginDay(WIFISynchActivity.this) == 0) {
            isRestricted = true;
        } else {
            isRestricted = false;
        }
        // statusText has to be bound before isWifiConnected runs, because that method writes to
        // it.
        statusText = findViewById(R.id.tverrormess);
        loadSettings();
        isWifiConnected();


        Button btnProductsSync = findViewById(R.id.btnproductsync);
        // Each click builds a new task, since an AsyncTask instance can be executed only once.
        btnProductsSync.setOnClickListener(v -> {
            new ProductSyncTask().execute();
        });
        Button btnCustomerSync = findViewById(R.id.btnCustomerSync);
        btnCustomerSync.setOnClickListener(v -> {

            new CustomerSyncTask().execute();
        });

        Button btnSOSynch = findViewById(R.id.btnSOsync);
        // Sales orders and quotations are not sent from this screen: WIFIUpSynch receives a local
        // SQLite query picking rows whose IS_SYNCHED is 0 or NULL, plus a document name.
        btnSOSynch.setOnClickListener(v -> {
                    Intent intent = new Intent(getApplicationContext(), WIFIUpSynch.class);
                    intent.putExtra("Query", "Select * from SALEORDER where IS_SYNCHED=0 or IS_SYNCHED isnull ");
                    intent.putExtra("Doc_Name", "SO");
                    startActivity(intent);

                }
        );
        Button btnQuoteSynch = findViewById(R.id.btnQuoteSynch);
        btnQuoteSynch.setOnClickListener(v -> {
                    Intent intent = new Intent(getApplicationContext(), WIFIUpSynch.class);
                    intent.putExtra("Query", "Select * from Quotation where IS_SYNCHED=0 or IS_SYNCHED isnull ");
                    intent.putExtra("Doc_Name", "Quote");
                    startActivity(intent);

                }
        );
    }



    /**
     * Runs the product download on a worker thread, posts "Processing :n" messages to the progress
     * dialog and shows its result string on the UI thread; addedCount counts the rows inserted
     * locally.
     */
    private class ProductSyncTask extends AsyncTask<String, String, String> {

        int addedCount = 0;

        @Override
        protected String doInBackground(String... params) {
            SQLiteDatabase db1 = dbHelper.getWritableDatabase();

            // topProductCode keeps the highest numeric product code seen, which later sets the
            // local product_code serial.
            long topProductCode = Long.parseLong("0");
            Integer rowCount = 0;
            BigDecimal stock = BigDecimal.ZERO;
            Long.parseLong("0");

            String connectionResult = connectToServer(serverType);
            // Any text other than "Connected", such as the registration request, becomes the task
            // result and is shown to the user.
            if (!connectionResult.equals("Connected")) return connectionResult;

            try {
                if (query.toLowerCase().startsWith("select")) {
                    statement = connection.prepareStatement(query);
                } else {
                    statement = connection.prepareStatement("select " + query);
                }

                resultSet = statement.executeQuery();
            } catch (SQLException exception) {
                return "Error in opening table: " + exception.getMessage();
            }

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
            int updateCount = 0;

            try {
                while (resultSet.next()) {
                    // Skip if row is marked inactive
                    if (resultSet.getBoolean("inactive")) continue;

                    // rowCount counts only active rows, so the third active row reports
                    // "Processing :3" however many inactive rows came before it.
                    rowCount++;
                    publishProgress("Processing :" + rowCount);

                    ContentValues cv = new ContentValues();
                    String prodCode = resultSet.getString("prod_code");
                    String prodName = trimmed(resultSet.getString("prod_name"));
                    String barcode = trimmed(resultSet.getString("barcode"));
                    String stockStr = trimmed(resultSet.getString("quantity"));
                    String uom = resultSet.getString("UNIT1");
                    String unit2 = resultSet.getString("UNIT2");
                    String unit3 = resultSet.getString("UNIT3");
                    String unit2Qty = resultSet.getString("UNIT2_QTY");
                    String unit3Qty = resultSet.getString("UNIT3_QTY");
                    String taxRate = resultSet.getString("tax_rate");
                    String cgstRate = resultSet.getString("CGST_rate");
                    String sgstRate = resultSet.getString("SGST_rate");
                    Integer defSaleUnit = resultSet.getInt("DEF_SALE_UNIT");

                    // The edit time is taken from server_edit_time, then add_time, then edit_time,
                    // and formatted as 14 digits of year, month, day, hour, minute and second.
                    Timestamp editTime = resultSet.getTimestamp("server_edit_time");
                    if (editTime == null) editTime = resultSet.getTimestamp("add_time");
                    if (editTime == null) editTime = resultSet.getTimestamp("edit_time");

                    // When none of the three times is set, the current time is used, so that
                    // product never matches its stored SERVER_EDIT_TIME on a later sync and always
                    // takes the full update.
                    String serverEditTime = (editTime != null)
                            ? dateFormat.format(new Date(editTime.getTime()))
                            : dateFormat.format(new Date());

                    if (barcode == null) barcode = "";

                    // Get product costing data
                    String cost = "0";
                    String priceU1 = "0";
                    String priceU2 = null;
                    String priceU3 = null;

                    try {
                        // prod_code is matched with LIKE, so any % or _ inside a product code acts
                        // as a wildcard.
                        PreparedStatement batchStatement = connection.prepareStatement(
                                "select * from batchs where prod_code like ?;"
                        );
                        batchStatement.setString(1, prodCode);
                        ResultSet batchResult = batchStatement.executeQuery();
                        if (batchResult.next()) {
                            cost = batchResult.getString("cost");
                            batchResult.getString("purch_rate");
                            priceU1 = batchResult.getString("priceU1");
                            priceU2 = batchResult.getString("priceU2");
                            priceU3 = batchResult.getString("priceU3");
                        }
                        batchResult.close();
                        batchStatement.close();
                    } catch (SQLException exception) {
                        // A batch query error ends the whole sync; products already written in
                        // this run stay in the local database.
                        return "Error in opening batch table: " + exception.getMessage();
                    }
                    ContentValues updateCv;
                    // Codes longer than 10 characters keep their last 10, e.g. "ABC12345678901"
                    // (14 characters) becomes "2345678901".
                    if (prodCode.length() > 10)
                        prodCode = prodCode.substring(prodCode.length() - 10);
                    try {
                        // Non-digits are stripped only for the comparison, while the assignment
                        // parses the whole code, so "0457" raises topProductCode to 457 but
                        // "P0123" throws inside the try and leaves it unchanged.
                        if (Long.parseLong(prodCode.replaceAll("\\D+", "")) > topProductCode) {
                            topProductCode = Long.parseLong(prodCode);
                        }
                    } catch (Exception ignored) {
                    }
                    // Names are cut to 40 characters, and rows whose name is empty are skipped
                    // after the batch lookup has already run.
                    if (prodName.length() > 40) prodName = prodName.substring(0, 40);
                    if (prodName.isEmpty()) continue;
                    // Missing cost, prices and stock become "0", missing unit quantities become
                    // "1" and missing secondary units become empty, so the local columns get no
                    // NULLs from these fields.
                    if (cost == null || cost.isEmpty()) cost = "0";
                    if (priceU1 == null || priceU1.isEmpty()) priceU1 = "0";
                    if (priceU2 == null || priceU2.isEmpty()) priceU2 = "0";
                    if (priceU3 == null || priceU3.isEmpty()) priceU3 = "0";
                    if (stockStr == null || stockStr.isEmpty()) stockStr = "0";
                    if (taxRate == null) taxRate = "0";
                    if (cgstRate == null) cgstRate = "0";
                    if (sgstRate == null) sgstRate = "0";
                    if (unit2 == null || unit2.isEmpty()) unit2 = "";
                    if (unit3 == null || unit3.isEmpty()) unit3 = "";
                    if (unit2Qty == null || unit2Qty.isEmpty()) unit2Qty = "1";
                    if (unit3Qty == null || unit3Qty.isEmpty()) unit3Qty = "1";

                    String productQuery;
                    String[] productArgs;
                    // Matching uses code and barcode when both are present, then the code alone,
                    // otherwise whichever one is present. A row with neither is skipped.
                    if (!prodCode.isEmpty()) {
                        productQuery = "Select prod_name,SERVER_EDIT_TIME from products where  prod_code like ?";
                        productArgs = new String[]{prodCode};
                        if (!barcode.isEmpty()) {
                            productQuery += " and barcode like ? ";
                            productArgs = new String[]{prodCode, barcode};
                        }
                    } else if (!barcode.isEmpty()) {
                        productQuery = "Select prod_name,SERVER_EDIT_TIME from products where  barcode like ?";
                        productArgs = new String[]{barcode};
                    } else {
                        continue;
                    }
                    Cursor cursor;
                    try {
                        cursor = db1.rawQuery(productQuery, productArgs);
                        // The retry by code alone runs only when both code and barcode were used,
                        // so a product whose barcode changed on the server is still found by its
                        // code.
                        if (!cursor.moveToFirst() && productArgs.length == 2) {
                            cursor.close();
                            cursor = db1.rawQuery("Select prod_name,SERVER_EDIT_TIME from products where  prod_code like ?", new String[]{prodCode});
                        }
                    } catch (Exception e) {
                        return "Error:" + e.getMessage();
                    }
                    // When the stored SERVER_EDIT_TIME equals the server time, only stock, prices,
                    // units and cost are refreshed; otherwise the whole row is rewritten,
                    // including name, category, tax rates and the new edit time.
                    if (cursor.moveToFirst()) {
                        String serverEditTime1 = cursor.getString(cursor.getColumnIndex("SERVER_EDIT_TIME"));
                        if (serverEditTime1.equals(serverEditTime)) {
                            updateCv = new ContentValues();
                            updateCv.put("stock", stockStr);
                            updateCv.put("PRICEU1", priceU1);
                            updateCv.put("PRICEU2", priceU2);
                            updateCv.put("PRICEU3", priceU3);
                            updateCv.put("UOM", uom);
                            updateCv.put("UNIT2", unit2);
                            updateCv.put("UNIT3", unit3);

                            updateCv.put("Cost", cost);
                        } else {
                            updateCv = new ContentValues();
                            updateCv.put("prod_name", prodName);
                            updateCv.put("Cost", cost);
                            updateCv.put("stock", stockStr);
                            updateCv.put("SERVER_EDIT_TIME", serverEditTime);
                            updateCv.put("Category", resultSet.getString("scat_code"));

                            updateCv.put("Tax_Rate", taxRate);

                            updateCv.put("PRICEU1", priceU1);
                            updateCv.put("PRICEU2", priceU2);
                            updateCv.put("PRICEU3", priceU3);
                            updateCv.put("UOM", uom);
                            updateCv.put("UNIT2", unit2);
                            updateCv.put("UNIT3", unit3);
                            updateCv.put("CGST_Rate", cgstRate);
                            updateCv.put("SGST_Rate", sgstRate);
                            updateCv.put("UNIT2_QTY", unit2Qty);
                            updateCv.put("UNIT3_QTY", unit3Qty);
                            updateCv.put("DEF_SALE_UNIT_INDEX", defSaleUnit);
                            // A barcode of one character or less does not overwrite the stored
                            // barcode on a full update.
                            if (barcode.length() > 1) {
                                updateCv.put("barcode", barcode);
                            }
                            // updateCount counts only full rewrites and is not part of this task's
                            // result message.
                            updateCount++;
                        }

                        cursor.close();
                        try {
                            // The update matches prod_code exactly when a code is present and
                            // barcode with LIKE otherwise; a failed update is logged and the loop
                            // goes on.
                            db1.update("products", updateCv, prodCode.isEmpty() ? "barcode like ?" : "prod_code = ?", new String[]{prodCode.isEmpty() ? barcode : prodCode});
                        } catch (SQLiteException ex) {
                            Log.d("Update", "Error updating , tvpcode :" + prodCode + " " + ex.getMessage());
                        }

                    } else {
                        cursor.close();
                        // A new product with no code takes the next product_code serial padded to
                        // four digits, e.g. serial 7 gives "0007", while 12345 stays "12345".
                        if (prodCode.isEmpty()) {
                            DecimalFormat formatter = new DecimalFormat("0000");
                            prodCode = formatter.format(utils.nextSerialNo("product_code", true, dbHelper));
                        }
                        cv.put("prod_code", prodCode);

                        cv.put("prod_name", prodName);
                        cv.put("Cost", cost);
                        cv.put("PRICEU1", priceU1);
                        cv.put("UOM", uom);
                        cv.put("stock", stockStr);
                        cv.put("SERVER_EDIT_TIME", serverEditTime);
                        cv.put("Category", resultSet.getString("scat_code"));
                        cv.put("Tax_Rate", taxRate);
                        cv.put("prod_name_local", "");
                        cv.put("barcode", barcode);
                        cv.put("PRICEU2", priceU2);
                        cv.put("PRICEU3", priceU3);
                        cv.put("UOM", uom);
                        cv.put("UNIT2", unit2);
                        cv.put("UNIT3", unit3);
                        cv.put("CGST_Rate", cgstRate);
                        cv.put("SGST_Rate", sgstRate);
                        cv.put("UNIT2_QTY", unit2Qty);
                        cv.put("UNIT3_QTY", unit3Qty);
                        cv.put("DEF_SALE_UNIT_INDEX", defSaleUnit);
                        db1.insert("PRODUCTS", null, cv);
                        addedCount++;

                    }

                } // While


                // newCode is one past the larger of the highest numeric code and the insert count,
                // e.g. highest code 120 with 5 inserts gives 121; the update only raises
                // serial_no, never lowers it.
                long newCode = Math.max(topProductCode, addedCount) + 1;
                utils.nextSerialNo("product_code", true, dbHelper);
                db1.execSQL("update serials set serial_no=" + newCode + " where serial_name = 'product_code' and serial_no < " + newCode + ";");

                // The local database is closed only on this path; the early returns above leave it
                // open.
                if (db1.isOpen()) {
                    db1.close();
                }

            } catch (SQLException exception) {
                return "Read Error:" + exception.getMessage();
            }

            return "Rows added :" + addedCount + " and  Stock updated";
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the dialog is visible while
            // connecting and the old status text is cleared.
            progressDialog = ProgressDialog.show(WIFISynchActivity.this, "", "Connecting..., please wait");
            statusText.setText("");
            statusText.setVisibility(View.INVISIBLE);
        }

        @Override
        protected void onPostExecute(String result) {
            Toast.makeText(WIFISynchActivity.this, result, Toast.LENGTH_LONG).show();
            statusText.setVisibility(View.VISIBLE);
            statusText.setText(result);
            progressDialog.dismiss();
            try {
                // Any connection that exists is closed, whatever the result text says.
                if (connection != null)
                    connection.close();
            } catch (Exception ignored) {
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // Receives each publishProgress text on the UI thread and shows it in the dialog
            // opened by onPreExecute.
            progressDialog.setMessage(values[0]);
        }
    }

    /**
     * Follows the same flow as ProductSyncTask, reading server rows from subsidiary with sub_type
     * 'C' and writing local Accounts rows whose ACC_TYPE is 'CUS'.
     */
    private class CustomerSyncTask extends AsyncTask<String, String, String> {

        int addedCount = 0;

        @Override
        protected String doInBackground(String... params) {
            SQLiteDatabase db1 = dbHelper.getWritableDatabase();

            // Despite the name, this tracks the highest numeric customer code and sets the
            // cust_code serial.
            long topProductCode = Long.parseLong("0");
            Integer rowCount = 0;
            Long.parseLong("0");

            String connectionResult = connectToServer(serverType);
            if (!connectionResult.equals("Connected")) return connectionResult;

            String query = "select * from subsidiary where sub_type like 'C' ";

            // With a salesman code set, only that salesman's customers are fetched, matched with
            // LIKE through a bound parameter.
            boolean bySalesman = salesmanCode != null && !salesmanCode.isEmpty();
            if (bySalesman) {
                query = query + " and sman_code like ?;";
            }

            try {

                statement = connection.prepareStatement(query);
                if (bySalesman) {
                    statement.setString(1, salesmanCode);
                }

                resultSet = statement.executeQuery();
            } catch (
                    SQLException exception) {
                return "Error in opening table: " + exception.getMessage();
            }

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
            int updateCount = 0;

            try {
                while (resultSet.next()) {
                    rowCount++;
                    publishProgress("Processing :" + rowCount);


                    String tvpcode = resultSet.getString("sub_code");
                    String accName = resultSet.getString("sub_name");
                    // Customers use edit_time and then add_time; without either the current time
                    // is used, so such a customer looks changed on every run.
                    Timestamp editTime = resultSet.getTimestamp("edit_time");
                    if (editTime == null) editTime = resultSet.getTimestamp("add_time");
                    String serverEditTime = "";
                    if (editTime != null) {
                        serverEditTime = dateFormat.format(new Date(editTime.getTime()));
                    } else {
                        serverEditTime = dateFormat.format(new Date());
                    }
                    // The same 10-character tail rule as for products applies, and this shortened
                    // code is the key for the local lookups.
                    if (tvpcode.length() > 10) tvpcode = tvpcode.substring(tvpcode.length() - 10);
                    try {
                        if (Long.parseLong(tvpcode.replaceAll("\\D+", "")) > topProductCode) {
                            topProductCode = Long.parseLong(tvpcode);
                        }
                    } catch (Exception ignored) {
                    }
                    if (accName.length() > 40) accName = accName.substring(0, 40);
                    // Customers without a name are skipped before any local lookup.
                    if (accName.isEmpty()) continue;

                    String rowQuery = "Select acc_name,SERVER_EDIT_TIME from Accounts where  acc_code=? and ACC_TYPE='CUS';";
                    if (!tvpcode.isEmpty()) {
                        Cursor cursor = db1.rawQuery(rowQuery, new String[]{tvpcode});

                        if (cursor.moveToFirst()) {
                            String serverEditTime1 = cursor.getString(cursor.getColumnIndex("SERVER_EDIT_TIME"));
                            // An existing customer whose stored edit time equals the server time
                            // is skipped entirely, unlike products, whose stock and prices are
                            // still refreshed.
                            if (serverEditTime1.trim().equals(serverEditTime.trim())) {
                                cursor.close();
                                continue;
                            }
                            ContentValues cv = new ContentValues();
                            cv.put("ACC_NAME", accName);
                            cv.put("PHONE", resultSet.getString("Phone"));
                            cv.put("AREA", resultSet.getString("area_code"));
                            cv.put("EMAIL", resultSet.getString("email"));
                            cv.put("ADDRESS", resultSet.getString("address"));
                            cv.put("SERVER_EDIT_TIME", serverEditTime);
                            // Opening balance is set to "0" with type DR on every changed
                            // customer, so a value stored locally is replaced.
                            cv.put("OP_BALANCE", "0");
                            cv.put("OPBAL_TYPE", "DR");
                            cursor.close();
                            try {
                                db1.update("Accounts", cv, "acc_code = ?", new String[]{tvpcode});
                                updateCount++;
                            } catch (SQLiteException ex) {
                                Log.d("Update", "Error updating , tvpcode :" + tvpcode + " " + ex.getMessage());
                            }
                            continue;
                        } else {
                            cursor.close();
                        }
                    }
                    // This point is reached when the code is empty or no customer had it; with an
                    // empty code, an existing customer stored with an empty ACC_CODE causes the
                    // server row to be skipped.
                    rowQuery = "Select acc_name from Accounts where ACC_TYPE='CUS' and   ACC_CODE=?;";

                    Cursor cursor = db1.rawQuery(rowQuery, new String[]{tvpcode});

                    if (cursor.moveToFirst()) {
                        cursor.close();
                        continue;
                    }
                    cursor.close();
                    // A customer with no code gets "C" and a four-digit cust_code serial, e.g.
                    // serial 42 gives "C0042".
                    if (tvpcode.isEmpty()) {
                        DecimalFormat formatter = new DecimalFormat("0000");
                        tvpcode = "C" + formatter.format(utils.nextSerialNo("cust_code", true, dbHelper));
                    }
                    // New customers are filed under GROUP_ID 2, CUSTOMERS, with EDIT_LOCKED 0 and
                    // the server's Reg_No1 as REG_NO.
                    ContentValues cv = new ContentValues();
                    cv.put("ACC_NAME", accName);
                    cv.put("PHONE", resultSet.getString("Phone"));
                    cv.put("AREA", resultSet.getString("area_code"));
                    cv.put("EMAIL", resultSet.getString("email"));
                    cv.put("ADDRESS", resultSet.getString("address"));
                    cv.put("OP_BALANCE", "0");
                    cv.put("OPBAL_TYPE", "DR");
                    cv.put("SERVER_EDIT_TIME", serverEditTime);
                    cv.put("ACC_CODE", tvpcode);
                    cv.put("ACC_TYPE", "CUS");
                    cv.put("GROUP_ID", "2");
                    cv.put("GROUP_NAME", "CUSTOMERS");
                    cv.put("EDIT_LOCKED", "0");
                    cv.put("REG_NO", resultSet.getString("Reg_No1"));
                    db1.insert("ACCOUNTS", null, cv);
                    addedCount++;
                } // While

                // Codes like "C0042" fail parseLong and leave the maximum at 0, so when every code
                // has a letter prefix newCode is simply addedCount plus one.
                long newCode = Math.max(topProductCode, addedCount) + 1;
                utils.nextSerialNo("cust_code", true, dbHelper);
                db1.execSQL("update serials set serial_no=" + newCode + " where serial_name = 'cust_code' and serial_no < " + newCode + ";");

                if (db1.isOpen()) {
                    db1.close();
                }

            } catch (
                    SQLException exception) {
                return "Read Error:" + exception.getMessage();
            }

            // Unlike the product task, this result reports both the inserts and the updates.
            return "Rows added :" + addedCount + ", updated : " + updateCount;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(WIFISynchActivity.this, "", "Connecting..., please wait");
            statusText.setText("");
            statusText.setVisibility(View.INVISIBLE);
        }

        @Override
        protected void onPostExecute(String result) {
            Toast.makeText(WIFISynchActivity.this, result, Toast.LENGTH_LONG).show();
            statusText.setVisibility(View.VISIBLE);
            statusText.setText(result);
            progressDialog.dismiss();
            try {
                // The shared connection is closed whatever the result was, and a close error is
                // ignored.
                if (connection != null)
                    connection.close();
            } catch (SQLException ignored) {
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {
            progressDialog.setMessage(values[0]);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_settings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
            // The "WIFI" option is passed so the settings screen can show the values this activity
            // reads in loadSettings.
            intent.putExtra("Option", "WIFI");
            if (!isRestricted) {
                startActivity(intent);
            } else {
                Toast.makeText(this, "No access for user", Toast.LENGTH_LONG).show();
            }

        }
        // The settings screen opens only when isRestricted is false. Otherwise a toast says there is
        // no access.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloads the settings so connection values edited on the settings screen take effect for
        // the next sync.
        loadSettings();

    }

}
