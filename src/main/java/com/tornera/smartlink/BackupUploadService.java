/*
 * Backs up the financial-year database in the background and uploads it. onHandleIntent does
 * nothing unless the isSales or isRec setting is True. Otherwise it copies the database file into
 * the storage directory, zips the copy, and posts the zip twice through uploadBackup: first to the
 * configured web URL, then to a fixed alternate address. File names carry the web company id, the
 * client code and the English weekday name, so each weekday has its own backup, which is
 * overwritten a week later. MediaScanner asks the system media scanner to index each new file, and
 * its callbacks do nothing.
 */
package com.tornera.smartlink;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.SystemClock;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class BackupUploadService extends IntentService {
    SmartLinkHelper  utils = new SmartLinkHelper();
    Context context = this;

    public BackupUploadService() {
        super("BackupUpload");
    }

    /**
     * Posts targetFile as a multipart form field named dbzip to cl_upload_bkpfile.php under the
     * base URL, which is the configured web URL unless testserver is 2. Returns No Internet when
     * offline. Otherwise it returns Upload Finished whether or not the file existed or the
     * transfer succeeded, because exceptions are only printed.
     */
    public  String uploadBackup(Context context, File targetFile, int testserver){
        SmartLinkDatabaseHelper dbHelper = new SmartLinkDatabaseHelper(context, utils.getFinYearDbName(context));
        String webAddr = utils.getWebUrl(dbHelper);
        if (!utils.isOnline(context)){
            return "No Internet";
        }
        String sourceFileUri = targetFile.getAbsolutePath();
        if (testserver==2){webAddr = "https://backup-server.example";}

        if (targetFile.isFile()) {
            try{
                String upLoadServerUriop = webAddr + "/cl_upload_bkpfile.php";
                FileInputStream fileInputStream = new FileInputStream(targetFile);

                URL url = new URL(upLoadServerUriop);
                HttpURLConnection connection = (HttpURLConnection)url.openConnection();
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setUseCaches(false);
                String BOUNDARY = "*****";
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Connection", "Keep-Alive");
                connection.setRequestProperty("ENCTYPE", "multipart/form-data");
                connection.setRequestProperty("Content-Type", "multipart/form-data;boundary="+BOUNDARY);
                connection.setRequestProperty("dbzip", targetFile.getName());

                DataOutputStream dos = new DataOutputStream(connection.getOutputStream());

                // The body is laid out as a boundary line, a part header naming the field and
                // file, a blank line, the raw file bytes, a CRLF, and a closing boundary with a
                // trailing --. The boundary must match the one given in the Content-Type header.
                dos.writeBytes("--"+ BOUNDARY +"\r\n");
                String connstr = "Content-Disposition: form-data; " +
                        "name=\"dbzip\";filename=\"" +
                        targetFile.getName() + "\"" + "\r\n";
                dos.writeBytes(connstr);
                dos.writeBytes("\r\n");
                int bytesAvailable = fileInputStream.available();
                // The file is sent in chunks of at most 1 MiB, each sized from available(). A 2.5
                // MiB file goes out as 1 MiB, 1 MiB and 0.5 MiB; then available() returns 0, the
                // zero-length read returns 0 and the loop ends. An empty file writes no bytes.
                int maxBufferSize = 1024*1024;
                int bufferSize = Math.min(bytesAvailable, maxBufferSize);
                byte[] buffer = new byte[bufferSize];
                // read file and write it into form...
                int bytesRead = fileInputStream.read(buffer, 0, bufferSize);
                while (bytesRead > 0)
                {
                    dos.write(buffer, 0, bytesRead);
                    bytesAvailable = fileInputStream.available();
                    bufferSize = Math.min(bytesAvailable, maxBufferSize);
                    bytesRead = fileInputStream.read(buffer, 0, bufferSize);
                }
                // send multipart form data necesssary after file
                // data...
                dos.writeBytes("\r\n");
                dos.writeBytes("--"+ BOUNDARY +"--"+"\r\n");
                // Responses from the server (code and message)
                int seveResponseCode = connection.getResponseCode();
                // Reading the response code and message makes the connection send the request and
                // wait for the server's reply.
                String serverResponseMessage = connection.getResponseMessage();

                fileInputStream.close();
                dos.flush();
                dos.close();

            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return "Upload Finished";
    }


    @Override
    protected void onHandleIntent(Intent intent) {

        SmartLinkDatabaseHelper dbHelper = new SmartLinkDatabaseHelper(context, utils.getFinYearDbName(context));
        Boolean isSales = dbHelper.getOrCreateSetting("isSales","False","Sales Bill Creation","Boolean",508,0).equals("True");
        Boolean isReceipt = dbHelper.getOrCreateSetting("isRec","False","Receipts Entry","Boolean",508,0).equals("True");
        if (!isSales && !isReceipt) {
           return;
        }
        String clientCodeWeb = dbHelper.getOrCreateSetting("web_co_id","0"," web_co_id","String",507,0);
        String clientCode = dbHelper.getOrCreateSetting("client_codew","","Client tvpcode on w. server","String",502,0);
        String oldDBName = utils.getFinYearDbName(context);
        File ballevelDirectory = utils.getStorageDir(context);

        // The weekday name is formatted in the UK locale, for example Monday, so file names stay
        // English whatever the device language.
        String weekday = new SimpleDateFormat("EEEE", Locale.UK).format(Calendar.getInstance().getTime());
        String dbfilename = clientCodeWeb + "-" + clientCode + "-" + weekday + "-" + oldDBName;

        File currentDB = context.getDatabasePath(oldDBName);
        File backupDB = new File(ballevelDirectory, dbfilename);

        // An old copy for the same weekday is removed first. If the delete throws, the whole
        // backup is abandoned.
        if (backupDB.exists()){try{backupDB.delete();}catch (Exception e){return;}}

        try {
            FileChannel src = new FileInputStream(currentDB).getChannel();
            FileChannel dst = new FileOutputStream(backupDB).getChannel();
            // Copies the whole database file in one channel transfer starting at offset 0.
            dst.transferFrom(src, 0, src.size());
            src.close();
            dst.close();
            MediaScanner ms = new MediaScanner();
            ms.scanFile(context, backupDB.getAbsolutePath());
            File zipfile = new File(ballevelDirectory.getAbsolutePath(),  "/" + clientCodeWeb + "-" + clientCode + "-" + weekday + "-smartlinkData.zip");
            if (zipfile.exists()) {
                zipfile.delete();
            }


            try {
                String[] zipFiles = new String[1];
                zipFiles[0] = backupDB.getAbsolutePath();
                // The zip path built here is the same as zipfile above, so the existence check
                // below sees the new archive.
                utils.zipFiles(zipFiles, ballevelDirectory.getAbsolutePath() + "/" + clientCodeWeb + "-" + clientCode + "-" + weekday + "-" + "smartlinkData.zip");
                // Blocks only this worker thread, for two seconds, before the archive is scanned
                // and checked.
                SystemClock.sleep(2000);

                ms.scanFile(context, zipfile.getAbsolutePath());
                String upstaus="";
                if (zipfile.exists()) {
                    // Both uploads always run in order, the second regardless of the first one's
                    // result.
                    upstaus = uploadBackup(this,zipfile,1);
                    upstaus = uploadBackup(this,zipfile,2);
                }

            } catch (RuntimeException e) {
                e.printStackTrace();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Passes itself as the scan client but ignores the connection and completion callbacks, so a
     * scan is requested without waiting for it.
     */
    private class MediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {
        @Override
        public void onMediaScannerConnected() {

        }


        @Override
        public void onScanCompleted(String s, Uri uri) {

        }

        public void scanFile(Context con, String path) {
            MediaScannerConnection.scanFile(con, new String[]{path}, null, this);
        }
    }


}
