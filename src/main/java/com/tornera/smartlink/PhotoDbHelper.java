package com.tornera.smartlink;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * A named scratch database (photo.db, holdtemp.db, Reptemp.db). Its users create and drop their
 * own tables; only item_photos is made here, since popProductActivity reads it without creating it.
 */
public class PhotoDbHelper extends SQLiteOpenHelper {

    public PhotoDbHelper(Context context, String name) {
        super(context, name, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("Create table IF NOT EXISTS item_photos (PROD_CODE varchar(10) PRIMARY KEY, ITEMPHOTO BLOB)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
    }
}
