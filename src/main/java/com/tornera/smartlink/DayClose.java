/*
 * Runs the end-of-day cash close for one transaction date. loadDayClose checks the DayClose table
 * for that date and for the day before, then rebuilds a scratch tempClose table in a separate
 * database. That table gets an opening row plus sales, returns, payments and receipts, each split
 * into cash, credit and other columns; the cash is summed into expectedCash and the rows are shown
 * through TempCloseAdapter. Typing counted cash runs updateDiff, which keeps cashDiff as expected
 * minus counted. saveDayClose copies the totals into DayClose and each tempClose row into
 * DayClose_sub, so it relies on a load having filled tempClose for the current transDate; picking
 * a new date empties that table.
 */
package com.tornera.smartlink;

import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Screen for closing one day's cash; transDate, expectedCash and cashDiff are shared by the load,
 * diff and save steps and must match the tempClose rows when saving.
 */
public class DayClose extends AppCompatActivity {
    EditText dateInput ,cashInput;
    TextView expCashText ,diffText;
    Button loadButton, saveButton;
    ListView detailsList;
    /**
     * Both amounts start at zero: the chained assignment sets expectedCash, then cashDiff takes
     * the same value.
     */
    BigDecimal expectedCash, cashDiff = expectedCash = BigDecimal.ZERO;
    /**
     * Date being closed, as yyyyMMdd digits; it is joined unquoted into the SQL filters, where it
     * compares as a number against TRANS_DATE and BILL_DATE.
     */
    String transDate;
    SmartLinkHelper utils = new SmartLinkHelper();
    SmartLinkDatabaseHelper settingsDb;
    /**
     * tempDb opens the separate Reptemp.db file that holds the scratch tempClose table, while
     * settingsDb holds the ledger tables and settings.
     */
    PhotoDbHelper tempDb;
    Cursor tempCursor;
    /**
     * tempCursor is still null when the adapter is built, so the list starts empty until
     * resetTempTable or loadDayClose hands a cursor to changeCursor.
     */
    TempCloseAdapter tempAdapter = new TempCloseAdapter(this, tempCursor);
    /**
     * Filled from the currency_name setting in onCreate and passed to every amount format on this
     * screen, including those in the adapter.
     */
    String currencyName = "";


    Boolean  isRestricted = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_day_close);
        // Toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        isRestricted = utils.getLoginDay(DayClose.this) == 0;
        // Enable back button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        // Initialize database helper
        settingsDb = new SmartLinkDatabaseHelper(this, utils.getFinYearDbName(this));
        tempDb = new PhotoDbHelper(this, "Reptemp.db");


        // Initialize views
        dateInput = findViewById(R.id.editTextDate);
        cashInput = findViewById(R.id.editTextCash);
        expCashText = findViewById(R.id.textViewExpCash);
        diffText = findViewById(R.id.textViewDiff);
        loadButton = (Button) findViewById(R.id.buttonLoad);
        saveButton = (Button) findViewById(R.id.buttonSave);
        detailsList = findViewById(R.id.listViewDetails);
        detailsList.setAdapter(tempAdapter);
        // transDate starts as today in yyyyMMdd form, while the date field shows the same day as
        // dd-MM-yyyy; the picker handler and loadDayClose keep the two in step.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        transDate = sdf.format(new Date());
        final SimpleDateFormat sdf1 = new SimpleDateFormat("dd-MM-yyyy");

        dateInput.setText(sdf1.format(new Date()));
        // Shows the zero starting amounts until a load replaces them.
        expCashText.setText(utils.formatAmountPadded(expectedCash, this.currencyName ));
        diffText.setText(utils.formatAmountPadded(cashDiff, this.currencyName ));
        // Set up click listeners
        loadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadDayClose();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveDayClose();
            }
        });

        // Nothing can be counted or saved before a load: the cash field stays disabled and the
        // save button hidden until loadDayClose runs.
        cashInput.setEnabled(false);
        saveButton.setVisibility(View.INVISIBLE);

        // TYPE_NULL stops keyboard entry, so the date changes only through the picker below and
        // transDate cannot drift from the shown text.
        dateInput.setInputType(InputType.TYPE_NULL);

        currencyName = settingsDb.getOrCreateSetting("currency_name","","Currency  short Name","String",502,0);

        dateInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker always opens on today's date, not on the date already chosen.
                final Calendar c = Calendar.getInstance();
                int mYear = c.get(Calendar.YEAR);
                int mMonth = c.get(Calendar.MONTH);
                int mDay = c.get(Calendar.DAY_OF_MONTH);
                DatePickerDialog datePickerDialog = new DatePickerDialog(DayClose.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // DatePicker months are zero-based, so one is added; zero padding keeps
                        // transDate at eight digits, e.g. day 5 with monthOfYear 2 gives "05" and
                        // "03".
                        DecimalFormat df1 = new DecimalFormat("00");
                        DecimalFormat df2 = new DecimalFormat("0000");
                        String day = df1.format(dayOfMonth);
                        String month = df1.format(monthOfYear + 1);
                        String year1 = df2.format(year);
                        transDate  = year1+ month + day;
                        dateInput.setText(day + "-" + month + "-" + year1);
                        // A new date invalidates the loaded summary, so the scratch table and the
                        // totals are cleared before anything can be saved for it.
                        resetTempTable();
                    }
                }, mYear, mMonth, mDay);
                datePickerDialog.setTitle("Select date");
                datePickerDialog.show();
            }
        });

        cashInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            // Each edit to the counted cash recomputes the difference, including the clears and
            // fills this class makes through setText.
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                updateDiff();
            }
        });
    }

    /**
     * Clears the counted cash, the totals and the tempClose rows, and disables save, so a summary
     * built for an earlier date cannot be saved under the new one.
     */
    private void  resetTempTable(){
        // Clearing the cash field fires updateDiff, which blanks diffText; the placeholder labels
        // are set after it so they are not overwritten.
        cashInput.setText("");
        diffText.setText("Cash Diff");
        expCashText.setText("Cash Exp");
        expectedCash=cashDiff=BigDecimal.ZERO;
        saveButton.setEnabled(false);

        SQLiteDatabase db3 = tempDb.getReadableDatabase();
        // Dropping and recreating the table also covers a first run where it does not yet exist;
        // the DELETE then finds nothing to remove.
        db3.execSQL("drop table IF EXISTS tempClose ");
        db3.execSQL("Create table tempClose (_id INTEGER PRIMARY KEY AUTOINCREMENT ,TRANS_NAME VARCHAR(30) , CASH_AMT DECIMAL(10,3) , CR_AMT DECIMAL(10,3) , OTHER_AMT DECIMAL(10,3),Disp_Order integer)");
        db3.execSQL("DELETE FROM tempClose ");

        // The empty cursor replaces the adapter's old one, which changeCursor closes, so the list
        // goes blank.
        tempCursor = db3.rawQuery("Select * from tempClose order by disp_order",null);
        tempAdapter.changeCursor(tempCursor);
    }
    /**
     * Rebuilds the close summary for transDate and decides whether saving is allowed. The checks
     * run first (already closed, previous day closed, manual entries), then tempClose is refilled
     * and expectedCash summed; the Day_Close setting is read last so it can override every earlier
     * enable.
     */
    private void loadDayClose() {
        // Load existing day close data
        SQLiteDatabase db3 = tempDb.getWritableDatabase();
        SQLiteDatabase db1 = settingsDb.getReadableDatabase();
        // Clearing the counted cash and any earlier error lets this load's checks alone decide the
        // save state; the button is shown and enabled here, then each failing check disables it.
        cashInput.setText("");
        dateInput.setError(null);
        saveButton.setVisibility(View.VISIBLE);
        saveButton.setEnabled(true);

        // Manual opening cash and other expenses entered on the screen; a non-zero value in either
        // turns saving off below.
        EditText et = (EditText)findViewById(R.id.editTextopCash);
        EditText et1 = (EditText)findViewById(R.id.editTextotherExp);
        // A DayClose row for transDate means the day is already closed: its collected cash is
        // shown, and the error set here keeps save disabled at the later enable step.
        Cursor  dataCursor = db1.rawQuery("Select * from DayClose where trans_date ="+ transDate ,null);
        if (dataCursor != null)
            if (dataCursor.moveToFirst()) {
                cashInput.setText(dataCursor.getString(dataCursor.getColumnIndex("COLL_CASH")));
                dateInput.setError("Already closed:" + dateInput.getText().toString());
                Toast.makeText(DayClose.this, "Already closed:" + dateInput.getText().toString(), Toast.LENGTH_LONG).show();
                saveButton.setEnabled(false);
            }
        dataCursor.close();

        // The previous day is found by stepping the yyyyMMdd date back one calendar day.
        Cursor dataCursor1 =  db1.rawQuery("Select * from DayClose where trans_date =" +utils.previousDay(transDate),null);
        Boolean yesterdayClosed = false;
        if (dataCursor1 != null)
            if (dataCursor1.moveToFirst()) {
                yesterdayClosed = true;
            }
        dataCursor1.close();
        // With no close for the previous day, saving is blocked only if some other day has been
        // closed; an empty DayClose table lets the first close go through.
        if(!yesterdayClosed) {
            Boolean otherDataCursor = false;
            // A single row is enough to know whether any day has been closed.
            Cursor dataCursor2 =  db1.rawQuery("Select * from DayClose limit 1 ",null);
            if (dataCursor2 != null)
                if (dataCursor2.moveToFirst()) {
                    otherDataCursor = true;
                }
            dataCursor2.close();
            if (!yesterdayClosed && otherDataCursor){
                dateInput.setError("Yesterday NOT closed");
                Toast.makeText(DayClose.this, "Yesterday NOT closed", Toast.LENGTH_LONG).show();
                saveButton.setEnabled(false);
            }
        }
        // tempClose is rebuilt on every load, so rows from a previous load cannot mix into this
        // date's totals.
        db3.execSQL("drop table IF EXISTS tempClose ");
        db3.execSQL("Create table tempClose (_id INTEGER PRIMARY KEY AUTOINCREMENT ,TRANS_NAME VARCHAR(30) , CASH_AMT DECIMAL(10,3) , CR_AMT DECIMAL(10,3) , OTHER_AMT DECIMAL(10,3),Disp_Order integer)");
        db3.execSQL("DELETE FROM tempClose ");

        // Redisplays transDate in the helper's long date form.
        dateInput.setText(utils.formatLongDate(Long.valueOf(transDate)));

        BigDecimal transCashAmount = BigDecimal.ZERO;
        BigDecimal transCrAmount = BigDecimal.ZERO;
        BigDecimal transOthersAmount = BigDecimal.ZERO;
        BigDecimal openBalance = utils.toBigDecimal(et.getText().toString());
        BigDecimal otherExp = utils.toBigDecimal(et1.getText().toString());
        // With no other expenses, save is enabled only when none of the date checks above set an
        // error on the date field.
        if (otherExp.compareTo(BigDecimal.ZERO) == 0 && otherExp.compareTo(BigDecimal.ZERO) == 0) {
            saveButton.setEnabled(dateInput.getError() == null);
            saveButton.setText("save day close");
        }
        if (otherExp.compareTo(BigDecimal.ZERO) != 0) {
            saveButton.setEnabled(false);
            saveButton.setText("save disable-manual entry");
        }

        // A typed opening balance is used as is but blocks saving; otherwise the opening balance
        // is looked up.
        if (openBalance.compareTo(BigDecimal.ZERO) != 0) {
            saveButton.setEnabled(false);
            saveButton.setText("save disable-manual entry");
        }else{
            openBalance = BigDecimal.ZERO;
            // Opening cash is the counted cash of the latest close before transDate, found by
            // sorting descending and taking the first row; yesterdayClosed is reused here to mean
            // that an earlier close was found.
            dataCursor = db1.rawQuery("Select COLL_CASH from DayClose where trans_Date<" + transDate +"  order by Trans_Date desc ",null);
            if (dataCursor != null)
            if (dataCursor.moveToFirst()) {
                openBalance = utils.toBigDecimal(dataCursor.getString(0));
                yesterdayClosed = true;
             }
            dataCursor.close();
            // With no earlier close, the opening balance falls back to account 1001's op_balance,
            // made negative when its type contains CR, e.g. 250 of type Cr becomes -250.
            if(!yesterdayClosed) {
                dataCursor = db1.rawQuery("Select op_balance,opbal_type from accounts where _id=1001", null);
                if (dataCursor != null)
                    if (dataCursor.moveToFirst()) {
                        openBalance = utils.toBigDecimal(dataCursor.getString(0));
                        if(dataCursor.getString(1) != null && dataCursor.getString(1).toUpperCase().contains("CR")) {
                            openBalance = openBalance.multiply(utils.toBigDecimal("-1"));
                        }
                    }
                dataCursor.close();
            }
        }
        // The OPEN BALANCE row is written only when it is non-zero, so a zero opening adds no
        // line.
        if (openBalance.compareTo(BigDecimal.ZERO) != 0) {
            ContentValues values = new ContentValues();
            values.put("TRANS_NAME", "OPEN BALANCE");
            values.put("CASH_AMT", openBalance.toString());
            values.put("CR_AMT", transCrAmount.toString());
            values.put("OTHER_AMT", transOthersAmount.toString());
            values.put("Disp_Order", 1);
            db3.insert("tempClose", null, values);
        }

        transCashAmount = BigDecimal.ZERO;
        // SALE_MODE 0, 1 and above 1 fill the cash, credit and other columns, net of discount. SUM
        // over no rows gives one NULL row, so the null check keeps zero.
        dataCursor = db1.rawQuery("Select sum(AMOUNT-DISC_AMT) AS AMOUNT from sales where BILL_DATE=" + transDate + " and SALE_MODE=0", null);
        if (dataCursor.moveToFirst()) {
            if (!(dataCursor.getString(0) == null))
                transCashAmount = utils.toBigDecimal(dataCursor.getString(0));
        }
        dataCursor.close();

        transCrAmount = BigDecimal.ZERO;
        dataCursor = db1.rawQuery("Select sum(AMOUNT-DISC_AMT) AS AMOUNT from sales where BILL_DATE=" + transDate + " and SALE_MODE=1", null);
        if (dataCursor.moveToFirst()) {
            if (!(dataCursor.getString(0) == null))
                transCrAmount = utils.toBigDecimal(dataCursor.getString(0));
        }
        dataCursor.close();

        transOthersAmount = BigDecimal.ZERO;
        dataCursor = db1.rawQuery("Select sum(AMOUNT-DISC_AMT) AS AMOUNT from sales where BILL_DATE=" + transDate + " and SALE_MODE>1", null);
        if (dataCursor.moveToFirst()) {
            if (!(dataCursor.getString(0) == null))
                transOthersAmount = utils.toBigDecimal(dataCursor.getString(0));
        }
        dataCursor.close();

        // The SALES row is written even when all three totals are zero, as are the returns,
        // receipts and payments rows.
        ContentValues values = new ContentValues();
        values.put("TRANS_NAME", "SALES");
        values.put("CASH_AMT", transCashAmount.toString());
        values.put("CR_AMT", transCrAmount.toString());
        values.put("OTHER_AMT", transOthersAmount.toString());
        // Disp_Order fixes the list order: opening 1, sales 2, returns 3, payments 4, receipts 5.
        values.put("Disp_Order", 2);
        db3.insert("tempClose", null, values);

        BigDecimal cashReturnsAmount = BigDecimal.ZERO;
        dataCursor = db1.rawQuery("Select sum(AMOUNT-DISC_AMT) AS AMOUNT from sales_ret where BILL_DATE=" + transDate + " and SALE_MODE=0", null);
        if (dataCursor.moveToFirst()) {
            if (!(dataCursor.getString(0) == null))
                cashReturnsAmount = utils.toBigDecimal(dataCursor.getString(0));
        }
        BigDecimal CrReturnsAmount = BigDecimal.ZERO;
        dataCursor.close();
        dataCursor = db1.rawQuery("Select sum(AMOUNT-DISC_AMT) AS AMOUNT from sales_ret where BILL_DATE=" + transDate + " and SALE_MODE=1", null);
        if (dataCursor.moveToFirst()) {
            if (!(dataCursor.getString(0) == null))
                CrReturnsAmount = utils.toBigDecimal(dataCursor.getString(0));
        }
        dataCursor.close();

        BigDecimal othersReturnsAmount = BigDecimal.ZERO;
        dataCursor = db1.rawQuery("Select sum(AMOUNT-DISC_AMT) AS AMOUNT from sales_ret where BILL_DATE=" + transDate + " and SALE_MODE>1", null);
        if (dataCursor.moveToFirst()) {
            if (!(dataCursor.getString(0) == null))
                othersReturnsAmount = utils.toBigDecimal(dataCursor.getString(0));
        }
        dataCursor.close();
        // Returns reduce the day's money, so all three columns are negated before the row is
        // written, e.g. cash returns of 200 are stored as -200.
        cashReturnsAmount = cashReturnsAmount.multiply(utils.toBigDecimal("-1"));
        CrReturnsAmount = CrReturnsAmount.multiply(utils.toBigDecimal("-1"));
        othersReturnsAmount = othersReturnsAmount.multiply(utils.toBigDecimal("-1"));

        values = new ContentValues();
        values.put("TRANS_NAME", "SALES RETURN");
        values.put("CASH_AMT", cashReturnsAmount.toString());
        values.put("CR_AMT", CrReturnsAmount.toString());
        values.put("OTHER_AMT", othersReturnsAmount.toString());
        values.put("Disp_Order", 3);
        db3.insert("tempClose", null, values);

        transCashAmount = BigDecimal.ZERO;
        // Receipts are REC vouchers split by PAY_MODE into the same three columns; they get
        // Disp_Order 5, so they list after payments even though they are inserted first.
        dataCursor = db1.rawQuery("Select sum(AMOUNT) AS AMOUNT from Receipt_Payment where TRANS_DATE=" + transDate + " and PAY_MODE=0 and VCHR_TYPE='REC'", null);
        if (dataCursor.moveToFirst()) {
            if (!(dataCursor.getString(0) == null))
                transCashAmount = utils.toBigDecimal(dataCursor.getString(0));
        }
        dataCursor.close();

        transCrAmount = BigDecimal.ZERO;
        dataCursor = db1.rawQuery("Select sum(AMOUNT) AS AMOUNT from Receipt_Payment where TRANS_DATE=" + transDate + " and PAY_MODE=1 and VCHR_TYPE='REC'", null);
        if (dataCursor.moveToFirst()) {
            if (!(dataCursor.getString(0) == null))
                transCrAmount = utils.toBigDecimal(dataCursor.getString(0));
        }
        dataCursor.close();

        transOthersAmount = BigDecimal.ZERO;
        dataCursor = db1.rawQuery("Select sum(AMOUNT) AS AMOUNT from Receipt_Payment where TRANS_DATE=" + transDate + " and PAY_MODE>1 and VCHR_TYPE='REC'", null);
        if (dataCursor.moveToFirst()) {
            if (!(dataCursor.getString(0) == null))
                transOthersAmount = utils.toBigDecimal(dataCursor.getString(0));
        }
        dataCursor.close();

        values = new ContentValues();
        values.put("TRANS_NAME", "RECEIPTS");
        values.put("CASH_AMT", transCashAmount.toString());
        values.put("CR_AMT", transCrAmount.toString());
        values.put("OTHER_AMT", transOthersAmount.toString());
        values.put("Disp_Order", 5);
        db3.insert("tempClose", null, values);

        transCashAmount = BigDecimal.ZERO;
        dataCursor = db1.rawQuery("Select sum(AMOUNT) AS AMOUNT from Receipt_Payment where TRANS_DATE=" + transDate + " and PAY_MODE=0 and VCHR_TYPE='PAY'", null);
        if (dataCursor.moveToFirst()) {
            if (!(dataCursor.getString(0) == null))
                transCashAmount = utils.toBigDecimal(dataCursor.getString(0));
        }
        dataCursor.close();

        transCrAmount = BigDecimal.ZERO;
        dataCursor = db1.rawQuery("Select sum(AMOUNT) AS AMOUNT from Receipt_Payment where TRANS_DATE=" + transDate + " and PAY_MODE=1 and VCHR_TYPE='PAY'", null);
        if (dataCursor.moveToFirst()) {
            if (!(dataCursor.getString(0) == null))
                transCrAmount = utils.toBigDecimal(dataCursor.getString(0));
        }
        dataCursor.close();

        transOthersAmount = BigDecimal.ZERO;
        dataCursor = db1.rawQuery("Select sum(AMOUNT) AS AMOUNT from Receipt_Payment where TRANS_DATE=" + transDate + " and PAY_MODE>1 and VCHR_TYPE='PAY'", null);
        if (dataCursor.moveToFirst()) {
            if (!(dataCursor.getString(0) == null))
                transOthersAmount = utils.toBigDecimal(dataCursor.getString(0));
        }
        dataCursor.close();
        // Payments are PAY vouchers and, like returns, go in as negative amounts.
        transCashAmount = transCashAmount.multiply(utils.toBigDecimal("-1"));
        transCrAmount = transCrAmount.multiply(utils.toBigDecimal("-1"));
        transOthersAmount = transOthersAmount.multiply(utils.toBigDecimal("-1"));

        values = new ContentValues();
        values.put("TRANS_NAME", "PAYMENTS");
        values.put("CASH_AMT", transCashAmount.toString());
        values.put("CR_AMT", transCrAmount.toString());
        values.put("OTHER_AMT", transOthersAmount.toString());
        values.put("Disp_Order", 4);
        db3.insert("tempClose", null, values);

        // Expected cash is the sum of CASH_AMT over every tempClose row, less the manual
        // other-expenses figure. An opening row of 500, cash sales of 1200, cash returns of 200
        // and cash receipts of 300, with other expenses of 100, give 1700.
        expectedCash = BigDecimal.ZERO;
        // This cursor becomes the adapter's cursor at changeCursor below, so it stays open after
        // the method returns and is closed when replaced or in onDestroy.
        tempCursor = db3.rawQuery("Select * from tempClose order by disp_order",null);
        BigDecimal TempCash = BigDecimal.ZERO;
        BigDecimal TempCr = BigDecimal.ZERO;
        BigDecimal TempOthers = BigDecimal.ZERO;

        // The counted cash field is enabled only when tempClose has rows to compare against.
        cashInput.setEnabled(false);
        if (tempCursor.moveToFirst() ) {
            cashInput.setEnabled(true);
            do{
                expectedCash= expectedCash.add(utils.toBigDecimal(tempCursor.getString(tempCursor.getColumnIndex("CASH_AMT"))));
                 // TempCash adds absolute values so cash rows of opposite sign do not cancel: cash
                 // sales of 100 and cash returns of 100 sum to 200, so the no-transactions message
                 // is not shown; a non-zero opening row also counts.
                 TempCash  =  TempCash.add(utils.toBigDecimal(tempCursor.getString(tempCursor.getColumnIndex("CASH_AMT"))).abs());
                 TempCr = TempCr.add(utils.toBigDecimal(tempCursor.getString(tempCursor.getColumnIndex("CR_AMT"))));
                 TempOthers = TempOthers.add(utils.toBigDecimal(tempCursor.getString(tempCursor.getColumnIndex("OTHER_AMT"))));
            }while (tempCursor.moveToNext());
        }
        expectedCash= expectedCash.subtract(otherExp);
        tempAdapter.changeCursor(tempCursor);

        expCashText.setText("Exp. Cash: "+ utils.formatAmountPadded(expectedCash, currencyName).trim());
        if (TempCash.compareTo(BigDecimal.ZERO) == 0 && TempCr.compareTo(BigDecimal.ZERO) == 0 && TempOthers.compareTo(BigDecimal.ZERO) == 0) {
            Toast.makeText(DayClose.this, "No Transactions found", Toast.LENGTH_LONG).show();
        }
        // Recomputes the difference against the new expectedCash; when the field was filled from
        // an existing close above, the diff run at that time used the previous expectedCash.
        updateDiff();
        // Saving stays off unless the Day_Close setting reads exactly True; this runs last, so it
        // overrides every earlier enable.
        String setting = settingsDb.getOrCreateSetting("Day_Close", "False", "Day Closing System",  "Boolean",506,0);

        if (!Boolean.valueOf(setting.equals("True"))) {
            saveButton.setEnabled(false);
            saveButton.setText("Disabled in settings");
        }


    }
    /**
     * Closes transDate: writes the DayClose row with the expected, counted and differing cash, and
     * the loaded summary lines as its DayClose_sub rows.
     */
    private void saveDayClose() {
        // Checks again for an existing close at save time, so a second press after loading cannot
        // add another DayClose row for the date.
        SQLiteDatabase db = settingsDb.getWritableDatabase();
        if (DatabaseUtils.queryNumEntries(db, "DayClose", "TRANS_DATE=?", new String[]{transDate}) > 0) {
            saveButton.setEnabled(false);
            Toast.makeText(this, "Already closed:" + dateInput.getText().toString(), Toast.LENGTH_LONG).show();
            return;
        }
        ContentValues values = new ContentValues();
        values.put("TRANS_DATE", transDate);
        values.put("EXP_CASH", expectedCash.toString());
        // Counted cash is stored as parsed by toBigDecimal; DIFF_CASH is whatever updateDiff last
        // computed from it.
        values.put("COLL_CASH", utils.toBigDecimal(cashInput.getText().toString()).toString());
        values.put("DIFF_CASH", cashDiff.toString());
        // CREATE_ON records the save time to the minute in yyyyMMddHHmm form.
        values.put("CREATE_ON", new SimpleDateFormat("yyyyMMddHHmm").format(new Date()));
        // closeId is the new row's id and links each DayClose_sub line to this close.
        long closeId = db.insert("DayClose", null, values);
        // Lines come from the scratch table as last filled by loadDayClose, in display order;
        // SL_No numbers them from 1 by position, so with no opening row SALES is 1. CR_AMT is
        // stored under CREDIT_AMT.
        Cursor lines = tempDb.getReadableDatabase().rawQuery("Select * from tempClose order by disp_order", null);
        while (lines.moveToNext()) {
            values = new ContentValues();
            values.put("CLOSE_ID", closeId);
            values.put("SL_No", lines.getPosition() + 1);
            values.put("TRANS_NAME", lines.getString(lines.getColumnIndex("TRANS_NAME")));
            values.put("CASH_AMT", lines.getString(lines.getColumnIndex("CASH_AMT")));
            values.put("CREDIT_AMT", lines.getString(lines.getColumnIndex("CR_AMT")));
            values.put("OTHER_AMT", lines.getString(lines.getColumnIndex("OTHER_AMT")));
            db.insert("DayClose_sub", null, values);
        }
        lines.close();
        saveButton.setEnabled(false);
        Toast.makeText(this, "Day closed : " + dateInput.getText().toString(), Toast.LENGTH_LONG).show();
    }

    /**
     * Sets cashDiff to expected minus counted: zero shows OK, positive a shortage, negative an
     * excess. With expectedCash 1700 and 1650 counted, cashDiff is 50 and shows as short. An empty
     * field leaves cashDiff zero and the label blank; any exception in parsing or formatting shows
     * Error.
     */
    private void updateDiff() {
        cashDiff = BigDecimal.ZERO;
        diffText.setText("");
        if (!cashInput.getText().toString().isEmpty()) {
            try {
                cashDiff = expectedCash.subtract(utils.toBigDecimal(cashInput.getText().toString()));
                if (cashDiff.compareTo(BigDecimal.ZERO) == 0) {
                    diffText.setText("OK");
                    diffText.setTextColor(Color.BLUE);
                } else if (cashDiff.compareTo(BigDecimal.ZERO) > 0) {
                    diffText.setText("Short : "+ utils.formatAmountPadded(cashDiff, currencyName).trim());
                    diffText.setTextColor(Color.parseColor("#d10000"));  // Red for shortage
                } else {
                    diffText.setText("Excess : " +           utils.formatAmountPadded(cashDiff, currencyName).trim() );
                    diffText.setTextColor(Color.parseColor("#0a922d"));  // Green for excess
                }
            } catch (Exception e) {
                diffText.setText("Error");
            }
        }
    }

    /**
     * Shows each tempClose row as three text lines plus a cash amount, tinting the row by the sign
     * of its cash.
     */
    private class TempCloseAdapter extends CursorAdapter {
        /**
         * Inside this class an unqualified utils means this field, while the cash, credit and
         * other amounts are parsed through the activity's helper.
         */
        SmartLinkHelper utils = new SmartLinkHelper();
        public TempCloseAdapter(Context context, Cursor c) {
            super(context, c, 0);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return LayoutInflater.from(context).inflate(R.layout.lvlist_3line_amt, parent, false);
        }
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            TextView idTextView = (TextView) view.findViewById(R.id.TransID);
            TextView LineTextView1 = (TextView) view.findViewById(R.id.tvline1);
            TextView LineTextView2 = (TextView) view.findViewById(R.id.tvline2);
            TextView LineTextView3 = (TextView) view.findViewById(R.id.tvline3);
            TextView LineTextView4 = (TextView) view.findViewById(R.id.tvAmount);

            BigDecimal cashAmount = DayClose.this.utils.toBigDecimal(cursor.getString(cursor.getColumnIndexOrThrow("CASH_AMT")));
            BigDecimal tAmount = BigDecimal.ZERO;

            // Line2 totals all three columns, so a SALES row of 1200 cash, 300 credit and 0 other
            // shows 1500.
            String Line1 = "CASH " +cursor.getString(cursor.getColumnIndexOrThrow("TRANS_NAME"));
            BigDecimal crAmount = DayClose.this.utils.toBigDecimal(cursor.getString(cursor.getColumnIndexOrThrow("CR_AMT")));
            BigDecimal othersAmount = DayClose.this.utils.toBigDecimal(cursor.getString(cursor.getColumnIndexOrThrow("OTHER_AMT")));
            tAmount = tAmount.add(cashAmount).add(crAmount).add(othersAmount);
            String Line2 = "Total " +cursor.getString(cursor.getColumnIndexOrThrow("TRANS_NAME")) +
                    " "+ utils.formatAmountPadded(tAmount, currencyName);

            String Line3 = "Cash :" +  utils.formatAmountPadded(cashAmount, currencyName).trim()  + "  Cheque :" +
                    utils.formatAmountPadded(crAmount, currencyName).trim() + "  Others :"+ utils.formatAmountPadded(othersAmount, currencyName).trim();

            // The labels depend on the row name: any name containing SALES, which also matches
            // SALES RETURN, shows Credit; OPEN BALANCE shows only cash; other names such as
            // RECEIPTS and PAYMENTS keep the Cheque label.
            if (Line1.contains("SALES") || Line1.contains("PURCHASE"))
                Line3 = "Cash :" +   utils.formatAmountPadded(cashAmount, currencyName).trim()  + "  Credit :" +
                        utils.formatAmountPadded(crAmount, currencyName).trim() + "  Others :"+ utils.formatAmountPadded(othersAmount, currencyName).trim();
            else if (Line1.contains("JOURNAL") || Line1.contains("OPEN"))
                Line3 = "Cash :" +   utils.formatAmountPadded(cashAmount, currencyName).trim() ;
            String Line4 = utils.formatAmountPadded(cashAmount, currencyName);
            LineTextView4.setText(Line4);

            LineTextView1.setText(Line1);
            LineTextView2.setText(Line2);
            LineTextView3.setText(Line3);



            // The row id is bound but hidden.
            idTextView.setText(cursor.getString(cursor.getColumnIndexOrThrow("_id")));
            idTextView.setVisibility(View.GONE);
            // Colour follows the sign of the cash amount, so returns and payments stored as
            // negatives show light red and cash inflows light green.
            if (cashAmount.compareTo(BigDecimal.ZERO) == 0) {
                view.setBackgroundColor(Color.WHITE); // White background for zero cash
            } else if ( cashAmount.compareTo(BigDecimal.ZERO) < 0) {
                view.setBackgroundColor(Color.parseColor("#fbdcda")); // Light red background for negative cash
            } else {
                view.setBackgroundColor(Color.parseColor("#c5f5b7")); // Light green background for positive cash
            }
        }
    }


    @Override
    protected void onDestroy() {
        // Passing null makes the adapter close its current cursor, which is the one from the last
        // load or reset.
        tempAdapter.changeCursor(null);
        super.onDestroy();
    }
}
