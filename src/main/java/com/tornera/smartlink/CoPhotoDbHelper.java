package com.tornera.smartlink;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The install-wide configuration database, MANConfig.db: the financial-year list, a mirror of the
 * registration rows, the company photos and conf_settings. The constructor must not use the
 * context, since SplashScreen builds this in a field initializer.
 */
public class CoPhotoDbHelper extends SQLiteOpenHelper {

    private Context context;

    public CoPhotoDbHelper(Context context) {
        super(context, "MANConfig.db", null, 1);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("Create table IF NOT EXISTS Fin_Years (_id INTEGER PRIMARY KEY AUTOINCREMENT, DB_Name VARCHAR, isActive TINYINT, WAREA INTEGER)");
        db.execSQL("Create table IF NOT EXISTS Reg_Data (_ID INTEGER PRIMARY KEY AUTOINCREMENT, KEY_NAME VARCHAR(40), KEY_VALUE VARCHAR(40)," +
                "CRYPT_VALUE VARCHAR(100),REG_VALUE VARCHAR(40))");
        db.execSQL("Create table IF NOT EXISTS co_photos (_id INTEGER PRIMARY KEY AUTOINCREMENT, COMP_ID INTEGER, CO_PHOTO BLOB, " +
                "CO_PHOTO_TIME long default 0, PHOTO_MAIN BLOB, PHOTO_MAIN_TIME long default 0)");
        db.execSQL("Create table IF NOT EXISTS conf_settings (_id INTEGER PRIMARY KEY AUTOINCREMENT, SET_NAME VARCHAR(50)," +
                "SET_VALUE VARCHAR(200),VALUE_TYPE VARCHAR(10),DESCRIPTION VARCHAR(50))");

        ContentValues values = new ContentValues();
        values.put("DB_Name", "smartlink.db");
        values.put("isActive", 1);
        values.put("WAREA", 1);
        db.insert("Fin_Years", null, values);

        SmartLinkHelper deviceIds = new SmartLinkHelper();
        String[][] keys = {{"IMEI_NO", deviceIds.getImei(context)}, {"ANDROID_ID", deviceIds.getAndroidId(context)},
                {"INSTALL_ID", deviceIds.getInstallId(context)}};
        for (String[] key : keys) {
            values = new ContentValues();
            values.put("KEY_NAME", key[0]);
            values.put("KEY_VALUE", key[1]);
            db.insert("Reg_Data", null, values);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
    }
}
