/*
 * Lists purchase bills from the financial-year database and lets the user narrow them by bill
 * number, supplier name or phone, or purchase date. onCreate opens the database helper and reads
 * the currency name. When the login value is 0 it also reads the permission flags from settings,
 * then wires up the go button, the date picker and the row click. loadBills builds a query from
 * whichever filter field is filled and hands the cursor to PurchaseCursorAdapter, which renders
 * each row. It runs on every onResume, and onDestroy detaches the cursor again.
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

public class PurchaseMain extends AppCompatActivity {
    /**
     * Created during field initialization, while cursor is still null, so the adapter starts with
     * no rows until loadBills supplies a cursor through changeCursor.
     */
    PurchaseCursorAdapter adapter = new PurchaseCursorAdapter(this,this.cursor);
    ListView billList;
    SmartLinkHelper utils = new SmartLinkHelper();
    /**
     * These flags start true and are overwritten in onCreate only when the login value is 0;
     * otherwise every action stays allowed.
     */
    Boolean isAdminUser=true;
    Boolean canCreate=true;
    Boolean canEdit=true;
    Boolean canDelete=true;
    Boolean canView=true;
    EditText nameField;
    EditText dateField;
    /**
     * The yyyyMMdd string of the date chosen in the picker. loadBills uses it whenever the date
     * field has text, and that text is only written by the same picker callback.
     */
    String purchaseDateFilter;
    Cursor cursor;
    SmartLinkDatabaseHelper dbHelper;
    String currencyName="";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_purchase_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The database name comes from getFinYearDbName, so the list shows only bills stored in
        // that database.
        dbHelper = new SmartLinkDatabaseHelper(this, utils.getFinYearDbName(this));
        // The currency name is read once here and later passed to formatAmountPadded for every row
        // amount.
        currencyName = dbHelper.getOrCreateSetting("currency_name","", "Currency  short Name", "String", 502, 0);
        int loginAs = utils.getLoginDay(this);
        // Each flag below becomes true only when its setting string equals "True" exactly; any
        // other value, including other casing, counts as false.
        isAdminUser = loginAs == 0 ? true : false;
        if(isAdminUser) {
            canCreate =  dbHelper.getOrCreateSetting("User_Purchase_Create","False"," Create Purchase Bill ","Boolean",203,0).equals("True") ? true : false;
            canEdit = dbHelper.getOrCreateSetting("User_Purchase_Edit", "False", " Edit Purchase Bill ", "Boolean", 203, 0).equals("True") ? true : false;
            canDelete = dbHelper.getOrCreateSetting("User_Purchase_Del", "False", " Delete Purchase Bill ", "Boolean", 205, 0).equals("True") ? true : false;
            canView = dbHelper.getOrCreateSetting("User_Purchase_View", "True", " view Purchase Bill", "Boolean", 205, 0).equals("True") ? true : false;
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ImageButton goButton = (ImageButton) findViewById(R.id.buttongo);
        goButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                loadBills();
            }
        });
        nameField = findViewById(R.id.editTextName);
        nameField.requestFocus();
        dateField = findViewById(R.id.editTextDate);
        // TYPE_NULL keeps the keyboard from editing the field, so the date is only set through the
        // picker and the shown text stays in step with purchaseDateFilter.
        dateField.setInputType(InputType.TYPE_NULL);
        dateField.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Get Current Date
                final Calendar c = Calendar.getInstance();
                // The picker always opens on today's date, not on a previously chosen one.
                int mYear = c.get(Calendar.YEAR);
                int mMonth = c.get(Calendar.MONTH);
                int mDay = c.get(Calendar.DAY_OF_MONTH);
                DatePickerDialog datePickerDialog = new DatePickerDialog(PurchaseMain.this,
                    new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int ayear, int amonth, int adayOfMonth) {
                        DecimalFormat monthDay = new DecimalFormat("00");
                        String paddedMonthDay = monthDay.format(adayOfMonth);
                        // DatePicker months are zero-based, hence the +1. For example, day 7 of
                        // month index 0 gives "07" and "01", so the filter ends in "0107" and the
                        // field starts with "07-01-".
                        String paddedMonth = monthDay.format(amonth + 1);
                        DecimalFormat yearFormat = new DecimalFormat("0000");
                        String paddedYear = yearFormat.format(ayear);
                        purchaseDateFilter = paddedYear + paddedMonth + paddedMonthDay;
                        dateField.setText(paddedMonthDay + "-" + paddedMonth + "-" + paddedYear);
                    }
                }, mYear, mMonth, mDay);
                datePickerDialog.setTitle("Select date");
                datePickerDialog.show();
            }
        });
        billList = (ListView) findViewById(R.id.ListViewBillList);
        billList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The bill _id is read from the row's hidden BillID view, which bindView fills,
                // rather than from the list position.
                String billId = ((TextView) view.findViewById(R.id.BillID)).getText().toString();
                Intent intent = new Intent(getApplicationContext(), PurchaseBill.class);
                intent.putExtra("BillID", billId);
                intent.putExtra("Action", "View");
                // The View intent is prepared either way; canView only decides between opening it
                // and showing the block message.
                if (canView) startActivity(intent);
                else Toast.makeText(PurchaseMain.this, "Access blocked by Admin", Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading here makes the list reflect any change made on the bill screen once the user
        // returns.
        loadBills();
    }
    private void loadBills() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        EditText billNo = findViewById(R.id.editTextBillNo);
        EditText billDate = findViewById(R.id.editTextDate);
        EditText name = findViewById(R.id.editTextName);
        SimpleDateFormat dateOnlyFormat = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
        String filterDate = dateOnlyFormat.format(new Date());
        // AMOUNT is the net total AMOUNT - DISC_AMT + TAX_AMT + FREIGHT; for example 100 - 10 + 5
        // + 2 gives 97.
        String query = "select _id,BILL_NO,SUPP_NAME,AMOUNT-DISC_AMT+TAX_AMT+FREIGHT AS AMOUNT,BILL_DATE" +
                ",PURCH_DATE,PURCH_MODE,IS_SYNCHED,REF_NO,NOTES from Purchase " ;
        String[] args = null;
        // At most one filter applies, in priority order: bill number, else name or phone, else
        // date. With all fields empty every bill is listed, newest _id first.
        boolean isBillNoFilterNeeded=  !billNo.getText().toString().isEmpty();
        if(isBillNoFilterNeeded) {
            query += " where bill_no =?";
            args = new String[]{billNo.getText().toString()};
        }
        else{
            boolean isNameFilterNeeded= !name.getText().toString().isEmpty();
            if(isNameFilterNeeded) {
                // Wrapping the text in % lets LIKE match it anywhere. The same pattern is bound to
                // both placeholders, so supplier name and phone are searched alike.
                String pattern = "%" + name.getText().toString() + "%";
                query += " where supp_name like ? or supp_PHONE like ? ";
                args = new String[]{pattern, pattern};
            }
            else {
                boolean isDateFilterNeeded= !billDate.getText().toString().isEmpty();
                // purch_date is compared with the yyyyMMdd digits from the picker, so only bills
                // of that exact day match.
                if(isDateFilterNeeded) query += " where purch_date =" + purchaseDateFilter;
            }
        }
        query += " order by _id desc;";
        cursor = db.rawQuery(query, args);
        // changeCursor swaps in the new cursor and closes the previous one. Setting the adapter
        // again redraws the list from the top.
        adapter.changeCursor(cursor);
        billList.setAdapter(adapter);
    }

    /**
     * Maps each purchase row to the bill_list_sales layout, filling the date and number line, the
     * reference and notes line, the amount, the hidden id and the sync icon.
     */
    private class PurchaseCursorAdapter extends CursorAdapter {
        SmartLinkHelper utils = new SmartLinkHelper();

        private PurchaseCursorAdapter(Context context, Cursor cursor) {
            super(context, cursor, 0);
        }

        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return LayoutInflater.from(context)
                    .inflate(R.layout.bill_list_sales, parent, false);
        }

        public void bindView(View view, Context context, Cursor cursor) {
            TextView billId = (TextView) view.findViewById(R.id.BillID);
            TextView acName = (TextView) view.findViewById(R.id.AcName);
            TextView acType = (TextView) view.findViewById(R.id.BillCust);
            TextView AcAmount = (TextView) view.findViewById(R.id.BillAmt);
            String amt = cursor.getString(cursor.getColumnIndexOrThrow("AMOUNT"));
            Long rconDate =  cursor.getLong(cursor.getColumnIndexOrThrow("PURCH_DATE"));
            String pardate= utils.formatLongDate(rconDate);
            Long billDate =  cursor.getLong(cursor.getColumnIndexOrThrow("BILL_DATE"));
            String pardate2=null;
            if (billDate!=null) {
                try{pardate2=utils.formatLongDate(billDate);} catch(Exception e){pardate2="";}
            }
            else  pardate2="";

            // The top line shows the purchase date, "#" with the bill number, then "/" and the
            // bill date.
            String NamSt = pardate +" #"+cursor.getString(cursor.getColumnIndexOrThrow("BILL_NO"))+" / " +pardate2 ;
            String AmtSt = utils.formatAmountPadded( new BigDecimal(amt), currencyName );
            AcAmount.setText(AmtSt);
            // The second line joins REF_NO and NOTES with a space.
            String AcNameSt = cursor.getString(cursor.getColumnIndexOrThrow("REF_NO"))
                    +" "+cursor.getString(cursor.getColumnIndexOrThrow("NOTES")) ;
            Integer insMode = cursor.getInt(cursor.getColumnIndexOrThrow("PURCH_MODE"));
            // A nonzero PURCH_MODE paints the line red and zero paints it black. Both colors are
            // set because recycled row views would otherwise keep the previous row's color.
            if (insMode !=0)
            {
                acName.setTextColor(Color.RED);
            }
            else acName.setTextColor(Color.BLACK);
            acName.setText(NamSt);
            acType.setText(AcNameSt);
            billId.setText(cursor.getString(cursor.getColumnIndexOrThrow("_id")));
            // The _id stays in a GONE view so the click handler can read it without showing it.
            billId.setVisibility(View.GONE);
            Boolean isSync = (cursor.getInt(cursor.getColumnIndexOrThrow("IS_SYNCHED")) > 0);
            ImageView imgStatus = view.findViewById(R.id.imgStatus);
            // The sync icon shows when IS_SYNCHED is above 0. INVISIBLE rather than GONE keeps its
            // space, so rows stay aligned.
            if(isSync)
                imgStatus.setVisibility(View.VISIBLE);
            else
                imgStatus.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        // Passing null closes the adapter's current cursor before the activity is torn down.
        adapter.changeCursor(null);
        super.onDestroy();
    }
}
