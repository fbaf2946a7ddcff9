/*
 * Shows the locally stored client requests as a newest-first list and keeps that table in step
 * with a web server. On each resume the activity reads its sync settings, builds an install key
 * from device identifiers, starts a background download and draws the list from Client_Requests.
 * When the download finishes, the list is redrawn with the merged server rows. The inner adapter
 * and the download task both use the activity's dbHelper, appId, webUrl and list views, so
 * onCreate and loadSettings must run before either of them. Tapping a row opens a detail screen;
 * the action button opens a new-request screen.
 */
package com.tornera.smartlink;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestHome extends AppCompatActivity {
    /**
     * Built in onCreate against the database name returned by getFinYearDbName, and closed in
     * onDestroy; the list query and the download task share it.
     */
    SmartLinkDatabaseHelper dbHelper;
    String webUrl;
    ProgressBar progressBar;
    TextView errorText;
    /**
     * The cursor the adapter currently shows; loadRequests replaces it each time and onDestroy
     * closes it.
     */
    Cursor requestCursor;
    ListView listView;
    /**
     * Created while requestCursor is still null, so the adapter starts empty and only gets rows
     * through changeCursor in loadRequests.
     */
    RequestListAdapter adapter = new RequestListAdapter(RequestHome.this, requestCursor);
    /**
     * Filled by loadSettings, where it is only checked for emptiness.
     */
    String webCode = "";
    Boolean defaultTrue = true;
    SmartLinkHelper appUtils = new SmartLinkHelper();
    /**
     * Install key set in loadSettings; sent to the server as AppID and passed to the detail
     * screen.
     */
    String appId;
    /**
     * Set by onBackPressed and cleared by the download task before it checks it.
     */
    Boolean exitPending = false;

    /**
     * Reruns the full query on every call rather than refreshing in place, and keeps the user's
     * scroll position across the refresh. It touches views, so it runs only on the UI thread: from
     * onResume and from the task's onPostExecute.
     */
    private void loadRequests() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
        Date date = new Date();
        String currentDate = dateFormat.format(date);
        String sql = "select * from Client_Requests order by _id desc ";
        requestCursor = db.rawQuery(sql, null);

        // Captures the first visible item and its pixel offset before the adapter is reset. For
        // example, if item 5 is at the top and scrolled 20 px past it, index is 5 and top is -20,
        // and setSelectionFromTop(5, -20) later restores the same view. With an empty list there
        // is no child 0, so the offset falls back to 0.
        int index = listView.getFirstVisiblePosition();
        View v = listView.getChildAt(0);
        int top = (v == null) ? 0 : v.getTop();

        // changeCursor closes the previously held cursor, so only the newest query stays open.
        adapter.changeCursor(requestCursor);
        // Setting the adapter again resets the scroll position, which is why it is saved before
        // this line and restored after it.
        listView.setAdapter(adapter);

        listView.setSelectionFromTop(index, top);
    }
    /**
     * Reads the server URL and company web code, creating empty settings if they are absent. A
     * toast warns when either one is empty, but loading goes on, and the download task later
     * builds its endpoint from webUrl as it stands.
     */
    private void loadSettings(){
        webUrl = dbHelper.getOrCreateSetting("web_url", "", "url for web sync", "String", 453, 0);
        webCode = dbHelper.getOrCreateSetting("web_CoCode", "", "Company Web Code", "String", 454, 0);
        if ((webUrl.isEmpty()) || (webCode.isEmpty())) {
            Toast.makeText(getApplicationContext(), "set url / WebCode in sync settings", Toast.LENGTH_LONG).show();
        }

        // The three identifiers are combined by generateInstallKey; the result is stored in appId
        // for the server request and the detail screen.
        String imei = appUtils.getImei(getApplicationContext());
        String androidId = appUtils.getAndroidId(getApplicationContext());
        String installId = appUtils.getInstallId(getApplicationContext());
        appId = appUtils.generateInstallKey(imei, androidId, installId);
    }
    /**
     * A press while exitPending is already set calls finish; otherwise the flag is set after the
     * default handling runs.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (exitPending) {
            finish();
        } else {
            exitPending = true;
        }
    }

    /**
     * The list cursor is closed before the helper, and closing the helper also closes the database
     * the download task writes to.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (requestCursor != null) requestCursor.close();
        dbHelper.close();
    }


    /**
     * Builds dbHelper before onResume runs, because loadSettings and loadRequests both depend on
     * it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request_home);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        dbHelper = new SmartLinkDatabaseHelper(this, appUtils.getFinYearDbName(this));

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent myIntent = new Intent(getApplicationContext(), RequestActivity.class);
                startActivity(myIntent);
            }
        });

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        progressBar = (ProgressBar) findViewById(R.id.progressBar2);
        errorText = (TextView) findViewById(R.id.tverror);
        errorText.setText("");
        listView = findViewById(R.id.RViewReq);
        listView.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(
                            AdapterView<?> parent,
                            View view,
                            int position,
                            long id) {

                        // The request id is read back from the row's TextView, so it is the text
                        // bindView set from REQUEST_ID.
                        TextView tvReqno = view.findViewById(R.id.tvDocID);

                        String ReqID = tvReqno.getText().toString();

                        Intent intent = new Intent(getApplicationContext(), Requestview.class);
                        intent.putExtra("ReqID", ReqID);
                        // Holds the key computed by the most recent loadSettings, which onResume
                        // runs before the user can tap a row.
                        intent.putExtra("AppID", appId);
                        startActivity(intent);

                    }
                }
        );

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_prodmain, menu);
        return true;
    }

    /**
     * The sync item creates a new task each time, because an AsyncTask instance can be executed
     * only once. Every item then still goes on to the superclass handler.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_synch:
                RequestDownloadTask d1 = new RequestDownloadTask();
                d1.execute();
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Inflates reqlist rows in newView and fills them in bindView from the current row of the
     * request cursor. This includes mapping the numeric status to a label, colour and icon.
     */
    private class RequestListAdapter extends CursorAdapter {
        SmartLinkHelper utils = new SmartLinkHelper();

        public void bindView(View view, Context context, Cursor cursor) {

            TextView tvReqID = (TextView) view.findViewById(R.id.tvDocID);
            TextView tvReqDesc = (TextView) view.findViewById(R.id.tvNotes);
            TextView tvReqType = (TextView) view.findViewById(R.id.tvReqType);
            TextView tvReqTime = (TextView) view.findViewById(R.id.tvReqTime);
            TextView tvReqstatus = (TextView) view.findViewById(R.id.tvstatus);
            TextView tvRepMes = (TextView) view.findViewById(R.id.tvreplymess);

            ImageView imgStatus = (ImageView) view.findViewById(R.id.imgStatus);

            tvReqID.setText(cursor.getString(cursor.getColumnIndexOrThrow("REQUEST_ID")));
            tvReqTime.setText(cursor.getString(cursor.getColumnIndexOrThrow("REQUEST_TIME")));
            tvReqType.setText(cursor.getString(cursor.getColumnIndexOrThrow("REQUEST_TYPE")));
            // Status mapping: 0 shows Submitted in blue, 1 shows Ready in green, 2 shows Rejected
            // in red, and any other value shows "?" in cyan. Each icon is looked up by drawable
            // name at run time.
            Integer status=cursor.getInt(cursor.getColumnIndexOrThrow("REQ_STATUS"));
            tvRepMes.setText(cursor.getString(cursor.getColumnIndexOrThrow("REPLY_MESSAGE")));

            String  cust_code= requestCursor.getString(requestCursor.getColumnIndex("CUST_CODE"));
            // The customer name is looked up from its code through the helper's database and shown
            // on the first line, above the notes.
            String cust_name = appUtils.getAccountNameByCode(cust_code, dbHelper);
            tvReqDesc.setText(cust_name + "\n" + cursor.getString(cursor.getColumnIndexOrThrow("NOTES")));

            if (status==0){
                tvReqstatus.setText("Submitted");
                imgStatus.setImageResource(getResources().getIdentifier("ic_action_pending", "drawable", getPackageName()));
                tvReqstatus.setTextColor(Color.BLUE);
            }
            else if (status==1){
                imgStatus.setImageResource(getResources().getIdentifier("ic_action_ready", "drawable", getPackageName()));
                tvReqstatus.setTextColor(Color.GREEN);
                tvReqstatus.setText("Ready");
            }
            else if (status==2){
                imgStatus.setImageResource(getResources().getIdentifier("ic_action_reject", "drawable", getPackageName()));
                tvReqstatus.setText("Rejected");
                tvReqstatus.setTextColor(Color.RED);
            }
            else {
                imgStatus.setImageResource(getResources().getIdentifier("ic_action_unknown", "drawable", getPackageName()));
                tvReqstatus.setText("?");
                tvReqstatus.setTextColor(Color.CYAN);
            }


        }

        /**
         * Inflates without attaching to the parent; CursorAdapter reuses these views and calls
         * bindView to fill them.
         */
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(context);
            View v = inflater.inflate(R.layout.reqlist, parent, false);
            return v;
        }

        /**
         * Flags of 0 turn off automatic requery, so the list changes only when loadRequests swaps
         * the cursor.
         */
        private RequestListAdapter(android.content.Context context, Cursor cursor) {
            super(context, cursor, 0);
        }
    }

    /**
     * loadSettings runs first because the task reads webUrl and appId. The local rows are drawn
     * right away while the download is still running, and onPostExecute draws them again
     * afterwards.
     */
    @Override
    protected void onResume() {
        super.onResume();
        loadSettings();
        RequestDownloadTask downloadTask = new RequestDownloadTask();
        downloadTask.execute();
        loadRequests();

    }


    /**
     * Posts the client code, install key and company id to the server and merges the returned JSON
     * array into Client_Requests. Local rows that the server no longer returns are then deleted.
     * doInBackground returns a status message, which onPostExecute shows in errorText.
     */
    private class RequestDownloadTask extends AsyncTask<String, String, String> {

        /**
         * Counts inserted rows only; rows that already existed and were updated are not counted.
         */
        int rowsAdded = 0;

        @Override
        protected void onPreExecute() {
            errorText.setText("Checking");
            progressBar.setVisibility(View.VISIBLE);
        }

        /**
         * Only calls the superclass, so the messages passed to publishProgress are not shown
         * anywhere.
         */
        @Override
        protected void onProgressUpdate(String... progress) {
            super.onProgressUpdate(progress);
        }

        /**
         * Runs on the UI thread with the message from doInBackground, then redraws the list from
         * the table.
         */
        @Override
        protected void onPostExecute(String result) {
            errorText.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
            errorText.setText(result);
            loadRequests();
        }

        @Override
        protected String doInBackground(String... params) {

            int index = 0;
            // When offline, the method returns an error message without opening the database or
            // the network.
            if (appUtils.isOnline(RequestHome.this)) {
                String responseString = "";
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                exitPending = false;
                Long excptime = Long.parseLong("0");
                Cursor tempCursor = null;
                Integer count = 0;

                if (exitPending) return "User aborted";

                // The company id defaults to "0"; an empty or "0" value stops the sync before any
                // request is made.
                String coid = dbHelper.getOrCreateSetting("web_co_id", "0", " web_co_id", "String", 507, 0);
                if ((coid.isEmpty()) || (coid.equals("0"))) return "Invalid Web Co ID";

                String vendorCode = dbHelper.getOrCreateSetting("client_codew", "", "Client tvpcode on w. server", "String", 502, 0);
                // Request body: the client code, install key, a ReqID of 0 and the company id.
                JSONObject jsonParam = new JSONObject();
                URL url = null;
                try {
                    jsonParam.put("clientcode", vendorCode);
                    jsonParam.put("AppID", appId);
                    jsonParam.put("ReqID", 0);
                    jsonParam.put("comp_id", coid);
                    url = new URL(webUrl + "/cl_download_requests.php");
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    return e.toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                HttpURLConnection httpConn = null;
                try {
                    httpConn = (HttpURLConnection) url.openConnection();
                    // Gives up after 10 s when connecting or 15 s when waiting for data; the
                    // resulting IOException is returned as the message.
                    httpConn.setReadTimeout(15000);
                    httpConn.setConnectTimeout(10000);
                    httpConn.setRequestMethod("POST");
                    httpConn.setDoOutput(true);
                    httpConn.setDoInput(true);
                } catch (IOException e) {
                    e.printStackTrace();
                    return e.toString();
                }

                try {
                    OutputStream os = httpConn.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(
                            new OutputStreamWriter(os, "UTF-8"));
                    // The JSON is converted by URLEncodedJson and written as the POST body,
                    // encoded as UTF-8.
                    writer.write(appUtils.URLEncodedJson(jsonParam));
                    writer.flush();
                    writer.close();
                    os.close();

                    int responseCode = httpConn.getResponseCode();

                    // Any status other than 200 returns "failed, error : " with the code and
                    // leaves the table unchanged.
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        publishProgress("Retrieving data");
                        String line;
                        BufferedReader br = new BufferedReader(new InputStreamReader(httpConn.getInputStream()));
                        StringBuilder sb = new StringBuilder();
                        while ((line = br.readLine()) != null) {
                            sb.append(line);
                        }

                        responseString = sb.toString();
                        JSONArray jsonRespArray = null;
                        JSONObject jsonObject = null;
                        // An empty reply, or one containing NoData, returns before any row is
                        // marked, so the local list is kept.
                        if (responseString.isEmpty()) return "No Data from server";
                        if (responseString.contains("NoData")) return "No Data from server";
                        try {
                            // The reply must be a JSON array whose first element is an object. If
                            // not, the raw reply and the parse error are returned and nothing is
                            // marked.
                            jsonRespArray = new JSONArray(responseString);
                            jsonObject = jsonRespArray.getJSONObject(0);
                            // Mark all rows; rows not present in the response stay marked and are deleted afterwards
                            db.execSQL("update Client_Requests set del_chk=1");
                        } catch (JSONException jAEx) {
                            return responseString + "\n" + jAEx.toString();
                        }


                        String query_id;
                        // The finally block advances index, so the continue after a failed update
                        // moves on to the next element instead of repeating the same one.
                        while (index < jsonRespArray.length()) {
                            try {

                                jsonObject = jsonRespArray.getJSONObject(index);
                                // A missing key makes getString throw. The catch below then ends
                                // the whole sync, the delete sweep never runs, and rows stay
                                // marked.
                                query_id = jsonObject.getString("request_id");
                                publishProgress("Processing :" + query_id);
                                String request_time = "";
                                request_time = jsonObject.getString("request_time");
                                SimpleDateFormat ft = new SimpleDateFormat("yyyyMMddHHmmss");

                                // A blank request time is replaced with the current time in the
                                // yyyyMMddHHmmss pattern.
                                if (request_time.replace(" ", "").isEmpty())
                                    request_time = ft.format(new Date());

                                if (!query_id.isEmpty()) {

                                    String notes = jsonObject.getString("notes");
                                    String request_type = jsonObject.getString("request_type");
                                    String req_time = jsonObject.getString("request_time");
                                    String cust_code = jsonObject.getString("cust_code");
                                    String file_name = jsonObject.getString("file_name");
                                    String reply_message = jsonObject.getString("reply_message");
                                    String req_status = jsonObject.getString("req_status");
                                    String reply_time = jsonObject.getString("reply_time");
                                    // For a JSON null, org.json's getString returns the text
                                    // "null", so such values become empty strings, or "0" for the
                                    // status.
                                    if (notes.equals("null")) notes = "";
                                    if (cust_code.equals("null")) cust_code = "";
                                    if (file_name.equals("null")) file_name = "";
                                    if (reply_message.equals("null")) reply_message = "";
                                    if (req_status.equals("null")) req_status = "0";
                                    if (reply_time.equals("null")) reply_time = "";

                                    // Looks up the request id to decide between updating an
                                    // existing row and inserting a new one.
                                    tempCursor = db.rawQuery("Select * from client_Requests where  request_id=?;", new String[]{query_id});
                                    if (tempCursor.moveToFirst()) {

                                        // An existing row gets only the server-side fields: reply,
                                        // status, file name and reply time. Its notes, type, time
                                        // and customer stay as stored locally. DEL_CHK 0 keeps it
                                        // from the sweep below.
                                        ContentValues values = new ContentValues();
                                        values.put("REPLY_MESSAGE", reply_message);
                                        values.put("REQ_STATUS", req_status);
                                        values.put("FILE_NAME", file_name);
                                        values.put("DEL_CHK", 0);
                                        values.put("REPLY_TIME", reply_time);
                                        tempCursor.close();
                                        try {
                                            db.update("client_requests", values, " request_id = ?", new String[]{query_id});

                                        } catch (SQLiteException ex) {
                                            Log.d("Update", "Error updating , req no :" + query_id + " " + ex.getMessage());
                                            continue;
                                        }


                                    } else {
                                        tempCursor.close();
                                        // A new row gets every field. REQUEST_TIME takes
                                        // request_time, which is the current time if the server
                                        // sent a blank value or the text "null".
                                        ContentValues values = new ContentValues();
                                        values.put("request_id", query_id);
                                        values.put("NOTES", notes);
                                        values.put("REQUEST_TYPE", request_type);

                                        if (req_time != null)
                                            values.put("REQUEST_TIME", request_time.equals("null") ? ft.format(new Date()) : request_time);
                                        values.put("CUST_CODE", cust_code);
                                        values.put("FILE_NAME", file_name);
                                        values.put("REPLY_MESSAGE", reply_message);
                                        values.put("REQ_STATUS", req_status);
                                        values.put("DEL_CHK", 0);
                                        values.put("REPLY_TIME", reply_time);

                                        try {
                                            // A thrown SQLiteException ends the whole sync with
                                            // its text, which skips the delete sweep.
                                            excptime = db.insert("client_requests", null, values);
                                        } catch (SQLiteException ex) {
                                            return ex.toString();

                                        }
                                        rowsAdded = rowsAdded + 1;
                                    }



                                }


                            } catch (JSONException jA) {


                                // One malformed element stops processing of the remaining elements
                                // and returns the raw reply with the error.
                                return responseString + "\n" + jA.toString();
                            } finally {
                                index = index + 1;
                                count = count + 1;
                            }

                        }

                        // Sweep: every row still marked was absent from this reply. For example,
                        // if local ids are 7, 8 and 9 and the reply holds 8 and 9, row 7 is
                        // deleted.
                        db.execSQL("delete from Client_Requests where del_chk=1");

                    } else {
                        // The status message shows the HTTP code returned by the server.
                        return ("failed, error : " + responseCode);
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                    return ex.toString();
                } catch (Exception ex) {
                    // Any other exception is printed, and the method goes on to return the
                    // rows-added message.
                    ex.printStackTrace();
                } finally {
                    // Runs on every path once the connection has been opened, including the early
                    // returns inside the try.
                    httpConn.disconnect();
                }
                // The shared database stays open here; it is closed with the helper in onDestroy.
                return "Rows added :" + rowsAdded;
            } else
                return ("Error : Please Check your internet connetion");

        }
    }

}
