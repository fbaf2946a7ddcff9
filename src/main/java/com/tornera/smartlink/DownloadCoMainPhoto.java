/*
 * Downloads the two banner images for the company whose ID is stored in the settings database,
 * when the device is online, and saves them into the local co_photos table. For each co_photos row
 * of that company it makes two POST requests to cl_get_cophoto.php. Each successful reply is
 * decoded to a bitmap, re-encoded as PNG bytes, and written into that row together with the time
 * taken from the reply's Content-Disposition header. The service entry point runs this once per
 * start intent and shows a toast when the result is not "OK".
 */
package com.tornera.smartlink;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Work runs on the IntentService worker thread, one intent at a time; the string passed to super
 * only names that thread.
 */
public class DownloadCoMainPhoto extends IntentService {
    public DownloadCoMainPhoto(){
        super("SHOOPDownload");
    }
    /**
     * Shared helper used here for the online check, the financial-year database name and the form
     * encoding of the POST body.
     */
    SmartLinkHelper util=new SmartLinkHelper();
    /**
     * Returns "" when offline, "OK" once every matching row has been tried, or the text of the
     * first IOException or setup failure. Callers treat anything other than "OK" as an error
     * message.
     */
    public String downloadCoPhotos(Context context){
        if (!util.isOnline(context)) return "";
        try {
            SmartLinkDatabaseHelper setting = new SmartLinkDatabaseHelper(context,util.getFinYearDbName(context));
            SQLiteOpenHelper photoDbHelper = new CoPhotoDbHelper(context);
            String web_url = setting.getOrCreateSetting("web_url", "", "url for web sync", "String", 453, 0);
            String web_co_id = setting.getOrCreateSetting("web_co_id", "", "web_co_id", "String", 507, 0);
            SQLiteDatabase db=photoDbHelper.getWritableDatabase();
            // With no matching rows the loop body never runs and the method still returns "OK".
            Cursor cursor=db.rawQuery("Select _id,comp_id,PHOTO_MAIN_TIME from co_photos where comp_id="+web_co_id,null);
            try {
            while(cursor.moveToNext()) {
                URL url = new URL(web_url + "/cl_get_cophoto.php");
                // first pass fetches the main banner, second pass the company banner
                for (int i=1;i<=2;i++){
                    JSONObject postData = new JSONObject();
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    try {
                        // Both passes send the row's stored PHOTO_MAIN_TIME (column 2), including
                        // the pass for the company banner.
                        postData.put("PhotoTime",cursor.getLong(2));
                        postData.put("CoID", web_co_id);
                        // For a row whose comp_id is 7, pass 1 asks for "banner_main_7" and pass 2
                        // for "banner_7".
                        postData.put("FileName",(i==1) ? "banner_main_"+cursor.getString(1):"banner_" + cursor.getString(1));
                        conn.setDoInput(true);
                        conn.setDoOutput(true);
                        conn.setReadTimeout(25000);
                        conn.setConnectTimeout(30000);
                        conn.setRequestMethod("POST");
                        OutputStream os = conn.getOutputStream();
                        BufferedWriter writer = new BufferedWriter(
                                new OutputStreamWriter(os, "UTF-8"));
                        writer.write(util.URLEncodedJson(postData));
                        writer.flush();
                        writer.close();
                        os.close();
                        // Reading the response code sends the request; any status other than 200
                        // leaves the row unchanged for this pass.
                        int responseCode = conn.getResponseCode();
                        if (responseCode == HttpURLConnection.HTTP_OK) {
                            InputStream inputStream =conn.getInputStream();
                            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                            // the photo time is sent back as the file name in the Content-Disposition header
                            String PhotoTime = conn.getHeaderField("Content-Disposition");
                            // A header such as attachment; filename="123" splits into a second
                            // part "123" in quotes, and the quote removal and trim leave 123. If
                            // the header is absent or has no filename= part, the resulting
                            // exception goes to the general catch below.
                            String[] info = PhotoTime.split("filename=");
                            String PhotoTime1 =info[1];
                            String PhotoTime2=PhotoTime1.replace("filename=","");
                            String PhotoTime3=PhotoTime2.replace("\"","");
                            PhotoTime3=PhotoTime3.trim();
                            // A body that does not decode as an image yields null, so nothing is
                            // written for that pass.
                            if (bitmap != null) {
                                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                                byte[] CoPhoto=outputStream.toByteArray();
                                ContentValues cv = new ContentValues();
                                if (i==1) {
                                    cv.put("PHOTO_MAIN_TIME", PhotoTime3);
                                    cv.put("PHOTO_MAIN", CoPhoto);

                                } else {
                                    cv.put("CO_PHOTO_TIME", PhotoTime3);
                                    cv.put("CO_PHOTO", CoPhoto);
                                }
                                // Rows are matched by their _id in column 0, so only the row under
                                // the cursor is changed.
                                db.update("co_photos", cv, " _id=? ", new String[]{cursor.getString(0)});
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        return e.toString();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        conn.disconnect();
                    }} }
            } finally {
                cursor.close();
            }
        }catch (Exception e){
            e.printStackTrace();
            return e.toString();
        }
        return "OK";
    }

    @Override
    protected void onHandleIntent(Intent intent) {
                String result = downloadCoPhotos(this);
                // An offline run returns "", which is not "OK", so it also reaches the toast.
                if (!result.equals("OK"))
                    Toast.makeText(this, result, Toast.LENGTH_LONG).show();
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }
}
