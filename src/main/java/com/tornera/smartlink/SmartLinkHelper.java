/*
 * Shared helpers for an Android sales and accounting app. They cover input filtering,
 * device-derived activation and install keys, and a reversible character-shift cipher used for
 * small files and registration values. Other helpers allocate serial numbers, format amounts and
 * dates, check day closing against the DayClose table, and rebuild scratch tables of stock
 * summaries and per-product stock ledgers. The rest add up customer balances and view, share,
 * print or zip files. Most database helpers take a SmartLinkDatabaseHelper and query its readable
 * or writable database, while the registration, financial-year and installation lookups also open
 * a CoPhotoDbHelper database that keeps a second copy of the reg_data rows. Registration checks
 * compare stored values with encrypt() of the current device ids, so encrypt's output has to stay
 * the same for existing rows to keep matching.
 */
package com.tornera.smartlink;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Apart from the public sanitizingFilter field the class keeps no state, which is why several
 * methods simply create another SmartLinkHelper to call its siblings.
 */
public class SmartLinkHelper {
    /**
     * Edit filter for text fields: each inserted chunk has & turned into a comma, % and ? removed,
     * and any of ()[]<>{} turned into '-', and the returned string replaces what was typed or
     * pasted.
     */
    public InputFilter sanitizingFilter = new InputFilter() {
        public CharSequence filter(CharSequence src, int start,
                                   int end, Spanned dst, int dstart, int dend) {
            // The whole src is converted, not only the start..end slice the framework passes, so
            // the replacements apply to everything in src.
            String Source = src.toString();
            if (Source.contains("&")) Source = Source.replace("&", ",");
            if (Source.contains("%")) Source = Source.replace("%", "");
            if (Source.contains("(")) Source = Source.replace("(", "-");
            if (Source.contains(")")) Source = Source.replace(")", "-");
            if (Source.contains("[")) Source = Source.replace("[", "-");
            if (Source.contains("]")) Source = Source.replace("]", "-");
            if (Source.contains("<")) Source = Source.replace("<", "-");
            if (Source.contains(">")) Source = Source.replace(">", "-");
            if (Source.contains("{")) Source = Source.replace("{", "-");
            if (Source.contains("}")) Source = Source.replace("}", "-");
            if (Source.contains("?")) Source = Source.replace("?", "");
            // The 20-character limit applies to the inserted chunk after replacement, not to the
            // field's total length: typing one key at a time never triggers it, while pasting a
            // 25-character text drops the entire paste.
            if (Source.length() > 20) Source = "";
            return Source;

        }
    };

    /**
     * Adds the first two decimal digits of number and keeps the last digit of that sum, e.g. 63
     * gives 6+3=9 → "9" and 56 gives 5+6=11 → "1". number needs at least two digits and must not
     * be negative, otherwise substring or parseInt throws.
     */
    private String checkDigit(int number) {
        String sumStr = Integer.toString(number).substring(0, 1);
        String secondDigit = Integer.toString(number).substring(1, 2);
        sumStr = Integer.toString(Integer.parseInt(sumStr) + Integer.parseInt(secondDigit));
        sumStr = sumStr.trim();
        return sumStr.substring(sumStr.length() - 1, sumStr.length());
    }

    /**
     * Builds a 15-digit activation code from a device number: non-digits are stripped, fifteen
     * fixed positions (index 1 twice, up to index 15) are each turned into one digit by
     * checkDigit, and the digits are grouped in fours with dashes. Fewer than 16 digits makes
     * charAt throw, which the catch turns into an empty string.
     */
    public String generateActivationCode(String ImeiNo) {
        String tempStr = "";
        try {
            ImeiNo = ImeiNo.replaceAll("\\D+", "");
            // charAt returns a char, so "+ 8" adds to its character code rather than its digit
            // value: '3' is 51, 51+8=59, and checkDigit gives 5+9=14 → "4". Each picked digit
            // therefore maps to a code between 48+offset and 57+offset.
            tempStr = tempStr + checkDigit(ImeiNo.charAt(1) + 8);
            tempStr = tempStr + checkDigit(ImeiNo.charAt(4) + 9);
            tempStr = tempStr + checkDigit(ImeiNo.charAt(12) + 14);
            tempStr = tempStr + checkDigit(ImeiNo.charAt(8) + 11);
            tempStr = tempStr + checkDigit(ImeiNo.charAt(13) + 2);
            tempStr = tempStr + checkDigit(ImeiNo.charAt(7) + 5);
            tempStr = tempStr + checkDigit(ImeiNo.charAt(2) + 13);
            tempStr = tempStr + checkDigit(ImeiNo.charAt(15) + 9);
            tempStr = tempStr + checkDigit(ImeiNo.charAt(5) + 5);
            tempStr = tempStr + checkDigit(ImeiNo.charAt(1) + 3);
            tempStr = tempStr + checkDigit(ImeiNo.charAt(14) + 11);
            tempStr = tempStr + checkDigit(ImeiNo.charAt(10) + 10);
            tempStr = tempStr + checkDigit(ImeiNo.charAt(6) + 7);
            tempStr = tempStr + checkDigit(ImeiNo.charAt(11) + 1);
            tempStr = tempStr + checkDigit(ImeiNo.charAt(9) + 2);
            String tmpString = "";
            // Exactly fifteen checkDigit results were appended, each of one character, so this cut
            // keeps the whole string.
            tempStr = tempStr.substring(0, 15);
            // A dash goes before positions 4, 8 and 12, so the 15 digits become the 18-character
            // form dddd-dddd-dddd-ddd.
            for (int i = 0; i < tempStr.length(); i++) {
                if ((i % 4 == 0) && (i != 0)) {
                    tmpString = tmpString + "-";
                }
                tmpString = tmpString + tempStr.charAt(i);
            }
            return tmpString;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Picks the first usable device identity: an IMEI of at least 14 characters (tag "-0"),
     * otherwise an Android id of at least 10 characters (tag "-1"), otherwise the install id (tag
     * "-2"). It turns that identity into a digit string of up to 16 characters, groups it in fours
     * with dashes and appends the tag. updateRegistration branches on the same "-0" and "-1"
     * values to decide which reg_data row to write.
     */
    public String generateInstallKey(String ImeiNo, String AndroidId, String InstallID) {
        String retStr = "";
        String ComputedPart = "";
        if (ImeiNo != null && ImeiNo.length() >= 14) {
            ComputedPart = "-0";
            // A value over 16 characters is cut to 15 and then left-padded with zeros to 16; 14
            // characters become "00" plus the value, and exactly 16 stays as it is.
            if (ImeiNo.length() > 16) ImeiNo = ImeiNo.substring(0, 15);
            while (ImeiNo.length() < 16) {
                ImeiNo = "0" + ImeiNo;
            }

        } else {
            if (AndroidId != null && AndroidId.length() >= 10) {
                ComputedPart = "-1";
                int i = 0;
                // tmpStr keeps the digits and tmpStr1 the other characters; when fewer than 8
                // non-digits exist, the digits are appended to tmpStr1 so the loop has enough
                // characters to draw from.
                String tmpStr = AndroidId.replaceAll("\\D+", "");
                String tmpStr1 = AndroidId.replaceAll("\\d", "");
                if (tmpStr1.length() < 8) tmpStr1 = tmpStr1 + tmpStr;
                // Each step appends the decimal character code of the next tmpStr1 character until
                // at least 16 digits exist. For "a1b2c3d4e5", "12345" grows by 97, 98, 99, 100 and
                // 101 to 17 digits and is cut to 1234597989910010, giving the key
                // 1234-5979-8991-0010-1.
                while (tmpStr.length() < 16) {
                    tmpStr = tmpStr + (int) tmpStr1.charAt(i);
                    i++;
                }
                // Each character code adds two or three digits, so the loop can overshoot 16; the
                // extra digits are cut off here.
                if (tmpStr.length() > 16) {
                    ImeiNo = tmpStr.substring(0, 16);
                } else {
                    ImeiNo = tmpStr;
                }

            } else {
                ComputedPart = "-2";

                int i = 0;
                // Same derivation as the Android-id branch, applied to the install id, which must
                // not be null on this path.
                String tmpStr = InstallID.replaceAll("\\D+", "");
                String tmpStr1 = InstallID.replaceAll("\\d", "");
                if (tmpStr1.length() < 8) tmpStr1 = tmpStr1 + tmpStr;
                while (tmpStr.length() < 16) {
                    tmpStr = tmpStr + (int) tmpStr1.charAt(i);
                    i++;
                }
                // On this branch an overlong result is cut to its first 15 characters, so the
                // grouped key ends in a three-digit group before the "-2" tag.
                if (tmpStr.length() > 16) {
                    ImeiNo = tmpStr.substring(0, 15);
                } else {
                    ImeiNo = tmpStr;
                }
            }

        }


        // Groups the chosen digits in fours; 16 characters give dddd-dddd-dddd-dddd, and the tag
        // is then appended.
        for (int i = 0; i < ImeiNo.length(); i++) {
            if ((i % 4 == 0) && (i != 0)) {
                retStr = retStr + "-";
            }
            retStr = retStr + ImeiNo.charAt(i);

        }
        retStr = retStr + ComputedPart;
        return retStr;
    }

    /**
     * Inverse of encrypt. The first encrypted character is 2×c0+1 for plain first character c0, so
     * (first−1)/2+1 recovers the shift c0+1, which is then subtracted from every character. For
     * "AB", 'A' (65) gives shift 66, the encrypted codes are 131 and 132, and (131−1)/2+1 = 66
     * restores 65 and 66. A null or empty input gives "".
     */
    public String decrypt(String sourceStr) {
        String tempStr = "";
        if (sourceStr == null) sourceStr = "";
        if (sourceStr.length() == 0) return "";
        int sourceLen = sourceStr.length();
        // The encrypted first character is always odd, so the division by 2 here is exact.
        int first = (sourceStr.charAt(0)) - 1;
        first = (first / 2) + 1;
        for (int i = 0; i < sourceLen; i++) {
            int mid = sourceStr.charAt(i);
            mid = mid - first;
            char dword = ((char) mid);
            tempStr = tempStr + dword;
        }
        return tempStr;
    }

    /**
     * Shifts every character up by the code of the trimmed text's first character plus one, so the
     * key travels inside the result and decrypt needs nothing else. Surrounding spaces are trimmed
     * first, so a round trip returns the trimmed text. null and "" both give "".
     */
    public String encrypt(String sourceStr) {
        String tempStr = "";
        if (sourceStr == null) return "";
        if (sourceStr.isEmpty()) return "";
        sourceStr.length();
        sourceStr = sourceStr.trim();
        int sourceLen = sourceStr.length();
        // With plain "AB" the shift is 66, so 'A' becomes 131 and 'B' becomes 132; codes above 127
        // are why written bytes depend on the charset used by getBytes and new String.
        int first = ((int) sourceStr.charAt(0) + 1);
        for (int i = 0; i < sourceLen; i++) {
            int mid = ((int) sourceStr.charAt(i) + first);
            char dword = ((char) mid);
            tempStr = tempStr + dword;
        }
        return tempStr;
    }

    /**
     * Returns the decrypted contents of loginInfo.log only when the file's last-modified day of
     * the month equals today's. On any other day the file is deleted and "" is returned. Only the
     * day number is compared, so a file written on the 5th is still accepted on the 5th of a later
     * month.
     */
    public String readLoginInfo(Context aAppContext) throws IOException {
        File mInfoFile = new File(aAppContext.getFilesDir(), "loginInfo.log");
        String RetStr = "";
        // For a missing file lastModified gives 0, which lands on the first day of the month or
        // the last day of the previous one depending on time zone. On other days the deletion is
        // skipped because the file does not exist, and on those days exists() below is false, so
        // "" comes back either way.
        Long fileDate = mInfoFile.lastModified();
        Date modifiedDt = new Date(fileDate);
        Calendar cal = Calendar.getInstance();
        cal.setTime(modifiedDt);
        int fileDay = cal.get(Calendar.DAY_OF_MONTH);
        cal.setTime(new Date());
        if (fileDay != cal.get(Calendar.DAY_OF_MONTH)) {
            try {
                if (mInfoFile.exists())
                    mInfoFile.delete();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            return "";
        }
        if (mInfoFile.exists()) {
            try {

                // The whole file is read into a buffer sized to its length and decoded with the
                // platform default charset before decrypt reverses the shift.
                RandomAccessFile dbfile = new RandomAccessFile(mInfoFile, "r");
                byte[] data = new byte[(int) dbfile.length()];
                dbfile.readFully(data);
                dbfile.close();
                RetStr = decrypt(new String(data));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        return RetStr;
    }

    /**
     * The login day is the first character of the decrypted login info read as a digit, e.g.
     * contents starting "3" give 3. It is -1 when readLoginInfo returns "" for a stale or missing
     * file. A non-digit first character makes parseInt throw.
     */
    public int getLoginDay(Context aAppContext) {
        String infoStr = "";

        try {
            infoStr = readLoginInfo(aAppContext);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            infoStr = null;
        }
        if (infoStr.isEmpty()) {
            return -1;
        } else {
            return Integer.parseInt(infoStr.substring(0, 1));
        }
    }

    /**
     * Always returns null; encrypt and the IMEI comparisons in isRegisteredDevice receive that
     * null.
     */
    public String getImei(Context aAppContext) {
        String IMEI = null;
        return IMEI;

    }

    /**
     * Returns the current number for aSerialName. With autoIncrement it also moves the stored
     * number one step forward, and without it the call is a read-only look. A name with no row
     * gets a new row holding 2 (auto) or 1 and returns 1, so successive auto calls return 1, 2, 3
     * while the row holds the next value to hand out.
     */
    public long nextSerialNo(String aSerialName, Boolean autoIncrement, SmartLinkDatabaseHelper aDbHelper) {
        long exisSerial = 1;
        SQLiteDatabase mdb = aDbHelper.getWritableDatabase();
        String[] columnsToReturn = {"serial_no"};
        Cursor cur = mdb.query("serials", columnsToReturn, "serial_name" + " = ?", new String[]{aSerialName}, null, null, null);

        if (cur == null || cur.getCount() == 0) {
            cur.close();
            ContentValues values = new ContentValues();
            values.put("serial_name", aSerialName);
            if (autoIncrement) {
                values.put("serial_no", 2);
            } else {
                values.put("serial_no", 1);
            }
            mdb.insert("serials", null, values);
            return exisSerial;
        } else {
            // Only the first row is used, so the name is expected to have a single row in serials.
            cur.moveToFirst();
            exisSerial = cur.getLong(0);
            cur.close();
        }
        // The increment runs only after the current value was read, so the value returned is the
        // one before the increment.
        if (autoIncrement) mdb.execSQL("update serials set serial_no=serial_no+1 where serial_name=?;", new Object[]{aSerialName});
        return exisSerial;
    }

    /**
     * Formats as twelve digits, year, month, day, then hour and minute on a 24-hour clock; any
     * exception while formatting yields "".
     */
    public String formatDateTime(Date mDate) {
        String RetStr = "";
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmm");
            RetStr = formatter.format(mDate);

        } catch (Exception e) {
        }
        return RetStr;
    }

    /**
     * Eight-digit yyyyMMdd form, the same shape the transaction tables compare as plain numbers in
     * their SQL; any exception yields "".
     */
    public String formatDate(Date mDate) {
        String RetStr = "";
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
            RetStr = formatter.format(mDate);

        } catch (Exception e) {
        }
        return RetStr;
    }

    /**
     * Amounts get three decimals when the currency symbol contains KD, BD or OM and two otherwise,
     * with no grouping and the default locale's decimal sign. DecimalFormat rounds half-even, so
     * 2.345 with two decimals gives 2.34.
     */
    public String formatAmountPadded(BigDecimal srcAmt, String currencySym) {
        DecimalFormat formatter = new DecimalFormat();
        if (currencySym.contains("KD") || currencySym.contains("BD") || currencySym.contains("OM") ) {

            formatter.setMaximumFractionDigits(3);
            formatter.setMinimumFractionDigits(3);
        } else {
            formatter.setMaximumFractionDigits(2);
            formatter.setMinimumFractionDigits(2);
        }
        formatter.setGroupingUsed(false);
        String textValue = formatter.format(srcAmt);
        int i = textValue.length();
        // Left-pads with spaces until the text is at least 7 characters, so 5 in KD becomes "
        // 5.000" and longer values are left as they are.
        while (i <= 6) {
            textValue = " " + textValue;
            i = textValue.length();

        }
        return textValue;
    }

    /**
     * Same decimals rule as formatAmountPadded but with grouping, e.g. 1234567.5 gives
     * "1,234,567.50" in a locale that groups with commas; toDecimal removes those commas again.
     */
    public String formatAmount(BigDecimal srcAmt, String currencySym) {
        DecimalFormat formatter = new DecimalFormat();
        if (currencySym.contains("KD") || currencySym.contains("BD") || currencySym.contains("OM") ) {

            formatter.setMaximumFractionDigits(3);
            formatter.setMinimumFractionDigits(3);
        } else {
            formatter.setMaximumFractionDigits(2);
            formatter.setMinimumFractionDigits(2);
        }
        formatter.setGroupingUsed(true);
        String textValue = formatter.format(srcAmt);

        return textValue;
    }

    /**
     * Builds the formatter with the same settings as formatAmount, so both return the same text
     * for the same input.
     */
    public String formatAmountGrouped(BigDecimal srcAmt, String currencySym) {
        DecimalFormat formatter = new DecimalFormat();
        if (currencySym.contains("KD") || currencySym.contains("BD") || currencySym.contains("OM") ) {
            formatter.setMaximumFractionDigits(3);
            formatter.setMinimumFractionDigits(3);
        } else {
            formatter.setMaximumFractionDigits(2);
            formatter.setMinimumFractionDigits(2);
        }
        formatter.setGroupingUsed(true);
        String textValue = formatter.format(srcAmt);
        return textValue;
    }

    /**
     * Closes what a CSV export opened, on every path; the writer and cursor may be null.
     */
    public void closeExport(Writer writer, Cursor cursor, SQLiteDatabase db) {
        try {
            // A failing writer close is ignored so the cursor and database below are still closed.
            if (writer != null) writer.close();
        } catch (IOException ignored) {
        }
        if (cursor != null) cursor.close();
        // db is used without a null check, so a database must always be passed.
        if (db.isOpen()) db.close();
    }

    /**
     * The calendar day before a yyyyMMdd date, also as yyyyMMdd: 20260301 gives 20260228.
     */
    public String previousDay(String yyyymmdd) {
        Calendar c = Calendar.getInstance();
        // clear() drops the current time fields so only the parsed year, month and day remain, and
        // the month is zero-based, hence the −1. add() carries across month and year ends. The
        // input needs at least 8 digits.
        c.clear();
        c.set(Integer.parseInt(yyyymmdd.substring(0, 4)), Integer.parseInt(yyyymmdd.substring(4, 6)) - 1, Integer.parseInt(yyyymmdd.substring(6, 8)));
        c.add(Calendar.DATE, -1);
        return new SimpleDateFormat("yyyyMMdd").format(c.getTime());
    }

    /**
     * Rearranges a yyyyMMdd number into dd-MM-yyyy by position; a value with fewer than 8 digits
     * makes substring throw.
     */
    public String formatLongDate(Long dbLongDate) {
        String srcDate = dbLongDate.toString();
        String Year = srcDate.substring(0, 4);
        String Month = srcDate.substring(4, 6);
        String Day = srcDate.substring(6, 8);
        return Day + "-" + Month + "-" + Year;
    }

    /**
     * null or empty text, or a count of zero or less, returns ""; otherwise the text appears count
     * times back to back.
     */
    public String repeat(String srcStr, int count) {
        String RetVal = "";
        if (srcStr != null) {
            if (!srcStr.isEmpty())
                for (int i = 0; i < count; i++) {
                    RetVal = RetVal + srcStr;
                }
        }
        return RetVal;

    }

    /**
     * A package counts as installed when the package manager can return its application info;
     * NameNotFoundException means it cannot.
     */
    public static boolean isPackageInstalled(Context aAppContext, String packagename) {
        {
            try {
                aAppContext.getPackageManager().getApplicationInfo(packagename, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
    }

    /**
     * Each call creates a new InstallIdProvider, so its cache lasts only for this call and the id
     * is read from the file every time. If the provider yields null, a twelve-digit stamp of the
     * current time in MMyyHHmmssdd order is used instead.
     */
    public String getInstallId(Context myContext) {
        String retStr = new InstallIdProvider().loadInstallId(myContext);
        if (retStr == null) {
            SimpleDateFormat formatter = new SimpleDateFormat("MMyyHHmmssdd");
            retStr = formatter.format(new Date());
        }
        return retStr;
    }

    /**
     * Reads ANDROID_ID from secure settings; any exception yields null, which generateInstallKey
     * treats like a missing Android id.
     */
    public String getAndroidId(Context myContext) {
        String retStr = null;
        try {
            retStr = Settings.Secure.getString(myContext.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
        }
        return retStr;

    }

    /**
     * Looks up the active Fin_Years row with WAREA=1 in the CoPhoto database. Without such a row
     * it keeps "smartlink.db" and shows a toast, so it has to run on a thread with a looper such
     * as the main thread.
     */
    public String getFinYearDbName(Context myContext) {
        String RetStr = "smartlink.db";
        String sqlCmd = "Select DB_Name from Fin_Years where isActive and WAREA=" + "1";
        CoPhotoDbHelper mCoPhotoHelper = new CoPhotoDbHelper(myContext);
        SQLiteDatabase mCoPhotoDB = mCoPhotoHelper.getReadableDatabase();
        Cursor mFileCursor = mCoPhotoDB.rawQuery(sqlCmd, null);
        if (mFileCursor.moveToFirst()) {
            RetStr = mFileCursor.getString(0);
        } else {
            Toast.makeText(myContext, "Error getting FY DB Name", Toast.LENGTH_SHORT).show();
        }
        mCoPhotoDB.close();
        mCoPhotoHelper.close();

        return RetStr;
    }

    /**
     * Loads the printer name and column-count settings, creating them with " " and "32" when
     * absent, and shows a dialog with one field for each. OK writes both fields back to the
     * settings table. builder.show() returns at once, so the value returned at the end is the name
     * stored before the user answers.
     */
    public String showBtPrinterSettings(Context myContext, SmartLinkDatabaseHelper aDbHelper, String printerSetting,
                                        String columnsSetting, String printerDesc) {
        String printerName = aDbHelper.getOrCreateSetting(printerSetting, " ", printerDesc, "String", 121, 0);
        String columns = aDbHelper.getOrCreateSetting(columnsSetting, "32", "Printable Characters-2 in=32, 3 in = 48", "String", 122, 0);
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(myContext);
        builder.setTitle("Set BT Printer Name");
        builder.setMessage(printerDesc + "\n Printable Columns-2 inch =32, 3 inch = 48");
        LinearLayout layout = new LinearLayout(myContext);
        layout.setOrientation(LinearLayout.VERTICAL);
        EditText printerNameText = new EditText(myContext);
        printerNameText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        printerNameText.setInputType(InputType.TYPE_CLASS_TEXT);
        printerNameText.setText(printerName);
        printerNameText.setHint("BT Printer Name");
        layout.addView(printerNameText);
        EditText columnsText = new EditText(myContext);
        columnsText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        columnsText.setInputType(InputType.TYPE_CLASS_TEXT);
        columnsText.setText(columns);
        columnsText.setHint("Columns (2 inch=32 / 3 inch = 48");
        layout.addView(columnsText);
        builder.setView(layout);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The click handler runs later on the UI thread, so it opens its own writable
                // database and closes it once both updates are done.
                SQLiteDatabase mdb = aDbHelper.getWritableDatabase();
                mdb.execSQL("update settings set set_value=? where set_name like '" + printerSetting + "'",
                        new Object[]{printerNameText.getText().toString()});
                // Fewer than 32 printable columns is not accepted
                if (columnsText.getText().toString().isEmpty() || Integer.parseInt(columnsText.getText().toString()) < 32) {
                    // Writing the corrected value back into the field makes the following update
                    // read "32"; e.g. "24" is saved as 32 while "48" is kept.
                    columnsText.setText("32");
                }
                mdb.execSQL("update settings set set_value=? where set_name like '" + columnsSetting + "'",
                        new Object[]{columnsText.getText().toString()});
                mdb.close();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
        // Read right after the dialog opens, so it still reflects the earlier stored name, not
        // what the user will enter.
        return aDbHelper.getOrCreateSetting(printerSetting, " ", printerDesc, "String", 121, 0);
    }

    /**
     * Inner (non-static) class so it can use the outer encrypt and decrypt. It keeps the install
     * id in TempInst.dbf under the app's files directory and caches it per instance after the
     * first load.
     */
    public class InstallIdProvider {

        private String cachedInstallId = null;

        /**
         * Reads the whole file into a buffer sized to its length, decodes it with the default
         * charset and reverses encrypt.
         */
        private String readEncryptedFile(File encryptedDbFile) throws IOException {
            RandomAccessFile dbfile = new RandomAccessFile(encryptedDbFile, "r");
            byte[] data = new byte[(int) dbfile.length()];
            dbfile.readFully(data);
            dbfile.close();
            return decrypt(new String(data));
        }

        /**
         * Creates or overwrites the file with the encrypted text of a new random UUID, whose 36
         * characters start with a hex digit that sets the shift.
         */
        private void writeNewInstallId(File encryptedDbFile) throws IOException {
            FileOutputStream newDbOutStream = new FileOutputStream(encryptedDbFile);
            newDbOutStream.write(encrypt(UUID.randomUUID().toString()).getBytes());
            newDbOutStream.close();
        }

        /**
         * synchronized so two threads on the same provider cannot both create the file. The id is
         * always re-read from disk even right after writing it, so the cached value matches the
         * stored one. Any I/O failure becomes a RuntimeException.
         */
        public synchronized String loadInstallId(Context aAppContext) {
            if (cachedInstallId == null) {
                File encryptedInstallIdFile = new File(aAppContext.getFilesDir(), "TempInst.dbf");
                try {
                    if (!encryptedInstallIdFile.exists()) {
                        writeNewInstallId(encryptedInstallIdFile);
                    }
                    cachedInstallId = readEncryptedFile(encryptedInstallIdFile);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
            return cachedInstallId;
        }
    }

    /**
     * Removing loginInfo.log makes readLoginInfo return "" and getLoginDay −1 until the file is
     * written again; regshown.log is removed as well, and errors are ignored.
     */
    public void deleteLogFiles(Context aAppContext) {
        File mInfoFile = new File(aAppContext.getFilesDir(), "loginInfo.log");
        try {
            if (mInfoFile.exists())
                mInfoFile.delete();
            mInfoFile = new File(aAppContext.getFilesDir(), "regshown.log");
            if (mInfoFile.exists())
                mInfoFile.delete();
        } catch (Exception e) {
        }
    }

    public int getDayCloseStatus(String TransDate, SmartLinkDatabaseHelper aDbHelper) {
        // Returns
        //0:Open Day
        //2:Previous day is open
        //3:Future Day Close
        //1:Closed Day

        String CurDate = "";
        String PrevDate = "";
        // CurDate is overwritten below before use; this conversion still makes a TransDate shorter
        // than 8 digits throw at this point.
        CurDate = formatLongDate(Long.parseLong(TransDate));
        // With day closing switched off, every date is open and no tables are read.
        String UseDayClose = aDbHelper.getOrCreateSetting("Day_Close", "False", "Daily Closing System", "Boolean", 112, 0);
        if (UseDayClose.equals("False")) return 0;
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
        // Today as yyyyMMdd, compared numerically with TransDate, so any later date returns 3
        // before the DayClose table is read.
        CurDate = formatter.format(new Date());

        if (Long.parseLong(TransDate) > Long.parseLong(CurDate)) {
            return 3;
        }
        CurDate = TransDate;
        SQLiteDatabase mdb = aDbHelper.getReadableDatabase();
        Cursor mFileCursor;
        // A DayClose row for the date itself means the day is already closed (1), whatever the
        // earlier days hold.
        String sqlCmd = "Select * from DayClose where trans_date=" + CurDate;
        mFileCursor = mdb.rawQuery(sqlCmd, null);
        if (mFileCursor != null) {
            if (mFileCursor.moveToFirst()) {
                mFileCursor.close();
                return 1;
            }
        }
        mFileCursor.close();
        // The previous calendar day from previousDay, so month and year ends are handled.
        PrevDate = previousDay(CurDate);
        sqlCmd = "Select * from DayClose where trans_date =" + PrevDate;
        mFileCursor = mdb.rawQuery(sqlCmd, null);

        boolean prevDay = false;
        if (mFileCursor != null) {
            if (mFileCursor.moveToFirst()) {
                prevDay = true;
            }
        }
        mFileCursor.close();

        // The check against an empty DayClose table keeps the very first day-close from being
        // blocked: when no day was ever closed, the missing previous-day row alone does not yield
        // 2.
        boolean anyDayClosed = false;
        if (!prevDay) {
            sqlCmd = "Select * from DayClose limit 1 ";
            mFileCursor = mdb.rawQuery(sqlCmd, null);

            if (mFileCursor != null) {
                if (mFileCursor.moveToFirst()) {
                    anyDayClosed = true;
                }
            }
            mFileCursor.close();
        }
        // Some day has been closed but not yesterday, e.g. the last close was three days back, so
        // the previous day is still open.
        if ((!prevDay) && anyDayClosed) {
            return 2;
        }
        // Even with yesterday closed, an earlier transaction date that was never closed still
        // yields 2.
        if (hasOpenPreviousDate(TransDate, aDbHelper)) return 2;
        return 0;
    }

    /**
     * True as soon as one of Sales, purchase, Receipt_payment or Journal has its latest date
     * before transdate missing from DayClose; the order only decides which queries run before the
     * answer is known.
     */
    private Boolean hasOpenPreviousDate(String transdate, SmartLinkDatabaseHelper aDbHelper) {
        String checkDate;

        checkDate = transdate;
        if (!isPreviousDateClosed(checkDate, "Sales", "bill_Date", aDbHelper)) return true;
        if (!isPreviousDateClosed(checkDate, "purchase", "purch_Date", aDbHelper)) return true;
        if (!isPreviousDateClosed(checkDate, "Receipt_payment", "Trans_Date", aDbHelper))
            return true;
        if (!isPreviousDateClosed(checkDate, "Journal", "Trans_Date", aDbHelper)) return true;
        return false;
    }

    /**
     * Finds the latest date in the table strictly before currentDate (descending order, first row)
     * and reports whether DayClose has that exact date. Only that one date is checked, not every
     * earlier date, and a table with no earlier rows counts as closed (true).
     */
    private Boolean isPreviousDateClosed(String currentDate, String transactionName, String datefield, SmartLinkDatabaseHelper aDbHelper) {
        String CurDate = "";
        String PrevDate = currentDate;

        String sqlCmd = "Select " + datefield + " from " + transactionName +
                " where " + datefield + " < " + PrevDate + "  order by " + datefield + " desc ";
        SQLiteDatabase mdb = aDbHelper.getReadableDatabase();
        Cursor mFileCursor;
        CurDate = PrevDate;
        mFileCursor = mdb.rawQuery(sqlCmd, null);
        if (mFileCursor != null) {
            if (mFileCursor.moveToFirst()) {
                CurDate = mFileCursor.getString(0);
                mFileCursor.close();
                sqlCmd = "Select trans_Date from DayClose where trans_Date=" + CurDate;
                mFileCursor = mdb.rawQuery(sqlCmd, null);
                if (mFileCursor != null) {
                    if (mFileCursor.moveToFirst()) {
                        mFileCursor.close();
                        return true;
                    } else {
                        mFileCursor.close();
                        return false;
                    }
                }
            }
        }
        // Reached only when no earlier transaction exists, so there is nothing to close.
        mFileCursor.close();
        return true;
    }

    /**
     * Creates the app-named folder from getStorageDir when it does not exist yet; when external
     * storage is not mounted getStorageDir returns null and nothing happens.
     */
    public void createStorageDir(String TransDate, Context myContext) {
        File mFileDir = null;
        mFileDir = getStorageDir(myContext);
        if (mFileDir != null)
            if (!mFileDir.exists()) {
                mFileDir.mkdirs();
            }
    }

    /**
     * aContext must be an Activity, because it is cast to one. When Android says a rationale
     * should be shown, a dialog's Permit button makes the request; otherwise the request is made
     * at once. The answer arrives later in the activity's onRequestPermissionsResult with request
     * code 1, and true is returned without waiting for it.
     */
    private boolean requestStoragePermission(Context aContext) {
        Activity myParentActivity = (Activity) aContext;
        if (ActivityCompat.shouldShowRequestPermissionRationale(myParentActivity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            //If the user has denied the permission previously your code will come to this block
            //Explain here why you need this permission
            new AlertDialog.Builder(aContext).setMessage("Permission Required").setPositiveButton("Permit", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //And finally ask for the permission
                    ActivityCompat.requestPermissions((Activity) aContext, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                }
            }).show();
        } else {
            //And finally ask for the permission
            ActivityCompat.requestPermissions(myParentActivity, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }
        return true;
    }

    /**
     * Returns a folder named after the app's app_name string at the external storage root when
     * storage is mounted, and null otherwise. Without permission the request is started but the
     * same folder is still returned, so writes to it can fail until the user grants access.
     */
    public File getStorageDir(Context aContext) {
        String IMG_DIR = aContext.getResources().getString(R.string.app_name);
        String state = "";
        File mFileDir = null;
        SmartLinkHelper mAware = new SmartLinkHelper();
        state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (ContextCompat.checkSelfPermission(aContext, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

                mFileDir = new File(Environment.getExternalStorageDirectory(), IMG_DIR);
            } else {
                mAware.requestStoragePermission(aContext);
                mFileDir = new File(Environment.getExternalStorageDirectory(), IMG_DIR);
            }
        }

        return mFileDir;
    }

    /**
     * Returns "" for a null, empty or "0" id, the Acc_Code of the matching account, or the id
     * wrapped in *** when no account matches. The id is written into the SQL text as a bare value,
     * so it is expected to be numeric.
     */
    public String getAccountCode(String AccountId, SmartLinkDatabaseHelper aDbHelper) {
        String RetStr = "***" + AccountId + "***";
        if (AccountId == null) return "";
        if (AccountId.isEmpty()) return "";
        if (AccountId.equals("0")) return "";
        SQLiteDatabase mdb = aDbHelper.getReadableDatabase();
        String sqlCmd = "Select Acc_Code from Accounts where _id=" + AccountId;
        Cursor mFileCursor = mdb.rawQuery(sqlCmd, null);
        if (mFileCursor != null && mFileCursor.moveToFirst()) {
            RetStr = mFileCursor.getString(0);
        }
        mFileCursor.close();
        return RetStr;
    }

    /**
     * Unlike getAccountCode, an unknown id gives "" rather than a *** marker.
     */
    public String getAccountName(String AccountId, SmartLinkDatabaseHelper aDbHelper) {
        String RetStr = "";
        if (AccountId == null) return "";
        if (AccountId.isEmpty()) return "";
        if (AccountId.equals("0")) return "";

        SQLiteDatabase mdb = aDbHelper.getReadableDatabase();
        String sqlCmd = "Select Acc_name from Accounts where _id=" + AccountId;
        Cursor mFileCursor = mdb.rawQuery(sqlCmd, null);
        if (mFileCursor != null && mFileCursor.moveToFirst()) {
            RetStr = mFileCursor.getString(0);
        }
        mFileCursor.close();
        return RetStr;
    }

    /**
     * LIKE with a bound value matches ASCII letters without regard to case and treats % and _ in
     * the code as wildcards; the first matching row's name is returned, and no match gives the
     * code wrapped in ***.
     */
    public String getAccountNameByCode(String AccountCode, SmartLinkDatabaseHelper aDbHelper) {
        String RetStr = "***" + AccountCode + "***";

        if (AccountCode == null) return "";
        if (AccountCode.isEmpty()) return "";
        if (AccountCode.equals("0")) return "";

        SQLiteDatabase mdb = aDbHelper.getReadableDatabase();
        String sqlCmd = "Select Acc_name from Accounts where Acc_code like ?";
        Cursor mFileCursor = mdb.rawQuery(sqlCmd, new String[]{AccountCode});
        if (mFileCursor != null && mFileCursor.moveToFirst()) {
            RetStr = mFileCursor.getString(0);
        }
        mFileCursor.close();
        return RetStr;
    }

    /**
     * A missing product gives the id wrapped in ***, while a product whose name is NULL gives "".
     */
    public String getProductName(Integer prodId, SmartLinkDatabaseHelper aDbHelper) {
        String RetVal = "***" + prodId.toString() + "***";
        SQLiteDatabase mdb = aDbHelper.getReadableDatabase();
        Cursor mFileCursor = mdb.rawQuery("Select prod_name from products where ID=" + prodId.toString(), null);
        if (mFileCursor != null)
            if (mFileCursor.moveToFirst()) {
                RetVal = mFileCursor.getString(0);
            }
        mFileCursor.close();
        if (RetVal == null) RetVal = "";
        return RetVal;
    }

    /**
     * Same lookup as getProductName but for the local-language name column.
     */
    public String getProductNameLocal(Integer prodId, SmartLinkDatabaseHelper aDbHelper) {
        String RetVal = "***" + prodId.toString() + "***";
        SQLiteDatabase mdb = aDbHelper.getReadableDatabase();
        Cursor mFileCursor = mdb.rawQuery("Select prod_name_local from products where ID=" + prodId.toString(), null);
        if (mFileCursor != null)
            if (mFileCursor.moveToFirst()) {
                RetVal = mFileCursor.getString(0);
            }
        mFileCursor.close();
        if (RetVal == null) RetVal = "";
        return RetVal;
    }

    /**
     * Rebuilds the scratch table TempSymmary in smartlinkdb with one row per product read from
     * mFinYearDb. It then adds opening stock, purchases less purchase returns, and sales less
     * sales returns less adjustments, and finally sets close_qty. Transactions dated after
     * AsOfDate are left out, while opening stock is taken in full. It always returns true, and
     * failures surface as exceptions.
     */
    public Boolean buildStockSummary(SQLiteDatabase smartlinkdb, SQLiteDatabase mFinYearDb, String TempSymmary, String AsOfDate) {
        SQLiteDatabase mdb = smartlinkdb;
        String sqlCmd;
        // Dropping the table also drops its index, which lets the fixed index name below be
        // created again on the next run.
        sqlCmd = "drop table IF EXISTS " + TempSymmary + " ;";
        mdb.execSQL(sqlCmd);
        String InventTbCmd = "Create table " + TempSymmary + " (_id INTEGER PRIMARY KEY," +
                "PROD_ID integer,PROD_CODE varchar(10) ,PROD_NAME VARCHAR(40), CATEGORY VARCHAR(30)," +
                "COST decimal(10,3),TAX_RATE decimal(6,2),OP_QTY decimal(10,3),QTY_IN decimal(10,3)," +
                "QTY_OUT decimal(10,3),CLOSE_QTY decimal(10,3),AMOUNT decimal(10,3),UNIT varchar(3),PACK_QTY decimal(6,3) default 1)";

        mdb.execSQL(InventTbCmd);
        mdb.execSQL("DELETE FROM " + TempSymmary + " ");

        // Index names are database-wide in SQLite, so only one table built here can exist in a
        // database at a time. The index on PROD_ID serves the many per-product updates that
        // follow.
        sqlCmd = "CREATE INDEX tempstockpr_idx ON " + TempSymmary + " (PROD_ID)";
        mdb.execSQL(sqlCmd);

        // Products are read in name order, so _id order in the summary follows prod_name. COST
        // starts from PRICEU1 until a purchase overwrites it.
        Cursor mFileCursor = mFinYearDb.rawQuery("Select * from products order by prod_name", null);
        String Ins_Query = "Insert into " + TempSymmary +
                " (prod_id, prod_NAME,prod_code,Category,TAX_RATE,COST,OP_QTY,QTY_IN,QTY_OUT,UNIT,PACK_QTY )" +
                " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

        // One compiled insert is reused for every product; clearBindings keeps values from the
        // previous row from leaking in.
        SQLiteStatement Ins_Stmt = mdb.compileStatement(Ins_Query);


        if (mFileCursor != null)
            if (mFileCursor.moveToFirst()) {
                do {

                    Ins_Stmt.clearBindings();
                    Ins_Stmt.bindString(1, mFileCursor.getString(mFileCursor.getColumnIndex("ID")));
                    Ins_Stmt.bindString(2, mFileCursor.getString(mFileCursor.getColumnIndex("PROD_NAME")));
                    Ins_Stmt.bindString(3, mFileCursor.getString(mFileCursor.getColumnIndex("PROD_CODE")));
                    Ins_Stmt.bindString(4, mFileCursor.getString(mFileCursor.getColumnIndex("CATEGORY")));
                    Ins_Stmt.bindDouble(5, Double.parseDouble(mFileCursor.getString(mFileCursor.getColumnIndex("TAX_RATE"))));
                    Ins_Stmt.bindDouble(6, Double.parseDouble(mFileCursor.getString(mFileCursor.getColumnIndex("PRICEU1"))));
                    // The three quantities start at zero so the later updates can add to them, and
                    // PACK_QTY is 1.
                    Ins_Stmt.bindDouble(7, 0);
                    Ins_Stmt.bindDouble(8, 0);
                    Ins_Stmt.bindDouble(9, 0);
                    Ins_Stmt.bindString(10, mFileCursor.getString(mFileCursor.getColumnIndex("UOM")));
                    Ins_Stmt.bindDouble(11, 1);
                    Ins_Stmt.executeInsert();
                } while (mFileCursor.moveToNext());
            }
        mFileCursor.close();

        // Grouped by product and unit, so a product held in two units gets two updates, both added
        // to op_qty whatever the unit, e.g. 5 PCS and 2 BOX give 7.
        sqlCmd = "select  PROD_ID ,  sum(QTY) as QTY , UOM from Opening_Stock_sub  group by prod_id,UOM";
        mFileCursor = mFinYearDb.rawQuery(sqlCmd, null);
        if (mFileCursor != null)
            if (mFileCursor.moveToFirst()) {
                do {
                    sqlCmd = "update " + TempSymmary + " set op_qty=op_qty+" + mFileCursor.getString(mFileCursor.getColumnIndex("QTY"))
                            + " where prod_id=" + mFileCursor.getString(mFileCursor.getColumnIndex("PROD_ID"));
                    mdb.execSQL(sqlCmd);

                } while (mFileCursor.moveToNext());
            }
        mFileCursor.close();


        // Purchase lines are not grouped: each line adds its quantity plus free goods (FOC) and
        // overwrites cost. The cost kept is therefore that of the last row the query returns for
        // the product, and with no ORDER BY that row order is not fixed.
        sqlCmd = "select  PROD_ID ,   QTY+FOC as QTY , ss.UOM,ss.cost from purchase_sub ss inner join purchase s on ss.purch_id= s._id " +
                " where s.purch_date <= " + AsOfDate;
        mFileCursor = mFinYearDb.rawQuery(sqlCmd, null);
        if (mFileCursor != null)
            if (mFileCursor.moveToFirst()) {
                do {
                    sqlCmd = "update " + TempSymmary + " set qty_in=qty_in+" + mFileCursor.getString(mFileCursor.getColumnIndex("QTY")) +
                            " , cost=" +  mFileCursor.getString(mFileCursor.getColumnIndex("COST")) +
                            " where prod_id=" + mFileCursor.getString(mFileCursor.getColumnIndex("PROD_ID"));
                    mdb.execSQL(sqlCmd);
                } while (mFileCursor.moveToNext());
            }
        mFileCursor.close();

        // Purchase returns reduce qty_in rather than adding to qty_out.
        sqlCmd = "select  PROD_ID ,  QTY+FOC as QTY , ss.UOM from purchase_ret_sub ss inner join purchase_ret s on ss.purch_id= s._id " +
                " where s.purch_date <= " + AsOfDate +
                "  ";
        mFileCursor = mFinYearDb.rawQuery(sqlCmd, null);
        if (mFileCursor != null)
            if (mFileCursor.moveToFirst()) {
                do {
                    sqlCmd = "update " + TempSymmary + " set qty_in=qty_in-" + mFileCursor.getString(mFileCursor.getColumnIndex("QTY")) +
                            " where prod_id=" + mFileCursor.getString(mFileCursor.getColumnIndex("PROD_ID"));
                    mdb.execSQL(sqlCmd);

                } while (mFileCursor.moveToNext());
            }
        mFileCursor.close();

        // Sales are summed per product, including free goods.
        sqlCmd = "select  PROD_ID ,  sum(QTY+FOC) as QTY  from sales_sub ss inner join sales s on ss.sale_id= s._id " +
                " where s.bill_date <= " + AsOfDate +
                "  group by prod_id";
        mFileCursor = mFinYearDb.rawQuery(sqlCmd, null);
        if (mFileCursor != null)
            if (mFileCursor.moveToFirst()) {
                do {
                    sqlCmd = "update " + TempSymmary + " set qty_out=qty_out+" + mFileCursor.getString(mFileCursor.getColumnIndex("QTY")) +
                            " where prod_id=" + mFileCursor.getString(mFileCursor.getColumnIndex("PROD_ID"));
                    mdb.execSQL(sqlCmd);

                } while (mFileCursor.moveToNext());
            }
        mFileCursor.close();

        // Sales returns reduce qty_out; only QTY is used here, without FOC.
        sqlCmd = "select  PROD_ID ,  sum(QTY) as QTY , ss.UOM from sales_ret_sub ss inner join sales_ret s on ss.sale_id= s._id " +
                " where s.bill_date <= " + AsOfDate +
                "  group by prod_id,UOM";
        mFileCursor = mFinYearDb.rawQuery(sqlCmd, null);
        if (mFileCursor != null)
            if (mFileCursor.moveToFirst()) {
                do {
                    sqlCmd = "update " + TempSymmary + " set qty_out=qty_out-" + mFileCursor.getString(mFileCursor.getColumnIndex("QTY")) +
                            " where prod_id=" + mFileCursor.getString(mFileCursor.getColumnIndex("PROD_ID"));
                    mdb.execSQL(sqlCmd);
                } while (mFileCursor.moveToNext());
            }
        mFileCursor.close();


        // Adjustments are subtracted from qty_out, so an adjustment of +3 raises closing stock by
        // 3 and one of −3 lowers it by 3.
        sqlCmd = "select  PROD_ID ,  sum(QTY) as QTY , ss.UOM from stock_adj_sub ss inner join stock_adj s on ss.trans_id= s._id " +
                " where s.trans_date <= " + AsOfDate +
                "  group by prod_id,UOM";
        mFileCursor = mFinYearDb.rawQuery(sqlCmd, null);
        if (mFileCursor != null)
            if (mFileCursor.moveToFirst()) {
                do {
                    sqlCmd = "update " + TempSymmary + " set qty_out=qty_out-" + mFileCursor.getString(mFileCursor.getColumnIndex("QTY")) +
                            " where prod_id=" + mFileCursor.getString(mFileCursor.getColumnIndex("PROD_ID"));
                    mdb.execSQL(sqlCmd);
                } while (mFileCursor.moveToNext());
            }
        mFileCursor.close();
        // E.g. opening 10, purchases 6 less returns 1 (qty_in 5), sales 5 less returns 1 (qty_out
        // 4) → close_qty 11.
        sqlCmd = "update " + TempSymmary  + " set close_qty=op_qty+qty_in-qty_out";
        mdb.execSQL(sqlCmd);

        return true;
    }

    /**
     * Writes each listed file into a new zip at zipFileName under the part of its path after the
     * last '/'. Two files with the same name in different folders give a duplicate entry, which
     * ZipOutputStream rejects with an exception. Any exception is printed and ends the method,
     * leaving whatever was written so far.
     */
    public void zipFiles(String[] _files, String zipFileName) {
        // One 1 MB buffer is reused for reading every file.
        int BUFFER = 1024 * 1024;
        try {
            BufferedInputStream origin = null;
            FileOutputStream dest = new FileOutputStream(zipFileName);
            ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));
            byte data[] = new byte[BUFFER];

            for (int i = 0; i < _files.length; i++) {
                FileInputStream fi = new FileInputStream(_files[i]);
                origin = new BufferedInputStream(fi, BUFFER);

                ZipEntry entry = new ZipEntry(_files[i].substring(_files[i].lastIndexOf("/") + 1));
                out.putNextEntry(entry);
                int count;

                while ((count = origin.read(data, 0, BUFFER)) != -1) {
                    out.write(data, 0, count);
                }
                origin.close();
            }


            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void viewPdf(String FilePath, final Context myContext) {
        Uri mPdfUri;
        File mPdfFile = new File(FilePath);
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mPdfUri = FileProvider.getUriForFile(myContext,
                    myContext.getApplicationContext().getPackageName() + ".provider", mPdfFile);
        }else{
            mPdfUri = Uri.fromFile(mPdfFile);
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(mPdfUri, "application/pdf");
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Lets the receiving viewer read the content URI without holding storage permission
        // itself.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        try {
            myContext.startActivity(intent);
        } catch (Exception e) {
            // When no app handles the intent, a toast is shown. The store page of a particular PDF
            // viewer package is then opened if that package is not installed; if it is installed,
            // an error toast appears instead.
            Toast.makeText(myContext, "Viewer may not installed..!. " + e.getMessage(), Toast.LENGTH_SHORT).show();
            if (!isPackageInstalled(myContext, "com.google.android.apps.pdfviewer")) {
                try {
                    myContext.startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=com.google.android.apps.pdfviewer")));
                } catch (Exception en) {
                    Toast.makeText(myContext, "Please install pdfviewer : " + e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(myContext, "Error..!. " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Prints the file at mFileName through PdfPrintAdapter, doing nothing when no printer name is
     * set. The portrait size of unknown dimensions and the zero margins are only the starting
     * attributes in the system print dialog. PrintManager.print needs an Activity context.
     */
    public void printDocument(String aPrinterName, String mFileName, Context myContext) {
        if (aPrinterName.isEmpty()) return;
        PrintManager printManager = (PrintManager) myContext
                .getSystemService(Context.PRINT_SERVICE);

        String jobName = myContext.getString(R.string.app_name) +
                "-Doc";

        PrintDocumentAdapter printAdapter = new PdfPrintAdapter(aPrinterName, mFileName);

        PrintAttributes.Builder builder = new PrintAttributes.Builder();

        builder.setMediaSize(PrintAttributes.MediaSize.UNKNOWN_PORTRAIT.asPortrait());
        builder.setMinMargins(PrintAttributes.Margins.NO_MARGINS);

        // Create a print job with name and adapter instance
        PrintJob printJob = printManager.print(jobName, printAdapter,
                builder.build());
    }

    /**
     * Shares the PDF through the system chooser with a fixed subject and text, only when the file
     * exists; the URI comes from the same FileProvider rule as viewPdf.
     */
    public void sharePdf(String FilePath, final Context myContext) {
        String receiverEmail = "info@vendor.example";
        Intent intent = new Intent(Intent.ACTION_SEND);
        Uri mPdfUri;
        File mPdfFile = new File(FilePath);
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mPdfUri = FileProvider.getUriForFile(myContext,
                    myContext.getApplicationContext().getPackageName() + ".provider", mPdfFile);
        }else{
            mPdfUri = Uri.fromFile(mPdfFile);
        }

        if (mPdfFile.exists()) {
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setType("application/pdf");
            intent.putExtra(Intent.EXTRA_STREAM, mPdfUri);
            intent.putExtra(Intent.EXTRA_SUBJECT, "BIZPOS");
            intent.putExtra(Intent.EXTRA_TEXT, "Created and shared with bizpos (" + receiverEmail + ")");
            myContext.startActivity(Intent.createChooser(intent, "PDF"));
        }
    }

    /**
     * Form-encodes the top-level keys of params as key=value pairs joined by &, in the order
     * keys() returns them. URLEncoder with UTF-8 turns spaces into +, so {"a":"x y","b":1} gives
     * a=x+y&b=1. Nested objects and arrays are sent as their JSON text.
     */
    public String URLEncodedJson(JSONObject params) throws UnsupportedEncodingException, JSONException {
        StringBuilder urlEncoded = new StringBuilder();
        Iterator<String> keys = params.keys();
        boolean first = true;
        while(keys.hasNext()){
            String key = keys.next();
            Object value = params.get(key);

            if(!first)
                urlEncoded.append("&");

            urlEncoded.append(URLEncoder.encode(key, "UTF-8"));
            urlEncoded.append("=");
            urlEncoded.append(URLEncoder.encode(value.toString(), "UTF-8"));
            first = false;
        }
        return urlEncoded.toString();
    }

    /**
     * True only when an active network exists and reports itself connected.
     */
    public boolean isOnline(Context myContext) {
        ConnectivityManager cm =
                (ConnectivityManager) myContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            return true;
        }
        return false;
    }

    /**
     * Returns false whatever it is passed.
     */
    public Boolean checkRegistration(SmartLinkDatabaseHelper FinYearDb, Context appContext) {
        return Boolean.valueOf(false);
    }

    /**
     * Tries the IMEI_NO, ANDROID_ID and INSTALL_ID rows of reg_data in the main database, then the
     * same three in the CoPhoto database, and returns true on the first stored Crypt_value equal
     * to encrypt() of the matching current id. Only the first row per key is looked at, and only
     * the IMEI comparison trims both sides.
     */
    public boolean isRegisteredDevice(SmartLinkDatabaseHelper aDbHelper, Context aContext) {
        SmartLinkHelper mAware = new SmartLinkHelper();
        SQLiteDatabase mdb = aDbHelper.getReadableDatabase();

        String IMEI_NO = mAware.getImei(aContext);
        String ANDROID_ID = mAware.getAndroidId(aContext);
        String INSTALL_ID = mAware.getInstallId(aContext);

        // LIKE without wildcards matches the key name exactly apart from ASCII case.
        String sqlCmd = "Select Crypt_value from reg_data where key_name like 'IMEI_NO'";
        Cursor mFileCursor = mdb.rawQuery(sqlCmd, null);
        if (mFileCursor.moveToFirst()) {
            String tempstr = mFileCursor.getString(0);
            if (!(tempstr == null))
                if (mFileCursor.getString(0).trim().equals(mAware.encrypt(IMEI_NO).trim())) {
                    mFileCursor.close();
                    mdb.close();
                    return true;
                }
        }
        mFileCursor.close();
        sqlCmd = "Select Crypt_value from reg_data where key_name like 'ANDROID_ID'";
        mFileCursor = mdb.rawQuery(sqlCmd, null);
        if (mFileCursor.moveToFirst()) {
            if (!(mFileCursor.getString(0) == null) )
                if (mFileCursor.getString(0).equals(mAware.encrypt(ANDROID_ID)) ) {
                    mFileCursor.close();
                    mdb.close();
                    return true;
                }
        }
        mFileCursor.close();

        sqlCmd = "Select Crypt_value from reg_data where key_name like 'INSTALL_ID'";
        mFileCursor = mdb.rawQuery(sqlCmd, null);
        if (mFileCursor.moveToFirst()) {
            if (!(mFileCursor.getString(0) == null) )
                if (mFileCursor.getString(0).equals(mAware.encrypt(INSTALL_ID)) ) {
                    mFileCursor.close();
                    mdb.close();
                    return true;
                }
        }
        mFileCursor.close();

        //++++++++++++++++++++++Co Photo
        CoPhotoDbHelper mCoPhotoHelper = new CoPhotoDbHelper(aContext);
        SQLiteDatabase mCoPhotoDB = mCoPhotoHelper.getReadableDatabase();
        sqlCmd = "Select Crypt_value from reg_data where key_name like 'IMEI_NO'";
        mFileCursor = mCoPhotoDB.rawQuery(sqlCmd, null);
        if (mFileCursor.moveToFirst()) {
            if (!(mFileCursor.getString(0) == null))
                if (mFileCursor.getString(0).equals(mAware.encrypt(IMEI_NO))) {
                    mFileCursor.close();
                    mCoPhotoDB.close();
                    return true;
                }
        }
        mFileCursor.close();
        sqlCmd = "Select Crypt_value from reg_data where key_name like 'ANDROID_ID'";
        mFileCursor = mCoPhotoDB.rawQuery(sqlCmd, null);
        if (mFileCursor.moveToFirst()) {
            if (!(mFileCursor.getString(0) == null) )
                if (mFileCursor.getString(0).equals(mAware.encrypt(ANDROID_ID)) ) {
                    mFileCursor.close();
                    mCoPhotoDB.close();
                    return true;
                }
        }
        mFileCursor.close();
        sqlCmd = "Select Crypt_value from reg_data where key_name like 'INSTALL_ID'";
        mFileCursor = mCoPhotoDB.rawQuery(sqlCmd, null);
        if (mFileCursor.moveToFirst()) {
            if (!(mFileCursor.getString(0) == null) )
                if (mFileCursor.getString(0).equals(mAware.encrypt(INSTALL_ID)) ) {
                    mFileCursor.close();
                    mCoPhotoDB.close();
                    return true;
                }
        }
        mFileCursor.close();

        mCoPhotoDB.close();
        mCoPhotoHelper.close();

        return false;
    }

    /**
     * Adds per-customer balances up to dateStr into two parallel lists: OutstandingList holds the
     * id text and amtsList the amount at the same index. New ids are appended and existing ones
     * added to, so passing empty lists gives fresh totals. Sales and sales returns create entries,
     * while receipts and the day-close step below only change ids already present.
     */
    public void loadCustomerBalances(SQLiteDatabase mdb, String dateStr,Boolean FullAmtOnly,
                                     String transTax,Boolean taxInclusive,
                                     ArrayList<String> OutstandingList, ArrayList<Double> amtsList){
        StringBuilder Query = new StringBuilder();

        // Outstanding
        Query.append("Select *,");
        // The amount per bill depends on the tax mode. Tax-exclusive GST also subtracts CGST and
        // SGST, tax-exclusive VAT subtracts TAX_AMT, and every other case uses
        // AMOUNT−DISC_AMT−cash_tend. E.g. 100−5−4.5−4.5−20 = 66 for exclusive GST.
        if ( transTax.equals("GST"))
        {
            if (taxInclusive){
                Query.append("AMOUNT-DISC_AMT-cash_tend as TOTAL from Sales where bill_date <=" + dateStr);
            }else
            {
                Query.append("AMOUNT-DISC_AMT-CGST_AMT-SGST_AMT-cash_tend as TOTAL from Sales where bill_date <=" + dateStr);
            }
        }else if  ( transTax.equals("VAT"))
        {
            if (taxInclusive){
                Query.append("AMOUNT-DISC_AMT-cash_tend as TOTAL from Sales where bill_date <=" + dateStr);
            }else
            {
                Query.append("AMOUNT-DISC_AMT-TAX_AMT-cash_tend as TOTAL from Sales where bill_date <=" + dateStr);
            }
        }else{
            Query.append("AMOUNT-DISC_AMT-cash_tend as TOTAL from Sales where bill_date <=" + dateStr);
        }

        // Only bills with sale_mode=1 are counted, both here and for returns.
        Query.append(" and sale_mode=1 ");
        Cursor mFileCursor = mdb.rawQuery(Query.toString(), null);
        if (mFileCursor != null )
        {
            if (mFileCursor.moveToFirst()) {
                do {
                    String CustId = mFileCursor.getString(mFileCursor.getColumnIndex("CUST_ID"));
                    Double Amt = Double.parseDouble(mFileCursor.getString(mFileCursor.getColumnIndex("TOTAL")));
                    // Ids are compared as text with equals, so "7" and "07" become separate
                    // entries.
                    Integer TempIndex = OutstandingList.indexOf(CustId);
                    if (TempIndex>=0 ) {
                        amtsList.set(TempIndex, amtsList.get(TempIndex) + Amt);
                    }else {
                        OutstandingList.add(CustId);
                        amtsList.add(Amt);
                    }
                } while (mFileCursor.moveToNext());
            }
        }
        mFileCursor.close();

        Query.setLength(0);
        // Deduct the Total Sales return
        Query.append("Select *,");
        // Returns use the same tax rule as sales but without cash_tend.
        if ( transTax.equals("GST"))
        {
            if (taxInclusive){
                Query.append("AMOUNT-DISC_AMT as TOTAL from Sales_ret where bill_date <=" + dateStr);
            }else
            {
                Query.append("AMOUNT-DISC_AMT-CGST_AMT-SGST_AMT as TOTAL from Sales_ret where bill_date <=" + dateStr);
            }
        }else if  ( transTax.equals("VAT"))
        {
            if (taxInclusive){
                Query.append("AMOUNT-DISC_AMT as TOTAL from Sales_ret where bill_date <=" + dateStr);
            }else
            {
                Query.append("AMOUNT-DISC_AMT-TAX_AMT as TOTAL from Sales_ret where bill_date <=" + dateStr);
            }
        }else{
            Query.append("AMOUNT-DISC_AMT as TOTAL from Sales_ret where bill_date <=" + dateStr);
        }

        Query.append(" and sale_mode=1 ");
        mFileCursor = mdb.rawQuery(Query.toString(), null);

        if (mFileCursor != null )
        {
            if (mFileCursor.moveToFirst()) {
                do {
                    String CustId = mFileCursor.getString(mFileCursor.getColumnIndex("CUST_ID"));
                    // Negated so a return lowers the balance; a customer with only returns starts
                    // at a negative amount.
                    Double Amt = Double.parseDouble(mFileCursor.getString(mFileCursor.getColumnIndex("TOTAL"))) * -1.0;
                    Integer TempIndex = OutstandingList.indexOf(CustId);
                    if (TempIndex>=0 ) {
                        amtsList.set(TempIndex, amtsList.get(TempIndex) + Amt);
                    }else {
                        OutstandingList.add(CustId);
                        amtsList.add(Amt);
                    }

                } while (mFileCursor.moveToNext());
            }
        }
        mFileCursor.close();

        // Deduct Collection
        Query.setLength(0);
        Query.append("Select * from Receipt_payment where Trans_date <=" + dateStr);
        mFileCursor = mdb.rawQuery(Query.toString(), null);

        if (mFileCursor != null )
        {
            if (mFileCursor.moveToFirst()) {
                do {
                    Double Amt = 0.00;
                    // A receipt lowers the balance by its amount plus its discount, e.g. 50 with 2
                    // discount gives −52. Parties not already in the list are skipped.
                    Amt = Double.parseDouble(mFileCursor.getString(mFileCursor.getColumnIndex("AMOUNT"))) +
                            Double.parseDouble(mFileCursor.getString(mFileCursor.getColumnIndex("DISC_AMT")));
                    Amt=Amt*-1.0;
                    String VchrType = mFileCursor.getString(mFileCursor.getColumnIndex("VCHR_TYPE"));

                    String PartyId = mFileCursor.getString(mFileCursor.getColumnIndex("PARTY_ID"));
                    Integer TempIndex = OutstandingList.indexOf(PartyId);
                    if (TempIndex>=0 ) {
                        amtsList.set(TempIndex, amtsList.get(TempIndex) + Amt);
                    }

                } while (mFileCursor.moveToNext());
            }
        }
        mFileCursor.close();

        //-------------------------------DayClose------------------------
        Query.setLength(0);
        // For each day-close row where EXP_CASH differs from COLL_CASH, the difference is added to
        // the entry for id "45" and subtracted from the entry for id "1001", each only when that
        // entry exists. E.g. 500 expected and 480 collected move 20.
        Query.append("Select * from DayClose where (EXP_CASH-COLL_CASH)<> 0 and  Trans_date <=" + dateStr);
        mFileCursor = mdb.rawQuery(Query.toString(), null);
        if (mFileCursor != null)
        {
            if (mFileCursor.moveToFirst()) {
                do {
                    BigDecimal CashDiff =  new BigDecimal(mFileCursor.getString(mFileCursor.getColumnIndex("EXP_CASH"))).
                            subtract(new BigDecimal(mFileCursor.getString(mFileCursor.getColumnIndex("COLL_CASH"))));
                    if (CashDiff.compareTo(BigDecimal.ZERO)!=0){
                        Double D_CashDiff = Double.parseDouble(CashDiff.toString());
                        Integer TempIndex = OutstandingList.indexOf("45");
                        if (TempIndex>=0 ) {
                            amtsList.set(TempIndex, amtsList.get(TempIndex) + D_CashDiff);
                        }
                        TempIndex = OutstandingList.indexOf("1001");
                        if (TempIndex>=0 ) {
                            amtsList.set(TempIndex, amtsList.get(TempIndex) - D_CashDiff);
                        }

                    }

                } while (mFileCursor.moveToNext());
            }
        }
        mFileCursor.close();
    }

    /**
     * codeType picks the reg_data row that gets an encrypted value. "-0" stores encrypt(RegCode)
     * under IMEI_NO, "-1" stores encrypt(ANDROID_ID) under ANDROID_ID, and anything else stores
     * encrypt(INSTALL_ID) under INSTALL_ID. RegCode itself always goes into the IMEI_NO row's
     * key_value, and a REG_DATE row is inserted. isRegisteredDevice later matches these rows by
     * encrypting the same ids.
     */
    public Boolean updateRegistration(String codeType, String RegCode, String ANDROID_ID,
                                      String INSTALL_ID, SmartLinkDatabaseHelper
                                              taxDb, Context myContext) {
        SQLiteDatabase mdb;
        SmartLinkHelper mAware = new SmartLinkHelper();
        String tempcode = "";
        String sqlcmd = "";
        if (codeType.equals("-0")) {
            tempcode = mAware.encrypt(RegCode);
            sqlcmd = "update reg_data set crypt_value=? where key_name  like 'IMEI_NO'";
        } else if (codeType.equals("-1")) {
            tempcode = mAware.encrypt(ANDROID_ID);
            sqlcmd = "update reg_data set crypt_value=? where key_name like 'ANDROID_ID'";
        } else {
            tempcode = mAware.encrypt(INSTALL_ID);
            sqlcmd = "update reg_data set crypt_value=? where key_name like 'INSTALL_ID'";
        }
        mdb = taxDb.getWritableDatabase();
        try {
            mdb.execSQL(sqlcmd, new Object[]{tempcode});
            sqlcmd = "update reg_data set key_value=? where key_name like 'IMEI_NO'";
            mdb.execSQL(sqlcmd, new Object[]{RegCode});
        } catch (Exception e) {
            mdb.close();
            return false;
        }

        // Each call inserts another REG_DATE row dated yyyy-MM-dd rather than replacing the old
        // one.
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String currentDateandTime = sdf.format(new Date());
        ContentValues newRegisterEntry = new ContentValues();
        newRegisterEntry.put("KEY_NAME", "REG_DATE");
        newRegisterEntry.put("KEY_VALUE", currentDateandTime);
        mdb.insert("Reg_data", null, newRegisterEntry);
        mdb.close();

        // The same writes are repeated in the CoPhoto database. A failed update there returns
        // false, while an SQLiteException outside that inner block is ignored and the method still
        // returns true.
        try {
            CoPhotoDbHelper mCoPhotoHelper = new CoPhotoDbHelper(myContext);
            SQLiteDatabase mCoPhotoDb = mCoPhotoHelper.getWritableDatabase();
            if (codeType.equals("-0")) {
                tempcode = mAware.encrypt(RegCode);
                sqlcmd = "update reg_data set crypt_value=? where key_name like 'IMEI_NO'";
            } else if (codeType.equals("-1")) {
                tempcode = mAware.encrypt(ANDROID_ID);
                sqlcmd = "update reg_data set crypt_value=? where key_name like 'ANDROID_ID'";
            } else {
                tempcode = mAware.encrypt(INSTALL_ID);
                sqlcmd = "update reg_data set crypt_value=? where key_name like 'INSTALL_ID'";
            }


            try {
                mCoPhotoDb.execSQL(sqlcmd, new Object[]{tempcode});
                sqlcmd = "update reg_data set key_value=? where key_name like 'IMEI_NO'";
                mCoPhotoDb.execSQL(sqlcmd, new Object[]{RegCode});
            } catch (Exception e) {
                mCoPhotoDb.close();
                return false;
            }

            currentDateandTime = sdf.format(new Date());
            ContentValues newRegEntry = new ContentValues();
            newRegEntry.put("KEY_NAME", "REG_DATE");
            newRegEntry.put("KEY_VALUE", currentDateandTime);
            mCoPhotoDb.insert("Reg_data", null, newRegEntry);
            mCoPhotoDb.close();
            mCoPhotoHelper.close();

        } catch (SQLiteException localSQLiteException) {
        }
        return true;
    }

    /**
     * Rebuilds tableName as a movement list for one product between fromDate and toDate (yyyyMMdd
     * numbers). Each source line is checked against its header: lines dated after toDate are
     * skipped, lines before fromDate only change the running opening quantity, and the rest become
     * rows. It returns the net quantity of all rows as text, i.e. the stock as of toDate. Rows go
     * in grouped by source table, not by date, so readers should sort by TRANS_DATE.
     */
    public String buildStockLedger(SQLiteDatabase mdb, SQLiteDatabase mFinYearDB, String tableName, String fromDate, String toDate, String prodId) {
        StringBuilder Query = new StringBuilder();
        Query.append("drop table IF EXISTS " + tableName + " ;");
        mdb.execSQL(Query.toString());

        Query.setLength(0);
        Query.append("Create table " + tableName + " (_id INTEGER PRIMARY KEY," +
                "TRANS_DATE LONG,TRANS_NO VARCHAR(10) , DESCRIPTION VARCHAR(100)," +
                "COST decimal(10,3),QTY_IN decimal(10,3),QTY_OUT decimal(10,3)," +
                "BAL_QTY decimal(10,3),UNIT varchar(3))");
        mdb.execSQL(Query.toString());

        mdb.execSQL("DELETE FROM " + tableName + " ");

        //-----Opening
        BigDecimal CurStk = BigDecimal.ZERO;
        BigDecimal CurCost = BigDecimal.ZERO;
        Query.setLength(0);
        Query.append("select  Trans_id,cost,qty,UOM from Opening_Stock_sub  where prod_id=").append(prodId);
        Cursor mFileCursor = mFinYearDB.rawQuery(Query.toString(), null);
        if (mFileCursor != null)
            if (mFileCursor.moveToFirst()) {
                do {
                    Query.setLength(0);
                    Query.append("select trans_date,trans_no from opening_stock where _id= " ).append(mFileCursor.getString(0));
                    Query.append(" and trans_date  <= ").append(toDate);

                    // A header newer than toDate returns no row, so its line is skipped entirely.
                    Cursor rFileCursor = mFinYearDB.rawQuery(Query.toString(), null);
                    if (rFileCursor.moveToFirst()) {
                        if (rFileCursor.getLong(rFileCursor.getColumnIndex("TRANS_DATE")) < Long.parseLong(fromDate)) {
                            CurStk = CurStk.add(new BigDecimal(mFileCursor.getString(mFileCursor.getColumnIndex("QTY"))));
                            CurCost = new BigDecimal(mFileCursor.getString(mFileCursor.getColumnIndex("COST")));
                        }else{
                            ContentValues values = new ContentValues();

                            values.put("TRANS_DATE", rFileCursor.getString(rFileCursor.getColumnIndex("TRANS_DATE")));
                            values.put("TRANS_NO", "OP-");
                            values.put("DESCRIPTION", "Opening Stock");
                            values.put("COST", mFileCursor.getString(mFileCursor.getColumnIndex("COST")));
                            values.put("UNIT", mFileCursor.getString(mFileCursor.getColumnIndex("UOM")));
                            values.put("QTY_IN", mFileCursor.getString(mFileCursor.getColumnIndex("QTY")));
                            values.put("QTY_OUT", "0");
                            mdb.insert(tableName, null, values);
                        }
                    }
                    rFileCursor.close();
                } while (mFileCursor.moveToNext());
            }
        mFileCursor.close();
        //-----Purchase
        Query.setLength(0);
        // Purchase quantities include free goods (FOC).
        Query.append("select  purch_id,cost,qty+foc as QTY,UOM from purchase_sub ");
        Query.append("where prod_id=").append(prodId);
        mFileCursor = mFinYearDB.rawQuery(Query.toString(), null);
        if (mFileCursor != null)
            if (mFileCursor.moveToFirst()) {
                do {
                    Query.setLength(0);
                    Query.append("select purch_Date,Bill_No,supp_name from purchase where _id= " ).append(mFileCursor.getString(0));
                    Query.append(" and purch_Date  <= ").append(toDate);

                    Cursor rFileCursor = mFinYearDB.rawQuery(Query.toString(), null);
                    if (rFileCursor.moveToFirst()) {
                        if (rFileCursor.getLong(rFileCursor.getColumnIndex("PURCH_DATE")) < Long.parseLong(fromDate)) {
                            CurStk = CurStk.add(new BigDecimal(mFileCursor.getString(mFileCursor.getColumnIndex("QTY"))));
                            CurCost = new BigDecimal(mFileCursor.getString(mFileCursor.getColumnIndex("COST")));
                        }else{
                            ContentValues values = new ContentValues();
                            String SuppName = rFileCursor.getString(rFileCursor.getColumnIndex("SUPP_NAME"));

                            values.put("TRANS_DATE", rFileCursor.getString(rFileCursor.getColumnIndex("PURCH_DATE")));
                            values.put("TRANS_NO", "PU-" + mFileCursor.getString(mFileCursor.getColumnIndex("PURCH_ID")));
                            values.put("DESCRIPTION", "Purchase inv No:" +
                                    rFileCursor.getString(rFileCursor.getColumnIndex("BILL_NO")) +
                                    "   Cost :" + mFileCursor.getString(mFileCursor.getColumnIndex("COST")) +
                                    "  " +
                                    SuppName);
                            values.put("COST", mFileCursor.getString(mFileCursor.getColumnIndex("COST")));
                            values.put("UNIT", mFileCursor.getString(mFileCursor.getColumnIndex("UOM")));
                            values.put("QTY_IN", mFileCursor.getString(mFileCursor.getColumnIndex("QTY")));
                            values.put("QTY_OUT", "0");
                            mdb.insert(tableName, null, values);
                        }
                    }
                    rFileCursor.close();
                } while (mFileCursor.moveToNext());
            }
        mFileCursor.close();
        //------purch_ret
        Query.setLength(0);
        Query.append("select  purch_id,cost,qty+foc as QTY,UOM from purchase_ret_sub ");
        Query.append("where prod_id=").append(prodId);
        mFileCursor = mFinYearDB.rawQuery(Query.toString(), null);

        if (mFileCursor != null)
            if (mFileCursor.moveToFirst()) {
                do {
                    Query.setLength(0);
                    Query.append("select purch_Date,Bill_No,supp_name from purchase_ret where _id= " ).append(mFileCursor.getString(0));
                    Query.append(" and purch_Date  <= ").append(toDate);

                    Cursor rFileCursor = mFinYearDB.rawQuery(Query.toString(), null);
                    if (rFileCursor.moveToFirst()) {
                        if (rFileCursor.getLong(rFileCursor.getColumnIndex("PURCH_DATE")) < Long.parseLong(fromDate)) {
                            CurStk = CurStk.subtract(new BigDecimal(mFileCursor.getString(mFileCursor.getColumnIndex("QTY"))));
                        }else{
                            ContentValues values = new ContentValues();
                            String SuppName = rFileCursor.getString(rFileCursor.getColumnIndex("SUPP_NAME"));

                            values.put("TRANS_DATE", rFileCursor.getString(rFileCursor.getColumnIndex("PURCH_DATE")));
                            // Purchase returns reuse the "PU-" prefix of purchases; the
                            // description tells them apart.
                            values.put("TRANS_NO", "PU-" + mFileCursor.getString(mFileCursor.getColumnIndex("PURCH_ID")));
                            values.put("DESCRIPTION", "Purchase Return inv No:" +
                                    rFileCursor.getString(rFileCursor.getColumnIndex("BILL_NO")) +
                                    " " +
                                    SuppName);
                            values.put("COST", mFileCursor.getString(mFileCursor.getColumnIndex("COST")));
                            values.put("UNIT", mFileCursor.getString(mFileCursor.getColumnIndex("UOM")));
                            values.put("QTY_OUT", mFileCursor.getString(mFileCursor.getColumnIndex("QTY")));
                            values.put("QTY_IN", "0");
                            mdb.insert(tableName, null, values);

                        }
                    }
                    rFileCursor.close();
                } while (mFileCursor.moveToNext());
            }
        mFileCursor.close();
        //------sale
        Query.setLength(0);
        Query.append("select  sale_id,cost,qty+foc as QTY,UOM from sales_sub ");
        Query.append("where prod_id=").append(prodId);
        mFileCursor = mFinYearDB.rawQuery(Query.toString(), null);
        if (mFileCursor != null)
            if (mFileCursor.moveToFirst()) {
                do {
                    Query.setLength(0);
                    Query.append("select Bill_Date,Bill_No,cust_name from sales where _id= " ).append(mFileCursor.getString(0));
                    Query.append(" and bill_date  <= ").append(toDate);

                    Cursor rFileCursor = mFinYearDB.rawQuery(Query.toString(), null);
                    if (rFileCursor.moveToFirst()) {
                        if (rFileCursor.getLong(rFileCursor.getColumnIndex("BILL_DATE")) < Long.parseLong(fromDate)) {
                            CurStk = CurStk.subtract(new BigDecimal(mFileCursor.getString(mFileCursor.getColumnIndex("QTY"))));
                        }else{
                            ContentValues values = new ContentValues();
                            String CustName = rFileCursor.getString(rFileCursor.getColumnIndex("CUST_NAME"));
                            values.put("TRANS_DATE", rFileCursor.getString(rFileCursor.getColumnIndex("BILL_DATE")));
                            values.put("TRANS_NO", "SL-" + mFileCursor.getString(mFileCursor.getColumnIndex("SALE_ID")));

                            values.put("DESCRIPTION", "Sale inv No:" +
                                    rFileCursor.getString(rFileCursor.getColumnIndex("BILL_NO")) +
                                    " " +
                                    CustName);
                            values.put("COST", mFileCursor.getString(mFileCursor.getColumnIndex("COST")));
                            values.put("UNIT", mFileCursor.getString(mFileCursor.getColumnIndex("UOM")));
                            values.put("QTY_OUT", mFileCursor.getString(mFileCursor.getColumnIndex("QTY")));
                            values.put("QTY_IN", "0");
                            mdb.insert(tableName, null, values);
                        }
                    }
                    rFileCursor.close();
                } while (mFileCursor.moveToNext());
            }
        mFileCursor.close();
        //------sales_ret
        Query.setLength(0);
        // Sales returns take QTY without FOC, unlike sales above.
        Query.append("select  sale_id,cost,qty QTY,UOM from sales_ret_sub ");
        Query.append("where prod_id=").append(prodId);
        mFileCursor = mFinYearDB.rawQuery(Query.toString(), null);
        if (mFileCursor != null)
            if (mFileCursor.moveToFirst()) {
                do {
                    Query.setLength(0);
                    Query.append("select Bill_Date,Bill_No,cust_name from sales_ret where _id= " ).append(mFileCursor.getString(0));
                    Query.append(" and bill_date  <= ").append(toDate);

                    Cursor rFileCursor = mFinYearDB.rawQuery(Query.toString(), null);
                    if (rFileCursor.moveToFirst()) {
                        if (rFileCursor.getLong(rFileCursor.getColumnIndex("BILL_DATE")) < Long.parseLong(fromDate)) {
                            CurStk = CurStk.add(new BigDecimal(mFileCursor.getString(mFileCursor.getColumnIndex("QTY"))));
                        }else{
                            ContentValues values = new ContentValues();
                            String CustName = rFileCursor.getString(rFileCursor.getColumnIndex("CUST_NAME"));
                            values.put("TRANS_DATE", rFileCursor.getString(rFileCursor.getColumnIndex("BILL_DATE")));
                            values.put("TRANS_NO", "SR-" + mFileCursor.getString(mFileCursor.getColumnIndex("SALE_ID")));

                            values.put("DESCRIPTION", "Sale Return V No:" +
                                    rFileCursor.getString(rFileCursor.getColumnIndex("BILL_NO")) +
                                    " " +
                                    CustName);
                            values.put("COST", mFileCursor.getString(mFileCursor.getColumnIndex("COST")));
                            values.put("UNIT", mFileCursor.getString(mFileCursor.getColumnIndex("UOM")));
                            values.put("QTY_IN", mFileCursor.getString(mFileCursor.getColumnIndex("QTY")));
                            values.put("QTY_OUT", "0");
                            mdb.insert(tableName, null, values);
                        }
                    }
                    rFileCursor.close();
                } while (mFileCursor.moveToNext());
            }
        mFileCursor.close();
        //--------stock ADj
        Query.setLength(0);
        Query.append("select  Trans_id,cost,qty,UOM from stock_adj_sub  where prod_id=").append(prodId);
        mFileCursor = mFinYearDB.rawQuery(Query.toString(), null);
        if (mFileCursor != null)
            if (mFileCursor.moveToFirst()) {
                do {
                    Query.setLength(0);
                    Query.append("select trans_date,trans_no from stock_adj where _id= " ).append(mFileCursor.getString(0));
                    Query.append(" and trans_date  <= ").append(toDate);


                    Cursor rFileCursor = mFinYearDB.rawQuery(Query.toString(), null);
                    if (rFileCursor.moveToFirst()) {
                        if (rFileCursor.getLong(rFileCursor.getColumnIndex("TRANS_DATE")) < Long.parseLong(fromDate)) {
                            CurStk = CurStk.add(new BigDecimal(mFileCursor.getString(mFileCursor.getColumnIndex("QTY"))));
                        }else{
                            ContentValues values = new ContentValues();

                            values.put("TRANS_DATE", rFileCursor.getString(rFileCursor.getColumnIndex("TRANS_DATE")));
                            values.put("TRANS_NO", "SA-" + rFileCursor.getString(rFileCursor.getColumnIndex("TRANS_NO")));
                            values.put("DESCRIPTION", "Stock Adjustment No:" + rFileCursor.getString(rFileCursor.getColumnIndex("TRANS_NO")));
                            values.put("COST", mFileCursor.getString(mFileCursor.getColumnIndex("COST")));
                            values.put("UNIT", mFileCursor.getString(mFileCursor.getColumnIndex("UOM")));
                            // A positive adjustment goes in as QTY_IN and anything else as QTY_OUT
                            // with its absolute value, so −2 gives QTY_OUT 2 and zero gives
                            // QTY_OUT 0.
                            if (new BigDecimal(mFileCursor.getString(mFileCursor.getColumnIndex("QTY"))).compareTo(BigDecimal.ZERO) > 0) {
                                values.put("QTY_IN", mFileCursor.getString(mFileCursor.getColumnIndex("QTY")));
                                values.put("QTY_OUT", "0");
                            } else {
                                values.put("QTY_OUT", new BigDecimal(mFileCursor.getString(mFileCursor.getColumnIndex("QTY"))).abs().toString());
                                values.put("QTY_IN", "0");
                            }
                            mdb.insert(tableName, null, values);
                        }
                    }
                    rFileCursor.close();
                } while (mFileCursor.moveToNext());
            }
        mFileCursor.close();

        // The single opening row dated fromDate is written only when earlier movements do not net
        // to zero. E.g. 10 purchased and 4 sold before fromDate give QTY_IN 6, while a negative
        // total goes in as QTY_OUT.
        if (CurStk.compareTo(BigDecimal.ZERO)!=0){
            ContentValues values = new ContentValues();
            values.put("TRANS_DATE", fromDate);
            values.put("TRANS_NO", "00000");
            values.put("DESCRIPTION", "OP. Qty");
            values.put("COST", CurCost.toString());
            values.put("UNIT", " ");
            if (CurStk.compareTo(BigDecimal.ZERO)>0){
                values.put("QTY_IN",CurStk.toString());
                values.put("QTY_OUT", "0");
            }else{
                values.put("QTY_OUT", CurStk.abs().toString());
                values.put("QTY_IN", "0");
            }
            mdb.insert(tableName, null, values);
        }

        String totalQty="0";
        // Summed over every row including the opening row; an empty table gives NULL, which
        // becomes "0".
        mFileCursor = mdb.rawQuery("Select sum(qty_in-qty_out) as STOCK from " + tableName, null);
        if (mFileCursor != null)
            if (mFileCursor.moveToFirst()) {
                totalQty = mFileCursor.getString(0);
                if (totalQty == null) totalQty="0";
                if (totalQty.isEmpty()) totalQty="0";
            }
        mFileCursor.close();
        return totalQty;
    }

    /**
     * Treats null and "" as zero and puts "0" before a leading dot; any other text BigDecimal
     * cannot parse throws NumberFormatException.
     */
    public BigDecimal toBigDecimal(String DoubleStr){
        if (DoubleStr == null) DoubleStr = "0";
        if (DoubleStr.isEmpty()) DoubleStr = "0";
        if (DoubleStr.startsWith(".")) DoubleStr = "0" + DoubleStr;
        return new BigDecimal(DoubleStr);
    }

    /** Like toBigDecimal, but drops the grouping commas that formatAmount puts in. */
    public BigDecimal toDecimal(String s) {
        // trim also strips the left padding from formatAmountPadded, so "  5.000" gives 5.000 with
        // its three-decimal scale kept.
        return toBigDecimal(s == null ? null : s.replace(",", "").trim());
    }

    /** Deletes the report scratch databases; held bills (holdtemp.db) are kept. */
    public void clearTempFiles(Context aContext) {
        aContext.deleteDatabase("Reptemp.db");
        aContext.deleteDatabase("tempInv.db");
    }

    /**
     * Reads the sync URL and the use_https flag, creating both settings when absent. "True"
     * rewrites "http:" to "https:" and any other value rewrites "https:" to "http:". A URL already
     * using the wanted scheme is unchanged, since "https:" does not contain "http:".
     */
    public String getWebUrl(SmartLinkDatabaseHelper mTaxDb){
        //---Main Server Web
        String webUrl = mTaxDb.getOrCreateSetting("web_url", "https://websync.example/api", "url for web sync", "String", 507, 0);
        boolean https = Boolean.valueOf(mTaxDb.getOrCreateSetting("use_https", "False", "Use https / ssl Connection ", "Boolean", 507, 0).equals("True")).booleanValue();
        if (https) {
            webUrl = webUrl.replace("http:", "https:");
        } else {
            webUrl = webUrl.replace("https:", "http:");
        }
        return webUrl;
    }

    /**
     * A missing product gives "NA" followed by the id; a NULL prod_code is returned as null.
     */
    public String getProductCode(Integer productId, SmartLinkDatabaseHelper mDbHelper) {
        String returnVal = "NA" + productId.toString();
        SQLiteDatabase mDb = mDbHelper.getReadableDatabase();
        Cursor mFileCursor = mDb.rawQuery("Select prod_code from products where ID=" + productId.toString(), null);
        if (mFileCursor != null)
            if (mFileCursor.moveToFirst()) {
                returnVal = mFileCursor.getString(0);
            }
        mFileCursor.close();
        return returnVal;
    }

    /**
     * Returns "" both for a missing product and for a NULL HSN_Code.
     */
    public String getHsnCode(Integer productId, SmartLinkDatabaseHelper mDbHelper) {
        String returnVal = "";
        SQLiteDatabase mDb = mDbHelper.getReadableDatabase();
        Cursor mFileCursor = mDb.rawQuery("Select HSN_Code from products where ID=" + productId.toString(), null);
        if (mFileCursor != null)
            if (mFileCursor.moveToFirst()) {
                returnVal = mFileCursor.getString(0);
            }
        mFileCursor.close();
        if (returnVal == null) returnVal = "";
        return returnVal;
    }

    /**
     * LIKE matching ignores ASCII case and treats % and _ as wildcards, so the first matching
     * product's ID is returned; no match gives −1.
     */
    public Integer getProductId(String productCode, SmartLinkDatabaseHelper mDbHelper) {
        Integer returnVal = -1;
        SQLiteDatabase mDb = mDbHelper.getReadableDatabase();
        Cursor mFileCursor = mDb.rawQuery("Select ID from products where PROD_CODE like ?", new String[]{String.valueOf(productCode)});
        if (mFileCursor != null)
            if (mFileCursor.moveToFirst()) {
                returnVal = mFileCursor.getInt(0);
            }
        mFileCursor.close();
        return returnVal;
    }

    /**
     * Missing products and NULL or empty costs all become 0 before conversion through
     * toBigDecimal.
     */
    public BigDecimal getProductCost(Integer productId, SmartLinkDatabaseHelper mDbHelper) {
        String returnVal = "0";
        SQLiteDatabase mDb = mDbHelper.getReadableDatabase();
        Cursor mFileCursor = mDb.rawQuery("Select cost from products where ID=" + productId.toString(), null);
        if (mFileCursor != null)
            if (mFileCursor.moveToFirst()) {
                returnVal = mFileCursor.getString(0);
            }
        mFileCursor.close();
        if (returnVal == null) returnVal = "0";
        if (returnVal.isEmpty()) returnVal = "0";
        return toBigDecimal(returnVal);

    }

    public String getImeiPlaceholderUnused() {
        return null;
    }

}
