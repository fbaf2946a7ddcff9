/*
 * Runs a screen for entering, editing and viewing a sales return: the user finds products by code
 * or name, turns them into lines through the popSaleItem screen, and saves one header row in the
 * sales return table plus one sub row per line. Each edit of the search box calls searchProducts,
 * which fills productList through SearchCursorAdapter. A tap on a found product or on an existing
 * line starts popSaleItem with request code 1, and onActivityResult then adds, updates or removes
 * a line in the items list and calls recalculate. The modified flag is set by line changes and
 * date picks and cleared by loading or saving; it decides whether proceeding saves and whether
 * back asks for confirmation. saveBill works out GST or VAT per line from product rates, following
 * the Tax_System and Tax_Addition settings read in onCreate, and its row id is passed on to
 * SaleRetPop.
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
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class SalesReturn extends AppCompatActivity {
    /**
     * billDate holds the bill date as a yyyyMMdd digit string, which saveBill parses with
     * Long.parseLong; customer stays null in this screen, so saveBill writes a blank customer.
     */
    String billDate,customer,customerId,customerName,customerArea,customerPhone;
    /**
     * Filled from the stored bill by loadBill, or from the serial counter when saveBill stores a
     * new bill.
     */
    Long billNo;


    //UI
    private ListView productList,itemList ;

    /**
     * These product fields are set by the two list click handlers just before they build the
     * popSaleItem intent.
     */
    private String productId;
    private String productName;
    private String productCost;
    private String productPrice;
    private String productUnit;
    private String taxRate;
    /**
     * dateEdit only displays the date; billDate holds the value that is saved.
     */
    EditText searchEdit, dateEdit;
    TextView totalText;
    SaleItemAdapter itemAdapter;
    SmartLinkHelper salesHelper;
    private ArrayList<SaleItem> items;
    SmartLinkDatabaseHelper dbHelper;
    Cursor cursor;
    /**
     * modified is true while there are unsaved line or date changes; taxAdded tells whether tax is
     * added on top of line amounts (true) or already included in them (false).
     */
    Boolean modified = false,taxAdded = false;
    /**
     * action is "New" for a fresh bill, otherwise whatever the caller passed, such as "Edit",
     * "View" or "Print"; editing controls and list taps react only to "New" and "Edit".
     */
    String billId = null,action = "New";
    private String lastSearch = "";
    BigDecimal total = BigDecimal.ZERO;
    /**
     * Built here with a null cursor and built again in onCreate; searchProducts later swaps in
     * each result cursor.
     */
    SearchCursorAdapter searchAdapter = new SearchCursorAdapter(this, cursor);
    /**
     * Overwritten in onCreate with the upper-cased Tax_System setting, which must be GST, VAT or
     * OFF.
     */
    private String taxSystem = "OFF";
    /**
     * isRestricted is true when the helper reports login day 0; editPrice, which goes to
     * popSaleItem, is then read from a setting.
     */
    Boolean isRestricted = true, editPrice = true;
    String currencyName = "";



    /**
     * Feeds product search rows to productList; besides the visible name and description, each row
     * keeps id, cost, price, unit and tax rate in hidden views that the productList click handler
     * reads back.
     */
    private class SearchCursorAdapter extends CursorAdapter {
        public SearchCursorAdapter(Context context, Cursor cursor) {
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
            TextView tvBody = (TextView) view.findViewById(R.id.sprod_name);
            final String description;
            TextView tvSubBody = (TextView) view.findViewById(R.id.spDescription);
            TextView tvID = (TextView) view.findViewById(R.id.sprod_id);
            TextView tvCost = (TextView) view.findViewById(R.id.sprod_cost);
            TextView tvPrice = (TextView) view.findViewById(R.id.sprod_price);
            TextView tvprate = (TextView) view.findViewById(R.id.sprod_prate);
            TextView tvUnit = (TextView) view.findViewById(R.id.sprod_unit);
            TextView tvTaxRate = (TextView) view.findViewById(R.id.tax_rate);

            // Extract properties from cursor
            String body = cursor.getString(cursor.getColumnIndexOrThrow("PROD_NAME"));
            // Builds the second visible line from code, first-unit price and unit, in the form
            // "Code:<code>   Price :<price> / <unit>".
            description = "Code:"+ cursor.getString(cursor.getColumnIndexOrThrow("PROD_CODE")) +"   Price :"+ cursor.getString(cursor.getColumnIndexOrThrow("PRICEU1"))+" / " +cursor.getString(cursor.getColumnIndexOrThrow("UOM"));


            // Populate fields with extracted properties
            tvBody.setText(body);
            tvSubBody.setText(description);
            tvID.setText(cursor.getString(cursor.getColumnIndexOrThrow("_id")));
            tvCost.setText(cursor.getString(cursor.getColumnIndexOrThrow("COST")));
            tvPrice.setText(cursor.getString(cursor.getColumnIndexOrThrow("PRICEU1")));
            tvUnit.setText(cursor.getString(cursor.getColumnIndexOrThrow("UOM")));


            // A null or empty tax rate becomes "0", so the click handler always passes popSaleItem
            // a numeric rate string.
            String t1 = cursor.getString(cursor.getColumnIndexOrThrow("TAX_RATE"));
            if(t1 == null || t1.isEmpty())
              t1 = "0";

            tvTaxRate.setText(t1);

            // Only name and description stay visible; the other views remain in the row as data
            // holders for the click handler.
            tvID.setVisibility(View.GONE);
            tvCost.setVisibility(View.GONE);
            tvUnit.setVisibility(View.GONE);
            tvPrice.setVisibility(View.GONE);
            tvprate.setVisibility(View.GONE);
            tvTaxRate.setVisibility(View.GONE);

        }


    }

    /**
     * Replaces the current lines with the stored bill whose _id is billId: the header row gives
     * date and bill number, and the sub rows, ordered by SL_No, become SaleItem lines. Returns
     * false when billId is empty or no header row exists. Needs items, itemAdapter, dateEdit and
     * totalText to exist first, which is why onCreate calls it only after setting them.
     */
    private Boolean loadBill() {
        clearItems();

        // billId must be non-null here, since isEmpty is called on it directly.
        if(billId.isEmpty())
            return false;

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // The header table is queried first; when no row matches, the cursor and database are
        // closed and nothing else is read.
        cursor = db.rawQuery("select * from sales_RET where _id=" + billId + ";", null);


        if(!cursor.moveToFirst()){
            cursor.close();
            db.close();
            return false;
        }
        SimpleDateFormat formatter;

        formatter = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
        // BILL_DATE is read twice: once as text into the billDate field for later saves, and once
        // as a number for the formatted date shown in dateEdit.
        Long billDate = cursor.getLong(cursor.getColumnIndex("BILL_DATE"));

        this.billDate = cursor.getString(cursor.getColumnIndex("BILL_DATE"));

        dateEdit.setText(salesHelper.formatLongDate(cursor.getLong(cursor.getColumnIndex("BILL_DATE"))));
        this.billNo = cursor.getLong(cursor.getColumnIndex("BILL_NO"));

        cursor.close();

        // The same cursor field is reused for the sub rows, so the header cursor has to be closed
        // before this query.
        cursor = db.rawQuery("select * from sales_RET_sub where SALE_ID=" + billId + " order by SL_No;", null);

        if(cursor != null) {
            while (cursor.moveToNext()) {
                Integer slNo = cursor.getInt(cursor.getColumnIndex("SL_No"));
                Integer prodID = cursor.getInt(cursor.getColumnIndex("PROD_ID"));
                // Code and name are not stored in the sub row, so each comes from a separate
                // helper lookup by product id.
                String pCode = salesHelper.getProductCode(prodID,dbHelper);
                String pName = salesHelper.getProductName(prodID,dbHelper);

                BigDecimal cost = salesHelper.toBigDecimal(cursor.getString(cursor.getColumnIndex("COST")));
                BigDecimal price = salesHelper.toBigDecimal(cursor.getString(cursor.getColumnIndex("PRICE")));
                BigDecimal qty = salesHelper.toBigDecimal(cursor.getString(cursor.getColumnIndex("QTY")));
                String u = cursor.getString(cursor.getColumnIndex("UOM"));

                // Writes into the shared taxRate field, which the click handlers also set; a
                // missing or empty value becomes "0" so toBigDecimal gets a number.
                taxRate = (cursor.getString(cursor.getColumnIndex("TAX_RATE")));
                if(taxRate == null || taxRate.equals("") || taxRate.isEmpty())
                    taxRate = "0";

                // Stored SL_No values are kept as loaded; no renumbering happens here.
                SaleItem sitem = new SaleItem(slNo,prodID,pCode,pName,cost,price,qty, salesHelper.toBigDecimal(taxRate),u);

                items.add(sitem);

            }
        }

        cursor.close();

        if(db.isOpen())
            db.close();
        // Passing false keeps the loaded serial numbers while the total is recomputed; modified is
        // cleared afterwards because loading is not an edit.
        recalculate(false);
        modified = false;
        return true;
    }

    /**
     * Also resets modified, so a bill that was cleared and not changed since will not prompt on
     * back.
     */
    private void clearItems() {
        items.clear();
        itemAdapter.notifyDataSetChanged();
        modified = false;
    }

    public void recalculate(Boolean slnorecalc){
        total = BigDecimal.ZERO;
        int i = 0;
        while(i < items.size()){
            BigDecimal r = items.get(i).getQuantity().multiply(items.get(i).getPrice());
            total = total.add(r);
            if((slnorecalc))
                items.get(i).setSlNo(i + 1);
            i++;
        }
        // After the loop i equals items.size(), so it serves as the line count.
        totalText.setText(i + " Item(s) "+ salesHelper.formatAmountPadded(total,currencyName).toString());
    }

    /**
     * Saves the return and returns its row id, or 0 when any check or insert fails; callers treat
     * 0 as "not saved". The order is registration check, day-close check, empty-list check, then
     * header write and one sub row per line, and finally one update of the tax totals on the
     * header.
     */
    public Long saveBill(){
        Context context;

        dateEdit.setError(null);
        context = getApplicationContext();
        // When checkRegistration returns true, the Register screen opens and nothing is saved.
        if(salesHelper.checkRegistration(dbHelper,getApplicationContext())){
            Intent registerIntent = new Intent(context, Register.class);
            startActivity(registerIntent);
            return Long.parseLong("0");
        }


        // A positive status blocks the save; going by the messages, 1 means the day is closed, 2
        // means an earlier day close is pending, and 3 means a future date. Any other positive
        // value blocks without a message.
        int dayStatus = salesHelper.getDayCloseStatus(billDate, dbHelper);
        if(dayStatus > 0) {
            if (dayStatus == 1) {
                dateEdit.setError("Day Closed ");
                Toast.makeText(this, "Day Closed", Toast.LENGTH_LONG).show();
            } else if (dayStatus == 2) {
                dateEdit.setError("Previous Day Close pending ");
                Toast.makeText(this, "Previous Day Close pending ", Toast.LENGTH_LONG).show();
            } else if (dayStatus == 3){
                dateEdit.setError("Cant accept Future date");
                Toast.makeText(this, "Cant accept Future date", Toast.LENGTH_LONG).show();
            }
            return Long.parseLong("0");
        }

        // Checked before the database is opened, so nothing is written for an empty bill.
        if(items.size() <=0 ){
            Toast.makeText(this,"No Items",Toast.LENGTH_LONG).show();
            return Long.parseLong("0");
        }



        // billDate must be a plain digit string such as yyyyMMdd, or parseLong throws.
        dateEdit.setText(salesHelper.formatLongDate(Long.parseLong(billDate)));
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (action.equals("New")) {
            // Only new bills take a number from the "Sret_no" counter; edited bills keep the
            // billNo that loadBill read.
            this.billNo = salesHelper.nextSerialNo("Sret_no",true,dbHelper);
        }
        DecimalFormat df = new DecimalFormat("0000");
        // Pads the number to at least four digits: 7 becomes "0007", while 12345 stays "12345".
        String businessNo = df.format(billNo);

        ContentValues BillValues = new ContentValues();
        Long BillId;
        BigDecimal taxamt = BigDecimal.ZERO;

        // A new bill gets a full header with blank customer, zero discount, tendered cash and
        // charges, a creation stamp and the total; its tax columns are filled by the update after
        // the line loop.
        if(action.equals("New")) {
            BillValues.put("BILL_NO", businessNo);
            BillValues.put("BILL_DATE", billDate);
            // customer is set to null in onCreate and nowhere else in this screen, so the
            // blank-customer branch is the one that runs.
            if (customer != null) {
                BillValues.put("CUST_ID", customerId);
                BillValues.put("CUST_NAME", customerName);
                BillValues.put("CUST_PHONE", customerPhone);
                BillValues.put("CUST_AREA", customerArea);
            } else {
                BillValues.put("CUST_ID", 0);
                BillValues.put("CUST_NAME", "");
                BillValues.put("CUST_PHONE", "");
                BillValues.put("CUST_AREA", "");
            }

            BillValues.put("NOTES", "");
            BillValues.put("DISC_AMT", 0);
            BillValues.put("CASH_TEND", 0);
            BillValues.put("ADD_CHARGES", 0);

            BillValues.put("CREATE_ON", salesHelper.formatDateTime(new Date()));

            BillValues.put("AMOUNT",total.toString());

            BillValues.put("SALE_MODE",0);
            try {
                // insert returns the new row id, or -1 on failure, which is handled just below;
                // the exception path covers errors that are thrown.
                BillId = db.insert("SALES_RET",null,BillValues);
            } catch (SQLiteException se) {
                Toast.makeText(this, "Error In Save" + se.getMessage(), Toast.LENGTH_LONG).show();
                if(db.isOpen())
                    db.close();
                return Long.parseLong("0");

            }
            // A -1 id means the header was not stored, so no sub rows are written.
            if (BillId == -1) {
                Toast.makeText(this, "Error In Save", Toast.LENGTH_LONG).show();
                if(db.isOpen())
                    db.close();
                return Long.parseLong("0");
            }
        }
        else{
            // An existing bill keeps its id: the header gets new amount, date and edit stamp, and
            // every old sub row is deleted so the loop below writes the current lines from
            // scratch.
            BillId = Long.parseLong(billId);
            BillValues.put("AMOUNT",total.toString());
            BillValues.put("BILL_DATE", billDate);
            BillValues.put("EDIT_ON",salesHelper.formatDateTime(new Date()));
            db.update("Sales_RET", BillValues, "_id = ?",new String[]{String.valueOf(billId)});
            db.execSQL("Delete from sales_RET_sub where sale_id="+billId);
        }

        BigDecimal CGstTotal = BigDecimal.ZERO;
        BigDecimal SGstTotal = BigDecimal.ZERO;
        String CGstRate = "0";
        String SGstRate = "0";
        String taxRate = "0";
        int i = 0;
        /*** get tax CGST,SGST rate from products **/

        while(i < items.size()) {
            // Rates come from the current product row, not from the rate kept on the line. The
            // rate variables live outside the loop, so if no product row matches, the line reuses
            // the previous line's rates, or "0" for the first line.
            Cursor tcursor = db.rawQuery("Select CGST_RATE,SGST_RATE,Tax_Rate from products where id=" + items.get(i).getProductId().toString(),null);
            if(tcursor != null)
            {
                if(tcursor.moveToFirst()){
                    CGstRate = tcursor.getString(0);
                    SGstRate = tcursor.getString(1);
                    taxRate =  tcursor.getString(2);
                }
                tcursor.close();
            }
            // Null or empty rates become "0" so the BigDecimal constructors below don't throw.
            if(CGstRate == null)
                CGstRate = "0";
            if( CGstRate.isEmpty())
                CGstRate = "0";

            if(SGstRate == null)
                SGstRate = "0";
            if( SGstRate.isEmpty())
                SGstRate = "0";
            if(taxRate == null)
                taxRate = "0";
            if( taxRate.isEmpty())
                 taxRate = "0";

            BigDecimal taxQty = BigDecimal.ZERO;

            // Tax is worked out on the line's amount as the SaleItem reports it.
            BigDecimal taxQty1 = items.get(i).getAmount();

            // In GST mode the line tax is split between CGST and SGST in proportion to the two
            // rates. SGST takes the remainder, so the two parts always add up to the line tax.
            if(taxSystem.equals("GST")){


                // Tax added on top: amount × rate / 100, rounded to 2 places. Example: 200.00 at
                // 18 gives 36.00.
                if(taxAdded) {
                    taxQty = taxQty1.multiply(new BigDecimal(taxRate)).divide(new BigDecimal("100"),
                            2, RoundingMode.HALF_EVEN);
                    taxamt = taxamt.add(taxQty);
                    // The split is skipped when there is no tax or when CGST and SGST rates sum to
                    // zero, which would otherwise divide by zero.
                    if(taxQty.compareTo(BigDecimal.ZERO) > 0 && new BigDecimal(CGstRate).add(new BigDecimal(SGstRate)).signum() != 0) {
                        // Per-rate-point tax, rounded to 2 places, times the CGST rate. Example:
                        // 36.00 with CGST 9 and SGST 9 gives 36.00 / 18 = 2.00, so CGST is 18.00
                        // and SGST is 36.00 − 18.00 = 18.00.
                        BigDecimal CGAmt = taxQty.divide(new BigDecimal(CGstRate).add(new BigDecimal(SGstRate)),
                                2, RoundingMode.HALF_EVEN).multiply(new BigDecimal(CGstRate));
                        CGstTotal = CGstTotal.add(CGAmt);
                        SGstTotal = SGstTotal.add(taxQty.subtract(CGAmt));
                    }

                }else
                {
                    // Tax already included: amount / (100 + rate), rounded to 2 places, then times
                    // rate. Example: 118.00 at 18 gives 1.00 × 18 = 18.00, while 100.00 at 18
                    // gives 0.85 × 18 = 15.30 because of the rounding in between.
                    taxQty = taxQty1.divide(new BigDecimal("100").add(new BigDecimal(taxRate)),
                            2, RoundingMode.HALF_EVEN).multiply(new BigDecimal(taxRate));

                    taxamt = taxamt.add(taxQty);

                    if(taxQty.compareTo(BigDecimal.ZERO) > 0 && new BigDecimal(CGstRate).add(new BigDecimal(SGstRate)).signum() != 0) {
                        BigDecimal CGAmt = taxQty.divide(new BigDecimal(CGstRate).add(new BigDecimal(SGstRate)),
                                2, RoundingMode.HALF_EVEN).multiply(new BigDecimal(CGstRate));
                        CGstTotal = CGstTotal.add(CGAmt);
                        SGstTotal = SGstTotal.add(taxQty.subtract(CGAmt));
                    }


                }


            }
            else if(taxSystem.equals("VAT")){
                // VAT mode uses the same two formulas as GST but keeps no CGST/SGST split; taxQty
                // starts at zero, so the add is the same as assigning.
                if(taxAdded) {
                    taxQty = taxQty.add(taxQty1.multiply(new BigDecimal(taxRate)).divide(new BigDecimal("100"),
                             2, RoundingMode.HALF_EVEN));
                }else
                {
                    taxQty = taxQty.add (taxQty1.divide(new BigDecimal("100").add(new BigDecimal(taxRate)),
                                2, RoundingMode.HALF_EVEN).multiply(new BigDecimal(taxRate)));
                }
                taxamt = taxamt.add(taxQty);
            }
            else {
                // With the tax system OFF, all three tax totals are set back to zero on every
                // line.
                SGstTotal = BigDecimal.ZERO;
                CGstTotal = SGstTotal;
                taxamt = CGstTotal;
            }
                    /** insert into sales return sub ***/


            ContentValues ItemValues = new ContentValues();
            // sale_id links the sub row to the header id, which is new or existing as decided
            // above.
            ItemValues.put("sale_id", BillId);
            ItemValues.put("prod_id", items.get(i).getProductId());
            ItemValues.put("SL_No", items.get(i).getSlNo());
            ItemValues.put("UOM", items.get(i).getUnit());
            ItemValues.put("COST",items.get(i).getCost().toString());
            ItemValues.put("PRICE",items.get(i).getPrice().toString());
            ItemValues.put("QTY",items.get(i).getQuantity().toString());
            // Stores the product's current rates from the lookup above; loadBill later reads
            // TAX_RATE back into the line.
            ItemValues.put("TAX_RATE",taxRate);

            ItemValues.put("CGST_RATE",CGstRate);
            ItemValues.put("SGST_RATE",SGstRate);

            try {
                db.insert("SALES_RET_SUB", null, ItemValues);
            }catch(SQLiteException ie){
                if(db.isOpen())
                    db.close();

                Toast.makeText(getApplicationContext(),"Error In Save products" +  ie.getMessage(), Toast.LENGTH_LONG).show();
                // On a failed line insert, the header and any lines already written stay in the
                // database and 0 is returned.
                return Long.parseLong("0");
            }

            i++;
        }
        /**** update total bill... ***/

        db.execSQL("Update Sales_RET set Tax_amt="+taxamt.toString()
                    +", SGST_AMT=" + SGstTotal.toString()
                    +",CGST_AMT=" + CGstTotal.toString()
                    +" where _id="+BillId.toString());


        // Reached only after every line is inserted and the header tax totals are updated;
        // modified is then cleared, so back and proceed no longer treat the bill as unsaved.
        Toast.makeText(this,"Saving Complete",Toast.LENGTH_LONG).show();
        modified = false;
        if(db.isOpen())
            db.close();

        // For a new bill this is the inserted row id; for an edit it is the existing id parsed
        // from billId.
        return BillId;

    }
    /**
     * Runs on every change of the search text: it queries products whose code or name contains the
     * text, shows the result list over the line list, and hands the cursor to searchAdapter.
     */
    public void searchProducts(){

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String search = searchEdit.getText().toString();

        // Both placeholders get the search text wrapped in % wildcards, so "ab" matches any code
        // or name that contains "ab".
        String sql = "prod_code like ? or prod_name like ? order by prod_name";
        String[] args = {"%" + search + "%", "%" + search + "%"};
        try {
            // An empty search runs a query that returns no rows, so the adapter gets an empty
            // cursor with the expected columns, and the line list comes back to the front.
            if (search.isEmpty()) {
                // Don't search for empty string
                cursor = db.rawQuery("select id as _id, prod_code,prod_name,cost,uom,PRICEU1,Tax_rate,barcode from products "
                        + " where 1=2 ", null);
                productList.setVisibility(View.INVISIBLE);
                itemList.bringToFront();

            } else {
                // One- and two-character searches are capped at 33 rows, since such short text
                // matches many products.
                if (search.length() < 3)
                    sql = sql +  " limit 33 ";

                cursor = db.rawQuery("select id as _id, prod_code,prod_name,cost,uom,PRICEU1,Tax_rate,barcode from products  where " + sql, args);
                productList.setVisibility(View.VISIBLE);
                productList.bringToFront();
            }
            // "No items found" appears only for searches of three or more characters, so short
            // partial input stays quiet.
            if(cursor.getCount() == 0 && search.length() > 2)
                Toast.makeText(this,"No items found",Toast.LENGTH_SHORT).show();
        }catch (Exception Ex){
            Toast.makeText(this,"Error In Search" + Ex.getMessage(),Toast.LENGTH_LONG).show();
            return;
        }

        db.close();
        // changeCursor closes the cursor the adapter held before, so each new search releases the
        // previous result.
        searchAdapter.changeCursor(cursor);
        productList.setAdapter    (searchAdapter);
    }

    /**
     * Handles the popSaleItem result: the product list is hidden and the lines shown again, and
     * with request code 1 and RESULT_OK the result either deletes a line, adds a new one (ipos
     * below 0) or updates price and quantity of line ipos.
     */
    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);

        productList.setVisibility(View.INVISIBLE);
        itemList.setVisibility(View.VISIBLE);
        itemList.bringToFront();

        if (reqCode ==1) {
            if (resultCode == Activity.RESULT_OK) {
                searchEdit.setText("");
                // Any accepted result counts as a change, so back will ask before discarding.
                modified = true;
                // An Option containing "DEL" marks a deletion of the item at ipos. An ipos that is
                // out of range throws, the exception is ignored, and the list stays as it was.
                if (data.getStringExtra("Option").contains("DEL")) {
                    try {
                        items.remove(data.getIntExtra("ipos", -1));
                    } catch (Exception e) {
                    }

                    recalculate(true);
                    itemAdapter.notifyDataSetChanged();
                } else {
                    // prodID has to be an integer string, or parseInt throws.
                    Integer pID = Integer.parseInt(data.getStringExtra("prodID"));
                    String pcode = data.getStringExtra("pcode");
                    String pname = data.getStringExtra("pname");
                    String unit = data.getStringExtra("unit");
                    BigDecimal pcost = salesHelper.toBigDecimal(data.getStringExtra("cost"));
                    BigDecimal pprice = salesHelper.toBigDecimal(data.getStringExtra("price"));
                    BigDecimal pQty = salesHelper.toBigDecimal(data.getStringExtra("qty"));
                    BigDecimal taxRate = salesHelper.toBigDecimal(data.getStringExtra("tax_rate"));

                    // -1 is both the default and the value the productList click sends, so a
                    // missing ipos also adds a new line.
                    int ipos = data.getIntExtra("ipos", -1);
                    if (ipos < 0) {
                        Integer slno;

                        // A new line takes the next serial number after the current last one; with
                        // three lines it becomes 4.
                        slno = items.size() + 1;
                        SaleItem sitem = new SaleItem(slno, pID, pcode, pname, pcost, pprice, pQty,taxRate, unit);
                        items.add(sitem);
                    } else {
                        // Updating an existing line changes only price and quantity; unit, cost
                        // and tax rate stay as they were.
                        items.get(ipos).setPrice(pprice);
                        items.get(ipos).setQuantity(pQty);
                    }
                    // False keeps the serial numbers, since adding or updating leaves the order
                    // unchanged.
                    recalculate(false);
                    itemAdapter.notifyDataSetChanged();
                }

            }
        }
    }

    /**
     * Renders the line list; its items field points to the same list the activity changes, so the
     * activity calls notifyDataSetChanged after each change.
     */
    public class SaleItemAdapter extends BaseAdapter {

        SmartLinkHelper helper = new SmartLinkHelper();

        Activity activity;
        public ArrayList<SaleItem> items;

        public SaleItemAdapter(Activity activity, ArrayList<SaleItem> orderDetails) {
            this.activity = activity;
            this.items = orderDetails;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the row id; lines have no other stable id here.
            return position;
        }



        private class ItemViewHolder {
            TextView slNoView;
            TextView nameView;
            TextView descView;
        }

        /**
         * Reuses a recycled row and its ItemViewHolder when one is passed in; otherwise inflates
         * sale_item_row and keeps the three views in a holder set as the row's tag.
         */
        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            ItemViewHolder holder = null;
            LayoutInflater inflater = activity.getLayoutInflater();

            if (view == null) {
                view = inflater.inflate(R.layout.sale_item_row, viewGroup, false);

                holder = new ItemViewHolder();

                holder.slNoView = (TextView) view.findViewById(R.id.SlNo);
                holder.nameView = (TextView) view.findViewById(R.id.pname);
                holder.descView = (TextView) view.findViewById(R.id.Desc);

                view.setTag(holder);
            } else {
                holder = (ItemViewHolder) view.getTag();
            }

            SaleItem item = items.get(position);


            holder.slNoView.setText(item.getSlNo().toString());
            // Builds "name (qty unit @ price)" from the helper's padded formatting with the
            // padding trimmed; the third view shows the line amount the same way.
            String nameDescripation = item.getProductName().toString() + " (" + helper.formatAmountPadded(item.getQuantity(),currencyName).toString().trim();
            nameDescripation += " " +  item.getUnit().toString();
            nameDescripation = nameDescripation +" @ " + helper.formatAmountPadded(item.getPrice(),currencyName).toString().trim() + ")";
            holder.nameView.setText( nameDescripation );
            holder.descView.setText(helper.formatAmountPadded(item.getAmount(),currencyName).toString().trim());


            return view;
        }
    }

    /**
     * Closes at once when there are no lines or the screen is only for viewing or printing;
     * otherwise asks before discarding unsaved changes.
     */
    @Override
    public void onBackPressed() {
        if(itemList.getCount() == 0){
            finish();
            return;
        }
        // contains rather than equals, so any action text that includes "View" or "Print" counts.
        if(action.contains("View")||action.contains("Print")){
            finish();
            return;
        }


        if(modified){
            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle("Discard Changes ?")
                    .setMessage("Are you sure to close this screen ?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }


                    })
                    .setNegativeButton("No", null)
                    .show();
        }
        else
            finish();

    }

    /**
     * Sets up views, settings and listeners, then decides the mode: with no extras a new bill
     * dated today, with extras the bill given by BillID and Action, and after recreation the saved
     * BillID, Action and BillDate.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // The adapter made in the field initializer is replaced here; cursor is still null at this
        // point.
        searchAdapter = new SearchCursorAdapter(this, cursor);
        setContentView(R.layout.activity_sales_return);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        salesHelper = new SmartLinkHelper();
        // The database name comes from the helper's getFinYearDbName, so each such name opens its
        // own database.
        dbHelper = new SmartLinkDatabaseHelper(this ,salesHelper.getFinYearDbName(this)  );

        customerId = "";
        customerName = "";
        customerPhone = "";
        customerArea = "";

        if(salesHelper.getLoginDay(this) == 0 )
            isRestricted = true;
        else
            isRestricted = false;

        searchEdit = (EditText) findViewById(R.id.EditTextProdSaleSearch);
        dateEdit = (EditText) findViewById(R.id.editTextDate);
        productList = (ListView) findViewById(R.id.ListViewProdSale);
        productList.setVisibility(View.INVISIBLE);
        itemList = (ListView) findViewById(R.id.ListViewSaleItems);
        totalText = (TextView) findViewById(R.id.tvTotalBill);

        // items must exist before loadBill runs below, because loadBill clears and fills this
        // list.
        items = new ArrayList<SaleItem>();
        itemAdapter = new SaleItemAdapter(this, items);
        itemList.setAdapter(itemAdapter);


        // TYPE_NULL keeps the soft keyboard from opening on the date field; dates come in only
        // through the picker set up at the end.
        dateEdit.setInputType(InputType.TYPE_NULL);

        customer = null;

        // The getOrCreateSetting calls read a setting and pass along a default, description, type
        // and two numbers; currency_name defaults to an empty string.
        currencyName = dbHelper.getOrCreateSetting("currency_name", "", "Currency  short Name", "String", 502, 0);

        // Upper-casing makes the later checks in saveBill match "gst" or "vat" too.
        taxSystem = dbHelper.getOrCreateSetting("Tax_System","OFF",
                "TAX System : GST / VAT / OFF","String",126,0).toUpperCase();
        String ta = dbHelper.getOrCreateSetting("Tax_Addition","False",
                "TAX to be added extra to price","Boolean",127,0);
        // Only the exact text "True" turns on tax-on-top; any other value means prices already
        // include tax.
        taxAdded =  (ta.equals("True"))? true:false;

        // finish only schedules closing, so the rest of onCreate still runs for an invalid tax
        // system.
        if(!((taxSystem.equals("GST"))||(taxSystem.equals("VAT"))
                ||(taxSystem.equals("OFF")))){
            Toast.makeText(this,"Invalid Tax System set : should be GST or VAT or OFF",Toast.LENGTH_LONG).show();
            finish();
        }

        // Only onTextChanged does work, so every keystroke triggers a fresh database search.
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                searchProducts();
            }
        });


        Bundle extras = getIntent().getExtras();
        // savedInstanceState is null on a first start, so this branch reads the launching intent.
        if (savedInstanceState == null) {
            if (extras == null) {
                this.billId = null;
                this.action = "New";
                // billDate is kept as yyyyMMdd for saving, while the field shows dd-MM-yyyy.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
                this.billDate = formatter.format(new Date()) ;
                formatter = new SimpleDateFormat("dd-MM-yyyy");
                this.dateEdit.setText(formatter.format(new Date()));
            } else {
                // BillID must be present whenever the intent has extras, because loadBill calls
                // isEmpty on it.
                this.billId = extras.getString("BillID");
                this.action = extras.getString("Action");
                loadBill();
                if(!action.equals("New"))
                    action.equals("Edit");
            }
            toolbar.setTitle(action + " Sales Return");
            setSupportActionBar(toolbar);
        } else {
            // On recreation the lines are read again from the database for non-new bills, and then
            // the saved BillDate replaces the date loadBill read, so a date picked but not yet
            // saved is kept.
            this.billId = savedInstanceState.getString("BillID");
            this.action = savedInstanceState.getString("Action");
            if(!action.equals("New"))
                loadBill();
            this.billDate = savedInstanceState.getString("BillDate");
        }
        // Any action other than Edit or New locks the date and search fields, making the screen
        // read-only.
        if(!(action.equals("Edit")||action.equals("New"))){
            dateEdit.setEnabled(false);
            searchEdit.setEnabled(false);
        }
        // Unrestricted users can always change prices; restricted users follow the
        // User_Sales_Price setting, which defaults to "True".
        if(!isRestricted)
            editPrice = true;
        else
        {
            String ep = dbHelper.getOrCreateSetting("User_Sales_Price",
                    "True"," change price in Sales",
                    "Boolean",
                    202, 0);
            if(ep.equals("True"))
                editPrice = true;
            else
                editPrice = false;
        }


        // A tap on a search result opens popSaleItem for a new line (ipos -1) with the values kept
        // in the row's hidden views, plus the product's unit and price details from the database.
        productList.setOnItemClickListener(new AdapterView.OnItemClickListener () {
            @Override
            public void onItemClick ( AdapterView<?> parent, View view, int position, long id)
            {
                if(action.contains("New") || action.contains("Edit")) {
                    // These reads rely on bindView having filled the hidden views of the tapped
                    // row.
                    productId = ((TextView) view.findViewById(R.id.sprod_id)).getText().toString();
                    productName = ((TextView) view.findViewById(R.id.sprod_name)).getText().toString();
                    productCost = ((TextView) view.findViewById(R.id.sprod_cost)).getText().toString();
                    productPrice = ((TextView) view.findViewById(R.id.sprod_price)).getText().toString();
                    productUnit = ((TextView) view.findViewById(R.id.sprod_unit)).getText().toString();
                    taxRate = ((TextView) view.findViewById(R.id.tax_rate)).getText().toString();

                    Intent intent = new Intent(getApplicationContext(), popSaleItem.class);


                    intent.putExtra("ipos", -1);
                    intent.putExtra("pID", productId);
                    intent.putExtra("pname", productName);
                    intent.putExtra("punit", productUnit);
                    intent.putExtra("pcost", productCost);
                    intent.putExtra("PRICEU1",productPrice);
                    intent.putExtra("tax_rate",taxRate);

                    intent.putExtra("isEditPrice", editPrice);




                    intent.putExtra("FromActivity","SB");
                    intent.putExtra("tax_rate",taxRate);
                    intent.putExtra("isEditPrice", editPrice);

                    // Adds unit names, their prices, the quantities of units 2 and 3, and the
                    // default sale unit index from the product row; if the row is missing, only
                    // the values read from the hidden views are sent.
                    SQLiteDatabase db = dbHelper.getReadableDatabase();
                    Cursor pcursor = db.rawQuery("Select * from products where ID=" + productId, null);
                    if (pcursor.moveToFirst()) {
                        intent.putExtra("UNIT1", pcursor.getString(pcursor.getColumnIndex("UOM")));
                        intent.putExtra("UNIT2", pcursor.getString(pcursor.getColumnIndex("UNIT2")));
                        intent.putExtra("UNIT3", pcursor.getString(pcursor.getColumnIndex("UNIT3")));
                        intent.putExtra("PRICEU1", pcursor.getString(pcursor.getColumnIndex("PRICEU1")));
                        intent.putExtra("PRICEU2", pcursor.getString(pcursor.getColumnIndex("PRICEU2")));
                        intent.putExtra("PRICEU3", pcursor.getString(pcursor.getColumnIndex("PRICEU3")));
                        intent.putExtra("qty_unit2", pcursor.getString(pcursor.getColumnIndex("UNIT2_QTY")));
                        intent.putExtra("qty_unit3", pcursor.getString(pcursor.getColumnIndex("UNIT3_QTY")));
                        intent.putExtra("sale_unit_index",pcursor.getInt(pcursor.getColumnIndex("DEF_SALE_UNIT_INDEX")));


                    }
                    pcursor.close();
                    db.close();

                    startActivityForResult(intent, 1);
                }
            }
        });
        // A tap on an existing line opens popSaleItem with its position as ipos, so
        // onActivityResult updates that line or deletes it.
        itemList.setOnItemClickListener(new AdapterView.OnItemClickListener () {
            @Override
            public void onItemClick ( AdapterView<?> parent, View view, int position, long id)
            {
                if(action.contains("New") || action.contains("Edit")) {
                    SaleItem item = items.get(position);

                    productName = item.getProductName();
                    productId = item.getProductId().toString();
                    productCost = item.getCost().toString();
                    productPrice = item.getPrice().toString();
                    taxRate = item.getTaxRate().toString();
                    productUnit = item.getUnit();

                    Intent intent;
                    intent = new Intent(getApplicationContext(), popSaleItem.class);

                    // Unlike the search path, this also sends the line's current price and
                    // quantity as "price" and "qty".
                    intent.putExtra("ipos", position);
                    intent.putExtra("pID", productId);
                    intent.putExtra("pname", productName);
                    intent.putExtra("punit", productUnit);
                    intent.putExtra("pcost", productCost);
                    intent.putExtra("isEditPrice", editPrice);
                    intent.putExtra("price", productPrice);
                    intent.putExtra("tax_rate", taxRate);
                    intent.putExtra("qty", item.getQuantity().toString());
                    intent.putExtra("FromActivity", "SO");

                    SQLiteDatabase db = dbHelper.getReadableDatabase();
                    Cursor pcursor = db.rawQuery("Select * from products where ID=" + productId, null);
                    if (pcursor.moveToFirst()) {
                        intent.putExtra("UNIT1", pcursor.getString(pcursor.getColumnIndex("UOM")));
                        intent.putExtra("UNIT2", pcursor.getString(pcursor.getColumnIndex("UNIT2")));
                        intent.putExtra("UNIT3", pcursor.getString(pcursor.getColumnIndex("UNIT3")));
                        intent.putExtra("PRICEU1", pcursor.getString(pcursor.getColumnIndex("PRICEU1")));
                        intent.putExtra("PRICEU2", pcursor.getString(pcursor.getColumnIndex("PRICEU2")));
                        intent.putExtra("PRICEU3", pcursor.getString(pcursor.getColumnIndex("PRICEU3")));
                        intent.putExtra("qty_unit2", pcursor.getString(pcursor.getColumnIndex("UNIT2_QTY")));
                        intent.putExtra("qty_unit3", pcursor.getString(pcursor.getColumnIndex("UNIT3_QTY")));
                        intent.putExtra("sale_unit_index",pcursor.getInt(pcursor.getColumnIndex("DEF_SALE_UNIT_INDEX")));

                    }
                    pcursor.close();
                    db.close();

                    startActivityForResult(intent, 1);
                }
            }
        });

        dateEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The picker always opens on today's date, not on the bill's current date.
                final Calendar cldr = Calendar.getInstance();
                int day = cldr.get(Calendar.DAY_OF_MONTH);
                int month = cldr.get(Calendar.MONTH);
                int year = cldr.get(Calendar.YEAR);
                // date picker dialog
                DatePickerDialog picker = new DatePickerDialog(SalesReturn.this,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year,int monthOfYear, int dayOfMonth) {
                                // monthOfYear counts from 0, hence +1; day 5 of the first month
                                // gives d "05" and m "01", and billDate becomes year + "01" +
                                // "05".
                                DecimalFormat df = new DecimalFormat("00");
                                String d = df.format(dayOfMonth);
                                String m = df.format(monthOfYear + 1);
                                df = new DecimalFormat("0000");
                                String y = df.format(year);
                                billDate = y + m + d ;
                                dateEdit.setText(d + "-" + m + "-" + y);
                                modified = true;

                            }
                        }, year, month, day);
                picker.setTitle("Select date");
                picker.show();

            }
        });
    }

    /**
     * Only BillID, Action and BillDate are kept across recreation; onCreate rebuilds the lines
     * from the database for non-new bills.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("BillID", billId);
        outState.putString("Action", action);
        outState.putString("BillDate", billDate);
    }

    /**
     * Uses the sales bill menu but removes its hold action.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_sales_bill, menu);
        menu.removeItem(R.id.action_hold);

        return true;
    }

    /**
     * Proceed saves first if there are unsaved changes, then opens SaleRetPop for the resulting id
     * and closes this screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_proceed_sale) {
             // Starts at 0 for a new bill, so an unmodified new bill never leaves this screen
             // through proceed.
             Long billId = Long.parseLong("0");;

            if(!action.equals("New"))
                billId =  Long.parseLong(this.billId);;

            // saveBill returns 0 on any failed check, which keeps the screen open below.
            if(modified)
                billId = saveBill();
            if(billId > 0) {
                Intent intent = new Intent(getApplicationContext(), SaleRetPop.class);
                intent.putExtra("sale_id", billId);
                intent.putExtra("Action", action);
                startActivity(intent);
                this.finish();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Clearing the adapter's cursor makes changeCursor close the last search cursor before the
     * activity goes away.
     */
    @Override
    protected void onDestroy() {
        searchAdapter.changeCursor(null);
        super.onDestroy();
    }
}
