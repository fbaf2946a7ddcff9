/*
 * Runs entirely from onCreate and has no layout. It deletes three temporary database files if
 * present, copies the current financial-year database into the storage directory, and then closes
 * the activity.
 */
package com.tornera.smartlink;

import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class ClearTempfiles extends AppCompatActivity {

    /**
     * Each file is handled in its own try, so a failure on one does not stop the others. The
     * success toast appears even when the file did not exist.
     */
    private void clearTempFiles(){
        File dbFile = getDatabasePath("holdtemp.db");
        try{
            if (dbFile.exists()){
                dbFile.delete();
            }
            Toast.makeText(this, "Temp files cleared ", Toast.LENGTH_LONG).show();
        }catch (Exception e){Toast.makeText(this, "Error deleting Temp files " + e.getMessage(), Toast.LENGTH_LONG).show();}

        File dbFile2 = getDatabasePath("Reptemp.db");
        try{
            if (dbFile2.exists()){
                dbFile2.delete();
            }
            Toast.makeText(this, "Temp files cleared ", Toast.LENGTH_LONG).show();
        }catch (Exception e){Toast.makeText(this, "Error deleting Temp files " + e.getMessage(), Toast.LENGTH_LONG).show();}

        File dbFile3 = getDatabasePath("tempInv.db");
        try{
            if (dbFile3.exists()){
                dbFile3.delete();
            }
            Toast.makeText(this, "Temp files cleared ", Toast.LENGTH_LONG).show();
        }catch (Exception e){Toast.makeText(this, "Error deleting Temp files " + e.getMessage(), Toast.LENGTH_LONG).show();}


        try {
            SmartLinkHelper utils = new SmartLinkHelper();
            String oldDBName = utils.getFinYearDbName(this);
            File currentDB = getDatabasePath(oldDBName);
            try (FileInputStream myInput = new FileInputStream(currentDB)) {

            // The prefix is the time of day as HHmmss. For example, 14:30:05 gives 143005 followed
            // by the database name, so copies made in different seconds do not overwrite each
            // other.
            String weekday = new SimpleDateFormat("HHmmss", Locale.UK).format(Calendar.getInstance().getTime());
            String backupDbName = utils.getStorageDir(this).getAbsolutePath()+ "/" + weekday+oldDBName;

            // Set the output file stream up:
            try (OutputStream myOutput = new FileOutputStream(backupDbName)) {

            // Transfer bytes from the input file to the output file
            byte[] buffer = new byte[1024];
            int length;
            // Copies in blocks of up to 1024 bytes until read returns -1 at end of file.
            while ((length = myInput.read(buffer)) > 0) {
                myOutput.write(buffer, 0, length);
            }

            // Close and clear the streams
            myOutput.flush();
            // Closing here and again in try-with-resources does no harm, because a second close of
            // these streams has no effect.
            myOutput.close();
            myInput.close();
            }
            }
        }catch (Exception e){
            e.printStackTrace();
            Toast.makeText(this, "Error creating backup " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
        // The activity finishes whether or not the backup copy succeeded.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        clearTempFiles();

    }
}
