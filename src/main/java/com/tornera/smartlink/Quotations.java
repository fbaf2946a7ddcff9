/*
 * Builds, edits and shows a quotation: a list of product lines with quantity and price, stored as
 * one QUOTATION header row and one QUOTATION_sub row per line. Typing in the search box runs
 * searchProducts, which fills a product list laid over the line list. Tapping a product or an
 * existing line opens popSaleItem with request code 1, and onActivityResult then adds, updates or
 * removes an entry in saleItems before recalculateTotals refreshes the total label. The Action
 * extra decides whether onCreate loads a stored quotation and whether editing is allowed. saveBill
 * writes the rows, the options menu hands the saved id to QuotePopOptions, and onSaveInstanceState
 * flattens the lines into arrays that onCreate rebuilds.
 */
package com.tornera.smartlink;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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

public class Quotations extends AppCompatActivity {

    /**
     * Search results; shown and brought to the front while a query is typed, hidden again when the
     * query is empty or a popup result returns.
     */
    private ListView productListView;
    private ListView saleItemsListView;
    /**
     * Scratch strings filled from the tapped row just before popSaleItem is started; loadBill also
     * reuses productTaxRate while reading each stored line.
     */
    private String productId;
    private String productName;
    private String productCost;
    private String productPrice;
    private String productUnit;
    private String productTaxRate;
    EditText searchEditText;
    EditText dateEditText;
    TextView totalTextView;
    SaleItemAdapter saleItemAdapter;
    SmartLinkHelper appUtils;
    /**
     * The same list object is held by SaleItemAdapter, so it is changed in place (clear, add,
     * remove) and never replaced; each change needs notifyDataSetChanged for the screen to follow.
     */
    private ArrayList<SaleItem> saleItems;
    SmartLinkDatabaseHelper dbHelper;
    /**
     * Shared by loadBill and searchProducts; after a search it holds the cursor handed to
     * productAdapter.
     */
    Cursor cursor;
    /**
     * Set by popup results and by picking a date, cleared by loading, clearing and saving; it
     * decides whether Back asks before closing and whether the proceed action saves first.
     */
    Boolean hasUnsavedChanges = false;
    /**
     * QUOTATION _id as text, taken from the BillID extra; null for a new quotation until it is
     * saved.
     */
    String billId = null;
    /**
     * "New" or "Edit" allow changes; any other value, such as "View" or "Print" checked in
     * onBackPressed, makes the screen read-only.
     */
    String action = "New";
    private String blank = "";
    /**
     * Sum of qty times price over all lines, rebuilt by recalculateTotals and written to the
     * AMOUNT column.
     */
    BigDecimal totalAmount = BigDecimal.ZERO;
    ProductSearchAdapter productAdapter = new ProductSearchAdapter(this, cursor);
    /**
     * Quotation number: read from BILL_NO when loading, or taken from the quote_no serial when a
     * new quotation is saved.
     */
    Long billNo;
    /**
     * Eight-digit yyyyMMdd text; saveBill parses it as a long, so it must be set before any save.
     */
    String billDate;
    Boolean isFirstLogin;
    /**
     * The chained assignment sets both flags to true; onCreate later recomputes only isFirstLogin,
     * so isEditPrice stays true when passed to popSaleItem.
     */
    Boolean isEditPrice = isFirstLogin = true;
    /**
     * Read from the currency_name setting in onCreate and passed to every formatAmountPadded call.
     */
    String currencyName = "";


    /**
     * Binds rows of the product search query; besides the visible name and detail line it fills
     * hidden TextViews with id, cost, price, unit and tax rate, which the product click listener
     * reads back from the row view.
     */
    private class ProductSearchAdapter extends CursorAdapter {

        public ProductSearchAdapter(Context context, Cursor cursor) {
            super(context, cursor, 0);
        }

        // The newView method is used to inflate a new view and return it,
        // you don't bind any data to the view at this point.
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // attachToRoot is false because the ListView adds the row itself.
            return LayoutInflater.from(context).inflate(R.layout.searchproduct, parent, false);
        }

        // The bindView method is used to bind all data to a given view
        // such as setting the text on a TextView.
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Find fields to populate in inflated template

            TextView name = (TextView) view.findViewById(R.id.sprod_name);
            TextView details = (TextView) view.findViewById(R.id.spDescription);
            TextView prod_id = (TextView) view.findViewById(R.id.sprod_id);
            TextView cost = (TextView) view.findViewById(R.id.sprod_cost);
            TextView price = (TextView) view.findViewById(R.id.sprod_price);
            TextView prate= (TextView) view.findViewById(R.id.sprod_prate);
            TextView unit= (TextView) view.findViewById(R.id.sprod_unit);
            TextView tax_rate = view.findViewById(R.id.tax_rate);

            // Extract properties from cursor
            String name1 = cursor.getString(cursor.getColumnIndexOrThrow("PROD_NAME"));
            // For code A1, PRICEU1 12.50 and UOM KG this gives "Code:A1     Price :12.50 / KG".
            String details1 = "Code:"+ cursor.getString(cursor.getColumnIndexOrThrow("PROD_CODE"))
                    + "     Price :"
                    + cursor.getString(cursor.getColumnIndexOrThrow("PRICEU1"))
                    + " / "
                    + cursor.getString(cursor.getColumnIndexOrThrow("UOM"));
            // Populate fields with extracted properties
            name.setText(name1);
            details.setText(details1);
            prod_id.setText(cursor.getString(cursor.getColumnIndexOrThrow("_id")));
            cost.setText(cursor.getString(cursor.getColumnIndexOrThrow("COST")));
            price.setText(cursor.getString(cursor.getColumnIndexOrThrow("PRICEU1")));
            unit.setText(cursor.getString(cursor.getColumnIndexOrThrow("UOM")));
            String tRate = cursor.getString(cursor.getColumnIndexOrThrow("TAX_RATE"));
            // A missing tax rate is shown as "0" so the row always carries a number text, which
            // the click listener forwards as the tax_rate extra.
            if (tRate==null || tRate.isEmpty()){
                tRate="0";
            }
            tax_rate.setText(tRate);
            // Hidden with GONE rather than removed, so findViewById in the click listener can
            // still read their text.
            prod_id.setVisibility(View.GONE);
            cost.setVisibility(View.GONE);
            unit.setVisibility(View.GONE);
            price.setVisibility(View.GONE);
            prate.setVisibility(View.GONE);
            tax_rate.setVisibility(View.GONE);

        }
    }


    /**
     * Caches the three TextViews of a sale_item_row so recycled rows skip the findViewById
     * lookups.
     */
    private class ViewHolder {
        TextView slNoView;
        TextView nameView;
        TextView descView;
    }


    /**
     * Renders saleItems as rows of serial number, a "name (qty unit @ price)" line, and the line
     * amount.
     */
    public class SaleItemAdapter extends BaseAdapter {

        Activity activity;
        public ArrayList<SaleItem> items;
        SmartLinkHelper utils = new SmartLinkHelper();

        public SaleItemAdapter(Activity activity, ArrayList<SaleItem> items) {
            this.activity = activity;
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Position doubles as id; nothing else identifies a line.
            return i;
        }


        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            View vi = convertView;
            ViewHolder holder;
            LayoutInflater inflator = activity.getLayoutInflater();
            // A new row is inflated only when no recycled view is offered; otherwise its tagged
            // holder is reused.
            if (vi == null) {
                vi = inflator.inflate(R.layout.sale_item_row, viewGroup, false);
                holder = new ViewHolder();
                holder.slNoView = vi.findViewById(R.id.SlNo);
                holder.nameView = vi.findViewById(R.id.pname);
                holder.descView = vi.findViewById(R.id.Desc);
                vi.setTag(holder);
            } else {
                holder = (ViewHolder) vi.getTag();
            }
            SaleItem saleItem = items.get(i);

            StringBuilder sb = new StringBuilder();
            String ldesc;
            String rdesc;
            holder.slNoView.setText(saleItem.getSlNo().toString());
            ldesc = saleItem.getName().toString();
            // Padded amounts are trimmed so quantity and price sit inline; for name Rice, unit KG
            // the result reads "Rice (<qty> KG @ <price>)" with the formatted values.
            rdesc = " ("+utils.formatAmountPadded(saleItem.getQty(), currencyName).toString().trim();
            sb.append(ldesc);
            sb.append(rdesc);
            sb.append(" ");
            ldesc = saleItem.getUnit().toString();
            sb.append(ldesc);
            rdesc = " @ "+ utils.formatAmountPadded(saleItem.getPrice(), currencyName).toString().trim()+")";
            sb.append(rdesc);
            ldesc = sb.toString();
            holder.nameView.setText(ldesc);
            // The right-hand column shows getAmount as formatted by formatAmountPadded, trimmed.
            rdesc = utils.formatAmountPadded(saleItem.getAmount(), currencyName).toString().trim();
            holder.descView.setText(rdesc);

            return vi;
        }
    }


    /**
     * Replaces the current lines with the stored quotation: reads the header for date and number,
     * then each QUOTATION_sub row in SL_No order, looking up product code and name through
     * appUtils, and finally totals without renumbering. Returns false, leaving the list empty,
     * when billId is empty or no header row exists. It uses dateEditText, saleItems,
     * saleItemAdapter and totalTextView, so onCreate calls it only after those are set.
     */
    private Boolean loadBill() {
        clearItems();
        if (billId.isEmpty()) return false;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String selectCommand;
        selectCommand = "select * from QUOTATION where _id=" + billId + ";";
        cursor = db.rawQuery(selectCommand, null);
        // No header row for this id: release the cursor and database and report failure.
        if (!cursor.moveToFirst()) {
            cursor.close();
            db.close();
            return false;
        }
        SimpleDateFormat bdF = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
        // BILL_DATE is read both as a long for display and as text into billDate, so a later
        // saveBill writes the same value back.
        Long rawBillDate = cursor.getLong(cursor.getColumnIndex("BILL_DATE"));
        billDate = cursor.getString(cursor.getColumnIndex("BILL_DATE"));
        dateEditText.setText(appUtils.formatLongDate(cursor.getLong(cursor.getColumnIndex("BILL_DATE"))));
        billNo = cursor.getLong(cursor.getColumnIndex("BILL_NO"));
        cursor.close();
        // Ordering by SL_No keeps the line numbers in the order they were saved.
        selectCommand = "select * from QUOTATION_sub where SALE_ID=" + billId + " order by SL_No;";
        cursor = db.rawQuery(selectCommand, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                int slNo = cursor.getInt(cursor.getColumnIndex("SL_No"));
                Integer prodId = cursor.getInt(cursor.getColumnIndex("PROD_ID"));
                String prod_code = appUtils.getProductCode(prodId, dbHelper);
                String prod_name = appUtils.getProductName(prodId, dbHelper);
                // COST, PRICE and QTY hold BigDecimal text written by saveBill, so parsing them
                // back keeps exact decimal values.
                BigDecimal prodCost = new BigDecimal(cursor.getString(cursor.getColumnIndex("COST")));
                BigDecimal prodPrice = new BigDecimal(cursor.getString(cursor.getColumnIndex("PRICE")));
                BigDecimal prodQty = new BigDecimal(cursor.getString(cursor.getColumnIndex("QTY")));
                String uom = cursor.getString(cursor.getColumnIndex("UOM"));
                productTaxRate = cursor.getString(cursor.getColumnIndex("TAX_RATE"));
                // A stored line without a tax rate is treated as 0.
                if (productTaxRate ==null || productTaxRate.equals("") || productTaxRate.isEmpty()){
                    productTaxRate ="0";
                }
                SaleItem saleItem = new SaleItem(slNo, prodId, prod_code, prod_name, prodCost, prodPrice, prodQty,new BigDecimal(productTaxRate), uom);
                saleItems.add(saleItem);

            }


        }
        cursor.close();
        if (db.isOpen()) {
            db.close();
        }
        // false keeps the stored serial numbers as they are.
        recalculateTotals(false);
        // Filling the list from the database is not an edit, so Back closes without asking.
        hasUnsavedChanges = false;
        return true;
    }

    /**
     * Empties the shared list and refreshes the adapter; also resets the unsaved flag, which
     * callers must set again after any later edit.
     */
    private void clearItems() {
        saleItems.clear();
        saleItemAdapter.notifyDataSetChanged();
        hasUnsavedChanges = false;
    }

    public void recalculateTotals(Boolean renumber) {
        totalAmount = BigDecimal.ZERO;
        BigDecimal amount;
        int index;

        for (index = 0; index < saleItems.size(); index++) {
            amount = saleItems.get(index).getQty().multiply(saleItems.get(index).getPrice());
            totalAmount = totalAmount.add(amount);
            if (renumber) {
                saleItems.get(index).setSlNo(index + 1);
            }
        }

        totalTextView.setText(index + " Item(s) " + appUtils.formatAmountPadded(totalAmount, currencyName).toString());

    }

    /**
     * Returns the QUOTATION row id after a save, or 0 when registration is needed, the list is
     * empty or an insert throws; callers treat only values above 0 as a saved quotation.
     */
    public Long saveBill() {

        dateEditText.setError(null);
        Boolean checkReg = appUtils.checkRegistration(dbHelper, getApplicationContext());
        // When checkRegistration returns true, the Register screen opens and nothing is written.
        if (checkReg) {
            Intent registerIntent = new Intent(getApplicationContext(), Register.class);
            startActivity(registerIntent);
            return Long.parseLong("0");
        }
        if (saleItems.size() <= 0) {
            Toast.makeText(this, "No Items", Toast.LENGTH_LONG).show();
            return Long.parseLong("0");
        }

        // Redisplays the date from billDate, which must be yyyyMMdd digits for the parse.
        dateEditText.setText(appUtils.formatLongDate(Long.parseLong(billDate)));
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values;
        ContentValues billItem;
        // A number is taken only for new quotations, so an edited quotation keeps its original
        // number.
        if (action.equals("New")) {
            billNo = appUtils.nextSerialNo("quote_no", true, dbHelper);
        }
        // Pads to at least four digits: 7 becomes "0007", while 12345 stays "12345".
        DecimalFormat df = new DecimalFormat("0000");

        String quote_no = df.format(billNo);

        values = new ContentValues();
        long bill_Id;
        // A new header gets placeholder customer fields and zero charges; insert returns the new
        // row id used for every line below.
        if (action.equals("New")) {
            values.put("BILL_NO", quote_no);
            values.put("BILL_DATE", billDate);
            values.put("CUST_ID", 0);
            values.put("CUST_NAME", "");
            values.put("CUST_PHONE", "");
            values.put("CUST_AREA", "");
            values.put("NOTES", "");
            values.put("DISC_AMT", 0);
            values.put("CASH_TEND", 0);
            values.put("ADD_CHARGES", 0);
            values.put("AMOUNT", totalAmount.toString());
            values.put("SALE_MODE", 0);

            try {
                bill_Id = db.insert("QUOTATION", null, values);
            } catch (SQLiteException e) {
                Toast.makeText(this, "Error In Save" + e.getMessage(), Toast.LENGTH_LONG).show();
                if (db.isOpen()) {
                    db.close();
                }
                return Long.parseLong("0");
            }

        } else {
            // Editing changes only amount and date on the header, then deletes every old line so
            // the loop below rewrites the full current list.
            values.put("AMOUNT", totalAmount.toString());
            values.put("BILL_DATE", billDate);
            bill_Id = Long.parseLong(billId);
            db.update("QUOTATION", values, "_id = ?", new String[]{billId});
            db.execSQL("Delete from QUOTATION_sub where sale_id=" + billId);

        }


        // One sub row per line, keyed by sale_id; money and quantities go in as BigDecimal text so
        // loadBill can parse them back exactly.
        for (int i = 0; i < saleItems.size(); i++) {
            billItem = new ContentValues();
            billItem.put("sale_id", bill_Id);
            billItem.put("prod_id", saleItems.get(i).getProductId());
            billItem.put("SL_No", saleItems.get(i).getSlNo());
            billItem.put("UOM", saleItems.get(i).getUnit());
            billItem.put("COST", saleItems.get(i).getCost().toString());
            billItem.put("PRICE", saleItems.get(i).getPrice().toString());
            billItem.put("QTY", saleItems.get(i).getQty().toString());
            billItem.put("TAX_RATE", saleItems.get(i).getTaxRate().toString());
            try {
                db.insert("QUOTATION_SUB", null, billItem);
            } catch (SQLiteException e) {
                if (db.isOpen()) {
                    db.close();
                }
                Toast.makeText(getApplicationContext(), "Error In Save products" + e.getMessage(), Toast.LENGTH_LONG).show();
                return Long.parseLong("0");
            }

        }


        Toast.makeText(this, "Saving Complete", Toast.LENGTH_LONG).show();
        // The database now matches the screen, so Back and the proceed action no longer treat the
        // list as changed.
        hasUnsavedChanges = false;
        if (db.isOpen()) {
            db.close();
        }
        return bill_Id;
    }

    /**
     * Runs on every keystroke. An empty query selects with "where 1=2", giving an empty cursor
     * with the same columns, and hides the result list. Otherwise product code or name must
     * contain the text: "ab" searches "%ab%". Queries of one or two characters are capped at 33
     * rows; three or more return every match ordered by name.
     */
    public void searchProducts() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String qry = searchEditText.getText().toString();
        String x = "prod_code like ? or prod_name like ?";
        String[] searchArgs = new String[]{"%" + qry + "%", "%" + qry + "%"};
        String SqlString;
        try {
            if (qry.isEmpty()) {
                SqlString = "select id as _id, prod_code,prod_name,cost,uom,PRICEU1,Tax_rate,barcode from products ";
                SqlString += " where 1=2 ";
                cursor = db.rawQuery(SqlString, null);
                productListView.setVisibility(View.INVISIBLE);
                saleItemsListView.bringToFront();
            } else {
                SqlString = "select id as _id, prod_code,prod_name,cost,uom,PRICEU1,Tax_rate,barcode from products  where ";
                SqlString += x;
                SqlString += " order by prod_name";
                SqlString += (qry.length() < 3) ? " limit 33 " : "";
                cursor = db.rawQuery(SqlString, searchArgs);
                productListView.setVisibility(View.VISIBLE);
                productListView.bringToFront();
            }
            // The "No items found" toast appears only for queries of three or more characters, so
            // short prefixes stay quiet.
            if ((cursor.getCount() == 0) && (qry.length()>2)) {
                Toast.makeText(this, "No items found", Toast.LENGTH_SHORT).show();
            }
        }catch (Exception e){
            Toast.makeText(this, "Error In Search"+ e.getMessage(), Toast.LENGTH_LONG).show();
            return;
        }

        db.close();
        // changeCursor also closes the previously held cursor, so repeated searches do not pile up
        // open cursors.
        productAdapter.changeCursor(cursor);
        productListView.setAdapter(productAdapter);
    }

    /**
     * Whatever the result code, the product list is hidden and the line list brought back to the
     * front first.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        productListView.setVisibility(View.INVISIBLE);
        saleItemsListView.setVisibility(View.VISIBLE);
        saleItemsListView.bringToFront();
        // Request code 1 is used both for adding a product and for editing a line. An "Option"
        // containing "DEL" means "delete the line at ipos".
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            searchEditText.setText("");
            hasUnsavedChanges = true;
            if (data.getStringExtra("Option").contains("DEL")) {
                try {
                    // getIntExtra yields an int, so remove(int) drops by position rather than by
                    // object.
                    saleItems.remove(data.getIntExtra("ipos", -1));
                }
                catch (Exception e){
                    // an invalid position leaves the list unchanged
                }
                // Renumbering closes the gap left by the removed line.
                recalculateTotals(true);
                saleItemAdapter.notifyDataSetChanged();
                return;
            }
            // Any other result carries a prodID that must parse as an integer.
            Integer productId = Integer.parseInt(data.getStringExtra("prodID"));
            String productCode = data.getStringExtra("pcode");
            String productName = data.getStringExtra("pname");
            String productUnit = data.getStringExtra("unit");
            BigDecimal productCost = new BigDecimal(data.getStringExtra("cost"));
            BigDecimal productPrice = new BigDecimal(data.getStringExtra("price"));
            BigDecimal productQty = new BigDecimal(data.getStringExtra("qty"));
            BigDecimal productTaxRate = new BigDecimal(data.getStringExtra("tax_rate"));
            // ipos -1 marks a new product, appended with the next serial number; otherwise only
            // price, quantity and unit of that line are replaced, keeping its product, cost and
            // tax rate.
            int editItemPos = data.getIntExtra("ipos", -1);
            if (editItemPos < 0) {
                int slNo = saleItems.size() + 1;
                SaleItem saleItem = new SaleItem(slNo, productId, productCode, productName, productCost, productPrice, productQty,productTaxRate, productUnit);
                saleItems.add(saleItem);
            } else {
                saleItems.get(editItemPos).setPrice(productPrice);
                saleItems.get(editItemPos).setQty(productQty);
                saleItems.get(editItemPos).setUnit(productUnit);
            }

            // No renumbering here because new lines are always appended at the end.
            recalculateTotals(false);
            saleItemAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Closes at once when there are no lines or the screen is in view or print mode; with unsaved
     * changes it asks before discarding, otherwise it closes directly.
     */
    @Override
    public void onBackPressed() {

        if (saleItemsListView.getCount() == 0) {
            finish();
            return;
        }
        if (action.contains("View") || action.contains("Print")) {
            finish();
            return;
        }

        if (hasUnsavedChanges) {
            new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle("Discard Changes ?")
                    .setMessage("Are you sure to close this screen ?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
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
     * Order matters: views, the line list and its adapter are created before loadBill or the
     * restore path fill them. The database helper opens the current financial-year database named
     * by appUtils.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        productAdapter = new ProductSearchAdapter(this, cursor);
        setContentView(R.layout.activity_quotations);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        appUtils = new SmartLinkHelper();
        dbHelper = new SmartLinkDatabaseHelper(this, appUtils.getFinYearDbName(this));
        // Creates the currency_name setting with an empty default if it is missing, and uses its
        // value for all amount formatting.
        currencyName = dbHelper.getOrCreateSetting("currency_name", "", "Currency  short Name","String", 502, 0);
        Integer loginDays;
        loginDays = appUtils.getLoginDay(this);
        // First login means a login day count of 0.
        isFirstLogin = (loginDays == 0) ? true : false;
        searchEditText = (EditText) findViewById(R.id.EditTextProdSaleSearch);
        dateEditText = (EditText) findViewById(R.id.editTextDate);
        productListView = (ListView) findViewById(R.id.ListViewProdSale);
        productListView.setVisibility(View.INVISIBLE);
        saleItemsListView = (ListView) findViewById(R.id.ListViewSaleItems);
        totalTextView = (TextView) findViewById(R.id.tvTotalBill);
        saleItems = new ArrayList<SaleItem>();
        saleItemAdapter = new SaleItemAdapter(this, saleItems);
        saleItemsListView.setAdapter(saleItemAdapter);
        // TYPE_NULL keeps the keyboard away, so the date changes only through the picker below.
        dateEditText.setInputType(InputType.TYPE_NULL);
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                searchProducts();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        Bundle extras = getIntent().getExtras();
        // Three start paths: a fresh start without extras is a new quotation dated today; a fresh
        // start with extras loads the BillID quotation in the given Action mode; a restart from
        // saved state rebuilds the lines from the saved arrays without reading QUOTATION.
        if (savedInstanceState == null) {
            if (extras == null) {
                billId = null;
                action = "New";
                // billDate is kept as yyyyMMdd for storage, while the field shows dd-MM-yyyy.
                SimpleDateFormat billDateFormat = new SimpleDateFormat("yyyyMMdd");
                billDate = billDateFormat.format(new Date());
                SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
                String currentDate = sdf.format(new Date());
                dateEditText.setText(currentDate);
            } else {
                billId = extras.getString("BillID");
                action = extras.getString("Action");
                loadBill();
                if (action.equals("New")) {
                }
                if (action.equals("Edit")) {
                }
            }
        } else {
            billId = savedInstanceState.getString("billId");
            action = savedInstanceState.getString("action");
            billDate = savedInstanceState.getString("billDate");
            // billNo is saved only when it was set, so it is read back only if present.
            if (savedInstanceState.containsKey("billNo")) {
                billNo = savedInstanceState.getLong("billNo");
            }
            int[] slNos = savedInstanceState.getIntArray("slNos");
            int[] prodIds = savedInstanceState.getIntArray("prodIds");
            String[] names = savedInstanceState.getStringArray("names");
            String[] costs = savedInstanceState.getStringArray("costs");
            String[] prices = savedInstanceState.getStringArray("prices");
            String[] qtys = savedInstanceState.getStringArray("qtys");
            String[] taxRates = savedInstanceState.getStringArray("taxRates");
            String[] units = savedInstanceState.getStringArray("units");
            for (int i = 0; i < slNos.length; i++) {
                // The product code is not in the saved state, so it is looked up again from the
                // product id.
                saleItems.add(new SaleItem(slNos[i], prodIds[i], appUtils.getProductCode(prodIds[i], dbHelper), names[i],
                        new BigDecimal(costs[i]), new BigDecimal(prices[i]), new BigDecimal(qtys[i]), new BigDecimal(taxRates[i]), units[i]));
            }
            recalculateTotals(false);
            saleItemAdapter.notifyDataSetChanged();
            hasUnsavedChanges = savedInstanceState.getBoolean("hasUnsavedChanges");
        }
        // Any mode other than Edit or New disables the date and search fields.
        if (!(action.equals("Edit") || action.equals("New"))) {
            dateEditText.setEnabled(false);
            searchEditText.setEnabled(false);
        }

        // Tapping a search result in New or Edit mode opens popSaleItem with ipos -1, so the
        // result appends a line; product fields come from the row's hidden TextViews.
        productListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> l, View v, int position, long id) {
                if ((action.contains("New")) || (action.contains("Edit"))) {
                    productId = ((TextView) v.findViewById(R.id.sprod_id)).getText().toString();
                    productName = ((TextView) v.findViewById(R.id.sprod_name)).getText().toString();
                    productCost = ((TextView) v.findViewById(R.id.sprod_cost)).getText().toString();
                    productPrice = ((TextView) v.findViewById(R.id.sprod_price)).getText().toString();
                    productUnit = ((TextView) v.findViewById(R.id.sprod_unit)).getText().toString();
                    productTaxRate = ((TextView) v.findViewById(R.id.tax_rate)).getText().toString();
                    Intent intent = new Intent(getApplicationContext(), popSaleItem.class);
                    intent.putExtra("ipos", -1);
                    intent.putExtra("pID", productId);
                    intent.putExtra("pname", productName);
                    intent.putExtra("punit", productUnit);
                    intent.putExtra("pcost", productCost);
                    intent.putExtra("tax_rate", productTaxRate);
                    intent.putExtra("isEditPrice", isEditPrice);
                    SQLiteDatabase dbR = dbHelper.getReadableDatabase();
                    // The extra units, their prices, conversion quantities and default sale unit
                    // index are read from products for the popup; if no row matches, those extras
                    // are simply left out.
                    Cursor cur = dbR.rawQuery("Select * from products where ID=" + productId, null);

                    if (cur.moveToFirst()) {
                        intent.putExtra("UNIT1", cur.getString(cur.getColumnIndex("UOM")));
                        intent.putExtra("UNIT2", cur.getString(cur.getColumnIndex("UNIT2")));
                        intent.putExtra("UNIT3", cur.getString(cur.getColumnIndex("UNIT3")));
                        intent.putExtra("PRICEU1", cur.getString(cur.getColumnIndex("PRICEU1")));
                        intent.putExtra("PRICEU2", cur.getString(cur.getColumnIndex("PRICEU2")));
                        intent.putExtra("PRICEU3", cur.getString(cur.getColumnIndex("PRICEU3")));
                        intent.putExtra("qty_unit2", cur.getString(cur.getColumnIndex("UNIT2_QTY")));
                        intent.putExtra("qty_unit3", cur.getString(cur.getColumnIndex("UNIT3_QTY")));
                        intent.putExtra("sale_unit_index", cur.getInt(cur.getColumnIndex("DEF_SALE_UNIT_INDEX")));
                    }
                    cur.close();
                    dbR.close();
                    startActivityForResult(intent, 1);
                }
            }
        });

        // Tapping an existing line opens popSaleItem with its position and current price and
        // quantity, so the result edits that line in place.
        saleItemsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> l, View v, int position, long id) {
                if ((action.contains("New")) || (action.contains("Edit"))) {
                    SaleItem s = saleItems.get(position);
                    productName = s.getName();
                    productId = s.getProductId().toString();
                    productCost = s.getCost().toString();
                    productPrice = s.getPrice().toString();
                    productUnit = s.getUnit();
                    productTaxRate = s.getTaxRate().toString();
                    Intent intent = new Intent(getApplicationContext(), popSaleItem.class);
                    intent.putExtra("ipos", position);
                    intent.putExtra("pID", productId);
                    intent.putExtra("pname", productName);
                    intent.putExtra("punit", productUnit);
                    intent.putExtra("pcost", productCost);
                    intent.putExtra("isEditPrice", isEditPrice);
                    intent.putExtra("price", productPrice);
                    intent.putExtra("tax_rate", productTaxRate);
                    intent.putExtra("qty", s.getQty().toString());
                    SQLiteDatabase dbR = dbHelper.getReadableDatabase();
                    Cursor cur = dbR.rawQuery("Select * from products where ID=" + productId, null);

                    if (cur.moveToFirst()) {
                        intent.putExtra("UNIT1", cur.getString(cur.getColumnIndex("UOM")));
                        intent.putExtra("UNIT2", cur.getString(cur.getColumnIndex("UNIT2")));
                        intent.putExtra("UNIT3", cur.getString(cur.getColumnIndex("UNIT3")));
                        intent.putExtra("PRICEU1", cur.getString(cur.getColumnIndex("PRICEU1")));
                        intent.putExtra("PRICEU2", cur.getString(cur.getColumnIndex("PRICEU2")));
                        intent.putExtra("PRICEU3", cur.getString(cur.getColumnIndex("PRICEU3")));
                        intent.putExtra("qty_unit2", cur.getString(cur.getColumnIndex("UNIT2_QTY")));
                        intent.putExtra("qty_unit3", cur.getString(cur.getColumnIndex("UNIT3_QTY")));
                        intent.putExtra("sale_unit_index", cur.getInt(cur.getColumnIndex("DEF_SALE_UNIT_INDEX")));
                    }
                    cur.close();
                    dbR.close();
                    startActivityForResult(intent, 1);
                }
            }
        });
        // The picker opens on today's date, not on the current billDate.
        dateEditText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Calendar mcurrentDate = Calendar.getInstance();
                int year = mcurrentDate.get(Calendar.YEAR);
                int month = mcurrentDate.get(Calendar.MONTH);
                int day = mcurrentDate.get(Calendar.DAY_OF_MONTH);
                DatePickerDialog mDatePicker;
                mDatePicker = new DatePickerDialog(Quotations.this, new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker datepicker, int selectedyear, int selectedmonth, int selectedday) {
                        // Rebuilds billDate as zero-padded yyyyMMdd: day 5 gives "05", and month
                        // index 0 gives "01" because DatePicker months start at 0.
                        DecimalFormat df = new DecimalFormat("00");
                        String sday = df.format(selectedday);
                        String smonth = df.format(selectedmonth + 1);
                        df = new DecimalFormat("0000");
                        String syear = df.format(selectedyear);
                        billDate = syear + smonth + sday;
                        dateEditText.setText(sday + "-" + smonth + "-" + syear);
                        hasUnsavedChanges = true;
                    }
                }, year, month, day);
                mDatePicker.setTitle("Select date");
                mDatePicker.show();
            }
        });
    }

    /**
     * Saves each line as parallel arrays indexed by position; onCreate reads them back in the same
     * order, so every array must be filled for every line. billNo is stored only when non-null,
     * since a Bundle long cannot hold null.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("billId", billId);
        outState.putString("action", action);
        outState.putString("billDate", billDate);
        if (billNo != null) {
            outState.putLong("billNo", billNo);
        }
        outState.putBoolean("hasUnsavedChanges", hasUnsavedChanges);
        int n = saleItems.size();
        int[] slNos = new int[n];
        int[] prodIds = new int[n];
        String[] names = new String[n];
        String[] costs = new String[n];
        String[] prices = new String[n];
        String[] qtys = new String[n];
        String[] taxRates = new String[n];
        String[] units = new String[n];
        for (int i = 0; i < n; i++) {
            SaleItem s = saleItems.get(i);
            slNos[i] = s.getSlNo();
            prodIds[i] = s.getProductId();
            names[i] = s.getName();
            costs[i] = s.getCost().toString();
            prices[i] = s.getPrice().toString();
            qtys[i] = s.getQty().toString();
            taxRates[i] = s.getTaxRate().toString();
            units[i] = s.getUnit();
        }
        outState.putIntArray("slNos", slNos);
        outState.putIntArray("prodIds", prodIds);
        outState.putStringArray("names", names);
        outState.putStringArray("costs", costs);
        outState.putStringArray("prices", prices);
        outState.putStringArray("qtys", qtys);
        outState.putStringArray("taxRates", taxRates);
        outState.putStringArray("units", units);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_sales_bill, menu);

        // The hold action from the shared sales-bill menu does not apply to quotations.
        menu.removeItem(R.id.action_hold);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Proceeding uses the stored id for an existing quotation and saves first only when
        // something changed. A new quotation with changes gets the id returned by saveBill, for
        // example 15, which opens QuotePopOptions with quote_id 15 and closes this screen. A
        // result of 0, from a failed save or a new quotation with nothing changed, keeps the
        // screen open.
        Long saleId = 0L;
        int id = item.getItemId();
        if (id == R.id.action_proceed_sale) {
            if (!action.equals("New")) {
                saleId = Long.parseLong(billId);
            }

            if (hasUnsavedChanges) {
                saleId = saveBill();
            }
            if (saleId > 0) {
                Intent intent1 = new Intent(getApplicationContext(), QuotePopOptions.class);
                intent1.putExtra("quote_id", saleId);
                intent1.putExtra("Action", action);
                startActivity(intent1);
                finish();
            }

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Handing the adapter a null cursor closes the last search cursor before the activity goes
        // away.
        productAdapter.changeCursor(null);
        super.onDestroy();
    }
}
