/*
 * Shows a list of sales bills from the financial-year database, filtered either by bill number
 * alone or by a date range plus a customer name or phone match. Each row shows date, number,
 * customer, net amount and sync status. Tapping a row opens a popup that starts SalesBill with the
 * bill id and an Action of View, Edit, Del or Print, or starts WebUpSynch to upload that bill. The
 * date pickers write the shared fromDate/toDate strings, and reloadBills reads them to build a new
 * cursor that is swapped into the adapter. onCreate must set up dbHelper, the views and the dates
 * before onResume triggers the first reload.
 */
package com.tornera.smartlink;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SalesMain extends AppCompatActivity {
    EditText nameField, dateFromField, dateToField;
    CheckBox orderByCustomerCheck;
    SmartLinkDatabaseHelper dbHelper;
    ListView billList;
    /**
     * Both hold dates as yyyyMMdd digit strings. They go into the SQL without quotes, so the
     * database compares them as numbers against BILL_DATE.
     */
    String fromDate, toDate;
    Cursor cursor;
    /**
     * The cursor field is still null when this initializer runs, so the adapter starts empty and
     * only gets rows when reloadBills calls changeCursor.
     */
    SalesAdapter adapter = new SalesAdapter(this,cursor);
    /**
     * Replaced in onCreate by the upper-cased Tax_System setting. Any value other than "OFF" lets
     * addTaxExtra add tax into the listed amount.
     */
    String taxSystem ="OFF";
    /**
     * Stays true until onCreate reads the login day. While true, view, edit, delete and print each
     * also need their admin setting to be "True".
     */
    Boolean restrictedUser=true,addTaxExtra = false;
    SmartLinkHelper salesHelper = new SmartLinkHelper();
    /**
     * Passed to formatAmountPadded for every row. It is the stored currency_name setting, with an
     * empty default.
     */
    String currencyName = "";

    /**
     * Returns true when the bill's IS_SYNCHED value is non-zero, and shows the "Cannot modify
     * synced Document" toast itself, so callers only test the result. A missing row gives false.
     * The id is joined straight into the SQL.
     */
    private boolean isSynced(String BillID){
        SQLiteDatabase db;
        db = dbHelper.getReadableDatabase();
        Boolean result = false;

        Cursor bCur = db.rawQuery("select IS_SYNCHED from SALES where _id="+BillID+";",null);
        if (bCur.moveToFirst()){
            Integer isSynch = bCur.getInt(0);
            // Any non-zero value blocks changes here, including -1, which the row binder shows as
            // an exclamation icon rather than a tick.
            if (isSynch!=0) {
                result = true;
                Toast.makeText(this,"Cannot modify synced Document",Toast.LENGTH_LONG).show();
            }
        }
        bCur.close();
        db.close();
        return result;

    }


    /**
     * Builds the SELECT from the filter fields and runs it on a readable database. It hands the
     * cursor to the adapter and puts the list back at its old scroll position. The database is
     * left open because the new cursor still reads from it.
     */
    private void reloadBills() {
        String date;

        SQLiteDatabase db;
        db = dbHelper.getReadableDatabase();
        String BillNO = ((EditText) findViewById(R.id.editTextBillNo)).getText().toString();
        String CustName = ((EditText) findViewById(R.id.editTextName)).getText().toString();


        SimpleDateFormat format1 = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);


        // The listed amount is computed in SQL. For example, AMOUNT 100, DISC_AMT 10 and
        // ADD_CHARGES 5 give 95.
        String QRY2 = "select _id,BILL_NO,CUST_NAME,AMOUNT-DISC_AMT+ADD_CHARGES AS AMOUNT,BILL_DATE,SALE_MODE,IS_SYNCHED from sales ";
        // Only when the tax system is on and tax is added on top does TAX_AMT join the sum, so
        // with TAX_AMT 8 the example becomes 103. Otherwise the first query stands.
        if (!taxSystem.equals("OFF")){
            if (addTaxExtra)
                QRY2 = "select _id,BILL_NO,CUST_NAME,AMOUNT-DISC_AMT+ADD_CHARGES+TAX_AMT AS AMOUNT,BILL_DATE,SALE_MODE,IS_SYNCHED from sales ";
        }

        // User-typed filter values are passed as query arguments
        List<String> queryArgs = new ArrayList<>();

        // A bill number overrides everything else: the date range and name filter are ignored, and
        // one placeholder argument is added.
        if (!BillNO.isEmpty()) {
            date = " bill_no" + " =?";
            queryArgs.add(BillNO);
        }else {
            // fromDate and toDate come from onCreate or the pickers. BETWEEN includes both ends,
            // and a from date later than the to date returns no rows.
            date = " bill_date between " + fromDate + " and " + toDate;

            if (!CustName.isEmpty()) {
                // One text box searches both name and phone as a substring. The same pattern is
                // added twice because there are two placeholders, and the arguments must follow
                // their order.
                date += " and (cust_name like ? or cust_PHONE like ?) " ;
                queryArgs.add("%" + CustName + "%");
                queryArgs.add("%" + CustName + "%");
            }
        }

        // Both branches always set a non-empty condition, so the where clause is always appended.
        if (date.length()>1){
            QRY2 += " where "+ date;
        }

        // The argument count matches the placeholders: one for a bill number, otherwise zero, or
        // two when a name is typed.
        String[] selectionArgs = queryArgs.toArray(new String[0]);
        // With the checkbox ticked, bills are grouped by customer name and newest first inside
        // each name. Otherwise the list is newest first by _id.
        if (orderByCustomerCheck.isChecked()) {
            cursor = db.rawQuery(QRY2+" order by cust_name, _id desc ;", selectionArgs);
        }
        else {
            cursor = db.rawQuery(QRY2+" order by _id desc ;", selectionArgs);
        }

        // The first visible position and its pixel offset are saved before setAdapter, which would
        // otherwise jump back to the top. They are restored two lines below.
        int index = billList.getFirstVisiblePosition();
        View v = billList.getChildAt(0);
        int top = (v == null) ? 0 : (v.getTop());

        // CursorAdapter.changeCursor closes the previous cursor, so earlier query results are
        // released on each reload.
        adapter.changeCursor(cursor);
        billList.setAdapter(adapter);
        billList.setSelectionFromTop(index, top);

    }

    /**
     * Works out the date numberOfDays before today as yyyyMMdd. It then starts WebUpSynch with a
     * query for unsynced bills strictly after that date, so bills dated exactly on the cutoff day
     * are not included.
     */
    private void syncBillsSince(Integer numberOfDays){
        Calendar asOnDate;
        DecimalFormat mFormat = new DecimalFormat("00");
        DecimalFormat mYearformat = new DecimalFormat("0000");


        asOnDate = Calendar.getInstance();
        asOnDate.setTime(new Date());
        asOnDate.add(Calendar.DATE,numberOfDays * -1);
        Integer year = asOnDate.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, which is why month+1 is formatted below. For example,
        // index 2 gives "03".
        Integer month = asOnDate.get(Calendar.MONTH);
        Integer day = asOnDate.get(Calendar.DAY_OF_MONTH);


        String d1 = mFormat.format(month+1);
        String d2 = mFormat.format(day);
        String d3 = mYearformat.format(year);

        String asOnDateStr = d3+d1+ d2;

        Intent i = new Intent(getApplicationContext(), WebUpSynch.class);
        // Zero, negative (such as -1) and null IS_SYNCHED values are all treated as still to
        // upload. Positive values are skipped.
        i.putExtra("Query","Select * from SALES where (IS_SYNCHED <= 0 or IS_SYNCHED isnull) and bill_date > "+asOnDateStr);
        i.putExtra("Doc_Name","Sale");
        startActivity(i);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sales_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Sales History");
        setSupportActionBar(toolbar);

        // The database file name comes from the helper's financial-year lookup, so the list only
        // covers that year's database.
        dbHelper = new SmartLinkDatabaseHelper(this, salesHelper.getFinYearDbName(this));
        // A login day of 0 marks the user as restricted. Any other value gives full access to the
        // popup actions.
        if (salesHelper.getLoginDay(this)== 0)
            restrictedUser = true;
        else
            restrictedUser = false;

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i;
                // When checkRegistration returns true, the button goes to Register instead of
                // starting a new sale. Otherwise SelectAccount opens with Action "SL".
                if (salesHelper.checkRegistration(dbHelper , getApplicationContext())) {
                    i = new Intent(getApplicationContext(), Register.class);
                    startActivity(i);
                }else {
                    i = new Intent(getApplicationContext(), SelectAccount.class);
                    i.putExtra("Action", "SL");
                    startActivity(i);
                }
            }
        });

        // Enable the Up button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Upper-cased so the "OFF" test elsewhere ignores how the setting was typed. The default
        // "OFF" is used when nothing is stored.
        taxSystem = dbHelper.getOrCreateSetting("Tax_System","OFF","TAX System : GST / VAT / OFF", "String",126,0).toUpperCase();
        // Only the exact string "True" turns on adding tax. Any other stored value leaves it off.
        if (dbHelper.getOrCreateSetting("Tax_Addition","False","TAX to be added extra to price", "Boolean",127,0).equals("True"))
            addTaxExtra = true;
        else
            addTaxExtra = false;

        currencyName = dbHelper.getOrCreateSetting("currency_name", "", "Currency  short Name", "String", 502, 0);


        // Filters are applied only when this button is pressed or the activity resumes. Typing or
        // picking dates alone does not refresh the list.
        ImageButton imgbtn = findViewById(R.id.buttongo);
        imgbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reloadBills();
            }
        });


        nameField = findViewById(R.id.editTextName);
        nameField.requestFocus();

        dateFromField = findViewById(R.id.editTextDate);
        dateToField = findViewById(R.id.editTextDateTo);

        orderByCustomerCheck = findViewById(R.id.checkBoxordercust);

        // toDate and the To field start at today, and fromDate is set to today below, so the first
        // load shows only today's bills.
        SimpleDateFormat format1 = new SimpleDateFormat("yyyyMMdd");
        toDate = format1.format(new Date());
        SimpleDateFormat format2 = new SimpleDateFormat("dd-MM-yyyy");
        dateToField.setText(format2.format(new Date()));

        Calendar mcurrentDate = Calendar.getInstance();
        mcurrentDate.setTime(new Date());
        DecimalFormat mFormat = new DecimalFormat("00");
        DecimalFormat mYearformat = new DecimalFormat("0000");

        Integer year = mcurrentDate.get(Calendar.YEAR);
        Integer month = mcurrentDate.get(Calendar.MONTH);
        Integer day = mcurrentDate.get(Calendar.DAY_OF_MONTH);


        // Zero padding keeps each part a fixed width, so day 7 becomes "07" and the joined
        // yyyyMMdd string sorts and compares correctly as a number.
        String d1 = mFormat.format(month+1);
        String d2 = mFormat.format(day);
        String d3 = mYearformat.format(year);


        // The stored value is yyyyMMdd for SQL, while the field shows the same date as dd-MM-yyyy.
        fromDate = d3+d1+d2;
        dateFromField.setText(d2+"-"+d1+"-"+d3);

        // TYPE_NULL stops the soft keyboard from opening, so the date can only be changed through
        // the picker.
        dateFromField.setInputType(InputType.TYPE_NULL);
        dateFromField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The picker always opens on today's date, not on the date already chosen in the
                // field.
                Calendar mcurrentDate = Calendar.getInstance();
                Integer year = mcurrentDate.get(Calendar.YEAR);
                Integer month = mcurrentDate.get(Calendar.MONTH);
                Integer day = mcurrentDate.get(Calendar.DAY_OF_MONTH);

                DatePickerDialog mDatePicker = new DatePickerDialog(SalesMain.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datepicker, int selectedyear, int selectedmonth, int selectedday) {
                        DecimalFormat mFormat = new DecimalFormat("00");
                        DecimalFormat mYearformat = new DecimalFormat("0000");

                        String d3 = mFormat.format(selectedday);
                        String d2 = mFormat.format(selectedmonth+1);

                        String d1 = mYearformat.format(selectedyear);

                        // Only fromDate and the field text change here. The list keeps its old
                        // rows until Go is pressed.
                        fromDate = d1+d2+ d3;


                        dateFromField.setText(d3+"-"+d2+"-"+d1);

                    }
                }, year, month, day);
                mDatePicker.setTitle("Select date");
                mDatePicker.show();
            }
        });

        dateToField.setInputType(InputType.TYPE_NULL);
        dateToField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Calendar mcurrentDate = Calendar.getInstance();
                Integer year = mcurrentDate.get(Calendar.YEAR);
                Integer month = mcurrentDate.get(Calendar.MONTH);
                Integer day = mcurrentDate.get(Calendar.DAY_OF_MONTH);

                DatePickerDialog mDatePicker = new DatePickerDialog(SalesMain.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datepicker, int selectedyear, int selectedmonth, int selectedday) {
                        DecimalFormat mFormat = new DecimalFormat("00");
                        DecimalFormat mYearformat = new DecimalFormat("0000");

                        String d3 = mFormat.format(selectedday);
                        String d2 = mFormat.format(selectedmonth+1);

                        String d1 = mYearformat.format(selectedyear);

                        // Same formatting as the From picker. For example, selectedmonth 0 and
                        // selectedday 9 give "01" and "09" in toDate.
                        toDate = d1+d2+ d3;


                        dateToField.setText(d3+"-"+d2+"-"+d1);

                    }
                }, year, month, day);
                mDatePicker.setTitle("Select date");
                mDatePicker.show();
            }
        });

        /// iNTIALIZE LISTiEW
        billList =  findViewById(R.id.ListViewBillList);
        billList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {

                // The bill's _id is read back from the hidden BillID view that bindView filled for
                // this row.
                final String bId = ((TextView) (view.findViewById(R.id.BillID))).getText().toString();

                final PopupMenu popup = new PopupMenu(SalesMain.this, view); //creating a popup menu
                popup.getMenuInflater().inflate(R.menu.menu_popup_salebill , popup.getMenu());
                //adding click listener
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuitem) {

                        int id2 = menuitem.getItemId();
                        Intent i;

                        switch (id2) {
                            case R.id.action_View_salebill:
                                i = new Intent(getApplicationContext(), SalesBill.class);

                                i.putExtra("BillID",bId);
                                i.putExtra("Action","View");
                                // Restricted users may view only when User_Sales_View is "True".
                                // Its default is "True", so viewing is allowed until an admin
                                // changes it.
                                if (!restrictedUser)
                                    startActivity(i);
                                else if (dbHelper.getOrCreateSetting("User_Sales_View","True"," view Sales Bill", "Boolean",202,0).equals("True")) {
                                    startActivity(i);
                                }else{
                                    Toast.makeText(SalesMain.this,"Access blocked by Admin",Toast.LENGTH_LONG).show();
                                }
                                break;
                            case R.id.action_Edit_salebill:
                                // Editing is first gated by registration, then by sync state
                                // through isSynced, which shows its own toast, then by day-close
                                // status, then by permission.
                                if (salesHelper.checkRegistration(dbHelper , getApplicationContext())) {
                                    i = new Intent(getApplicationContext(), Register.class);
                                    startActivity(i);
                                }else {

                                    if (!isSynced(bId)) {

                                        //******** Check if its Valid Day ************
                                        SQLiteDatabase db ;
                                        db = dbHelper.getReadableDatabase();
                                        String BillDate=   "";
                                        // The bill date is read so the day-close check can be run
                                        // for the day the bill belongs to.
                                        Cursor cr = db.rawQuery("Select bill_date from sales where _id="+bId, null);
                                        if (cr != null){
                                            if (cr.moveToFirst()) {
                                                BillDate = cr.getString(cr.getColumnIndex("BILL_DATE"));
                                            }
                                        }
                                        cr.close();
                                        db.close();

                                        Integer s ;
                                        // An empty BillDate, meaning no row was found, skips the
                                        // day-close check completely.
                                        if (BillDate.length()>0) {
                                            s = salesHelper.getDayCloseStatus(BillDate, dbHelper);
                                            // Status 1 means the bill's day is closed and 2 means
                                            // an earlier day is not closed yet. Either one shows a
                                            // toast, and break leaves the switch without opening
                                            // the bill. Any other positive value, or 0, goes on to
                                            // the edit.
                                            if (s > 0) {
                                                if (s == 1) {
                                                    Toast.makeText(SalesMain.this, "Day Closed, Cannot Edit", Toast.LENGTH_LONG).show();
                                                    break;
                                                } else if (s == 2) {
                                                    Toast.makeText(SalesMain.this, "Previous Day Close pending ", Toast.LENGTH_LONG).show();
                                                    break;
                                                }
                                            }
                                        }

                                        i = new Intent(getApplicationContext(), SalesBill.class);

                                        i.putExtra("BillID", bId);
                                        i.putExtra("Action", "Edit");
                                        // The User_Sales_Edit default is "False", so restricted
                                        // users cannot edit unless an admin turns it on.
                                        if (!restrictedUser)
                                            startActivity(i);
                                        else if (dbHelper.getOrCreateSetting("User_Sales_Edit", "False", " Edit Sales Bill ", "Boolean", 200, 0).equals("True")) {
                                            startActivity(i);
                                        } else
                                            Toast.makeText(SalesMain.this, "Access blocked by Admin", Toast.LENGTH_LONG).show();


                                    }
                                }
                                break;
                            case R.id.action_Del_salebill:

                                // Deleting checks only the sync state and permission, with no
                                // day-close check. User_Sales_Del also defaults to "False".
                                if (!isSynced(bId)) {
                                    i = new Intent(getApplicationContext(), SalesBill.class);
                                    i.putExtra("BillID", bId);
                                    i.putExtra("Action", "Del");
                                    if (!restrictedUser)
                                        startActivity(i);
                                    else if (dbHelper.getOrCreateSetting("User_Sales_Del", "False", " Delete Sales Bill ", "Boolean", 201, 0).equals("True")) {
                                        startActivity(i);
                                    } else
                                        Toast.makeText(SalesMain.this, "Access blocked by Admin", Toast.LENGTH_LONG).show();
                                }


                                break;

                            case R.id.action_Print_salebill:

                                i = new Intent(getApplicationContext(), SalesBill.class);
                                i.putExtra("BillID",bId);
                                i.putExtra("Action","Print");
                                // Printing uses the same User_Sales_View setting, code 202, as
                                // viewing.
                                if (!restrictedUser)
                                    startActivity(i);
                                else if (dbHelper.getOrCreateSetting("User_Sales_View","True"," view Sales Bill", "Boolean",202,0).equals("True")) {
                                    startActivity(i);
                                }else{
                                    Toast.makeText(SalesMain.this,"Access blocked by Admin",Toast.LENGTH_LONG).show();
                                }
                                break;

                            case R.id.action_websync_salebill:
                                i = new Intent(getApplicationContext(), WebUpSynch.class);
                                // Uploads just this bill, and only if it is not yet synced. No
                                // permission check applies to this action.
                                i.putExtra("Query","Select * from SALES where _id="+bId+" and (IS_SYNCHED <= 0 or IS_SYNCHED isnull) ");
                                i.putExtra("Doc_Name","Sale");
                                startActivity(i);

                                break;
                        }
                        // The handler returns whatever super.onContextItemSelected gives for the
                        // chosen item, for every case.
                        return SalesMain.super.onContextItemSelected(menuitem);
                    }
                });

                popup.show(); //showing popup menu
            }
        });
        
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_sales_main, menu);
        return true;
    }


    /**
     * Fills each list row from the current cursor row. It relies on the column aliases from
     * reloadBills, and getColumnIndexOrThrow fails if one is missing.
     */
    private class SalesAdapter extends CursorAdapter {
        private SalesAdapter(Context context, Cursor cursor) {
            super(context, cursor, 0);
        }

        SmartLinkHelper helper = new SmartLinkHelper();
        @Override
        public void bindView(View view, Context context, Cursor cursor) {

            // Find fields to populate in inflated template
            TextView txtName = view.findViewById(R.id.BillID);
            TextView tt1 = view.findViewById(R.id.AcName);
            TextView tt2 = view.findViewById(R.id.BillCust);
            TextView tt3 = view.findViewById(R.id.BillAmt);
            // The amount is read as text and turned into a BigDecimal for formatting, so it is
            // never converted through a double.
            String amt = cursor.getString(cursor.getColumnIndexOrThrow("AMOUNT"));
            // BILL_DATE is read as a number, the yyyyMMdd value stored in the table, and
            // formatLongDate turns it into display text.
            Long d1 = cursor.getLong(cursor.getColumnIndexOrThrow("BILL_DATE"));

            String billtitle = helper.formatLongDate(d1) +" #"+ cursor.getString(cursor.getColumnIndexOrThrow("BILL_NO"));
            tt3.setText(helper.formatAmountPadded(new BigDecimal(amt),currencyName));

            String billCust = "   "+ cursor.getString(cursor.getColumnIndexOrThrow("CUST_NAME"));


            // Any non-zero SALE_MODE shows the title in red. Zero shows it in black. Both colours
            // are set because recycled rows keep the previous colour.
            if (cursor.getInt(cursor.getColumnIndexOrThrow("SALE_MODE"))!= 0)
                tt1.setTextColor(Color.RED);
            else
                tt1.setTextColor(Color.BLACK);

            tt1.setText(billtitle);
            tt2.setText(billCust);

            // The id is kept in a hidden view so the item click handler can read it back from the
            // tapped row.
            txtName.setText(cursor.getString(cursor.getColumnIndexOrThrow("_id")));
            txtName.setVisibility(View.GONE);

            // Positive values show a tick and -1 shows an exclamation mark. 0, null (read as 0)
            // and other negative values hide the icon with INVISIBLE, which keeps its space in the
            // row.
            Boolean isSynch = cursor.getInt(cursor.getColumnIndexOrThrow("IS_SYNCHED")) > 0;
            ImageView iv = view.findViewById(R.id.imgStatus);
            if (isSynch) {
                iv.setVisibility(View.VISIBLE);
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_tick));
            }else if (cursor.getInt(cursor.getColumnIndexOrThrow("IS_SYNCHED")) == -1){
                iv.setVisibility(View.VISIBLE);
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_excl));
            } else
                iv.setVisibility(View.INVISIBLE);

        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Use a layout inflater to get a row view
            LayoutInflater inflater = LayoutInflater.from(context);
            // Passing false leaves attaching the row to the ListView, while the parent still
            // supplies layout parameters.
            return inflater.inflate(R.layout.bill_list_sales, parent, false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        Intent i;

        switch (item.getItemId()) {
            case R.id.action_retrieve:
                i = new Intent(getApplicationContext(),HoldBills.class);
                startActivity(i);
                break;

            case R.id.action_synchall:

                // The "sync all" menu item reaches back 90 days of unsynced bills.
                syncBillsSince(90);
                break;
            case R.id.action_synch:

                // The plain sync item reaches back 15 days.
                syncBillsSince(15);
                break;

            // This last case has no break, so control falls to the return below, as it does for
            // the other cases.
            case R.id.ExportCSV:
                i = new Intent(getApplicationContext(),ImportExportTrans.class);
                i.putExtra("Action","Export-Sales");
                startActivity(i);

        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume shows changes made in SalesBill or after an upload. It also
        // runs the first query after onCreate.
        reloadBills();
    }

    @Override
    protected void onDestroy() {
        // Passing null makes the adapter close its current cursor before the activity goes away.
        adapter.changeCursor(null);
        super.onDestroy();
    }
}
