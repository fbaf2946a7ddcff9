/*
 * Shows the offers stored in the local Offer_Scheme table and keeps that table in step with a web
 * server. Each onResume rereads the web settings, starts OfferSyncTask, and then redraws the list
 * from what is already stored. OfferSyncTask posts the company and app identifiers to the server's
 * offer download script and merges the returned JSON array into the table, then redraws the list
 * again when it finishes. OfferListAdapter binds each row and starts one ThumbnailLoadTask per row
 * to fetch its small picture. Tapping a row opens OfferView with the offer id, company id and base
 * URL.
 */
package com.tornera.smartlink;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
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
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OfferActivity extends AppCompatActivity {
    SmartLinkDatabaseHelper dbHelper;
    String coId;
    String webUrl;
    String appId;
    SwipeRefreshLayout refreshLayout;
    TextView errorText;
    ListView offerList;
    /**
     * Cursor currently shown by the list; loadOffers replaces it, and changeCursor on the adapter
     * closes the previous one.
     */
    Cursor cursor;
    ProgressBar progressBar;
    /**
     * Built while cursor is still null, so the list has no rows until loadOffers hands the adapter
     * a real cursor through changeCursor.
     */
    OfferListAdapter adapter = new OfferListAdapter(this, cursor);
    String webCode = "";
    String statusMessage = "";
    Boolean initialized = true;
    /**
     * Cleared when a sync starts and set by the back key; doInBackground returns "User aborted" if
     * it is set before the request is built.
     */
    Boolean userAborted = false;
    /**
     * Shows the spinner when a sync starts; it is set to false only when a sync reaches the end of
     * doInBackground, so later syncs run without the spinner.
     */
    Boolean showProgress = true;
    SmartLinkHelper apiHelper = new SmartLinkHelper();


    /**
     * super.onBackPressed runs first on every press; the flag then either finishes the activity,
     * when an earlier press already set it, or marks the running sync as aborted.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (userAborted)
            finish();
        else
            userAborted = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offer);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The database name comes from apiHelper; the company id is read once here, while
        // loadSettings rereads the web URL and code on every resume.
        dbHelper = new SmartLinkDatabaseHelper(this, apiHelper.getFinYearDbName(OfferActivity.this));
        // The default "0" is the value the sync task treats as unset, and it answers "Invalid Web
        // Co ID".
        coId = dbHelper.getOrCreateSetting("web_co_id", "0", " web_co_id", "String", 507, 0);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refreshview);
        progressBar = findViewById(R.id.progressBar2);
        errorText = (TextView) findViewById(R.id.tverror);
        errorText.setText("");
        offerList = (ListView) findViewById(R.id.RViewOffer);
        // Each pull starts a new OfferSyncTask; its onPostExecute turns the refreshing indicator
        // off again.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() { // fires on swipe to pull data
                OfferActivity.OfferSyncTask asyncTask = new OfferSyncTask();
                asyncTask.execute();
            }
        });
        offerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                String offerId;
                // The offer id is the text bindView put in the row's tvDocID; if that view cannot
                // be read, the tap is ignored.
                try {
                    TextView tvdocId = (TextView) view.findViewById(R.id.tvDocID);
                    offerId = tvdocId.getText().toString();
                } catch (Exception ex) {
                    return;
                }
                // OfferView uses all three extras to build its photo request.
                Intent intent = new Intent(getApplicationContext(), OfferView.class);
                intent.putExtra("OfferID", offerId);
                intent.putExtra("CoID", coId);
                intent.putExtra("url", webUrl);
                startActivity(intent);
            }
        });

    }

    /**
     * Order matters: loadSettings must set webUrl and appId before the sync task builds its
     * request, and loadOffers then shows the stored rows while the sync runs in the background.
     */
    @Override
    protected void onResume() {
        super.onResume();
        loadSettings();
        OfferSyncTask asyncTask = new OfferSyncTask();
        asyncTask.execute();
        loadOffers();
    }

    /**
     * Fetches one row's thumbnail and holds that row's views only weakly, so a finished task does
     * not keep a discarded row alive. bindView cancels it when the row view is bound again.
     */
    class ThumbnailLoadTask extends AsyncTask<String, Void, Bitmap> {
        private final WeakReference<ImageView> imageRef;
        private final WeakReference<ProgressBar> progressRef;

        public ThumbnailLoadTask(ImageView imageView, ProgressBar progressBar) {
            //set ImageViews
            imageRef = new WeakReference<>(imageView);
            progressRef = new WeakReference<>(progressBar);
        }


        @Override
        protected Bitmap doInBackground(String... strings) {
            HttpURLConnection conn = null;
            try {
                // Uses the same photo script as OfferView, but the file name is "thump_off_" plus
                // the offer id passed to execute; offer 12, for example, asks for "thump_off_12".
                URL url = new URL(webUrl + "/cl_getofferphoto.php");
                JSONObject reqjson = new JSONObject();
                reqjson.put("CoID", coId.toString());
                reqjson.put("FileName", "thump_off_" + strings[0]);
                conn = (HttpURLConnection) url.openConnection();
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setReadTimeout(15000);
                conn.setConnectTimeout(10000);
                conn.setRequestMethod("POST");
                // The writer is closed before the response code is read, so the request body is
                // complete when the server answers.
                OutputStream outputStream = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                writer.write(apiHelper.URLEncodedJson(reqjson));
                writer.flush();
                writer.close();
                outputStream.close();
                // Any status other than 200 falls through to return null, as does an exception,
                // and the row then shows no picture.
                if (conn.getResponseCode() == 200) {
                    InputStream inputStream = conn.getInputStream();
                    try {
                        // decodeStream yields null when the body is not a decodable image, and
                        // onPostExecute treats that like a failed request.
                        return BitmapFactory.decodeStream(inputStream);
                    } finally {
                        inputStream.close();
                    }
                }
            } catch (Exception ex) {
                return null;
            } finally {
                if (conn != null) conn.disconnect();
            }
            return null;

        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (isCancelled()) {
                bitmap = null;
            }
            // Without a bitmap the image view is collapsed with GONE; the row's spinner is hidden
            // in either case.
            if (imageRef != null) {
                ImageView imageView = imageRef.get();
                if (imageView != null) {
                    if (bitmap != null) {
                        imageView.setImageBitmap(bitmap);
                    } else {
                        imageView.setImageDrawable(null);
                        imageView.setVisibility(View.GONE);
                    }
                }
            }
            if (progressRef != null) {
                ProgressBar bar = progressRef.get();
                if (bar != null) {
                    bar.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * Replaces the table's contents with the server's offer list by mark and sweep. Every row is
     * flagged del_chk=1, each offer in the response is updated or inserted with DEL_CHK 0, and the
     * rows still flagged are deleted. The returned string is shown in errorText, and an empty
     * string means success.
     */
    private class OfferSyncTask extends AsyncTask<String, String, String> {
        int insertedCount = 0;

        @Override
        protected void onPreExecute() {
            // Shown until onPostExecute replaces it with the result.
            errorText.setText("Checking");
            userAborted = false;
            if (showProgress)
                progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onProgressUpdate(String... values) {
        }

        @Override
        protected String doInBackground(String... strings) {
            String result = "";
            // The offline check runs before the database is opened, so nothing is written.
            if (!apiHelper.isOnline(OfferActivity.this)) {
                result = "Error : Please Check your internet connetion";
                return result;
            }
            HttpURLConnection conn;
            URL url = null;
            JSONObject reqjson = null;
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            Long dbcode = Long.parseLong("0");
            Integer recordsModified = 0;
            if (userAborted) return "User aborted";
            // Both an empty id and the default "0" from onCreate stop the sync before any request
            // is sent.
            if (coId.isEmpty() || coId.equals("0")) return "Invalid Web Co ID";
            String clientWebCode = dbHelper.getOrCreateSetting("client_codew", "", "Client code on w. server", "String", 502, 0);
            reqjson = new JSONObject();
            try {
                reqjson.put("clientcode", clientWebCode);
                reqjson.put("AppID", appId);
                reqjson.put("comp_id", coId);
                url = new URL(webUrl + "/cl_download_offer.php");
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return e.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(15000);
                conn.setConnectTimeout(10000);
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setDoInput(true);
            } catch (IOException e) {
                e.printStackTrace();
                return e.toString();
            }
            try {
                OutputStream outputStream = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                writer.write(apiHelper.URLEncodedJson(reqjson));
                writer.flush();
                writer.close();
                outputStream.close();
                // Only 200 is read as a response; any other status ends the sync with that code,
                // for example "failed, error : 404".
                int responseCode = conn.getResponseCode();
                if (responseCode == 200) {
                    publishProgress("Retrieving data");
                    InputStream responseStream = conn.getInputStream();
                    BufferedReader responseStreamReader = new BufferedReader(new InputStreamReader(responseStream));
                    StringBuilder stringBuilder = new StringBuilder();
                    String line = "";
                    // Line breaks are dropped when the lines are joined, which JSON allows between
                    // tokens.
                    while ((line = responseStreamReader.readLine()) != null) {
                        stringBuilder.append(line);
                    }


                    String response = stringBuilder.toString();
                    // An empty body, or any body containing "NoData", ends the sync before the
                    // table is touched, so the stored offers are kept.
                    if (response.isEmpty() || response.contains("NoData"))
                        return "No Data from server";
                    try {
                        JSONArray s_list = new JSONArray(response);
                        // Reading element 0 throws JSONException on an empty array "[]". That
                        // return comes before any row is flagged, so an empty list never clears
                        // the table.
                        s_list.getJSONObject(0);
                        // Marks every stored offer; rows the loop does not match keep del_chk=1
                        // and are removed at the end.
                        db.execSQL("update Offer_Scheme set del_chk=1");

                        for (int i = 0; i < s_list.length(); i++) {
                            JSONObject rec = s_list.getJSONObject(i);
                            String book_id = rec.getString("offer_id");
                            publishProgress("Processing :" + book_id);
                            if (!book_id.isEmpty()) {
                                String book_desc = rec.getString("offer_desc");
                                String valid_from = rec.getString("start_date");
                                String valid_to = rec.getString("end_date");
                                // offer_id is the matching key. An existing row has its
                                // description and dates overwritten and its flag cleared;
                                // otherwise a new row is inserted.
                                Cursor cursor = db.rawQuery("Select * from Offer_Scheme where  offer_id=?", new String[]{book_id});
                                if (cursor.moveToFirst()) {
                                    //Offer found , update
                                    ContentValues recvalues = new ContentValues();
                                    recvalues.put("offer_desc", book_desc);
                                    recvalues.put("start_date", valid_from);
                                    recvalues.put("end_date", valid_to);
                                    recvalues.put("DEL_CHK", 0);
                                    cursor.close();
                                    try {
                                        db.update("Offer_Scheme", recvalues, " offer_id = ?", new String[]{book_id});
                                        recordsModified++;
                                    } catch (SQLiteException ex) {
                                        Log.d("Update", "Error updating , offer no :" + book_id + " " + ex.getMessage());
                                    }
                                    recordsModified++;

                                } else {
                                    //New offer, insert it
                                    cursor.close();
                                    ContentValues recvalues = new ContentValues();
                                    recvalues.put("offer_id", book_id);
                                    recvalues.put("offer_desc", book_desc);
                                    recvalues.put("start_date", valid_from);
                                    recvalues.put("end_date", valid_to);
                                    recvalues.put("DEL_CHK", 0);
                                    try {
                                        dbcode = db.insert("Offer_Scheme", null, recvalues);
                                    } catch (SQLiteException ex) {
                                        // A failed insert ends the sync with the error text. The
                                        // final delete is then not reached, so flagged rows stay
                                        // until the next sync resets the flags.
                                        return ex.toString();
                                    }
                                    insertedCount++;

                                }


                            }
                        }

                        // Reached only after the whole array was processed; it removes the offers
                        // the server no longer lists.
                        db.execSQL("delete from Offer_Scheme where del_chk=1");
                    } catch (JSONException e) {
                        // Malformed JSON, or a record missing one of the four fields, reports the
                        // raw response followed by the parse error.
                        return response + "\n" + e.toString();
                    }

                } else {
                    return "failed, error : " + responseCode;
                }
            } catch (IOException e) {
                e.printStackTrace();
                return e.toString();
            } catch (Exception ex) {
                ex.printStackTrace();
                return ex.toString();
            } finally {
                // Runs on every path once the connection exists, including the early returns
                // inside the try.
                conn.disconnect();
            }
            showProgress = false;
            if (db.isOpen()) db.close();
            return "";
        }

        /**
         * Runs on the UI thread: it clears both spinners and reloads the list, so the rows show
         * whatever the sync committed, even when it failed.
         */
        @Override
        protected void onPostExecute(String result) {
            errorText.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
            errorText.setText(result);
            refreshLayout.setRefreshing(false);
            loadOffers();
        }
    }

    /**
     * Maps each Offer_Scheme row to an offerlist item; CursorAdapter needs an _id column, which
     * the select * in loadOffers supplies.
     */
    private class OfferListAdapter extends CursorAdapter {
        SmartLinkHelper apiHelper = new SmartLinkHelper();

        private OfferListAdapter(Context context, Cursor cursor) {
            super(context, cursor, 0);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
            // Inflate a list item view using the offerlist layout
            return LayoutInflater.from(context).inflate(R.layout.offerlist, viewGroup, false);

        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Find fields to populate in inflated template
            TextView tvDocID = (TextView) view.findViewById(R.id.tvDocID);
            TextView tvoffer = (TextView) view.findViewById(R.id.tvoffer);
            TextView tvText = (TextView) view.findViewById(R.id.tvheader);
            ImageView imageView = (ImageView) view.findViewById(R.id.imgthump);
            ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBarthump);
            // Extract properties from cursor
            String offer_no = cursor.getString(cursor.getColumnIndexOrThrow("OFFER_ID"));
            String offer_desc = cursor.getString(cursor.getColumnIndexOrThrow("OFFER_DESC"));
            String sdat = cursor.getString(cursor.getColumnIndexOrThrow("START_DATE"));
            // A stored value in the pattern yyyy-MM-dd HH:mm:ss is shown as the short month name,
            // day and year; a value that does not parse leaves sdate empty.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String sdate = "", edate = "";
            try {
                Date startdate = sdf.parse(sdat);
                System.out.println(startdate);
                SimpleDateFormat mdyFormat = new SimpleDateFormat("MMM dd,yyyy");
                sdate = mdyFormat.format(startdate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // The joiner is appended even when the start date failed, so the label can read
            // "Validity :  to " plus the end date.
            sdate = sdate + " to ";
            String edat = cursor.getString(cursor.getColumnIndexOrThrow("END_DATE"));
            SimpleDateFormat edf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                Date enddate = edf.parse(edat);
                System.out.println(enddate);
                SimpleDateFormat mdyFormat2 = new SimpleDateFormat("MMM dd,yyyy");
                edate = mdyFormat2.format(enddate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            edat = edat + sdate + edate;

            // Populate fields with extracted properties
            tvDocID.setText(offer_no);
            tvoffer.setText(offer_desc);
            // The label is "Validity : ", then the start date, " to " and the end date; either
            // date is blank when it did not parse.
            tvText.setText("Validity : " + sdate + edate);
            // List rows are recycled, so a thumbnail task still running for this view's previous
            // offer is cancelled before a new one is tagged on the view. The view is made visible
            // again because an earlier task may have set it to GONE.
            Object previousTask = imageView.getTag();
            if (previousTask instanceof ThumbnailLoadTask)
                ((ThumbnailLoadTask) previousTask).cancel(true);
            imageView.setImageDrawable(null);
            imageView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            ThumbnailLoadTask thumbnailLoadTask = new ThumbnailLoadTask(imageView, progressBar);
            imageView.setTag(thumbnailLoadTask);
            // The offer id is read back from tvDocID, which was just set to offer_no.
            thumbnailLoadTask.execute(tvDocID.getText().toString());
        }

    }

    /**
     * Requeries the whole table, newest _id first, and swaps in the new cursor. The first visible
     * position and its pixel offset are saved beforehand and restored after setAdapter, which
     * would otherwise scroll the list back to the top.
     */
    private void loadOffers() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
        String currentdate = sdf.format(new Date());
        String sql = "";

        sql = "select * from Offer_Scheme order by _id desc ";
        cursor = db.rawQuery(sql, null);

        // Get state
        int position = offerList.getFirstVisiblePosition();
        View v = offerList.getChildAt(0);
        int top = (v == null) ? 0 : v.getTop();

        // Update data
        adapter.changeCursor(cursor);

        // Set state
        offerList.setAdapter(adapter);
        offerList.setSelectionFromTop(position, top);

    }

    /**
     * Rereads the web URL and company code on each resume, so changes made in the sync settings
     * apply without a restart. An empty value only raises a toast, and the sync is still started.
     */
    private void loadSettings() {
        webUrl = dbHelper.getOrCreateSetting("web_url", "", "url for web sync", "String", 453, 0);
        webCode = dbHelper.getOrCreateSetting("web_CoCode", "", "Company Web Code", "String", 454, 0);
        if (webUrl.isEmpty() || webCode.isEmpty())
            Toast.makeText(getApplicationContext(), "set url / WebCode in sync settings", Toast.LENGTH_LONG).show();
        // appId is built by apiHelper from three device identifiers and is sent as AppID in every
        // sync request.
        String imei = apiHelper.getImei(getApplicationContext());
        String android_id = apiHelper.getAndroidId(getApplicationContext());
        String uid = apiHelper.getInstallId(getApplicationContext());
        appId = apiHelper.generateInstallKey(imei, android_id, uid);
    }

    @Override
    protected void onDestroy() {
        // Passing null closes the last cursor that loadOffers opened.
        adapter.changeCursor(null);
        super.onDestroy();
    }
}
