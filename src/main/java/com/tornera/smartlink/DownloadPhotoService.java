/*
 * Brings product photos from the web server into a local photo.db and shows download progress as a
 * notification. The stored PhotoEditOn setting is sent to cl_download_photolist.php, which replies
 * with a JSON list of product codes and edit times. Each listed product's JPEG is then fetched by
 * GET from the company's photo folder and stored as PNG bytes in item_photos, inserting or
 * updating by product code. After each stored photo, PhotoEditOn is set to that photo's edit time,
 * so the next run sends the newer value. Every start intent runs the download once and shows the
 * outcome in a toast.
 */
package com.tornera.smartlink;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadPhotoService extends IntentService {
    public DownloadPhotoService() {
        super("SmartPhoto");
    }
    /**
     * Helper shared by both methods for the online check, the database name and the form encoding
     * of POST bodies.
     */
    SmartLinkHelper util=new SmartLinkHelper();

    /**
     * Returns the raw JSON list text, "" when the server reports nothing, an "Error:" string, or
     * exception text. downloadPhotos tells these apart only by content, so an exception message
     * that contains none of its markers goes on to be parsed as JSON.
     */
    private String fetchPhotoList(String web_co_id,String PhotoEditOn,String web_url){
        URL url=null;
        JSONObject postData = new JSONObject();
        try {
            postData.put("lastdate",PhotoEditOn);
            postData.put("comp_id",web_co_id);
            url = new URL(web_url + "/cl_download_photolist.php");
        } catch (MalformedURLException e) {

            e.printStackTrace();
            return e.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpURLConnection conn;
        try {
            conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(30000);
            conn.setConnectTimeout(30000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setDoInput(true);

        } catch (IOException e) {
            e.printStackTrace();
            return e.toString();
        }
        OutputStream os ;
        try {
            os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));
            // The JSON fields are sent form-encoded by the helper rather than as a JSON body.
            writer.write(util.URLEncodedJson(postData));
            writer.flush();
            writer.close();
            os.close();
            int responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream inputStream =conn.getInputStream();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder sb = new StringBuilder();
                String line;
                // Lines are joined with no separator, which is harmless for a JSON reply but
                // removes any line breaks.
                while ((line = bufferedReader.readLine()) != null) {
                    sb.append(line);
                }
                String result=sb.toString();
                // A server message that contains "Error:" is passed through unchanged so the
                // caller can show it.
                if (result.contains("Error:")){
                    return result;
                }
                if (!result.isEmpty()){
                    // A reply containing "NoData" is turned into "", the same as an empty reply.
                    if (result.contains("NoData"))
                        return "";
                    else
                        return result;
                }
                else {
                    return "";
                }
            } else {
                // A non-200 status becomes, for example, "Error:404".
                return "Error:"+Integer.toString(responseCode);
            }

        } catch (IOException e) {
            e.printStackTrace();
            return e.toString();
        } catch (Exception e) {
            // Other failures are only logged and fall through to the final return "", which the
            // caller reports as no new photos.
            e.printStackTrace();
        } finally {
            conn.disconnect();
        }
        return "";
    }

    /**
     * Returns "" when offline, and otherwise a message for the toast: "No new photos", a server or
     * exception error text, or "Photo update Finished".
     */
    public String downloadPhotos(Context context){
        if (!util.isOnline(context)) return "";
        SmartLinkDatabaseHelper setting = new SmartLinkDatabaseHelper(context,util.getFinYearDbName(context));
        String web_url = setting.getOrCreateSetting("web_url", "", "url for web sync", "String", 453, 0);
        String web_co_id = setting.getOrCreateSetting("web_co_id", "0", " web_co_id", "String", 507, 0);
        JSONObject postData = new JSONObject();
        SQLiteDatabase db = setting.getWritableDatabase();
        NotificationCompat.Builder builder = null;
        String PhotoEditOn,Prod_code,PhotoEditTime;
        Integer notificationId = 10;
        NotificationManager mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on; older versions use the builder
        // without one.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel("PICDOWN", "SmartLink",
                    importance);
            mChannel.enableLights(true);
            mChannel.enableVibration(false);
            mChannel.setLightColor(Color.GREEN);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            mNotifyManager.createNotificationChannel(mChannel);
        }

        // The same builder is reused for every progress update, and all updates are posted under
        // notification ID 10, so each one replaces the previous notification.
        builder = new NotificationCompat.Builder(this, "PICDOWN");
        builder.setContentTitle("Downloading Photos");
        builder.setContentText("Bitlink");
        builder.setSmallIcon(R.drawable.ic_notification);
        builder.setOnlyAlertOnce(true);
        builder.build();
        // Photos are kept in their own database file, separate from the settings database, and the
        // table is created on first use.
        PhotoDbHelper prodPhoto = new PhotoDbHelper(this,"photo.db");
        SQLiteDatabase prodPhotoDb = prodPhoto.getWritableDatabase();
        prodPhotoDb.execSQL("Create table if not exists item_photos (PROD_CODE varchar(10) PRIMARY KEY," +
                "ITEMPHOTO BLOB)");
        // Defaults to "0" when the setting does not yet exist; the value is sent as lastdate.
        PhotoEditOn = setting.getOrCreateSetting("PhotoEditOn", "0", "Photo Edit Time", "String", 506, 0);
        String result;
        JSONArray imageEditTime = null;
        try {
            result = fetchPhotoList(web_co_id,PhotoEditOn,web_url);
            if (result.isEmpty() ||result.contains("NoData") ) return "No new photos";
            if (result.contains("Error:")) return result;
        } catch (Exception e) {
            return e.getMessage();
        }
        try {
            // The reply must be a JSON array of objects with prod_code and photo_edit_time;
            // anything else throws and ends up in the general catch.
            imageEditTime = new JSONArray(result);
            int incr=imageEditTime.length();
            // For a list of 3 rows the bar starts at 0 of 3 and is advanced to 1, 2 and 3 before
            // each row is handled.
            builder.setProgress(incr, 0, false);
            mNotifyManager.notify(notificationId, builder.build());
            for (int i = 0; i < imageEditTime.length(); i++) {
                JSONObject row = imageEditTime.getJSONObject(i);
                builder.setProgress(incr, i+1, false);
                mNotifyManager.notify(notificationId, builder.build());
                Prod_code=row.getString("prod_code");
                PhotoEditTime=row.getString("photo_edit_time");
                // An empty code is skipped only after the progress bar has already counted it.
                if (Prod_code.isEmpty()) continue;
                // For example, company 5 and code A100 give <web_url>/5_photos/A100.jpg.
                URL imageUrl = new URL(web_url + "/" + web_co_id.toString() + "_photos/" +Prod_code + ".jpg");
                HttpURLConnection conn = (HttpURLConnection)imageUrl.openConnection();
                try {
                conn.setReadTimeout(15000);
                conn.setConnectTimeout(10000);
                conn.setRequestMethod("GET");
                // Any status other than 200 skips the row, so neither the stored photo nor
                // PhotoEditOn changes for it.
                int responseCode = conn.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    InputStream inputStream =conn.getInputStream();
                    Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                    inputStream.close();
                    SQLiteDatabase dbm = setting.getWritableDatabase();
                    byte[] qrCode = null;
                    // If the image cannot be decoded, ITEMPHOTO is still written, but as null.
                    if (bitmap != null) {
                        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                        qrCode=outputStream.toByteArray();
                    }
                    ContentValues cv = new ContentValues();
                    cv.put("ITEMPHOTO", qrCode);
                    // Checks whether the code already exists, then updates that row or inserts a
                    // new one, so each code keeps a single row (PROD_CODE is the key).
                    Cursor cr=prodPhotoDb.rawQuery("select prod_code from item_photos where prod_code = ?",new String[]{Prod_code});
                    if (cr.moveToFirst()){
                        prodPhotoDb.update("ITEM_PHOTOS",cv," prod_code=? ",new String[]{Prod_code});
                    }
                    else {
                        cv.put("PROD_CODE",Prod_code);
                        prodPhotoDb.insert("ITEM_PHOTOS", null, cv);
                    }
                    cr.close();
                    // remember the edit time of the last downloaded photo
                    db.execSQL("update settings set set_value=? where set_name like 'PhotoEditOn' "+" and set_value not like ?", new Object[]{PhotoEditTime, PhotoEditTime});
                }
                } finally {
                conn.disconnect();
                }

            }
            return "Photo update Finished";
        } catch (IOException e) {
            e.printStackTrace();
            return e.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "Photo update Finished";
        }
    }
    @Override
    protected void onHandleIntent(Intent intent) {
                String result = downloadPhotos(DownloadPhotoService.this);
                // Every result, including the empty string from an offline run, is shown.
                Toast.makeText(this, result, Toast.LENGTH_LONG).show();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread for each start, before the intent is queued for the worker.
        Toast.makeText(this, "photos,if any, will be fetched in background", Toast.LENGTH_LONG).show();
        return super.onStartCommand(intent, flags, startId);
    }
}
