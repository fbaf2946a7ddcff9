/*
 * Lists purchase returns from the financial-year database, filtered by bill number, supplier text
 * or a picked date, and opens a tapped return in PurchReturn for viewing. onCreate sets up the
 * currency name, permission flags, the date picker and list clicks; onResume then runs loadBills,
 * which also reruns when the go button is pressed. The date picker writes selectedDate, which
 * loadBills uses as the date filter and onSaveInstanceState keeps across recreation. Each row
 * shows the net amount, and returns whose PURCH_MODE is non-zero have their first line drawn in
 * red.
 */
package com.tornera.smartlink;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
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
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class PRetHome extends AppCompatActivity {

    /**
     * Set by the date picker, as yyyyMMdd digits, kept across recreation, and used as the
     * purch_date filter value.
     */
    String selectedDate;
    /**
     * Short currency name read from settings with an empty default, passed to formatAmountPadded
     * for every row.
     */
    String currencyName="";
    /**
     * Created in onCreate while billCursor is still null; loadBills supplies each real cursor.
     */
    PurchaseReturnAdapter billAdapter;
    Cursor billCursor;
    SmartLinkDatabaseHelper dbHelper;
    SmartLinkHelper utils = new SmartLinkHelper();
    ListView billList;
    EditText nameInput, dateInput;
    Boolean isRestricted = true;
    Boolean canCreate = true, canEdit = true, canDelete = true,canView = true;

    /**
     * Only one filter applies, by precedence: a non-empty bill number wins with an exact match;
     * otherwise supplier text matches SUPP_NAME or SUPP_PHONE with LIKE; otherwise non-empty date
     * text filters PURCH_DATE by selectedDate. With every box empty all rows are listed. Example:
     * bill box empty and name "ram" give args {"%ram%","%ram%"}, one per placeholder.
     */
    private void loadBills() {
        SQLiteDatabase bill_db = dbHelper.getReadableDatabase();
        // AMOUNT is returned as AMOUNT - DISC_AMT + TAX_AMT + FREIGHT under the same alias; for
        // example 1000 - 50 + 90 + 20 lists as 1060, and bindView reads that computed value.
        String sql= "select _id,BILL_NO,SUPP_NAME,AMOUNT-DISC_AMT+TAX_AMT+FREIGHT AS AMOUNT," +
                "BILL_DATE,PURCH_DATE,PURCH_MODE,REF_NO,NOTES from Purchase_ret ";
        String[] args = null;
        String tmpFilt_BillNo=((EditText)findViewById(R.id.editTextBillNo)).
                getText().toString();
        String tmpFilt_Narr=((EditText)findViewById(R.id.editTextDate)).
                getText().toString();
        String tmpFilt_Supp=((EditText)findViewById(R.id.editTextName)).
                getText().toString();
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
        String stDt = df.format(new Date());

        if(tmpFilt_BillNo.isEmpty()){
            if(!tmpFilt_Supp.isEmpty()){
                sql= "select _id,BILL_NO,SUPP_NAME,AMOUNT-DISC_AMT+TAX_AMT+FREIGHT AS AMOUNT," +
                        "BILL_DATE,PURCH_DATE,PURCH_MODE,REF_NO,NOTES from " +
                        "Purchase_ret  where supp_name like ? or supp_PHONE like ? " ;
                args = new String[]{"%" + tmpFilt_Supp + "%", "%" + tmpFilt_Supp + "%"};
            }else if(!tmpFilt_Narr.isEmpty()){
                // selectedDate is written straight into the SQL text as yyyyMMdd digits, so it is
                // compared with PURCH_DATE as a number and args stays null.
                sql= "select _id,BILL_NO,SUPP_NAME,AMOUNT-DISC_AMT+TAX_AMT+FREIGHT AS AMOUNT," +
                        "BILL_DATE,PURCH_DATE,PURCH_MODE,REF_NO,NOTES from " +
                        "Purchase_ret  where purch_date =" + selectedDate  ;
            }
        }else {
            sql= "select _id,BILL_NO,SUPP_NAME,AMOUNT-DISC_AMT+TAX_AMT+FREIGHT AS AMOUNT," +
                    "BILL_DATE,PURCH_DATE,PURCH_MODE,REF_NO,NOTES from Purchase_ret  where bill_no =?" ;
            args = new String[]{tmpFilt_BillNo};
        }
        sql=sql+" order by _id desc;";
        // args stays null in the date and unfiltered cases, since those queries have no
        // placeholders.
        billCursor = bill_db.rawQuery(sql, args);
        // changeCursor closes the adapter's previous cursor before taking the new one.
        billAdapter.changeCursor(billCursor);
        billList.setAdapter(billAdapter);
    }

    private  class PurchaseReturnAdapter extends CursorAdapter {
        SmartLinkHelper utils = new SmartLinkHelper();
        private PurchaseReturnAdapter(Context context, Cursor cursor) {
            super(context, cursor, 0);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return LayoutInflater.from(context).inflate(R.layout.bill_list_sales, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            TextView sv = (TextView) view.findViewById(R.id.BillID);
            TextView tvDate = (TextView) view.findViewById(R.id.AcName);
            TextView tvAcname = (TextView) view.findViewById(R.id.BillCust);
            TextView tvAmount = (TextView) view.findViewById(R.id.BillAmt);
            String tmpt=cursor.getString(cursor.getColumnIndexOrThrow("AMOUNT"));
            Long ldt = cursor.getLong(cursor.getColumnIndexOrThrow("PURCH_DATE"));
            String stDt=utils.formatLongDate(ldt);
            ldt=cursor.getLong(cursor.getColumnIndexOrThrow("BILL_DATE"));

            String billDt;
            if (ldt!=null) {
                // A failure while formatting BILL_DATE leaves an empty bill date instead of
                // stopping the row from binding.
                try {
                    billDt = utils.formatLongDate(ldt);
                } catch (Exception e) {
                    billDt = "";
                }
            } else {
                billDt = "";
            }
            stDt = stDt + " #" + cursor.getString(cursor.getColumnIndexOrThrow("BILL_NO")) + " / " + billDt;
            // The computed AMOUNT text is parsed into a BigDecimal and padded with the currency
            // name.
            tvAmount.setText(utils.formatAmountPadded(new BigDecimal(tmpt),currencyName));
            tmpt=cursor.getString(cursor.getColumnIndexOrThrow("REF_NO"))+" "+cursor.getString(cursor.getColumnIndexOrThrow("NOTES"));
            // Row views are recycled, so the original text colors are saved in the tag once per
            // view and restored for PURCH_MODE 0; otherwise a view reused after a red row would
            // stay red.
            if (tvDate.getTag() == null)
                tvDate.setTag(tvDate.getTextColors());
            if (cursor.getInt(cursor.getColumnIndexOrThrow("PURCH_MODE"))!=0)
                tvDate.setTextColor(Color.RED);
            else
                tvDate.setTextColor((ColorStateList) tvDate.getTag());
            tvDate.setText(stDt);
            tvAcname.setText(tmpt);
            sv.setText(cursor.getString(cursor.getColumnIndexOrThrow("_id")));
            sv.setVisibility(View.GONE);
            ImageView iv = (ImageView) view.findViewById(R.id.imgStatus);
            // The status image is hidden on every row of this list.
            iv.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The date box's text can survive recreation through view state, so selectedDate is
        // restored too; otherwise the date branch of loadBills would run with a null value.
        if (savedInstanceState != null)
            selectedDate = savedInstanceState.getString("selectedDate");

        setContentView(R.layout.activity_pret_home);
        Toolbar toolbar = findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        billAdapter = new PurchaseReturnAdapter(this, billCursor);
        dbHelper = new SmartLinkDatabaseHelper(this, utils.getFinYearDbName(this));
        currencyName = dbHelper.getOrCreateSetting("currency_name", "", "Currency  short Name","String", 502, 0);
        isRestricted = (utils.getLoginDay(this) == 0);
        // Create, edit and delete settings default to "False" while view defaults to "True", and
        // only the exact string "True" grants each one.
        if(isRestricted) {
            canCreate = dbHelper.getOrCreateSetting("User_PRet_Create", "False",
                    " Create Purchase Return ", "Boolean", 205, 0).equals("True");

            canEdit = dbHelper.getOrCreateSetting("User_PRet_Edit", "False",
                    " Edit Purchase Return ", "Boolean", 205, 0)
                    .equals("True");

            canDelete = dbHelper.getOrCreateSetting("User_PRet_Del", "False",
                    " Delete Purchase Return ", "Boolean", 205, 0).equals("True");
            canView = dbHelper.getOrCreateSetting("User_PRet_View", "True",
                    " view Purchase Return", "Boolean", 205, 0).equals("True");
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ImageButton savego = (ImageButton) findViewById(R.id.buttongo);
        savego.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        loadBills();
                    }
                }
        );
        nameInput = (EditText) findViewById(R.id.editTextName);
        nameInput.requestFocus();

        dateInput = findViewById(R.id.editTextDate);
        // add Date  input

        dateInput.setInputType(InputType.TYPE_NULL);
        dateInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Calendar c = Calendar.getInstance();
                int mYear = c.get(Calendar.YEAR); // current year
                int mMonth = c.get(Calendar.MONTH); // current month
                int mDay = c.get(Calendar.DAY_OF_MONTH); // current day
                // date picker dialog
                DatePickerDialog dpd = new DatePickerDialog(PRetHome.this,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int month, int day) {
                                // DatePicker months are zero-based, hence the +1, and each part is
                                // zero-padded; day 7 in month index 0 gives stDay "07" and stmonth
                                // "01", so selectedDate is the four-digit year followed by "0107"
                                // while the box shows "07-01-" and the year.
                                DecimalFormat mFormat = new DecimalFormat("00");
                                String stDay = mFormat.format(day);
                                String stmonth = mFormat.format((month + 1));
                                mFormat = new DecimalFormat("0000");
                                String styear = mFormat.format(year);
                                selectedDate = ""+ styear + stmonth + stDay;
                                dateInput.setText(stDay + '-' + stmonth + '-' + styear);
                            }
                        }, mYear, mMonth, mDay);
                dpd.setTitle("Select date");
                dpd.show();
            }
        });

        // loadBills is not called here; the first load comes from onResume, which runs after
        // onCreate.
        billList = (ListView) findViewById(R.id.ListViewBillList);

        billList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // billId comes from the hidden BillID view filled in bindView; a tap only opens
                // the return in view mode, gated by canView.
                TextView tv=view.findViewById(R.id.BillID);
                final String billId=tv.getText().toString() ;
                // go to bill view activity
                Intent myIntent = new Intent(getApplicationContext(), PurchReturn.class);
                myIntent.putExtra("BillID", billId);
                myIntent.putExtra("Action", "View");
                if (canView) startActivity(myIntent);
                else Toast.makeText(PRetHome.this, "Access blocked by Admin", Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onCreate and on each return to this screen, so changes made in PurchReturn
        // appear under the current filters.
        loadBills();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the picked yyyyMMdd value for onCreate to restore.
        outState.putString("selectedDate", selectedDate);
    }

    @Override
    protected void onDestroy() {
        // Closes the last cursor opened by loadBills; the null check covers the case where none
        // was loaded.
        if (billCursor != null) billCursor.close();
        super.onDestroy();
    }


}
