/*
 * Lists quotations from the financial-year database and routes the user to the Quotations screen
 * to create, view, print, edit or delete one, or to WebUpSynch to upload unsynced ones. onCreate
 * reads the currency name and login value and defaults the date range to the last seven days up to
 * today. It also wires two date pickers, the add button and a popup menu on each row.
 * loadQuotations filters by bill number, or by date range plus an optional name or phone match,
 * and hands the cursor to QuotationCursorAdapter while keeping the scroll position. For a login
 * value of 0, create, edit and delete are each checked against a setting read at the moment of the
 * action.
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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class QuotationHome extends AppCompatActivity {
    /**
     * Built during field initialization while cursor is still null, so it holds no rows until
     * loadQuotations calls changeCursor.
     */
    QuotationCursorAdapter adapter = new QuotationCursorAdapter(this,this.cursor);
    ListView billList;
    SmartLinkDatabaseHelper dbHelper;
    Boolean isAdminUser=true;
    SmartLinkHelper utils = new SmartLinkHelper();
    EditText dateFromField,dateToField;
    EditText nameField;
    Cursor cursor;
    /**
     * startDate and endDate are yyyyMMdd strings that bound the bill_date filter. They are set in
     * onCreate and by the two pickers, and only take effect on the next load.
     */
    String startDate;
    String endDate;
    String currencyName="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quotation_home);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        dbHelper = new SmartLinkDatabaseHelper(this, utils.getFinYearDbName(this));
        currencyName = dbHelper.getOrCreateSetting("currency_name","", "Currency  short Name", "String", 502, 0);
        int loginAs = utils.getLoginDay(this);
        // A login value of 0 makes isAdminUser true. In this class that only decides whether the
        // create, edit and delete settings are consulted.
        isAdminUser = (loginAs == 0)?true:false;
        FloatingActionButton fab = findViewById(R.id.fab);
        // Registration is checked first; when checkRegistration returns true, the Register screen
        // opens instead and nothing else happens.
        fab.setOnClickListener(view -> {
            if (utils.checkRegistration(dbHelper, getApplicationContext())) {
                Intent intent = new Intent(getApplicationContext(), Register.class);
                startActivity(intent);
                return;
            }
            if (!isAdminUser) {
                Intent intent = new Intent(getApplicationContext(), Quotations.class);
                startActivity(intent);
            } else {
                // The setting is read on every tap, so a changed value takes effect without
                // reopening the screen; only the exact string "True" allows creation.
                String settings = dbHelper.getOrCreateSetting("User_Quote_Create", "False", " Create Quotation", "Boolean", 218, 0);
                boolean canCreate = settings.equals("True");
                if (canCreate) {
                    Intent intent = new Intent(getApplicationContext(), Quotations.class);
                    startActivity(intent);
                } else {
                    Toast.makeText(QuotationHome.this, "Access blocked by Admin", Toast.LENGTH_LONG).show();
                }
            }
        });


        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ImageButton goButton = (ImageButton) findViewById(R.id.buttongo);
        goButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                loadQuotations();
            }
        });

        dateToField = (EditText) findViewById(R.id.editTextDateTo);
        nameField = findViewById(R.id.editTextName);
        nameField.requestFocus();
        dateFromField= (EditText) findViewById(R.id.editTextDate);
        SimpleDateFormat longDateFormat = new SimpleDateFormat("yyyyMMdd");
        Date todayDate = new Date();
        // The range end defaults to today, kept as yyyyMMdd for the query and shown as dd-MM-yyyy
        // in the field.
        endDate = longDateFormat.format(todayDate);

        SimpleDateFormat shortDateFormat = new SimpleDateFormat("dd-MM-yyyy");
        String date = shortDateFormat.format(todayDate);
        dateToField.setText(date);
        final Calendar c = Calendar.getInstance();
        c.setTime(todayDate);
        // The range start is seven days before today. Calendar.add rolls back across month and
        // year boundaries, so day 3 of a month lands in the previous month.
        c.add(Calendar.DATE, - 7);
        int mYear = c.get(Calendar.YEAR);
        int mMonth = c.get(Calendar.MONTH);
        int mDay = c.get(Calendar.DAY_OF_MONTH);
        DecimalFormat monthDay = new DecimalFormat("00");
        String paddedMonthDay = monthDay.format(mDay);
        // Months from Calendar are zero-based, hence the +1 before padding to two digits.
        String paddedMonth = monthDay.format(mMonth + 1);
        DecimalFormat yearFormat = new DecimalFormat("0000");
        String paddedYear = yearFormat.format(mYear);
        startDate= paddedYear + paddedMonth + paddedMonthDay ;
        dateFromField.setText(paddedMonthDay + "-" + paddedMonth + "-" + paddedYear);
        dateFromField.setInputType(InputType.TYPE_NULL);
        dateFromField.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Get Current Date
                final Calendar c = Calendar.getInstance();
                // Like the end picker, this one opens on today's date rather than on the current
                // startDate.
                int mYear = c.get(Calendar.YEAR);
                int mMonth = c.get(Calendar.MONTH);
                int mDay = c.get(Calendar.DAY_OF_MONTH);
                DatePickerDialog datePickerDialog = new DatePickerDialog(QuotationHome.this,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int ayear, int amonth, int adayOfMonth) {
                                DecimalFormat monthDay = new DecimalFormat("00");
                                String paddedMonthDay = monthDay.format(adayOfMonth);
                                String paddedMonth = monthDay.format(amonth + 1);
                                DecimalFormat yearFormat = new DecimalFormat("0000");
                                String paddedYear = yearFormat.format(ayear);
                                // Choosing a date only stores it; the list refreshes on the go
                                // button or the next onResume.
                                startDate = paddedYear + paddedMonth + paddedMonthDay;
                                dateFromField.setText(paddedMonthDay + "-" + paddedMonth + "-" + paddedYear);
                            }
                        }, mYear, mMonth, mDay);
                datePickerDialog.setTitle("Select date");
                datePickerDialog.show();
            }
        });

        dateToField.setInputType(InputType.TYPE_NULL);
        dateToField.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Get Current Date
                final Calendar c = Calendar.getInstance();
                int mYear = c.get(Calendar.YEAR);
                int mMonth = c.get(Calendar.MONTH);
                int mDay = c.get(Calendar.DAY_OF_MONTH);
                DatePickerDialog datePickerDialog = new DatePickerDialog(QuotationHome.this,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int ayear, int amonth, int adayOfMonth) {
                                DecimalFormat monthDay = new DecimalFormat("00");
                                String paddedMonthDay = monthDay.format(adayOfMonth);
                                String paddedMonth = monthDay.format(amonth + 1);
                                DecimalFormat yearFormat = new DecimalFormat("0000");
                                String paddedYear = yearFormat.format(ayear);
                                // Nothing compares the two dates, so an end picked before the
                                // start makes the BETWEEN filter match no rows.
                                endDate = paddedYear + paddedMonth + paddedMonthDay;
                                dateToField.setText(paddedMonthDay + "-" + paddedMonth + "-" + paddedYear);
                            }
                        }, mYear, mMonth, mDay);
                datePickerDialog.setTitle("Select date");
                datePickerDialog.show();
            }
        });
        billList = (ListView) findViewById(R.id.ListViewBillList);
        billList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, int position, long id) {
                // The popup is anchored to the tapped row, and the bill _id comes from the row's
                // hidden BillID view.
                final String billId = ((TextView) view.findViewById(R.id.BillID)).getText().toString();
                PopupMenu popup = new PopupMenu(QuotationHome.this, view);
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.menu_popup_quote, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        int id=  item.getItemId();
                        // One intent serves every menu item; only the Action extra differs, as
                        // Print, View, Edit or Del.
                        Intent intent = new Intent(getApplicationContext(), Quotations.class);
                        switch (id){
                            // Print and View open directly, with no registration or permission
                            // check.
                            case R.id.action_Print_salebill :
                                intent.putExtra("BillID", billId);
                                intent.putExtra("Action", "Print");
                                startActivity(intent);
                                break;

                            case R.id.action_View_salebill:
                                intent.putExtra("BillID", billId);
                                intent.putExtra("Action", "View");
                                startActivity(intent);
                                break;

                            case R.id.action_Edit_salebill:
                                // Edit checks registration first, then for a login value of 0 the
                                // User_Quote_Edit setting.
                                if (utils.checkRegistration(dbHelper, getApplicationContext())) {
                                            Intent intent2 = new Intent(getApplicationContext(), Register.class);
                                            startActivity(intent2);
                                } else {
                                    intent.putExtra("BillID", billId);
                                    intent.putExtra("Action", "Edit");
                                    if (!isAdminUser)
                                    {
                                        startActivity((intent));
                                    }
                                    else {
                                        // The edit setting is fetched at click time, and only the
                                        // string "True" lets the edit screen open.
                                        String settings = dbHelper.getOrCreateSetting("User_Quote_Edit", "False", " Edit Quotation", "Boolean", 219, 0);
                                        boolean canCreate = settings.equals("True");
                                        if (canCreate) {
                                            startActivity(intent);
                                        } else {
                                            Toast.makeText(QuotationHome.this, "Access blocked by Admin", Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                                break;
                            case R.id.action_Del_salebill:
                                // Delete is handed to the Quotations screen with Action "Del". It
                                // skips the registration check and is gated only by User_Quote_Del
                                // for a login value of 0.
                                intent.putExtra("BillID", billId);
                                intent.putExtra("Action", "Del");
                                if (!isAdminUser)
                                {
                                    startActivity((intent));
                                }
                                else {
                                    // The delete setting is read fresh on every click, so a change
                                    // by the admin applies at once.
                                    String settings = dbHelper.getOrCreateSetting("User_Quote_Del", "False", " Delete Quotation", "Boolean", 220, 0);
                                    boolean canCreate = settings.equals("True");
                                    if (canCreate) {
                                        startActivity(intent);
                                    } else {
                                        Toast.makeText(QuotationHome.this, "Access blocked by Admin", Toast.LENGTH_LONG).show();
                                    }
                                }
                                break;
                        }
                        return QuotationHome.super.onContextItemSelected(item);
                    }
                });
                popup.show();
            }
        });
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_prodmain, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_synch:
                Intent intent = new Intent(getApplicationContext(), WebUpSynch.class);
                // The query passed along selects quotations whose IS_SYNCHED is 0 or NULL, so only
                // rows not yet marked as synced go to WebUpSynch; "Quote" is sent as Doc_Name with
                // it.
                intent.putExtra("Query", "Select * from Quotation where IS_SYNCHED=0 or IS_SYNCHED isnull ");
                intent.putExtra("Doc_Name", "Quote");
                startActivity(intent);
        }
        // Every item, including the synch one, still reaches the superclass, which handles the
        // home button among others.
        return super.onOptionsItemSelected(item);
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on resume picks up quotations added, edited or deleted on the Quotations
        // screen.
        loadQuotations();
    }
    private void loadQuotations() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        EditText billNo = findViewById(R.id.editTextBillNo);
        EditText billDate = findViewById(R.id.editTextDate);
        EditText name = findViewById(R.id.editTextName);
        SimpleDateFormat dateOnlyFormat = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
        String filterDate = dateOnlyFormat.format(new Date());
        String query="";
        String[] args = null;
        boolean isBillNoFilterNeeded=  !billNo.getText().toString().isEmpty();
        if(isBillNoFilterNeeded) {
            // A bill number overrides both the date range and the name filter.
            query = " bill_no =?";
            args = new String[]{billNo.getText().toString()};
        }
        else{
            // Without a bill number the date range always applies. The name or phone match is
            // wrapped in parentheses because AND binds tighter than OR; without them, a phone
            // match outside the range would slip through.
            query=  " bill_date between " + startDate + " and " + endDate ;
            boolean isNameFilterNeeded= !name.getText().toString().isEmpty();
            if(isNameFilterNeeded) {
                String pattern = "%" + name.getText().toString() + "%";
                query += " and (cust_name like ? or cust_PHONE like ?) ";
                args = new String[]{pattern, pattern};
            }
        }
        // The collected condition follows "where". AMOUNT is the net figure AMOUNT - DISC_AMT; for
        // example 500 - 50 gives 450.
        query = (query.length()>1) ? "select _id,BILL_NO,CUST_NAME,AMOUNT-DISC_AMT AS AMOUNT,BILL_DATE,SALE_MODE,EXP_DOC_ID,IS_SYNCHED from quotation  where " + query :
                "select _id,BILL_NO,CUST_NAME,AMOUNT-DISC_AMT AS AMOUNT,BILL_DATE,SALE_MODE,EXP_DOC_ID,IS_SYNCHED from quotation ";
        query += " order by _id desc ;";
        cursor = db.rawQuery(query, args);
        // The first visible row and its pixel offset are saved before the adapter is reset,
        // because setAdapter scrolls back to the top. An empty list has no child, so the offset
        // falls back to 0.
        int position = billList.getFirstVisiblePosition();
        final View v = billList.getChildAt(0);
        int top = (v == null) ? 0 : v.getTop();
        adapter.changeCursor(cursor);
        billList.setAdapter(adapter);
        // Restoring the saved position keeps the user's place after returning from a quotation.
        billList.setSelectionFromTop(position, top);

    }
    /**
     * Maps each quotation row to the bill_list_quotes layout, with background, sync icon, date and
     * number line, customer line, amount and hidden id.
     */
    private class QuotationCursorAdapter extends CursorAdapter {
        SmartLinkHelper utils = new SmartLinkHelper();
        private QuotationCursorAdapter(Context context, Cursor cursor) {
            super(context, cursor, 0);
        }

        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return LayoutInflater.from(context)
                    .inflate(R.layout.bill_list_quotes, parent, false);
        }
        public void bindView(View view, Context context, Cursor cursor) {
            TextView billId = (TextView) view.findViewById(R.id.BillID);
            TextView billNo = (TextView) view.findViewById(R.id.AcName);
            TextView billCust = (TextView) view.findViewById(R.id.BillCust);
            TextView billAmt = (TextView) view.findViewById(R.id.BillAmt);
            String amt = cursor.getString(cursor.getColumnIndexOrThrow("AMOUNT"));
            Long rconDate =  cursor.getLong(cursor.getColumnIndexOrThrow("BILL_DATE"));
            String pardate= utils.formatLongDate(rconDate);
            Integer expId = (cursor.getInt(cursor.getColumnIndexOrThrow("EXP_DOC_ID")));
            if(expId==null) expId= 0;
            // A positive EXP_DOC_ID tints the row light green; otherwise white is set explicitly
            // so recycled views lose an earlier tint.
            if ( expId >0 ) view.setBackgroundColor(Color.parseColor("#c5e1a5")); else view.setBackgroundColor(Color.WHITE);
            // The sync icon shows when IS_SYNCHED is above 0. INVISIBLE keeps its space so the
            // rows line up.
            Boolean isSync = (cursor.getInt(cursor.getColumnIndexOrThrow("IS_SYNCHED")) > 0);
            ImageView imgStatus = view.findViewById(R.id.imgStatus);
            if(isSync)
                imgStatus.setVisibility(View.VISIBLE);
            else
                imgStatus.setVisibility(View.INVISIBLE);
            // The top line shows the bill date and "#" with the bill number; the customer name
            // below is indented by three spaces.
            String NamSt = pardate+" #"+cursor.getString(cursor.getColumnIndexOrThrow("BILL_NO"));
            // The amount text is parsed into a BigDecimal and padded with the currency name read
            // in onCreate.
            String AmtSt = utils.formatAmountPadded( new BigDecimal(amt), currencyName);
            billAmt.setText(AmtSt);
            String AcNameSt = "   "+cursor.getString(cursor.getColumnIndexOrThrow("CUST_NAME"));
            billNo.setText(NamSt);
            billCust.setText(AcNameSt);
            // The _id is stored in a GONE view so the row click handler can recover it.
            billId.setText(cursor.getString(cursor.getColumnIndexOrThrow("_id")));
            billId.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        // Passing null closes the adapter's cursor before the activity goes away.
        adapter.changeCursor(null);
        super.onDestroy();
    }
}
