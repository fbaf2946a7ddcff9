/*
 * Runs one Android screen that creates, edits or shows a sale order. Lines are kept in the `items`
 * list, which `SaleItemAdapter` shares and draws. Typing in the search box re-queries the products
 * table into `ProductCursorAdapter`. Tapping a search hit or an existing line opens `popSaleItem`
 * with request code 1. `onActivityResult` then adds, changes or removes a line and recomputes the
 * total. `saveOrder` writes the SALEORDER header and rewrites its SALEORDER_SUB lines, and the
 * proceed menu item saves when needed before it opens `SOPopOptions`.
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

/**
 * Edit permission is read from `action`: only "New" and "Edit" allow changes, and every other
 * value leaves the screen read-only.
 */
public class SaleOrder extends AppCompatActivity {

    EditText searchText;
    EditText dateField;
    /**
     * Holds the order date as a yyyyMMdd digit string, set in onCreate, loadBill or the date
     * picker; saveOrder parses it as a long, so it must stay all digits.
     */
    String billDate;
    TextView totalBillview;

    /**
     * Built with the `cursor` field, which is still null at that point; searchProducts later swaps
     * real result cursors in through changeCursor.
     */
    private ProductCursorAdapter productAdapter;
    private ListView lvSearchProducts;
    private SaleItemAdapter lvItemAdapter;
    private ListView lvSales;
   private String selectedProductName;
    private  String selectedProductId;
    private  String selectedCost;
    private  String selectedPrice;
    private  String selectedUnit;
    private  String selectedTaxRate;
    SmartLinkHelper appHelper;
    /**
     * For a new order this is taken from nextSerialNo when saving; for a loaded order it comes
     * from the BILL_NO column and is not changed.
     */
    Long billNo;
    SmartLinkDatabaseHelper dbHelper;
    /**
     * Shared between loadBill, which closes the cursors it opens, and searchProducts, whose result
     * cursor is handed to productAdapter.
     */
    Cursor cursor;
    /**
     * The same list instance is passed to SaleItemAdapter, so any change here appears in the list
     * once notifyDataSetChanged is called.
     */
    private ArrayList<SaleItem> items;
    /**
     * Set by the date picker and by popup results, and cleared by load and save; it decides
     * whether back asks for confirmation and whether proceed saves first.
     */
    Boolean modified =false;
    /**
     * action comes from the intent extra or saved state; loaded orders use the BillID extra as the
     * SALEORDER _id.
     */
    String billId = null,action="New",clientType;
    private  String filterString="";
    /**
     * Sum of qty × price over all lines, rebuilt from zero by each updateTotal call; tax rates are
     * not part of it.
     */
    BigDecimal Total_Amount = BigDecimal.ZERO;
    /**
     * editPriceEnabled is never reassigned in this class and is forwarded to the popup as
     * isEditPrice.
     */
    Boolean isRestricted=true,editPriceEnabled=true;
    Boolean isClientSaving=false;
    /**
     * The adapter is created here and again in onCreate; cursor is null in both places.
     */
    public SaleOrder() {
        productAdapter = new ProductCursorAdapter(this, cursor);
    }

    /**
     * Empties the list, then reads the header row for billId and its lines ordered by SL_No. It
     * returns true only when the header row exists. Product code and name are looked up per line
     * through appHelper, not stored with the line.
     */
    private Boolean loadBill(){
        clearAll();
        if (billId.isEmpty()) {
            return false;
        }
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        cursor = db.rawQuery("select * from SALEORDER where _id=?;", new String[]{billId});
        if (cursor.moveToFirst()) {
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
            Long cmillis = cursor.getLong(cursor.getColumnIndex("BILL_DATE"));
            billDate = cursor.getString(cursor.getColumnIndex("BILL_DATE"));
            // BILL_DATE is read as a long for display and as a string for billDate, so the column
            // holds the yyyyMMdd digits that saveOrder writes.
            dateField.setText(appHelper.formatLongDate(cursor.getLong(cursor.getColumnIndex("BILL_DATE"))));
            billNo=cursor.getLong(cursor.getColumnIndex("BILL_NO"));
            cursor.close();
            // Ordering by SL_No keeps the list in the same order as the saved serial numbers.
            cursor = db.rawQuery("select * from SALEORDER_sub where SALE_ID=? order by SL_No;", new String[]{billId});
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    int slno = cursor.getInt(cursor.getColumnIndex("SL_No"));
                    Integer propid = cursor.getInt(cursor.getColumnIndex("PROD_ID"));
                    String propcode = appHelper.getProductCode(propid, dbHelper);
                    String propname = appHelper.getProductName(propid, dbHelper);
                    // Amounts are stored as text and parsed to BigDecimal, so decimals stay exact;
                    // a non-numeric value throws NumberFormatException.
                    BigDecimal cost = new BigDecimal(cursor.getString(cursor.getColumnIndex("COST")));
                    BigDecimal price = new BigDecimal(cursor.getString(cursor.getColumnIndex("PRICE")));
                    BigDecimal qty = new BigDecimal(cursor.getString(cursor.getColumnIndex("QTY")));
                    String saleUnit = cursor.getString(cursor.getColumnIndex("UOM"));
                    // The selectedTaxRate field is reused as scratch here; after the loop it holds
                    // the last line's rate. A null or empty rate becomes 0 so the BigDecimal
                    // constructor does not throw.
                    selectedTaxRate=cursor.getString(cursor.getColumnIndex("TAX_RATE"));
                    if ( selectedTaxRate==null || selectedTaxRate.equals("")|| selectedTaxRate.isEmpty() ) {
                         selectedTaxRate="0";
                    }
                    SaleItem bi = new SaleItem(slno, propid, propcode, propname, cost
                            , price, qty,new BigDecimal( selectedTaxRate), saleUnit);
                    items.add(bi);

                }
                }
            cursor.close();
            if (db.isOpen()) {
                db.close();

            }
            // Passing false keeps the serial numbers read from the database instead of renumbering
            // them.
            updateTotal(false);

            // Just after loading, the screen matches the database, so nothing counts as changed.
            modified = false;

            return true;
        } else {
            cursor.close();
            if (db.isOpen()) {
                db.close();

            }
            return false;
        }
    }
    /**
     * Empties the shared list and tells the adapter so the rows vanish at once.
     */
    private void clearAll(){
        items.clear();
        lvItemAdapter.notifyDataSetChanged();
        modified = false;
    }
    /**
     * Adds qty × price for every line. For example, lines of 2 × 12.50 and 1 × 3 give 28.00 and
     * the label "2 Item(s) " followed by the formatted amount. With renumber true, lines are
     * numbered 1..n, so after the middle of three lines is deleted the rest read 1 and 2.
     */
    public void updateTotal(Boolean renumber) {
        Total_Amount = BigDecimal.ZERO;
        final int qty = items.size();
        for (int i = 0; i < qty; i++) {
            BigDecimal amt = ((items.get(i).getQty()).multiply(items.get(i).getPrice()));
            Total_Amount = Total_Amount.add(amt);
            if (renumber){
                items.get(i).setSlNo((i+1));
            }
        }
        totalBillview.setText(Integer.toString(qty) + " Item(s) " + appHelper.formatAmountPadded(Total_Amount, currencyName).toString());

    }
    /**
     * Returns the SALEORDER row id on success, or 0 when registration fails, when there are no
     * lines, or when an insert fails. A new order inserts a header with blank customer fields and
     * zero charges. An edited order updates AMOUNT, BILL_DATE and EDIT_ON, deletes its lines, and
     * then inserts the current list.
     */
    public Long saveOrder() {
        dateField.setError(null);
        Long LastRecID = Long.parseLong("0");
        Long saleID;
        // A true result sends the user to Register and abandons the save.
        if (appHelper.checkRegistration(dbHelper,getApplicationContext() )) {
            startActivity(new Intent(getApplicationContext(), Register.class));
            return LastRecID;
        }

        // An order with no lines is never written.
        if (!(items.size() >0)) {
            Toast.makeText(this, "No Items", Toast.LENGTH_LONG).show();
            return LastRecID;
        }
        // Redisplays the stored date through formatLongDate after billDate is parsed as a long.
        dateField.setText(appHelper.formatLongDate(Long.parseLong(billDate)));
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (action.equals("New")) {
            // Only new orders take a number from the SO_no series, so editing keeps the original
            // bill number.
            billNo= appHelper.nextSerialNo("SO_no",true,dbHelper);
        }


        String finalBillNo;
        // Pads to at least four digits: 7 becomes "0007" and 12345 stays "12345".
        DecimalFormat mFormat = new DecimalFormat("0000");
        finalBillNo = mFormat.format(billNo);
        ContentValues cv = new ContentValues();
        if (action.equals("New")) {
            cv.put("BILL_NO", finalBillNo);
            cv.put("BILL_DATE", billDate);
            cv.put("CUST_ID", 0);
            cv.put("CUST_CODE", "");
            cv.put("CUST_NAME", "");
            cv.put("CUST_PHONE","");
            cv.put("CUST_AREA", "");
            cv.put("NOTES", "");
            cv.put("DISC_AMT", 0);
            cv.put("CASH_TEND", 0);
            cv.put("CREATE_ON", appHelper.formatDateTime(new Date()));
            cv.put("ADD_CHARGES", 0);
            cv.put("AMOUNT", Total_Amount.toString());
            cv.put("SALE_MODE", 0);
            try {
                saleID = db.insert("SALEORDER", null, cv);
                // insert reports failure as -1 instead of throwing, so it is turned into an
                // exception here to share the catch block.
                if (saleID == -1) throw new SQLiteException("SALEORDER insert failed");
            } catch (SQLiteException e) {
                Toast.makeText(this, "Error In Save" + e.getMessage(), Toast.LENGTH_LONG).show();
                if (db.isOpen()) {
                    db.close();
                }
                return LastRecID;
            }
        } else {
            cv.put("AMOUNT", Total_Amount.toString());
            cv.put("BILL_DATE", billDate);
            cv.put("EDIT_ON", appHelper.formatDateTime(new Date()));
            saleID = Long.parseLong(billId);
            db.update("SALEORDER", cv, "_id = ?", new String[]{billId});
            // Every existing line is deleted so the inserts below fully replace them; lines
            // removed on screen therefore disappear from the database too.
            String sql = "Delete from SALEORDER_sub where sale_id=?";
            db.execSQL(sql, new Object[]{billId});
        }

        // Inserts one SALEORDER_SUB row per list entry, using the entry's current SL_No and
        // storing amounts as plain strings.
        int ic = 0;
        while (ic < items.size()) {
            cv = new ContentValues();
            cv.put("sale_id", saleID);
            cv.put("prod_id", items.get(ic).getProdId());
            cv.put("SL_No", items.get(ic).getSlNo());
            cv.put("UOM", items.get(ic).getUnit());
            cv.put("COST", items.get(ic).getCost().toString());
            cv.put("PRICE", items.get(ic).getPrice().toString());
            cv.put("QTY", items.get(ic).getQty().toString());
            cv.put("TAX_RATE", items.get(ic).getTaxRate().toString());
            try {
                if (db.insert("SALEORDER_SUB", null, cv) == -1) throw new SQLiteException("SALEORDER_SUB insert failed");
            } catch (SQLiteException e) {
                if (db.isOpen()) {
                    db.close();
                }
                Toast.makeText(getApplicationContext(), "Error In Save products" + e.getMessage(), Toast.LENGTH_LONG).show();
                // A failed line insert returns 0, which onOptionsItemSelected treats as an
                // unsuccessful save.
                saleID = Long.parseLong("0");
                return saleID;
            }
            ic++;
        }

        Toast.makeText(this, "Saving Complete", Toast.LENGTH_LONG).show();
        modified = false;
        if (db.isOpen()) {
            db.close();
        }
        return saleID;
    }

    /**
     * Runs on every keystroke through the TextWatcher. Non-empty text matches anywhere in the
     * product code or name, ordered by name. Text shorter than three characters is capped at 33
     * rows, so "ab" searches %ab% with limit 33.
     */
    public void searchProducts() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String sString=searchText.getText().toString();
        // search text is bound as arguments, not spliced into the SQL
        String sqlwhere = "prod_code like ? or prod_name like ?";
        String[] likeArgs = new String[]{"%" + sString + "%", "%" + sString + "%"};
        try {
            // An empty box still runs a query, but its 1=2 condition returns no rows with the same
            // columns, so the adapter gets an empty cursor it can bind, and the search list is
            // hidden.
            if (!(sString.isEmpty()))  {
                String sqlSearch = "select id as _id, prod_code,prod_name,cost,UOM,PRICEU1,Tax_rate,barcode from products ";
                sqlSearch = sqlSearch + " where " + sqlwhere;
                sqlSearch = sqlSearch + " order by prod_name";
                if (sString.length() < 3) sqlSearch = sqlSearch + " limit 33 ";
                cursor = db.rawQuery(sqlSearch, likeArgs);
                lvSearchProducts.setVisibility(View.VISIBLE);
                lvSearchProducts.bringToFront();

            } else {
                String sqlSearch = "select id as _id, prod_code,prod_name,cost,UOM,PRICEU1,Tax_rate,barcode from products ";
                sqlSearch = sqlSearch + " where 1=2 ";
                cursor = db.rawQuery(sqlSearch, null);
                lvSearchProducts.setVisibility(View.INVISIBLE);
                lvSales.bringToFront();

            }

            // The "No items found" toast appears only once at least three characters are typed, so
            // short prefixes stay quiet.
            if (cursor.getCount() == 0) {
                if (sString.length() > 2)
                    Toast.makeText(this, "No items found", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Toast.makeText(this, "Error In Search" + e.getMessage(), Toast.LENGTH_LONG).show();

            // On error it returns before changeCursor, so the list keeps showing the previous
            // results.
            return;
        }
        db.close();

        // CursorAdapter.changeCursor closes the cursor it replaces, so earlier search cursors are
        // released here.
        productAdapter.changeCursor(cursor);
        lvSearchProducts.setAdapter(productAdapter);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
       super.onActivityResult(requestCode, resultCode, data);
        lvSearchProducts.setVisibility(View.INVISIBLE);
        lvSales.setVisibility(View.VISIBLE);
        lvSales.bringToFront();
        if (requestCode == 1 && resultCode == RESULT_OK) {
            // Clearing the search box fires the TextWatcher, which runs the empty query and hides
            // the results.
            searchText.setText("");
            modified = true;
            int ipos=-1;
            // popSaleItem signals a deletion by putting DEL in Option and the row index in ipos. A
            // missing ipos gives -1, so remove throws, the exception is swallowed and the list
            // stays as it was.
            if (data.getStringExtra("Option").contains("DEL")) {
                try {
                    ipos = data.getIntExtra("ipos", -1);
                    items.remove(ipos);
                }catch (Exception e){}
                updateTotal(true);
                lvItemAdapter.notifyDataSetChanged();
            } else {
                // prodID, price, qty and tax_rate must be present as numeric strings, or parsing
                // throws.
                Integer prodID=Integer.parseInt( data.getStringExtra("prodID"));
                String prodCode = data.getStringExtra("pcode");
                String prodName = data.getStringExtra("pname");
                String sl_uom = data.getStringExtra("unit");
                // Lines added here get a cost of zero; cost is not read back from the result.
                BigDecimal cost=new BigDecimal("0");
                BigDecimal price=new BigDecimal(data.getStringExtra("price"));
                BigDecimal qty=new BigDecimal(data.getStringExtra("qty"));
                BigDecimal taxRate=new BigDecimal(data.getStringExtra("tax_rate"));
                ipos =data.getIntExtra("ipos",-1);
                if (ipos< 0) {
                    // The new line goes to the end, numbered after the last: with three lines it
                    // gets 4.
                    int iNo=items.size()+1;
                    SaleItem bi = new SaleItem(iNo,prodID, prodCode, prodName,cost,price,qty,taxRate, sl_uom);
                    items.add(bi);
                } else {
                   // Only price, quantity and unit change on an existing line; product, cost and
                   // tax rate stay as they were.
                   items.get(ipos).setPrice(price);
                    items.get(ipos).setQty(qty);
                   items.get(ipos).setUnit(sl_uom);
                }
                updateTotal(false);
                lvItemAdapter.notifyDataSetChanged();

            }
        }
    }
    @Override
    public void onBackPressed() {
        if (lvSales.getCount() == 0) {
            this.finish();
            return;
        }
        if (action.contains("View") || action.contains("Print")) {

            SaleOrder.this.finish();
            return;

        } else {
            if (modified) {

                new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle("Discard Changes ?").setMessage("Are you sure to close this screen ?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SaleOrder.this.finish();

                            }
                        }).setNegativeButton("No", null).show();
            } else {
                SaleOrder.this.finish();

            }
        }
    }

    /**
     * Currency short name from the settings table, used when formatting the total and each row's
     * price.
     */
    String currencyName="";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cursor field is still null here, so the adapter starts empty until the first search.
        productAdapter = new ProductCursorAdapter(this, cursor);

        setContentView(R.layout.activity_sale_order);
         androidx.appcompat.widget.Toolbar toolbar = (androidx.appcompat.widget.Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        appHelper=new SmartLinkHelper();
        dbHelper = new SmartLinkDatabaseHelper(this, appHelper.getFinYearDbName(this));
        currencyName=dbHelper.getOrCreateSetting("currency_name","","Currency  short Name","String",502,0);
        clientType=dbHelper.getOrCreateSetting("client_type","-1","Client type(0=Salesman,1=Customer,2=Counter,3=Owner/Manager)","String",501,0);
        int loginDate=appHelper.getLoginDay(this);
        // isRestricted is true only when getLoginDay returns 0.
        isRestricted= loginDate==0?true:false;
        searchText = (EditText) findViewById(R.id.EditTextProdSaleSearch);
        searchText.setVisibility(View.VISIBLE);

        dateField = (EditText) findViewById(R.id.editTextDate);
        lvSearchProducts = (ListView) findViewById(R.id.ListViewProdSale);
        lvSearchProducts.setVisibility(View.INVISIBLE);
        lvSales=(ListView)findViewById(R.id.ListViewSaleItems);
        totalBillview = (TextView) findViewById(R.id.tvTotalBill);
        items = new ArrayList<>();
        lvItemAdapter = new SaleItemAdapter(this,items);

        lvSales.setAdapter(lvItemAdapter);

        // TYPE_NULL stops the keyboard from opening, so the date can change only through the
        // picker in the click listener below.
        dateField.setInputType(InputType.TYPE_NULL);

        searchText.addTextChangedListener(new TextWatcher() {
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
        if (savedInstanceState == null) {
            if (extras == null) {
                billId = null;
                action = "New";
                // Both formats read the same current time: billDate gets yyyyMMdd for storage and
                // the field shows dd-MM-yyyy.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                String currentDate = sdf.format(new Date());
                billDate=currentDate;
                sdf = new SimpleDateFormat("dd-MM-yyyy");
                currentDate = sdf.format(new Date());
                dateField.setText(currentDate);

            } else {
                billId = extras.getString("BillID");
                action = extras.getString("Action");
                loadBill();
                if (action.equals("New") == true) {
                } else if (action.equals("Edit") == true) {

                }

            }
        } else {
            // A recreated screen, after a rotation for example, gets back the order and its
            // unsaved lines.
            billId = savedInstanceState.getString("BillID");
            action = savedInstanceState.getString("Action");
            billDate = savedInstanceState.getString("BillDate");
            if (savedInstanceState.containsKey("BillNo")) billNo = savedInstanceState.getLong("BillNo");
            // onSaveInstanceState always writes Items, so the key is present here.
            // updateTotal(false) keeps the saved numbering.
            items.addAll((ArrayList<SaleItem>) savedInstanceState.getSerializable("Items"));
            updateTotal(false);
            modified = savedInstanceState.getBoolean("Modified");
        }
        // Any action other than New or Edit disables the date and search fields.
        if (action.equals("Edit") == true || action.equals("New") == true) {


        } else {

            dateField.setEnabled(false);
            searchText.setEnabled(false);
        }

        // Opens the line popup for a search hit. ipos -1 tells onActivityResult to append a new
        // line. Product values come from the hidden TextViews that bindView fills. The products
        // row adds the unit and price options when it exists; otherwise those extras are left out.
        lvSearchProducts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The nested checks let the click through only when action contains New or Edit.
                if (!action.contains("New")) {
                    if (!action.contains("Edit")) return;

                }


                TextView productID = (TextView) view.findViewById(R.id.sprod_id);
                selectedProductId = productID.getText().toString();
                TextView productName = (TextView) view.findViewById(R.id.sprod_name);
                selectedProductName = productName.getText().toString();
                TextView productCost = (TextView) view.findViewById(R.id.sprod_cost);
                selectedCost = productCost.getText().toString();

                TextView productPrice = (TextView) view.findViewById(R.id.sprod_price);
                selectedPrice = productPrice.getText().toString();

                productName = (TextView) view.findViewById(R.id.sprod_unit);
                selectedUnit = productName.getText().toString();
                TextView tax_rate = (TextView) view.findViewById(R.id.tax_rate);
                selectedTaxRate = tax_rate.getText().toString();
                Intent intent = new Intent(getApplicationContext(),popSaleItem.class);
                intent.putExtra("ipos",-1);
                intent.putExtra("pID",selectedProductId);
                intent.putExtra("pname", selectedProductName);
                intent.putExtra("punit",selectedUnit);
                intent.putExtra("pcost",selectedCost);
                intent.putExtra("FromActivity","SO");
                intent.putExtra("clienttype",clientType);
                intent.putExtra("tax_rate", selectedTaxRate);
                intent.putExtra("isEditPrice",editPriceEnabled);
                SQLiteDatabase db = dbHelper.getReadableDatabase();
                String sql = "Select * from products where ID=?";
                Cursor derivedTables = db.rawQuery(sql, new String[]{selectedProductId});
                if (derivedTables.moveToFirst()) {
                    intent.putExtra("UNIT1",derivedTables.getString(derivedTables.getColumnIndex("UOM")));
                    intent.putExtra("UNIT2",derivedTables.getString(derivedTables.getColumnIndex("UNIT2")));
                    intent.putExtra("UNIT3",derivedTables.getString(derivedTables.getColumnIndex("UNIT3")));
                    intent.putExtra("PRICEU1",derivedTables.getString(derivedTables.getColumnIndex("PRICEU1")));
                    intent.putExtra("PRICEU2",derivedTables.getString(derivedTables.getColumnIndex("PRICEU2")));
                    intent.putExtra("PRICEU3",derivedTables.getString(derivedTables.getColumnIndex("PRICEU3")));
                    intent.putExtra("qty_unit2",derivedTables.getString(derivedTables.getColumnIndex("UNIT2_QTY")));
                    intent.putExtra("qty_unit3",derivedTables.getString(derivedTables.getColumnIndex("UNIT3_QTY")));
                    intent.putExtra("sale_unit_index",derivedTables.getInt(derivedTables.getColumnIndex("DEF_SALE_UNIT_INDEX")));
                }
                derivedTables.close();
                db.close();
                // Request code 1 is the only code onActivityResult acts on.
                startActivityForResult(intent,1);
             }
        });
        // Opens the same popup for an existing line. The position sent as ipos makes the result
        // update or delete that line, and the line's current price and quantity are passed in as
        // the starting values.
        lvSales.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (!action.contains("New")) {
                    if (!action.contains("Edit")) return;

                }
                // position indexes items directly; this holds because getItemId and getItem in
                // SaleItemAdapter use the same position.
                final SaleItem saleItem = items.get(position);
                selectedProductName = saleItem.getProdName();
                selectedProductId = saleItem.getProdId().toString();
                selectedCost = saleItem.getCost().toString();
                selectedPrice = saleItem.getPrice().toString();
                selectedUnit = saleItem.getUnit();
                selectedTaxRate=saleItem.getTaxRate().toString();
                Intent intent = new Intent(getApplicationContext(),popSaleItem.class);
                intent.putExtra("ipos",position);
                intent.putExtra("pID", selectedProductId);
                intent.putExtra("pname", selectedProductName);
                intent.putExtra("punit",selectedUnit);
                intent.putExtra("pcost", selectedCost);
                intent.putExtra("isEditPrice",editPriceEnabled);
                intent.putExtra("price", selectedPrice);
                intent.putExtra("clienttype",clientType);
                intent.putExtra("tax_rate", selectedTaxRate);
                intent.putExtra("qty",saleItem.getQty().toString());
                intent.putExtra("FromActivity","SO");
                SQLiteDatabase db = dbHelper.getReadableDatabase();
                String sql = "Select * from products where ID=?";
                Cursor derivedTables = db.rawQuery(sql, new String[]{selectedProductId});
                if (derivedTables.moveToFirst()) {
                    intent.putExtra("UNIT1",derivedTables.getString(derivedTables.getColumnIndex("UOM")));
                    intent.putExtra("UNIT2",derivedTables.getString(derivedTables.getColumnIndex("UNIT2")));
                    intent.putExtra("UNIT3",derivedTables.getString(derivedTables.getColumnIndex("UNIT3")));
                    intent.putExtra("PRICEU1",derivedTables.getString(derivedTables.getColumnIndex("PRICEU1")));
                    intent.putExtra("PRICEU2",derivedTables.getString(derivedTables.getColumnIndex("PRICEU2")));
                    intent.putExtra("PRICEU3",derivedTables.getString(derivedTables.getColumnIndex("PRICEU3")));
                    intent.putExtra("qty_unit2",derivedTables.getString(derivedTables.getColumnIndex("UNIT2_QTY")));
                    intent.putExtra("qty_unit3",derivedTables.getString(derivedTables.getColumnIndex("UNIT3_QTY")));
                    intent.putExtra("sale_unit_index",derivedTables.getInt(derivedTables.getColumnIndex("DEF_SALE_UNIT_INDEX")));

                }
                derivedTables.close();
                db.close();

                startActivityForResult(intent,1);
            }
        });
        // The picker opens on today's date, not on the order's current billDate.
        dateField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar mcurrentDate = Calendar.getInstance();
                int mYear = mcurrentDate.get(Calendar.YEAR);
                int mMonth = mcurrentDate.get(Calendar.MONTH);
                int mDay = mcurrentDate.get(Calendar.DAY_OF_MONTH);
                DatePickerDialog mDatePicker = new DatePickerDialog(SaleOrder.this, new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker datepicker, int selectedyear, int selectedmonth, int selectedday) {
                        DecimalFormat df2 = new DecimalFormat("00");
                        String sday = df2.format(selectedday);
                        // DatePicker months start at zero, so month index 2 becomes "03"; day 5
                        // becomes "05".
                        String smonth = df2.format(selectedmonth + 1);
                        DecimalFormat df4 = new DecimalFormat("0000");
                        String syear = df4.format(selectedyear);
                        // Rebuilt as yyyyMMdd to match the format that onCreate and saveOrder
                        // expect.
                        billDate = syear + smonth + sday;
                        dateField.setText(sday + "-" + smonth + "-" + syear);
                        modified = true;

                    }
                }, mYear, mMonth, mDay);
                mDatePicker.setTitle("Select date");
                mDatePicker.show();
            }
        });

    }

    /**
     * Cursor adapter for the product search results list.
     */
    private class ProductCursorAdapter extends CursorAdapter {
        /**
         * Flags of 0 turn off automatic requery; new results arrive only through changeCursor.
         */
        public ProductCursorAdapter(Context context, Cursor cursor) {
            super(context, cursor, 0);

        }

        // The newView method is used to inflate a new view and return it,
        // you don't bind any data to the view at this point.
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Inflates the row layout only; data is filled in later by bindView.
            return LayoutInflater.from(context).inflate(R.layout.searchproduct, parent, false);
        }

        // The bindView method is used to bind all data to a given view
        // such as setting the text on a TextView.
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            TextView tvBody = (TextView) view.findViewById(R.id.sprod_name);
            TextView tvUnit = (TextView) view.findViewById(R.id.spDescription);
            TextView productID = (TextView) view.findViewById(R.id.sprod_id);
            TextView productCost = (TextView) view.findViewById(R.id.sprod_cost);
            TextView productPrice = (TextView) view.findViewById(R.id.sprod_price);
            TextView productpRate = (TextView) view.findViewById(R.id.sprod_prate);
            TextView productUnit = (TextView) view.findViewById(R.id.sprod_unit);
            TextView tax_rate=(TextView) view.findViewById(R.id.tax_rate);

            // Extract properties from cursor
            String body = cursor.getString(cursor.getColumnIndexOrThrow("PROD_NAME"));
            // Builds the visible second line as "Code:", the code, "     Price :", the PRICEU1
            // price, " / " and the unit.
            String sUnit = "Code:"+cursor.getString(cursor.getColumnIndexOrThrow("PROD_CODE"));
            sUnit += "     Price :"+cursor.getString(cursor.getColumnIndexOrThrow("PRICEU1"));
            sUnit += " / "+cursor.getString(cursor.getColumnIndexOrThrow("UOM"));
            tvBody.setText(body);
            tvUnit.setText(sUnit);
            // These fields are hidden below but still carry the row's id, cost, price, unit and
            // tax rate for the search click listener, which reads them back by id.
            productID.setText(cursor.getString(cursor.getColumnIndexOrThrow("_id")));
            productCost.setText(cursor.getString(cursor.getColumnIndexOrThrow("COST")));
            productPrice.setText(cursor.getString(cursor.getColumnIndexOrThrow("PRICEU1")));
            productUnit.setText(cursor.getString(cursor.getColumnIndexOrThrow("UOM")));
            String ltax_rate=cursor.getString(cursor.getColumnIndexOrThrow("TAX_RATE"));
            // A missing or empty tax rate is shown as "0", so the click listener never forwards an
            // empty rate.
            if (ltax_rate!=null && !ltax_rate.isEmpty()){
                tax_rate.setText (ltax_rate);
            }
            else
            {
                tax_rate.setText ("0");
            }

            // Hiding them leaves only the name and description line visible in the row.
            productID.setVisibility(View.GONE);
            productCost.setVisibility(View.GONE);
            productUnit.setVisibility(View.GONE);
            productPrice.setVisibility(View.GONE);
            productpRate.setVisibility(View.GONE);
            tax_rate.setVisibility(View.GONE);
        }
    }
    /** Adapter for the rows of the sale order items list. */
    public class SaleItemAdapter extends BaseAdapter {
        Activity activity;
        /**
         * Points to the activity's own list, so no copy is kept and changes are visible after
         * notifyDataSetChanged.
         */
        public ArrayList<SaleItem> items;
        SmartLinkHelper appHelper=new SmartLinkHelper();
        public SaleItemAdapter(Activity activity, ArrayList<SaleItem> items) {
            this.activity = activity;
            this.items = items;
        }
        public int getCount() {
            return this.items.size();
        }
        public Object getItem(int position) {
            return this.items.get(position);
        }

        public long getItemId(int position) {

            // The id is the list position, matching the index that the line click listener uses.
            return position;
        }

        /**
         * Recycles convertView when one is given and keeps its TextViews in a ViewHolder tag, so
         * findViewById runs only when a row is first inflated.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View vi = convertView;
            ViewHolder holder;
            LayoutInflater inflater = activity.getLayoutInflater();

            if (convertView == null) {

                vi = inflater.inflate(R.layout.sale_item_row, parent, false);
                holder = new ViewHolder();
                holder.slNo = (TextView) vi.findViewById(R.id.SlNo);
                holder.pname = (TextView) vi.findViewById(R.id.pname);
                holder.PDesc = (TextView) vi.findViewById(R.id.Desc);
                vi.setTag(holder);
            } else
                holder = (ViewHolder) vi.getTag();
            SaleItem bi = items.get(position);
            holder.slNo.setText(bi.getSlNo().toString());
            // The name is shown with the unit price in brackets; the formatted amount is trimmed
            // to drop its padding.
            String name=bi.getProdName().toString()+"( @ "+appHelper.formatAmountPadded(bi.getPrice(),currencyName).toString().trim()+")";
            holder.pname.setText(name);
            holder.PDesc.setText(bi.getQty().toString().trim());

            return vi;
        }

        private class ViewHolder {
            TextView slNo;
            TextView pname;
            TextView PDesc;
            ViewHolder() {
            }
        }


    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("BillID", billId);
        outState.putString("Action", action);
        outState.putString("BillDate", billDate);
        if (billNo != null) outState.putLong("BillNo", billNo);
        outState.putSerializable("Items", items);
        outState.putBoolean("Modified", modified);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_sales_bill, menu);
        // The hold action from the shared sales menu is removed here.
        menu.removeItem(R.id.action_hold);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_proceed_sale) {
            Long SaleID = Long.parseLong("0");
            if (!action.equals("New")) {
                SaleID=Long.parseLong(billId);
            }
            if (modified) {
                SaleID=saveOrder();
            }
            if (SaleID> 0) {
                Intent intent = new Intent(getApplicationContext(), SOPopOptions.class);
                intent.putExtra("SO_id", SaleID);
                intent.putExtra("Action", action);
                startActivity(intent);
                SaleOrder.this.finish();
            }

        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Passing null makes the adapter close the last search cursor before the activity goes
        // away.
        productAdapter.changeCursor(null);
        super.onDestroy();
    }
}
