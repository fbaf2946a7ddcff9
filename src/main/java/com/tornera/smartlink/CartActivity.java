/*
 * Shows one saved sales order from the local SQLite database as a cart, and lets the user edit its
 * lines, change its customer, delete it, export or share it as a PDF, or pass it on to the upload
 * or sales-bill screens. onCreate reads settings, wires the buttons, and calls loadOrder to fill
 * the items list, which SaleItemAdapter renders and refreshTotal sums. Tapping a line opens
 * popSaleItem. Its result comes back through onActivityResult, which updates both the in-memory
 * list and SALEORDER_SUB, then rewrites the stored AMOUNT through updateOrderAmount. The billId
 * string is the key that the order queries and intents share. The synced, salesMode and clientType
 * values decide which buttons stay visible.
 */
package com.tornera.smartlink;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class CartActivity extends AppCompatActivity {

    /**
     * Request code for the popSaleItem line editor; the first branch of onActivityResult handles
     * its result.
     */
    private static final int REQUEST_CODE_ITEM_ZONE = 1;
    /**
     * Request code used when SelectAccount is opened to change the order's customer; the second
     * branch of onActivityResult handles its result.
     */
    private static final int REQUEST_CODE_SCAN_BARCODE = 10;
    /**
     * Raw client_type setting; the value "1" hides the add, delete and customer buttons in
     * onCreate.
     */
    String clientType;
    /**
     * True only when the isSales setting is exactly "True"; it changes button labels and what the
     * close and send buttons do.
     */
    Boolean salesMode;
    /**
     * Inverted from the isPriceLock setting, so "False" means prices may be edited; passed to the
     * line editor as isEditPrice.
     */
    Boolean priceEditable;
    String currency;
    Cursor cursor;
    /**
     * Rebuilt in onCreate; both constructions use the cursor field, which is still null at those
     * points, so the adapter starts without rows.
     */
    ProductCursorAdapter productAdapter = new ProductCursorAdapter(this, cursor);
    /**
     * Order number read from BILL_NO by loadOrder.
     */
    Long billNo;
    /**
     * Reset to false by loadOrder and clearItems, and set to true when a line editor result
     * arrives.
     */
    Boolean modified = false;
    Button closeButton;
    Button sendButton;
    /**
     * True when the order's IS_SYNCHED value is non-zero; it hides the editing buttons and blocks
     * line edits.
     */
    Boolean synced =false;
    EditText notesField;
    String billDate;
    ImageButton customerButton ;
    ImageButton deleteItemsButton;
    ImageButton addItemsButton;
    String customerName ;
    /**
     * Customer id of the loaded order, passed to the product screen as AccID.
     */
    int custId = 0;
    /**
     * Raw IS_SYNCHED value; -1 keeps the close or send button visible even though synced is true.
     */
    int syncStatus = 0;
    /**
     * These product fields are filled from the tapped line just before the editor is launched, and
     * are passed to it as extras.
     */
    private String productId;
    private String productName;
    private String productCost;
    private String productPrice;
    private String productUnit;
    private String taxRate;
    /**
     * SALEORDER _id kept as text, because it is passed through intents and bundles as a string and
     * is concatenated into SQL; it is null for a blank cart.
     */
    String billId= null;
    /**
     * The same list object is handed to SaleItemAdapter, so changes here show up after
     * notifyDataSetChanged.
     */
    private ArrayList<SaleItem>items;
    private String emptyText = "";
    private ListView itemsListView;
    /**
     * Recomputed from scratch by refreshTotal on every call.
     */
    BigDecimal total = BigDecimal.ZERO;
    TextView totalView;

    SaleItemAdapter itemAdapter;
    /**
     * Binds one product row from a cursor to the searchproduct layout, showing a name plus a
     * code-and-price line, and keeps id, cost, price, unit and tax rate in hidden views.
     */
    private class ProductCursorAdapter extends CursorAdapter {
        public ProductCursorAdapter(Context context, Cursor cursor) {
            super(context, cursor, 0);
        }
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Inflate a list item view using the searchproduct layout
            return LayoutInflater.from(context).inflate(R.layout.searchproduct, parent, false);
        }
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Get references to all the views
            TextView productName = (TextView) view.findViewById(R.id.sprod_name);
            TextView productDescription = (TextView) view.findViewById(R.id.spDescription);
            TextView productId = (TextView) view.findViewById(R.id.sprod_id);
            TextView productCost = (TextView) view.findViewById(R.id.sprod_cost);
            TextView productPrice = (TextView) view.findViewById(R.id.sprod_price);
            TextView productPriceRate = (TextView) view.findViewById(R.id.sprod_prate);
            TextView productUnit = (TextView) view.findViewById(R.id.sprod_unit);
            TextView productTaxRate = (TextView) view.findViewById(R.id.tax_rate);

            String pname = cursor.getString(cursor.getColumnIndexOrThrow("PROD_NAME"));
            // Built from PROD_CODE, PRICEU1 and UOM; for example code A12, price 15.00 and unit
            // PCS give "Code:A12     Price :15.00 / PCS".
            String pdesc = "Code:" + cursor.getString(cursor.getColumnIndexOrThrow("PROD_CODE")) + "     Price :" + cursor.getString(cursor.getColumnIndexOrThrow("PRICEU1")) + " / " + cursor.getString(cursor.getColumnIndexOrThrow("UOM"));
            // Populate the text views with data from cursor
            productName.setText(pname);
            productDescription.setText(pdesc);
            // The hidden views (made GONE below) still hold these values, so code that reads the
            // row view can get id, cost, price and unit from it.
            productId.setText(cursor.getString(cursor.getColumnIndexOrThrow("_id")));
            productCost.setText(cursor.getString(cursor.getColumnIndexOrThrow("COST")));
            productPrice.setText(cursor.getString(cursor.getColumnIndexOrThrow("PRICEU1")));
            productUnit.setText(cursor.getString(cursor.getColumnIndexOrThrow("UOM")));
            String taxrate = cursor.getString(cursor.getColumnIndexOrThrow("TAX_RATE"));
            // A null or empty TAX_RATE is shown as "0", so readers of this view always find a
            // value.
            productTaxRate.setText((taxrate == null || taxrate.isEmpty()) ? "0":taxrate);
            productId.setVisibility(View.GONE);
            productCost.setVisibility(View.GONE);
            productUnit.setVisibility(View.GONE);
            productPrice.setVisibility(View.GONE);
            productPriceRate.setVisibility(View.GONE);
            productTaxRate.setVisibility(View.GONE);
        }
    }

    /**
     * Adapts the cart's SaleItem list to sale_item_row_card rows showing the serial number, the
     * name with its unit price, and the quantity.
     */
    public class SaleItemAdapter extends BaseAdapter{

        /**
         * Used only to format the unit price shown after each name.
         */
        SmartLinkHelper utils = new SmartLinkHelper();
        Activity activity;
        /**
         * Holds the list passed in by the activity, not a copy, so edits made to the activity's
         * items are what getCount and getView see.
         */
        public ArrayList<SaleItem>items;
        public SaleItemAdapter(Activity a
                ,ArrayList <SaleItem>tItems){
            this.activity = a;
            this.items = tItems;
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
            // Row position doubles as the id, because the items have no separate key here.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ItemViewHolder holder;
            LayoutInflater inflater = activity.getLayoutInflater();

            // A view holder is created only for newly inflated rows; recycled rows reuse the
            // holder stored in their tag, which avoids repeated findViewById calls.
            if(convertView == null)
            {
                convertView = inflater.inflate(R.layout.sale_item_row_card, parent,false);

                holder = new ItemViewHolder();
                holder.slNoView = (TextView)convertView.findViewById(R.id.SlNo);
                holder.nameView = (TextView)convertView.findViewById(R.id.pname);
                holder.descView = (TextView)convertView.findViewById(R.id.Desc);


                convertView.setTag(holder);

            }
            else
            {
                holder = (ItemViewHolder) convertView.getTag();
            }
            SaleItem mItem = items.get(position);
            holder.slNoView.setText(mItem.getSlNo().toString());
            // The padded amount is trimmed so the padding does not appear inside the parentheses;
            // a name Soap with price 12.50 shows as "Soap( @ " followed by the formatted 12.50 and
            // ")".
            String pName = mItem.getName().toString()+"( @ "+utils.formatAmountPadded(mItem.getPrice(),currency).toString().trim()+")";
            holder.nameView.setText(pName);
            // The description line shows only the quantity.
            holder.descView.setText(mItem.getQty().toString().trim());
            return convertView;
        }
        private class ItemViewHolder
        {
            TextView slNoView;
            TextView nameView;
            TextView descView;

        }
    }
    SmartLinkHelper helper;
    SmartLinkDatabaseHelper db;
    Boolean hasExpDoc = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cart_activity);
        // Replaces the adapter built in the field initializer.
        productAdapter = new ProductCursorAdapter(this, cursor);

        helper = new SmartLinkHelper();
        // The database file name comes from the helper's financial-year lookup, so each year has
        // its own order data.
        db = new SmartLinkDatabaseHelper(this,helper.getFinYearDbName(this));
        // getOrCreateSetting returns the stored value, or creates the setting with the given
        // default ("-1" here) and returns that default.
        clientType = db.getOrCreateSetting("client_type","-1","Client type(0=Salesman,1=Customer,2=Counter,3=Owner/Manager)","String",501,0);
        currency = db.getOrCreateSetting("currency_name", "", "Currency  short Name", "String", 502, 0);
        // The comparison is case-sensitive, so only the exact text "True" turns sales mode on.
        salesMode = (db.getOrCreateSetting("isSales","False","Sales Bill Creation","Boolean",508,0).equals("True"));
        priceEditable = (db.getOrCreateSetting("isPriceLock","False","Price Locked","Boolean",511,0).equals("False"));

        itemsListView = (ListView)findViewById(R.id.ListViewSaleItems);

        totalView = (TextView)findViewById(R.id.tvTotalBill);
        items = new ArrayList<SaleItem>();
        // The adapter and the activity share the items list; clearItems, loadOrder and
        // onActivityResult change it in place.
        itemAdapter = new SaleItemAdapter(this,items);

        itemsListView.setAdapter(itemAdapter);

        closeButton = (Button) findViewById(R.id.buttonclose);
        sendButton = (Button) findViewById(R.id.buttonsendnow);
        notesField = (EditText) findViewById(R.id.editTextnotes);
        deleteItemsButton = (ImageButton) findViewById(R.id.buttonDelItems);
        addItemsButton = (ImageButton) findViewById(R.id.buttonAddItems);
        customerButton = (ImageButton) findViewById(R.id.buttoncust);

        Intent cartIntent =getIntent();
        Bundle extras = cartIntent.getExtras();
        // The order is read from the extras on a fresh start and from the saved state after
        // recreation. With no extras a blank cart is opened with today's date as yyyyMMdd.
        if (savedInstanceState == null) {
            if(extras == null) {
                billId= null;
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                SimpleDateFormat sd = new SimpleDateFormat("dd-MM-yyyy");
                String currentDate =  sdf.format(new Date());
                billDate = currentDate;
            } else {
                billId= extras.getString("BillID");
                // loadOrder sets synced, syncStatus and hasExpDoc, which the button-visibility
                // checks below read, so it must run before them.
                loadOrder();
            }
        } else {
            // After recreation, the id and date come from onSaveInstanceState. If an id was saved,
            // loadOrder rebuilds the list from the database and replaces billDate with the stored
            // BILL_DATE.
            billId = savedInstanceState.getString("BillID");
            billDate = savedInstanceState.getString("BillDate");
            if (billId != null) loadOrder();
        }
        // Once the order is synced, editing controls are hidden. The close button in sales mode,
        // or the send button otherwise, also hides unless IS_SYNCHED is -1, which the upload query
        // below still picks up.
        if (synced) {
            if (salesMode) {
                if (syncStatus != -1) closeButton.setVisibility(View.INVISIBLE);
            } else
            {
                if (syncStatus != -1) sendButton.setVisibility(View.INVISIBLE);
            }
            deleteItemsButton.setVisibility(View.INVISIBLE);
            addItemsButton.setVisibility(View.INVISIBLE);
            customerButton.setVisibility(View.INVISIBLE);
        }

        // Client type "1" never gets add, delete or customer buttons, whatever the sync state.
        if (clientType.equals("1")) {
            deleteItemsButton.setVisibility(View.INVISIBLE);
            addItemsButton.setVisibility(View.INVISIBLE);
            customerButton.setVisibility(View.INVISIBLE);
        }

        // In sales mode, the send button becomes "To Sales" and opens a sales bill, and the close
        // button becomes "Send Order" and uploads. An order whose EXP_DOC_ID is above zero loses
        // the "To Sales" button.
        if (salesMode) {
            sendButton.setText("To Sales");closeButton.setText("Send Order");
            if (hasExpDoc) sendButton.setVisibility(View.INVISIBLE);
        }
        // Outside sales mode, close just ends the screen. In sales mode it saves notes and today's
        // date, then starts the upload screen and finishes.
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (salesMode) {
                    String mSQL;
                    // The IS_SYNCHED 0 or null guard means date and notes are only rewritten on
                    // orders that have not been sent.
                    mSQL = "update  SALEORDER set BILL_DATE=" + helper.formatDate(new Date()) + ",notes=?" +  " where _id=" + billId + " and (IS_SYNCHED=0 or IS_SYNCHED isnull) ";
                    SQLiteDatabase wdb = db.getWritableDatabase();
                    // The notes text is bound as a parameter, so quotes typed into it do not alter
                    // the statement.
                    wdb.execSQL(mSQL, new Object[]{notesField.getText().toString()}); wdb.close();

                    Intent i = new Intent(getApplicationContext(), WebUpSynch.class);
                    // The upload query uses IS_SYNCHED <= 0, unlike the update, so an order with
                    // IS_SYNCHED -1 is offered for upload again without its notes or date being
                    // changed.
                    i.putExtra("Query",  "Select * from SALEORDER where _id=" + billId + " and (IS_SYNCHED <= 0 or IS_SYNCHED isnull) ");
                    i.putExtra("Doc_Name","Order");
                    startActivity(i);finish();
                }
                else
                    finish();
            }
        });
        // In sales mode this opens SalesBill for the order as a new bill. Otherwise it runs the
        // same save-notes-and-upload steps as the close button does in sales mode.
        sendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (salesMode) {
                    Intent i = new Intent(getApplicationContext(),SalesBill.class);
                    i.putExtra("SOID",billId);
                    i.putExtra("Action", "New");
                    startActivity(i);
                    finish();
                    return;
                }

                String mSQL;
                mSQL = "update  SALEORDER set BILL_DATE=" + helper.formatDate(new Date()) + ",notes=?" +  " where _id=" + billId + " and (IS_SYNCHED=0 or IS_SYNCHED isnull) ";
                SQLiteDatabase wdb = db.getWritableDatabase();
                wdb.execSQL(mSQL, new Object[]{notesField.getText().toString()}); wdb.close();
                Intent i = new Intent(getApplicationContext(), WebUpSynch.class);
                i.putExtra("Query",  "Select * from SALEORDER where _id=" + billId + " and (IS_SYNCHED <= 0 or IS_SYNCHED isnull) ");
                i.putExtra("Doc_Name","Order");
                startActivity(i);
                finish();
            }

        });

        // After confirmation, deletes the order's lines and then its header, and closes the
        // screen; "No" leaves everything as it was.
        deleteItemsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new AlertDialog.Builder(CartActivity.this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle("Delete All Items")
                        .setMessage("Are you sure to Delete all items ?")
                        .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                SQLiteDatabase wdb = db.getWritableDatabase();
                                // Lines go first, so no SALEORDER_SUB rows are left pointing at a
                                // header that has been removed.
                                wdb.execSQL("delete from SALEORDER_SUB where Sale_id="+ billId); wdb.execSQL("delete from SALEORDER where _id=" + billId); wdb.close();
                                finish();
                            }
                        })
                        .setNegativeButton("No", null).show();

            }
        });
        // Opens the product screen with this order's id as an int and the customer id, and
        // finishes this screen; a blank cart sends no BillID.
        addItemsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent openProducts = new Intent(getApplicationContext(), ProductMainActivity.class);
                // Integer.parseInt needs billId to be plain digits, which holds for a _id read
                // from SALEORDER.
                if (billId != null) openProducts.putExtra("BillID",  Integer.parseInt(billId));
                openProducts.putExtra("AccID",custId);
                startActivity(openProducts);
                finish();
            }
        });

        // Shows the current "name,area" text and, on "Change", opens SelectAccount in CHANGE mode;
        // the chosen account returns through onActivityResult.
        customerButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                new AlertDialog.Builder(CartActivity.this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle("Customer")
                        .setMessage(customerName+"\n  Change Customer ?")
                        .setPositiveButton("Change", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                Intent openSearchProducts = new Intent(getApplicationContext(), SelectAccount.class);
                                openSearchProducts.putExtra("Action", "CHANGE");
                                startActivityForResult(openSearchProducts, REQUEST_CODE_SCAN_BARCODE);   }
                        })
                        .setNegativeButton("Cancel", null).show();


            }
        });
        itemsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int selectedItemPosition, long id) {
                // Lines of a synced order cannot be opened for editing.
                if (synced) {
                    Toast.makeText(CartActivity.this, "Order Sent, Cannot Edit", Toast.LENGTH_SHORT).show(); return;
                }
                // The line's values are copied into fields and extras; ipos lets the result find
                // this row again, and FromActivity tells the editor where it was opened from.
                SaleItem svItem = items.get(selectedItemPosition);
                productName = svItem.getName();
                productId = svItem.getProductId().toString();
                productCost = svItem.getCost().toString();
                productPrice = svItem.getPrice().toString();
                productUnit = svItem.getUnit();
                taxRate = svItem.getTaxRate().toString();

                String pcode = svItem.getCode();
                Intent EditSaleItem = new Intent(getApplicationContext(), popSaleItem.class);
                EditSaleItem.putExtra("ipos",  selectedItemPosition);
                EditSaleItem.putExtra("pID", productId); EditSaleItem.putExtra("pcode", pcode); EditSaleItem.putExtra("BillID",  billId);
                EditSaleItem.putExtra("pname", productName); EditSaleItem.putExtra("punit", productUnit); EditSaleItem.putExtra("pcost", productCost);
                EditSaleItem.putExtra("isEditPrice",priceEditable);
                EditSaleItem.putExtra("price", productPrice); EditSaleItem.putExtra("clienttype", clientType);EditSaleItem.putExtra("tax_rate", taxRate);
                EditSaleItem.putExtra("qty", svItem.getQty().toString());EditSaleItem.putExtra("FromActivity","Cart");
                SQLiteDatabase rdb = db.getReadableDatabase();
                // Unit, multi-unit price, MRP and stock extras come from the products row. If no
                // row matches, the editor gets only the line's own values.
                Cursor cursor = rdb.rawQuery("Select * from products where ID=" + productId , null);
                if (cursor.moveToFirst()) {
                    String MRP = cursor.getString(cursor.getColumnIndex("MRP"));
                    String U1Price = cursor.getString(cursor.getColumnIndex("PRICEU1"));
                    if (salesMode) {
                        // In sales mode, a VAN_PRICE above zero replaces PRICEU1 as the unit-1
                        // price. For example, PRICEU1 10 with VAN_PRICE 9.5 sends 9.5, while
                        // VAN_PRICE 0 keeps 10.
                        Double vanPrice = Double.parseDouble(cursor.getString(cursor.getColumnIndex("VAN_PRICE")));
                        if (vanPrice>0.000) U1Price = cursor.getString(cursor.getColumnIndex("VAN_PRICE"));
                    }
                    String outOfStock = cursor.getString(cursor.getColumnIndex("OUTOF_STOCK"));
                    EditSaleItem.putExtra("mrp", MRP);EditSaleItem.putExtra("outofstock", outOfStock);
                    EditSaleItem.putExtra("UNIT1",cursor.getString(cursor.getColumnIndex("UOM"))); EditSaleItem.putExtra("UNIT2",cursor.getString(cursor.getColumnIndex("UNIT2"))); EditSaleItem.putExtra("UNIT3",cursor.getString(cursor.getColumnIndex("UNIT3")));
                    EditSaleItem.putExtra("PRICEU1",U1Price); EditSaleItem.putExtra("PRICEU2",cursor.getString(cursor.getColumnIndex("PRICEU2"))); EditSaleItem.putExtra("PRICEU3",cursor.getString(cursor.getColumnIndex("PRICEU3")));
                    EditSaleItem.putExtra("qty_unit2",cursor.getString(cursor.getColumnIndex("UNIT2_QTY"))); EditSaleItem.putExtra("qty_unit3",cursor.getString(cursor.getColumnIndex("UNIT3_QTY")));
                    EditSaleItem.putExtra("sale_unit_index",cursor.getInt(cursor.getColumnIndex("DEF_SALE_UNIT_INDEX")));
                }
                cursor.close(); rdb.close();
                // The editor's answer comes back under REQUEST_CODE_ITEM_ZONE.
                startActivityForResult(EditSaleItem, REQUEST_CODE_ITEM_ZONE);
            }
        });

        // Before building the PDF, saves the notes and fills BILL_DATE if it is still empty, both
        // only for unsent orders, so the printed header matches the database.
        ImageButton pdfButton = (ImageButton) findViewById(R.id.buttonPDF);
        pdfButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SQLiteDatabase wdb;
                Date d = new Date();
                String mSQL;
                String sDate = helper.formatDate(d);
                mSQL = "update  SALEORDER set notes=?" +  " where _id=" + billId + " and (IS_SYNCHED=0 or IS_SYNCHED isnull) ";
                wdb = db.getWritableDatabase(); wdb.execSQL(mSQL, new Object[]{notesField.getText().toString()});
                // Unlike the close and send buttons, this only sets BILL_DATE when it is null, so
                // an existing order date is kept.
                mSQL = "update  SALEORDER set BILL_DATE=" + sDate + " where _id=" + billId + " and BILL_DATE isnull and (IS_SYNCHED=0 or IS_SYNCHED isnull) ";
                wdb.execSQL(mSQL);  wdb.close();
                helper.viewPdf(createPdf(),CartActivity. this);
            }
        });
        // Runs the same save steps as the PDF button, then hands the generated file to the share
        // flow instead of a viewer.
        ImageButton shareButton = (ImageButton) findViewById(R.id.buttonShare);
        shareButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SQLiteDatabase wdb;
                Date d = new Date();
                String mSQL;
                String sDate = helper.formatDate(d);
                mSQL = "update  SALEORDER set notes=?" +  " where _id=" + billId + " and (IS_SYNCHED=0 or IS_SYNCHED isnull) ";
                wdb = db.getWritableDatabase(); wdb.execSQL(mSQL, new Object[]{notesField.getText().toString()});
                mSQL = "update  SALEORDER set BILL_DATE=" + sDate + " where _id=" + billId + " and BILL_DATE isnull and (IS_SYNCHED=0 or IS_SYNCHED isnull) ";
                wdb.execSQL(mSQL);  wdb.close();
                helper.sharePdf(createPdf(),CartActivity. this);

            }
        });
        // The sanitizer runs first, then the 250-character cap applies to the whole notes text.
        InputFilter[] notesFilters = new InputFilter[2];
        notesFilters[0] = inputSanitizer; notesFilters[1] =new InputFilter.LengthFilter(250);
        notesField.setFilters(notesFilters);

    }
    /**
     * Replaces &, brackets and angle or curly brackets in each inserted chunk, and drops % and ?;
     * for example, "A&B (x)?" becomes "A,B -x-". The filter sees only the inserted text, so a
     * chunk longer than 20 characters after cleaning is rejected entirely, while the same text
     * typed one character at a time passes. Returning a new String replaces the insertion even
     * when nothing changed, so any styling on pasted text is lost.
     */
    public InputFilter inputSanitizer = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            String useableinput = source.toString();
            if (useableinput.contains("&")) {
                useableinput = useableinput.replace("&", ",");
            }
            if (useableinput.contains("%")) {
                useableinput = useableinput.replace("%", "");
            }
            if (useableinput.contains("(")) {
                useableinput = useableinput.replace("(", "-");
            }
            if (useableinput.contains(")")) {
                useableinput = useableinput.replace(")", "-");
            }
            if (useableinput.contains("[")) {
                useableinput = useableinput.replace("[", "-");
            }
            if (useableinput.contains("]")) {
                useableinput = useableinput.replace("]", "-");
            }
            if (useableinput.contains("<")) {
                useableinput = useableinput.replace("<", "-");
            }
            if (useableinput.contains(">")) {
                useableinput = useableinput.replace(">", "-");
            }
            if (useableinput.contains("{")) {
                useableinput = useableinput.replace("{", "-");
            }
            if (useableinput.contains("}")) {
                useableinput = useableinput.replace("}", "-");
            }
            if (useableinput.contains("?")) {
                useableinput = useableinput.replace("?", "");
            }
            // The 20-character limit applies per insertion, not to the whole field, which the
            // LengthFilter caps at 250.
            if (useableinput.length() <= 20) {
                return useableinput;
            } else {
                return "";
            }
        }
    };
    /**
     * Rebuilds the cart from the database: it clears the list, reads the header row for date,
     * number, notes, sync flags, customer and export link, then adds one SaleItem per
     * SALEORDER_sub line. Returns false with an empty list when the id is empty or no header row
     * exists; otherwise it updates the total and returns true.
     */
    private Boolean loadOrder() {
        clearItems();
        if(billId.isEmpty())
            return false;
        SQLiteDatabase wdb = db.getWritableDatabase();

        cursor = wdb.rawQuery("select * from SALEORDER where _id="+billId+";",null);
        if(!cursor.moveToFirst()){
            cursor.close();
            wdb.close();
            return false;
        }
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
        Long date = cursor.getLong(cursor.getColumnIndex("BILL_DATE"));
        // BILL_DATE is kept as the stored text, so it is the same value that onSaveInstanceState
        // later saves.
        billDate = cursor.getString(cursor.getColumnIndex("BILL_DATE"));
        billNo = cursor.getLong(cursor.getColumnIndex("BILL_NO"));

        notesField.setText(cursor.getString(cursor.getColumnIndex("NOTES")));
        // Both fields come from IS_SYNCHED; a value of -1 gives synced true and syncStatus -1,
        // which onCreate treats differently from other sent states.
        synced = (cursor.getInt(cursor.getColumnIndex("IS_SYNCHED")) != 0);
        syncStatus = cursor.getInt(cursor.getColumnIndex("IS_SYNCHED"));
        // Any EXP_DOC_ID above zero marks the order as already linked to an exported document.
        hasExpDoc = (cursor.getInt(cursor.getColumnIndex("EXP_DOC_ID")) > 0);
        custId = cursor.getInt(cursor.getColumnIndex("CUST_ID"));
        // Built as "name,area", for example "Store A,Market Road", and shown in the
        // change-customer dialog.
        customerName = cursor.getString(cursor.getColumnIndex("CUST_NAME"))+","+ cursor.getString(cursor.getColumnIndex("CUST_AREA"));
        cursor.close();
        // Ordering by SL_No keeps list positions in step with the stored serial numbers.
        cursor = wdb.rawQuery("select * from SALEORDER_sub where SALE_ID=" + billId + " order by SL_No;", null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                int slno = cursor.getInt(cursor.getColumnIndex("SL_No"));
                Integer prodId = cursor.getInt(cursor.getColumnIndex("PROD_ID"));
                // Code and name are looked up from the products data for each line, rather than
                // read from the order line.
                String prodCode = helper.getProductCode(prodId,db);
                String prodName = helper.getProductName(prodId,db);
                // Cost, price and quantity are parsed from their text form; a value that is not a
                // plain number makes the BigDecimal constructor throw, which ends the load.
                BigDecimal cost = new BigDecimal(cursor.getString(cursor.getColumnIndex("COST")));
                BigDecimal price = new BigDecimal(cursor.getString(cursor.getColumnIndex("PRICE")));
                BigDecimal qty = new BigDecimal(cursor.getString(cursor.getColumnIndex("QTY")));
                String punit = cursor.getString(cursor.getColumnIndex("UOM"));
                taxRate = cursor.getString(cursor.getColumnIndex("TAX_RATE"));
                // A missing or empty tax rate is stored on the item as zero.
                if( taxRate == null || taxRate.equals("")  || taxRate.isEmpty())
                    taxRate = "0";
                SaleItem temp = new SaleItem(slno, prodId, prodCode,prodName,cost,price,qty,new BigDecimal(taxRate),punit);
                items.add(temp);
            }
        }
        cursor.close();
        if (wdb.isOpen())  wdb.close();

        // Serial numbers are left as stored (false); only the total label is refreshed.
        refreshTotal(false);
        modified = false;
        return true;
    }
    /**
     * Empties the shared list and tells the adapter straight away, so the ListView never draws
     * rows that are no longer there.
     */
    private void clearItems()
    {
        items.clear();
        itemAdapter.notifyDataSetChanged();
        modified = false;

    }
    /**
     * Draws the order onto A4 pages: a centred company header, the customer and order block, then
     * one row per line with up to 40 counted rows per page, and finally total and notes on the
     * last page. Writes Order.pdf to the helper's storage directory and returns its path. Below
     * API 19 it shows a message and returns an empty string.
     */
    private String createPdf(){

        int version = Build.VERSION.SDK_INT;

        // PdfDocument exists only from API 19, so older devices stop before any PDF class is
        // touched.
        if (version < 19)
            Toast.makeText(this, "PDF Creation requires OS version of 4.4 or higher", Toast.LENGTH_LONG).show();
        if (version < 19) return "";

        PdfDocument mydoc = new PdfDocument();
        SQLiteDatabase wdb = db.getReadableDatabase();

        String saleItems = "select * from sales_sub where SALE_ID=" + billId + " order by SL_No;";
        BigDecimal totalAmount = BigDecimal.ZERO;
        String custAddress = "";
        cursor = wdb.rawQuery(saleItems, null);
        cursor.close();
        String sNo;
        Boolean newPage = true; int pageNo = 1;int rowCount = 0 ;
        // 595 by 842 points is A4 at 72 points per inch; every later x position assumes this
        // width.
        PdfDocument.PageInfo mypageInfo = new PdfDocument.PageInfo.Builder(595, 842, pageNo).create();
        PdfDocument.Page mypage = mydoc.startPage(mypageInfo);Canvas myCanvas = mypage.getCanvas();
        Paint myPaint = new Paint(); myPaint.setColor(Color.BLACK);
        int verticalPostion = 50;
        int pageLeft = 30;
        int pageRight = 585;
        String tempString;
        int textWidth; int baseTextSize = 9; int textHeight = 15;

        tempString = db.getOrCreateSetting("Company_Name", "", "Company Name", "String", 100, 0);
        myPaint.setTextSize(18);
        myPaint.setFakeBoldText(true);
        textWidth = (int) myPaint.measureText(tempString);
        // 297 is half the page width, so x = 297 - width/2 centres the text; a 120-point title
        // starts at 237.
        myCanvas.drawText(tempString, 297 - textWidth / 2, 50, myPaint);
        myPaint.setTextSize(16); verticalPostion += 15;
        String compAddress = db.getOrCreateSetting("Company_Add", "", "Company Address", "String", 101, 0);
        // This string always contains " Phone:" (7 characters), so the length > 8 check draws it
        // only when area and phone add at least two characters.
        String compLocation = db.getOrCreateSetting("Company_Area", "", "Company Area", "String", 102, 0) + " Phone:" + db.getOrCreateSetting("Company_Phone", "", "Company Phone", "String", 103, 0);
        // The joining space makes this at least one character, so length > 3 needs at least three
        // characters of web or email text.
        String compWebEmail = db.getOrCreateSetting("Company_Web", "", "Company Web", "String", 103, 0) + " " + db.getOrCreateSetting("Company_Email", "", "Company Email", "String", 103, 0);
        myPaint.setTextSize(11);
        if (!compAddress.isEmpty()) {
            textWidth = (int) myPaint.measureText(compAddress); myCanvas.drawText(compAddress, 297 - textWidth / 2, verticalPostion, myPaint); verticalPostion += 15;
        }
        if (compLocation.length() > 8) {
            textWidth = (int) myPaint.measureText(compLocation); myCanvas.drawText(compLocation, 297 - textWidth / 2, verticalPostion, myPaint); verticalPostion += 15;
        }
        if (compWebEmail.length() > 3) {
            textWidth = (int) myPaint.measureText(compWebEmail); myCanvas.drawText(compWebEmail, 297 - textWidth / 2, verticalPostion, myPaint); verticalPostion += 15;
        }
        verticalPostion += 15;
        myPaint.setTextSize(15);
        tempString = "ORDER"; textWidth = (int) myPaint.measureText(tempString); myCanvas.drawText(tempString,297 - textWidth / 2, verticalPostion, myPaint);
        verticalPostion += 25;
        BigDecimal amount = BigDecimal.ZERO;
        String custName = "";
        String custPhone = "";
        String orderDate;
        String orderNotes;
        cursor = wdb.rawQuery("Select * from SALEORDER where _id=" + billId, null);
        if (cursor.moveToFirst()) {
            orderDate = helper.formatLongDate(cursor.getLong(cursor.getColumnIndex("BILL_DATE")));
            custName = cursor.getString(cursor.getColumnIndex("CUST_NAME"));
            custPhone = cursor.getString(cursor.getColumnIndex("CUST_PHONE"));
            custAddress = cursor.getString(cursor.getColumnIndex("CUST_AREA"));
            BigDecimal totalBill = helper.toBigDecimal(cursor.getString(cursor.getColumnIndex("AMOUNT")));
            helper.formatAmountPadded(totalBill, currency);
            BigDecimal totalInvDisc = helper.toBigDecimal(cursor.getString(cursor.getColumnIndex("AMOUNT")));
            BigDecimal totalLineDisc = helper.toBigDecimal(cursor.getString(cursor.getColumnIndex("DISC_AMT")));
            cursor.getString(cursor.getColumnIndex("CUST_ID"));
            // The order number is printed as "SO# :" followed by BILL_NO; with no header row, the
            // right column is left blank.
            sNo = "SO# :" + cursor.getString(cursor.getColumnIndex("BILL_NO"));
            orderNotes = cursor.getString(cursor.getColumnIndex("NOTES"));
            if (orderNotes == null) orderNotes = "";
        } else {
            sNo = ""; orderNotes = ""; orderDate = ""; custName = "";custPhone = "";
        }
        cursor.close();

        myPaint.setTextSize(baseTextSize);
        myCanvas.drawText("To : " + custName, pageLeft + 0, verticalPostion, myPaint);
        // The right-hand column starts at pageRight - 110, which is x 475.
        myCanvas.drawText("Date : " + orderDate, pageRight - 110, verticalPostion, myPaint);
        verticalPostion += textHeight;
        myCanvas.drawText(custAddress, pageLeft + 20, verticalPostion, myPaint);
        myCanvas.drawText(sNo, pageRight - 110, verticalPostion, myPaint);
        verticalPostion += textHeight;
        myCanvas.drawText(custPhone, pageLeft + 20, verticalPostion, myPaint);
        verticalPostion += textHeight;
        myPaint.setTextSize(baseTextSize - 1);
        // Lines are printed in SL_No order, matching the on-screen list.
        cursor = wdb.rawQuery("select * from SALEORDER_sub where SALE_ID=" + billId + " order by SL_No;", null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {

                    // After 40 counted rows, a closing rule is drawn, the page is finished and a
                    // new one starts back at y 50; a line with a description counts as two rows.
                    if (rowCount >= 40) {
                        myCanvas.drawLine(pageLeft - 20, verticalPostion, pageRight, verticalPostion, myPaint);
                        mydoc.finishPage(mypage);pageNo++;newPage = true;
                        mypageInfo = new PdfDocument.PageInfo.Builder(595, 842, pageNo).create();
                        mypage = mydoc.startPage(mypageInfo); myCanvas = mypage.getCanvas();
                        verticalPostion = 50;rowCount = 0;
                    }

                    // Each new page, including the first, gets its page number and the Quantity,
                    // Price and Amount headings between two rules.
                    if (newPage) {
                        newPage = false;
                        myPaint.setTextSize(baseTextSize+1);
                        tempString = "Page : " + pageNo;     myCanvas.drawText(tempString, 440 + 55, verticalPostion, myPaint);
                        verticalPostion += textHeight; myCanvas.drawLine(pageLeft, verticalPostion, pageRight - 20, verticalPostion, myPaint);
                        verticalPostion += textHeight - 3;
                        myCanvas.drawText("Quantity", 420 - 25, verticalPostion, myPaint); myCanvas.drawText("Price", 470 + 3, verticalPostion, myPaint); myCanvas.drawText("Amount", 520 - 5, verticalPostion, myPaint);
                        verticalPostion += textHeight - 7; myCanvas.drawLine(pageLeft, verticalPostion, pageRight - 20, verticalPostion, myPaint);
                        verticalPostion += textHeight;
                    }rowCount++;
                    String str_slno = cursor.getString(cursor.getColumnIndex("SL_No"));
                    int pId = cursor.getInt(cursor.getColumnIndex("PROD_ID"));
                    String itemName = helper.getProductName(pId, db) + "  " + cursor.getString(cursor.getColumnIndex("ITEM_NOTE"));
                    helper.getProductNameLocal(pId, db);
                    BigDecimal price = helper.toBigDecimal(cursor.getString(cursor.getColumnIndex("PRICE")));
                    BigDecimal qty = helper.toBigDecimal(cursor.getString(cursor.getColumnIndex("QTY")));
                    String pUNIT = cursor.getString(cursor.getColumnIndex("UOM"));
                    // The printed amount is price times quantity (12.50 × 4 = 50.00), and the
                    // footer total is summed from these rows, not read from the AMOUNT column.
                    BigDecimal itemtotal = price.multiply(qty);
                    myCanvas.drawText(str_slno, pageLeft, verticalPostion, myPaint);
                    myCanvas.drawText(itemName, pageLeft + 20, verticalPostion, myPaint);
                    tempString = helper.formatAmountPadded(qty,currency);
                    // Subtracting the measured width right-aligns the quantity to end at x 425,
                    // with the unit written after it; prices end at x 497 and amounts at x 555.
                    float measuredWidth = myPaint.measureText(tempString);
                    myCanvas.drawText(tempString + " " + pUNIT, 425 - measuredWidth, verticalPostion, myPaint);
                    tempString = helper.formatAmountPadded(price,currency);
                    measuredWidth = myPaint.measureText(tempString);
                    myCanvas.drawText(tempString, 480 + 17 - measuredWidth, verticalPostion, myPaint);
                    tempString = helper.formatAmountPadded(itemtotal,currency);
                    measuredWidth = myPaint.measureText(tempString);
                    myCanvas.drawText(tempString, 540 + 15 - measuredWidth, verticalPostion, myPaint);
                    totalAmount = totalAmount.add(itemtotal);

                    verticalPostion += textHeight;

                    // The local product name is printed as an extra description line under the
                    // item when it is not empty.
                    String description = helper.getProductNameLocal(pId, db);
                    if (description.length() > 0) {
                        // Long descriptions wrap onto a second line after 30 characters
                        if (description.length() > 30) {
                            // A 45-character description prints its first 30 characters, then the
                            // other 15 on the next line indented 5 points more; it still adds only
                            // one to rowCount.
                            tempString = description.substring(30);
                            description = description.substring(0, 30);

                        } else
                            tempString = "";
                        myCanvas.drawText(description, pageLeft + 20, verticalPostion, myPaint);
                        if (tempString.length() > 0) {
                            verticalPostion += textHeight;
                            myCanvas.drawText(tempString, pageLeft + 25, verticalPostion, myPaint);
                        }
                        verticalPostion += textHeight;
                        rowCount++;
                    }

                } while (cursor.moveToNext());
            }

            // The total and notes block follows the last row on the current page, and no
            // page-break check is made for it.
            myCanvas.drawLine(pageLeft, verticalPostion, pageRight - 20, verticalPostion, myPaint);
            verticalPostion += textHeight;      myPaint.setTextSize(baseTextSize + 1);
            myCanvas.drawText("Total:", 260, verticalPostion, myPaint);
            tempString = helper.formatAmountPadded(totalAmount,currency);
            float totalWidth = myPaint.measureText(tempString);
            myPaint.setFakeBoldText(true);
            // The bold total is right-aligned to end at pageRight - 30, which is x 555, in line
            // with the amount column.
            myCanvas.drawText(tempString, pageRight - 20 - totalWidth - 10, verticalPostion, myPaint);
            verticalPostion += textHeight;       myPaint.setFakeBoldText(false);
            myCanvas.drawLine(pageLeft, verticalPostion, pageRight - 20, verticalPostion, myPaint);

            verticalPostion += textHeight;
            tempString = "Notes : " + orderNotes;
            myCanvas.drawText(tempString, pageLeft, verticalPostion, myPaint);
            verticalPostion += textHeight; myCanvas.drawLine(pageLeft, verticalPostion, pageRight - 20, verticalPostion, myPaint);
        }

        if (cursor != null) cursor.close();
        wdb.close();
        // The last page must be finished before writeTo, since PdfDocument refuses to write while
        // a page is open.
        mydoc.finishPage(mypage);
        // The file name is fixed, so each export replaces the previous Order.pdf.
        String targetPdf = helper.getStorageDir(this).getAbsolutePath()+"/Order.pdf";
        File filePath = new File(targetPdf);
        // An old file is removed first, and any exception from the delete is ignored.
        if (filePath.exists()) try {
            filePath.delete();
        } catch (Exception err) {

        }
        // The stream is closed by try-with-resources. On failure a message is shown, but the path
        // is still returned.
        try (FileOutputStream out = new FileOutputStream(filePath)) {
            mydoc.writeTo(out);

        } catch (IOException ex) {
            ex.printStackTrace();
            Toast.makeText(this, "Something wrong: " + ex.toString(), Toast.LENGTH_LONG).show();
        }

        mydoc.close();

        return targetPdf;
    }

    private void  updateOrderAmount(String BillID) {
        try {
            if (BillID.length() <= 0)  return;

            if (Long.parseLong(BillID) <= 0) return;

            SQLiteDatabase wdb;
            wdb = db.getWritableDatabase();
            Cursor c;

            String sAmount = "0";
            c = wdb.rawQuery("select sum(qty*PRICE) from saleorder_sub where sale_id="+ BillID,null);
            if(c.moveToFirst()) {
                // SUM returns null when the order has no lines, which is stored as "0".
                sAmount =  (c.getString(0) == null) ? "0":c.getString(0);
            }
            c.close();

            String s = "update saleorder set amount=" + sAmount + " where _id = " + BillID;

            ContentValues contentValues = new ContentValues();
            contentValues.put("AMOUNT", sAmount);

            // The amount goes through ContentValues, so the stored value is the SQL sum converted
            // to text.
            wdb.update("SALEORDER", contentValues ,  "_id=" + BillID ,null);
            wdb.close();
        } catch (Exception ex) {
        }

    }

    /**
     * Sums quantity times price over the list and shows "n Item(s) " plus the formatted total;
     * with true it also renumbers serials 1..n in list order.
     */
    public void refreshTotal(Boolean slNoRefresh) {

        total = BigDecimal.ZERO;
        int i;
        for(i=0;i<items.size();i++)
        {
            //Subtotal = item qty * item price
            BigDecimal subtotal = items.get(i).getQty().multiply(items.get(i).getPrice());

            total = total.add(subtotal);

            // Renumbering keeps serials contiguous after a removal; deleting the second of three
            // lines leaves serials 1 and 2.
            if (slNoRefresh)
                items.get(i).setSlNo(i+1);
        }
        String strtotal = "";
        // After the loop, i equals items.size(), so it serves as the item count.
        strtotal = i+" Item(s) " + helper.formatAmountPadded(total,currency).toString();
        totalView.setText(strtotal);
    }
    /**
     * Only the id and date are saved; the line list is rebuilt from the database by loadOrder
     * after recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("BillID", billId);
        outState.putString("BillDate", billDate);
    }
    /**
     * Handles two results: a line editor answer (delete, add or update a line) and a customer
     * chosen in SelectAccount. Cancelled results change nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (requestCode == REQUEST_CODE_ITEM_ZONE) {
            if (resultCode == RESULT_OK) {
                modified = true;
                // Later queries in this branch, and in the rest of the screen, use the order id
                // reported by the editor.
                billId = intent.getStringExtra("BillID");

                String sOption = intent.getStringExtra("Option");
                Integer prodId = Integer.parseInt(intent.getStringExtra("prodID"));
                // Delete removes the row at ipos, deletes the product's lines from SALEORDER_SUB
                // and recomputes AMOUNT, then renumbers and redraws. Any exception skips the
                // remaining steps in the try block.
                if (sOption.contains("DEL")) {
                    try {
                        // With ipos missing (-1), remove throws, so the catch also skips the
                        // database delete and the amount update.
                        items.remove(intent.getIntExtra("ipos", -1));
                        SQLiteDatabase wdb = db.getWritableDatabase();
                        // The statement matches on product, so every line of that product in this
                        // order is deleted.
                        wdb.execSQL("delete from SALEORDER_SUB where sale_id=" + billId + " and prod_id=" + prodId);
                        wdb.close();
                        updateOrderAmount(billId);
                    } catch (Exception ex) {                    }
                    refreshTotal(true);
                    itemAdapter.notifyDataSetChanged();
                    return;
                }
                String pcode = intent.getStringExtra("pcode");
                String pname = intent.getStringExtra("pname");

                String punit = intent.getStringExtra("unit");
                // Cost is not returned by the editor, so new lines carry a zero cost.
                BigDecimal pcost = new BigDecimal("0");
                BigDecimal price = new BigDecimal(intent.getStringExtra("price"));
                BigDecimal qty = new BigDecimal(intent.getStringExtra("qty"));
                BigDecimal prate = new BigDecimal(intent.getStringExtra("tax_rate"));
                // A negative ipos means a new line, appended with serial size + 1; otherwise the
                // existing row is updated in place.
                int i = intent.getIntExtra("ipos", -1);
                if (i < 0) {
                    int slno = items.size() + 1;
                    SaleItem temp = new SaleItem(slno, prodId, pcode, pname, pcost, price, qty, prate, punit);
                    items.add(temp);
                } else {
                    items.get(i).setPrice(price);
                    items.get(i).setQty(qty);
                    items.get(i).setUnit(punit);
                    SQLiteDatabase wdb = db.getWritableDatabase();
                    // The in-memory row takes price, quantity and unit, while this statement sets
                    // qty on every line of the product in the order.
                    wdb.execSQL("update SALEORDER_SUB set qty=" + qty + " where sale_id=" + billId + " and prod_id=" + prodId);
                    wdb.close();
                }
                // The stored amount is refreshed first, then the label, without renumbering
                // serials.
                updateOrderAmount(billId);
                refreshTotal(false);
                itemAdapter.notifyDataSetChanged();
            }
        }
        else if (requestCode == REQUEST_CODE_SCAN_BARCODE) {
            if (resultCode == RESULT_OK) {

                Integer custID = intent.getIntExtra("AccID",0);
                customerName = intent.getStringExtra("AccName");
                String custCode = intent.getStringExtra("AccCode");


                // The database is changed only for a positive account id and a saved order (billId
                // not null and not "0"); otherwise only customerName changes in memory.
                if (custID>0 && billId != null && !billId.equals("0"))
                {
                    SQLiteDatabase wdb; wdb = db.getWritableDatabase();
                    // Code and name are bound as parameters, so quotes in account names do not
                    // break the statement.
                    wdb.execSQL("update SALEORDER set CUST_ID="+custID+",CUST_CODE=?,CUST_NAME=? where _id="+billId, new Object[]{custCode, customerName});
                    wdb.close();
                    Toast.makeText(this, "Customer changed to "+customerName, Toast.LENGTH_LONG).show();
                }
            }
        }

    }

}
