/*
 * Shows a splash layout for a fixed delay, then opens the login screen and finishes itself. During
 * onCreate it reads the web_co_id setting from the financial-year database. When that value is
 * non-empty, it makes sure a co_photos table exists in the photo database and either shows the
 * stored PHOTO_MAIN image as the background or inserts a row with zeroed times for that company.
 * Exceptions from font or photo loading are swallowed so the timed hand-off to login still runs.
 */
package com.tornera.smartlink;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class SplashScreen extends AppCompatActivity {
    TextView termsTextView;
    TextView headTextView;
    ProgressDialog progressDialog;
    SmartLinkHelper smartLinkHelper = new SmartLinkHelper();
    /**
     * Built at field initialisation with the activity as context; it is opened in onCreate and
     * closed again in onDestroy.
     */
    CoPhotoDbHelper coPhotoDbHelper = new CoPhotoDbHelper(SplashScreen.this);

    Boolean started = false;
    /**
     * Delay in milliseconds passed to postDelayed, so with 3000 the login screen opens three
     * seconds after onCreate.
     */
    private static int SPLASH_DELAY_MS = 3000;//splash screen will be shown for 3 seconds
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        //To Hide the ActionBar
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        actionBar.hide();

        termsTextView = (TextView) findViewById(R.id.textViewterms);
        headTextView = (TextView) findViewById(R.id.textViewHead);
        //Code to Change the font
        Typeface coord;
        try {
            // A missing or unreadable font asset throws here, and the empty catch leaves the
            // default typeface in place.
            coord = Typeface.createFromAsset(this.getAssets(), "fonts/Courgette-Regular.ttf");
            termsTextView.setTypeface(coord);

        } catch (Exception e) {
        }
        //To Change the font ends here
        started = true;
        try {
            /*Checking for webCoId preference  starts here*/
            SmartLinkDatabaseHelper smartLinkDatabaseHelper = new SmartLinkDatabaseHelper(SplashScreen.this, smartLinkHelper.getFinYearDbName(SplashScreen.this));
                /*Getting the company logo if webCoId is already set*/
            String webCoIdTemp = smartLinkDatabaseHelper.getOrCreateSetting("web_co_id", "", "web_co_id", "String", 507, 0);
            smartLinkDatabaseHelper.close();
            // An empty setting means no company is set, so the photo database is not opened at
            // all.
            if (!webCoIdTemp.isEmpty()) {

                SQLiteDatabase sqLiteDatabase = coPhotoDbHelper.getWritableDatabase();
                // Created on demand so the select below cannot fail on a fresh database; both time
                // columns default to 0.
                String query = "Create table IF NOT EXISTS co_photos (_id INTEGER PRIMARY KEY AUTOINCREMENT,COMP_ID INTEGER ,CO_PHOTO BLOB,CO_PHOTO_TIME long default 0,PHOTO_MAIN BLOB,PHOTO_MAIN_TIME long default 0)";
                sqLiteDatabase.execSQL(query);

                String webCoId=webCoIdTemp;
                String querycophoto = "Select PHOTO_MAIN from co_photos where comp_id=?";
                Cursor cursorphoto = sqLiteDatabase.rawQuery(querycophoto, new String[]{webCoId});
                try {

                // Only the first matching row for the company is read.
                if (cursorphoto.moveToFirst()) {
                    ImageView imageView = findViewById(R.id.imageViewbkg);
                    byte[] imgByte = cursorphoto.getBlob(cursorphoto.getColumnIndex("PHOTO_MAIN"));

                    // A row inserted by the else branch has no photo, so its null blob clears the
                    // image view instead of being decoded.
                    if(imgByte!=null){
                        Bitmap bitmap = BitmapFactory.decodeByteArray(imgByte, 0, imgByte.length);
                        imageView.setImageBitmap(bitmap);
                    }else{
                        imageView.setImageBitmap(null);
                    }

                } else {
                    /*When cursor is empty*/
                    ContentValues cv = new ContentValues();
                    // Registers the company with zero timestamps so the next splash finds a row
                    // and takes the branch above.
                    cv.put("PHOTO_MAIN_TIME", "0");
                    cv.put("CO_PHOTO_TIME", "0");
                    cv.put("COMP_ID", webCoId);
                    sqLiteDatabase.insert("co_photos", null, cv);
                }
                } finally {
                    // Closed in finally so the cursor and database are released even if decoding
                    // throws; the outer catch then absorbs the error.
                    cursorphoto.close();
                    sqLiteDatabase.close();
                }
            }

        } catch (Exception e) {
        }
        // Scheduled after both try blocks so login opens even when loading the settings or the
        // photo failed.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // This method will be executed once the timer is over
                // Start the login activity
                Intent i = new Intent(getApplicationContext(), LoginActivity.class);
                startActivity(i);
                // close this activity
                finish();
            }
        }, SPLASH_DELAY_MS);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Errors while closing are ignored so teardown still reaches the dialog cancel.
            coPhotoDbHelper.close();
        } catch (SQLiteException ex) {
        }
        try {
            // Nothing in this class assigns progressDialog, so the catch covers the null case.
            progressDialog.cancel();
        } catch (Exception ex) {
        }
    }


    /**
     * The empty body replaces the default behaviour, so the back key does nothing while the splash
     * is showing.
     */
    @Override
    public void onBackPressed() {

    }
}
