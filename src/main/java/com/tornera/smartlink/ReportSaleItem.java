/*
 * Builds a sales-by-item report: the user picks a date range, optionally one product and a
 * sale-or-return filter, then presses Go to list matching sales lines from the financial-year
 * database. onCreate opens the database, reads the currency name and wires the date pickers,
 * product picker and Go button; the pickers fill the shared fields dateFrom, dateTo and prodId.
 * loadReport then builds an SQL string from those fields and hands the resulting cursor to the
 * inner adapter. The adapter shows either one row per sale line or, when the sum box is ticked,
 * one aggregated row per product.
 */
package com.tornera.smartlink;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ReportSaleItem extends AppCompatActivity {

    /**
     * dateFrom and dateTo hold yyyyMMdd strings used both for the range check and directly inside
     * the SQL; prodId is empty when no product filter is active.
     */
    String  dateFrom,dateTo,prodId="",prodName,currencyName="";
    String query="";

    SQLiteDatabase db;
    SmartLinkDatabaseHelper dbHelper;
    Cursor cursor;
    EditText editDateFrom,editDateTo;
    ListView listView;
    Button productButton;
    TextView  textProdName;
    CheckBox sumCheckBox;

    Boolean isRestricted=true;
    /**
     * The adapter is built before onCreate with no cursor; loadReport later supplies one via
     * changeCursor.
     */
    SaleItemAdapter adapter=new SaleItemAdapter(this,cursor);

    SmartLinkHelper util=new SmartLinkHelper();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_sale_item);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        sumCheckBox = (CheckBox) findViewById(R.id.checkBoxSum);
        Button goButton = (Button) findViewById(R.id.buttongo);
        goButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadReport();
            }
        });
        goButton.requestFocus();

        // The database file name comes from util.getFinYearDbName, so the report only sees the
        // current financial-year database.
        dbHelper = new SmartLinkDatabaseHelper(this,util.getFinYearDbName(this));
        // The currency name is read once here and later passed to every amount the adapter
        // formats.
        currencyName = dbHelper.getOrCreateSetting("currency_name","",
                "Currency  short Name","String",502,0);
        db = dbHelper.getReadableDatabase();

        isRestricted=util.getLoginDay(this)==0;

        textProdName = (TextView) findViewById(R.id.textViewName);
        editDateFrom = (EditText) findViewById(R.id.editTextDate);
        editDateTo = (EditText) findViewById(R.id.editTextDateTo);
        // Both range ends start at today, so pressing Go at once reports today's sales.
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
        dateFrom=df.format(new Date());
        dateTo=df.format(new Date());
        SimpleDateFormat df_c = new SimpleDateFormat("dd-MM-yyyy");
        editDateFrom.setText(df_c.format(new Date()));
        editDateTo.setText(df_c.format(new Date()));


        // TYPE_NULL keeps the soft keyboard from opening, so a tap on the field only opens the
        // date picker.
        editDateFrom.setInputType(InputType.TYPE_NULL);
        editDateFrom.requestFocus();
        editDateFrom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar cal = Calendar.getInstance();
                int year = cal.get(Calendar.YEAR);
                int month = cal.get(Calendar.MONTH);
                int day = cal.get(Calendar.DAY_OF_MONTH);


                // The picker always opens on today's date, not on the date chosen earlier.
                DatePickerDialog picker = new DatePickerDialog(ReportSaleItem.this,new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            // Each part is zero-padded to a fixed width, so the yyyyMMdd string
                            // sorts numerically in calendar order; DatePicker months are 0-based,
                            // so monthOfYear 0 becomes "01".
                            DecimalFormat dayFmt= new DecimalFormat("00");
                            String nday= dayFmt.format(dayOfMonth);
                            String nmonth = dayFmt.format(monthOfYear + 1);
                            String nyear = new DecimalFormat("0000").format(year);
                        // dateFrom is changed only here; the text field gets the same date shown
                        // as dd-MM-yyyy.
                        dateFrom = nyear+ nmonth + nday;
                            editDateFrom.setText(
                                    nday.toString() +"-"+
                                    nmonth.toString()+"-"+
                                    nyear.toString());
                    }

                }, year, month, day);
                picker.setTitle("Select date From");
                picker.show();
            }
        });


        editDateTo.setInputType(InputType.TYPE_NULL);
        editDateTo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar cal = Calendar.getInstance();
                int year = cal.get(Calendar.YEAR);
                int month = cal.get(Calendar.MONTH);
                int day = cal.get(Calendar.DAY_OF_MONTH);


                // Mirrors the From picker but writes dateTo and the To field.
                DatePickerDialog picker = new DatePickerDialog(ReportSaleItem.this,new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        DecimalFormat dayFmt= new DecimalFormat("00");
                        String nday= dayFmt.format(dayOfMonth);
                        String nmonth = dayFmt.format(monthOfYear + 1);
                        String nyear = new DecimalFormat("0000").format(year);
                        dateTo = nyear+ nmonth + nday;
                        editDateTo.setText(
                                nday.toString() +"-"+
                                        nmonth.toString()+"-"+
                                        nyear.toString());
                    }

                }, year, month, day);
                picker.setTitle("Select date To");
                picker.show();
            }
        });

        listView = (ListView) findViewById(R.id.ListViewReps);

        productButton = (Button) findViewById(R.id.buttonProd);
        // The button toggles: if a product is already chosen, a press clears the filter; otherwise
        // it opens SelectProduct, whose result arrives in onActivityResult under request code 1.
        productButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (prodId.length() >0) {
                    prodId = "";
                    prodName = "";
                    textProdName.setText("");
                } else {
                    Intent intent = new Intent(getApplicationContext(), SelectProduct.class);
                    startActivityForResult(intent,1);
                }
            }
        });


        String webCoId = dbHelper.getOrCreateSetting("web_co_id", "0", " web_co_id"
                , "String",507,0);
        // When the web_co_id setting equals "52", both date fields are disabled, so the range
        // stays fixed at today.
        if (webCoId.trim().equals("52")) {
            editDateTo.setEnabled(false);
            editDateFrom.setEnabled(false);
        }





    }


    /**
     * Builds the extra WHERE clauses, checks the date range, runs the query and rebinds the list;
     * errors and empty results are reported only as toasts.
     */
    private void loadReport() {

        String q2="";
        if (prodId.isEmpty() == false) {
            // prodId is inserted as a number, without quotes, into the SQL.
            q2=" and PROD_ID="+prodId+" ";
        } else {
            q2="";
        }
        RadioButton opSale = (RadioButton) findViewById(R.id.radioSale);
        RadioButton opRet = (RadioButton) findViewById(R.id.radioRet);

        // With neither radio checked, no sign filter is added, so both sales (positive Qty) and
        // returns (negative Qty) are listed.
        if (opSale.isChecked()) {
            q2=q2+" and Qty >0 ";
        } else if (opRet.isChecked()) {
            q2=q2+" and Qty < 0 ";
        }

        // Comparing the fixed-width yyyyMMdd values as longs matches calendar order, so a From
        // date after the To date is rejected here before any query runs.
        if (Long.parseLong(dateFrom)<=Long.parseLong(dateTo)) {
            if (sumCheckBox.isChecked() == true) {

                // PROD_ID is aliased as _id because CursorAdapter requires an _id column. PRICE is
                // the quantity-weighted average: 2 units at 10 and 3 at 20 give 80/5 = 16. In
                // SQLite a division by zero yields NULL, so ifnull turns a zero total quantity
                // into a price of 0.
                query = "select  PROD_ID as _id, ifnull(sum(PRICE*QTY)/sum(qty),0) as PRICE, sum(QTY) as QTY , ss.UOM,sum(PRICE*QTY) as  AMOUNT,PROD_NAME from sales_sub ss inner join sales s on ss.sale_id= s._id inner join products p on ss.prod_id=p.ID   ";
                // bill_date is compared numerically with the yyyyMMdd values, so the range
                // includes both end days.
                query = query+" where s.bill_date between "+dateFrom+ " and " + dateTo+q2;
                query = query+ "  group by prod_id,prod_name";

                // The sum mode is set before the new cursor is attached, so bindView reads the
                // columns of the matching query.
                adapter.setSumMode(true);
            } else {
                // The detail query keeps sales_sub's own _id and adds BILL_NO and BILL_DATE, which
                // only the detail branch of bindView reads.
                query = "select  PROD_ID, PRICE, QTY ,ss.UOM,PRICE*QTY as  AMOUNT,_id ,BILL_NO,BILL_DATE,PROD_NAME from sales_sub ss inner join sales s on ss.sale_id= s._id inner join products p on ss.prod_id=p.ID ";
                query = query+" where s.bill_date between "+dateFrom+ " and " + dateTo+q2;
                adapter.setSumMode(false);
            }
            try {
                cursor = db.rawQuery(query, null);
            } catch (SQLException e) {
                Toast.makeText(ReportSaleItem.this, e.getMessage().toString(), Toast.LENGTH_LONG).show();
                return;
            }
            // changeCursor closes the previous cursor, so pressing Go again does not leave old
            // cursors open.
            adapter.changeCursor(cursor);
            listView.setAdapter(adapter);
            if (cursor.getCount()==0) {Toast.makeText(ReportSaleItem.this,"No data found",Toast.LENGTH_LONG).show();};
        }else {
            Toast.makeText(ReportSaleItem.this,"Please check given dates",Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onDestroy() {
        // Detaching the adapter closes its cursor before the database is closed.
        adapter.changeCursor(null);
        db.close();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The report actions do nothing yet
        switch(item.getItemId()){
            case R.id.action_PdfRep:
                query.isEmpty();
                break;
            case R.id.action_Print:
                query.isEmpty();
                break;
            case R.id.action_Share:
                query.isEmpty();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the one the product button uses when it starts SelectProduct.
        if ( requestCode == 1) { //SelectProduct
            if (resultCode== RESULT_OK) {
                prodId = data.getStringExtra("ProdID");
                prodName = data.getStringExtra("ProdName");
                textProdName.setText(prodName);

            } else {
                // Any result other than RESULT_OK, for example a back press in the picker, clears
                // the product filter.
                prodId = "";
                prodName = "";
                textProdName.setText("");
            }
        }
    }


    /**
     * Fills the three-line list layout from either query's cursor, and picks its layout through
     * the sumMode flag that loadReport sets.
     */
    private class SaleItemAdapter extends CursorAdapter {
        SmartLinkHelper util=new SmartLinkHelper();
        private Boolean sumMode=false;

        public void setSumMode(Boolean b) {
            sumMode=b;
        }
        private SaleItemAdapter(Context context, Cursor c) {
            super(context, c,0);
        }

        // The newView method is used to inflate a new view and return it,
        // you don't bind any data to the view at this point.
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return LayoutInflater.from(context).inflate(R.layout.lvlist_3line_amt, parent, false);

        }

        // The bindView method is used to bind all data to a given view
        // such as setting the text on a TextView.
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Find fields to populate in inflated template
            TextView etTransID = (TextView) view.findViewById(R.id.TransID);
            TextView etline1 = (TextView) view.findViewById(R.id.tvline1);
            TextView etline2 = (TextView) view.findViewById(R.id.tvline2);
            TextView etline3= (TextView) view.findViewById(R.id.tvline3);
            TextView tvAmount = (TextView) view.findViewById(R.id.tvAmount);
            // get amount and format it
            String amtString = cursor.getString(cursor.getColumnIndexOrThrow("AMOUNT"));
            if (sumMode) {
            String line2="Price:"  + util.formatAmountPadded(new BigDecimal(
                    cursor.getString(cursor.getColumnIndexOrThrow("PRICE")))
                    ,currencyName);
            line2=line2+" Qty  :"+ util.formatAmountPadded(new BigDecimal(
                    cursor.getString(cursor.getColumnIndexOrThrow("QTY")))
                    ,currencyName) + " " +
                    cursor.getString(cursor.getColumnIndexOrThrow("UOM"));
            etline2.setText(line2);
                etline3.setVisibility(View.GONE);
            }else {
            // BILL_DATE is read as a long, the same numeric yyyyMMdd form used in the query
            // filter, and passed to util.formatLongDate.
            Long DateVal = cursor.getLong(cursor.getColumnIndexOrThrow("BILL_DATE"));
            String line2 = util.formatLongDate(DateVal) + " #"
                    + cursor.getString(cursor.getColumnIndexOrThrow("BILL_NO"));

            String line3 = "Price:"  + util.formatAmountPadded(new BigDecimal(
                    cursor.getString(cursor.getColumnIndexOrThrow("PRICE")))
                    ,currencyName);
            line3=line3+" Qty:"+ util.formatAmountPadded(new BigDecimal(
                    cursor.getString(cursor.getColumnIndexOrThrow("QTY")))
                    ,currencyName)+ " "
                    +
                    cursor.getString(cursor.getColumnIndexOrThrow("UOM"));
            etline2.setText(line2);
            etline3.setText(line3);
            }

            tvAmount.setText(util.formatAmountPadded(new BigDecimal(amtString), currencyName));
            etline1.setText( cursor.getString(cursor.getColumnIndexOrThrow("PROD_NAME")));
            // The row id is written into a hidden view, so it stays with the row without being
            // shown.
            etTransID.setText(cursor.getString(cursor.getColumnIndexOrThrow("_id")));

            etTransID.setVisibility(View.GONE);
        }

    }



}
