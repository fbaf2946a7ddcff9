/*
 * Runs the app's home screen: it reads feature flags and client settings from the financial-year
 * database through SmartLinkDatabaseHelper, builds a grid menu and an image slider from them, and
 * routes taps to the feature screens. At launch it may seed first-run settings, post usage counts
 * to a stats service, start a daily product or customer sync, and fetch reminder and offer counts
 * that appear as badges on the grid. Backup copies the year database and MANConfig.db into a
 * weekday-named pair of files, zips them and offers them for sharing. Restore copies tables from a
 * restore database into the current one. onStart sends the user to the login screen when no login
 * token is stored, and onResume rebuilds settingsStore, the flags and the menu.
 */
package com.tornera.smartlink;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.smarteist.autoimageslider.SliderView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    /**
     * Helper for storage paths, device identifiers, registration, login info, zipping and online
     * checks; it is created with the activity and used by every task below.
     */
    SmartLinkHelper appUtils = new SmartLinkHelper();
    /**
     * Open helper for the financial-year database named by getFinYearDbName. onCreate assigns it
     * and onResume replaces it with a fresh instance, so code running after a resume uses the
     * newer object.
     */
    SmartLinkDatabaseHelper settingsStore;
    private ProgressDialog progressDialog;
    public final String prefName = "smartlink";
    /**
     * statusMessage is shared by BackupTask, RestoreTask and shareBackup. Each appends to it on a
     * background thread, and onPostExecute shows it in a toast. clientType starts at "1" but is
     * overwritten from the client_type setting in onCreate and again in onResume.
     */
    private String statusMessage = "", clientName, clientType="1";
    /**
     * menuLabels and menuIcons are parallel arrays filled by buildMenu; index i of one matches
     * index i of the other, and the click handler looks up menuLabels by grid position.
     */
    String[] menuLabels;   // Home screen main menu labels and icons
    int[] menuIcons;
    GridView gridMenu;
    MenuAdapter gridAdapter;
    /**
     * Filled in onStart from the stored login info; a null or empty value sends the user to
     * LoginActivity.
     */
    String loginToken=null;
    TextView userText;
    /**
     * Set only when the launching intent carries fromlogin equal to "True" and the activity is not
     * being recreated from saved state; it gates first-run seeding and the stats upload.
     */
    Boolean fromLogin=false;
    public Boolean registered=false;
    Boolean salesEnabled, orderEnabled, receiptsEnabled, returnsEnabled, requestsEnabled, quotationEnabled,dayCloseEnabled;
    ArrayList<String> menuTitles= new ArrayList<>();
    ArrayList<Integer> menuIconIds = new ArrayList<>();
    /**
     * True when getLoginDay returns 0. While true, Sales Bill and both settings screens show "No
     * access for user", and Day Summary opens only if User_DayClose_View is "True".
     */
    Boolean isRestricted=true;
    /**
     * Kept as text because it is compared against "0" and shown directly as the New Items badge;
     * the New Items tap resets it and the stored prod_new_rows setting to "0".
     */
    String newProductCount ="0";
    /**
     * -1 means the count has not arrived yet. MenuAdapter shows a badge only for values above
     * zero, so neither badge appears until the matching task succeeds.
     */
    Integer remindersCount=-1, offersCount=-1;
    SliderView imageSlider;
    private SliderAdapter sliderAdapter;
    /**
     * Number of slides loaded from the slide_count setting; zero or less hides the slider card.
     */
    int sliderCount = 0;


    /**
     * Seeds the default settings once per install. The marker is a First_Run row in conf_settings
     * in the CoPhotoDbHelper database, not in settingsStore. When that row exists, this returns
     * before touching any setting. The printer settings depend on salesEnabled and orderEnabled,
     * so those flags must be read before this runs, as onCreate does.
     */
    private void setupFirstRun ()    {

        // The First_Run marker lives in a separate helper's conf_settings table, so clearing the
        // financial-year database does not re-trigger seeding.
        SQLiteOpenHelper databaseHelper = new CoPhotoDbHelper(this);
        SQLiteDatabase configDb = databaseHelper.getWritableDatabase();
        Cursor cursor = configDb.rawQuery("select * from conf_settings where set_name  like 'First_Run' ",null);
        // No matching row means first run: the marker is written at once and both handles are
        // closed before the defaults below are created, so a later launch returns early even if
        // seeding is interrupted.
        if (!(cursor != null && cursor.moveToFirst())) {
            cursor.close();
            configDb.execSQL("insert into conf_settings (SET_NAME,SET_VALUE,VALUE_TYPE,DESCRIPTION) values " +
                    "('First_Run','True','String','First run done ')");

            configDb.close();
            databaseHelper.close();
        } else  {
            cursor.close();
            configDb.close();
            databaseHelper.close();
            return;
        }

        // From here every call goes through settingsStore, so the defaults land in the
        // financial-year database.
        settingsStore.getOrCreateSetting("Company_Name","","Company Name","String", 500, 0);
        settingsStore.getOrCreateSetting("Company_Add","","Company Address","String", 151, 0);

        // Printer settings are created only for enabled features. For example, with sales on and
        // orders off, only BT_PrinterSales and BT_PrintColSales are added, with 32 as the column
        // default.
        if (salesEnabled)
        {
            settingsStore.getOrCreateSetting("BT_PrinterSales"," ","Bluetooth Printer Name-Sales(as seen in bluetooth settings after pairing)","String", 123, 0);
            settingsStore.getOrCreateSetting("BT_PrintColSales","32","Printable Characters-2 in=32, 3 in = 48(BT Printer Sales) ","String", 124, 0);
        }

        if (orderEnabled)
        {
            settingsStore.getOrCreateSetting("BT_PrinterSO"," ","Bluetooth Printer Name-Sale Order(as seen in bluetooth settings after pairing)","String", 125, 0);
            settingsStore.getOrCreateSetting("BT_PrintColSO","32","Printable Characters-2 in=32, 3 in = 48(BT Printer Sale Order) ","String", 126, 0);
        }

        // client_type is seeded with "-1". buildMenu builds items only for "0" and "1", so a
        // client whose type is never set sees an empty grid after onResume.
        settingsStore.getOrCreateSetting("client_type","-1","Client type(0=Salesman,1=Customer,2=Counter)","String", 501, 0);
        settingsStore.getOrCreateSetting("client_codew","","Client tvpcode on w. server","String", 502, 0);
        settingsStore.getOrCreateSetting("serial_prefix","","Serial # Prefix","String", 502, 0);
        settingsStore.getOrCreateSetting("Tax_System","OFF","TAX System : GST / VAT / OFF","String", 503, 0);
        settingsStore.getOrCreateSetting("Tax_Addition","False","TAX to be added extra to price","Boolean",504, 0);
        settingsStore.getOrCreateSetting("Client_Inactive","False","Client Inactive","Boolean", 505, 0);
        settingsStore.getOrCreateSetting("lastconn_date","","Last Connected date","String", 506, 0);
        settingsStore.getOrCreateSetting("prod_sync_date","","Last product sync date","String", 508, 0);
        settingsStore.getOrCreateSetting("cust_sync_date","","Last customer sync date","String", 509, 0);
        settingsStore.getOrCreateSetting("web_co_id",""," web_co_id","String", 510, 0);
        settingsStore.getOrCreateSetting("BT_PrMinLines","0","BT Print minimum lines)","String", 115, 0);

    }

    /**
     * forceExit selects the exit route. When true, a BackupTask runs with both flags set, so it
     * shares the backup and then finishes and exits in onPostExecute. When false, the activity
     * finishes and the process ends here.
     */
    private void clearTempAndExit(final Boolean forceExit)    {

        // Reptemp.db and tempInv.db are scratch databases. Deleting their files here means the
        // next screen that needs them starts from nothing.
        final String dbName = getDatabasePath("Reptemp.db").getPath();

        File sourceDb = new File(dbName);
        try {
            if(sourceDb.exists())
                sourceDb.delete();
            // Runs only if the Reptemp.db step did not throw; any exception from either call is
            // swallowed so the second cleanup below still runs.
            appUtils.clearTempFiles(this.getApplicationContext());
        } catch ( Exception e) {

        }

        final String templateInvDB =  getDatabasePath("tempInv.db").getPath();

        sourceDb = new File(templateInvDB);
        try {
            if(sourceDb.exists())
                sourceDb.delete();
            // The toast reports success whether or not tempInv.db existed, since a missing file is
            // simply skipped.
            Toast.makeText(this,"Temp files cleared ",Toast.LENGTH_LONG).show();
        } catch ( Exception e) {
            Toast.makeText(this,"Error deleting Temp files "+e.getMessage(),Toast.LENGTH_LONG).show();
        }

        if (forceExit)    {

            // Arguments are (share after backup, exit after backup), read as flagConf[0] and
            // flagConf[1] in doInBackground.
            MainActivity.BackupTask backupTask = new MainActivity.BackupTask();
            backupTask.execute(true, true);

        }    else {

            finish();
            // System.exit after finish ends the process itself, so all static state and open
            // helpers are dropped, not just this activity.
            System.exit(0);
        }

    }

    /**
     * Returns the first column of the first row of sql as an integer, or 0 when the query yields
     * no rows. Callers pass count(*) queries, so the value is a row count; for example, with three
     * rows in sales, "select count(*) from sales" gives 3.
     */
    private Integer queryCount(String sql)  {

        SQLiteDatabase databaseHelper = settingsStore.getReadableDatabase();
        Cursor cursor = databaseHelper.rawQuery(sql,null);
        Integer count = 0;
        if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst())
        {
            count = cursor.getInt(0);
        }

        cursor.close();
        return count;
    }

    /**
     * Rebuilds the two lists from clientType and the feature flags, then turns them into the
     * arrays MenuAdapter needs. Type "0" gets seven fixed items plus optional ones; type "1" gets
     * five fixed items plus Requests; any other type gets an empty menu.
     */
    private void buildMenu()    {

        menuTitles.clear();
        menuIconIds.clear();

        // Worked example for type "0" with only receipts and sales enabled: Products, New Order,
        // Reminders, Order History, Offers & Schemes, Receipts, Sales Bill, Reports, Stock
        // Receipts, Stock Returns, New Items, Customers, which is twelve items in this order.
        if (clientType.equals("0") ) {
            menuTitles.add("Products");
            menuIconIds.add(R.mipmap.ic_products);

            menuTitles.add("New Order");
            menuIconIds.add(R.mipmap.ic_cart);

            menuTitles.add("Reminders");
            menuIconIds.add(R.mipmap.ic_remind);

            menuTitles.add("Order History");
            menuIconIds.add(R.mipmap.ic_history);

            menuTitles.add("Offers & Schemes");
            menuIconIds.add(R.mipmap.ic_offer);

            if (receiptsEnabled) {
                menuTitles.add("Receipts");
                menuIconIds.add(R.mipmap.ic_receipts);
            }

            if (quotationEnabled) {
                menuTitles.add("Quotations");
                menuIconIds.add(R.mipmap.ic_history);
            }

            if (returnsEnabled) {
                menuTitles.add("Sales Return");
                menuIconIds.add(R.mipmap.ic_sales);
            }

            if (dayCloseEnabled) {
                menuTitles.add("Day Summary");
                menuIconIds.add(R.mipmap.ic_dayclose);
            }

            // Sales adds four items at once: Sales Bill, Reports, Stock Receipts and Stock
            // Returns. They appear before the New Items and Customers entries that close the list.
            if (salesEnabled) {
                menuTitles.add("Sales Bill");
                menuIconIds.add(R.mipmap.ic_sales);

                menuTitles.add("Reports");
                menuIconIds.add(R.mipmap.ic_reports);

                menuTitles.add("Stock Receipts");
                menuIconIds.add(R.mipmap.ic_request);

                menuTitles.add("Stock Returns");
                menuIconIds.add(R.mipmap.ic_dayclose);
            }

            menuTitles.add("New Items");
            menuIconIds.add(R.mipmap.ic_newitems);

            menuTitles.add("Customers");
            menuIconIds.add(R.mipmap.ic_customer);
        } else if (clientType.equals("1")) {

            // Type "1" example: with requests disabled the grid shows five items, Products, My
            // Cart, New Items, Offers & Schemes and Order History; enabling requests adds Requests
            // as the sixth.
            menuTitles.add("Products");
            menuIconIds.add(R.mipmap.ic_products);

            menuTitles.add("My Cart");
            menuIconIds.add(R.mipmap.ic_cart);
            menuTitles.add("New Items");
            menuIconIds.add(R.mipmap.ic_newitems);

            menuTitles.add("Offers & Schemes");
            menuIconIds.add(R.mipmap.ic_offer);
            menuTitles.add("Order History");
            menuIconIds.add(R.mipmap.ic_history);

            if (requestsEnabled) {
                menuTitles.add("Requests");
                menuIconIds.add(R.mipmap.ic_request);
            }
        }

        // The label array is sized first so toArray fills it in place. Icons are copied one by one
        // because a List<Integer> cannot be turned into an int[] directly.
        menuLabels = new String[menuTitles.size()];
        menuIcons = new int[menuIconIds.size()];
        menuLabels = menuTitles.toArray(menuLabels);
        for (int i=0;i< menuIconIds.size();i++) menuIcons[i]=menuIconIds.get(i);

    }

    /**
     * Replaces the Accounts rows in targetDb with every source row. Each column, _id included, is
     * copied as a string, so target rows keep the source ids.
     */
    private void copyAccounts(SQLiteDatabase sourceDb, SQLiteDatabase targetDb  )   {


        // Only rows with a positive _id are deleted before the copy, so a target row with _id 0 or
        // below stays and could clash with an incoming row of the same id.
        targetDb.execSQL("delete from Accounts where _id > 0 ");
        SystemClock.sleep(1000);
        Cursor dbCursor = sourceDb.rawQuery("Select *  from Accounts",null);

        if (dbCursor != null && dbCursor.moveToFirst())    {
            do {
                ContentValues cv = new ContentValues();
                // put in the key and values for each column
                for (int i = 0; i < dbCursor.getColumnCount(); i++){
                    cv.put(dbCursor.getColumnName(i), dbCursor.getString(i));
                }

                targetDb.insert("Accounts", null, cv);
            } while (dbCursor.moveToNext());
        }

        dbCursor.close();
    }

    /**
     * Returns true as soon as any of six transaction tables (opening_stock, sales, SaleOrder,
     * Receipt_payment, Purchase, Purchase_ret) has a row, and false only when all six are empty.
     * restoreBackup uses it to refuse restoring over existing entries.
     */
    private Boolean hasExistingEntries(SQLiteDatabase db)   {

        Cursor cursor = db.rawQuery("select * from opening_stock ",null);
        if (cursor != null && cursor.getCount() > 0 )   {
            cursor.close();
            return true;
        }
        cursor.close();
        cursor = db.rawQuery("select * from sales ",null);
        if (cursor != null && cursor.getCount() > 0 )   {
            cursor.close();
            return true;
        }
        cursor.close();
        cursor = db.rawQuery("select * from SaleOrder ",null);
        if (cursor != null && cursor.getCount() > 0 )   {
            cursor.close();
            return true;
        }
        cursor.close();
        cursor = db.rawQuery("select * from Receipt_payment ",null);
        if (cursor != null && cursor.getCount() > 0 )   {
            cursor.close();
            return true;
        }
        cursor.close();
        cursor = db.rawQuery("select * from Purchase ",null);
        if (cursor != null && cursor.getCount() > 0 )   {
            cursor.close();
            return true;
        }
        cursor.close();
        cursor = db.rawQuery("select * from Purchase_ret ",null);
        if (cursor != null && cursor.getCount() > 0 )   {
            cursor.close();
            return true;
        }
        cursor.close();
        return false;
    }

    /**
     * The check runs on the UI thread and closes its handle before the task starts; RestoreTask
     * then opens its own writable handle when it is constructed.
     */
    private void restoreBackup() {
        SQLiteDatabase targetDb = settingsStore.getWritableDatabase();
        if (hasExistingEntries(targetDb)) {Toast.makeText(this,"Entries already made, cannot restore",Toast.LENGTH_LONG).show(); targetDb.close(); return;}
        targetDb.close();
        RestoreTask restoreTask = new RestoreTask();
        restoreTask.execute(true, true);
    }

    private class RestoreTask extends AsyncTask<Boolean, String, String> {

        Boolean restoreFlag = false;
        /**
         * The target database is opened when the task is constructed, on the calling thread,
         * before execute runs. It is closed once the table copy ends, whether or not it succeeds.
         */
        SQLiteDatabase targetDb = settingsStore.getWritableDatabase();

        @Override
        protected String doInBackground(Boolean... params) {

            // The restore source is read from the app storage directory. restore.db is tried
            // first, then a file named restore with no extension. If neither exists, the message
            // names the restore.db path.
            File sourceDb  = appUtils.getStorageDir(MainActivity.this);

            File backupDB = new File(sourceDb, "restore.db");
            String backupName;
            SQLiteDatabase sourceDataBase ;

            if (!backupDB.exists())    {
                backupName=backupDB.getAbsolutePath();
                backupDB = new File(sourceDb, "restore");
                if (!backupDB.exists()) {
                    statusMessage = "File not found  :" + backupName;
                    return statusMessage;
                }
            }

            // openOrCreateDatabase opens the file found above; the existence check before it means
            // an existing file is always opened rather than a new one created.
            sourceDataBase = SQLiteDatabase.openOrCreateDatabase(backupDB,null);
            Cursor dbCursor = null;
            try    {

                // Walks each distinct table name in the source schema, so tables absent from the
                // backup are left untouched in the target.
                dbCursor = sourceDataBase.rawQuery("select DISTINCT tbl_name from sqlite_master", null);
                if (dbCursor != null && dbCursor.moveToFirst())    {

                    do {
                        // Progress is published before the skip test, so the dialog briefly names
                        // even the internal tables it then ignores.
                        publishProgress(dbCursor.getString(0));
                        // continue inside a do-while jumps to the while condition, so moveToNext
                        // still advances past the skipped internal table.
                        if (dbCursor.getString(0).toUpperCase().equals("ANDROID_METADATA") || dbCursor.getString(0).toUpperCase().equals("SQLITE_SEQUENCE") ) continue ;
                        // Table names are matched in upper case, so Serials, SERIALS and serials
                        // all take the merge path instead of the wipe-and-copy path.
                        if (dbCursor.getString(0).toUpperCase().equals("SERIALS"))   {
                            copySerials(sourceDataBase,targetDb);
                        }    else if (dbCursor.getString(0).toUpperCase().equals("SETTINGS"))   {
                            copySettings(sourceDataBase,targetDb);
                        }    else if (dbCursor.getString(0).toUpperCase().equals("ACCOUNTS"))   {
                            copyAccounts(sourceDataBase,targetDb);
                        }    else if (dbCursor.getString(0).toUpperCase().equals("REG_DATA"))   {
                            // Registration rows are restored only on an unregistered device, so a
                            // registered device keeps its own reg_data.
                            if  (!registered) copyRegData(sourceDataBase,targetDb,dbCursor.getString(0));
                        }  else   {
                            // Any other table is emptied in the target and refilled from the
                            // backup; copyTable has the details.
                            copyTable(sourceDataBase,targetDb,dbCursor.getString(0));
                        }

                    } while (dbCursor.moveToNext());

                }

                dbCursor.close();
                sourceDataBase.close();
                statusMessage = "Restoring completed";

               // After the copy, null tax amounts in Sales become 0, so sums over TAX_AMT see a
               // number for each restored sale.
               targetDb.execSQL("Update Sales set TAX_AMT=0 where TAX_AMT isnull;");
               targetDb.close();

               // A registered device rebuilds its install key from the current identifiers and
               // passes the last two characters as keyCode; for a key ending in AB, keyCode is AB.
               if (registered) {    // reactivate
                   String appID = appUtils.getImei(MainActivity.this);
                   String androidId = appUtils.getAndroidId(MainActivity.this);
                   String InstallID = appUtils.getInstallId(MainActivity.this);
                   String installKey = appUtils.generateInstallKey(appID, androidId, InstallID);
                   String keyCode = installKey.substring(installKey.length()-2);
                   appUtils.updateRegistration(keyCode, appID, androidId, InstallID, settingsStore, MainActivity.this);
               }

            }
            catch (SQLiteException e) {
                e.printStackTrace();
                // On a SQLite failure each handle that is still open is closed, and the partial
                // state stays in the target; tables copied before the error are not rolled back.
                statusMessage = statusMessage + "Error in Restore :" + e.getMessage();
                if (dbCursor != null) dbCursor.close();
                if (sourceDataBase.isOpen()) sourceDataBase.close();
                if (targetDb.isOpen()) targetDb.close();

            }

            return statusMessage;
        }

        @Override
        protected void onPreExecute() {
            // The dialog is stored in the shared progressDialog field, which BackupTask also uses,
            // and onPostExecute dismisses it.
            progressDialog = ProgressDialog.show(MainActivity.this, "", "Restoring...");
        }

        @Override
        protected void onPostExecute(String temp) {
            progressDialog.dismiss();
            Toast.makeText(MainActivity.this,statusMessage,Toast.LENGTH_LONG).show();

        }
        @Override
        protected void onProgressUpdate(String... text) {
            // Shows the name of the table being copied, as published in doInBackground.
            progressDialog.setMessage("Restoring..."+text[0]);
        }
    }

    /**
     * Copies only rows whose CRYPT_VALUE is non-null and non-empty. For each, any target row with
     * the same KEY_NAME, matched with LIKE, is deleted first, so a key ends up with one restored
     * row.
     */
    private void copyRegData(SQLiteDatabase sourceDb, SQLiteDatabase targetDb, String tableName )   {

        Cursor dbCursor = sourceDb.rawQuery("Select *  from "+tableName,null);

        if (dbCursor != null && dbCursor.moveToFirst())    {
            do {
                if (dbCursor.getString(dbCursor.getColumnIndex("CRYPT_VALUE")) != null && dbCursor.getString(dbCursor.getColumnIndex("CRYPT_VALUE")).length() > 0) {
                    targetDb.execSQL("Delete from reg_data where key_name like ?",
                            new Object[]{String.valueOf(dbCursor.getString(dbCursor.getColumnIndex("KEY_NAME")))});
                    // delete an existing row with the same key first
                    ContentValues cv = new ContentValues();
                    // put in the key and values for each column
                    for (int i = 0; i < dbCursor.getColumnCount(); i++) {
                        // _id is left out in any letter case, so the target database assigns a
                        // fresh id and does not collide with its own rows.
                        if (!dbCursor.getColumnName(i).toUpperCase().equals("_ID")) cv.put(dbCursor.getColumnName(i), dbCursor.getString(i));
                    }

                    targetDb.insert(tableName, null, cv);
                }
            } while (dbCursor.moveToNext());
        }
        dbCursor.close();
    }

    /**
     * Merges serial numbers by name: an existing serial_name (LIKE match) gets the backup's
     * SERIAL_NO, and a missing one is inserted with both columns. Serials present only in the
     * target keep their values.
     */
    private void copySerials(SQLiteDatabase sourceDb, SQLiteDatabase targetDb   )   {

        Cursor dbCursor = sourceDb.rawQuery("Select serial_name,serial_no from serials",null);
        if (dbCursor != null && dbCursor.moveToFirst())    {
            do {
                Cursor cursor = targetDb.rawQuery("Select * from serials where serial_name like ?",
                        new String[]{String.valueOf(dbCursor.getString(0))});
                if (cursor.moveToFirst()) {
                    targetDb.execSQL("update serials set SERIAL_NO=? where serial_name like ?",
                            new Object[]{dbCursor.getString(1), String.valueOf(dbCursor.getString(0))});
                }
                else    {
                    ContentValues cv = new ContentValues();
                    for (int i = 0; i < dbCursor.getColumnCount(); i++) {
                        cv.put(dbCursor.getColumnName(i), dbCursor.getString(i));
                    }

                    targetDb.insert("serials", null, cv);
                }
                // The lookup cursor is closed on each pass so one does not stay open per source
                // row.
                cursor.close();

            } while (dbCursor.moveToNext());
        }
        dbCursor.close();
    }

    /**
     * Merges settings by name: existing set_name rows get the backup's set_value, and missing ones
     * are inserted with name and value only. String.valueOf turns a null value into the text null
     * when updating.
     */
    private void copySettings(SQLiteDatabase sourceDb, SQLiteDatabase targetDb   ) {

        Cursor dbCursor = sourceDb.rawQuery("Select set_name,set_value from settings",null);
        if (dbCursor != null && dbCursor.moveToFirst())    {
            do {
                Cursor cursor = targetDb.rawQuery("Select * from settings where set_name  like ?",
                        new String[]{String.valueOf(dbCursor.getString(0))});
                if (cursor.moveToFirst()) {
                    targetDb.execSQL("update settings set set_value=? where set_name like ?",
                            new Object[]{String.valueOf(dbCursor.getString(1)), String.valueOf(dbCursor.getString(0))});
                }
                else    {
                    ContentValues cv = new ContentValues();
                    for (int i = 0; i < dbCursor.getColumnCount(); i++) {
                        cv.put(dbCursor.getColumnName(i), dbCursor.getString(i));
                    }

                    targetDb.insert("settings", null, cv);
                }
                cursor.close();

            } while (dbCursor.moveToNext());
        }
        dbCursor.close();
    }

    /**
     * Empties the target table, then inserts each source row column by column. The ITEM_PHOTO
     * column goes in as a blob so image bytes survive; all other columns go in as strings and rely
     * on SQLite type affinity.
     */
    private void copyTable(SQLiteDatabase sourceDb, SQLiteDatabase targetDb, String tableName ) {

        // The delete runs before the internal-table checks, so this method must only receive user
        // tables; the caller already filters android_metadata and sqlite_sequence.
        targetDb.execSQL("Delete from "+tableName);
        Cursor dbCursor = sourceDb.rawQuery("Select *  from "+tableName,null);

        if (tableName.equals("android_metadata")) { dbCursor.close(); return; }
        if (tableName.equals("sqlite_sequence")) { dbCursor.close(); return; }

        if (dbCursor != null && dbCursor.moveToFirst())    {
            do {
                ContentValues cv = new ContentValues();
                // put in the key and values for each column
                for (int i = 0; i < dbCursor.getColumnCount(); i++){

                    // The match is case-sensitive, so a column named item_photo would be copied as
                    // a string.
                    if (dbCursor.getColumnName(i).toString().equals("ITEM_PHOTO")) cv.put(dbCursor.getColumnName(i), dbCursor.getBlob(i));
                    else cv.put(dbCursor.getColumnName(i), dbCursor.getString(i));
                }

                targetDb.insert(tableName, null, cv);
            } while (dbCursor.moveToNext());
        }

        dbCursor.close();
    }

    /**
     * Copies the year database and MANConfig.db to the storage directory under weekday-prefixed
     * names, zips both, and optionally shares the zip. The second boolean, if present, makes
     * onPostExecute finish the activity and exit the process.
     */
    private class BackupTask extends AsyncTask<Boolean, Void, String> {

        Boolean exitAfterBackup=false;
        @Override
        protected String doInBackground(Boolean... flagConf) {

            Boolean doConf = flagConf[0];
            statusMessage = "";
            // The year database name also forms the backup file name, so each financial year keeps
            // its own set of backups.
            String fileName = appUtils.getFinYearDbName(MainActivity.this);
            if (flagConf.length>1) exitAfterBackup=flagConf[1];

            File sourceDb  = appUtils.getStorageDir(MainActivity.this);
            // The weekday is formatted in a fixed English locale, so names do not change with
            // device language. With the year database named Y.db, a Monday backup is Monday-Y.db
            // plus Monday-MANConfig.db, so at most seven dated copies rotate, one per weekday.
            String dayName=new SimpleDateFormat("EEEE", Locale.UK).format(Calendar.getInstance().getTime());
            String backupName = dayName + "-" + fileName;
            final String confName = dayName + "-MANConfig.db";

            File sourceFile = getDatabasePath(fileName);
            File sourceConfFile = getDatabasePath("MANConfig.db");
            File expBackup = new File(sourceDb, backupName);
            File expConfBkp = new File(sourceDb, confName);
            // The old config backup is removed only when the old main backup exists; otherwise the
            // new copy simply overwrites it through FileOutputStream.
            if (expBackup.exists())  {
                try { expBackup.delete();} catch (Exception e) {
                    statusMessage = statusMessage + "Error deleting old backup :" + e.getMessage();
                }
                try { expConfBkp.delete();} catch (Exception e) {
                    statusMessage = statusMessage + "Error deleting old backup conf :" + e.getMessage();
                }
            }

            FileChannel source = null;
            FileChannel destination = null;
            try  {
                source = new FileInputStream(sourceFile).getChannel();
                destination = new FileOutputStream(expBackup).getChannel();
                // transferFrom copies source.size() bytes from position 0, which gives a
                // whole-file copy of each database.
                destination.transferFrom(source, 0, source.size());
                source.close();
                destination.close();

                source = new FileInputStream(sourceConfFile).getChannel();
                destination = new FileOutputStream(expConfBkp).getChannel();
                destination.transferFrom(source, 0, source.size());
                source.close();
                destination.close();

                // Scanning registers the new files with the media index so other apps and USB
                // transfers can see them.
                MediaScanner scanner = new MediaScanner();
                scanner.scanFile(MainActivity.this, expBackup.getAbsolutePath());
                scanner.scanFile(MainActivity.this, expConfBkp.getAbsolutePath());

                statusMessage = statusMessage + "DB Exported to " + sourceDb.getAbsolutePath() + "/" + backupName;

                // The zip name also starts with the weekday, so it is replaced each week together
                // with the two database copies.
                File zipFile = new File(sourceDb.getAbsolutePath(),  "/" + dayName + "-"+"smartlinkData.zip");
                if (zipFile.exists()) zipFile.delete();
                String[] filess = new String[2];

                filess[0] = expConfBkp.getAbsolutePath();
                // zip both files for sharing the backup
                filess[1] = expBackup.getAbsolutePath();
                // The config copy is zipped first and the database copy second, in the order the
                // array lists them.
                appUtils.zipFiles(filess, sourceDb.getAbsolutePath() + "/" + dayName + "-" + "smartlinkData.zip");

                // Wait for the zip file to be written
                SystemClock.sleep(2000);
                // The zip is shared when it exists; otherwise the plain database copy is shared,
                // so a zip failure still leaves something to send.
                scanner.scanFile(MainActivity.this, zipFile.getAbsolutePath());
                if (doConf) { // share/email after backup
                    if (zipFile.exists()) shareBackup(zipFile);
                    else shareBackup(expBackup);
                }

            } catch (IOException e) {
                e.printStackTrace();
                statusMessage = statusMessage + "Error in Backup :" + e.getMessage();
                // Both channels are closed on failure; closeChannel ignores null so a failure
                // before opening either channel is handled.
                closeChannel(source);
                closeChannel(destination);

            }
            return statusMessage;
        }
        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(MainActivity.this, "", "Backup...");
        }
        @Override
        protected void onPostExecute(String temp) {
            progressDialog.dismiss();
            Toast.makeText(MainActivity.this,statusMessage,Toast.LENGTH_LONG).show();
            // Exit happens only after the toast is queued and the dialog dismissed, so the user
            // sees the result message before the process ends.
            if (exitAfterBackup)    {
                finish();
                System.exit(0);
            }
        }
        @Override
        protected void onProgressUpdate(Void... text) {}
    }

    /**
     * Closes a channel if one was opened; a failure while closing is only printed.
     */
    private void closeChannel(FileChannel channel) {
        if (channel == null) return;
        try {
            channel.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds an ACTION_SEND intent with the backup attached and opens a chooser. From API 24
     * onward a file URI cannot be handed to another app, so a FileProvider content URI with the
     * package name plus ".provider" as authority is used, and the read-grant flag lets the
     * receiver open it.
     */
    private void shareBackup(File backupFile)   {

        try {

            Uri fileUri;
            if(Build.VERSION.SDK_INT>=24){
                fileUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", backupFile);
            }else{
                fileUri = Uri.fromFile(backupFile);
            }

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Recipient and BCC addresses come from the Backup_Email and Backup_EmailBCC settings,
            // so users can change them in settings rather than code.
            String toEmail = settingsStore.getOrCreateSetting("Backup_Email","","Backup to Email Address","String", 113, 0);
            String bccEmail = settingsStore.getOrCreateSetting("Backup_EmailBCC","archive@mail.example","Backup to Email BCC","String", 114, 0);
            sendIntent.setType("application/octet-stream");
            String[] toEmails = {toEmail};
            String[] bccToEmails = {bccEmail};
            sendIntent.putExtra(android.content.Intent.EXTRA_EMAIL, toEmails);
            sendIntent.putExtra(android.content.Intent.EXTRA_BCC, bccToEmails);
            sendIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
            // The subject joins the app name, a dash, the company name, the words "Backup On :"
            // and the current date text.
            String compName = getString(R.string.app_name)+"-"+settingsStore.getOrCreateSetting("Company_Name","","Company Name","String", 100, 0);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, compName +  "Backup On :" + new Date().toString());
            startActivity(Intent.createChooser(sendIntent, "Share/mail backup file..."));

        } catch (Exception e) {
            // Any failure, including a missing provider or no app to handle the chooser, is added
            // to statusMessage and shows in the backup toast.
            statusMessage = statusMessage + " Error in Sharing :"+e.getMessage();
        }

    }

    /**
     * Thin wrapper over MediaScannerConnection.scanFile that registers itself as the client; both
     * callbacks do nothing, so scans are fire and forget.
     */
    private class MediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {

        public void scanFile(Context context, String filepath) {

            MediaScannerConnection.scanFile(context, new String[] { filepath }, null, this);
        }

        @Override
        public void onMediaScannerConnected() {

        }

        @Override
        public void onScanCompleted(String filepath, Uri uri) {

        }
    }

    /**
     * Returns true only when fine or coarse location is already granted. Otherwise it requests
     * coarse location with request code 99, after a confirm dialog when a rationale should be
     * shown, and returns false at once without waiting for the answer.
     */
    public boolean requestLocationPermission()  {

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {

                // Show an explanation to the user; the permission is requested
                // once the user confirms.

                new AlertDialog.Builder(MainActivity.this)
                        .setTitle("Allow Loaction Access?")
                        .setMessage("Location access required")
                        .setPositiveButton("Allow", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                ActivityCompat.requestPermissions(MainActivity.this,
                                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                                        99);

                            }
                        }).create().show();

            } else {

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                        99);
            }
        }   else    {
            return true;
        }
        return false;
    }

    /**
     * Posts one form-encoded record of usage counts for this install to the stats service. The
     * result text is only logged in onPostExecute.
     */
    private class StatsUploadTask extends AsyncTask<String, String, String> {

        int attempts=0;

        @Override
        protected String doInBackground(String... params) {

            String resultJson = "";
            final String appID = appUtils.getImei(getApplicationContext());
            final String androidId = appUtils.getAndroidId(getApplicationContext());
            final String InstallID = appUtils.getInstallId(getApplicationContext());
            // Build install key
            String InstalllKey  = appUtils.generateInstallKey(appID,androidId,InstallID);
            String coAdd2 = settingsStore.getOrCreateSetting("Company_Add","","Company Address","String", 101, 0);
            String coAdd3 = settingsStore.getOrCreateSetting("Company_Area","","Company Area","String", 102, 0);
            String coAdd4 = settingsStore.getOrCreateSetting("Company_Phone","","Company Phone","String", 103, 0);
            String lastUseTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            String webCoCode = settingsStore.getOrCreateSetting("web_CoCode","","Company Web Code","String", 454, 0);
            String weCoID = settingsStore.getOrCreateSetting("web_co_id","0"," web_co_id","String", 507, 0);
            // When a web company id is set to anything other than empty or "0", the first address
            // field is replaced by the label "co ID : ".
            if (!weCoID.isEmpty() && !weCoID.equals("0")) coAdd2="co ID : ";
            // Company id and web code joined by a dash; for example id 12 and code AB give 12-AB,
            // and the defaults give 0- with nothing after the dash.
            String uploadableCompId=weCoID+"-"+webCoCode;

            JSONObject myData = new JSONObject();

            try {

                myData.put("App_id", InstalllKey);
                myData.put("Co_Name",uploadableCompId);
                myData.put("App_Name", getResources().getString(R.string.app_name));
                myData.put("run_count","1");
                // Each count comes from queryCount on settingsStore and is sent as text; receipts
                // and payments are told apart by vchr_type REC or PAY.
                myData.put("sale_count",queryCount("select count(*) from sales").toString());
                myData.put("receipt_count",queryCount("select count(*) from receipt_payment where vchr_type like 'REC'").toString());
                myData.put("payment_count",queryCount("select count(*) from receipt_payment where vchr_type like 'PAY'").toString());
                myData.put("order_count",queryCount("select count(*) from SaleOrder").toString());
                myData.put("prod_count",queryCount("select count(*) from Products").toString());
                myData.put("pc_name", "<mob>");
                myData.put("last_run_date", lastUseTime);
                myData.put("add1", coAdd2);
                myData.put("add2", coAdd3);
                myData.put("add3", coAdd4);
                myData.put("isRegd",registered?"1":"0");


            } catch (JSONException e1) {
                e1.printStackTrace();
            }

            URL url = null;

            try {

                String urlString = "https://stats-host.example/statsupd" ;

                urlString = urlString+"//bitclstatsupd.php";

                url = new URL(urlString);
            } catch (MalformedURLException e1) {
                e1.printStackTrace();
                e1.printStackTrace();
                return "Error in url:"+e1.toString();
            }

            HttpURLConnection urlConnection = null;
            try {
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setReadTimeout(15000);
                urlConnection.setConnectTimeout(10000);
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);
            } catch (IOException e1) {
                e1.printStackTrace();
                return "Error:"+e1.toString();
            }

            try {

                OutputStream os = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                // The JSON is flattened by buildQueryString into a key=value&key=value body, sent
                // as a plain form post.
                writer.write(buildQueryString(myData));
                writer.flush();
                writer.close();
                os.close();

                int responseCode=urlConnection.getResponseCode();

                // A non-200 reply returns its code in the message. A 200 reply with an empty body
                // returns an error. Exceptions during the exchange are printed and the method
                // falls through to Success.
                if (responseCode  == HttpURLConnection.HTTP_OK )    {

                    InputStream in = urlConnection.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    StringBuilder sb = new StringBuilder();
                    String line = null;
                    while ((line = reader.readLine()) != null) sb.append(line);
                    resultJson=sb.toString();
                    if (resultJson.isEmpty()) return "Error: No response from server";
                }    else  {
                    return "Error :  unsuccessful Error Code" + responseCode;
                }

            } catch (IOException e) {
                e.printStackTrace();
            }    catch (Exception e) {
                e.printStackTrace();
            }

            return "Success";

        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(String status) {

            Log.d("error:",status);

        }

        @Override
        protected void onProgressUpdate(String... text) {



        }

    }
    /** Builds a query string from key/value pairs.  Values will be encoded for application via HTTP. */
    public String buildQueryString(JSONObject jParams) throws UnsupportedEncodingException, JSONException {

        // Keys are read in the order JSONObject.keys yields them, and each pair is joined with &
        // after the first.
        StringBuilder queryStringBuilder = new StringBuilder();
        boolean isFirstParameter = true;

        Iterator<?> keys = jParams.keys();
        while( keys.hasNext() )    {

            String key = (String)keys.next();
            Object value= jParams.get( key );
            if (isFirstParameter) isFirstParameter = false; else queryStringBuilder.append("&");
            // Both key and value are URL-encoded as UTF-8, so spaces become + and reserved
            // characters are percent-escaped; for example {"a":"x y","b":"1"} becomes a=x+y&b=1.
            queryStringBuilder.append(URLEncoder.encode(key, "UTF-8")).append("=").append(URLEncoder.encode(value.toString(), "UTF-8"));

        }
        return queryStringBuilder.toString();
    }

    @Override
    public void onBackPressed () {


        // When the Has-Entries flag is "True", a background upload service starts and the flag is
        // reset to "False" before the exit dialog appears, so the upload runs even if the user
        // then chooses No.
        String isOnline = (settingsStore.getOrCreateSetting("Has-Entries","False","Has Entries made to web backup","Boolean", 506, 0));

        if (isOnline.equals("True")) {
            startService(new Intent(MainActivity.this, BackupUploadService.class));
            settingsStore.updateSetting("Has-Entries", "False");
        }


        // Yes clears temp files and exits at once, No just closes the dialog, and Backup and Exit
        // clears temp files, backs up and shares, then exits once the backup task ends.
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("Exit from App?")
                .setMessage("Are you sure to Exit ?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        clearTempAndExit(false);
                    }

                })
                .setNegativeButton("No", null)
                .setNeutralButton("Backup and Exit", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        clearTempAndExit(true);
                    }
                })
                .show();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_main);

        final Toolbar toolbar = findViewById(R.id.toolbar);

        String dbName ;
         // A login day of 0 marks a restricted user; this must be set before the menu click
         // handler checks it.
         if (0 == appUtils.getLoginDay(this))  isRestricted = true;    else isRestricted = false;
        appUtils.createStorageDir(prefName,this);
        // Prepare databaseHelper
        dbName = appUtils.getFinYearDbName(this);
        // The settings helper must exist before anything below reads settings, since every
        // getOrCreateSetting call and queryCount go through it.
        settingsStore = new SmartLinkDatabaseHelper(MainActivity.this,dbName);

        final PhotoDbHelper photoDbHelper = new PhotoDbHelper(MainActivity.this,"photo.db");
        SQLiteDatabase settingsDB = photoDbHelper.getWritableDatabase();
        // Ensures the item_photos table exists in photo.db before any product screen reads photos;
        // the handle is closed straight after.
        settingsDB.execSQL("Create table if not exists item_photos (PROD_CODE varchar(10) PRIMARY KEY,ITEMPHOTO BLOB)");
        settingsDB.close();
        settingsStore.getWritableDatabase();
        String companyName = settingsStore.getOrCreateSetting("Company_Name","","Company Name","String", 100, 0);
        if(!companyName.isEmpty()) toolbar.setTitle(companyName);
        setSupportActionBar(toolbar);

        String prdSyncDate,customerSyncDate ;
        // The two sync dates are kept as yyyyMMdd text and compared with today's date further down
        // to decide on an automatic sync.
        prdSyncDate = settingsStore.getOrCreateSetting("prod_sync_date","","Last product sync date","String", 507, 0);
        customerSyncDate = settingsStore.getOrCreateSetting("cust_sync_date","","Last customer sync date","String", 507, 0);
        String lastConnectDate = settingsStore.getOrCreateSetting("lastconn_date","","Last Connected date","String", 506, 0);

        // Get global settings
        String isSales = settingsStore.getOrCreateSetting("isSales","False","Sales Bill Creation","Boolean", 508, 0);
        String isSO = settingsStore.getOrCreateSetting("isSO", "False","Order Creation","Boolean", 508, 0);
        String isRec = settingsStore.getOrCreateSetting("isRec","False","Receipts Entry","Boolean", 508, 0);
        String isSRet = settingsStore.getOrCreateSetting("isSRet","False","Rturns Entry","Boolean", 509, 0);
        String isRequest = settingsStore.getOrCreateSetting("isRequest","False","Requests","Boolean", 510, 0);
        String isQuotation = settingsStore.getOrCreateSetting("isQuote","False","Quotation","Boolean", 511, 0);
        String isDayClose = settingsStore.getOrCreateSetting("Day_Close","False","Day Closing System","Boolean", 506, 0);
        // Each flag is true only when its setting is exactly the text "True"; any other value,
        // including "true", turns the feature off.
        salesEnabled = (isSales.equals("True"))?true:false;
        orderEnabled = (isSO.equals("True"))?true:false;
        receiptsEnabled = (isRec.equals("True"))?true:false;
        returnsEnabled = (isSRet.equals("True"))?true:false;
        requestsEnabled = (isRequest.equals("True"))?true:false;
        quotationEnabled = (isQuotation.equals("True"))?true:false;
        dayCloseEnabled = (isDayClose.equals("True"))?true:false;
        newProductCount  = settingsStore.getOrCreateSetting("prod_new_rows","0","New products added","String", 453, 0);
        String slideCount =  settingsStore.getOrCreateSetting("slide_count","0","Sliders count","String", 506, 0);
        // An empty value, or any text that fails to parse, falls back to zero slides.
        if (slideCount.isEmpty() || slideCount == "null" ) slideCount = "0";
        try {
            sliderCount = Integer.parseInt(slideCount);
        } catch (Exception e1) {
            sliderCount = 0;
        }

        String clientId = settingsStore.getOrCreateSetting("client_codew","","Client tvpcode on w. server","String", 502, 0);
        clientType = settingsStore.getOrCreateSetting("client_type","1","Client type(0=Salesman,1=Customer)","String", 501, 0);
        String webCoID = settingsStore.getOrCreateSetting("web_co_id","","web_co_id","String", 507, 0);
        String webUrl = settingsStore.getOrCreateSetting("web_url","https://sync-host.example/bitlink","url for web sync","String", 507, 0);

        // The registration result is used by the stats upload, by restore's reg_data handling and
        // by re-registration after restore.
        registered =  appUtils.isRegisteredDevice(settingsStore,getApplicationContext());

        TextView compNameText = findViewById(R.id.textViewCoName);
        userText =  findViewById(R.id.textViewuser);
        userText.setText(clientId);
        compNameText.setText(clientName);

        Bundle bundle = getIntent().getExtras();

        if (savedInstanceState == null && bundle != null) {
            fromLogin = bundle.getString("fromlogin","").equals("True")?true:false;
        }

        // Only a launch straight from login seeds first-run settings and uploads stats. This runs
        // after the feature flags are read, which the printer defaults need.
        if (fromLogin) {
            setupFirstRun();
            StatsUploadTask uploadTask = new StatsUploadTask();
            uploadTask.execute();
        }



        //Image Slider Work
        imageSlider = findViewById(R.id.imageSlider);
        sliderAdapter = new SliderAdapter(getApplicationContext());
        imageSlider.setSliderAdapter(sliderAdapter);

        imageSlider.setIndicatorAnimation(com.smarteist.autoimageslider.IndicatorAnimationType.THIN_WORM);
        imageSlider.setSliderTransformAnimation(com.smarteist.autoimageslider.SliderAnimations.SIMPLETRANSFORMATION);
        imageSlider.setAutoCycleDirection(0);
        imageSlider.setIndicatorSelectedColor(Color.WHITE);
        imageSlider.setIndicatorUnselectedColor(Color.GRAY);
        imageSlider.setScrollTimeInSec(4);
        imageSlider.setAutoCycle(true);
        imageSlider.startAutoCycle();

        imageSlider.setOnIndicatorClickListener(new com.smarteist.autoimageslider.IndicatorView.draw.controller.DrawController.ClickListener() {
            @Override
            public void onIndicatorClicked(int position) {
                imageSlider.setCurrentPagePosition(position);
            }
        });

        // Adds one slide per count, numbered from 1; with a count of 3 the adapter gets slide1,
        // slide2 and slide3, each fetched from the web URL with the company id and file name as
        // parameters.
        for (int i=1; i<=sliderCount;i++)   {

            SliderItem slideObject= new SliderItem();
            slideObject.setTitle("Slide"+Integer.toString(i));
            slideObject.setImageUrl(webUrl+"/cl_getmiscphoto.php?CoID="+webCoID+"&FileName=slide"+Integer.toString(i)+"&substitute=0");
            sliderAdapter.addSlide(slideObject);
        }

        //Hide Slider if count is 0
        if (sliderCount <= 0) {
            findViewById(R.id.cv_slider_mainActivity).setVisibility(View.GONE);
        }

        gridMenu = (GridView) findViewById(R.id.gridmenu);
        // Must run before the adapter is built, since MenuAdapter takes the arrays buildMenu
        // fills.
        buildMenu();

        gridAdapter = new MenuAdapter(MainActivity.this, menuLabels,menuIcons);
        gridMenu.setAdapter(gridAdapter);

        // Grid Menu Onclick Handler
        gridMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View view,
                                    int position, long id) {

                Intent intent;
                 // Routing matches the upper-cased label text, so a label renamed in buildMenu
                 // must also be renamed here or its tap does nothing.
                 switch (menuLabels[position].toUpperCase())    {

                    case "PURCHASES":
                    case "STOCK RECEIPTS":

                        intent = new Intent( getApplicationContext(), PurchaseMain.class);
                        startActivity(intent);

                        break;

                    case "PURCH.RETURNS":
                    case "STOCK RETURNS":

                        intent = new Intent( getApplicationContext(), PRetHome.class);
                        startActivity(intent);

                        break;

                    case "SALES RETURN":

                        intent = new Intent( getApplicationContext(), SaleRetHome.class);
                        startActivity(intent);
                        break;

                    case "REQUESTS":

                        intent = new Intent( getApplicationContext(), RequestHome.class);
                        startActivity(intent);
                        break;

                    case "RECEIPTS":

                        intent = new Intent( getApplicationContext(), ReceiptHome.class);
                        startActivity(intent);

                        break;

                    case "REMINDERS":

                        intent = new Intent( getApplicationContext(), ReminderActivity.class);
                        startActivity(intent);
                        break;

                    case "CUSTOMERS":

                        intent = new Intent( getApplicationContext(), AccountsMain.class);
                        intent.putExtra("AcType","CUS");
                        startActivity(intent);
                        break;

                    case "PRODUCTS":

                        intent = new Intent( getApplicationContext(), ProductMainActivity.class);
                        startActivity(intent);

                        break;

                    case "QUOTATIONS":

                        intent = new Intent( getApplicationContext(), QuotationHome.class);
                        startActivity(intent);
                        break;

                    case "NEW ORDER":
                        // The permission request is started but the order screen opens without
                        // waiting for the answer. Customers (type "1") go straight to SaleOrder;
                        // other types pick an account first with Action SO.
                        requestLocationPermission();
                        if (clientType.equals("1")) {
                            intent = new Intent( getApplicationContext(), SaleOrder.class);
                            startActivity(intent);   //Get Customer and New Order
                        }   else {
                            intent = new Intent( getApplicationContext(), SelectAccount.class);
                            intent.putExtra("Action","SO");
                            startActivity(intent);
                        }
                        break;

                    case "ORDER HISTORY":
                        intent = new Intent( getApplicationContext(), SaleOrderHome.class);
                        startActivity(intent);
                        break;

                    case "MY CART":
                        intent = new Intent( getApplicationContext(), CartActivity.class);
                        SQLiteDatabase dbSales = settingsStore.getReadableDatabase();
                        // The cart is the first unsynced sale order (is_synched=0). Its id opens
                        // CartActivity in edit mode; with no such order, a toast says the cart is
                        // empty.
                        Cursor cursor = dbSales.rawQuery("Select _id from SALEORDER where is_synched=0 ",null);
                        if (cursor.moveToFirst())   {
                            intent.putExtra("BillID", cursor.getString(0));
                            intent.putExtra("Action", "Edit");
                            startActivity(intent);
                        }   else {
                            Toast.makeText(MainActivity.this,"No items in Cart",Toast.LENGTH_SHORT).show();
                        }
                        cursor.close();

                        break;

                    case "SALES BILL":

                        intent = new Intent( getApplicationContext(), SalesMain.class);
                        if (!isRestricted) startActivity(intent);   else Toast.makeText(MainActivity.this,"No access for user",Toast.LENGTH_LONG).show();
                        break;

                    case "SETTINGS":
                        intent = new Intent( getApplicationContext(), SettingsActivity.class);
                        intent.putExtra("Option","General");
                        if (!isRestricted) startActivity(intent);   else Toast.makeText(MainActivity.this,"No access for user",Toast.LENGTH_LONG).show();


                        break;

                    case "DAY SUMMARY":
                        intent = new Intent( getApplicationContext(), DayClose.class);
                        if (!isRestricted) startActivity(intent);   else {
                            if (settingsStore.getOrCreateSetting("User_DayClose_View","False"," View DayClose","Boolean", 237, 0).equals("True")) startActivity(intent);   else Toast.makeText(MainActivity.this,"Access blocked by Admin",Toast.LENGTH_LONG).show();

                        }

                        break;

                    case "SUPPORT":
                        intent = new Intent( getApplicationContext(), Support.class);
                        startActivity(intent);

                        break;

                    case "PRICE CHECK":
                        intent = new Intent( getApplicationContext(), PriceCheck.class);
                        startActivity(intent);
                        break;

                    case "DOWNLOAD":
                        intent = new Intent( getApplicationContext(), WebSyncActivity.class);
                        intent.putExtra("Option","DOWN");
                        startActivity(intent);
                        break;

                    case "UPLOAD":
                        intent = new Intent( getApplicationContext(), WebSyncActivity.class);
                        intent.putExtra("Option","UP");
                        startActivity(intent);
                        break;

                    case "SYNC OVER WIFI":
                        intent = new Intent( getApplicationContext(), WIFISynchActivity.class);
                        startActivity(intent);
                        break;

                    case "NEW ITEMS":
                        SQLiteDatabase newItemsDb = settingsStore.getReadableDatabase();
                        // Clears the stored new-product count and the in-memory copy before
                        // opening the list, so the New Items badge is gone when the grid redraws.
                        newItemsDb.execSQL("update settings set set_value='0' where set_name like 'prod_new_rows'");
                        newItemsDb.close();
                        newProductCount="0";
                         intent = new Intent( getApplicationContext(), ProductMainActivity.class);
                        intent.putExtra("ListOption","NewOnly");
                        startActivity(intent);
                        break;

                    case "OFFERS & SCHEMES":
                        intent = new Intent( getApplicationContext(), ProductMainActivity.class);
                        intent.putExtra("ListOption","Offers");
                        startActivity(intent);
                        break;

                    case "REPORTS":
                        intent = new Intent( getApplicationContext(), ReportsHome.class);
                        startActivity(intent);
                        break;

                }

            }

        });

        // Auto download if product not synched and online
        String webUrl_st = settingsStore.getOrCreateSetting("web_url","","url for web sync","String", 453, 0);
        // Automatic sync needs a web URL and a connection. Products sync first when not synced
        // today; customers sync only when products are current and the client type is "0". So at
        // most one sync screen opens per launch.
        if (!webUrl_st.isEmpty() )    {
            String todayDate = new SimpleDateFormat("yyyyMMdd").format(new Date());
            if (appUtils.isOnline(this))   {

                if (!todayDate.equals(prdSyncDate))    {
                    // sync products
                    Intent intent = new Intent( getApplicationContext(), WebSyncActivity.class);
                    intent.putExtra("Option","AUTOPRD");
                    startActivity(intent);

                }   else if (!todayDate.equals(customerSyncDate) && clientType.equals("0") ) {
                    // sync customers
                    Intent intent = new Intent( getApplicationContext(), WebSyncActivity.class);
                    intent.putExtra("Option","AUTOCUS");
                    startActivity(intent);
                }

            }   else {
                Toast.makeText(MainActivity.this,"Please check your internet connection",Toast.LENGTH_LONG).show();
            }

        }

        // Both count tasks run after the grid adapter exists, because their onPostExecute calls
        // gridAdapter.notifyDataSetChanged.
        OffersCountTask offersCountTask = new OffersCountTask();
        offersCountTask.execute();
        RemindersCountTask remindersCountTask = new RemindersCountTask();
        remindersCountTask.execute();

    }

    /**
     * Asks the web server for this user's reminder count and returns the response body as text;
     * onPostExecute parses it into remindersCount for the Reminders badge.
     */
    private class RemindersCountTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... strings) {

            if (!appUtils.isOnline(MainActivity.this)) return "Error : Please Check your internet connetion";

            URL url = null;
            String webCoId=settingsStore.getOrCreateSetting("web_co_id","0"," web_co_id","String", 507, 0);
            // Without a real web company id the task returns a message instead of a number;
            // parsing then fails and the badge stays hidden.
            if (webCoId.isEmpty()) return "Invalid Web Co ID";
            if(webCoId.equals("0")) return "Invalid Web Co ID";

            String userCode = settingsStore.getOrCreateSetting("client_codew","","Client tvpcode on w. server","String", 502, 0);
            String remoteUrl = settingsStore.getOrCreateSetting("web_url","","url for web sync","String", 453, 0);

            String countJson  ="0";
            JSONObject requestData = new JSONObject();

            try {
                requestData.put("SmanCode",userCode);
                requestData.put("comp_id",webCoId);
                url = new URL(remoteUrl+"/cl_get_remcount.php" );
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return e.toString();
            }catch (JSONException e) {
                e.printStackTrace();
            }

            HttpURLConnection urlConnection = null;
            try {
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setReadTimeout(15000);
                urlConnection.setConnectTimeout(10000);
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);
            } catch (IOException e) {
                e.printStackTrace();
                return e.toString();
            }try {
                OutputStream os = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                // The request fields SmanCode and comp_id are encoded by the helper's
                // URLEncodedJson before being written as the POST body.
                writer.write(appUtils.URLEncodedJson(requestData));
                writer.flush();
                writer.close();
                os.close();

                int responseCode=urlConnection.getResponseCode();

                if (responseCode  == HttpURLConnection.HTTP_OK )    {

                    InputStream in = urlConnection.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    StringBuilder sb = new StringBuilder();
                    String line = null;
                    while ((line = reader.readLine()) != null) sb.append(line);
                    countJson=sb.toString();
                    // An empty body or one containing NoData counts as zero reminders.
                    if (countJson.isEmpty()) return  "0";
                    if (countJson.contains("NoData")) return  "0";
                }

            } catch (IOException e) {
                e.printStackTrace();
                return  e.toString();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The connection is closed on every path that reaches this try, including the
                // early return inside it.
                urlConnection.disconnect();
            }

            return countJson;
        }

        @Override
        protected void onProgressUpdate(String... values) {
        }

        @Override
        protected void onPostExecute(String countJson)    {

            try {
                // Any non-numeric result, such as an error message, fails to parse and leaves the
                // count at its last value, -1 at first.
                remindersCount = Integer.parseInt(countJson);
                gridAdapter.notifyDataSetChanged();
            } catch (Exception e) {

            }
        }

        @Override
        protected void onPreExecute() {
        }
    }

    /**
     * Grid adapter over the label and icon arrays; each cell shows its text, its icon and, for
     * three labels, a count badge taken from the activity's fields.
     */
    private class MenuAdapter extends BaseAdapter {
        private Context context;
        private final String[] labels;
        private final int[] icons;

        public MenuAdapter(Context context, String[] labels, int []icons) {
            this.context = context;
            this.icons = icons;
            this.labels = labels;
        }

        @Override
        public int getCount() {

            // The grid has as many cells as labels; labels and icons must therefore have equal
            // length.
            return labels.length;
        }

        @Override
        public Object getItem(int position) {

            return null;
        }

        @Override
        public long getItemId(int position) {

            return 0;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {

            LayoutInflater mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View gridtemView = convertView;
            // Recycled cells are reused, so everything set below must be reset each time; that is
            // why the badge is hidden before the checks.
            if (gridtemView == null) {

                gridtemView = mInflater.inflate(R.layout.grid_single2, null);

            }

            TextView textView = (TextView) gridtemView.findViewById(R.id.grid_text);
            textView.setText(labels[i]);
            ImageView imageView = (ImageView) gridtemView
                    .findViewById(R.id.grid_image);
            imageView.setImageResource(icons[i]);

            TextView t1 = gridtemView.findViewById(R.id.tvnewpop);
            t1.setVisibility(View.INVISIBLE);

            // New Items shows a badge for any stored count other than "0"; Reminders and Offers
            // show one only when their count is above zero, so -1 and 0 hide it.
            if (labels[i].equals("New Items") && (!newProductCount.equals("0")) )  {

                t1.setText(newProductCount);
                t1.setVisibility(View.VISIBLE);
            }

            if (labels[i].equals("Reminders") && remindersCount>0 )  {

                t1.setText(remindersCount.toString());
                t1.setVisibility(View.VISIBLE);
            }

            if (labels[i].equals("Offers & Schemes") && offersCount>0 )  {

                t1.setText(offersCount.toString());
                t1.setVisibility(View.VISIBLE);
            }

            return gridtemView;
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        BackupTask backupTask;
        Intent intent;

        switch (id)  {

            case R.id.action_settings:
                intent = new Intent( getApplicationContext(), SettingsActivity.class);
                intent.putExtra("Option","General");
                if (!isRestricted) startActivity(intent);   else Toast.makeText(MainActivity.this,"No access for user",Toast.LENGTH_LONG).show();


                break;

            case R.id.action_upload:

                intent = new Intent( getApplicationContext(), WebSyncActivity.class);
                intent.putExtra("Option","UP");
                startActivity(intent);
                break;

            case R.id.action_download:
                intent = new Intent( getApplicationContext(), WebSyncActivity.class);
                intent.putExtra("Option","DOWN");
                startActivity(intent);
                break;

            // Backup from the menu passes only the share flag, so exitAfterBackup stays false and
            // the app keeps running after sharing.
            case R.id.Backup:
                backupTask = new MainActivity.BackupTask();
                backupTask.execute(true);
                break;

            case R.id.action_syncsettings:
                intent = new Intent( getApplicationContext(), SettingsActivity.class);
                intent.putExtra("Option","WEB");
                if (!isRestricted) startActivity(intent);   else Toast.makeText(MainActivity.this,"No access for user",Toast.LENGTH_LONG).show();

                break;

            case R.id.About:

                intent = new Intent( getApplicationContext(), Support.class);

                startActivity(intent);

                break;

            case R.id.Restore:

                // Restore refuses to run when any transaction table already has entries; see
                // hasExistingEntries.
                restoreBackup();

                break;

            case R.id.Exit:

                // if date year > 17 force backup
                String year = new SimpleDateFormat("yy").format(new Date());
                // The two-digit year is parsed as a number; any value above 17 takes the
                // backup-and-exit route, and lower values exit without a backup.
                long yearLong = Long.parseLong(year);
                if (yearLong > 17)   {
                    clearTempAndExit(true);
                } else {
                    clearTempAndExit(false);
                }

                break;

        }


        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Handles the code-99 location request from requestLocationPermission; when granted, a
            // further permission check runs, and its result is not used.
            case 99: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);

                }
                return;
            }
        }
    }
    /**
     * Counts products with a current offer (OFFER_DATE at or after today and OFFER_PRICE above
     * zero) or a current scheme (SCHEME_DATE at or after today), for the Offers & Schemes badge.
     */
    private class OffersCountTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... strings) {

            Integer rowsUpdated=0;

            SQLiteDatabase db=null;
            String selectQl= "";
            String todayDate = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH).format(new Date());
            // Today is put into the SQL as an unquoted eight-digit yyyyMMdd number, so the
            // comparison is numeric and works only if the date columns hold that same format.
            selectQl= " select count(*) from products where ((OFFER_DATE >= "+todayDate+" and OFFER_PRICE > 0) or SCHEME_DATE >= "+todayDate+" ) ";

            db = settingsStore.getReadableDatabase();
            Cursor cursor = db.rawQuery(selectQl,null);
            // count(*) yields a single row holding the number of offers
            rowsUpdated = cursor.moveToFirst() ? cursor.getInt(0) : 0;
            cursor.close();
            db.close();
            return rowsUpdated.toString();
        }

        @Override
        protected void onProgressUpdate(String... values) {
        }

        @Override
        protected void onPostExecute(String rowsUpdated)    {

            try {
                // The count is always numeric text here, so parsing succeeds and the grid redraws
                // with the new badge.
                offersCount = Integer.parseInt(rowsUpdated);
                gridAdapter.notifyDataSetChanged();
            } catch (Exception e) {

            }
        }

        @Override
        protected void onPreExecute() {
        }
    }

    @Override
    protected void onResume() {

        super.onResume();

        String dbName;
        dbName = appUtils.getFinYearDbName(this);
        // A new helper is made on every resume, so settings changed on other screens, such as
        // feature flags or client type, are read fresh.
        settingsStore = new SmartLinkDatabaseHelper(MainActivity.this, dbName);

        String isSales = settingsStore.getOrCreateSetting("isSales", "False", "Sales Bill Creation", "Boolean", 508, 0);
        String isSO = settingsStore.getOrCreateSetting("isSO", "False", "Order Creation", "Boolean", 508, 0);
        String isRec = settingsStore.getOrCreateSetting("isRec", "False", "Receipts Entry", "Boolean", 508, 0);
        String isSRet = settingsStore.getOrCreateSetting("isSRet", "False", "Rturns Entry", "Boolean", 509, 0);
        String isRequest = settingsStore.getOrCreateSetting("isRequest", "False", "Requests", "Boolean", 510, 0);
        String isQuotation = settingsStore.getOrCreateSetting("isQuote", "False", "Quotation", "Boolean", 511, 0);
        salesEnabled = (isSales.equals("True")) ? true : false;
        orderEnabled = (isSO.equals("True")) ? true : false;
        receiptsEnabled = (isRec.equals("True")) ? true : false;
        returnsEnabled = (isSRet.equals("True")) ? true : false;
        requestsEnabled = (isRequest.equals("True")) ? true : false;
        quotationEnabled = (isQuotation.equals("True")) ? true : false;
        // The default here is "-1", unlike the "1" used in onCreate; an unset type therefore
        // builds an empty menu once the screen resumes.
        clientType = settingsStore.getOrCreateSetting("client_type", "-1", "Client type(0=Salesman,1=Customer,2=Counter)", "String", 501, 0);
        clientName = settingsStore.getOrCreateSetting("client_name", "", "Client name", "String", 502, 0);
        String isDayClose = settingsStore.getOrCreateSetting("Day_Close", "False", "Day Closing System", "Boolean", 506, 0);
        dayCloseEnabled = (isDayClose.equals("True")) ? true : false;


        TextView compNameText = findViewById(R.id.textViewCoName);
        compNameText.setText(clientName);

        // Rebuilding the menu and setting a new adapter lets enabled or disabled features appear
        // or vanish on return from settings.
        buildMenu();
        gridAdapter = new MenuAdapter(MainActivity.this, menuLabels,menuIcons);
        gridMenu.setAdapter(gridAdapter);

        final String appID = appUtils.getImei(getApplicationContext());
        final String androidId = appUtils.getAndroidId(getApplicationContext());
        final String InstallID = appUtils.getInstallId(getApplicationContext());
        String InstalllKey  = appUtils.generateInstallKey(appID,androidId,InstallID);

    }

    @Override
    protected void onStart() {
        super.onStart();


        try {
            loginToken = appUtils.readLoginInfo(getApplicationContext());

        } catch (IOException e) {
            e.printStackTrace();
        }

        // Without a stored login token the login screen starts and this activity finishes, so the
        // home screen cannot stay open while logged out.
        if(loginToken==null || loginToken.isEmpty() ) {
            Intent intent = new Intent( getApplicationContext(), LoginActivity.class);
            startActivity(intent);
            this.finish();
        }    else   {

            if (registered) {


            }

        }

    }

    @Override
    protected void onStop() {
        super.onStop();

    }

}
