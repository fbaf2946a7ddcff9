/*
 * Lists receipt vouchers (type REC) from the Receipt_Payment table of the financial-year database
 * and sends the user to RecNpay to create, view, edit or delete them. onCreate loads the user's
 * rights from settings, wires the filter inputs, date picker, go button and floating button, and
 * puts a popup menu on each list row. onResume and the go button both call loadReceipts, which
 * builds a filtered query and swaps the new cursor into the shared ReceiptAdapter. Edit and delete
 * are refused for synced rows, and edit also checks the day-close state of the row's date. The
 * options menu starts an upload of unsynced receipts through WebUpSynch.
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
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ReceiptHome extends AppCompatActivity
{
    /**
     * Opened on the financial-year database in onCreate; loadReceipts and isDocSynced both depend
     * on it being set first.
     */
    SmartLinkDatabaseHelper dbHelper;
    ListView listView;
    Cursor cursor;
    /**
     * Voucher type used to filter every list query and passed as the "VType" extra to RecNpay.
     */
    String vchrType="REC";
    /**
     * Built while fields are initialized, when cursor is still null, so the list starts empty;
     * loadReceipts later hands it real cursors through changeCursor, which also closes the cursor
     * it replaces.
     */
    ReceiptAdapter adapter = new ReceiptAdapter(this, cursor);
    /**
     * Set by the date picker in yyyyMMdd form, but loadReceipts rebuilds the date from the
     * displayed text instead.
     */
    String transDate;
    CheckBox orderCheckBox;
    EditText nameInput;
    EditText dateInput;
    /**
     * All rights default to true, and onCreate overwrites them from settings only when access
     * control applies.
     */
    Boolean hasAccessControl=true,
            canCreate=true,
            canEdit=true,
            canDelete=true,
            canView=true;
    SmartLinkHelper util=new SmartLinkHelper();
    /**
     * Currency short name from settings, passed to every amount formatted in bindView.
     */
    String currencyName="";

    /**
     * Returns true when the row with this _id has a non-zero IS_SYNCHED, so the -1 state that
     * bindView marks with an exclamation icon also counts as synced. It shows the toast itself, so
     * callers can simply return. A missing row counts as not synced.
     */
    private boolean isDocSynced(String tid)
    {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Boolean isSync=false;
        Cursor c=db.rawQuery("select IS_SYNCHED from Receipt_Payment where _id="+tid+";", null);
        if (c.moveToFirst())
            if(c.getInt(0)!=0)
            {
                isSync=true;
                Toast.makeText(this,"Cannot modify synced Document",Toast.LENGTH_LONG).show();
            }
        c.close();
        db.close();
        return isSync;
    }

    /**
     * Applies at most one filter, in priority order bill number, then party name, then date, so a
     * non-empty bill number makes the other two fields be ignored. A party name of "ab" becomes
     * party_name like '%ab%'.
     */
    private void loadReceipts()
    {

        SQLiteDatabase db =dbHelper.getReadableDatabase();
        EditText refno=(EditText)findViewById(R.id.editTextBillNo);
        String refNum=refno.getText().toString();
        EditText transdate=(EditText)findViewById(R.id.editTextDate);
        String transDate2 =transdate.getText().toString();
        EditText partyName = (EditText)findViewById(R.id.editTextName);
        String partyNameStr=partyName.getText().toString();
        SimpleDateFormat sdff = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
        Date dd=new Date();
        sdff.format(dd);

        String Sql="select * from Receipt_Payment " +
                "where Vchr_type='"+vchrType +"' ";
        String[] args=null;


        // For the date filter, the dd-MM-yyyy text from the picker is sliced back into yyyyMMdd:
        // substring(6) is the year, substring(3,5) the month and substring(0,2) the day. The
        // result is compared with trans_date as an unquoted number.
        if (!refNum.isEmpty())
        {
            Sql=Sql +" and Ref_no =? ";
            args=new String[]{refNum};
        }
        else if(!partyNameStr.isEmpty())
        {
            Sql=Sql +" and party_name like ? ";
            args=new String[]{"%" + partyNameStr + "%"};
        }
        else if (!transDate2.isEmpty())
            Sql=Sql +" and trans_date =" + transDate2.substring(6) + transDate2.substring(3, 5) + transDate2.substring(0, 2) +"" ;


        // When checked, rows are grouped by party name and each group lists the highest _id first;
        // otherwise every row is listed newest _id first.
        if(orderCheckBox.isChecked())
            Sql=Sql+ " order by party_name, _id desc ;";
        else
            Sql=Sql+ " order by _id desc ;";

        // The cursor stays open after this method returns because the adapter reads from it;
        // closing it is left to the next changeCursor or to onDestroy.
        cursor =db.rawQuery(Sql, args);

        // Attach cursor to the adapter.
        adapter.changeCursor(cursor);

        // Attach the adapter to the listview.
        listView.setAdapter(adapter);




    }
    /**
     * Builds the screen, rights, filters and row menu. It runs before onResume, so orderCheckBox
     * and listView exist by the time loadReceipts first runs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_receipts_home);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        FloatingActionButton fab = (FloatingActionButton)findViewById(R.id.fab);
        Bundle extras = getIntent().getExtras();
        // The database name comes from the current financial year, so each year's receipts sit in
        // their own database.
        dbHelper = new SmartLinkDatabaseHelper(this,util.getFinYearDbName(this));

          // Access control applies only when getLoginDay returns 0; for any other value every
          // right keeps its default of true.
          hasAccessControl=false;
        int logind=util.getLoginDay(this);
           if(logind==0)
            hasAccessControl=true;

        toolbar.setTitle("Receipts Home");

        if(hasAccessControl)
        {
            // A right is granted only when the returned text is exactly "True"; any other value,
            // including the "False" default passed here, denies it.
            String  accessDet=dbHelper.getOrCreateSetting("User_Receipt_Create", "False", " Create Receipt", "Boolean", 209, 0);
            if(accessDet.equals("True"))
                canCreate=true;
            else
                canCreate=false;

            accessDet=dbHelper.getOrCreateSetting("User_Receipt_Edit", "False", " Edit Receipt", "Boolean", 210, 0);
            if(accessDet.equals("True"))
                canEdit=true;
            else
                canEdit=false;

            accessDet=dbHelper.getOrCreateSetting("User_Receipt_Del", "False", " Delete Receipt", "Boolean", 211, 0);
            if(accessDet.equals("True"))
                canDelete=true;
            else
                canDelete=false;

            // Viewing is allowed when at least one other right is granted; with only edit granted,
            // canView is still true.
            if(!canCreate && !canDelete && !canEdit)
                canView=false;
            else
                canView=true;
        }
        currencyName=dbHelper.getOrCreateSetting("currency_name","", "Currency  short Name", "String", 502, 0);

        setSupportActionBar(toolbar);
        // Shows the Up arrow, which reaches super.onOptionsItemSelected because that handler
        // always passes the item on.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ImageButton goButton = (ImageButton) findViewById(R.id.buttongo);
        goButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadReceipts();
            }
        });


        fab.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The intent is prepared first but only started when canCreate holds; otherwise
                // the user only sees a toast.
                Intent i=new Intent(getApplicationContext(),RecNpay.class);
                i.putExtra("VType", vchrType);
                i.putExtra("Action", "New");
                if(canCreate)
                    startActivity(i);
                else
                    Toast.makeText(ReceiptHome.this,"Access blocked by Admin",Toast.LENGTH_LONG).show();
            }
        });
        // Read by loadReceipts to choose the sort order, so it must be found before the first
        // onResume.
        orderCheckBox=(CheckBox)findViewById(R.id.checkBoxordercust);

        nameInput = (EditText)findViewById(R.id.editTextName);
        nameInput.requestFocus();
        dateInput = (EditText) findViewById(R.id.editTextDate);
        // TYPE_NULL keeps the soft keyboard away, so the date can only be entered through the
        // picker dialog.
        dateInput.setInputType(InputType.TYPE_NULL);


        dateInput.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The picker opens on today's date.
                final Calendar c = Calendar.getInstance();
                int mYear = c.get(Calendar.YEAR);
                int mMonth = c.get(Calendar.MONTH);
                int mDay = c.get(Calendar.DAY_OF_MONTH);


                DatePickerDialog datePickerDialog = new DatePickerDialog(ReceiptHome.this,new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year,
                                          int monthOfYear, int dayOfMonth) {


                        DecimalFormat mFormat = new DecimalFormat("00");
                        DecimalFormat mFormat4 = new DecimalFormat("0000");

                        String tDay=mFormat.format(dayOfMonth);
                        // monthOfYear is zero-based, hence the +1. Day and month are padded to two
                        // digits and the year to four, so day 5 with month index 2 gives "05" and
                        // "03".
                        String tMth=mFormat.format(monthOfYear+1);
                        String tYear=mFormat4.format(year);
                        transDate=tYear+tMth+tDay;

                        // Shown as dd-MM-yyyy, the exact layout that loadReceipts slices by
                        // position.
                        dateInput.setText(tDay + "-" + tMth + "-" +tYear );

                    }
                }, mYear, mMonth, mDay);
                datePickerDialog.setTitle("Select date");
                datePickerDialog.show();
            }
        });


        listView = (ListView) findViewById(R.id.ListViewBillList);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int pos,
                                    long id)
            {

                // The row's _id comes from the hidden TransID text that bindView fills.
                final String transId=((TextView)view.findViewById(R.id.TransID)).getText().toString();

                PopupMenu popup = new PopupMenu(getApplicationContext(), view);
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.menu_popup_purchbill, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
                {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {

                        // One intent serves every menu action; each branch adds its own TransID,
                        // Action and VType extras.
                        Intent i = new Intent(getApplicationContext(), RecNpay.class);

                        int itemId = item.getItemId();
                        if (itemId == R.id.action_Del_bill) {

                                // A synced row ends the delete path here; otherwise the id is
                                // added and the rights check decides whether RecNpay opens.
                                if(isDocSynced(transId))
                                    return onContextItemSelected(item);
                                else
                                    i.putExtra("TransID", transId);
                                i.putExtra("Action", "Del");
                                i.putExtra("VType", vchrType);

                                // The list refreshes when the user returns, because onResume calls
                                // loadReceipts again.
                                if(canDelete)
                                    startActivityForResult(i, 1);
                                else
                                    Toast.makeText(ReceiptHome.this,"Access blocked by Admin",Toast.LENGTH_LONG).show();

                                return onContextItemSelected(item);

                        } else if (itemId == R.id.action_Edit_bill) {

                                // When checkRegistration returns true, the Register screen opens
                                // instead of the editor.
                                if(util.checkRegistration(dbHelper,getApplicationContext())) {
                                    Intent intent = new Intent(getApplicationContext(),Register.class );
                                    startActivity(intent);
                                } else {
                                    if(isDocSynced(transId))
                                        return onContextItemSelected(item);


                                    // The row's trans_date is read so editing can be refused for
                                    // days that are closed.
                                    SQLiteDatabase db=dbHelper.getReadableDatabase();
                                    Cursor cursor =db.rawQuery("Select trans_date from Receipt_payment where _id="+transId, null);
                                    String transDate;

                                    if (cursor!=null && cursor.moveToFirst()) {
                                        transDate=cursor.getString(0);
                                    } else {
                                        transDate="";
                                    }
                                    cursor.close();
                                    db.close();
                                    if(transDate.length() > 0) {
                                        // A status of 1 means the day is closed and 2 means an
                                        // earlier day close is pending; 0 or any other value lets
                                        // the edit go ahead.
                                        int ret=util.getDayCloseStatus(transDate, dbHelper);
                                        if(ret > 0) {
                                            if(ret ==1) {
                                                Toast.makeText(ReceiptHome.this,"Day Closed, Cannot Edit",Toast.LENGTH_LONG).show();
                                                return onContextItemSelected(item);
                                            } else if(ret==2) {
                                                Toast.makeText(ReceiptHome.this,"Previous Day Close pending ",Toast.LENGTH_LONG).show();
                                                return onContextItemSelected(item);
                                            }
                                        }
                                    }

                                    i.putExtra("TransID", transId);
                                    i.putExtra("Action", "Edit");
                                    i.putExtra("VType", vchrType);
                                    if (canEdit)
                                        startActivityForResult(i, 1);
                                    else
                                        Toast.makeText(ReceiptHome.this, "Access blocked by Admin", Toast.LENGTH_LONG).show();
                                }
                                return onContextItemSelected(item);
                        } else if (itemId == R.id.action_View_bill) {
                                i.putExtra("TransID", transId);
                                i.putExtra("Action", "View");
                                i.putExtra("VType", vchrType);
                                if(canView)
                                    startActivityForResult(i, 1);
                                else
                                    Toast.makeText(ReceiptHome.this,"Access blocked by Admin",Toast.LENGTH_LONG).show();

                                return onContextItemSelected(item);

                        } else {
                                // Every branch returns the result of onContextItemSelected for the
                                // chosen item.
                                return onContextItemSelected(item);
                        }

                    }
                });
                popup.show();
            }

        });


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_prodmain, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {


        int id=item.getItemId();
        // Sends WebUpSynch a query for REC rows whose IS_SYNCHED is zero, negative or null, which
        // takes in rows marked -1 as well as rows never synced.
        if (id == R.id.action_synch)
        {
            Intent k=new Intent(getApplicationContext(),WebUpSynch.class);
            k.putExtra("Query","Select * from receipt_payment where  VCHR_TYPE like 'REC' and (IS_SYNCHED <= 0 or IS_SYNCHED isnull) ");
            k.putExtra("Doc_Name", "Rec");

            startActivity(k);
        }
        return super.onOptionsItemSelected(item);
    }


    @Override protected void onResume()
    {
        super.onResume();
        // Reloads on every resume so changes made in RecNpay or WebUpSynch show up when the user
        // comes back.
        loadReceipts();

    }

    @Override protected void onDestroy()
    {
        // Passing null closes the adapter's current cursor before the activity goes away.
        adapter.changeCursor(null);
        super.onDestroy();
    }


    /**
     * Binds each Receipt_Payment row to the rec_pay_list layout.
     */
    private class ReceiptAdapter extends CursorAdapter
    {

        SmartLinkHelper util=new SmartLinkHelper();
        private ReceiptAdapter(Context context, Cursor c)
        {
            super(context, c, 0);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {


            LayoutInflater inflater = LayoutInflater.from(context);
            View retView = inflater.inflate(R.layout.rec_pay_list, parent, false);
            return retView;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor)
        {
            // Find fields to populate in inflated template
            TextView transIdTextView = (TextView) view.findViewById(R.id.TransID);
            TextView acNameTextView = (TextView) view.findViewById(R.id.AcName);
            TextView accNotextView= (TextView) view.findViewById(R.id.BillCust);
            TextView acBalTextView = (TextView) view.findViewById(R.id.BillAmt);

            // AMOUNT and DISC_AMT are read as text and parsed with BigDecimal, so both columns
            // must hold numeric text.
            String  amount = cursor.getString(cursor.getColumnIndexOrThrow("AMOUNT"));
            String discAmt = cursor.getString(cursor.getColumnIndexOrThrow("DISC_AMT"));
            // TRANS_DATE is stored as a number and turned into display text by formatLongDate.
            Long lDate = cursor.getLong(cursor.getColumnIndexOrThrow("TRANS_DATE"));

            String strDate1 = util.formatLongDate(lDate);
            String vchrNo = cursor.getString(cursor.getColumnIndexOrThrow("VCHR_NO"));
            // Voucher number 12 gives the formatted date followed by " #12", and the discount is
            // appended after it.
            strDate1+=" #" + vchrNo;

            String acName = strDate1 + ", Disc:" + util.formatAmountPadded(new BigDecimal(discAmt), currencyName);

            acBalTextView.setText(util.formatAmountPadded(new BigDecimal(amount), currencyName));

            String AcNo = cursor.getString(cursor.getColumnIndexOrThrow("PARTY_NAME"));

            int crDr = cursor.getInt(cursor.getColumnIndexOrThrow("PAY_MODE"));


            // A non-zero PAY_MODE shows the date line in red, and zero shows it in black.
            if(crDr != 0)
                acNameTextView.setTextColor(Color.RED);
            else
                acNameTextView.setTextColor(Color.BLACK);

            acNameTextView.setText(acName );
            accNotextView.setText(AcNo);
            String ident = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
            transIdTextView.setText(ident);
            // The id is kept in the row but hidden; the item click handler reads it back.
            transIdTextView.setVisibility(view.GONE);

            Boolean synched=false;
            // A positive IS_SYNCHED shows a tick, -1 shows an exclamation mark, and any other
            // value hides the icon.
            int syncVal = cursor.getInt(cursor.getColumnIndexOrThrow("IS_SYNCHED"));
            if(syncVal > 0)
                synched=true;

            ImageView im = (ImageView)view.findViewById(R.id.imgStatus);
            if(synched)
            {
                im.setVisibility(View.VISIBLE);
                im.setImageDrawable(ReceiptHome.this.getResources().getDrawable(R.drawable.ic_action_tick));
            }
            else {
                int istatus = cursor.getInt(cursor.getColumnIndexOrThrow("IS_SYNCHED"));
                if(istatus==-1) {
                    im.setVisibility(View.VISIBLE);
                    im.setImageDrawable(ReceiptHome.this.getResources().getDrawable(R.drawable.ic_action_excl));
                }else
                    im.setVisibility(View.INVISIBLE);


            }
        }
    }

}
