/*
 * Runs a purchase-bill screen that starts an empty bill, copies the lines of a purchase order not
 * yet exported, or shows a stored bill with its lines, all read from SQLite through the database
 * helper. The lines live in one list shared by the activity and its list adapter, so each change
 * to that list is followed by refreshTotals and notifyDataSetChanged. Typing in the search box
 * runs a LIKE query over products and shows the matches in a second list laid over the lines list.
 * Line additions, edits and deletions come back through onActivityResult. A dirty flag, set by
 * text watchers and line changes, decides whether Back asks before closing, and the bill id,
 * action, date keys, lines and flag are kept across recreation through the saved state.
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class PurchaseBill extends AppCompatActivity {


    /**
     * Date inputs show dd-MM-yyyy text, while the matching yyyyMMdd values are kept separately in
     * the date key fields.
     */
    EditText purchaseDateInput, productSearchInput;
    EditText invoiceDateInput, invoiceNoInput;
    TextView totalView;
    /**
     * Bill lines in display order. The same list instance is handed to itemsAdapter, so changes
     * made here show up after notifyDataSetChanged.
     */
    private ArrayList<CartItem> items;
    private ListView searchResultsList;
    private ListView itemsList;
    /**
     * Shared by the bill and order loaders and by searchProducts; after a search it is the cursor
     * the search adapter is showing.
     */
    Cursor cursor;
    /**
     * True once the form differs from what was loaded; onBackPressed uses it to decide whether to
     * ask before closing.
     */
    Boolean dirty =false;
    /**
     * Stays null for a new bill or one built from an order; it is set from the BillID extra when a
     * stored bill is opened.
     */
    String billId = null;
    /**
     * Read from the Action extra. Anything other than New or Edit disables the inputs, and an
     * action containing View or Print lets Back close at once.
     */
    String action ="New";
    BigDecimal total = BigDecimal.ZERO ;
    /**
     * Built here with a still-null cursor and built again in onCreate; searchProducts later swaps
     * in each query cursor.
     */
    ProductSearchAdapter searchAdapter = new ProductSearchAdapter(this, cursor);
    PurchaseItemsAdapter itemsAdapter;
    String orderId;
    String supplierId;
    String supplierName;
    String supplierPhone;
    String supplierArea;
    String taxRate;
    /**
     * Date keys are yyyyMMdd strings when set from a picker or from today's date; when a bill is
     * loaded they take the stored column value read as text.
     */
    String invoiceDateKey;
    String purchaseDateKey;
    /**
     * Set in onCreate to true when the helper's login day is zero.
     */
    Boolean isRestricted =  true;
    /**
     * Passed to every formatAmount call; read from the currency_name setting with an empty
     * default.
     */
    String currencyName="";
    SmartLinkHelper util;

    SmartLinkDatabaseHelper dbHelper;


    /**
     * Fills the form from the PURCHASE row whose _id is billId and from its PURCHASE_sub lines in
     * SL_No order, returning false when the id is empty or no header row exists. Product code and
     * name are looked up per line through the helper, and a null or empty TAX_RATE becomes "0"
     * before conversion. The invoice-number and invoice-date setText calls fire the text watchers,
     * which is why dirty is set back to false only after the totals are rebuilt.
     */
    private Boolean loadBill() {

        // Clearing first means a failed load leaves an empty form rather than lines left from
        // before.
        clearForm();
        if (billId.isEmpty()) {
            return false;
        }
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        cursor = db.rawQuery("select * from PURCHASE where _id=?;", new String[]{this.billId});

        if (cursor.moveToFirst()) {
        } else {
            cursor.close();
            db.close();
            return false;
        }

        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy" ,Locale.ENGLISH);

        int t = cursor.getColumnIndex("BILL_DATE");
        Long date = cursor.getLong(t);

        t = cursor.getColumnIndex("BILL_NO");
        String invNO = cursor.getString(t);
        this.invoiceNoInput.setText(invNO);
        // BILL_DATE and PURCH_DATE hold numbers turned into display text by formatLongDate, while
        // the key fields get the same columns read as strings.
        this.invoiceDateInput.setText(util.formatLongDate(cursor.getLong(cursor.getColumnIndex("BILL_DATE"))));
        this.invoiceDateKey=cursor.getString(cursor.getColumnIndex("BILL_DATE"));

        this.purchaseDateInput.setText(util.formatLongDate(cursor.getLong(cursor.getColumnIndex("PURCH_DATE"))));
        this.purchaseDateKey=cursor.getString(cursor.getColumnIndex("PURCH_DATE"));

        cursor.close();
        // Lines are keyed by PURCH_ID, the bill's own _id; ordering by SL_No keeps the list in its
        // stored serial order.
        cursor = db.rawQuery("select * from PURCHASE_sub where PURCH_ID=? order by SL_No;", new String[]{this.billId});
        if (cursor != null) {
            while (cursor.moveToNext()) {
                int slNo = cursor.getInt(cursor.getColumnIndex("SL_No"));
                Integer prodId = cursor.getInt(cursor.getColumnIndex("PROD_ID"));

                String pcode = util.getProductCode(prodId, dbHelper);
                String pname = util.getProductName(prodId, dbHelper);
                BigDecimal cost = util.toBigDecimal(cursor.getString(cursor.getColumnIndex("COST")));
                BigDecimal price = util.toBigDecimal(cursor.getString(cursor.getColumnIndex("PRICE")));
                BigDecimal prate = util.toBigDecimal(cursor.getString(cursor.getColumnIndex("RATE")));
                BigDecimal qty = util.toBigDecimal(cursor.getString(cursor.getColumnIndex("QTY")));
                String unit = cursor.getString(cursor.getColumnIndex("UOM"));
                taxRate = cursor.getString(cursor.getColumnIndex("TAX_RATE"));
                if (taxRate == null) taxRate = "0";
                if (taxRate.equals("")) taxRate = "0";
                if (taxRate.isEmpty()) taxRate = "0";
                // Constructor order is serial, product id, code, name, rate, cost, price, qty, tax
                // rate, unit; onActivityResult builds new lines in the same order.
                CartItem itm = new CartItem(slNo, prodId, pcode, pname, prate, cost, price, qty, util.toBigDecimal(taxRate), unit);
                items.add(itm);
            }
        }
        cursor.close();

        // false keeps the serial numbers read from the table instead of renumbering them.
        refreshTotals(false);
        this.dirty = false;
        if (db.isOpen()) db.close();

        return true;
    }

    /**
     * Copies a purchase order from PORDER and PORDER_sub into the form as the start of a new bill,
     * returning false when orderId is empty or the order row is missing. Supplier id, name, phone
     * and area come from the order header, and lines are read the same way loadBill reads bill
     * lines.
     */
    private Boolean loadOrder() {

        clearForm();
        if (orderId.isEmpty()) {
            return false;
        }
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        cursor = db.rawQuery("select * from PORDER where _id=?;", new String[]{this.orderId});

        if (cursor.moveToFirst()) {
        } else {
            cursor.close();
            db.close();
            return false;
        }
        // An EXP_DOC_ID that is non-null, non-empty and not "0" marks an order already turned into
        // a bill; then the screen closes with a toast instead of loading it. Null, "" and "0" all
        // pass through.
        String expId=cursor.getString(cursor.getColumnIndex("EXP_DOC_ID"));
        if(expId!=null) {
            if (!expId.isEmpty()) {
                if (!expId.equals("0")) {

                    cursor.close();
                    db.close();
                    Toast.makeText(getApplicationContext(), "Already Exported to Bill", Toast.LENGTH_LONG).show();
                    this.finish();
                    return false;
                }

            }
        }

        this.supplierId = cursor.getString(cursor.getColumnIndex("SUPP_ID"));
        this.supplierName = cursor.getString(cursor.getColumnIndex("SUPP_NAME"));
        this.supplierPhone = cursor.getString(cursor.getColumnIndex("SUPP_PHONE"));
        this.supplierArea = cursor.getString(cursor.getColumnIndex("SUPP_AREA"));

        cursor.close();
        cursor = db.rawQuery("select * from PORDER_sub where PURCH_ID=? order by SL_No;", new String[]{this.orderId});
        if (cursor != null) {
            while (cursor.moveToNext()) {
                int slNo = cursor.getInt(cursor.getColumnIndex("SL_No"));
                Integer prodId = cursor.getInt(cursor.getColumnIndex("PROD_ID"));

                String pcode = util.getProductCode(prodId, dbHelper);
                String pname = util.getProductName(prodId, dbHelper);
                BigDecimal cost = util.toBigDecimal(cursor.getString(cursor.getColumnIndex("COST")));
                BigDecimal price = util.toBigDecimal(cursor.getString(cursor.getColumnIndex("PRICE")));
                BigDecimal prate = util.toBigDecimal(cursor.getString(cursor.getColumnIndex("RATE")));
                BigDecimal qty = util.toBigDecimal(cursor.getString(cursor.getColumnIndex("QTY")));
                String unit = cursor.getString(cursor.getColumnIndex("UOM"));
                taxRate = cursor.getString(cursor.getColumnIndex("TAX_RATE"));
                if (taxRate == null) taxRate = "0";
                if (taxRate.equals("")) taxRate = "0";
                if (taxRate.isEmpty()) taxRate = "0";
                CartItem itm = new CartItem(slNo, prodId, pcode, pname, prate, cost, price, qty, util.toBigDecimal(taxRate), unit);
                items.add(itm);
            }
        }
        cursor.close();
        refreshTotals(false);
        // The copied lines are not stored as a bill yet, so the form starts dirty and Back asks
        // before discarding them.
        this.dirty = true;
        if (db.isOpen()) db.close();

        return true;
    }

    /**
     * Empties the shared line list and blanks the invoice fields. dirty is reset before the
     * setText calls, so the invoice text watchers set it again; callers that need it false reset
     * it afterwards, as loadBill does.
     */
    private void clearForm() {
        items.clear();
        itemsAdapter.notifyDataSetChanged();
        dirty = false;
        invoiceDateInput.setText("");
        invoiceNoInput.setText("");

    }

    public void refreshTotals(Boolean isEdit) {
        total = BigDecimal.ZERO;

        BigDecimal rowTotal;
        int i;
        for(i = 0; i < items.size(); i++) {
            rowTotal=items.get(i).getQty().multiply(items.get(i).getRate());
            total = total.add(rowTotal);
            if(isEdit) items.get(i).setSlNo(i +1);
        }
        // i equals items.size() after the loop, so an empty list shows 0 Item(s) with a zero
        // total.
        totalView.setText(i+ " Item(s)" +util.formatAmount(total, currencyName).toString());
    }

    /**
     * Runs whenever the search text changes. The term is matched anywhere in product code or name,
     * results come in name order, and the term is bound as query arguments rather than joined into
     * the SQL text. Terms of one or two characters are capped at 33 rows; an empty term runs a
     * query that matches no row, giving the adapter an empty cursor with the right columns and
     * hiding the results behind the lines list.
     */
    public void searchProducts() {
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        String term = this.productSearchInput.getText().toString();
        String sSql;
        // Column list shared by both queries so the empty and the real cursor have the same
        // columns for bindView; id is renamed _id because CursorAdapter needs that column.
        String fields=" prod_code,prod_name,cost,uom,PRICEU1,Tax_rate,barcode ";

        String whereCls = "prod_code like ? or prod_name like ? order by prod_name";
        String[] whereArgs = new String[]{"%" + term + "%", "%" + term + "%"};
        try {
            if (term.isEmpty()) {

                sSql = "select id as _id,"+ fields +"from products "+" where 1=2 ";
                this.cursor = db.rawQuery(sSql, null);
                searchResultsList.setVisibility(View.INVISIBLE);
                itemsList.bringToFront();

            } else {
                if (term.length() < 3) {
                    // Appended after the order by clause, so for a term like "ab" only the first
                    // 33 names in alphabetical order are shown.
                    whereCls += " limit 33 ";
                }

                sSql = "select id as _id,"+fields+"from products  where " + whereCls;
                this.cursor = db.rawQuery(sSql, whereArgs);
                searchResultsList.setVisibility(View.VISIBLE);
                searchResultsList.bringToFront();
            }

            // No toast for terms of two characters or fewer, which includes the empty term whose
            // query returns zero rows.
            if (cursor.getCount() == 0 && term.length() > 2) {
                Toast.makeText(this, "No items found" , Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
            // On a query error the message is shown and the method returns before the adapter gets
            // a new cursor, so the previous results stay in place.
            Toast.makeText(this, "Error In Search"+ ex.getMessage(), Toast.LENGTH_LONG).show();
            return;
        }
        db.close();
        // changeCursor closes the cursor the adapter held before, so each search releases the
        // previous result set.
        searchAdapter.changeCursor(this.cursor);


        searchResultsList.setAdapter(searchAdapter);

    }

    /**
     * Binds each product row from the search cursor into the searchproduct layout; id, cost,
     * price, unit and tax rate are written into hidden text views so the row view itself carries
     * those values.
     */
    private class ProductSearchAdapter extends CursorAdapter {
        public ProductSearchAdapter(Context context, Cursor cursor) {
            super(context, cursor, 0);
        }

        // The newView method is used to inflate a new view and return it,
        // you don't bind any data to the view at this point.
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return LayoutInflater.from(context).inflate(R.layout.searchproduct, parent, false);
        }

        // The bindView method is used to bind all data to a given view
        // such as setting the text on a TextView.
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Find fields to populate in inflated template
            String mybody ;
            TextView tvBody = (TextView) view.findViewById(R.id.sprod_name);
            TextView tvbody2 = view.findViewById(R.id.spDescription);
            TextView tvId= view.findViewById(R.id.sprod_id);
            TextView tvCost= view.findViewById(R.id.sprod_cost);
            TextView tvPrice= view.findViewById(R.id.sprod_price);
            TextView tvrate= view.findViewById(R.id.sprod_prate);
            TextView tvunit= view.findViewById(R.id.sprod_unit);
            TextView tvTaxRate=view.findViewById(R.id.tax_rate);
            // Extract properties from cursor
            String body = cursor.getString(cursor.getColumnIndexOrThrow("PROD_NAME"));
            // The visible detail line joins code, PRICEU1 and unit: code P1, price 20 and unit kg
            // give "Code:P1     Price :20 / kg".
            mybody=  "Code:"+cursor.getString(cursor.getColumnIndexOrThrow("PROD_CODE"));
            mybody=mybody+"     Price :"+cursor.getString(cursor.getColumnIndexOrThrow("PRICEU1"));
            mybody=mybody+" / "+cursor.getString(cursor.getColumnIndexOrThrow("UOM"));

            // Populate fields with extracted properties
            tvBody.setText(body);
            tvbody2.setText(mybody);
            tvId.setText(cursor.getString(cursor.getColumnIndexOrThrow("_id")));
            tvCost.setText(cursor.getString(cursor.getColumnIndexOrThrow("COST")));
            tvPrice.setText(cursor.getString(cursor.getColumnIndexOrThrow("PRICEU1")));
            tvunit.setText(cursor.getString(cursor.getColumnIndexOrThrow("UOM")));
            // A null or empty TAX_RATE is written as "0", so the hidden tax view never holds an
            // empty or null text.
            String s = cursor.getString(cursor.getColumnIndexOrThrow("TAX_RATE"));
            s=s==null||s.isEmpty()?"0":s;
            tvTaxRate.setText(s);
            // These views only carry data; hiding them leaves the name and detail line as the
            // visible content.
            tvId.setVisibility(View.GONE);
            tvCost.setVisibility(View.GONE);
            tvunit.setVisibility(View.GONE);
            tvPrice.setVisibility(View.GONE);
            tvrate.setVisibility(View.GONE);
            tvTaxRate.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        searchResultsList.setVisibility(View.INVISIBLE);
        itemsList.setVisibility(View.VISIBLE);
        itemsList.bringToFront();
        if(requestCode == 1) {
            if(resultCode == RESULT_OK){
                // Clearing the search text also runs searchProducts with an empty term, which
                // empties and hides the results.
                productSearchInput.setText("");
                dirty=true;
                if (data.getStringExtra("prodID").contains("DEL")) {
                    try {
                        // An ipos outside the list, including the default -1, makes remove throw;
                        // the catch leaves the list unchanged and the totals are still refreshed.
                        items.remove(data.getIntExtra("ipos", -1));
                    } catch (Exception ex) {
                    }
                    refreshTotals(true);
                    itemsAdapter.notifyDataSetChanged();

                    return;

                }

                // Reached only for values without DEL, which are parsed as an integer product id;
                // a non-numeric value throws NumberFormatException here.
                Integer prodID = Integer.parseInt(data.getStringExtra("prodID"));
                String pcode = data.getStringExtra("pcode");
                String pname = data.getStringExtra("pname");
                String unit = data.getStringExtra("unit");
                BigDecimal cost = util.toBigDecimal(data.getStringExtra("cost"));
                BigDecimal price = util.toBigDecimal(data.getStringExtra("price"));
                BigDecimal qty =util.toBigDecimal( data.getStringExtra("qty"));
                BigDecimal rate = util.toBigDecimal(data.getStringExtra("rate"));
                BigDecimal tax_rate=util.toBigDecimal(data.getStringExtra("tax_rate"));
                int ipos = data.getIntExtra("ipos", -1);
                if (ipos < 0) {
                    // Serial is the list size plus one, so three existing lines give serial 4,
                    // matching the 1..n numbering refreshTotals keeps.
                    int sl = items.size();
                    CartItem itmpos = new CartItem(sl + 1, prodID, pcode, pname, rate, cost, price, qty, tax_rate, unit);
                    items.add(itmpos);

                } else {
                    items.get(ipos).setPrice(price);
                    items.get(ipos).setQty(qty);
                    items.get(ipos).setRate(rate);
                }
                refreshTotals(false);

                itemsAdapter.notifyDataSetChanged();

            }
        }
    }

    /**
     * Shows the shared line list in the sale_item_row_card layout; it keeps the reference it is
     * given, so it reflects the activity's current items once notifyDataSetChanged is called.
     */
    private class PurchaseItemsAdapter extends BaseAdapter {
        private Activity activity;
        private ArrayList<CartItem> items;

        /**
         * A separate helper instance used here only for formatting amounts; currencyName is read
         * from the enclosing activity.
         */
        SmartLinkHelper util = new SmartLinkHelper();


        private PurchaseItemsAdapter(Activity a, ArrayList<CartItem> items) {
            activity = a;
            this.items = items;


        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return this.items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Position doubles as the id, so ids shift when lines are removed.
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            View rowView = view;
            LayoutInflater inflater = activity.getLayoutInflater();
            ItemViewHolder holder;


            // Recycled rows reuse the holder stored in their tag, so findViewById runs only when a
            // row is first inflated.
            if (rowView == null) {
                rowView = inflater.inflate(R.layout.sale_item_row_card, viewGroup, false);
                holder = new ItemViewHolder();
                holder.slNoView = (TextView) rowView.findViewById(R.id.SlNo);
                holder.nameView = (TextView) rowView.findViewById(R.id.pname);
                holder.descriptionView = (TextView) rowView.findViewById(R.id.Desc);
                rowView.setTag(holder);
            } else {
                holder = (ItemViewHolder) rowView.getTag();

            }

            CartItem item = this.items.get(position);
            String pname1;

            holder.slNoView.setText(item.getSlNo().toString());
            // The name line is the name, then in brackets the formatted qty, the unit, "@" and the
            // formatted rate, each amount trimmed of surrounding spaces; the third view shows
            // getAmount formatted the same way.
            pname1=  item.getName().toString();
            pname1=pname1+ " (" +util.formatAmount(item.getQty(),currencyName).toString().trim();
            pname1=pname1+" "+ item.getUnit().toString();
            pname1=pname1 + " @ "+ util.formatAmount(item.getRate(),currencyName).toString().trim()+ ")";
            holder.nameView.setText(pname1);
            holder.descriptionView.setText(util.formatAmount(item.getAmount(),currencyName).toString().trim());
            return rowView;
        }

        private class ItemViewHolder {
            TextView slNoView;
            TextView nameView;
            TextView descriptionView;
        }
    }

    @Override
    public void onBackPressed() {
        if (itemsList.getCount() == 0) {
            this.finish();
            return;
        }

        // contains, not equals, so any action text that includes View or Print skips the prompt.
        if (this.action.contains("View") || this.action.contains("Print")) {
            this.finish();
            return;
        }
        if (dirty) {
            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle("Discard Changes ?")
                    .setMessage("Are you sure to close this screen ?")
                    // Set up the buttons
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            PurchaseBill.this.finish();

                        }
                    })
                    .setNegativeButton("No", null)

                    .show();

        } else {
            this.finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        searchAdapter = new ProductSearchAdapter(this, cursor);
        setContentView(R.layout.activity_purchase_bill);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);


        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        util = new SmartLinkHelper();

        // The database helper is opened on the name getFinYearDbName returns for this context, so
        // all queries on this screen go to that database.
        dbHelper = new SmartLinkDatabaseHelper(this, util.getFinYearDbName(this));


        // currency_name is read through getOrCreateSetting with an empty default value and then
        // passed to every formatAmount call.
        currencyName = dbHelper.getOrCreateSetting("currency_name", "", "Currency  short Name", "String", 502, 0);

        isRestricted = util.getLoginDay(this) == 0;

        orderId = null;

        purchaseDateInput = (EditText) findViewById(R.id.editTextDate);
        productSearchInput = (EditText) findViewById(R.id.EditTextProdSaleSearch);
        searchResultsList = (ListView) findViewById(R.id.ListViewProdSale);
        invoiceNoInput=(EditText) findViewById(R.id.editTextInvNo);
        invoiceDateInput=(EditText) findViewById(R.id.editTextInvDate);

        // Search results start hidden; searchProducts and onActivityResult switch them against the
        // lines list.
        searchResultsList.setVisibility(View.INVISIBLE);

        itemsList = (ListView) findViewById(R.id.ListViewSaleItems);
        totalView = (TextView) findViewById(R.id.tvTotalBill);
        items = new ArrayList<>();
        itemsAdapter = new PurchaseItemsAdapter(this, items);
        itemsList.setAdapter(itemsAdapter);

        // Each change in the search box, including clearing it in onActivityResult, reruns the
        // query.
        productSearchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                searchProducts();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });


        // TYPE_NULL keeps the soft keyboard away, so the date is set through the picker that the
        // click opens.
        purchaseDateInput.setInputType(InputType.TYPE_NULL);
        purchaseDateInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // calender class's instance and get current date , month and year from calender
                final Calendar c = Calendar.getInstance();
                int mYear = c.get(Calendar.YEAR); // current year
                int mMonth = c.get(Calendar.MONTH); // current month
                int mDay = c.get(Calendar.DAY_OF_MONTH); // current day
                // date picker dialog
                DatePickerDialog datePickerDialog = new DatePickerDialog(PurchaseBill.this,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year,int month, int dayOfMonth) {
                                // DatePicker months are zero-based, hence month+1; with day 5 and
                                // month index 2 the pieces become "05" and "03", the key is year,
                                // month, day run together, and the field shows day-month-year with
                                // dashes.
                                java.text.DecimalFormat df = new java.text.DecimalFormat("00");
                                String d = df.format (dayOfMonth);
                                String m = df.format (month+1);
                                df = new java.text.DecimalFormat("0000");
                                String y = df.format (year);
                                PurchaseBill.this.purchaseDateKey=y+m+d;

                                // set day of month , month and year value in the edit text
                                purchaseDateInput.setText(d + "-"
                                        + m + "-" + y);

                            }
                        }, mYear, mMonth, mDay);
                datePickerDialog.setTitle("Select date");
                datePickerDialog.show();
            }
        });


        // Any change to the invoice date or number text, including programmatic setText, marks the
        // form dirty.
        invoiceDateInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
              PurchaseBill.this.dirty = true;

            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });


        invoiceNoInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
              PurchaseBill.this.dirty = true;

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        Bundle extras = getIntent().getExtras();
        // Loading happens only on a fresh start. A recreated screen, after a rotation for example,
        // gets back the bill and its unsaved lines from its saved state.
        if (savedInstanceState == null) {
            if (extras == null) {
                this.billId = null;
                this.action = "New";
                // A new bill gets today's date as key and displayed text for the purchase date,
                // and the same values for the invoice date.
                this.purchaseDateKey=new SimpleDateFormat("yyyyMMdd").format(new Date());
                SimpleDateFormat sd=new SimpleDateFormat("dd-MM-yyyy");
                purchaseDateInput.setText(sd.format(new Date()));
                invoiceDateInput.setText(sd.format(new Date()));
                this.invoiceDateKey=this.purchaseDateKey ;

            } else {

                // A PoID extra takes precedence over BillID, so an order copy is handled as a new
                // bill with no billId.
                if (extras.getString("PoID") != null) {

                    this.billId = null;
                    this.action = "New";
                    this.purchaseDateKey=new SimpleDateFormat("yyyyMMdd").format(new Date());
                    SimpleDateFormat sd=new SimpleDateFormat("dd-MM-yyyy");
                    purchaseDateInput.setText(sd.format(new Date()));
                    invoiceDateInput.setText(sd.format(new Date()));
                    this.orderId = extras.getString("PoID");

                    this.loadOrder();

                } else {
                    this.billId = extras.getString("BillID");
                    this.action = extras.getString("Action");
                    // load an existing purchase bill
                    this.loadBill();

                }
            }
        } else {
            this.billId = savedInstanceState.getString("BillID");
            this.action = savedInstanceState.getString("Action");
            this.purchaseDateKey = savedInstanceState.getString("PurchDate");
            this.invoiceDateKey = savedInstanceState.getString("InvoiceDate");
            // addAll into the existing list keeps the adapter's reference to that same list valid.
            this.items.addAll((ArrayList<CartItem>) savedInstanceState.getSerializable("Items"));
            this.refreshTotals(false);
            this.dirty = savedInstanceState.getBoolean("Dirty");
        }

        // The title combines the action with "Purchase Bill", for example "Edit Purchase Bill".
        toolbar.setTitle(this.action + " Purchase Bill");
        setSupportActionBar(toolbar);

        // Only New and Edit leave the inputs editable; View, Print or any other action disables
        // dates, invoice number and search.
        if (!this.action.equals("Edit") && !this.action.equals("New")) {
            this.purchaseDateInput.setEnabled(false);
            this.invoiceDateInput.setEnabled(false);
            this.invoiceNoInput.setEnabled(false);
            this.productSearchInput.setEnabled(false);


        }


        // Same picker scheme as the purchase date, but it writes invoiceDateKey and the invoice
        // date field; because that field's watcher is attached, picking a date also marks the form
        // dirty.
        invoiceDateInput.setInputType(InputType.TYPE_NULL);
        invoiceDateInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // calender class's instance and get current date , month and year from calender
                final Calendar c = Calendar.getInstance();
                int mYear = c.get(Calendar.YEAR); // current year
                int mMonth = c.get(Calendar.MONTH); // current month
                int mDay = c.get(Calendar.DAY_OF_MONTH); // current day
                // date picker dialog
                DatePickerDialog datePickerDialog = new DatePickerDialog(PurchaseBill.this,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year,int month, int dayOfMonth) {
                                java.text.DecimalFormat df = new java.text.DecimalFormat("00");
                                String d = df.format (dayOfMonth);
                                String m = df.format (month+1);
                                df = new java.text.DecimalFormat("0000");
                                String y = df.format (year);
                                PurchaseBill.this.invoiceDateKey=y+m+d;

                                // set day of month , month and year value in the edit text
                                invoiceDateInput.setText(d + "-"
                                        + m + "-" + y);

                            }
                        }, mYear, mMonth, mDay);
                datePickerDialog.setTitle("Select Inv date");
                datePickerDialog.show();
            }
        });
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("BillID", billId);
        outState.putString("Action", action);
        outState.putString("PurchDate", purchaseDateKey);
        outState.putString("InvoiceDate", invoiceDateKey);
        outState.putSerializable("Items", items);
        outState.putBoolean("Dirty", dirty);
    }

    @Override
    protected void onDestroy() {
        // changeCursor(null) closes the search cursor the adapter was holding before the activity
        // goes away.
        searchAdapter.changeCursor(null);
        super.onDestroy();
    }
}
