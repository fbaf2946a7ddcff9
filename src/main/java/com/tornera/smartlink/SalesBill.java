/*
 * Runs the sales-bill screen. It keeps the bill's lines in memory, shows them with a running
 * total, and writes them to the sales tables with tax amounts and van stock changes. Lines come
 * from a product search list or a barcode. Each passes through the popSaleItem screen for quantity
 * and price and returns through onActivityResult. A bill can also start from a held bill, a
 * quotation, a sale order or a saved sale, and each loader fills saleItems before recalcTotal
 * shows the total. The action field gates editing and saving, hasChanges decides whether
 * proceeding saves first, and onSaveInstanceState carries everything across recreation.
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
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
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
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * The bill being built lives in fields shared by every handler. Each handler that changes
 * saleItems then calls recalcTotal, and saleItemAdapter must be notified before the list redraws.
 */
public class SalesBill extends AppCompatActivity
{
    /**
     * True when the Tax_Addition setting reads "True". saveBill then adds tax on top of each line
     * amount. When false, the line amount already includes tax and saveBill takes the tax out of
     * it.
     */
    Boolean taxAddition = false;
    /**
     * Row id of the saved sale, as text. It is null for new bills and comes from the BillID extra
     * or from saved state. saveBill parses it only on the Edit path. The proceed menu parses it
     * for every action other than "New".
     */
    String billId=null;
    /**
     * Screen mode from the Action extra. Only "New" and "Edit" allow item clicks and date changes.
     * Any other value, such as the "View" or "Print" checked in onBackPressed, leaves the screen
     * read-only.
     */
    String action="New";
    /**
     * onCreate resets this and saleOrderId to null before reading extras, and saveBill relies on
     * that. When both are still null, a new bill stores the selected customer with zero discount.
     * Otherwise it copies the customer and discount loaded from the source document.
     */
    String quoteId="";
    /**
     * loadSale also fills this from ADDI_SOS, and saveBill writes it to ADDI_SOS for new bills.
     */
    String saleOrderId="";

    EditText productSearchInput;
    EditText dateInput;
    EditText barcodeInput;
    EditText qtyInput;
    TextView totalText;
    ImageButton scanButton;

    /**
     * Shares the same list object as saleItems. Any add, remove or clear on saleItems needs
     * notifyDataSetChanged before the rows change on screen.
     */
    SaleItemAdapter saleItemAdapter;
    SmartLinkHelper utils;
    /**
     * Bill lines in display order. The serial number inside each SaleItem is separate from its
     * position and is renumbered only when recalcTotal is called with true.
     */
    private ArrayList<SaleItem> saleItems;
    SmartLinkDatabaseHelper database;
    /**
     * One cursor reused by the loaders, the barcode search and the product search. searchProducts
     * passes it to searchAdapter, which then holds it until the next changeCursor.
     */
    Cursor cursor;

    String custId="";
    String custName="";
    String custArea="";
    String custPhone="";
    /**
     * Discount amount as text. It is copied from DISC_AMT of a quotation or sale order and written
     * to the new bill; other bills keep "0".
     */
    String discount="0";
    /**
     * Mark typed in the hold dialog, which holdBill stores as REMARKS of the held bill.
     */
    private String remarks="";

    /**
     * Client type setting, passed unchanged to popSaleItem.
     */
    String clientType;
    /**
     * Bill date as eight digits, year then month then day, with no separators. The date picker,
     * the start-up branches and loadSale set it. saveBill checks it against day close and stores
     * it, while dateInput shows the same date as dd-MM-yyyy.
     */
    String billDate;
    /**
     * Set by any edit and by loading a held bill, quotation or sale order. Cleared by clearItems,
     * loadSale and a successful save. onBackPressed asks before discarding while it is true, and
     * the proceed menu calls saveBill only while it is true.
     */
    Boolean hasChanges = false;
    /**
     * Bill number. loadSale reads it for an existing bill, and saveBill takes the next serial for
     * a new one.
     */
    Long billNo;
    private ListView productSearchList;
    private ListView saleItemList;
    /**
     * These selected fields hold the product picked in either list and are copied into the
     * popSaleItem extras. The loaders also reuse selectedTaxRate as a scratch value while reading
     * lines.
     */
    private String selectedProdId;
    private String selectedProdName;
    private String selectedCost;
    private String selectedPrice;
    private String selectedUnit;
    private String selectedTaxRate;

    /**
     * onCreate builds this adapter again once the activity exists. The cursor field is still null
     * at both points, so the search list starts with no rows.
     */
    ProductSearchAdapter searchAdapter = new ProductSearchAdapter(this,cursor);

    /**
     * Sum of quantity times price over all lines, rebuilt from zero by each recalcTotal call.
     * holdBill and saveBill store it as AMOUNT.
     */
    BigDecimal total = BigDecimal.ZERO;

    /**
     * Upper-cased Tax_System setting. onCreate closes the screen unless it is GST, VAT or OFF, and
     * saveBill computes no tax under OFF.
     */
    private String taxSystem="OFF";
    /**
     * True when the helper reports login day 0. In that case, whether prices can be edited depends
     * on the User_Sales_Price setting.
     */
    Boolean isRestricted = true;
    Boolean canEditPrice = true;
    /**
     * Today as one integer of year, month and day digits, so later days compare larger. bindView
     * compares it with OFFER_DATE and SCHEME_DATE, which are read as integers too.
     */
    private int today = 0;
    String currencyName="";


    /**
     * Binds product search rows to the searchproduct layout. Besides the visible name,
     * description, offer and scheme, each row gets hidden views holding id, cost, unit, price and
     * tax rate. The product list click handler in onCreate reads them back for the popSaleItem
     * extras.
     */
    private class ProductSearchAdapter extends CursorAdapter
    {

        public ProductSearchAdapter(Context context, Cursor cursor)
        {
            // Flags 0 registers no content observer and no auto-requery. The list changes only
            // when searchProducts swaps in a new cursor.
            super(context, cursor, 0);
        }




        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return LayoutInflater.from(context).inflate(R.layout.searchproduct, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {

            TextView tvProdName = (TextView) view.findViewById(R.id.sprod_name);
            TextView tvProdDesc = (TextView) view.findViewById(R.id.spDescription);
            TextView tvProdID = (TextView) view.findViewById(R.id.sprod_id);
            TextView tvProdCost = (TextView) view.findViewById(R.id.sprod_cost);
            TextView tvProdSPrice = (TextView) view.findViewById(R.id.sprod_price);
            TextView tvProdSPrateRate= (TextView) view.findViewById(R.id.sprod_prate);
            TextView tvProdSPUnit = (TextView) view.findViewById(R.id.sprod_unit);
            TextView tvTaxRate = (TextView) view.findViewById(R.id.tax_rate);

            // Extract properties from cursor
            String body = cursor.getString(cursor.getColumnIndexOrThrow("PROD_NAME"));
            // Shows the van price when it is above zero, otherwise the unit 1 price PRICEU1. The
            // chosen value goes into the hidden price view, which becomes the default price in
            // popSaleItem. For example, VAN_PRICE 0 and PRICEU1 12.5 shows " Price : 12.5" and
            // stores 12.5.
            String van_price=cursor.getString(cursor.getColumnIndexOrThrow("VAN_PRICE"));
            tvProdSPrice.setText(cursor.getString(cursor.getColumnIndexOrThrow("VAN_PRICE")) );

            if (Double.parseDouble(van_price) <= 0)
            {
                van_price = " Price : " + cursor.getString(cursor.getColumnIndexOrThrow("PRICEU1"));
                tvProdSPrice.setText(cursor.getString(cursor.getColumnIndexOrThrow("PRICEU1")));
            }
            else {
                van_price = " V.Price : " + van_price;
            }

            // Yields text such as "  Van Stock : 8 V.Price : 11 / PCS", built from van stock, the
            // price label chosen above and the unit.
            String desc =
                    "  Van Stock : " + cursor.getString(cursor.getColumnIndexOrThrow("VAN_STOCK"))+ van_price
                            + " / " + cursor.getString(cursor.getColumnIndexOrThrow("UOM")) ;



           tvProdName.setText(body);
            tvProdDesc.setText(desc);

            tvProdID.setText(cursor.getString(cursor.getColumnIndexOrThrow("_id")));
            tvProdCost.setText(cursor.getString(cursor.getColumnIndexOrThrow("COST")));
            tvProdSPUnit.setText(cursor.getString(cursor.getColumnIndexOrThrow("UOM")));

            String taxRate =cursor.getString(cursor.getColumnIndexOrThrow("TAX_RATE"));

            TextView textView = (TextView) view.findViewById(R.id.tvOffer);
            BigDecimal offer_price;

            // The offer line appears only while today is on or before OFFER_DATE and the offer
            // price is above zero. In that case the price view also gets the strike-through flag.
            // An expired date or an offer of zero or less hides the line.
            if ( today <= cursor.getInt(cursor.getColumnIndex("OFFER_DATE")))
            {
                String oPrice = cursor.getString(cursor.getColumnIndex("OFFER_PRICE"));
                offer_price = utils.toBigDecimal(oPrice);



                if ( offer_price.compareTo(BigDecimal.ZERO) >0 )
                {
                    textView.setVisibility((view.VISIBLE));

                    String offerText = "Offer: " + currencyName +
                            utils.formatAmountPadded(utils.toBigDecimal(oPrice), currencyName).trim();
                    // OFFER_DATE is parsed as a long and passed to formatLongDate to show how long
                    // the offer holds.
                    offerText = offerText + ", V:" +
                            utils.formatLongDate( Long.parseLong(cursor.getString(cursor.getColumnIndex("OFFER_DATE"))));
                    textView.setText(offerText);
                    tvProdSPrice.setPaintFlags(tvProdSPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                }
                else
                {
                    textView.setVisibility((view.GONE));
                }
            }
            else
            {
                textView.setVisibility((view.GONE));
            }
            textView = (TextView) view.findViewById(R.id.tvscheme);

            // The scheme text is shown while today is on or before SCHEME_DATE. Nothing checks
            // whether the text itself is empty.
            if ( today <= cursor.getInt(cursor.getColumnIndex("SCHEME_DATE")))
            {
                String sch = cursor.getString(cursor.getColumnIndex("SCHEME_TEXT"));

                textView.setText(sch);
                textView.setVisibility((view.VISIBLE));
            }
            else
            {
                textView.setVisibility((view.GONE));
            }
            // A null or empty tax rate becomes "0", so the value the click handler later reads
            // from this view is never empty.
            tvTaxRate.setText(  (taxRate==null) || (taxRate.isEmpty()) ? "0" : taxRate );

            // These views stay in the row only to carry data for the click handler. Hiding them
            // leaves name, description, offer and scheme as the visible parts.
            tvProdID.setVisibility(view.GONE);
            tvProdCost.setVisibility(view.GONE);
            tvProdSPUnit.setVisibility(view.GONE);
            tvProdSPrice.setVisibility(view.GONE);
            tvProdSPrateRate.setVisibility(view.GONE);
            tvTaxRate.setVisibility(view.GONE);

        }
    }

    /**
     * Shows saleItems in the bill list. A view holder is cached in each row's tag, so recycled
     * rows skip the findViewById calls. The adapter works on the list it was given, not a copy.
     */
    public class SaleItemAdapter extends BaseAdapter
    {
        SmartLinkHelper utils = new SmartLinkHelper();

        public ArrayList<SaleItem> items;

        Activity activity;

        public SaleItemAdapter(Activity a, ArrayList<SaleItem> s)
        {
            items = s;
            activity = a;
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
            // The position doubles as the id, since lines have no other stable key here.
            return position;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = activity.getLayoutInflater();

            SaleItemViewHolder holder;
            // A new row is inflated only when there is no recycled view to reuse; otherwise the
            // cached holder is taken from the tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.sale_item_row_card, parent,
                        false);

                holder = new SaleItemViewHolder();
                holder.slNoText = (TextView) convertView.findViewById(R.id.SlNo);
                holder.nameText = (TextView) convertView.findViewById(R.id.pname);
                holder.descText = (TextView) convertView.findViewById(R.id.Desc);
                convertView.setTag(holder);
            } else {
                holder = (SaleItemViewHolder) convertView.getTag();
            }


            SaleItem saleItem = items.get(position);

            // The name line shows the product name followed by quantity, unit and price in
            // brackets, in the form "name (qty unit @ price)". The second text shows the line
            // amount. formatAmountPadded pads its output, so each number is trimmed before
            // joining.
            holder.slNoText.setText(saleItem.getSlNo().toString());
            String pName =saleItem.getProductName().toString();
            pName = pName  + " ("  + utils.formatAmountPadded(saleItem.getQty(),currencyName).toString().trim();
            pName = pName  + " "  + saleItem.getUnit().toString() ;
            pName = pName  + " @ " + utils.formatAmountPadded(saleItem.getPrice(),currencyName).toString().trim() + ")"  ;
            holder.nameText.setText(pName);


            holder.descText.setText(utils.formatAmountPadded(saleItem.getAmount(),currencyName).toString().trim());


            return convertView;
        }





        private class SaleItemViewHolder
        {
            TextView slNoText;
            TextView nameText;
            TextView descText ;

        }
    }

    /**
     * Loads an existing sale. The header gives the date, bill number and linked sale order id.
     * Then the sales_sub rows, ordered by SL_No, become SaleItems whose product code and name are
     * looked up from the product data. Returns false when billId is empty or no header row exists;
     * billId must not be null.
     */
    private Boolean loadSale()
    {
        // Clearing first means a failed load leaves an empty bill rather than stale lines; it also
        // resets hasChanges.
        clearItems();


        if (billId.isEmpty()) return false;
        SQLiteDatabase db = database.getWritableDatabase();
        cursor = db.rawQuery("select * from sales where _id=?;", new String[] { billId });
        if (cursor.moveToFirst() == false)
        {
            cursor.close();
            db.close();
            return false;
        }
        else
        {

            SimpleDateFormat formatter1 = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
            Long billdate = cursor.getLong(cursor.getColumnIndex("BILL_DATE"));
            // billDate keeps the stored value, so saveBill writes the same date back unless the
            // user picks another one.
            billDate = cursor.getString(cursor.getColumnIndex("BILL_DATE"));
            dateInput.setText(utils.formatLongDate(  cursor.getLong(cursor.getColumnIndex("BILL_DATE")) ));

            billNo = cursor.getLong(cursor.getColumnIndex("BILL_NO"));

            saleOrderId = cursor.getString(cursor.getColumnIndex("ADDI_SOS"));
            cursor.close();

            cursor = db.rawQuery("select * from sales_sub where SALE_ID=? order by SL_No;", new String[] { billId });
            if (cursor != null)
            {
                while (cursor.moveToNext())
                {
                    Integer slno = cursor.getInt(cursor.getColumnIndex("SL_No"));
                    Integer prodID = cursor.getInt(cursor.getColumnIndex("PROD_ID"));

                    String prodCode = utils.getProductCode(prodID, database);
                    String prodName = utils.getProductName(prodID, database);
                    BigDecimal cost = utils.toBigDecimal( cursor.getString(cursor.getColumnIndex("COST")));

                    BigDecimal price = utils.toBigDecimal( cursor.getString(cursor.getColumnIndex("PRICE")));
                    BigDecimal qty = utils.toBigDecimal( cursor.getString(cursor.getColumnIndex("QTY")));
                    String unit =cursor.getString(cursor.getColumnIndex("UOM"));
                    // A missing or empty stored tax rate becomes "0" before it is turned into a
                    // number for the SaleItem.
                    selectedTaxRate = cursor.getString(cursor.getColumnIndex("TAX_RATE"));

                    if( selectedTaxRate ==null  || (selectedTaxRate.equals("")) || selectedTaxRate.isEmpty()   )
                    {
                        selectedTaxRate = "0";
                    }

                    SaleItem saleItem = new SaleItem(slno, prodID, prodCode, prodName,cost, price, qty,utils.toBigDecimal(selectedTaxRate),unit);
                    saleItems.add(saleItem);
                }
            }
            cursor.close();
            if  (db.isOpen()) db.close();
            // An unedited saved bill counts as unchanged, so proceeding opens the options screen
            // with its existing id and does not save again. recalcTotal(false) keeps the stored
            // serial numbers.
            hasChanges = false;
            recalcTotal(false);

            return true;
        }
    }

    /**
     * Restores a bill put on hold by holdBill from the separate holdtemp.db file. Unlike loadSale,
     * it takes product code and name from the held line itself. After copying the lines it deletes
     * both the header and its lines, so a held bill can be restored only once. It then marks the
     * bill as changed, so it must be saved or the discard confirmed.
     */
    private Boolean loadHeldBill(String TempBillID)
    {
        clearItems();


        // TempBillID must not be null; an empty id returns false with the item list already
        // cleared.
        if (TempBillID.isEmpty()) return false;
        PhotoDbHelper tmpdb =new PhotoDbHelper(this, "holdtemp.db");
        SQLiteDatabase db =tmpdb.getReadableDatabase();
        cursor = db.rawQuery("select * from tsales where _id=?;", new String[] { TempBillID });
        if (cursor.moveToFirst() == false)
        {
            cursor.close();
            db.close();
            return false;
        }
        else
        {
            cursor.close();

            cursor = db.rawQuery("select * from tsales_sub where SALE_ID=? order by SL_No;", new String[] { TempBillID });
            if (cursor != null)
            {
                while (cursor.moveToNext())
                {
                    Integer slno = cursor.getInt(cursor.getColumnIndex("SL_No"));
                    Integer prodID = cursor.getInt(cursor.getColumnIndex("PROD_ID"));

                    String prodCode = cursor.getString(cursor.getColumnIndex("PROD_CODE"));
                    String prodName = cursor.getString(cursor.getColumnIndex("PROD_NAME"));
                    BigDecimal cost = utils.toBigDecimal( cursor.getString(cursor.getColumnIndex("COST")));

                    BigDecimal price = utils.toBigDecimal( cursor.getString(cursor.getColumnIndex("PRICE")));
                    BigDecimal qty = utils.toBigDecimal( cursor.getString(cursor.getColumnIndex("QTY")));
                    String unit =cursor.getString(cursor.getColumnIndex("UOM"));

                    selectedTaxRate = cursor.getString(cursor.getColumnIndex("TAX_RATE"));

                    if( selectedTaxRate ==null  || (selectedTaxRate.equals("")) || selectedTaxRate.isEmpty()   )
                    {
                        selectedTaxRate = "0";
                    }

                    SaleItem saleItem = new SaleItem(slno, prodID, prodCode, prodName,cost, price, qty, utils.toBigDecimal(selectedTaxRate),unit);
                    saleItems.add(saleItem);
                }
            }
            cursor.close();

            // The held rows are deleted only after the lines are copied into saleItems and the
            // cursor is closed.
            db.execSQL("Delete from tsales where _id=?", new Object[] { TempBillID });
            db.execSQL("Delete from tsales_sub where sale_id=?", new Object[] { TempBillID });

            if ((db != null) && (db.isOpen())) db.close();
            recalcTotal(false);

            // Set after recalcTotal, and after the clearItems call at the start that had cleared
            // it.
            hasChanges = true;
            tmpdb.close();
            return true;
        }
    }

    /**
     * Turns a quotation into a new bill. A quotation whose EXP_DOC_ID is set and not "0" was
     * already turned into a bill, since saveBill writes that id. In that case the screen shows a
     * message and closes. Otherwise the customer fields and discount come from the header and the
     * lines from QUOTATION_sub.
     */
    private Boolean loadQuotation()
    {
        clearItems();

        if (quoteId.isEmpty()) return false;
        SQLiteDatabase db = database.getReadableDatabase();
        cursor = db.rawQuery("select * from QUOTATION where _id=?;", new String[] { quoteId });
        if (cursor.moveToFirst() == false)
        {
            cursor.close();
            db.close();
            return false;
        }
        else
        {
            String expID = cursor.getString(cursor.getColumnIndex("EXP_DOC_ID"));
            if ( (expID !=null) && !expID.isEmpty() && !expID.equals("0") )
            {
                cursor.close();
                db.close();
                Toast.makeText(getApplicationContext(), "Already Exported to Bill", Toast.LENGTH_LONG).show();
                finish();
                return false;
            }

            custId = cursor.getString(cursor.getColumnIndex("CUST_ID"));
            custName = cursor.getString(cursor.getColumnIndex("CUST_NAME"));
            custPhone = cursor.getString(cursor.getColumnIndex("CUST_PHONE"));
            custArea = cursor.getString(cursor.getColumnIndex("CUST_AREA"));
            discount =cursor.getString(cursor.getColumnIndex("DISC_AMT"));

            cursor.close();

            cursor = db.rawQuery("select * from QUOTATION_sub where SALE_ID=? order by SL_No;", new String[] { quoteId });
            if (cursor != null)
            {
                while (cursor.moveToNext())
                {
                    Integer slno = cursor.getInt(cursor.getColumnIndex("SL_No"));
                    Integer prodID = cursor.getInt(cursor.getColumnIndex("PROD_ID"));

                    String prodCode = utils.getProductCode(prodID, database);
                    String prodName = utils.getProductName(prodID, database);
                    // The product's current cost is preferred. Only when it is zero or below is
                    // the cost stored on the quotation line used; for example, current cost 0 and
                    // line cost 7.5 gives 7.5.
                    BigDecimal cost =utils.getProductCost(prodID,database);
                    if (cost.compareTo(BigDecimal.ZERO)<=0)
                    {
                        cost = utils.toBigDecimal(cursor.getString(cursor.getColumnIndex("COST"))) ;
                    }

                    BigDecimal price = utils.toBigDecimal( cursor.getString(cursor.getColumnIndex("PRICE")));
                    BigDecimal qty = utils.toBigDecimal( cursor.getString(cursor.getColumnIndex("QTY")));
                    String unit =cursor.getString(cursor.getColumnIndex("UOM"));
                    selectedTaxRate = cursor.getString(cursor.getColumnIndex("TAX_RATE"));

                    if( selectedTaxRate ==null  || (selectedTaxRate.equals("")) || selectedTaxRate.isEmpty()   )
                    {
                        selectedTaxRate = "0";
                    }

                    SaleItem saleItem = new SaleItem(slno, prodID, prodCode, prodName,cost, price, qty, utils.toBigDecimal(selectedTaxRate),unit);
                    saleItems.add(saleItem);
                }
            }
            cursor.close();
            if  (db.isOpen()) db.close();
            // The copied lines count as changes, so proceeding saves them as a new bill.
            hasChanges = true;
            recalcTotal(false);

            return true;
        }
    }

    /**
     * Follows the same steps as loadQuotation, over SALEORDER and SALEORDER_sub. The order id
     * later goes into ADDI_SOS of the new bill, and saveBill marks the order exported.
     */
    private Boolean loadSaleOrder()
    {
        clearItems();

        if (saleOrderId.isEmpty()) return false;
        SQLiteDatabase db = database.getReadableDatabase();
        cursor = db.rawQuery("select * from SALEORDER where _id=?;", new String[] { saleOrderId });
        if (cursor.moveToFirst() == false)
        {
            cursor.close();
            db.close();
            return false;
        }
        else
        {
            String expID = cursor.getString(cursor.getColumnIndex("EXP_DOC_ID"));
            if ( (expID !=null) && !expID.isEmpty() && !expID.equals("0") )
            {
                cursor.close();
                db.close();
                Toast.makeText(getApplicationContext(), "Already Exported to Bill", Toast.LENGTH_LONG).show();
                finish();
                return false;
            }

            custId = cursor.getString(cursor.getColumnIndex("CUST_ID"));
            custName = cursor.getString(cursor.getColumnIndex("CUST_NAME"));
            custPhone = cursor.getString(cursor.getColumnIndex("CUST_PHONE"));
            custArea = cursor.getString(cursor.getColumnIndex("CUST_AREA"));
            discount =cursor.getString(cursor.getColumnIndex("DISC_AMT"));

            cursor.close();

            cursor = db.rawQuery("select * from SALEORDER_sub where SALE_ID=? order by SL_No;", new String[] { saleOrderId });
            if (cursor != null)
            {
                while (cursor.moveToNext())
                {
                    Integer slno = cursor.getInt(cursor.getColumnIndex("SL_No"));
                    Integer prodID = cursor.getInt(cursor.getColumnIndex("PROD_ID"));

                    String prodCode = utils.getProductCode(prodID, database);
                    String prodName = utils.getProductName(prodID, database);
                    // As with quotations, the stored line cost is used only when the product's
                    // current cost is zero or below.
                    BigDecimal cost =utils.getProductCost(prodID,database);
                    if (cost.compareTo(BigDecimal.ZERO)<=0)
                    {
                      cost = utils.toBigDecimal(cursor.getString(cursor.getColumnIndex("COST"))) ;
                    }

                    BigDecimal price = utils.toBigDecimal( cursor.getString(cursor.getColumnIndex("PRICE")));
                    BigDecimal qty = utils.toBigDecimal( cursor.getString(cursor.getColumnIndex("QTY")));
                    String unit =cursor.getString(cursor.getColumnIndex("UOM"));
                    selectedTaxRate = cursor.getString(cursor.getColumnIndex("TAX_RATE"));

                    if( selectedTaxRate ==null  || (selectedTaxRate.equals("")) || selectedTaxRate.isEmpty()   )
                    {
                        selectedTaxRate = "0";
                    }

                    SaleItem saleItem = new SaleItem(slno, prodID, prodCode, prodName,cost, price, qty, utils.toBigDecimal(selectedTaxRate),unit);
                    saleItems.add(saleItem);
                }
            }
            cursor.close();
            if  (db.isOpen()) db.close();
            hasChanges = true;
            recalcTotal(false);

            return true;
        }
    }
    /**
     * Parks the current lines in holdtemp.db so loadHeldBill can reopen them later. The tables are
     * created on demand. The header stores remarks and total, and each line also stores product
     * code and name, so the bill can be rebuilt without product lookups. No stock or bill number
     * changes. On an error it shows the message and returns with the lines still on screen.
     */
    private void holdBill()
    {
        PhotoDbHelper tmpdb =new PhotoDbHelper(this, "holdtemp.db");
        SQLiteDatabase db =tmpdb.getWritableDatabase();
        db.execSQL("Create table IF NOT EXISTS tsales (_id INTEGER PRIMARY KEY AUTOINCREMENT,AMOUNT DECIMAL(10,3),REMARKS VARCHAR(40))");
        db.execSQL("Create table IF NOT EXISTS tsales_sub (_id INTEGER PRIMARY KEY AUTOINCREMENT,SALE_ID INTEGER, SL_No SMALLINT , PROD_ID INTEGER," +
                "QTY DECIMAL(10,3),UOM TEXT(3),PRICE DECIMAL(10,3),COST DECIMAL(10,3),TAX_RATE DECIMAL(5,3),PROD_CODE varchar(10),PROD_NAME varchar(40) )");

        Long billId;
        ContentValues cv = new ContentValues();
        try
        {
            cv.put("REMARKS", remarks);
            cv.put("AMOUNT", total.toString());

            // The new header's row id becomes SALE_ID of every held line.
            billId = db.insert("TSALES", null, cv);
        }
        catch (SQLiteException e)
        {
            Toast.makeText(this,"Error In Save" + e.getMessage(),Toast.LENGTH_LONG).show();
            if ((db != null) && (db.isOpen())) db.close();
            return;
        }

        for (int k = 0; k < saleItems.size(); k++)
        {
            ContentValues cvd = new ContentValues();
            cvd.put("sale_id", billId);
            cvd.put("prod_id", saleItems.get(k).getProductId());
            cvd.put("SL_No", saleItems.get(k).getSlNo());
            cvd.put("UOM", saleItems.get(k).getUnit());
            cvd.put("COST", saleItems.get(k).getCost().toString());
            cvd.put("PRICE", saleItems.get(k).getPrice().toString());
            cvd.put("QTY", saleItems.get(k).getQty().toString());
            cvd.put("prod_code", saleItems.get(k).getProductCode());
            cvd.put("prod_name", saleItems.get(k).getProductName());
            cvd.put("TAX_RATE", saleItems.get(k).getTaxRate().toString());

            try
            {
                db.insert("TSALES_SUB", null, cvd);
            }
            catch (Exception ee)
            {
                if ((db != null) && (db.isOpen())) db.close();
                Toast.makeText(getApplicationContext(), "Error In Save products" + ee.getMessage(),Toast.LENGTH_LONG).show();
                return;
            }
        }
        // Clearing also resets hasChanges, so leaving afterwards does not ask to discard.
        clearItems();
        Toast.makeText(getApplicationContext(), "Bill put on hold, can re open from main screen" ,Toast.LENGTH_LONG).show();

        db.close();
        tmpdb.close();

        // clearItems does not recalculate, so the total text is blanked here by hand.
        totalText.setText("");

    }

    /**
     * Empties the lines in place, so saleItemAdapter, which holds the same list, sees the change.
     * It does not reset total or totalText.
     */
    private void clearItems()
    {
        saleItems.clear();
        saleItemAdapter.notifyDataSetChanged();
        hasChanges = false;
    }
    public void recalcTotal(Boolean resetslno)
    {
        int k;
        total = BigDecimal.ZERO;

        for (k=0;k < saleItems.size() ;k++ )
        {
            BigDecimal amount  = saleItems.get(k).getQty().multiply( saleItems.get(k).getPrice() );
            total = total.add(amount);


            if (resetslno)
            {
                saleItems.get(k).setSlNo(k+1);
            }
        }

        // (k+1)-1 equals k, which after the loop is the number of lines.
        totalText.setText( ((k+1)-1) +" Item(s): " + utils.formatAmountPadded(total,currencyName).toString());
    }


    /**
     * Validates and writes the bill, returning its row id, or 0 when anything stops the save.
     * Checks run in order: registration, the day-close status of billDate, at least one line, then
     * each line's price and quantity. A new bill gets a header insert. An edit updates the header,
     * returns the old line quantities to van stock and deletes the old lines. Both paths then
     * insert fresh lines, subtract their quantities from van stock and store the tax totals.
     */
    public Long saveBill()
    {
        Long billId;
        int k;

        dateInput.setError(null);

        // When checkRegistration returns true, the Register screen opens and nothing is saved.
        if ( utils.checkRegistration(database,getApplicationContext()))
        {
            startActivity(new Intent(getApplicationContext(), Register.class));
            return Long.parseLong("0");
        }


        // getDayCloseStatus returns 1 when the day is closed, 2 when an earlier day is not closed,
        // and 3 for a future date. Any other positive value also refuses the save, with no
        // message, while zero or below lets it continue.
        int Status = utils.getDayCloseStatus(billDate, database);
        if(Status > 0)
        {
            if (Status ==1)
            {
                dateInput.setError("Day Closed ");
                Toast.makeText(this, "Day Closed", Toast.LENGTH_LONG).show();
            }
            else if(Status ==2)
            {
                dateInput.setError("Previous Day Close pending ");
                Toast.makeText(this, "Previous Day Close pending " , Toast.LENGTH_LONG).show();
            }
            else if(Status ==3)
            {
                dateInput.setError("Cant accept Future date");
                Toast.makeText(this, "Cant accept Future date", Toast.LENGTH_LONG).show();
            }

            return Long.parseLong("0");
        }

        if (saleItems.size() <=0)
        {
            Toast.makeText(this, "No Items", Toast.LENGTH_LONG).show();
            return Long.parseLong("0");
        }

        for (k=0;k < saleItems.size() ;k++ )
        {
            // Price must be strictly above zero, while for quantity only an exact zero is refused,
            // so negative quantities pass.
            if (saleItems.get(k).getPrice().compareTo(BigDecimal.ZERO) <=0)
            {
                Toast.makeText(this, "Price is 0 for "+ saleItems.get(k).getProductName(),Toast.LENGTH_LONG).show();
                return Long.parseLong("0");
            }
            if (saleItems.get(k).getQty().compareTo(BigDecimal.ZERO) ==0)
            {
                Toast.makeText(this, "Qty is 0 for" + saleItems.get(k).getProductName(),Toast.LENGTH_LONG).show();
                return Long.parseLong("0");
            }

        }

        // Shows the date being saved in display form again before writing.
        dateInput.setText( utils.formatLongDate(Long.parseLong(billDate) ));

        SQLiteDatabase db = database.getWritableDatabase();

        // Only a new bill takes the next bill number. An edit keeps the number loaded by loadSale.
        if (action.equals("New"))
        {
            billNo = utils.nextSerialNo("bill_no", true, database);
        }

        // Padded to at least four digits: 7 becomes "0007", while 12345 stays "12345". Only the
        // New branch stores it.
        String BillNoStr = new DecimalFormat("0000").format(billNo);
        ContentValues cv = new ContentValues();


        BigDecimal TaxAmt = BigDecimal.ZERO;

        if (action.equals("New"))
        {
            cv.put("BILL_NO",BillNoStr);
            cv.put("BILL_DATE",billDate);
            cv.put("ADDI_SOS",saleOrderId);
            // With no source quotation or sale order, an empty customer id is stored as "0" and
            // the discount as 0.
            if ((quoteId==null) && (saleOrderId==null))
            {
                if (custId.isEmpty()) custId="0";
                cv.put("CUST_ID", custId);
                cv.put("CUST_NAME", custName);
                cv.put("CUST_PHONE", custPhone);
                cv.put("CUST_AREA", custArea);
                cv.put("DISC_AMT", 0);

            }
            else
            {
                cv.put("CUST_ID", custId);
                cv.put("CUST_NAME", custName);
                cv.put("CUST_PHONE", custPhone);
                cv.put("CUST_AREA", custArea);
                cv.put("DISC_AMT", discount);
            }

            cv.put("NOTES", "");
            cv.put("CASH_TEND",0);
            cv.put("ADD_CHARGES", 0);

            // currentTS starts as the formatDateTime output and is then replaced by a yyMMddHHmmss
            // stamp. If that formatting throws, the first value stays.
            String currentTS = utils.formatDateTime(new Date());
            try
            {
                currentTS = new SimpleDateFormat("yyMMddHHmmss").format(new Date());
            }
            catch (Exception p){}

            cv.put("CREATE_ON", currentTS);
            cv.put("AMOUNT", total.toString());

            cv.put("SALE_MODE", 0);
            try
            {
                billId = db.insert("SALES", null, cv);

            }
            catch (SQLiteException e)
            {
                Toast.makeText(this,"Error In Save" + e.getMessage(),Toast.LENGTH_LONG).show();
                if ((db != null) && (db.isOpen())) db.close();
                return Long.parseLong("0");
            }



        }
        else
        {
            cv.put("AMOUNT", total.toString());
            cv.put("BILL_DATE",billDate);
            cv.put("EDIT_ON",  utils.formatDateTime(new Date()));

            // Edit path: the stored id is the bill id. The old quantities are added back to van
            // stock before the old lines are deleted, and the loop below subtracts the new
            // quantities. Stock therefore moves by the difference: old 5, new 3 gives +5 then -3,
            // a net +2.
            billId = Long.parseLong(this.billId);
            db.update("Sales", cv, "_id = ?",new String[] { this.billId });
            // Add back products Qty to Van Stock
            Cursor cursor = db.rawQuery("select prod_id,qty from sales_sub where sale_id=" + billId, null);

            try
            {
               while (cursor.moveToNext())
                {
                    db.execSQL("Update products set van_stock=van_stock+" + cursor.getString(1) + " where ID=" + cursor.getInt(0));
                 }
            }
            catch (Exception e)
            {
                Toast.makeText(getApplicationContext(), "Error In stock updation-del" + e.getMessage(),Toast.LENGTH_SHORT).show();
            }
            cursor.close();


            // delete current bill lines and re insert

            db.execSQL("Delete from sales_sub where sale_id=?", new Object[] { this.billId });
        }
        // Running tax totals over all lines, written to the sales header after the loop.
        Double TaxRateDbl;

        String gstSRate="0";
        String gstCRate="0";
        String TaxRateStr="0";
        BigDecimal ttax;
        BigDecimal ttaxSGST = BigDecimal.ZERO;
        BigDecimal ttaxCGST = BigDecimal.ZERO;
        ttax = BigDecimal.ZERO;



        for (k=0;k < saleItems.size() ;k++ )
        {
            // Rates are read from the products table at save time, not from the SaleItem, and are
            // stored with the line.
            Cursor cursor = db.rawQuery("Select CGST_RATE,SGST_RATE,Tax_Rate from products where id=" + saleItems.get(k).getProductId().toString() , null);
            if (cursor != null)
            {
                if (cursor.moveToFirst())
                {
                    gstCRate = cursor.getString(0);
                    gstSRate = cursor.getString(1);
                    TaxRateStr = cursor.getString(2);

                }
                cursor.close();
            }
            // A missing or empty rate counts as "0", so Double.parseDouble below gets a number.
            if (gstCRate==null) gstCRate="0";
            if (gstCRate.isEmpty()) gstCRate="0";

            if (gstSRate==null) gstSRate="0";
            if (gstSRate.isEmpty()) gstSRate="0";

            if (TaxRateStr==null) TaxRateStr="0";
            if (TaxRateStr.isEmpty()) TaxRateStr="0";

            BigDecimal SubTotal = saleItems.get(k).getAmount();

            if (taxSystem.equals("GST"))
            {

                // Tax added on top: line amount times rate / 100. An amount of 200 at 5 gives 10.
                if (taxAddition)
                {
                    TaxRateDbl = ((Double.parseDouble(SubTotal.toString()) * (Double.parseDouble(TaxRateStr))) / 100);
                    BigDecimal TaxAmtItem = utils.toBigDecimal( TaxRateDbl.toString());

                    ttax = ttax.add(TaxAmtItem);
                    if ( TaxAmtItem.compareTo(BigDecimal.ZERO) >0 && Double.parseDouble(gstCRate) + Double.parseDouble(gstSRate) > 0 )
                    {
                        // The item tax is split between CGST and SGST in proportion to their two
                        // rates: share = tax / (CGST rate + SGST rate) × own rate. Tax 10 with
                        // rates 2.5 and 2.5 gives 5 each; with rates 6 and 3 it gives 6.67 and
                        // 3.33. A product with no CGST or SGST rate adds to neither total.
                        TaxRateDbl = ((Double.parseDouble(TaxAmtItem.toString()) / (Double.parseDouble(gstCRate) + Double.parseDouble(gstSRate))) * Double.parseDouble(gstCRate));
                        ttaxCGST = ttaxCGST.add(new BigDecimal(TaxRateDbl));
                        TaxRateDbl = ((Double.parseDouble(TaxAmtItem.toString()) / (Double.parseDouble(gstCRate) + Double.parseDouble(gstSRate))) * Double.parseDouble(gstSRate));
                        ttaxSGST = ttaxSGST.add(new BigDecimal(TaxRateDbl));
                    }

                }
                else
                {
                    // Tax already inside the price: amount / (100 + rate) times rate. An amount of
                    // 210 at 5 gives 210 / 105 times 5 = 10.
                    TaxRateDbl = ((Double.parseDouble(SubTotal.toString()) / (100 + Double.parseDouble(TaxRateStr))) * Double.parseDouble(TaxRateStr));
                    BigDecimal TaxAmtItem = new BigDecimal(TaxRateDbl);
                    ttax = ttax.add(TaxAmtItem);
                    if (TaxAmtItem.compareTo(BigDecimal.ZERO) >0 && Double.parseDouble(gstCRate) + Double.parseDouble(gstSRate) > 0)
                    {
                        // Here the tax is first divided by the sum of both rates, then multiplied
                        // by each rate. This gives the same shares as the tax-added branch: 10
                        // with rates 2.5 and 2.5 gives 5 each.
                        TaxRateDbl = ((Double.parseDouble(TaxAmtItem.toString()) / (Double.parseDouble(gstCRate) + Double.parseDouble(gstSRate))) );
                        ttaxCGST = ttaxCGST.add(new BigDecimal(TaxRateDbl * Double.parseDouble(gstCRate) ));
                        ttaxSGST = ttaxSGST.add(new BigDecimal(TaxRateDbl * Double.parseDouble((gstSRate)) ) );
                    }
                }
            }
            else if (taxSystem.equals("VAT"))
            {
                if (taxAddition)
                {
                    // VAT uses the same two formulas but keeps no CGST or SGST split.
                    TaxRateDbl = ((Double.parseDouble(SubTotal.toString()) * (Double.parseDouble(TaxRateStr))) / 100);
                    ttax = ttax.add(new BigDecimal(TaxRateDbl));
                }
                else
                {
                    TaxRateDbl = ((Double.parseDouble(SubTotal.toString()) / (100 + Double.parseDouble(TaxRateStr))) * (Double.parseDouble(TaxRateStr)));
                    ttax = ttax.add(new BigDecimal(TaxRateDbl));
                }
            }
            else
            {
                // Any other tax system keeps all three totals at zero.
                ttax = BigDecimal.ZERO;
                ttaxCGST = BigDecimal.ZERO;
                ttaxSGST = BigDecimal.ZERO;
            }

            // The line takes the product's current rates, not the SaleItem's tax rate.
            ContentValues cvs = new ContentValues();
            cvs.put("sale_id", billId);
            cvs.put("prod_id", saleItems.get(k).getProductId());
            cvs.put("SL_No", saleItems.get(k).getSlNo());
            cvs.put("UOM",  saleItems.get(k).getUnit());
            cvs.put("COST",  saleItems.get(k).getCost().toString());
            cvs.put("PRICE",  saleItems.get(k).getPrice().toString());
            cvs.put("QTY", saleItems.get(k).getQty().toString());
            cvs.put("TAX_RATE",TaxRateStr);
            cvs.put("CGST_RATE",gstCRate);
            cvs.put("SGST_RATE",gstSRate);
            try
            {
                db.insert("SALES_SUB", null, cvs);

            }
            catch (SQLiteException qq)
            {
                if ((db != null) && (db.isOpen())) db.close();
                Toast.makeText(getApplicationContext(), "Error In Save products" + qq.getMessage(), Toast.LENGTH_LONG).show();
                return Long.parseLong("0");
            }


            try
            {
                // A failed stock update only shows a short message; the save continues with the
                // next line.
                db.execSQL("Update products set van_stock=van_stock - " + saleItems.get(k).getQty().toString() + " where ID=" + saleItems.get(k).getProductId());
            }
            catch (Exception e)
            {
                Toast.makeText(getApplicationContext(), "Error In stock updation" + e.getMessage(),Toast.LENGTH_SHORT).show();
            }


        }


        // The header's tax columns are written last, once every line's tax has been added up.
        db.execSQL("Update sales set Tax_amt=" +  ttax.toString() + ", SGST_AMT=" + ttaxSGST.toString() + ",CGST_AMT=" + ttaxCGST.toString() + " where _id=" + billId.toString());

        Toast.makeText(this,"Saving Complete", Toast.LENGTH_LONG).show();
        hasChanges = false;

        // A new bill from a quotation or sale order writes its id into the source's EXP_DOC_ID, so
        // loadQuotation or loadSaleOrder refuses that source next time. The quotation is checked
        // first, so only one source is marked.
        if ((action.equals("New")) && (quoteId!=null))
        {
            db.execSQL("update quotation set exp_doc_id=" + billId + " where _id=?", new Object[] { quoteId });
        }
        else if ((action.equals("New")) && (saleOrderId!=null))
        {
            db.execSQL("update SALEORDER set exp_doc_id=" + billId + " where _id=?", new Object[] { saleOrderId });
        }
        if ((db != null) && (db.isOpen())) db.close();

        return billId;

    }


    /**
     * Looks up the product whose barcode equals barcodeInput exactly and adds it as a new line at
     * its PRICEU1 price. The quantity comes from qtyInput, or is 1 when that is empty or "0". A
     * miss shows a dialog whose OK clears the barcode. The new line is numbered size+1 and the
     * list scrolls to it: with four lines, the new one is numbered 5 and shown at index 4.
     */
    public void searchBarcode()
    {
        String selectCols = "id as _id, prod_code,prod_name,cost,UOM,PRICEU1,van_stock,van_price,Tax_rate,barcode,offer_price,offer_date,scheme_text,scheme_date";
        SQLiteDatabase db = database.getReadableDatabase();
        String searchString ="";
        String whereCond="";

        searchString = barcodeInput.getText().toString();
        whereCond = " barcode  = ?;";


        try
        {
            cursor =  db.rawQuery("select " +  selectCols + " from products  where " + whereCond + ";", new String[] { searchString });
            if (cursor.moveToFirst() == false)
            {
                new AlertDialog.Builder(SalesBill.this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle("Barcode Invalid")
                        .setMessage("Barcode not found : " + searchString)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                barcodeInput.setText("");
                            }

                        })
                        .show();
            }
            else
            {
                Integer prodID = cursor.getInt(cursor.getColumnIndex("_id"));
                String prodCode = cursor.getString(cursor.getColumnIndex("PROD_CODE"));
                String prodName = cursor.getString(cursor.getColumnIndex("PROD_NAME"));
                String unit =cursor.getString(cursor.getColumnIndex("UOM"));

                BigDecimal cost = utils.toBigDecimal( cursor.getString(cursor.getColumnIndex("COST")));
                BigDecimal price = utils.toBigDecimal( cursor.getString(cursor.getColumnIndex("PRICEU1")));

                String qtystr = qtyInput.getText().toString();
                if ((qtystr.isEmpty()) || (qtystr.equals("0")))
                {
                    qtystr="1";
                }
                BigDecimal qty = utils.toBigDecimal( qtystr);
                BigDecimal taxRate = utils.toBigDecimal( cursor.getString(cursor.getColumnIndex("TAX_RATE")));
                int vNoItems =0;
                vNoItems = saleItems.size();
                SaleItem saleItem = new SaleItem(vNoItems + 1, prodID, prodCode, prodName,cost, price, qty, taxRate, unit);
                saleItems.add(saleItem);

                recalcTotal(false);
                saleItemAdapter.notifyDataSetChanged();
                hasChanges = true;

                barcodeInput.setText("");
                // Barcode and quantity are reset so the next scan starts from a quantity of 1.
                qtyInput.setText("1");
                vNoItems = vNoItems + 1;
                try
                {
                    // Keeps the first visible row's top offset while moving the selection to the
                    // new line.
                    View v = saleItemList.getChildAt(0);
                    int top = (v == null) ? 0 : v.getTop();
                    saleItemList.setSelectionFromTop((vNoItems - 1), top);
                }
                catch (Exception ee)
                {}

            }
            cursor.close();
        }
        catch (Exception e)
        {
            if ((db != null) && (db.isOpen())) db.close();
            Toast.makeText(this,"Error In Search" + e.getMessage(),Toast.LENGTH_LONG).show();
            return;
        }


        if ((db != null) && (db.isOpen())) db.close();



    }

    /**
     * Runs on every change of the search text. An empty text yields an empty cursor, from the
     * always-false condition 1=2, and hides the search list. Otherwise the rows whose code or name
     * contains the text fill the list, sorted by name, and the list comes to the front. Texts
     * shorter than three characters cap the result at 1000 rows and never show "No items found".
     */
    public void searchProducts()
    {
        SQLiteDatabase db = database.getReadableDatabase();

        String searchString = productSearchInput.getText().toString();

        String selectCols = "id as _id, prod_code,prod_name,cost,UOM,  PRICEU1,van_stock,van_price,Tax_rate,barcode,offer_price,offer_date,scheme_text,scheme_date";
        String  whereCond = "prod_code like ? or prod_name like ?";
        // Wraps the text for a contains match: "ab" becomes "%ab%", used for both code and name.
        String likeArg = "%" + searchString + "%";

        try
        {

            if (searchString.isEmpty())
            {
                cursor = db.rawQuery("select " +  selectCols + " from products " + " where 1=2 ", null);
                productSearchList.setVisibility(ListView.INVISIBLE);
                saleItemList.bringToFront();
            }
            else
            {
                cursor = db.rawQuery("select " +  selectCols + " from products  where " + whereCond + " order by prod_name" + (searchString.length() < 3 ? " limit 1000 " : "" ), new String[] { likeArg, likeArg });
                productSearchList.setVisibility(ListView.VISIBLE);
                productSearchList.bringToFront();
            }

            if ((cursor.getCount() == 0) && (searchString.length() > 2))
            {
                Toast.makeText(this, "No items found", Toast.LENGTH_SHORT).show();
            }
        }
        catch (Exception e)
        {
            Toast.makeText(this, "Error In Search" + e.getMessage(), Toast.LENGTH_LONG).show();
            return;
        }

        db.close();

        // changeCursor closes the cursor the adapter held before, so earlier search results are
        // released here.
        searchAdapter.changeCursor(cursor);
        productSearchList.setAdapter(searchAdapter);



    }

    /**
     * Request code 1 comes from popSaleItem. Its result either deletes a line, when the Option
     * extra contains DEL, or adds or updates a line. Any other request code is treated as a scan
     * from the ZXing integrator and passed on to searchBarcode.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {

        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 1)
        {
            // The search list is hidden on every return from popSaleItem, even when the user
            // cancelled.
            productSearchList.setVisibility(ListView.INVISIBLE);
            saleItemList.setVisibility(ListView.VISIBLE);
            saleItemList.bringToFront();

            if (resultCode == Activity.RESULT_OK)
            {
                productSearchInput.setText("");
                hasChanges = true;

                String Option = intent.getStringExtra("Option").toString();

                // Removes the line at ipos, then renumbers all lines. An ipos that is -1 or out of
                // range throws inside the try and leaves the list unchanged.
                if (Option.contains("DEL"))
                {
                    try
                    {
                        saleItems.remove(intent.getIntExtra("ipos", -1));
                    }
                    catch (Exception e){}

                    recalcTotal(true);
                    saleItemAdapter.notifyDataSetChanged();
                    return;
                }

                Integer prodID = Integer.parseInt(intent.getStringExtra("prodID"));
                String prodCode = intent.getStringExtra("pcode");
                String prodName = intent.getStringExtra("pname");
                String unit =intent.getStringExtra("unit");

                BigDecimal cost = utils.toBigDecimal(  intent.getStringExtra("cost"));
                BigDecimal price = utils.toBigDecimal( intent.getStringExtra("price"));
                BigDecimal qty = utils.toBigDecimal( intent.getStringExtra("qty"));
                BigDecimal taxRate = utils.toBigDecimal( intent.getStringExtra("tax_rate"));
                int vNoItems =-1;
                vNoItems = intent.getIntExtra("ipos", -1);

                // A negative ipos means a new product from the search list, appended with serial
                // size+1. Otherwise only price and quantity of the existing line change. The
                // position is then raised by one so the same vNoItems - 1 scroll step below lands
                // on that line.
                if (vNoItems < 0)
                {
                    vNoItems = saleItems.size()+1;
                    SaleItem saleItem = new SaleItem(vNoItems, prodID, prodCode, prodName, cost,price, qty, taxRate,unit);
                    saleItems.add(saleItem);
                }
                else
                {
                    saleItems.get(vNoItems).setPrice(price);
                    saleItems.get(vNoItems).setQty(qty);
                    vNoItems = vNoItems + 1;
                }

                recalcTotal(false);
                saleItemAdapter.notifyDataSetChanged();

                try
                {
                    View v = saleItemList.getChildAt(0);
                    int top = (v == null) ? 0 : v.getTop();
                    saleItemList.setSelectionFromTop((vNoItems - 1), top);
                }
                catch (Exception e)
                {}
            }
        }
        else
        {

            // parseActivityResult returns null when the result is not a scan, which leads to the
            // message below.
            IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
            if (result != null)
            {
                String contents = result.getContents();
                String format = result.getFormatName();  // kind of barcode that was scanned
                barcodeInput.setText(contents);
                searchBarcode();
                barcodeInput.requestFocus();

            }
            else
            {
                Toast.makeText(getApplicationContext(), "No scan data received!",Toast.LENGTH_SHORT).show();
            }
        }
    }


    /**
     * Closes right away when the bill list is empty or the screen is read-only. In New or Edit
     * mode with unsaved changes it asks before closing.
     */
    @Override
    public void onBackPressed()
    {
        if (saleItemList.getCount() == 0)
        {
            finish();
            return;
        }

        if (!action.contains("View") && !action.contains("Print") )
        {
            if (hasChanges)
            {

                new AlertDialog.Builder(SalesBill.this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle("Discard Changes ?")
                        .setMessage("Are you sure to close this screen ?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                finish();
                            }

                        })
                        .setNegativeButton("No", null)
                        .show();
            }
            else
            {
                finish();
            }
        }
        else
        {
            finish();
        }


    }

    /**
     * Order matters here. The database helper must exist before any setting is read. saleItems and
     * its adapter must exist before a loader runs, since each loader calls clearItems. today is
     * set before any search row is bound.
     */
    @Override
    protected  void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        searchAdapter = new ProductSearchAdapter(this,cursor);
        setContentView(R.layout.activity_sales_bill);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        utils = new SmartLinkHelper();
        database = new SmartLinkDatabaseHelper(this,utils.getFinYearDbName(this));

        currencyName = database.getOrCreateSetting("currency_name","","Currency  short Name","String",502,0);

        // A login day of 0 marks a restricted session, which later limits price editing.
        if (utils.getLoginDay(this) == 0)
        {
            isRestricted = true;
        }
        else
        {
         isRestricted = false;
        }

        productSearchInput = (EditText) findViewById(R.id.EditTextProdSaleSearch);
        barcodeInput = (EditText) findViewById(R.id.editTextBarcode);
        qtyInput = (EditText) findViewById(R.id.editTextQty);
        dateInput = (EditText) findViewById(R.id.editTextDate);
        productSearchList = (ListView) findViewById(R.id.ListViewProdSale);
        productSearchList.setVisibility(ListView.INVISIBLE);
        saleItemList = (ListView) findViewById(R.id.ListViewSaleItems);
        totalText = (TextView) findViewById(R.id.tvTotalBill);
        scanButton = (ImageButton) findViewById(R.id.imageButtonScan);

        saleItems = new ArrayList<SaleItem>();
        saleItemAdapter = new SaleItemAdapter(this, saleItems);

        saleItemList.setAdapter(saleItemAdapter);
        dateInput.setInputType(InputType.TYPE_NULL);

        // Both source ids start as null, and saveBill reads that as "no source document".
        quoteId=null;
        saleOrderId =null;

        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
        today = Integer.parseInt(formatter.format(new Date()));

        clientType =  database.getOrCreateSetting("client_type", "-1", "Client type(0=Salesman,1=Customer,2=Counter,3=Owner/Manager)","String",501,0);

        taxSystem = database.getOrCreateSetting("Tax_System", "OFF", "TAX System : GST / VAT / OFF", "String", 126, 0).toUpperCase();

        taxAddition = database.getOrCreateSetting("Tax_Addition", "False", "TAX to be added extra to price", "Boolean", 127, 0).equals("True");

        // Any tax system other than GST, VAT or OFF closes the screen with a message.
        if ( !taxSystem.equals("GST") && !taxSystem.equals("VAT") && !taxSystem.equals("OFF") )
        {
            Toast.makeText(this, "Invalid Tax System set : should be GST or VAT or OFF", Toast.LENGTH_LONG).show();
            finish();
        }
        // With barcode billing off, the barcode field, quantity field and scan button are hidden.
        if (database.getOrCreateSetting("Sales_Barcode", "False", "Barcode Scan in billing", "Boolean", 113, 0).equals("False"))
        {
            barcodeInput.setVisibility(View.GONE);
            qtyInput.setVisibility(View.INVISIBLE);
            scanButton.setVisibility(View.INVISIBLE);
        }

        productSearchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                searchProducts();
            }

            @Override
            public void afterTextChanged(Editable arg0) {
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
                                          int arg3) {
            }
        });

        scanButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                new IntentIntegrator(SalesBill.this).initiateScan();
            }
        });

        // Enter in the barcode field runs the lookup and moves focus to product search, and the
        // key is consumed.
        barcodeInput.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                if (event.getAction() == KeyEvent.ACTION_DOWN)
                {
                    switch (keyCode)
                    {
                        case KeyEvent.KEYCODE_ENTER:
                            searchBarcode();
                            productSearchInput.requestFocus();
                            return true;
                        default:
                            break;
                    }
                }
                return false;
            }
        });




        Bundle extras = getIntent().getExtras();

        // A fresh start picks its source from the extras: none for a blank bill, From "selcust"
        // for a chosen customer, then TempBillID, QuoteID or SOID, and otherwise BillID with
        // Action for a saved sale.
        if (savedInstanceState == null)
        {

            if (extras == null)
            {
                billId = null;
                action="New";

                billDate = new SimpleDateFormat("yyyyMMdd").format(new Date());

                SimpleDateFormat formatter1 = new SimpleDateFormat("dd-MM-yyyy");
                dateInput.setText(formatter1.format(new Date()));
            }
            else
            {
                // A bill for a chosen customer takes the account id, name, area and phone from the
                // extras.
                if ( extras.getString("From","").equals("selcust" ) )
                {
                    billId = null;
                    action = "New";

                    billDate =  new SimpleDateFormat("yyyyMMdd").format(new Date());
                    SimpleDateFormat formatter1 = new SimpleDateFormat("dd-MM-yyyy");
                    dateInput.setText(formatter1.format(new Date()));

                    custId = Integer.valueOf(extras.getInt("AccID")).toString();

                    custName = extras.getString("AccName");
                    custArea = extras.getString("Area");
                    custPhone = extras.getString("Phone");
                }
                else if (extras.getString("TempBillID") != null)
                {
                    billId = null;
                    action = "New";

                    billDate = new SimpleDateFormat("yyyyMMdd").format(new Date());  
                    SimpleDateFormat formatter1 = new SimpleDateFormat("dd-MM-yyyy");
                    dateInput.setText(formatter1.format(new Date()));
                    loadHeldBill(extras.getString("TempBillID"));

                }
                else if (extras.getString("QuoteID") != null)
                {
                    billId = null;
                    action = "New";

                    billDate = new SimpleDateFormat("yyyyMMdd").format(new Date());

                    SimpleDateFormat formatter1 = new SimpleDateFormat("dd-MM-yyyy");
                    dateInput.setText(formatter1.format(new Date()));

                    quoteId = extras.getString("QuoteID");
                    loadQuotation();

                }
                else if (extras.getString("SOID") != null)
                {
                    billId = null;
                    action = "New";

                    billDate = new SimpleDateFormat("yyyyMMdd").format(new Date());

                    SimpleDateFormat formatter1 = new SimpleDateFormat("dd-MM-yyyy");
                    dateInput.setText(formatter1.format(new Date()));

                    saleOrderId = extras.getString("SOID");
                    loadSaleOrder();

                }
                else
                {
                    // The saved-sale branch takes its mode from the Action extra. This action must
                    // not be null, since it is compared right after.
                    billId = extras.getString("BillID");
                    action = extras.getString("Action");

                    loadSale();

                    if (action.equals("New"))
                    {

                    }
                    else if (action.equals("Edit"))
                    {

                    }

                }

            }
        }
        else
        {
            // A recreated screen, after a rotation for example, gets back the bill, its customer
            // and its unsaved lines.
            billId = savedInstanceState.getString("BillID");
            action = savedInstanceState.getString("Action");
            billDate = savedInstanceState.getString("BillDate");
            // billNo is restored only when it was saved, since onSaveInstanceState skips it while
            // null.
            if (savedInstanceState.containsKey("BillNo")) billNo = savedInstanceState.getLong("BillNo");
            quoteId = savedInstanceState.getString("QuoteID");
            saleOrderId = savedInstanceState.getString("SOID");
            custId = savedInstanceState.getString("CustID");
            custName = savedInstanceState.getString("CustName");
            custArea = savedInstanceState.getString("CustArea");
            custPhone = savedInstanceState.getString("CustPhone");
            discount = savedInstanceState.getString("Discount");
            remarks = savedInstanceState.getString("Remarks");
            // The lines come back from the serialized list saved in onSaveInstanceState, and the
            // total is then rebuilt from them.
            saleItems.addAll((ArrayList<SaleItem>) savedInstanceState.getSerializable("Items"));
            recalcTotal(false);
            hasChanges = savedInstanceState.getBoolean("HasChanges");
        }

        toolbar.setTitle(action + " Sales Bill");

        setSupportActionBar(toolbar);
        // Any mode other than Edit or New disables the date and the product search.
        if (!action.equals("Edit") && !action.equals("New") )
        {
            dateInput.setEnabled(false);
            productSearchInput.setEnabled(false);
        }




        // An unrestricted session may always edit prices. A restricted one may do so only when
        // User_Sales_Price is "True".
        if (!isRestricted)
        {
            canEditPrice = true;

        }
        else if (database.getOrCreateSetting("User_Sales_Price", "True", " change price in Sales", "Boolean", 202, 0).equals("True") )
        {
            canEditPrice = true;
        }
        else
        {
            canEditPrice = false;
        }

        // Picking a search result opens popSaleItem for a new line, with ipos -1. The basic fields
        // come from the row's hidden views, and unit, price and offer data come from a fresh
        // products lookup.
        productSearchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                if ((action.contains("New")) || (action.contains("Edit")))
                {

                    selectedProdId = ((TextView) view.findViewById(R.id.sprod_id)).getText()
                            .toString();
                    selectedProdName = ((TextView) view.findViewById(R.id.sprod_name)).getText()
                            .toString();
                    selectedCost = ((TextView) view.findViewById(R.id.sprod_cost)).getText()
                            .toString();
                    selectedPrice = ((TextView) view.findViewById(R.id.sprod_price)).getText()
                            .toString();

                    selectedUnit = ((TextView) view.findViewById(R.id.sprod_unit)).getText()
                            .toString();

                    selectedTaxRate =  ((TextView) view.findViewById(R.id.tax_rate)).getText()
                            .toString();

                    Intent popAlert = new Intent(getApplicationContext(), popSaleItem.class);
                    popAlert.putExtra("ipos", -1);
                    popAlert.putExtra("pID", selectedProdId);
                    popAlert.putExtra("pname", selectedProdName);
                    popAlert.putExtra("punit", selectedUnit);
                    popAlert.putExtra("pcost", selectedCost);
                    // The price here is the one bindView chose: the van price when it is above
                    // zero, otherwise PRICEU1.
                    popAlert.putExtra("PRICEU1", selectedPrice);   // Unit 1 price
                    popAlert.putExtra("tax_rate", selectedTaxRate);
                    popAlert.putExtra("isEditPrice", canEditPrice);
                    popAlert.putExtra("clienttype", clientType);
                    popAlert.putExtra("FromActivity", "SB");
                    popAlert.putExtra("tax_rate", selectedTaxRate);
                    popAlert.putExtra("isEditPrice", canEditPrice);

                    SQLiteDatabase db = database.getReadableDatabase();
                    Cursor csr = db.rawQuery("Select * from products where ID=" + selectedProdId, null);

                    // When the product row is missing, the unit, price and offer extras are simply
                    // not sent.
                    if (csr.moveToFirst())
                    {
                        popAlert.putExtra("UNIT1", csr.getString(csr.getColumnIndex("UOM")));
                        popAlert.putExtra("UNIT2", csr.getString(csr.getColumnIndex("UNIT2")));
                        popAlert.putExtra("UNIT3", csr.getString(csr.getColumnIndex("UNIT3")));

                        popAlert.putExtra("PRICEU2", csr.getString(csr.getColumnIndex("PRICEU2")));
                        popAlert.putExtra("PRICEU3", csr.getString(csr.getColumnIndex("PRICEU3")));
                        popAlert.putExtra("qty_unit2", csr.getString(csr.getColumnIndex("UNIT2_QTY")));
                        popAlert.putExtra("qty_unit3", csr.getString(csr.getColumnIndex("UNIT3_QTY")));
                        popAlert.putExtra("sale_unit_index", csr.getInt(csr.getColumnIndex("DEF_SALE_UNIT_INDEX")));
                        popAlert.putExtra("offer_price", csr.getString(csr.getColumnIndex("OFFER_PRICE")));
                        popAlert.putExtra("offer_date", csr.getString(csr.getColumnIndex("OFFER_DATE")));
                    }

                    csr.close();
                    db.close();

                    startActivityForResult(popAlert, 1);
                }
            }
        });

        // Tapping a bill line opens popSaleItem with the row position as ipos, so onActivityResult
        // updates or deletes that line. Unlike the search list, it passes the line's current price
        // and quantity and reads PRICEU1 from the product row.
        saleItemList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                if ((action.contains("New")) || (action.contains("Edit")))
                {
                    SaleItem ChosenItem = saleItems.get(position);

                    selectedProdName = ChosenItem.getProductName();
                    selectedProdId = ChosenItem.getProductId().toString();
                    selectedCost = ChosenItem.getCost().toString();
                    selectedPrice = ChosenItem.getPrice().toString();
                    selectedTaxRate =ChosenItem.getTaxRate().toString();

                    selectedUnit = ChosenItem.getUnit();
                    Intent popAlert = new Intent(getApplicationContext(), popSaleItem.class);
                    popAlert.putExtra("ipos", position);
                    popAlert.putExtra("pID", selectedProdId);
                    popAlert.putExtra("pname", selectedProdName);
                    popAlert.putExtra("punit", selectedUnit);
                    popAlert.putExtra("pcost", selectedCost);
                    popAlert.putExtra("isEditPrice", canEditPrice);

                    popAlert.putExtra("price", selectedPrice);
                    popAlert.putExtra("tax_rate", selectedTaxRate);
                    popAlert.putExtra("qty", ChosenItem.getQty().toString());
                    popAlert.putExtra("clienttype", clientType);
                    popAlert.putExtra("FromActivity", "SO");

                    SQLiteDatabase db = database.getReadableDatabase();
                    Cursor csr = db.rawQuery("Select * from products where ID=" + selectedProdId, null);

                    if (csr.moveToFirst())
                    {
                        popAlert.putExtra("UNIT1", csr.getString(csr.getColumnIndex("UOM")));
                        popAlert.putExtra("UNIT2", csr.getString(csr.getColumnIndex("UNIT2")));
                        popAlert.putExtra("UNIT3", csr.getString(csr.getColumnIndex("UNIT3")));
                        popAlert.putExtra("PRICEU1", csr.getString(csr.getColumnIndex("PRICEU1")));
                        popAlert.putExtra("PRICEU2", csr.getString(csr.getColumnIndex("PRICEU2")));
                        popAlert.putExtra("PRICEU3", csr.getString(csr.getColumnIndex("PRICEU3")));
                        popAlert.putExtra("qty_unit2", csr.getString(csr.getColumnIndex("UNIT2_QTY")));
                        popAlert.putExtra("qty_unit3", csr.getString(csr.getColumnIndex("UNIT3_QTY")));
                        popAlert.putExtra("sale_unit_index", csr.getInt(csr.getColumnIndex("DEF_SALE_UNIT_INDEX")));

                        popAlert.putExtra("offer_price", csr.getString(csr.getColumnIndex("OFFER_PRICE")));
                        popAlert.putExtra("offer_date", csr.getString(csr.getColumnIndex("OFFER_DATE")));
                    }
                    csr.close();

                    db.close();

                    startActivityForResult(popAlert, 1);
                }
            }
        });


        // The picker opens at today's date, not at the bill's current date.
        dateInput.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                Calendar cal = Calendar.getInstance();
                int year = cal.get(Calendar.YEAR);
                int month = cal.get(Calendar.MONTH);
                int day = cal.get(Calendar.DAY_OF_MONTH);

                DatePickerDialog datePicker = new DatePickerDialog(SalesBill.this,
                        new DatePickerDialog.OnDateSetListener()
                        {
                            public void onDateSet(DatePicker view, int yearSelected,
                                                  int monthOfYear, int dayOfMonth)
                            {
                                DecimalFormat formatter = new DecimalFormat("00");
                                DecimalFormat formatter4 = new DecimalFormat("0000");
                                String inviceDay = formatter.format(dayOfMonth);
                                // The month index from the picker starts at zero, so it is raised
                                // by one. Day 5 with month index 2 becomes "05" and "03".
                                String month = formatter.format(monthOfYear + 1);
                                String yearFormat = formatter4.format(yearSelected);

                                // billDate is built in the same eight-digit form the start-up
                                // branches produce.
                                billDate = yearFormat + month + inviceDay;
                                dateInput.setText(inviceDay + "-" + month + "-" + yearFormat);

                                hasChanges = true;
                            }
                        }, year, month, day);
                datePicker.setTitle("Select date");
                datePicker.show();
            }
        });

        // The date can change only in Edit or New mode.
        dateInput.setEnabled(action.equals("Edit") || action.equals("New"));

    }

    /**
     * Saves the same keys the restore branch of onCreate reads, including the lines as one
     * serializable list, so unsaved lines survive recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putString("BillID", billId);
        outState.putString("Action", action);
        outState.putString("BillDate", billDate);
        // putLong takes a primitive, so a null billNo is skipped rather than unboxed.
        if (billNo != null) outState.putLong("BillNo", billNo);
        outState.putString("QuoteID", quoteId);
        outState.putString("SOID", saleOrderId);
        outState.putString("CustID", custId);
        outState.putString("CustName", custName);
        outState.putString("CustArea", custArea);
        outState.putString("CustPhone", custPhone);
        outState.putString("Discount", discount);
        outState.putString("Remarks", remarks);
        outState.putSerializable("Items", saleItems);
        outState.putBoolean("HasChanges", hasChanges);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_sales_bill, menu);
        return true;

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {

        Long billId;

        int id = item.getItemId();
        billId = Long.valueOf("0");

        // Hold works only for new bills that have lines. With an empty list nothing happens, and
        // other modes get a message. The dialog's text becomes remarks before holdBill runs.
        if (id == R.id.action_hold)
        {
            if (action.equals("New"))
            {
                if (saleItems.size() > 0 )
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);

                    builder.setTitle("Hold this Bill ?, Enter a Mark");

                    final EditText input = new EditText(this);
                    input.setInputType(InputType.TYPE_CLASS_TEXT);
                    builder.setView(input);

                    builder.setPositiveButton("HOLD", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface arg0,
                                            int arg1) {

                            remarks = input.getText().toString();
                            holdBill();
                        }
                    });

                    builder.setNegativeButton("Close",
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.cancel();
                                }
                            });
                    builder.show();

                }

            }

            else
            {
                Toast.makeText(this, "Applicable For New Bills only", Toast.LENGTH_SHORT).show();
            }

        }

        else if (id == R.id.action_proceed_sale)
        {
            // A new bill starts from id 0, and any other mode uses the stored id.
            if (action.equals("New"))
            {
                billId = Long.valueOf("0");
            }
            else
            {
                billId = Long.parseLong(this.billId);
            }

            // Without changes no save happens. A saved bill then goes to the options screen with
            // its id, while a new bill with no changes stays at 0 and nothing opens.
            if (hasChanges)
            {
                billId = saveBill(); // returns 0 when not saved

            }
            // Only a positive id, meaning a saved bill, opens SaleBillpopOptions. That screen gets
            // the tax mode, and this screen then closes.
            if (billId > 0)
            {
                Intent popOptions = new Intent(getApplicationContext(), SaleBillpopOptions.class);

                popOptions.putExtra("sale_id", billId);
                 popOptions.putExtra("Action", action);
                 popOptions.putExtra("TaxSystem", taxSystem);
                 popOptions.putExtra("IsTaxExtra", taxAddition);


                startActivity(popOptions);
                 finish();
            }
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Passing null closes the last search cursor held by the adapter before the activity goes
     * away.
     */
    @Override
    protected void onDestroy() {
        searchAdapter.changeCursor(null);
        super.onDestroy();
    }
}
