/*
 * Builds, loads and edits a purchase return on screen: a header with return date, invoice number
 * and invoice date, and a list of returned product lines with a running total. Typing in the
 * search box queries the products table and shows matches in a list laid over the item list.
 * Results for request code 1 come back through onActivityResult, which adds, updates or removes a
 * CartItem and recalculates the total. A launching intent with extras loads an existing return
 * from PURCHASE_RET and PURCHASE_RET_sub, while a recreated screen restores ids, dates, lines and
 * the changed flag from its saved state. The items list is shared with its adapter, so each change
 * to it is followed by notifyDataSetChanged.
 */
package com.tornera.smartlink;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CursorAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class PurchReturn extends AppCompatActivity {
    EditText dateEdit, prodSearchEdit, invNoEdit, invDateEdit;
    private ListView searchList;
    private ListView itemsList;
    PurchaseItemsAdapter itemsAdapter;
    Cursor cursor;
    /**
     * Dates held as text; the pickers and the new-return default write them as yyyyMMdd, while
     * loadBill copies the stored column text as it is.
     */
    String purchDate, invoiceDate;
    SmartLinkDatabaseHelper dbHelper;
    SmartLinkHelper utils;
    /**
     * Set by edits to the invoice fields and by add or remove results; onBackPressed reads it to
     * decide whether to ask before discarding.
     */
    Boolean changed = false;
    /**
     * billId stays null for a new return; action comes from the intent or saved state, and any
     * value other than Edit or New makes the screen read-only.
     */
    String billId = null, action = "New";
    private ArrayList<CartItem> items;
    BigDecimal total = BigDecimal.ZERO;
    String billDate;
    TextView totalText;
    /**
     * The cursor field is still null when this initializer runs; onCreate builds a fresh adapter
     * bound to the activity.
     */
    ProductSearchAdapter searchAdapter = new ProductSearchAdapter(this, cursor);
    private String taxRateText;
    Boolean isRestricted = true;
    String currency = "";


    /**
     * Shows each CartItem as one row; it holds the same ArrayList object as the activity, so list
     * changes appear once notifyDataSetChanged is called.
     */
    private class PurchaseItemsAdapter extends BaseAdapter {
        Activity activity;
        private ArrayList<CartItem> lines;
        SmartLinkHelper utils = new SmartLinkHelper();

        private PurchaseItemsAdapter(Activity activity, ArrayList<CartItem> lines) {
            super();
            this.activity = activity;
            this.lines = lines;
        }

        @Override
        public int getCount() {

            return lines.size();
        }

        @Override
        public Object getItem(int position) {
            return lines.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Inflates a row only when no recycled view is passed in, and keeps the found TextViews in
         * a ViewHolder stored as the view tag so recycled rows skip findViewById.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            LayoutInflater inflater = activity.getLayoutInflater();
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.sale_item_row_card, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.slNoView = (TextView) convertView.findViewById(R.id.SlNo);
                viewHolder.nameView = (TextView) convertView.findViewById(R.id.pname);
                viewHolder.descView = (TextView) convertView.findViewById(R.id.Desc);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            CartItem item = lines.get(position);

            viewHolder.slNoView.setText(item.getSlNo().toString());

            // Builds "name (qty uom @ price)", with both amounts run through formatAmountPadded
            // using the outer currency and trimmed of their padding; the cost goes to the second
            // line.
            String dispTxt = item.getName().toString()
                    + " (" + utils.formatAmountPadded(item.getQty(), currency).toString().trim();
            dispTxt += " " + item.getUom().toString() + " @ " + utils.formatAmountPadded(item.getPrice(), currency).toString().trim() + ")";
            viewHolder.nameView.setText(dispTxt);
            viewHolder.descView.setText(utils.formatAmountPadded(item.getCost(), currency).toString().trim());
            return convertView;
        }

        private class ViewHolder {
            TextView slNoView;

            TextView nameView;
            TextView descView;
        }
    }

    /**
     * Binds rows of the product search query; CursorAdapter needs a column named _id, which is why
     * the search SQL selects id as _id.
     */
    private class ProductSearchAdapter extends CursorAdapter {

        public ProductSearchAdapter(Context context, Cursor c) {
            super(context, c, 0);
        }

        /**
         * Only the name and the code and price summary are shown; id, cost, price, unit and tax
         * rate are written into hidden TextViews of the row.
         */
        public void bindView(View view, Context context, Cursor cursor) {
            // Find fields to populate in inflated template
            TextView prodName = (TextView) view.findViewById(R.id.sprod_name);
            TextView spDescription = (TextView) view.findViewById(R.id.spDescription);

            TextView prodId = (TextView) view.findViewById(R.id.sprod_id);
            TextView prodCost = (TextView) view.findViewById(R.id.sprod_cost);
            TextView prodPrice = (TextView) view.findViewById(R.id.sprod_price);
            TextView prodPrate = (TextView) view.findViewById(R.id.sprod_prate);
            TextView unit = (TextView) view.findViewById(R.id.sprod_unit);
            TextView taxRate = (TextView) view.findViewById(R.id.tax_rate);

            // Extract properties from cursor
            String body = cursor.getString(cursor.getColumnIndexOrThrow("PROD_NAME"));
            // Names here are upper case while the query selects lower or mixed case; Android
            // cursors match column names without regard to case.
            String description = "Code:" + cursor.getString(cursor.getColumnIndexOrThrow("PROD_CODE"))
                    + "     Price :" + cursor.getString(cursor.getColumnIndexOrThrow("PRICEU1")) + " / " + cursor.getString(cursor.getColumnIndexOrThrow("UOM"));

            // Populate fields with extracted properties
            prodName.setText(body);
            spDescription.setText(description);
            prodId.setText(cursor.getString(cursor.getColumnIndexOrThrow("_id")));
            prodCost.setText(cursor.getString(cursor.getColumnIndexOrThrow("COST")));
            prodPrice.setText(cursor.getString(cursor.getColumnIndexOrThrow("PRICEU1")));
            unit.setText(cursor.getString(cursor.getColumnIndexOrThrow("UOM")));
            String trate = cursor.getString(cursor.getColumnIndexOrThrow("TAX_RATE"));
            // A product with no tax rate shows "0" so later numeric parsing of this text has a
            // value.
            if (trate == null || trate.isEmpty())
                trate = "0";
            taxRate.setText(trate);
            prodId.setVisibility(View.GONE);
            prodCost.setVisibility(View.GONE);
            unit.setVisibility(View.GONE);
            prodPrice.setVisibility(View.GONE);
            prodPrate.setVisibility(View.GONE);
            taxRate.setVisibility(View.GONE);

        }

        /**
         * Inflates the searchproduct layout; bindView then fills it for each cursor row.
         */
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return LayoutInflater.from(context).inflate(R.layout.searchproduct, parent, false);
        }


    }


    /**
     * Clears the lines, reads the header row for billId and then its lines ordered by SL_No.
     * Returns false when billId is empty or no header row exists, true once lines are loaded.
     * Product name and code are looked up per line through utils. The total is recalculated
     * without renumbering, so stored serial numbers are kept.
     */
    private Boolean loadBill() {
        clearItems();
        if (billId.isEmpty())
            return false;
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        String sql = "select * from PURCHASE_RET where _id=" + billId + ";";
        cursor = database.rawQuery(sql, null);
        if (cursor.moveToFirst()) {
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
            int col5 = cursor.getColumnIndex("BILL_DATE");
            Long ilong = cursor.getLong(col5);
            String invno = cursor.getString(cursor.getColumnIndex("BILL_NO"));
            invNoEdit.setText(invno);
            // BILL_DATE and PURCH_DATE are stored as numbers and shown through formatLongDate,
            // while the string fields take the same columns as text.
            invDateEdit.setText(utils.formatLongDate(cursor.getLong(cursor.getColumnIndex("BILL_DATE"))));
            invoiceDate = cursor.getString(cursor.getColumnIndex("BILL_DATE"));
            dateEdit.setText(utils.formatLongDate(cursor.getLong(cursor.getColumnIndex("PURCH_DATE"))));
            purchDate = cursor.getString(cursor.getColumnIndex("PURCH_DATE"));


        } else {
            cursor.close();
            database.close();
            return false;
        }
        cursor.close();
        // The lines query reuses the same open database; it is closed once at the end.
        sql = "select * from PURCHASE_RET_sub where PURCH_ID=" + billId + " order by SL_No;";
        cursor = database.rawQuery(sql, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                int slno = cursor.getInt(cursor.getColumnIndex("SL_No"));
                Integer prodID = cursor.getInt(cursor.getColumnIndex("PROD_ID"));
                String pname = utils.getProductName(prodID, dbHelper);
                String pcode = utils.getProductCode(prodID,dbHelper);
                // new BigDecimal throws if a column holds null or non-numeric text, which would
                // stop the load.
                BigDecimal pcost = new BigDecimal(cursor.getString(cursor.getColumnIndex("COST")));
                BigDecimal pprice = new BigDecimal(cursor.getString(cursor.getColumnIndex("PRICE")));
                BigDecimal qty = new BigDecimal(cursor.getString(cursor.getColumnIndex("QTY")));
                BigDecimal purrate = new BigDecimal(cursor.getString(cursor.getColumnIndex("RATE")));
                String uom = cursor.getString(cursor.getColumnIndex("UOM"));
                // A line with a null or empty tax rate is loaded with rate 0.
                taxRateText = cursor.getString(cursor.getColumnIndex("TAX_RATE"));
                if (taxRateText == null || taxRateText.equals("") || taxRateText.isEmpty()) {
                    taxRateText = "0";
                }
                CartItem item = new CartItem(slno, prodID, pcode, pname, purrate, pcost, pprice, qty, new BigDecimal(taxRateText), uom);
                items.add(item);
            }
        }
        cursor.close();
        recalcTotal(false);

        // Setting the invoice fields above fired their text watchers and set changed, so it is
        // reset here to mark the loaded return as unchanged.
        changed = false;
        if (database.isOpen())
            database.close();
        return true;
    }

    /**
     * Empties the shared line list, refreshes the list view and blanks both invoice fields before
     * a load.
     */
    private void clearItems() {
        items.clear();
        itemsAdapter.notifyDataSetChanged();
        changed = false;
        invDateEdit.setText("");
        invNoEdit.setText("");
    }

    public void recalcTotal(Boolean updSLNO) {
        int i;
        total = BigDecimal.ZERO;
        for (i = 0; i < items.size(); i++) {
            BigDecimal qty = items.get(i).getQty().multiply(items.get(i).getPrice());
            total = total.add(qty);
            if (updSLNO)
                items.get(i).setSlNo(i + 1);
        }
        totalText.setText((i) + " Item(s)" + utils.formatAmountPadded(total, currency).toString());
    }

    /**
     * Runs on every change to the search text and replaces the adapter cursor with the new result.
     * If the query throws, a toast shows the message and the adapter keeps its previous cursor.
     */
    public void searchProducts() {
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        String searchTxt = prodSearchEdit.getText().toString();
        String sql = "prod_code like ? or prod_name like ?";
        // The search text is passed as a bound argument wrapped in %, so "ab" becomes "%ab%" and
        // matches any code or name containing it.
        String likeArg = "%" + searchTxt + "%";
        try {

            if (searchTxt.isEmpty()) {
                // The condition 1=2 returns no rows, giving the adapter an empty cursor with the
                // right columns while the search list is hidden behind the items.
                sql = "select id as _id, prod_code,prod_name,cost,uom,PRICEU1,Tax_rate,barcode from products " +
                        " where 1=2 ";
                cursor = database.rawQuery(sql, null);
                searchList.setVisibility(View.INVISIBLE);
                itemsList.bringToFront();
            } else {
                // short search terms get a row limit
                sql = "select id as _id, prod_code,prod_name,cost,uom,PRICEU1,Tax_rate,barcode from products " +
                        " where " + sql +
                        " order by prod_name" + (searchTxt.length() < 3 ? " limit 33 " : "");
                // A term shorter than three characters, such as "ab", adds limit 33 to the query.
                cursor = database.rawQuery(sql, new String[]{likeArg, likeArg});
                searchList.setVisibility(View.VISIBLE);
                searchList.bringToFront();
            }
            // The "No items found" toast only appears for terms of three or more characters, so
            // short partial entries stay quiet.
            if (cursor.getCount() == 0 && searchTxt.length() > 2)
                Toast.makeText(this, "No items found", Toast.LENGTH_SHORT).show();

        } catch (Exception ex) {
            Toast.makeText(this, "Error In Search" + ex.getMessage(), Toast.LENGTH_LONG).show();

            return;
        }

        database.close();
        // changeCursor closes the cursor the adapter held before, so each new search releases the
        // previous result.
        searchAdapter.changeCursor(cursor);
        searchList.setAdapter(searchAdapter);

    }

    /**
     * Whatever the result, the search list is hidden and the items shown first. Only request code
     * 1 with RESULT_OK changes the lines; clearing the search text also runs searchProducts with
     * empty text.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        searchList.setVisibility(View.INVISIBLE);
        itemsList.setVisibility(View.VISIBLE);
        itemsList.bringToFront();
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {

                prodSearchEdit.setText("");
                changed = true;
                // A prodID containing "DEL" asks for removal of the line at ipos; any exception
                // from a bad index is swallowed, and the remaining lines are renumbered so serial
                // numbers stay consecutive.
                if (data.getStringExtra("prodID").contains("DEL")) {
                    try {
                        int ipos = data.getIntExtra("ipos", -1);
                        items.remove(ipos);
                    } catch (Exception ex) {

                    }
                    recalcTotal(true);
                    itemsAdapter.notifyDataSetChanged();
                    return;
                }
                // parseInt and new BigDecimal throw if any of these extras is missing or not
                // numeric.
                Integer prodid = Integer.parseInt(data.getStringExtra("prodID"));
                String pcode = data.getStringExtra("pcode");
                String pname = data.getStringExtra("pname");
                String uom = data.getStringExtra("unit");
                BigDecimal pcost = new BigDecimal(data.getStringExtra("cost"));
                BigDecimal price = new BigDecimal(data.getStringExtra("price"));
                BigDecimal qty = new BigDecimal(data.getStringExtra("qty"));
                BigDecimal prate = new BigDecimal(data.getStringExtra("rate"));
                BigDecimal taxrate = new BigDecimal(data.getStringExtra("tax_rate"));
                int ipos = data.getIntExtra("ipos", -1);
                // A negative ipos, the default when the extra is absent, appends a new line; with
                // three lines it gets serial number 4. Otherwise only price, qty and rate of the
                // existing line change.
                if (ipos < 0) {
                    int slnum = items.size() + 1;
                    CartItem item = new CartItem(slnum, prodid, pcode, pname, prate, pcost, price, qty, taxrate, uom);
                    items.add(item);
                } else {
                    items.get(ipos).setPrice(price);
                    items.get(ipos).setQty(qty);
                    items.get(ipos).setRate(prate);
                }
                recalcTotal(false);
                itemsAdapter.notifyDataSetChanged();


            }


        }
    }

    @Override
    protected void onDestroy() {
        // changeCursor(null) closes the last search cursor held by the adapter.
        searchAdapter.changeCursor(null);
        super.onDestroy();
    }

    /**
     * Keys written here are the ones onCreate reads back when savedInstanceState is not null; the
     * line list goes in as a Serializable ArrayList.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("BillID", billId);
        outState.putString("Action", action);
        outState.putString("PurchDate", purchDate);
        outState.putString("InvoiceDate", invoiceDate);
        outState.putSerializable("Items", items);
        outState.putBoolean("Changed", changed);
    }

    /**
     * An empty list or a View or Print screen closes at once; otherwise a confirmation dialog
     * appears only when changed is set.
     */
    @Override
    public void onBackPressed() {
        if (itemsList.getCount() == 0) {
            finish();
            return;
        }
        if (action.contains("View") || action.contains("Print")) {
            finish();
            return;
        }
        if (changed) {
            new AlertDialog.Builder(PurchReturn.this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle("Discard Changes ?")
                    .setMessage("Are you sure to close this screen ?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            finish();
                        }
                    })
                    .setNegativeButton("No", null)
                    .show();
        } else {
            finish();
        }


    }

    /**
     * Order matters: views and adapters are set up and text watchers attached before a bill is
     * loaded, so loadBill can fill the fields and then clear the changed flag they set.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Rebuilt here with the activity as context, replacing the adapter made at field
        // initialization.
        searchAdapter = new ProductSearchAdapter(PurchReturn.this, cursor);

        setContentView(R.layout.activity_purch_return);
        Toolbar mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        utils = new SmartLinkHelper();
        // The database file name comes from getFinYearDbName, so each name it returns gives a
        // separate database.
        dbHelper = new SmartLinkDatabaseHelper(this, utils.getFinYearDbName(this));

        // The currency name is read from settings and later passed to every formatAmountPadded
        // call.
        currency = dbHelper.getOrCreateSetting("currency_name", "", "Currency  short Name", "String", 502, 0);

        // isRestricted is true only when getLoginDay returns 0.
        isRestricted = utils.getLoginDay(this) == 0;
        billDate = null;

        dateEdit = (EditText) findViewById(R.id.editTextDate);
        prodSearchEdit = (EditText) findViewById(R.id.EditTextProdSaleSearch);
        searchList = (ListView) findViewById(R.id.ListViewProdSale);
        invNoEdit = (EditText) findViewById(R.id.editTextInvNo);
        invDateEdit = (EditText) findViewById(R.id.editTextInvDate);
        searchList.setVisibility(View.INVISIBLE);
        itemsList = (ListView) findViewById(R.id.ListViewSaleItems);
        totalText = (TextView) findViewById(R.id.tvTotalBill);
        items = new ArrayList<>();
        itemsAdapter = new PurchaseItemsAdapter(this, items);
        itemsList.setAdapter(itemsAdapter);
        // Every keystroke triggers a new products query through searchProducts.
        prodSearchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                searchProducts();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // TYPE_NULL keeps the soft keyboard from opening, so the date can only be set through the
        // picker.
        dateEdit.setInputType(InputType.TYPE_NULL);
        dateEdit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The picker always opens at today's date, not at the date already in the field.
                final Calendar c = Calendar.getInstance();
                int mYear = c.get(Calendar.YEAR);  // current year
                int mMonth = c.get(Calendar.MONTH);  // current month
                int mDay = c.get(Calendar.DAY_OF_MONTH);  // current day

                // date picker dialog
                DatePickerDialog datePickerDialog = new DatePickerDialog(PurchReturn.this,
                        // set DatePickerDialog to point to today's date when it loads up
                        new DatePickerDialog.OnDateSetListener() {

                            @Override
                            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                                // set day of month , month and year value in the edit text
                                DecimalFormat formatter = new DecimalFormat("00");
                                String dyear = "" + year;
                                String dday = "" + formatter.format((dayOfMonth));
                                // DatePicker months are zero-based, hence the +1; the "00" pattern
                                // pads so month index 0 becomes "01" and day 7 becomes "07", and
                                // the year is padded to four digits.
                                String dmonth = "" + formatter.format((month + 1));
                                formatter = new DecimalFormat("0000");
                                dyear = "" + formatter.format(year);
                                // purchDate is kept as yyyyMMdd while the field shows dd-MM-yyyy.
                                purchDate = dyear + dmonth + dday;

                                dateEdit.setText((dday) + "-" + (dmonth) + "-" + dyear);

                            }
                        }, mYear, mMonth, mDay);
                datePickerDialog.setTitle("Select date");
                datePickerDialog.show();

            }
        });
        invDateEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Fires on programmatic setText as well as on typing, so loading or defaulting the
                // field also sets changed.
                changed = true;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        invNoEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Same as the invoice date watcher: any text change, typed or set by code, marks
                // the return as changed.
                changed = true;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        Intent in = getIntent();
        Bundle b = in.getExtras();
        // Loading and default dates happen only on first creation. A recreated screen, after a
        // rotation for example, gets back the return and its unsaved lines from its saved state.
        if (savedInstanceState == null) {
            if (b == null) {
                billId = null;
                action = "New";
                // A new return defaults both the return date and the invoice date to today, and
                // invoiceDate takes the same yyyyMMdd text as purchDate.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                purchDate = sdf.format(new Date());
                SimpleDateFormat sdf2 = new SimpleDateFormat("dd-MM-yyyy");

                dateEdit.setText(sdf2.format(new Date()));
                invDateEdit.setText(sdf2.format(new Date()));
                invoiceDate = purchDate;
            } else {
                // BillID and Action come from the launching extras, and loadBill then fills the
                // header fields and lines from the database.
                billId = b.getString("BillID");
                action = b.getString("Action");
                loadBill();

            }
        } else {
            billId = savedInstanceState.getString("BillID");
            action = savedInstanceState.getString("Action");
            purchDate = savedInstanceState.getString("PurchDate");
            invoiceDate = savedInstanceState.getString("InvoiceDate");
            // Restored lines keep the serial numbers they had when saved; recalcTotal only
            // refreshes the total label.
            items.addAll((ArrayList<CartItem>) savedInstanceState.getSerializable("Items"));
            recalcTotal(false);
            changed = savedInstanceState.getBoolean("Changed");
        }
        // The title combines the action with the screen name, for example "Edit Purchase Return".
        mToolbar.setTitle(action + " Purchase Return");
        setSupportActionBar(mToolbar);
        // Any action other than Edit or New, such as View or Print, disables every input so the
        // lines cannot be changed.
        if (!(action.equals("Edit") || action.equals("New"))) {
            dateEdit.setEnabled(false);
            invDateEdit.setEnabled(false);
            invNoEdit.setEnabled(false);
            prodSearchEdit.setEnabled(false);
        }

        // As with the return date, the keyboard is suppressed and the date is chosen in a picker.
        invDateEdit.setInputType(InputType.TYPE_NULL);
        invDateEdit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                final Calendar c = Calendar.getInstance();
                int mYear = c.get(Calendar.YEAR);  // current year
                int mMonth = c.get(Calendar.MONTH);  // current month
                int mDay = c.get(Calendar.DAY_OF_MONTH);  // current day

                // date picker dialog
                DatePickerDialog datePickerDialog = new DatePickerDialog(PurchReturn.this,
                        // set DatePickerDialog to point to today's date when it loads up
                        new DatePickerDialog.OnDateSetListener() {

                            @Override
                            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                                // set day of month , month and year value in the edit text
                                DecimalFormat formatter = new DecimalFormat("00");
                                String dyear = "" + year;
                                String dday = "" + formatter.format((dayOfMonth));
                                String dmonth = "" + formatter.format((month + 1));
                                formatter = new DecimalFormat("0000");
                                dyear = "" + formatter.format(year);
                                // invoiceDate is stored as yyyyMMdd, the same format as purchDate,
                                // while the field shows dd-MM-yyyy.
                                invoiceDate = dyear + dmonth + dday;

                                invDateEdit.setText((dday) + "-" + (dmonth) + "-" + dyear);

                            }
                        }, mYear, mMonth, mDay);
                datePickerDialog.setTitle("Select Inv date");
                datePickerDialog.show();

            }
        });

    }


}
