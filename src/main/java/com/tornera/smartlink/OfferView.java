/*
 * Shows one offer's photo in a zoomable PhotoView. onCreate reads the offer id, company id and
 * base URL passed by the offer list and starts PhotoLoadTask. That task posts them to the server's
 * photo script and decodes the response into a bitmap, which onPostExecute sets on the view.
 */
package com.tornera.smartlink;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.github.chrisbanes.photoview.PhotoView;

import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class OfferView extends AppCompatActivity {
    String offerId;
    String coId;
    String url;
    PhotoView photoView;
    ProgressBar progressBar;
    SmartLinkHelper apiHelper=new SmartLinkHelper();

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offer_view);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        photoView = (PhotoView) findViewById(R.id.imageviewphoto);
        progressBar = findViewById(R.id.progressBar4);
        Bundle bundle = this.getIntent().getExtras();
        // The photo is loaded whenever the view has no image, including when the activity is
        // recreated from saved state.
        if (savedInstanceState == null || photoView.getDrawable() == null) {
            // With no extras no request is made, and the view stays empty.
            if (bundle != null) {
                offerId = bundle.getString("OfferID");
                coId = bundle.getString("CoID");
                url = bundle.getString("url");
                PhotoLoadTask photoLoadTask = new PhotoLoadTask();
                photoLoadTask.execute();
            }
        }
    }

    /**
     * Requests the file named "off_" plus the offer id, while the list's thumbnails use
     * "thump_off_"; offer 12, for example, requests "off_12".
     */
    private class PhotoLoadTask extends AsyncTask<String, Void, Bitmap> {
        final int connectTimeout = 15000;
        /**
         * The read timeout is twice the 15000 ms that the list thumbnails allow.
         */
        final int readTimeout = 30000;

        @Override
        protected Bitmap doInBackground(String... strings) {
            try {
                URL url = new URL(OfferView.this.url + "/cl_getofferphoto.php");
                JSONObject reqjson = new JSONObject();
                reqjson.put("CoID", coId.toString());
                reqjson.put("FileName", "off_" + offerId.toString());
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // The nested finally blocks close the writer, the response stream and the
                // connection whether the request succeeds or throws.
                try {
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setReadTimeout(readTimeout);
                conn.setConnectTimeout(connectTimeout);
                conn.setRequestMethod("POST");
                OutputStream outputStream = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                try {
                    writer.write(apiHelper.URLEncodedJson(reqjson));
                    writer.flush();
                } finally {
                    writer.close();
                }
                outputStream.close();
                // A status other than 200 falls through to return null, the same result as an
                // exception or a body that does not decode.
                if (conn.getResponseCode() == 200) {
                    InputStream inputStream = conn.getInputStream();
                    try {
                        return BitmapFactory.decodeStream(inputStream);
                    } finally {
                        inputStream.close();
                    }
                }
                } finally {
                    conn.disconnect();
                }
            } catch (Exception ex) {
                Log.e("OfferView", "Failed to load offer photo", ex);
                return null;
            }
            return null;

        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A null bitmap clears the view, and the toast then reports the failed load.
            photoView.setImageBitmap(bitmap);
            progressBar.setVisibility(View.INVISIBLE);
            if (bitmap == null) {
                Toast.makeText(OfferView.this, "Unable to load photo", Toast.LENGTH_SHORT).show();
            }

        }

        @Override
        protected void onPreExecute() {
            // The spinner is shown on the UI thread before the request starts and hidden again in
            // onPostExecute.
            progressBar.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }
    }


}
