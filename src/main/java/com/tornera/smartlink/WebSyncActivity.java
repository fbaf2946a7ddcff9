/*
 * Downloads customers, products with their unit prices, stock issues and stock returns from a web
 * server into the local SQLite database, and opens WebUpSynch for uploading unsynced documents.
 * Each download is an AsyncTask: onPreExecute shows a progress dialog, doInBackground posts
 * URL-encoded JSON built from stored settings, parses the JSON array reply and inserts, updates or
 * deletes local rows, and onPostExecute shows the result text in a toast and the error label. The
 * tasks share dbHelper, webUrl, counterCode, appId, option, progressDialog and errorMessage, so
 * onCreate loads settings before it starts any automatic task. Customer and product downloads are
 * incremental, sending the highest server edit time saved by the previous run.
 */
package com.tornera.smartlink;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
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

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebSyncActivity extends AppCompatActivity {

    /**
     * Created in onCreate with the financial-year database name. Every task opens a writable
     * database from it and closes that database on its normal exit paths.
     */
    SmartLinkDatabaseHelper dbHelper;
    /**
     * Base address that each endpoint name such as /cl_download_cust.php is appended to. It is set
     * by loadSyncSettings, and ProductSyncTask reloads it from the web_url setting on its
     * background thread.
     */
    String webUrl;
    /**
     * Read only by loadSyncSettings, which shows a warning toast when it is empty.
     */
    String companyCode;
    /**
     * Code of this client on the server. It is sent as smancode in the customer download and as
     * counter_code in both stock downloads, and it is reloaded in onCreate and onResume.
     */
    String counterCode;
    /**
     * Stored as text. "1" hides the customer download button, "2" hides the sales, return and
     * receipt uploads and skips the automatic customer sync, and "0" makes an automatic product
     * sync chain into a customer sync.
     */
    String clientType;
    SmartLinkHelper syncUtils;
    /**
     * Built in loadSyncSettings from three device identifiers. It is sent as AppID with the
     * customer download.
     */
    String appId;


    /**
     * Shared by all four tasks. Each onPreExecute stores a newly shown dialog here, and the
     * matching onPostExecute dismisses whichever dialog the field holds at that time.
     */
    private ProgressDialog progressDialog;
    /**
     * Hidden and cleared while a task runs. It then shows the task's result string, which is
     * either a count summary or an error text.
     */
    TextView errorMessage;
    /**
     * isRestricted controls access to the settings menu. downloadEnabled and uploadEnabled start
     * true and are narrowed by the "DOWN" or "UP" option. The remaining flags are filled by
     * loadSyncSettings.
     */
    Boolean isRestricted=true,downloadEnabled=true,uploadEnabled=true,orderEnabled, salesEnabled,receiptEnabled,salesReturnEnabled,quoteEnabled;
    /**
     * When this setting is "2", product downloads take the price2 field as the selling price. Any
     * other value uses the price field.
     */
    String  priceLevel;
    /**
     * Static, so it is shared by every instance of this activity. ProductSyncTask.onPostExecute
     * closes it and swallows any exception that the close raises.
     */
    static Connection sqlConnection;

    /**
     * Taken from the "Option" intent extra. Values used here are "DOWN", "UP", "AUTOPRD" and
     * "AUTOCUS". It stays empty when there are no extras.
     */
    String option="";
    private String dbType="SQLSERVER";

    /**
     * Gives the three string fields empty values so they are non-null before onCreate fills them
     * from settings.
     */
    public WebSyncActivity() {
        syncUtils=new SmartLinkHelper();
        this.counterCode="";
        this.appId="";
        this.companyCode="";
    }

    /**
     * Reports a stock document's new status to the server by posting Web_Entry_No, newStatus and
     * DocType ("STI" for StockIssue, "STR" for StockReturn) to cl_stock_flagupdate.php. The stock
     * tasks call it with 1 after a document is stored or found to be present already, and with 0
     * after a failed line insert is rolled back. It never throws. It returns the response body on
     * HTTP 200, "Error" on any other status, "Invalid option" for an unknown action, and the
     * exception text on failure. Its callers ignore the return value.
     */
    private String postStockFlagUpdate(String updAction,Long Entry_No,int newStatus){
        JSONObject jsonParam= new JSONObject();
        HttpURLConnection urlConnection=null;
        URL url = null;

        try {
            jsonParam.put("Web_Entry_No", Entry_No);
            jsonParam.put("newStatus", newStatus);
            // Any action other than the two stock names returns before a connection is opened.
            if(updAction.equals("StockIssue")) {
                jsonParam.put("DocType", "STI");
                url = new URL(webUrl + "/cl_stock_flagupdate.php");
            }
            else if(updAction.equals("StockReturn")) {
                jsonParam.put("DocType", "STR");
                url = new URL(webUrl + "/cl_stock_flagupdate.php");
            }
            else {
                return "Invalid option";
            }
            urlConnection = (HttpURLConnection) url.openConnection();
            // Both the connect timeout and the read timeout are 30 000 ms, so a silent server can
            // block for up to 30 seconds in each phase.
            urlConnection.setReadTimeout(30000);
            urlConnection.setConnectTimeout(30000);
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);

            OutputStream os = urlConnection.getOutputStream();
            OutputStreamWriter osw=new OutputStreamWriter(os,"UTF-8");
            BufferedWriter bufferedWriter=new BufferedWriter(osw);
            // The request body is whatever syncUtils.URLEncodedJson produces from jsonParam,
            // written as UTF-8.
            String urlEncoded= syncUtils.URLEncodedJson(jsonParam);
            bufferedWriter.write(urlEncoded);
            bufferedWriter.flush();
            bufferedWriter.close();
            os.close();
            // Closing the output stream and asking for the response code is what sends the request
            // and waits for the server's status.
            int responseCode = urlConnection.getResponseCode();
            String strRetval="Error";
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = urlConnection.getInputStream();
                BufferedReader bfr = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder builder = new StringBuilder();
                String line;

                // readLine strips the line breaks, so a reply split over several lines is joined
                // into one string. This is harmless for JSON.
                while ((line = bfr.readLine()) != null) {
                    builder.append(line);
                }

                strRetval = builder.toString();
            }

            urlConnection.disconnect();
            return  strRetval;
        }
        catch (MalformedURLException e) {
            e.printStackTrace();
            return e.toString();
        }
        catch (ProtocolException e) {
            return e.toString();
        }
        catch (IOException e) {
            return e.toString();
        }
        catch (JSONException e) {
            return e.toString();

        } catch (Exception e) {
            e.printStackTrace();
            return e.toString();
        }
    }

    /**
     * Downloads customers edited on the server since the saved cust_last_edit time into Accounts
     * as ACC_TYPE 'CUS'. It inserts new active customers, updates existing ones and deletes those
     * now marked inactive. It keeps the 'area' list in unique_values in step with the accounts,
     * then stores the sync date, the new edit-time mark and the cust_code serial.
     */
    private class CustomerSyncTask extends AsyncTask<String,String,String> {
        /**
         * Both counters appear in the "Rows added :… updated:…" result. Once rowsUpdated is above
         * zero, the area cleanup pass also runs.
         */
        int rowsAdded=0;
        Integer rowsUpdated=0;

        @Override
        protected String doInBackground(String... strings) {
            // The connectivity check happens before the database is opened, so an offline device
            // changes nothing.
            if(!syncUtils.isOnline(WebSyncActivity.this)){
                return "Error : Please Check your internet connection";
            }
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            long serialNo=Long.parseLong("0");
            // Highest server edit_time seen on the last completed run, created with "0" if
            // missing. "0" means a full download, and each download button resets it to "0" before
            // it starts this task.
            String lastEditedTime=dbHelper.getOrCreateSetting("cust_last_edit","0","last customer edited -long","String",453,0);
            Long lastEdit=Long.parseLong(lastEditedTime);

            JSONObject jsonParam= new JSONObject();
            HttpURLConnection urlConnection=null;
            URL url=null;

            try {
                // A web company id that is empty or "0" stops the task with a message before any
                // network call is made.
                String ourCode=dbHelper.getOrCreateSetting("web_co_id", "0", " web_co_id", "String", 507, 0);
                if(ourCode.isEmpty() || ourCode.equals("0")) {
                    return "Invalid Web Co ID";
                }
                jsonParam.put("comp_id", Integer.parseInt(ourCode));
                jsonParam.put("smancode", counterCode);
                jsonParam.put("AppID",appId);
                // last_edit asks the server only for customers edited after this time.
                jsonParam.put("last_edit",lastEdit);

                url = new URL(webUrl + "/cl_download_cust.php");
            }
            catch (MalformedURLException e) {
                e.printStackTrace();
                return e.toString();
            }
            catch (JSONException e) {
                e.printStackTrace();

            }
            try {
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setReadTimeout(30000);
                urlConnection.setConnectTimeout(30000);
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);
            }
            catch (IOException e) {
                e.printStackTrace();
                return e.toString();
            }
            try{
                OutputStream os=urlConnection.getOutputStream();
                OutputStreamWriter osw=new OutputStreamWriter(os,"UTF-8");
                BufferedWriter bufferedWriter=new BufferedWriter(osw);
                String urlEncoded= syncUtils.URLEncodedJson(jsonParam);

                bufferedWriter.write(urlEncoded);
                bufferedWriter.flush();
                bufferedWriter.close();
                os.close();
                int responseCode=urlConnection.getResponseCode();
                if(responseCode==HttpURLConnection.HTTP_OK){
                    // publishProgress hands the text to onProgressUpdate, which runs on the UI
                    // thread and updates the dialog message.
                    publishProgress("Retrieving data");
                    InputStream inputStream=urlConnection.getInputStream();
                    BufferedReader bfr=new BufferedReader(new InputStreamReader(inputStream));
                    StringBuilder builder=new StringBuilder();
                    String line;

                    while((line=bfr.readLine()) != null){
                        builder.append(line);
                    }

                    String strContent =builder.toString();
                    // An empty reply, or one that contains the "|No Records|" marker, skips
                    // parsing. The else branch then records only the sync date and returns the raw
                    // reply, so cust_last_edit and the serial stay as they were.
                    if(strContent.isEmpty()==false && strContent.contains("|No Records|")==false) {
                        try {
                            JSONArray jsonArray = new JSONArray(strContent);

                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                // Each record must have sub_code, sub_name, inactive, edit_time,
                                // sman_code and the address fields. getString throws JSONException
                                // for a missing key, and that exception ends the whole loop.
                                String Id = jsonObject.getString("sub_code");
                                String AccName = jsonObject.getString("sub_name");
                                String del = jsonObject.getString("inactive");
                                publishProgress("Processing :" + Id);

                                String tTime = jsonObject.getString("edit_time");

                                String managerCode = jsonObject.getString("sman_code");
                                if (managerCode.isEmpty()) managerCode = "";

                                // Keeps the largest edit_time in the batch. For example, a start
                                // of 100 with records at 150 and 120 ends at 150, and that value
                                // is saved after the loop as the next request's last_edit.
                                if (Long.parseLong(tTime) > lastEdit) {
                                    lastEdit = Long.parseLong(tTime);
                                }

                                // Only an existing account with this code and type CUS counts as
                                // present. That choice decides between insert and update.
                                Cursor cursor = db.rawQuery("Select acc_name,SERVER_EDIT_TIME from Accounts where  acc_code=? and ACC_TYPE='CUS';", new String[]{Id});
                                Boolean insert = true;
                                if (cursor.moveToFirst() == false) insert = true;
                                else insert = false;
                                cursor.close();
                                ContentValues values = new ContentValues();
                                // Any inactive value other than "0" means inactive. A new inactive
                                // customer is never stored, and an existing one is deleted instead
                                // of updated.
                                if (insert) {
                                    // inactive customers are not added
                                    if (del.equals("0") == false) {
                                        continue;
                                    }
                                    values.put("ACC_CODE", Id);
                                } else {
                                    if (del.equals("0") == false) {
                                        // Matches ACC_CODE with LIKE and no ACC_TYPE filter, so
                                        // any Accounts row whose code matches the pattern is
                                        // removed.
                                        db.execSQL("delete from Accounts where ACC_CODE like ?", new Object[]{Id});
                                        continue;
                                    }
                                }
                                // The same fixed values are written on every insert and update:
                                // opening balance 0 as DR, group 16 "CUSTOMERS", EDIT_LOCKED 0 and
                                // DEL_CHK 0. A customer's server state replaces these columns each
                                // time.
                                values.put("ACC_NAME", AccName);
                                values.put("PHONE", jsonObject.getString("phone"));
                                values.put("MOBILE", jsonObject.getString("mobile"));
                                values.put("AREA", jsonObject.getString("area_name"));
                                values.put("AREA_CODE", jsonObject.getString("area_code"));
                                values.put("PLACE", jsonObject.getString("place"));
                                values.put("EMAIL", jsonObject.getString("email"));
                                values.put("ADDRESS", jsonObject.getString("address"));
                                values.put("OP_BALANCE", "0");
                                values.put("OPBAL_TYPE", "DR");
                                values.put("SERVER_EDIT_TIME", tTime);
                                values.put("ACC_TYPE", "CUS");
                                values.put("GROUP_ID", "16");
                                values.put("GROUP_NAME", "CUSTOMERS");
                                values.put("EDIT_LOCKED", "0");
                                values.put("REG_NO", jsonObject.getString("reg_no1"));
                                values.put("DEL_CHK", 0);
                                values.put("SMAN_CODE", managerCode);

                                if (insert) {
                                    // rowsAdded counts insert calls whatever db.insert returns.
                                    db.insert("ACCOUNTS", null, values);
                                    rowsAdded++;
                                } else {
                                    try {
                                        // The update matches acc_code only. An SQLiteException
                                        // here is logged and skipped so the remaining records are
                                        // still processed.
                                        db.update("Accounts", values, "acc_code = ?", new String[]{"" + Id});
                                        rowsUpdated++;
                                    } catch (SQLiteException e) {
                                        Log.d("Error", "Error updating , tvpcode :" + Id + " " + e.getMessage());
                                    }
                                }

                                // The customer's area is added to unique_values under key 'area'
                                // with its code, unless a LIKE match on the name already exists.
                                // LIKE in SQLite ignores ASCII case, so "North" and "north" count
                                // as one area.
                                String u_area=jsonObject.getString("area_name");
                                String u_areacode=jsonObject.getString("area_code");

                                try {
                                    cursor = db.rawQuery("Select * from unique_values where  key_name like 'area' and key_value like ?", new String[]{u_area});
                                }
                                catch (Exception e){}

                                if (cursor.moveToFirst() == false) insert = true;
                                else insert = false;
                                cursor.close();
                                if(insert){
                                    values = new ContentValues();
                                    values.put("key_name", "area");
                                    values.put("key_value", u_area);
                                    values.put("key_code", u_areacode);
                                    db.insert("UNIQUE_VALUES", null, values);
                                }

                                // drop area values no longer used by any account
                                if (rowsUpdated > 0) {
                                    db.execSQL("update unique_values set del_chk=0 ");
                                    Cursor valuesCursor = db.rawQuery("select _id, key_name,key_value from unique_values", null);
                                    while (valuesCursor.moveToNext()) {
                                        String key_name = valuesCursor.getString(1);
                                        String key_value = valuesCursor.getString(2);

                                        if (key_name.equals("area")) {
                                            try {
                                                Cursor scursor = db.rawQuery("select _id from Accounts where area like ? limit 1;", new String[]{key_value});
                                                if (scursor.moveToFirst() == false) {
                                                    db.execSQL("update unique_values set del_chk=1 where _id=" + valuesCursor.getString(0));
                                                }
                                                scursor.close();
                                            } catch (Exception ex) {
                                            }
                                        }
                                    }
                                    db.execSQL("delete from unique_values where del_chk=1");
                                }
                            }
                        } catch (JSONException e) {
                            // A reply that is not a JSON array returns the reply text plus the
                            // parse error. Settings and serials are left unchanged.
                            return strContent + "\n" + e.toString();
                        }
                    }
                    else {
                        // Sync date in yyyyMMdd form. It is concatenated into the SQL without
                        // quotes, so it is stored as an eight-digit number.
                        String sdate = new SimpleDateFormat("yyyyMMdd").format(new Date());
                        db.execSQL("update settings set set_value=" + sdate + " where set_name like 'cust_sync_date'");
                        return strContent;
                    }
                }
                else{
                    // Any status other than 200 returns the code, for example "unsuccessful, error
                    // : 500", and nothing is written.
                    return "unsuccessful, error : " + responseCode;
                }
            }
            catch (IOException e){
                e.printStackTrace();
                return e.toString();
            }
            catch(Exception e){
                e.printStackTrace();

            }
            finally {
                // The connection is released on every path out of the try, including the early
                // returns inside it.
                urlConnection.disconnect();
            }

            // serialNo is still 0 in this task, so it becomes rowsAdded plus one. For example, 5
            // inserts give 6. The UPDATE raises the cust_code serial to that value only when the
            // serial is lower, and it never lowers it.
            serialNo = serialNo < rowsAdded ? rowsAdded : serialNo;
            serialNo++;
            syncUtils.nextSerialNo("cust_code", true, dbHelper);
            db.execSQL("update serials set serial_no=" + serialNo + " where serial_name = 'cust_code' and serial_no < " + serialNo + ";");

            // These steps run only after the request path completes. They store today's sync date
            // and the new edit-time mark, so the next run asks only for later edits.
            String sdate = new SimpleDateFormat("yyyyMMdd").format(new Date());
            if (sdate != null) {
                db.execSQL("update settings set set_value=" + sdate + " where set_name like 'cust_sync_date'");
            }
            db.execSQL("update settings set set_value=" + lastEdit.toString() + " where set_name like 'cust_last_edit'");
            // Only a full download, which starts from "0", creates the acc_name index. IF NOT
            // EXISTS keeps repeat runs harmless.
            if (lastEditedTime.equals("0")) {
                db.execSQL("CREATE INDEX IF NOT EXISTS idx_acc_name ON accounts(acc_name)");
            }
            if (db.isOpen()) {
                db.close();
            }
            // onPostExecute tests for the "Rows added" prefix to recognise success.
            return "Rows added :" + rowsAdded + " updated:" + rowsUpdated;
        }

        @Override
        protected void onPostExecute(String retVal) {
            // Runs on the UI thread. A successful run started by "AUTOPRD" or "AUTOCUS" closes the
            // activity, while error results keep the screen open with the message shown.
            Toast.makeText(WebSyncActivity.this,retVal,Toast.LENGTH_LONG).show();
            errorMessage.setVisibility(View.VISIBLE);
            errorMessage.setText(retVal);
            progressDialog.dismiss();
            if (retVal.contains("Rows added")) {
                if (option.equals("AUTOPRD") || option.equals("AUTOCUS")) {
                    finish();
                }
            }
        }

        @Override
        protected void onProgressUpdate(final String... res) {
            // Only the first progress value is shown. Each call replaces the previous message.
            progressDialog.setMessage(res[0]);
        }

        @Override
        protected void onPreExecute() {

            // Runs on the UI thread before doInBackground, so the dialog is visible for the whole
            // download.
            progressDialog = ProgressDialog.show(WebSyncActivity.this, "",
                    "Connecting..., please wait");
            errorMessage.setText("");
            errorMessage.setVisibility(View.INVISIBLE);
        }

    }
    /**
     * Downloads products in two phases. The first upserts products edited since prod_last_edit and
     * records their category and brand in unique_values, marking each stored product with
     * NEED_UNIT_UPD 1. The second fetches unit and price rows for the marked products into
     * uom_prices and then clears the marks. Afterwards it updates the product_code serial, the
     * sync settings, first-run indexes and unused category and brand entries, and onPostExecute
     * starts the photo download service.
     */
    private class ProductSyncTask extends AsyncTask<String,String,String> {
        int rowsAdded = 0;
        Integer rowsUpdated = 0;

        @Override
        protected String doInBackground(String... strings) {
            if(!syncUtils.isOnline(WebSyncActivity.this)){
                return "Error : Please Check your internet connection";
            }

            SQLiteDatabase db = dbHelper.getWritableDatabase();
            long serialNo=Long.parseLong("0");
            // vanStockUpdated becomes true when an existing product is deleted, which forces the
            // cleanup pass even with few updates. rowsStockUpdated counts records processed but is
            // not reported.
            Boolean vanStockUpdated=false;
            Integer rowsStockUpdated=0;
            BigDecimal stockQty= BigDecimal.ZERO;

            String lastEditedTime=dbHelper.getOrCreateSetting("prod_last_edit","0","last product edited -long","String",453,0);
            Long lastEdit=Long.parseLong(lastEditedTime);

            JSONObject jsonParam= new JSONObject();

            String ourCode=dbHelper.getOrCreateSetting("web_co_id", "0", " web_co_id", "String", 507, 0);
            // Reloaded here on the background thread so a URL changed in settings takes effect.
            // The field is overwritten for the other tasks too.
            webUrl=dbHelper.getOrCreateSetting("web_url","","url for web sync","String",453,0);

            URL url=null;

            try {
                if(ourCode.isEmpty() || ourCode.equals("0")) {
                    return "Invalid Web Co ID";
                }
                jsonParam.put("comp_id", Integer.parseInt(ourCode));
                jsonParam.put("last_edit", lastEdit);
                String urlStr=webUrl + "/cl_download_products.php";

                url = new URL(urlStr);
            }
            catch (MalformedURLException e) {
                e.printStackTrace();
                return e.toString();
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
            HttpURLConnection urlConnection=null;

            try {
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setReadTimeout(30000);
                urlConnection.setConnectTimeout(30000);
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoOutput(true);
            }
            catch (IOException e) {
                e.printStackTrace();
                return e.toString();
            }
            String strContent;
            try{
                OutputStream os=urlConnection.getOutputStream();
                OutputStreamWriter osw=new OutputStreamWriter(os,"UTF-8");
                BufferedWriter bufferedWriter=new BufferedWriter(osw);
                String urlEncoded= syncUtils.URLEncodedJson(jsonParam);
                bufferedWriter.write(urlEncoded);
                bufferedWriter.flush();
                bufferedWriter.close();
                os.close();
                int responseCode=urlConnection.getResponseCode();
                if(responseCode==HttpURLConnection.HTTP_OK){
                    publishProgress("Retrieving data");
                    InputStream inputStream=urlConnection.getInputStream();
                    BufferedReader bfr=new BufferedReader(new InputStreamReader(inputStream));
                    StringBuilder builder=new StringBuilder();
                    String line;

                    while((line=bfr.readLine()) != null){
                        builder.append(line);
                    }

                    strContent =builder.toString();
                    if(strContent.isEmpty()==false && strContent.contains("|No Records|") == false) {

                        // The server's "|No Web Co ID|" reply is returned unchanged as the result
                        // text.
                        if (strContent.contains("|No Web Co ID|")) return strContent;
                        try {
                            JSONArray jsonArray = new JSONArray(strContent);
                            for(int i = 0; i < jsonArray.length(); i++){
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                String Id=jsonObject.getString("prod_code");
                                publishProgress("Processing :" + Id);

                                // The name is trimmed and each '|' is replaced by '&'. For
                                // example, "Oil|Ghee" is stored as "Oil&Ghee".
                                String productName = jsonObject.getString("prod_name").trim();
                                String price1;
                                int pLen = productName.indexOf("|");
                                if (pLen >= 0) { //contains |
                                    productName = productName.replace("|", "&");
                                }
                                String barCode = jsonObject.getString("barcode").trim();
                                String largeStr = jsonObject.getString("quantity").trim();
                                String unit = jsonObject.getString("unit1");
                                String category = jsonObject.getString("category");
                                String brand = jsonObject.getString("brand");
                                String price = jsonObject.getString("mrp");
                                // The chosen selling price is stored in both PRICEU1 and
                                // van_price.
                                if (priceLevel.equals("2")) {
                                    price1 = jsonObject.getString("price2");
                                } else {
                                    price1 = jsonObject.getString("price");
                                }
                                String oStock = jsonObject.getString("outof_stock");
                                String del = jsonObject.getString("inactive");

                                // tTime carries the disp_order value, which is stored in the
                                // disp_order column. The edit time is read separately into tStr.
                                String tTime = jsonObject.getString("disp_order");
                                rowsStockUpdated++;

                                String tStr = jsonObject.getString("edit_time");
                                Long ddt=Long.parseLong(tStr);
                                // Same high-water rule as the customer sync. The largest edit_time
                                // in the batch becomes prod_last_edit after the loop.
                                if (ddt > lastEdit) {
                                    lastEdit = ddt;
                                }

                                String addTime = jsonObject.getString("add_time");
                                String packing = jsonObject.getString("packing");
                                if (packing == null) packing = "";
                                // org.json can return the text "null" for a JSON null value.
                                // Packing with that text is stored as an empty string.
                                if (packing.equals("null")) packing = "";
                                if (barCode == null) barCode = "";
                                if (tTime == null) tTime = "0";
                                ContentValues values = new ContentValues();

                                // Codes longer than 10 characters keep their last 10. For example,
                                // "ABC12345678901" becomes "2345678901".
                                if (Id.length() > 10) Id = Id.substring(Id.length() - 10);
                                try {
                                    // Only all-digit codes can raise serialNo. "000125" gives 125.
                                    // "P125" passes the digit check with 125, but
                                    // Long.parseLong("P125") throws and the empty catch leaves
                                    // serialNo unchanged.
                                    long ivalue = Long.parseLong(Id.replaceAll("\\D+", ""));
                                    if (ivalue > serialNo)
                                        serialNo = Long.parseLong(Id);
                                } catch (Exception e) {
                                }
                                // Records with an empty name or code are skipped after the serial
                                // check. They still count toward rowsStockUpdated and edit-time
                                // tracking.
                                if (productName.isEmpty() || Id.isEmpty()) {
                                    continue;
                                }
                                // An empty price1 or mrp is stored as "0". An empty quantity is
                                // handled the same way below.
                                if (price1 != null) {
                                    if (price1.isEmpty()) {
                                        price1 = "0";
                                    }
                                }
                                else price1 = "0";
                                if (price != null) {
                                    if (price.isEmpty()) {
                                        price = "0";
                                    }
                                }
                                else price = "0";

                                if (largeStr.isEmpty()) largeStr = "0";

                                Cursor cursor;
                                try {
                                    // Presence is tested with LIKE on the code. If the query
                                    // fails, the whole task ends with an "Error:" message and
                                    // skips the unit phase and the settings updates.
                                    cursor = db.rawQuery("Select prod_code from products where  prod_code like ?", new String[]{Id});
                                } catch (Exception e) {
                                    return "Error:" + e.getMessage();
                                }
                                Boolean bNewEntry = cursor.moveToFirst() == false;
                                cursor.close();

                                // A new active product starts with VAN_STOCK 0. The update path
                                // never puts VAN_STOCK, so van stock built up by stock issues and
                                // returns is kept across product syncs.
                                if (bNewEntry) {
                                    if (del.equals("0")) {
                                        values.put("prod_code", Id);
                                        values.put("prod_name", productName);
                                        values.put("VAN_STOCK", 0);
                                    } else continue;
                                } else {
                                    if (del.equals("0") == false) {
                                        // An existing product now flagged inactive is deleted
                                        // locally. A new inactive one is skipped without being
                                        // stored.
                                        db.execSQL("delete from products where prod_code like ?", new Object[]{Id});
                                        vanStockUpdated = true;
                                        continue;
                                    }
                                }
                                values.put("prod_name", productName);
                                values.put("mrp", price);
                                values.put("cost", jsonObject.getString("cost"));
                                values.put("PRICEU1", price1);
                                values.put("van_price", price1);
                                values.put("UOM", unit);
                                values.put("stock", largeStr);
                                values.put("SERVER_EDIT_TIME", tStr);
                                // Strips spaces, dashes and colons from add_time and keeps eight
                                // characters, so a "YYYY-MM-DD hh:mm:ss" value becomes YYYYMMDD. A
                                // shorter value throws StringIndexOutOfBoundsException, which the
                                // JSON catch does not handle. That ends the loop, and the generic
                                // catch below lets the unit phase still run.
                                values.put("SERVER_ADD_TIME", addTime.replace(" ", "").replace("-","").replace(":","").substring(0,8));
                                values.put("Tax_Rate", 0);

                                values.put("prod_name_local", "");
                                values.put("barcode", barCode);
                                // Second and third units, their prices and the tax rates are reset
                                // to empty or 0, with a factor of 1, on every sync. The unit phase
                                // then supplies unit prices in uom_prices.
                                values.put("PRICEU2", 0);
                                values.put("PRICEU3", 0);
                                values.put("UOM", unit);
                                values.put("UNIT2", "");
                                values.put("UNIT3", "");
                                values.put("CGST_Rate", 0);
                                values.put("SGST_Rate", 0);
                                values.put("UNIT2_QTY", 1);
                                values.put("UNIT3_QTY", 1);
                                values.put("DEF_SALE_UNIT_INDEX", 0);
                                values.put("DEL_CHK", 0);
                                values.put("brand", brand);
                                values.put("category", category);
                                values.put("outof_stock", oStock);
                                // CHECK_PHOTO is set to 1 whenever a product is written.
                                values.put("CHECK_PHOTO", 1);
                                values.put("disp_order", tTime);
                                values.put("packing", packing);
                                // NEED_UNIT_UPD 1 puts this product into the second-phase unit and
                                // price request.
                                values.put("NEED_UNIT_UPD", 1);
                                values.put("OFFER_PRICE", jsonObject.getString("offer_price"));
                                values.put("OFFER_DATE", jsonObject.getString("offer_date"));
                                values.put("SCHEME_TEXT", jsonObject.getString("scheme_text"));
                                values.put("SCHEME_DATE", jsonObject.getString("scheme_date"));

                                if (bNewEntry) {
                                    db.insert("PRODUCTS", null, values);
                                    rowsAdded++;
                                } else {
                                    try {
                                        // An SQLiteException on update is logged and the loop
                                        // continues with the next product.
                                        db.update("products", values, "prod_code = ?", new String[]{"" + Id});
                                        rowsUpdated++;
                                    } catch (SQLiteException e) {
                                        Log.d("Update", "Error updating , tvpcode :" + Id + " " + e.getMessage());
                                    }
                                }
                                try {
                                    // The category and then the brand are each added to
                                    // unique_values when no LIKE match exists. Because of the LIKE
                                    // match, the same name in a different case is not added twice.
                                    cursor = db.rawQuery("Select * from unique_values where  key_name like 'CATEGORY' and key_value like ?", new String[]{category});
                                }
                                catch (Exception e)    {}
                                if (cursor.moveToFirst() == false) bNewEntry = true;
                                else bNewEntry = false;
                                cursor.close();
                                if (bNewEntry) {
                                    values = new ContentValues();
                                    values.put("key_name", "CATEGORY");
                                    values.put("key_value", category);
                                    db.insert("UNIQUE_VALUES", null, values);
                                }
                                try {
                                    cursor = db.rawQuery("Select * from unique_values where  key_name like 'BRAND' and key_value like ?", new String[]{brand});
                                }
                                catch (Exception e)    {}
                                if (cursor.moveToFirst() == false) bNewEntry = true;
                                else bNewEntry = false;
                                cursor.close();
                                if (bNewEntry) {
                                    values = new ContentValues();
                                    values.put("key_name", "BRAND");
                                    values.put("key_value", brand);
                                    db.insert("UNIQUE_VALUES", null, values);
                                }
                            }
                        } catch (JSONException e) {
                            // A reply that is not a JSON array returns only the parse error.
                            // prod_last_edit is not advanced, so the same records are requested
                            // again next time.
                            return e.toString();
                        }
                    }
                    else {
                        // With no records, only prod_sync_date is stored. The result "No records
                        // found" does not contain "Items added", so no automatic chaining or
                        // finishing happens.
                        String sdate = new SimpleDateFormat("yyyyMMdd").format(new Date());
                        db.execSQL("update settings set set_value=" + sdate + " where set_name like 'prod_sync_date'");
                        return "No records found";
                    }
                }
                else{
                    return "unsuccessful, error : " + responseCode;
                }
            }
            catch (IOException e){
                e.printStackTrace();
                return e.toString();
            }
            catch(Exception e){
                e.printStackTrace();
            }
            finally {
                urlConnection.disconnect();
            }

            // Builds the product list for the unit request. Fewer than 100 flagged products gives
            // a comma list such as "A1,B2,C3". 100 or more sends "-All-".
            Cursor cursor = db.rawQuery("select prod_code from products where NEED_UNIT_UPD <> 0 ", null);
            String prodsString;
            if(cursor.getCount() < 100) {
                prodsString = "";
                while (cursor.moveToNext()) {
                    if (prodsString.length() > 0)
                        prodsString = prodsString + "," + cursor.getString(0);
                    else prodsString = cursor.getString(0);

                }
            }
            else{
                prodsString="-All-";
            }
            cursor.close();
            // When no product is flagged, the unit request is skipped entirely.
            if(prodsString.toString().isEmpty()==false) {
                try {
                    jsonParam = new JSONObject();
                    jsonParam.put("comp_id", Integer.parseInt(ourCode));
                    jsonParam.put("pcodes", prodsString);
                    String urlStr = webUrl + "/cl_download_units.php";

                    url = new URL(urlStr);
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setReadTimeout(30000);
                    urlConnection.setConnectTimeout(30000);
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setDoOutput(true);
                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                    // A failure while preparing the unit request returns the exception text. The
                    // serial, sync date and prod_last_edit updates below are then skipped.
                    return e.toString();
                }
                try {
                    OutputStream os = urlConnection.getOutputStream();
                    OutputStreamWriter osw = new OutputStreamWriter(os, "UTF-8");
                    BufferedWriter bufferedWriter = new BufferedWriter(osw);
                    String urlEncoded = syncUtils.URLEncodedJson(jsonParam);
                    bufferedWriter.write(urlEncoded);
                    bufferedWriter.flush();
                    bufferedWriter.close();
                    os.close();
                    if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        publishProgress("Retrieving Units & Price data");
                        InputStream inputStream = urlConnection.getInputStream();
                        BufferedReader bfr = new BufferedReader(new InputStreamReader(inputStream));
                        StringBuilder builder = new StringBuilder();
                        String line;

                        while ((line = bfr.readLine()) != null) {
                            builder.append(line);
                        }

                        strContent = builder.toString();
                        if (strContent.isEmpty() == false) {
                            if (strContent.contains("|No Records|") == false) {
                                if (strContent.contains("|No Web Co ID|")) return strContent;
                                JSONArray jsonArray = new JSONArray(strContent);
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                                    String productCode = jsonObject.getString("prod_code");
                                    String unitId = jsonObject.getString("pc_unit_id");
                                    String del = jsonObject.getString("inactive");

                                    // tpr_todate is reduced to eight characters the same way as
                                    // add_time, for example "YYYY-MM-DD hh:mm:ss" to YYYYMMDD.
                                    String until_date = jsonObject.getString("tpr_todate").replace(" ", "").replace("-", "").replace(":", "").substring(0, 8);
                                    publishProgress("Processing :" + productCode);

                                    Boolean bNewEntry = false;
                                    String uomId = "";
                                    ContentValues values;
                                    // A unit row is keyed by product code and pc_unit_id. Active
                                    // rows are updated through their local _id, or inserted when
                                    // no match exists. Inactive rows are deleted.
                                    if (del.equals("0")) {
                                        cursor = db.rawQuery("Select _id from uom_prices where  prod_code like ? and pc_unit_id=?", new String[]{productCode, unitId});
                                        if (cursor.moveToFirst() == false) {
                                            bNewEntry = true;
                                        } else {
                                            uomId = cursor.getString(0);
                                        }
                                        cursor.close();
                                        values = new ContentValues();
                                        values.put("prod_code", productCode);
                                        values.put("UOM", jsonObject.getString("uom"));
                                        values.put("barcode", jsonObject.getString("barcode"));
                                        values.put("pack_qty", jsonObject.getString("pack_qty"));
                                        values.put("price1", jsonObject.getString("price1"));
                                        values.put("price2", jsonObject.getString("price2"));
                                        values.put("price3", jsonObject.getString("price3"));
                                        values.put("tpr_rate1", jsonObject.getString("tpr_rate1"));
                                        values.put("tpr_rate2", jsonObject.getString("tpr_rate2"));
                                        values.put("tpr_rate3", jsonObject.getString("tpr_rate3"));
                                        values.put("pc_unit_id", jsonObject.getString("pc_unit_id"));
                                        values.put("tpr_todate", until_date);
                                    }
                                    else{
                                        db.execSQL("delete from uom_prices where prod_code like ? and pc_unit_id=?", new Object[]{productCode, unitId});
                                        continue;
                                    }

                                    if (bNewEntry) {
                                        db.insert("uom_prices", null, values);
                                    } else {
                                        try {
                                            db.update("uom_prices", values, "_id = ?", new String[]{uomId});
                                        } catch (SQLiteException e) {
                                            Log.d("Update", "Error updating unit , code :" + productCode + " " + e.getMessage());
                                        }
                                    }
                                }
                                // Flags are cleared for all products only after the whole unit
                                // list has been applied. A failed request, a "|No Records|" reply
                                // or a parse error leaves them set, so the next sync asks again.
                                db.execSQL("update products set NEED_UNIT_UPD = 0");
                            }
                        }
                    }
                    urlConnection.disconnect();
                }
                catch (IOException | JSONException e){
                    e.printStackTrace();
                }
                catch(Exception e){
                    e.printStackTrace();
                }
            }

            // Serial rule as in the customer task. serialNo is the largest all-digit product code
            // seen or rowsAdded, whichever is higher, plus one, and the product_code serial is
            // only ever raised to it.
            serialNo = serialNo < rowsAdded ? rowsAdded : serialNo;
            serialNo++;
            syncUtils.nextSerialNo("product_code", true, dbHelper);
            db.execSQL("update serials set serial_no=" + serialNo + " where serial_name = 'product_code' and serial_no < " + serialNo + ";");
            String sdate = new SimpleDateFormat("yyyyMMdd").format(new Date());
            if (sdate != null) {
                db.execSQL("update settings set set_value=" + sdate + " where set_name like 'prod_sync_date'");
            }
            // Saves the largest edit_time processed, so the next run's last_edit asks only for
            // later changes.
            db.execSQL("update settings set set_value=" + lastEdit.toString() + " where set_name like 'prod_last_edit'");

            strContent = "Items added :" + rowsAdded + " updated:" + rowsUpdated;
            // Only a full download, which starts from "0", creates the category, brand and
            // unique_values key indexes.
            if (lastEditedTime.equals("0")) {
                db.execSQL("CREATE INDEX IF NOT EXISTS idx_prod_cat ON products(category)");
                db.execSQL("CREATE INDEX IF NOT EXISTS idx_prod_brand ON products(brand)");
                db.execSQL("CREATE INDEX IF NOT EXISTS idx_unique_valueskey ON unique_values(key_name)");
            }

            // drop category and brand values no longer used by any product
            if (rowsUpdated > 1 || vanStockUpdated) {
                db.execSQL("update unique_values set del_chk=0 ");
                cursor = db.rawQuery("select _id, key_name,key_value from unique_values", null);
                while (cursor.moveToNext()) {
                    String key_name = cursor.getString(1);
                    String key_value = cursor.getString(2);

                    if (key_name.equals("area") == false) {
                        try {
                            Cursor scursor = db.rawQuery("select ID from products where " + key_name + " like ? limit 1;", new String[]{key_value});
                            if (scursor.moveToFirst() == false) {
                                db.execSQL("update unique_values set del_chk=1 where _id=" + cursor.getString(0));
                            }
                            scursor.close();
                        } catch (Exception ex) {
                        }
                    }
                }
                db.execSQL("delete from unique_values where del_chk=1");
            }
            // prod_new_rows is created if missing, then set to the number of products inserted in
            // this run. A run with no inserts leaves the previous count.
            if (rowsAdded > 0) {
                dbHelper.getOrCreateSetting("prod_new_rows", "0", "New products added", "String", 453, 0);
                db.execSQL("update settings set set_value='" + rowsAdded + "' where set_name like 'prod_new_rows'");
            }
            if (db.isOpen()) {
                db.close();
            }
            return strContent;
        }

        @Override
        protected void onPostExecute(String retVal) {
            Toast.makeText(WebSyncActivity.this,retVal,Toast.LENGTH_LONG).show();
            errorMessage.setVisibility(View.VISIBLE);
            errorMessage.setText(retVal);
            progressDialog.dismiss();
            // Ensures photo.db has item_photos. When the table is empty, ITEM_PHOTO is cleared on
            // every product and a row with PROD_CODE "1" is inserted. That row keeps the table
            // non-empty, so the clearing happens only once. The photo service starts after every
            // product sync, whether it succeeded or failed.
            SQLiteDatabase photo_db = new PhotoDbHelper(WebSyncActivity.this, "photo.db").getWritableDatabase();
            photo_db.execSQL("Create table if not exists item_photos (PROD_CODE varchar(10) PRIMARY KEY,ITEMPHOTO BLOB)");
            Cursor photo_cursor = photo_db.rawQuery("select prod_code from item_photos limit 1 ", null);
            if (photo_cursor.moveToFirst() == false) {
                SQLiteDatabase temp_db =dbHelper.getWritableDatabase();
                temp_db.execSQL("update products set ITEM_PHOTO=null");
                temp_db.close();
                ContentValues values = new ContentValues();
                values.put("PROD_CODE", "1");
                photo_db.insert("ITEM_PHOTOS", null, values);
            }
            photo_cursor.close();
            photo_db.close();

            Intent intent = new Intent(WebSyncActivity.this, DownloadPhotoService.class);
            WebSyncActivity.this.startService(intent);


            // After a successful automatic product sync, a client type of "0" chains into
            // CustomerSyncTask, which closes the activity when it succeeds. Other automatic runs
            // close the activity here.
            if (retVal.contains("Items added")) {
                if (option.equals("AUTOPRD") && clientType.equals("0")) {//Salesman
                    new CustomerSyncTask().execute();
                } else if (option.equals("AUTOPRD") || option.equals("AUTOCUS")) {
                    finish();
                }
            }

            // The shared connection is closed unless the result mentions "not connected" in any
            // letter case. Any exception from close is ignored.
            try {
                if (retVal.toLowerCase().contains("not connected") == false) {
                    sqlConnection.close();
                }
            }
            catch(Exception e) {}

        }

        @Override
        protected void onProgressUpdate(final String... res) {
            progressDialog.setMessage(res[0]);
        }

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(WebSyncActivity.this, "","Connecting..., please wait");
            errorMessage.setText("");
            errorMessage.setVisibility(View.INVISIBLE);
        }

    }
    /**
     * Downloads stock issue documents for this counter. Each document becomes one Purchase header
     * with PURCHASE_SUB lines, and each line adds its quantity plus free quantity to the product's
     * van_stock. Every stored or already-present document is reported to the server with status 1
     * through postStockFlagUpdate.
     */
    private class StockIssueSyncTask extends AsyncTask<String,String,String> {
        int rowsAdded=0;

        @Override
        protected String doInBackground(String... strings) {
            if(!syncUtils.isOnline(WebSyncActivity.this)){
                return "Error : Please Check your internet connection";
            }

            SQLiteDatabase db = dbHelper.getWritableDatabase();
            long serialNo=Long.parseLong("0");

            JSONObject jsonParam= new JSONObject();
            JSONObject jsonObject;
            URL url=null;

            try {
                String ourCode=dbHelper.getOrCreateSetting("web_co_id", "0", " web_co_id", "String", 507, 0);
                if(ourCode.isEmpty() || ourCode.equals("0")) {
                    return "Invalid Web Co ID";
                }
                jsonParam.put("comp_id", Integer.parseInt(ourCode));

                // counter_code restricts the server reply to documents meant for this client.
                jsonParam.put("counter_code",counterCode);

                url = new URL(webUrl + "/cl_download_stockissue.php");
            }
            catch (MalformedURLException e) {
                e.printStackTrace();
                return e.toString();
            }
            catch (JSONException e) {
                e.printStackTrace();

            }
            HttpURLConnection urlConnection=null;

            try {
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setReadTimeout(30000);
                urlConnection.setConnectTimeout(30000);
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoOutput(true);
            }
            catch (IOException e) {
                e.printStackTrace();
                return e.toString();
            }
            try{
                OutputStream os=urlConnection.getOutputStream();
                OutputStreamWriter osw=new OutputStreamWriter(os,"UTF-8");
                BufferedWriter bufferedWriter=new BufferedWriter(osw);
                String urlEncoded= syncUtils.URLEncodedJson(jsonParam);

                bufferedWriter.write(urlEncoded);
                bufferedWriter.flush();
                bufferedWriter.close();
                os.close();
                int responseCode=urlConnection.getResponseCode();
                if(responseCode==HttpURLConnection.HTTP_OK){
                    publishProgress("Retrieving data");
                    InputStream inputStream=urlConnection.getInputStream();
                    BufferedReader bfr=new BufferedReader(new InputStreamReader(inputStream));
                    StringBuilder builder=new StringBuilder();
                    String line;

                    while((line=bfr.readLine()) != null){
                        builder.append(line);
                    }

                    String strContent =builder.toString();
                    if(strContent.isEmpty()==false && strContent.contains("|No Records|")==false) {
                        try {
                            JSONArray jsonArray = new JSONArray(strContent);
                            Long lastWebEntryNo=Long.parseLong("0");
                            Boolean isNewPurchase=true;
                            Long localEntryNo=Long.parseLong("0"),webNEntryNo;

                            // First pass over every line. If any prod_code has no local product,
                            // the task returns naming that code before anything is written, so a
                            // document is never half imported because a product is missing.
                            for(int i = 0; i < jsonArray.length(); i++){
                                jsonObject = jsonArray.getJSONObject(i);
                                String prod_code=jsonObject.getString("prod_code");

                                if (syncUtils.getProductId(prod_code,dbHelper)<= 0){
                                    return "Product not found on device,pls sync and try again : "+prod_code;
                                }
                            }

                            // Lines are grouped by entry_no in reply order. Lines numbered 7, 7, 8
                            // give a header for 7 with two lines and a header for 8 with one.
                            // isNewPurchase marks the first line of each group.
                            for(int i = 0; i < jsonArray.length(); i++){
                                jsonObject = jsonArray.getJSONObject(i);

                                webNEntryNo = Long.parseLong(jsonObject.getString("webentry_no"));
                                if (lastWebEntryNo != Long.parseLong(jsonObject.getString("entry_no"))) {
                                    isNewPurchase = true;
                                    lastWebEntryNo=Long.parseLong(jsonObject.getString("entry_no"));
                                }
                                if(isNewPurchase) {
                                    isNewPurchase=false;
                                    publishProgress("Processing :" + jsonObject.getString("voucher_no"));
                                    //Add new purchase reference for new voucherno
                                    Cursor cursor = db.rawQuery("Select _id from purchase where pc_entry_no=" + lastWebEntryNo, null);
                                    if (cursor != null) {
                                        if (cursor.moveToFirst()) {
                                            localEntryNo = cursor.getLong(0);
                                            cursor.close();
                                            postStockFlagUpdate("StockIssue", webNEntryNo, 1);
                                            isNewPurchase=true;
                                            continue;
                                        } else {
                                            cursor.close();
                                        }
                                    }
                                    ContentValues values = new ContentValues();
                                    values.put("BILL_NO", jsonObject.getString("voucher_no"));
                                    values.put("PURCH_DATE", jsonObject.getString("entry_date"));//purchase date
                                    values.put("BILL_DATE", jsonObject.getString("entry_date"));//bill date
                                    values.put("SUPP_ID", 0);
                                    values.put("PC_ENTRY_NO", lastWebEntryNo);
                                    values.put("SUPP_PHONE", "");
                                    values.put("SUPP_AREA", "");
                                    values.put("NOTES", jsonObject.getString("notes"));
                                    values.put("DISC_AMT", 0);
                                    values.put("TAX_AMT", jsonObject.getString("tax_amt"));
                                    values.put("SGST_AMT", 0);
                                    values.put("CGST_AMT", 0);
                                    values.put("IGST_AMT", 0);
                                    values.put("FREIGHT", 0);
                                    values.put("AMOUNT", jsonObject.getString("amount"));
                                    values.put("PURCH_MODE", 0);
                                    values.put("WEB_ENTRY_NO", webNEntryNo);
                                    values.put("REF_NO", jsonObject.getString("ref_no"));
                                    // The new row id links the lines that follow. The status-1
                                    // acknowledgement is sent right after the header insert,
                                    // before the lines are stored, and rowsAdded counts documents
                                    // rather than lines.
                                    localEntryNo = db.insert("Purchase", null, values);
                                    postStockFlagUpdate("StockIssue", webNEntryNo, 1);
                                    rowsAdded++;
                                }
                                String Prod_code=jsonObject.getString("prod_code");
                                // The product id lookup already succeeded in the first pass, so
                                // prodId is positive here.
                                Integer prodId=syncUtils.getProductId(Prod_code,dbHelper);
                                ContentValues values = new ContentValues();
                                values.put("PURCH_ID", localEntryNo);
                                values.put("prod_id", prodId);
                                values.put("SL_No", jsonObject.getString("sl_no"));
                                values.put("UOM", jsonObject.getString("unit"));
                                values.put("COST", jsonObject.getString("rate"));
                                values.put("RATE", jsonObject.getString("rate"));
                                values.put("PRICE", jsonObject.getString("rate"));
                                values.put("QTY", jsonObject.getString("quantity"));
                                values.put("FOC", jsonObject.getString("foc_qty"));
                                values.put("TAX_RATE", jsonObject.getString("tax_rate"));
                                // If a line insert throws, the header and any lines already stored
                                // for it are deleted, the server is told status 0, the database is
                                // closed and the error is returned. Documents completed earlier in
                                // the same reply remain stored.
                                try {
                                    db.insert("PURCHASE_SUB", null, values);
                                } catch (SQLiteException e) {
                                    db.execSQL("delete from PURCHASE where _id=" + localEntryNo);
                                    db.execSQL("delete from PURCHASE_SUB where purch_id=" + localEntryNo);
                                    postStockFlagUpdate("StockIssue", webNEntryNo, 0);
                                    if (db.isOpen()) {
                                        db.close();
                                    }
                                    strContent="Error: details update,"+e.getMessage();
                                    return strContent;
                                }
                                // Quantities are bound as parameters and added to the current van
                                // stock. For example, van_stock 10 with quantity 5 and foc 1
                                // becomes 16. van_price takes the line's rate.
                                db.execSQL("update products set van_price=?, van_stock=van_stock+?+? where ID =" + prodId,
                                        new Object[]{jsonObject.getString("rate"), jsonObject.getString("quantity"), jsonObject.getString("foc_qty")});
                            }
                        }
                        catch (JSONException e) {
                            // A parse error returns the reply plus the error. Lines and headers
                            // stored before the error remain in the database.
                            strContent=strContent+"\n"+e.toString();
                            return strContent;
                        }
                    }
                    else
                        return "No new records found";
                }
                else{
                    return "unsuccessful, error : " + responseCode;
                }
            }
            catch (IOException e){
                e.printStackTrace();
                return e.toString();
            }
            catch(Exception e){
                e.printStackTrace();
            }
            finally {
                urlConnection.disconnect();
            }

            if (db.isOpen()) {
                db.close();
            }
            // rowsAdded counts new documents only. Skipped duplicates are not counted.
            return "Rows added :"+rowsAdded;
        }

        @Override
        protected void onPostExecute(String retVal) {
            // Unlike the customer and product tasks, stock tasks never close the activity. The
            // result stays on screen.
            Toast.makeText(WebSyncActivity.this,retVal,Toast.LENGTH_LONG).show();
            errorMessage.setVisibility(View.VISIBLE);
            errorMessage.setText(retVal);
            progressDialog.dismiss();

        }

        @Override
        protected void onProgressUpdate(final String... res) {
            progressDialog.setMessage(res[0]);
        }

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(WebSyncActivity.this, "","Connecting..., please wait");
            errorMessage.setText("");
            errorMessage.setVisibility(View.INVISIBLE);
        }

    }
    /**
     * Mirror of StockIssueSyncTask for stock returns. It writes Purchase_ret headers and
     * PURCHASE_RET_SUB lines, subtracts quantity and free quantity from van_stock, sends
     * "StockReturn" acknowledgements, and uses "failed" instead of "unsuccessful" in its status
     * message.
     */
    private class StockReturnSyncTask extends AsyncTask<String,String,String> {
    int rowsAdded=0;

    @Override
    protected String doInBackground(String... strings) {
        if(!syncUtils.isOnline(WebSyncActivity.this)){
            return "Error : Please Check your internet connection";
        }

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long serialNo=Long.parseLong("0");

        JSONObject jsonParam= new JSONObject();
        JSONObject jsonObject;
        URL url = null;

        try {
            String ourCode=dbHelper.getOrCreateSetting("web_co_id", "0", " web_co_id", "String", 507, 0);
            if(ourCode.isEmpty() || ourCode.equals("0")) {
                return "Invalid Web Co ID";
            }
            jsonParam.put("comp_id", Integer.parseInt(ourCode));

            jsonParam.put("counter_code",counterCode);

            url = new URL(webUrl + "/cl_download_stockreturn.php");
        }
        catch (MalformedURLException e) {
            e.printStackTrace();
            return e.toString();
        }
        catch (JSONException e) {
            e.printStackTrace();

        }
        HttpURLConnection urlConnection=null;

        try {
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setReadTimeout(30000);
            urlConnection.setConnectTimeout(30000);
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);
        }
        catch (IOException e) {
            e.printStackTrace();
            return e.toString();
        }
        try{
            OutputStream os=urlConnection.getOutputStream();
            OutputStreamWriter osw=new OutputStreamWriter(os,"UTF-8");
            BufferedWriter bufferedWriter=new BufferedWriter(osw);
            String urlEncoded= syncUtils.URLEncodedJson(jsonParam);

            bufferedWriter.write(urlEncoded);
            bufferedWriter.flush();
            bufferedWriter.close();
            os.close();
            int responseCode=urlConnection.getResponseCode();
            if(responseCode==HttpURLConnection.HTTP_OK){
                publishProgress("Retrieving data");
                InputStream inputStream=urlConnection.getInputStream();
                BufferedReader bfr=new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder builder=new StringBuilder();
                String line;

                while((line=bfr.readLine()) != null){
                    builder.append(line);
                }

                String strContent =builder.toString();
                if(strContent.isEmpty()==false && strContent.contains("|No Records|")==false) {
                    try {
                        JSONArray jsonArray = new JSONArray(strContent);
                        Long lastWebEntryNo=Long.parseLong("0");
                        Boolean isNewPurchase=true;
                        Long localEntryNo=Long.parseLong("0"),webNEntryNo;

                        for(int i = 0; i < jsonArray.length(); i++){
                            jsonObject = jsonArray.getJSONObject(i);
                            String prod_code=jsonObject.getString("prod_code");

                            // Same pre-check as the stock issue task. A single unknown product
                            // code aborts the download before any return is written.
                            if (syncUtils.getProductId(prod_code,dbHelper)<= 0){
                                return "Product not found on device,pls sync and try again : "+prod_code;
                            }
                        }

                        for(int i = 0; i < jsonArray.length(); i++){
                            jsonObject = jsonArray.getJSONObject(i);

                            webNEntryNo = Long.parseLong(jsonObject.getString("webentry_no"));
                            if (lastWebEntryNo != Long.parseLong(jsonObject.getString("entry_no"))) {
                                isNewPurchase = true;
                                lastWebEntryNo=Long.parseLong(jsonObject.getString("entry_no"));
                            }
                            if(isNewPurchase) {
                                isNewPurchase=false;
                                publishProgress("Processing :" + jsonObject.getString("voucher_no"));
                                //Add new purchase reference for new voucherno
                                Cursor cursor = db.rawQuery("Select _id from purchase_ret where pc_entry_no=" + lastWebEntryNo, null);
                                if (cursor != null) {
                                    if (cursor.moveToFirst()) {
                                        localEntryNo = cursor.getLong(0);
                                        cursor.close();
                                        postStockFlagUpdate("StockReturn", webNEntryNo, 1);
                                        isNewPurchase=true;
                                        continue;
                                    } else {
                                        cursor.close();
                                    }
                                }
                                ContentValues values = new ContentValues();
                                values.put("BILL_NO", jsonObject.getString("voucher_no"));
                                values.put("PURCH_DATE", jsonObject.getString("entry_date"));//purchase date
                                values.put("BILL_DATE", jsonObject.getString("entry_date"));//bill date
                                values.put("SUPP_ID", 0);
                                values.put("PC_ENTRY_NO", lastWebEntryNo);
                                values.put("SUPP_PHONE", "");
                                values.put("SUPP_AREA", "");
                                values.put("NOTES", jsonObject.getString("notes"));
                                values.put("DISC_AMT", 0);
                                values.put("TAX_AMT", jsonObject.getString("tax_amt"));
                                values.put("SGST_AMT", 0);
                                values.put("CGST_AMT", 0);
                                values.put("IGST_AMT", 0);
                                values.put("FREIGHT", 0);
                                values.put("AMOUNT", jsonObject.getString("amount"));
                                values.put("PURCH_MODE", 0);
                                values.put("WEB_ENTRY_NO", webNEntryNo);
                                values.put("REF_NO", jsonObject.getString("ref_no"));
                                // The acknowledgement follows the header insert immediately. A
                                // later line failure sends status 0 for the same web entry.
                                localEntryNo = db.insert("Purchase_ret", null, values);
                                postStockFlagUpdate("StockReturn", webNEntryNo, 1);

                                rowsAdded++;
                            }
                            String Prod_code=jsonObject.getString("prod_code");
                            Integer prodId=syncUtils.getProductId(Prod_code,dbHelper);
                            ContentValues values = new ContentValues();
                            values.put("PURCH_ID", localEntryNo);
                            values.put("prod_id", prodId);
                            values.put("SL_No", jsonObject.getString("sl_no"));
                            values.put("UOM", jsonObject.getString("unit"));
                            values.put("COST", jsonObject.getString("rate"));
                            values.put("RATE", jsonObject.getString("rate"));
                            values.put("PRICE", jsonObject.getString("rate"));
                            values.put("QTY", jsonObject.getString("quantity"));
                            values.put("FOC", jsonObject.getString("foc_qty"));
                            values.put("TAX_RATE", jsonObject.getString("tax_rate"));
                            try {
                                db.insert("PURCHASE_RET_SUB", null, values);
                            } catch (SQLiteException e) {
                                // Rollback on a failed line insert removes only this return's
                                // header and lines, sends status 0 and closes the database before
                                // returning the error.
                                db.execSQL("delete from PURCHASE_RET where _id=" + localEntryNo);
                                db.execSQL("delete from PURCHASE_RET_SUB where purch_id=" + localEntryNo);
                                postStockFlagUpdate("StockReturn", webNEntryNo, 0);
                                if (db.isOpen()) {
                                    db.close();
                                }
                                strContent="Error: details update,"+e.getMessage();
                                return strContent;
                            }
                            // Subtracts both quantities from van_stock. For example, 16 with
                            // quantity 5 and foc 1 becomes 10. van_price is left unchanged on
                            // returns.
                            db.execSQL("update products set van_stock=van_stock-?-? where ID =" + prodId,
                                    new Object[]{jsonObject.getString("quantity"), jsonObject.getString("foc_qty")});
                        }
                    }
                    catch (JSONException e) {
                        strContent=strContent+"\n"+e.toString();
                        return strContent;
                    }
                }
                else
                    return "No new records found";
            }
            else{
                return "failed, error : " + responseCode;
            }
        }
        catch (IOException e){
            e.printStackTrace();
            return e.toString();
        }
        catch(Exception e){
            e.printStackTrace();
        }
        finally {
            urlConnection.disconnect();
        }

        if (db.isOpen()) {
            db.close();
        }
        return "Rows added :"+rowsAdded;
    }

    @Override
    protected void onPostExecute(String retVal) {
        Toast.makeText(WebSyncActivity.this,retVal,Toast.LENGTH_LONG).show();
        errorMessage.setVisibility(View.VISIBLE);
        errorMessage.setText(retVal);
        progressDialog.dismiss();

    }

    @Override
    protected void onProgressUpdate(final String... res) {
        progressDialog.setMessage(res[0]);
    }

    @Override
    protected void onPreExecute() {
        progressDialog = ProgressDialog.show(WebSyncActivity.this, "","Connecting..., please wait");
        errorMessage.setText("");
        errorMessage.setVisibility(View.INVISIBLE);
    }

}

    /**
     * Loads web_url and web_CoCode, creating them empty if missing, and only warns with a toast
     * when either is empty. Each feature flag is true only when its stored text is exactly "True",
     * so any other text, including "true", disables that feature.
     */
    private void loadSyncSettings(){

        webUrl=dbHelper.getOrCreateSetting("web_url","","url for web sync","String",453,0);
        companyCode=dbHelper.getOrCreateSetting("web_CoCode","","Company Web Code","String",454,0);
        if (((webUrl.isEmpty()) || (companyCode.isEmpty()))) {
            Toast.makeText(getApplicationContext(), "set url / WebCode in sync settings", Toast.LENGTH_LONG).show();
        }
        String imei=syncUtils.getImei(this.getApplicationContext());
        String data=syncUtils.getAndroidId(this.getApplicationContext());
        String data2=syncUtils.getInstallId(this.getApplicationContext());
        // appId combines the IMEI, Android id and install id through generateInstallKey. It is
        // rebuilt on every call, including from onResume.
        appId=syncUtils.generateInstallKey(imei,data,data2);

        salesEnabled=dbHelper.getOrCreateSetting("isSales","False","Sales Bill Creation","Boolean",508,0).equals("True");
        orderEnabled=dbHelper.getOrCreateSetting("isSO","False","Order Creation","Boolean",508,0).equals("True");
        receiptEnabled=dbHelper.getOrCreateSetting("isRec","False","Receipts Entry","Boolean",508,0).equals("True");
        salesReturnEnabled=dbHelper.getOrCreateSetting("isSRet","False","Rturns Entry","Boolean",509,0).equals("True");
        quoteEnabled=dbHelper.getOrCreateSetting("isQuote","False","Quotation","Boolean",511,0).equals("True");

    }

    /**
     * Sets up the screen in a fixed order: database helper and client settings first, then the
     * option from the intent, then loadSyncSettings, then any automatic task, then the buttons and
     * their visibility rules. The tasks read fields set earlier in this order.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_sync);

        Toolbar sync_toolbar = findViewById(R.id.toolbar);

        // The database name comes from getFinYearDbName, so each financial year's database is
        // synced separately.
        dbHelper = new SmartLinkDatabaseHelper(this,syncUtils.getFinYearDbName(this));
        counterCode=dbHelper.getOrCreateSetting("client_codew","","Client tvpcode on w. server","String",502,0);
        clientType=dbHelper.getOrCreateSetting("client_type","1","Client type(0=Salesman,1=Customer)","String",501,0);
        priceLevel=dbHelper.getOrCreateSetting("price_level","1","Price Level","String",506,0);
        errorMessage = (TextView) findViewById(R.id.tverrormess);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            option = extras.getString("Option","");
        }


        // "DOWN" hides upload buttons and "UP" hides download buttons. Any other option leaves
        // both groups enabled, subject to the rules below.
        if (option.equals("DOWN")){
            downloadEnabled=true;
            uploadEnabled=false;
            sync_toolbar.setTitle("Download");
        }
        else  if (option.equals("UP")) {
            downloadEnabled = false;
            uploadEnabled = true;
            sync_toolbar.setTitle("Upload");
        }

        setSupportActionBar(sync_toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The tasks read the web URL and app id that loadSyncSettings sets, so it runs first.
        loadSyncSettings();
        // "AUTOPRD" starts a product sync, and "AUTOCUS" starts a customer sync unless the client
        // type is "2". With "AUTOCUS" and type "2" nothing runs and the screen stays open.
        if (option.equals("AUTOPRD")) {
            new ProductSyncTask().execute();
        } else if (option.equals("AUTOCUS")) {
            if (clientType.equals("2")==false) {
                new CustomerSyncTask().execute();
            }
        }
        // A login day of 0 restricts access, and onOptionsItemSelected then refuses to open
        // settings.
        if (syncUtils.getLoginDay(WebSyncActivity.this)==0){
            isRestricted=true;
        }
        else{
            isRestricted=false;
        }
        // finish only schedules closing. The rest of onCreate still runs, so the buttons below are
        // still set up when there are no extras.
        if (extras == null) finish();

        Button DownProdsbtn = (Button) findViewById(R.id.btnproductsync);
        DownProdsbtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Resetting prod_last_edit to '0' forces a full product download, which also
                // creates the first-run indexes.
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                db.execSQL("update settings set set_value='0' where set_name like 'prod_last_edit'");
                db.close();
                new ProductSyncTask().execute();
            }
        });

        Button DownCustomersbtn = (Button) findViewById(R.id.btnCustomerSync);
        DownCustomersbtn.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // Resetting cust_last_edit to '0' forces a full customer download.
            db.execSQL("update settings set set_value='0' where set_name like 'cust_last_edit'");
            db.close();
            new CustomerSyncTask().execute();
            }
        });

        //down disable
        if (downloadEnabled == false) {
            DownProdsbtn.setVisibility(View.GONE);
            DownCustomersbtn.setVisibility(View.GONE);

        }
        // Client type "1" never sees the customer download button, even when downloads are
        // enabled.
        if (clientType.equals("1")) {
            DownCustomersbtn.setVisibility(View.GONE);
        }

        Button UpOrderbtn = (Button) findViewById(R.id.btnSOsync);
        Button downStockRecbtn = (Button) findViewById(R.id.btndnsyncstockrec);
        Button downStockRetbtn = (Button) findViewById(R.id.btndnsyncstockret);
        // With sales enabled, the order upload is hidden and both stock download buttons stay
        // visible. Without sales, the stock buttons are hidden.
        if(salesEnabled){
            UpOrderbtn.setVisibility(View.GONE);
        }
        else {
            downStockRecbtn.setVisibility(View.GONE);
            downStockRetbtn.setVisibility(View.GONE);
        }
        downStockRecbtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new StockIssueSyncTask().execute();
            }
        });

        downStockRetbtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new StockReturnSyncTask().execute();
            }
        });

        UpOrderbtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent photoScr= new Intent(getApplicationContext(),WebUpSynch.class);
                // Each upload button opens WebUpSynch with a query for rows whose IS_SYNCHED is 0
                // or null and a Doc_Name that names the document type.
                photoScr.putExtra("Query","Select * from SALEORDER where IS_SYNCHED=0 or IS_SYNCHED isnull ");
                photoScr.putExtra("Doc_Name", "Order");
                startActivity(photoScr);
            }
        });

        // The stock download buttons are tied to upload being enabled, so the "DOWN" option also
        // hides them.
        if (uploadEnabled == false) {
            downStockRecbtn.setVisibility(View.GONE);
            downStockRetbtn.setVisibility(View.GONE);
        }
        Button UpSalesbtn = (Button) findViewById(R.id.btnSalesync);
        UpSalesbtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent photoScr= new Intent(getApplicationContext(),WebUpSynch.class);
                photoScr.putExtra("Query","Select * from SALES where IS_SYNCHED=0 or IS_SYNCHED isnull ");
                photoScr.putExtra("Doc_Name","Sale");
                startActivity(photoScr);
            }
        });

        // Client type "2" makes the sales upload INVISIBLE, which keeps its layout space, rather
        // than GONE.
        if (clientType.equals("2")) {
            UpSalesbtn.setVisibility(View.INVISIBLE);
        }

        Button UpSalesRbtn = (Button) findViewById(R.id.btnSRsync);
        UpSalesRbtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent photoScr= new Intent(getApplicationContext(),WebUpSynch.class);
                photoScr.putExtra("Query","Select * from SALES_RET where IS_SYNCHED=0 or IS_SYNCHED isnull ");
                photoScr.putExtra("Doc_Name","SaleRet");
                startActivity(photoScr);
            }
        });
        if (clientType.equals("2")) {
            UpSalesRbtn.setVisibility(View.INVISIBLE);
        }

        Button UpRecbtn = (Button) findViewById(R.id.btnRecsync);
        UpRecbtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent photoScr= new Intent(getApplicationContext(),WebUpSynch.class);
                photoScr.putExtra("Query","Select * from receipt_payment where  VCHR_TYPE like 'REC' and (IS_SYNCHED=0 or IS_SYNCHED isnull) ");
                photoScr.putExtra("Doc_Name","Rec");
                startActivity(photoScr);
            }
        });
        if (clientType.equals("2")) {
            UpRecbtn.setVisibility(View.INVISIBLE);
        }


        Button UpQuotebtn = (Button) findViewById(R.id.btnQuoteSynch);
        UpQuotebtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent photoScr= new Intent(getApplicationContext(),WebUpSynch.class);
                photoScr.putExtra("Query","Select * from Quotation where IS_SYNCHED=0 or IS_SYNCHED isnull ");
                photoScr.putExtra("Doc_Name","Quote");
                startActivity(photoScr);
            }
        });

        // With uploads disabled, every upload button is removed from the layout regardless of the
        // feature flags.
        if (uploadEnabled==false){
            UpOrderbtn.setVisibility(View.GONE);
            UpSalesbtn.setVisibility(View.GONE);
            UpRecbtn.setVisibility(View.GONE);
            UpSalesRbtn.setVisibility(View.GONE);
            UpSalesRbtn.setVisibility(View.GONE);
            UpQuotebtn.setVisibility(View.GONE);
        }
        //Order & Sales visibility
        if(orderEnabled==false)
            UpOrderbtn.setVisibility(View.GONE);
        if(salesEnabled==false)
            UpSalesbtn.setVisibility(View.GONE);
        if(receiptEnabled==false)
            UpRecbtn.setVisibility(View.GONE);
        if(salesReturnEnabled==false)
            UpSalesRbtn.setVisibility(View.GONE);
        if(salesReturnEnabled==false)
            UpSalesRbtn.setVisibility(View.GONE);
        if(quoteEnabled==false)
            UpQuotebtn.setVisibility(View.GONE);

        // quotation upload is always hidden
        UpQuotebtn.setVisibility(View.GONE);

    }

    /**
     * Returns true without inflating any menu resource.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
    /**
     * Settings opens SettingsActivity with Option "WEB" only when the user is not restricted.
     * Otherwise a toast refuses access.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            Intent act= new Intent(getApplicationContext(),SettingsActivity.class);
            act.putExtra("Option","WEB");
            if (isRestricted== false) {
                startActivity(act);
            } else{
                Toast.makeText(WebSyncActivity.this, "No access for user", Toast.LENGTH_LONG).show();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Re-reads the client code, client type and sync settings each time the screen returns, so
     * changes made in SettingsActivity apply to the next task started here.
     */
    @Override
    protected void onResume() {
        super.onResume();
        counterCode=dbHelper.getOrCreateSetting("client_codew","","Client tvpcode on w. server","String",502,0);
        clientType=dbHelper.getOrCreateSetting("client_type","1","Client type(0=Salesman,1=Customer)","String",501,0);
        loadSyncSettings();
    }
}
