/*
 * Shows one client request from the local client_requests table, opens its attached file and can
 * delete the request on the server and then locally. onCreate binds the views, reads the web_url
 * setting, takes the request id from the ReqID extra and calls loadRequest, which fills the views
 * and stores fileName. The download button either opens a copy already saved under the external
 * smartlink folder or starts DownloadFileTask, which posts the id, saves the response body under
 * the same name and then opens it. The delete button asks for confirmation and runs
 * DeleteRequestTask, which removes the local row only when the server reply contains "Deleted".
 */
package com.tornera.smartlink;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class Requestview extends AppCompatActivity {

    TextView requestNoView,requestTypeView,customerNameView,customerAreaView,notesView,statusView;
    TextView messageView,timeView;
    ImageButton downloadButton;
    Button deleteButton;
    SmartLinkDatabaseHelper dbHelper;
    SmartLinkHelper utils=new SmartLinkHelper();
    /**
     * requestId comes from the intent extra, fileName is set by loadRequest, and folderPath and
     * filePath are set on each download tap; DownloadFileTask reads all of them from a background
     * thread.
     */
    String requestId,fileName,folderPath,filePath;
    /**
     * Created by onCreateDialog the first time showDialog(0) runs, and updated by
     * DownloadFileTask.onProgressUpdate.
     */
    private ProgressDialog downloadProgressDialog;
    ProgressDialog deleteProgressDialog;
    /**
     * Only the "Delete" button starts DeleteRequestTask; "No" has no listener and just closes the
     * dialog.
     */
    private void confirmDelete() {
        AlertDialog.Builder alertbox = new AlertDialog.Builder(Requestview.this);

        alertbox.setIcon(android.R.drawable.ic_dialog_alert).setTitle("Delete this ?").setMessage("Are you sure to delete this request ?").setPositiveButton("Delete", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                new DeleteRequestTask().execute();
            }})
                .setNegativeButton("No", null).show();

    }

    /**
     * Reads the first row for the id and copies its fields into the views; when no row matches,
     * the views keep their layout text and fileName stays as it was.
     */
    private void loadRequest(String reqId) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // The id is inserted into the SQL text as a bare number rather than bound as an argument.
        Cursor mcursor =db.rawQuery("select * from client_requests where request_id="+reqId, null);

        int reqType;
        if(mcursor!=null && mcursor.moveToFirst()) {
            requestNoView.setText(reqId);
            // Request type codes 0, 1 and 2 map to Ledger, Statement and Other; any other value
            // shows "?".
            reqType = mcursor.getInt(mcursor.getColumnIndex("REQUEST_TYPE"));
            if (reqType == 0)
                requestTypeView.setText("Ledger");
            else if (reqType == 1)
                requestTypeView.setText("Statement");
            else if (reqType == 2)
                requestTypeView.setText("Other");
            else
                requestTypeView.setText("?");
            String custCode = mcursor.getString(mcursor.getColumnIndex("CUST_CODE"));
            // The row stores only the customer code, so the name is looked up through the helper
            // using the same database.
            String custName = utils.getAccountNameByCode(custCode, dbHelper);
            customerNameView.setText(custName);
            customerAreaView.setText("");
            notesView.setText(mcursor.getString(mcursor.getColumnIndex("NOTES")));
            // Kept in a field because the download path and the saved file name are built from it
            // later.
            fileName = mcursor.getString(mcursor.getColumnIndex("FILE_NAME"));
            // Status 0, 1 and 2 mean Submitted, Ready and Rejected here, and the same codes choose
            // the label background colour below.
            int status = mcursor.getInt(mcursor.getColumnIndex("REQ_STATUS"));
            if (status == 0)
                statusView.setText("Submitted");
            else if (status == 1)
                statusView.setText("Ready");
            else if (status == 2)
                statusView.setText("Rejected");
            else
                statusView.setText("Unknown");
            if (status == 0)
                statusView.setBackgroundColor(Color.parseColor("#F4FF81"));
            else if (status == 1)
                statusView.setBackgroundColor(Color.parseColor("#00E676"));
            else if (status == 2)
                statusView.setBackgroundColor(Color.parseColor("#FF7043"));
            else
                statusView.setBackgroundColor(Color.parseColor("#90A4AE"));
            // Download is only enabled for a Ready request; onCreate disables the button before
            // this runs, so every other status leaves it off.
            if (status == 1) downloadButton.setEnabled(true);
            messageView.setText(mcursor.getString(mcursor.getColumnIndex("REPLY_MESSAGE")));
            timeView.setText(mcursor.getString(mcursor.getColumnIndex("REQUEST_TIME")));
        }
        // The cursor and database are closed whether or not a row was found.
        mcursor.close();
        db.close();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_requestview);
        // The database name comes from the helper's financial-year lookup, so the request is
        // looked up in the current year's database.
        dbHelper=new SmartLinkDatabaseHelper(this,utils.getFinYearDbName(this));
        requestNoView=(TextView)findViewById(R.id.tvReqNo);
        requestTypeView=(TextView)findViewById(R.id.tvreqtype);
        customerNameView=(TextView)findViewById(R.id.tvCustName);
        customerAreaView=(TextView)findViewById(R.id.tvCustArea);
        notesView=(TextView)findViewById(R.id.tvNotes);
        statusView=(TextView)findViewById(R.id.tvStatus);
        downloadButton=(ImageButton)findViewById(R.id.imageButton);
        messageView=(TextView)findViewById(R.id.tvMessage);
        timeView=(TextView)findViewById(R.id.tvtime);
        deleteButton=(Button)findViewById(R.id.buttonDelete);
        // Disabled until loadRequest finds a Ready status.
        downloadButton.setEnabled(false);

        // The server URL is read once, so the download endpoint is fixed for the life of this
        // screen.
        final String web_url=dbHelper.getOrCreateSetting("web_url","","url for web sync","String",453,0);
        final String downloadUrl = web_url + "/cl_download_reqfile.php";

        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The local name is prefixed with the request id, so two requests with the same
                // FILE_NAME get separate files; for example, id 15 and file a.pdf give
                // smartlink/15_a.pdf.
                folderPath=Environment.getExternalStorageDirectory() + "/smartlink";
                filePath=folderPath+"/" +requestId+"_"+fileName;
                File folder=new File(filePath);
                // A saved copy is opened directly without contacting the server. DownloadFileTask
                // deletes partial files, so a file found here was written completely.
                if(folder.exists()){
                    utils.viewPdf(filePath,Requestview.this);
                }
                else {
                    // Otherwise the file is fetched and saved under the same folder and name, and
                    // onPostExecute opens it.
                    new DownloadFileTask().execute(downloadUrl);
                }
            }
        });

        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            finish();
        }
        else {
            // The request id is passed in by the caller as the ReqID string extra.
            requestId = extras.getString("ReqID");
        }
        // Must run after the views are bound, because it writes into them and may enable the
        // download button.
        loadRequest(requestId);

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDelete();
            }
        });


    }

    /**
     * Posts the request id to the download endpoint, streams the response body into
     * smartlink/<id>_<fileName> and reports percent progress. It returns null on success and an
     * error string otherwise.
     */
    private class DownloadFileTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... aurl) {
            int count;
            // Resets the bar to zero before any network work starts.
            publishProgress("0");
            HttpURLConnection httpURLConnection = null;
            OutputStream output = null;
            InputStream in = null;
            File outFile = null;
            try {
                JSONObject requestJson = new JSONObject();
                URL url = new URL(aurl[0]);
                // The id is sent as a JSON object that the helper URL-encodes before it is written
                // as the POST body.
                requestJson.put("ReqID", requestId);

                httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setDoOutput(true);
                httpURLConnection.setDoInput(true);

                OutputStream os = httpURLConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(utils.URLEncodedJson(requestJson));
                writer.flush();
                writer.close();
                os.close();
                // The content length is taken after the request body is sent, and each progress
                // percentage is computed from it.
                int lenghtOfFile = httpURLConnection.getContentLength();

                // Creates the smartlink folder if it does not exist yet, before the output file is
                // opened.
                new File(folderPath).mkdirs();
                outFile = new File(folderPath, requestId + "_" + fileName);
                output = new FileOutputStream(outFile);
                in = httpURLConnection.getInputStream();

                byte data[] = new byte[1024];
                long total = 0;
                // Copies in 1 KB chunks. total is a long, so total*100 cannot overflow; for
                // example, with a 4096-byte body, the first 1024 bytes give 1024*100/4096 = 25.
                while ((count = in.read(data)) > 0) {
                    total += count;
                    publishProgress("" + (int) ((total * 100) / lenghtOfFile));
                    output.write(data, 0, count);
                }

                output.close();
                output = null;
                // A null result tells onPostExecute that the file is complete and can be opened.
                return null;

            } catch (Exception e) {
                if (output != null) {
                    try { output.close(); } catch (IOException ignored) { }
                    output = null;
                }
                // Removes the partly written file so a later tap does not find it and open a
                // truncated copy.
                if (outFile != null) outFile.delete();
            } finally {
                if (output != null) {
                    try { output.close(); } catch (IOException ignored) { }
                }
                if (in != null) {
                    try { in.close(); } catch (IOException ignored) { }
                }
                // The finally block closes the streams and disconnects on both the success and the
                // failure path.
                if (httpURLConnection != null) httpURLConnection.disconnect();
            }
            // Reached only when the try block threw, because success returns null earlier.
            return "Error: download failed";
        }

        @Override
        protected void onPostExecute(String unused) {
            // Closes the dialog opened by showDialog(0) in onPreExecute, before showing the file
            // or the error.
            dismissDialog(0);
            if (unused == null) {
                utils.viewPdf(folderPath + "/" + requestId + "_" + fileName, Requestview.this);
            } else {
                Toast.makeText(Requestview.this, unused, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showDialog(0);
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            // Progress values travel as strings and are parsed back into the 0 to 100 range set on
            // the dialog.
            downloadProgressDialog.setProgress(Integer.parseInt(progress[0]));
        }

    }//end Download file async


    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 0:
                downloadProgressDialog = new ProgressDialog(this);
                downloadProgressDialog.setMessage("Downloading file. Please wait...");
                downloadProgressDialog.setIndeterminate(false);
                downloadProgressDialog.setMax(100);
                downloadProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                downloadProgressDialog.setCancelable(true);
                downloadProgressDialog.show();
                return downloadProgressDialog;
            default:
                return null;
        }
    }

    /**
     * Asks the server to delete this request and deletes the local row only after the server
     * confirms. The result string is shown to the user and decides whether the screen closes.
     */
    private class DeleteRequestTask extends AsyncTask<String, String, String> {
        int attempts=0;
        @Override
        protected String doInBackground(String... params) {
            String imei = utils.getImei(getApplicationContext());
            String androidId = utils.getAndroidId(getApplicationContext());
            String instId = utils.getInstallId(getApplicationContext());
            // The AppID sent to the server is derived by the helper from three device identifiers.
            String appId = utils.generateInstallKey(imei, androidId, instId);
            String clientCode;
            String web_url;

            clientCode = dbHelper.getOrCreateSetting("client_codeW", "", "Device/Client Code on server", "String", 502, 0);
            web_url = dbHelper.getOrCreateSetting("web_url", "", "url for web sync", "String", 453, 0);
            Calendar c = Calendar.getInstance();
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String formattedDateTime = df.format(c.getTime());

            String url_main = web_url + "/cl_delete_request.php";
            URL url=null;
            JSONObject requestJson = new JSONObject();
            try {
                requestJson.put("AppID", appId);
                requestJson.put("ReqID", requestId );
                url = new URL(url_main);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                // A bad URL ends the task with an error text. A JSONException is only logged, so
                // the request continues with whichever fields were already put.
                return "Error:"+e.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            HttpURLConnection httpURLConnection=null;
            try {
                httpURLConnection = (HttpURLConnection) url.openConnection();
                // The connection gives up after 10 seconds of connecting or 15 seconds without
                // data while reading.
                httpURLConnection.setReadTimeout(15000 /* milliseconds */);
                httpURLConnection.setConnectTimeout(10000 /* milliseconds */);

                httpURLConnection.setRequestMethod("POST");

                httpURLConnection.setDoOutput(true);
                httpURLConnection.setDoInput(true);
            } catch (IOException e) {
                e.printStackTrace();
                return "Error:"+e.toString();
            }
            try {
                OutputStream os = httpURLConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(utils.URLEncodedJson(requestJson));

                writer.flush();
                writer.close();
                os.close();

                // Reading the response code sends the request; any code other than 200 becomes an
                // error text that includes the code.
                int responseCode=httpURLConnection.getResponseCode();

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    String line;
                    BufferedReader br=new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    while ((line=br.readLine()) != null) {
                        sb.append(line);
                    }
                    br.close();
                    String resultStr=sb.toString();
                    // An empty 200 body is reported as no response rather than treated as success.
                    if(resultStr.isEmpty()) return "Error: No response from server";
                    // A reply that contains "Deleted" anywhere counts as confirmation; only then
                    // is the local row removed, so a refusal leaves the request on the device.
                    if(resultStr.contains("Deleted") ){
                        SQLiteDatabase db = dbHelper.getWritableDatabase();
                        db.execSQL("Delete from client_requests where request_id="+requestId);
                        db.close();
                        return "Deleted";
                    }
                    else {
                        // Any other server text is passed through unchanged as the result.
                        return resultStr;
                    }
                }
                else {
                    return "Error :  unsuccessful Error Code"+responseCode;
                }

            } catch (IOException e) {
                e.printStackTrace();
                return "Error:"+e.toString();
            } catch (Exception e){
                e.printStackTrace();
            } finally {
                if (httpURLConnection != null) httpURLConnection.disconnect();
            }
            return "Success";
        }

        @Override
        protected void onPostExecute(String s) {
            // Every outcome, including errors, is shown as a toast and in the message field.
            Toast.makeText(Requestview.this, s, Toast.LENGTH_LONG).show();
            messageView.setText(s);
            deleteProgressDialog.dismiss();
            // The screen closes only when the result text contains "Deleted", which happens only
            // after the local row was removed.
            if(s.contains("Deleted"))
            {
                finish();
            }
        }

        @Override
        protected void onProgressUpdate(String... text) {

            deleteProgressDialog.setMessage(text[0]);
        }

        @Override
        protected void onPreExecute() {
            // The dialog opens before the background work starts, and onPostExecute dismisses it.
            deleteProgressDialog = ProgressDialog.show(Requestview.this, "", "Connecting..., please wait");
        }
    }


}
