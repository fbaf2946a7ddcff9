/*
 * Lists sale orders from the local SaleOrder table. The user can filter by bill number, or by a
 * date range with an optional name or phone match, and the list is re-queried by the go button and
 * on every resume. fromDate and toDate are kept as yyyyMMdd strings and compared numerically with
 * bill_date, while the date fields show dd-MM-yyyy. When client_type is "1", only synced rows are
 * listed and the name and bill-number fields are hidden. Tapping a row opens CartActivity with
 * that order's _id. The sync menu item hands WebUpSynch a query for recent unsynced orders.
 */
package com.tornera.smartlink;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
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
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SaleOrderHome extends AppCompatActivity {
    Cursor cursor;
    /**
     * The adapter starts with a null cursor; refreshList swaps in each new query result.
     */
    SaleOrderAdapter billAdapter=new SaleOrderAdapter(this, cursor);
    SmartLinkDatabaseHelper dbHelper;
    ListView billListView;
    /**
     * fromDate and toDate hold dates as yyyyMMdd digits, so they can be placed directly in the SQL
     * range test.
     */
    String currency="",fromDate,toDate;
    SmartLinkHelper utils=new SmartLinkHelper();
    /**
     * isRestricted is true only when the login day is 0.
     */
    Boolean isSalesMode,isRestricted=true;
    /**
     * "1" is treated as a customer client and anything else as a salesman. It is reread in
     * onResume because the setting can change while this screen is in the background.
     */
    String clientType;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sale_order_home);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Orders History");
        setSupportActionBar(toolbar);

        dbHelper=new SmartLinkDatabaseHelper(this,utils.getFinYearDbName(this));
        isRestricted=utils.getLoginDay(this)==0;

        clientType = dbHelper.getOrCreateSetting("client_type", "1", "Client type(0=Salesman,1=Customer)", "String", 501,0);
        currency = dbHelper.getOrCreateSetting("currency_name","","Currency  short Name","String",502,0);

        // Sales mode is on only when the stored setting text is exactly "True"; it is used to hide
        // the sync menu item.
        isSalesMode=dbHelper.getOrCreateSetting("isSales","False","Sales Bill Creation","Boolean",508,0).equals("True");


        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        ImageButton goButton=(ImageButton)findViewById(R.id.buttongo);
        goButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshList();
            }
        });
        final EditText dateToView=(EditText)findViewById(R.id.editTextDateTo);
        final EditText nameView=(EditText)findViewById(R.id.editTextName);
        nameView.requestFocus();
        final EditText dateFromView=(EditText)findViewById(R.id.editTextDate);
        // The same instant is formatted twice: yyyyMMdd for the query bound and dd-MM-yyyy for
        // display.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
        toDate=dateFormat.format(new Date());
        dateFormat=new SimpleDateFormat("dd-MM-yyyy");

        dateToView.setText(dateFormat.format(new Date()));
        Calendar c = Calendar.getInstance();
        c.setTime(new Date());

        // start the search five days back
        c.add(Calendar.DATE, -5);
        // Calendar months are zero-based, so 1 is added. The two-digit format pads values, so
        // month index 2 and day 7 become "03" and "07", giving the yyyyMMdd start bound and the
        // dd-MM-yyyy text.
        DecimalFormat formatter = new DecimalFormat("00");
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        String mon=formatter.format(month+1);
        String day_month=formatter.format(day);
        String year_4=new DecimalFormat("0000").format(year);

        fromDate=year_4+mon+day_month;
        dateFromView.setText(day_month+"-"+mon+"-"+year_4);

        // TYPE_NULL stops the soft keyboard from opening; the date can only be changed through the
        // picker.
        dateFromView.setInputType(InputType.TYPE_NULL);
        dateFromView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker always opens on today's date, not on the date currently shown in the
                // field.
                Calendar calendar = Calendar.getInstance();
                int year = calendar.get(Calendar.YEAR);
                int month = calendar.get(Calendar.MONTH);
                int day = calendar.get(Calendar.DAY_OF_MONTH);

                DatePickerDialog datePickerDialog = new DatePickerDialog(SaleOrderHome.this,new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear,
                                          int dayOfMonth) {
                        DecimalFormat formatter = new DecimalFormat("00");
                        String day = formatter.format(dayOfMonth);


                        String month = formatter.format(monthOfYear + 1);
                        String year_4 = new DecimalFormat("0000").format(year);
                        // Only the stored bound and the text change here; the list updates on the
                        // next go tap or resume.
                        fromDate=year_4+month+day;
                        dateFromView.setText(day + "-" + month + "-" + year_4);


                    }
                }, year, month, day);
                datePickerDialog.setTitle("Select date");
                datePickerDialog.show();


            }
        });
        dateToView.setInputType(InputType.TYPE_NULL);
        dateToView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar calendar = Calendar.getInstance();
                int year = calendar.get(Calendar.YEAR);
                int month = calendar.get(Calendar.MONTH);
                int day = calendar.get(Calendar.DAY_OF_MONTH);

                DatePickerDialog datePickerDialog = new DatePickerDialog(SaleOrderHome.this,new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear,
                                          int dayOfMonth) {
                        DecimalFormat formatter = new DecimalFormat("00");
                        String day = formatter.format(dayOfMonth);


                        String month = formatter.format(monthOfYear + 1);
                        String year_4 = new DecimalFormat("0000").format(year);
                        toDate=year_4+month+day;
                        dateToView.setText(day + "-" + month + "-" + year_4);


                    }
                }, year, month, day);
                datePickerDialog.setTitle("Select date");
                datePickerDialog.show();


            }
        });


        billListView =(ListView) findViewById(R.id.ListViewBillList);
        billListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row's _id is read back from the hidden BillID view that bindView fills, and
                // passed to CartActivity as BillID.
                TextView idView = (TextView) view.findViewById(R.id.BillID);
                String Bill_Id=idView.getText().toString();
                Intent intent = new Intent(getApplicationContext(),CartActivity.class);
                intent.putExtra("BillID",Bill_Id);
                startActivity(intent);
            }
        });

    }



    /**
     * Builds the WHERE clause from the filter fields, runs the query and swaps the cursor in while
     * keeping the scroll position. It reads fromDate, toDate and clientType, so those must be set
     * before it runs.
     */
    private void refreshList()
    {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String Where="";
        // values typed by the user are bound, not concatenated
        List<String> whereArgs = new ArrayList<>();

        EditText billNoView=(EditText)findViewById(R.id.editTextBillNo);
        String billNo=billNoView.getText().toString();
        EditText dateView=(EditText)findViewById(R.id.editTextDate);
        String date = dateView.getText().toString();
        EditText nameView=(EditText)findViewById(R.id.editTextName);
        String name = nameView.getText().toString();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
        String currentDateandTime = sdf.format(new Date());
        // A bill number overrides every other filter, including the date range and the name.
        if(!billNo.isEmpty()) {
            Where = " bill_no =?";
            whereArgs.add(billNo);
        }
        else {

            // Both bounds are inclusive digit strings compared with bill_date as numbers; the name
            // filter is added only in this branch.
            Where=" bill_date between "+fromDate+ " and "+toDate;

            if (!name.isEmpty()) {
                // The same %name% pattern is bound twice, once for the name and once for the phone
                // column, in the order the placeholders appear.
                Where += " and (cust_name like ? or cust_PHONE like ?) ";
                whereArgs.add("%" + name + "%");
                whereArgs.add("%" + name + "%");
            }
        }

        // Customers see only rows whose IS_SYNCHED is non-zero.
        if(clientType.equals("1")){
            if(Where.length()>1) {
                Where += " and ";
            }
            Where +=" IS_SYNCHED <> 0 ";
        }

        // The discount is subtracted in SQL and the result is aliased as AMOUNT, which is the
        // column the adapter formats.
        String SQL = "select _id,BILL_NO,CUST_NAME,AMOUNT-DISC_AMT AS AMOUNT,BILL_DATE,SALE_MODE,EXP_DOC_ID,IS_SYNCHED,SYNC_ENTRY_NO from SaleOrder ";
        if (Where.length() > 1) {
            SQL = SQL + " where " + Where;
        }
        SQL += " order by _id desc ;";

        cursor=db.rawQuery(SQL, whereArgs.toArray(new String[0]));

        // The first visible row and its pixel offset are saved because setAdapter resets the list
        // to the top; setSelectionFromTop restores them afterwards.
        int index = billListView.getFirstVisiblePosition();
        View v = billListView.getChildAt(0);
        int top = (v == null) ? 0 : v.getTop();

        // changeCursor closes the previous cursor, so repeated refreshes do not leave cursors
        // open.
        billAdapter.changeCursor(cursor);
        billListView.setAdapter(billAdapter);
        billListView.setSelectionFromTop(index, top);


    }
    /**
     * Binds each order row into the bill_list_quotes layout: date and reference text, customer
     * name, amount with currency, a sync status icon, a marker for an EXP_DOC_ID above zero, and
     * the hidden _id used by the row click.
     */
    private class SaleOrderAdapter extends CursorAdapter
    {
        SmartLinkHelper utils=new SmartLinkHelper();
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            TextView acCodeView =(TextView) view.findViewById(R.id.BillID);
            TextView acNameView=(TextView) view.findViewById(R.id.AcName);
            TextView custName=(TextView) view.findViewById(R.id.BillCust);
            TextView billAmount=(TextView) view.findViewById(R.id.BillAmt);


            String amt_str=cursor.getString(cursor.getColumnIndexOrThrow("AMOUNT"));
            Long date_long=cursor.getLong(cursor.getColumnIndexOrThrow("BILL_DATE"));
            String date_str= utils.formatLongDate(date_long);
            Integer expDocId=cursor.getInt(cursor.getColumnIndexOrThrow("EXP_DOC_ID"));
            // Any IS_SYNCHED above zero counts as synced and shows the tick; -1 shows the
            // exclamation icon; any other value hides the icon.
            Boolean isSynched=cursor.getInt(cursor.getColumnIndexOrThrow("IS_SYNCHED"))>0;

            ImageView statusImage=(ImageView)view.findViewById(R.id.imgStatus) ;
            ImageView billImage=(ImageView) view.findViewById(R.id.imgStatusBill);
            if(isSynched){
                statusImage.setVisibility(View.VISIBLE);
                statusImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_tick));
            }else
            {

                if(cursor.getInt(cursor.getColumnIndexOrThrow("IS_SYNCHED"))==-1){
                    statusImage.setVisibility(View.VISIBLE);
                    statusImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_excl));}
                else {
                    statusImage.setVisibility(View.INVISIBLE);

                }
            }

            // The bill icon appears only when EXP_DOC_ID is positive.
            if(cursor.getInt(cursor.getColumnIndexOrThrow("EXP_DOC_ID"))>0){
                billImage.setVisibility(View.VISIBLE);
            }
            else {
                billImage.setVisibility(View.INVISIBLE);

            }

            // For example, SYNC_ENTRY_NO 12 and BILL_NO 40 give "<date> PO#:12, Ref#40".
            String billText= date_str +" PO#:"+cursor.getString(cursor.getColumnIndexOrThrow("SYNC_ENTRY_NO"))+", "+
                    "Ref#"+ cursor.getString(cursor.getColumnIndexOrThrow("BILL_NO"));

            // The amount string is parsed into a BigDecimal before formatting, so it must be
            // numeric text.
            billAmount.setText(utils.formatAmount(new BigDecimal(amt_str),currency));

            String customName="   "+cursor.getString(cursor.getColumnIndexOrThrow("CUST_NAME"));
            acNameView.setText(billText);
            custName.setText(customName);

            // Stored in a view that is then hidden, so the click listener can read the row id.
            acCodeView.setText(cursor.getString(cursor.getColumnIndexOrThrow("_id")));
            acCodeView.setVisibility(View.GONE);

        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return LayoutInflater.from(context).inflate(R.layout.bill_list_quotes,parent,false);
        }

        private SaleOrderAdapter(Context context,Cursor c) {
            super(context, c, 0);

        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.

        getMenuInflater().inflate(R.menu.menu_prodmain, menu);
        // The cart item from the shared menu is always hidden here, and the sync item is hidden in
        // sales mode.
        menu.findItem(R.id.action_cart).setVisible(false);
        if(isSalesMode) {
            menu.findItem(R.id.action_synch).setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if(item.getItemId()==R.id.action_synch){
            // Builds a yyyyMMdd bound ten days back. Orders after it with IS_SYNCHED at or below
            // zero or null are sent to WebUpSynch as a raw query, labelled "Order".
            Calendar c = Calendar.getInstance();
            c.setTime(new Date());
            c.add(Calendar.DATE, -10);

            DecimalFormat formatter = new DecimalFormat("00");
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            String mon=formatter.format(month+1);
            String day_month=formatter.format(day);
            String year_4=new DecimalFormat("0000").format(year);
            String date=year_4+mon+day_month;
            String Query = "Select * from SALEORDER where (IS_SYNCHED <= 0 or IS_SYNCHED isnull) and bill_date > " + date;

            Intent intent=new Intent(getApplicationContext(),WebUpSynch.class);
            intent.putExtra("Query", Query);
            intent.putExtra("Doc_Name","Order");
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // The list is first filled here, not in onCreate; onResume always follows onCreate, and
        // running it here also picks up changes made in CartActivity.
        clientType=dbHelper.getOrCreateSetting("client_type","1","Client type(0=Salesman,1=Customer)","String",501,0);
            if(clientType.equals("1")) {
                ((EditText) findViewById(R.id.editTextName)).setVisibility(View.GONE);
                ((EditText) findViewById(R.id.editTextBillNo)).setVisibility(View.GONE);
            } else {
                ((EditText) findViewById(R.id.editTextName)).setVisibility(View.VISIBLE);
                ((EditText) findViewById(R.id.editTextBillNo)).setVisibility(View.VISIBLE);
            }
            refreshList();

    }

    @Override
    protected void onDestroy() {
        // Clearing the cursor lets the adapter close the last query result before the activity is
        // destroyed.
        billAdapter.changeCursor(null);
        super.onDestroy();
    }
}
