/*
 * Shows one product handed over in the launching intent's extras and lets the user choose a
 * quantity and price, then writes that line into a local sale order: a SALEORDER header row plus
 * SALEORDER_SUB line rows in the financial-year database. When client_type is "1", the cart is the
 * first unsynched order, created if none exists; otherwise the order is the BillID passed in,
 * created for the chosen account when that is 0. Every cart write ends with updateSaleAmount,
 * which recomputes the header total from its lines. The photo comes from the local photo.db at
 * start and can be fetched once from the web server by PhotoTask, while StockTask recomputes
 * current stock and stores it in products.van_stock. BillID and AccID go back to the caller on
 * back, up and cart.
 */
package com.tornera.smartlink;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.snackbar.Snackbar;

import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class popProductActivity extends AppCompatActivity {
 /**
  * Built in onCreate before super.onCreate, on the database named by getFinYearDbName; each cart
  * method opens its own connection from it and closes it before returning.
  */
 SmartLinkDatabaseHelper dbHelper ;
  String productId;
  Button cartButton,stockButton;
  TextView unitView, codeView, packingView, rateView;
  EditText qtyEdit, priceEdit;

  ImageView photoView;
  ProgressBar progressBar;
  String packing,price,cost;
  
  Bitmap photoBitmap;
  String clientType;
  String clientCode = "";
  /**
   * Filled from the "oldqty" extra; a non-empty value means the product is already in the cart, so
   * the cart methods update that line's quantity instead of inserting a new line.
   */
  String oldQty = "";
  String vanStock;
  String webUrl,webCoId,currencyName = "";
  Boolean isRestricted = true;
  /**
   * photoLoaded becomes true only after a successful download, so later photo taps do not fetch
   * again; priceEditable is true when the isPriceLock setting is exactly "False".
   */
  boolean photoLoaded = false ,priceEditable,salesEnabled,showCost;
  /**
   * Both start from the extras; addToCartByAccount replaces billId with the id of a header it
   * creates, and the pair is returned to the caller as the activity result.
   */
  int billId = 0,accountId=0;
  SmartLinkHelper utils = new SmartLinkHelper();
  /**
   * Holds the offer price only while an offer is active; onCreate resets it to zero otherwise.
   */
  BigDecimal offerPrice=BigDecimal.ZERO;

     private Boolean addToCartByClientName() {

         String newGuid;
         Long saleId;
         int versionNo = 0;
         Date currentTime;

         NumberFormat formatter = new DecimalFormat("0000");


         String todayDate = utils.formatDate(new Date());
         versionNo = Integer.parseInt("0");


         SQLiteDatabase db = dbHelper.getWritableDatabase();
         ContentValues v = new ContentValues();

         // The first SALEORDER row with is_synched=0 is taken as the open cart, and its _id
         // becomes sale_id for the line; only when no such row exists is a new header inserted.
         Cursor query = db.rawQuery("Select _id from SALEORDER where is_synched=0 ", null);
         if (query.moveToFirst()) {

             saleId = query.getLong(0);
         } else {

             currentTime = new Date();
             String dateString = utils.formatDateTime(currentTime);
             // The CREATE_ON value formatted by formatDateTime is replaced by a yyMMddHHmmss
             // timestamp; the catch leaves the first value in place if formatting fails.
             try {
                 SimpleDateFormat dFormat = new SimpleDateFormat("yyMMddHHmmss");
                 newGuid = dFormat.format(new Date());
                 dateString = newGuid;
             } catch (Exception e) {
             }


             Long ss = utils.nextSerialNo("SO_no", true, dbHelper);

             // DecimalFormat("0000") pads the next SO_no serial to at least four digits without
             // cutting longer ones: 7 gives "0007" and 12345 stays "12345".
             v.put("BILL_NO", formatter.format(ss) );

             v.put("BILL_DATE", todayDate);
             v.put("CUST_ID", 0);
             v.put("CUST_CODE", clientCode);
             // The customer name comes from the client_name setting, and CUST_ID is 0 because this
             // path has no account.
             v.put("CUST_NAME", dbHelper.getOrCreateSetting("client_name","","Client name","String",502,0));
             v.put("CUST_PHONE", "");
             v.put("CUST_AREA", "");
             v.put("NOTES", "");
             v.put("DISC_AMT", 0);
             v.put("CASH_TEND", 0);
             v.put("CREATE_ON", dateString);
             v.put("ADD_CHARGES", 0);
             v.put("AMOUNT", "0");
             v.put("SALE_MODE", 0);
             try {
                 // SQLiteDatabase.insert returns the new row id, or -1 if the row cannot be
                 // inserted; that id is used as sale_id for the line rows below.
                 saleId = db.insert("SALEORDER", null, v);
             } catch (SQLiteException e) {
                 Toast.makeText(this, "Error In Save" + e.getMessage(), Toast.LENGTH_LONG).show();
                 if (db != null) {
                     if (db.isOpen()) {
                         db.close();
                     }
                 }
                 return false;
             }
         }
         query.close();


         //is editing in cart?
         if (!oldQty.isEmpty()) {
             String sql = "update SALEORDER_SUB set QTY=? where sale_id=? and prod_id=?";
             db.execSQL(sql, new Object[]{qtyEdit.getText().toString(), saleId, this.productId});
             Toast.makeText(this, "Updated Cart", Toast.LENGTH_LONG).show();
             // The connection is closed before updateSaleAmount, which opens its own through the
             // same helper.
             if (db != null) {
                 if (db.isOpen()) {
                     db.close();
                 }
             }
             updateSaleAmount(Long.toString(saleId));
             return true;
         }


         //Adding to cart
         Integer rowNumber;
         //to increment the Row count
         Cursor cursor = db.rawQuery("select count(*) from SALEORDER_SUB where sale_id= " + saleId, null);
         if (cursor.moveToFirst()) {
             rowNumber = cursor.getInt(0);
             rowNumber = rowNumber + 1;
         } else {
             rowNumber = 1;
         }
         cursor.close();

         ContentValues values1 = new ContentValues();
         values1.put("sale_id", saleId);
         values1.put("prod_id", this.productId);
         values1.put("SL_No", rowNumber);
         // UOM is taken from the unit shown on screen and PRICE and QTY from the edit boxes as
         // typed; COST and TAX_RATE are stored as "0".
         values1.put("UOM", this.unitView.getText().toString());
         values1.put("COST", "0");
         values1.put("PRICE", priceEdit.getText().toString());
         values1.put("QTY", this.qtyEdit.getText().toString());
         values1.put("TAX_RATE", "0");
         values1.put("ITEM_NOTE", "");

         try {
             db.insert("SALEORDER_SUB", null, values1);
         } catch (SQLiteException e) {
             if (db != null) {
                 if (db.isOpen()) {
                     db.close();
                 }
             }

             Toast.makeText(getApplicationContext(), "Error In Save products" + e.getMessage(), Toast.LENGTH_LONG).show();
             return false;
         }
         Toast.makeText(this, "Added to Cart", Toast.LENGTH_LONG).show();

         if (db != null) {
             if (db.isOpen()) {
                 db.close();
             }
         }
         updateSaleAmount(Long.toString(saleId));

         return true;

     }

    /**
     * Works like addToCartByClientName, but the order is identified by billId rather than found by
     * the unsynched flag. A header is inserted only when billId is 0, with the customer code and
     * name looked up from accountId, and billId then holds the new id. Repeated adds from this
     * screen and the result sent back therefore all point at the same order.
     */
    private Boolean addToCartByAccount() {

        String newGuid;
        Long saleId;
        int versionNo = 0;
        Date currentTime;

        NumberFormat formatter = new DecimalFormat("0000");


        String todayDate = utils.formatDate(new Date());
        versionNo = Integer.parseInt("0");


        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues v = new ContentValues();



        if (billId == 0) {

            currentTime = new Date();
            String dateString = utils.formatDateTime(currentTime);
            try {
                SimpleDateFormat dFormat = new SimpleDateFormat("yyMMddHHmmss");
                newGuid = dFormat.format(new Date());
                dateString = newGuid;
            } catch (Exception e) {
            }


            Long ss = utils.nextSerialNo("SO_no", true, dbHelper);
            dbHelper.getOrCreateSetting("client_name","","Client name","String",502,0);

            v.put("BILL_NO", formatter.format(ss) );

            v.put("BILL_DATE", todayDate);
            v.put("CUST_ID", accountId);
            // CUST_ID is read back from the values as a string because the account code and name
            // lookups take the id as a string.
            String custId = v.getAsString("CUST_ID");
            v.put("CUST_CODE", utils.getAccountCode(custId,dbHelper)) ;
            v.put("CUST_NAME", utils.getAccountName(custId,dbHelper));
            v.put("CUST_PHONE", "");
            v.put("CUST_AREA", "");
            v.put("NOTES", "");
            v.put("DISC_AMT", 0);
            v.put("CASH_TEND", 0);
            v.put("CREATE_ON", dateString);
            v.put("ADD_CHARGES", 0);
            v.put("AMOUNT", "0");
            v.put("SALE_MODE", 0);
            try {
                saleId = db.insert("SALEORDER", null, v);
                // The long row id is narrowed to int so it fits billId and the int BillID extra
                // returned to the caller.
                billId = (int) (long)saleId;
            } catch (SQLiteException e) {
                Toast.makeText(this, "Error In Save" + e.getMessage(), Toast.LENGTH_LONG).show();
                if (db != null) {
                    if (db.isOpen()) {
                        db.close();
                    }
                }
                return false;
            }
        }



        //is editing in cart?
        if (!oldQty.isEmpty()) {
            String sql = "update SALEORDER_SUB set QTY=? where sale_id=? and prod_id=?";
            // billId is used here, so edit mode needs the caller to pass the BillID of the order
            // that holds the line.
            db.execSQL(sql, new Object[]{qtyEdit.getText().toString(), billId, this.productId});
            Toast.makeText(this, "Updated Cart", Toast.LENGTH_LONG).show();
            if (db != null) {
                if (db.isOpen()) {
                    db.close();
                }
            }
            updateSaleAmount(Integer.toString(billId));
            return true;
        }


        //Adding to cart
        Integer rowNumber;
        //to increment the Row count
        Cursor cursor = db.rawQuery("select count(*) from SALEORDER_SUB where sale_id= " + billId, null);
        if (cursor.moveToFirst()) {
            rowNumber = cursor.getInt(0);
            rowNumber = rowNumber + 1;
        } else {
            rowNumber = 1;
        }
        cursor.close();

        ContentValues values1 = new ContentValues();
        values1.put("sale_id", billId);
        values1.put("prod_id", this.productId);
        values1.put("SL_No", rowNumber);
        values1.put("UOM", this.unitView.getText().toString());
        values1.put("COST", "0");
        values1.put("PRICE", priceEdit.getText().toString());
        values1.put("QTY", this.qtyEdit.getText().toString());
        values1.put("TAX_RATE", "0");
        values1.put("ITEM_NOTE", "");

        try {
            db.insert("SALEORDER_SUB", null, values1);
        } catch (SQLiteException e) {
            if (db != null) {
                if (db.isOpen()) {
                    db.close();
                }
            }

            Toast.makeText(getApplicationContext(), "Error In Save products" + e.getMessage(), Toast.LENGTH_LONG).show();
            return false;
        }
        Toast.makeText(this, "Added to Cart", Toast.LENGTH_LONG).show();

        if (db != null) {
            if (db.isOpen()) {
                db.close();
            }
        }
        updateSaleAmount(Integer.toString(billId));

        return true;

    }


    /**
     * Recomputes the line total shown in tvdupemess as price times quantity; for example price
     * "12.50" and quantity "4" give 50.0, which formatAmount formats with the currency name. The
     * text is set to "0" first, so an empty or non-numeric field, which makes parseDouble throw
     * into the empty catch, leaves "0" showing.
     */
    private void updateLineTotal() {
        TextView tv = findViewById(R.id.tvdupemess);
        tv.setText("0");
        String stotal = "0";
        Double total =0.00;
        try {
             total = Double.parseDouble(priceEdit.getText().toString()) * Double.parseDouble(qtyEdit.getText().toString());
            BigDecimal d1 = new BigDecimal(total);
            stotal = utils.formatAmount(d1,currencyName);
            tv.setText(stotal);
        }catch (Exception e){}

    }

    /**
     * Sets SALEORDER.AMOUNT for the given order to the sum of qty*PRICE over its SALEORDER_SUB
     * lines. It does nothing unless billNo is a positive number, and any exception is swallowed,
     * so a failed update leaves the old amount. An order with no lines gives a NULL sum, which
     * becomes "0".
     */
    private void updateSaleAmount(String billNo){
        try {
            if (billNo.length() > 0) {
                if (Long.parseLong(billNo) > 0) {
                    SQLiteDatabase db = dbHelper.getWritableDatabase();
                    Cursor cursor = db.rawQuery("select sum(qty*PRICE) from saleorder_sub where sale_id=" + billNo, null);
                    String amount = "0";
                    if (cursor.moveToFirst()) {
                        amount = cursor.getString(0);
                        if (amount == null) {
                            amount = "0";
                        }
                    }
                    cursor.close();
                    String sql = "update saleorder set amount=" + amount + " where _id = " + billNo;
                    ContentValues v = new ContentValues();
                    v.put("AMOUNT", amount);
                    // The amount is written through ContentValues with the id placed in the where
                    // clause; the connection is closed afterwards.
                    db.update("SALEORDER", v, "_id=" + billNo, null);
                    db.close();
                }
            }
        }catch (Exception ex){      }
    }


    @Override
public void onBackPressed() {
    Intent intent = new Intent();
    intent.putExtra("BillID", billId);
    intent.putExtra("AccID", accountId );
        setResult(RESULT_OK, intent);
        super.onBackPressed();
    finish();
    }

@Override
protected void onCreate(Bundle savedInstanceState) {

    // The helper is created before super.onCreate, so the settings read below can use it.
    dbHelper = new SmartLinkDatabaseHelper(this,utils.getFinYearDbName(this)) ;
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_pop_product);
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    toolbar.setTitle("Product Details");
    setSupportActionBar(toolbar);
    Bundle extras = getIntent().getExtras();
    webUrl = dbHelper.getOrCreateSetting("web_url", "", "url for web sync", "String", 507, 0);
    webCoId = dbHelper.getOrCreateSetting("web_co_id", "", "web_co_id", "String", 507, 0);
    clientCode = dbHelper.getOrCreateSetting("client_codew", "", "Client tvpcode on w. server", "String", 502, 0);
    clientType = dbHelper.getOrCreateSetting("client_type", "1", "Client type(0=Salesman,1=Customer)", "String", 501, 0);
    currencyName = dbHelper.getOrCreateSetting("currency_name", "", "Currency  short Name", "String", 502, 0);
    // The Boolean settings are stored as the strings "True"/"False" and compared exactly, so any
    // other spelling counts as locked price, no sales and no cost.
    priceEditable = dbHelper.getOrCreateSetting("isPriceLock","False","Price Locked","Boolean",511,0).equals("False");
    salesEnabled = dbHelper.getOrCreateSetting("isSales","False","Sales Bill Creation","Boolean",508,0).equals("True");
    showCost = dbHelper.getOrCreateSetting("isCost","False","Show Cost","Boolean",511,0).equals("True");

    // isRestricted is true only when getLoginDay returns 0.
    if (utils.getLoginDay(this)==0){       isRestricted=Boolean.TRUE;   }  else {isRestricted = Boolean.FALSE;}
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    progressBar = findViewById(R.id.progressBar3);
    progressBar.setVisibility(View.INVISIBLE);

    ProgressBar ps = findViewById(R.id.progressBarstock);
    ps.setVisibility(View.INVISIBLE);


    codeView = findViewById(R.id.tvcode);
    unitView = findViewById(R.id.tvunit);
    TextView tvName = findViewById(R.id.pname);
    TextView tvPrice = findViewById(R.id.tvmrp);
    TextView tvOutstock = findViewById(R.id.tvoutofstock);
    qtyEdit = findViewById(R.id.etqty);
    priceEdit = findViewById(R.id.saleprice);
    cartButton = findViewById(R.id.buttoncart);
    photoView = findViewById(R.id.imgphoto);
    packingView = findViewById(R.id.tvpacking);
    qtyEdit.requestFocus();
    stockButton = findViewById(R.id.buttonstock);
    rateView = findViewById(R.id.tvPRate);

    stockButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
 new StockTask().execute("");
        }
    });

    // The stock check is offered only when the isSales setting is "True".
    if (!salesEnabled) {
        stockButton.setVisibility(View.INVISIBLE);
    }

    String prodCode="";
    // Extras are read only on a fresh start; when the activity is recreated from saved state
    // productId stays null and billId, accountId and oldQty keep their defaults.
    if (savedInstanceState == null) {
        if (extras == null) {
            productId = null;
        } else {

            productId = extras.getString("pID");
            prodCode = extras.getString("pcode");
            codeView.setText(extras.getString("pcode"));
            unitView.setText(extras.getString("unit"));
            tvName.setText(extras.getString("pname"));
            price =extras.getString("price");
            cost = extras.getString("cost","0");
            packing= extras.getString("packing","");
            packingView.setText(packing);
            // The "price" extra must be a numeric string, since new BigDecimal throws on null or
            // on non-numeric text; the padded format is trimmed so the edit box holds just the
            // number.
            String fp = utils.formatAmount(new BigDecimal(price), currencyName);
            priceEdit.setText(utils.formatAmountPadded(new BigDecimal(price), currencyName).trim());
            priceEdit.setEnabled(priceEditable);
            String ss = "Price : " + fp + "  " + currencyName;
            tvPrice.setText(ss);

            // The "outofstock", "dupemess", "oldqty" and "offer_date" extras are expected to be
            // present, since a missing one yields null and the calls on it throw; "outofstock"
            // equal to "0" hides the out-of-stock label.
            if (extras.getString("outofstock").equals("0")) {
                tvOutstock.setVisibility(View.INVISIBLE);
            }

            TextView f = findViewById(R.id.tvdupemess);
            f.setText("");
            String fstr = extras.getString("dupemess");
            // A non-empty "dupemess" is shown as an error on the quantity field, while tvdupemess
            // itself is used for the line total.
            if (!fstr.isEmpty()) {
                qtyEdit.setError(fstr);
            }
            billId = extras.getInt("BillID", 0);
            accountId = extras.getInt("AccID",0);
            oldQty = extras.getString("oldqty");
            qtyEdit.setText(oldQty);
            vanStock = extras.getString("van_stock","0");
            stockButton.setText("Stock : " + vanStock +" ?");
            // An offer applies when curdate is at most offer_date and the offer price is above
            // zero: with curdate 5, offer_date 7 and offer price 9.50, the price box shows 9.50,
            // the offer icon appears and the list price is struck through. An empty offer_date
            // counts as 0, so the offer then needs curdate of 0 or less.
            int curDate =extras.getInt("curdate");
            String offDate = extras.getString("offer_date");
            int offer_date =0;
            if (!offDate.trim().toString().isEmpty()) {
             offer_date = Integer.parseInt(offDate);
            }

            offerPrice = utils.toBigDecimal(extras.getString("offer_price"));
            ImageView imgOff = findViewById(R.id.imgoffer);
            String ps1 = "0.00";
            if ((curDate<=offer_date) && (offerPrice.compareTo(BigDecimal.ZERO)>0)) {
                  ps1 = utils.formatAmountPadded(offerPrice,currencyName).trim();
                priceEdit.setText(ps1);
                imgOff.setVisibility(View.VISIBLE);
                tvPrice.setPaintFlags(tvPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            } else {
                imgOff.setVisibility(View.INVISIBLE);
                offerPrice = BigDecimal.ZERO;
            }

        }
    }
    final Button addbtn = findViewById(R.id.buttonminus);
    final Button pluscbtn = findViewById(R.id.buttonplus);

    // A salesman (client_type "0") with no account chosen only views the product: cart, quantity,
    // unit and the plus and minus buttons are hidden, and price input is turned off with
    // TYPE_NULL.
    if (clientType.equals("0") && (accountId == 0))  {   // account selct for sales man
        cartButton.setVisibility(View.INVISIBLE);
        qtyEdit.setVisibility(View.INVISIBLE);
        unitView.setVisibility(View.INVISIBLE);
        priceEdit.setInputType(InputType.TYPE_NULL);

        addbtn.setVisibility(View.INVISIBLE);
        pluscbtn.setVisibility(View.INVISIBLE);
    }


    // Downloading needs a network connection, and a photo already downloaded successfully is not
    // fetched again.
    photoView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SmartLinkHelper sl = new SmartLinkHelper();
            Boolean iso = sl.isOnline(popProductActivity.this);

            if (!iso){
                Toast.makeText(popProductActivity.this,"Please check internet connection",Toast.LENGTH_SHORT).show();
                return;
            }

            if (!photoLoaded) {
                new PhotoTask().execute();
            }
        }
    });


    // Rejects an empty quantity or one of zero or less. Customer mode then closes without a
    // result, while account mode returns the possibly new BillID with AccID.
    cartButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            qtyEdit.setError(null);
            if (qtyEdit.getText().toString().trim().isEmpty()) {
                qtyEdit.setError("Quantity required");
                return;
            }

            if (Double.parseDouble(qtyEdit.getText().toString())<=0){
                qtyEdit.setError("Quantity required");
                return;
            }

            if (clientType.equals("1")) {
                if (addToCartByClientName()) {
                    finish();
                }
            }
            else {

                if (addToCartByAccount()) {
                    Intent intent = new Intent();
                    intent.putExtra("BillID", billId);
                    intent.putExtra("AccID", accountId);
                    setResult(RESULT_OK, intent);
                    finish();}

            }
        }
    });


    // Both watchers recompute the line total on every edit of quantity or price.
    qtyEdit.addTextChangedListener(new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            updateLineTotal();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    });

     priceEdit.addTextChangedListener(new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            updateLineTotal();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    });

    // Tap adds 1 and long press adds 10, starting from 0 when the box is empty; both parse the box
    // as a whole number.
    pluscbtn.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String abc = qtyEdit.getText().toString();
            if (abc.isEmpty()) {
                abc = "0";
            }

            Integer cc = Integer.parseInt(abc) + 1;
            qtyEdit.setText(cc.toString());
            updateLineTotal();
        }
    });

    // The cost extra is shown in a snackbar only when the isCost setting is "True".
    rateView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (showCost) {
                Snackbar.make(v, utils.formatAmount(new BigDecimal(cost),currencyName), Snackbar.LENGTH_SHORT)
                        .show();
            }
        }
    });


    pluscbtn.setOnLongClickListener(new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            String abc = qtyEdit.getText().toString();
            if (abc.isEmpty()) {
                abc = "0";
            }
            Integer cc = Integer.parseInt(abc) + 10;
            qtyEdit.setText(cc.toString());
            updateLineTotal();
            return true;
        }
    });


    addbtn.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String abc = qtyEdit.getText().toString();
            if (abc.isEmpty()) {
                abc = "0";
            }
            // Minus stops at zero: "0" gives -1, which is clamped back to 0.
            Integer cc = Integer.parseInt(abc) - 1;
            if (cc < 0) {
                cc = 0;
            }

            qtyEdit.setText(cc.toString());
            updateLineTotal();

        }
    });


    // Fills the total once at start, after the quantity and price boxes have their first values.
    updateLineTotal();


    // Looks up a stored photo by product code in photo.db. The code goes through LIKE, so % or _
    // in it act as wildcards. With no matching row the image is left as it is, while a row with a
    // null blob clears it.
    PhotoDbHelper myDbHelper;
    myDbHelper = new PhotoDbHelper(this, "photo.db");
    SQLiteDatabase thepic = myDbHelper.getWritableDatabase();
    String qry = "Select ITEMPHOTO from item_photos where prod_code like ?";
    Cursor cpp= thepic.rawQuery(qry, new String[]{String.valueOf(prodCode)});
    if(cpp.moveToFirst()) {
        byte[] imgByte = cpp.getBlob(cpp.getColumnIndex("ITEMPHOTO"));
        if (imgByte != null) {
            Bitmap bitmap = BitmapFactory.decodeByteArray(imgByte, 0 , imgByte.length);
            photoView.setImageBitmap(bitmap);
        } else {
            photoView.setImageBitmap(null);
        }

    }

    cpp.close();
    thepic.close();
    myDbHelper.close();
}

@Override
public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:

                Intent intent = new Intent();
                intent.putExtra("BillID", billId);
                intent.putExtra("AccID", accountId );
                setResult(RESULT_OK, intent);
                finish();
                break;
            default:
                break;
        }
        return true;
}


    /**
     * Downloads the product photo by posting CoID and Prod_Code, URL-encoded through
     * URLEncodedJson, to webUrl + "/cl_getphoto.php". The response body is decoded as a bitmap
     * only on HTTP 200, and any exception yields null. Connects may take up to 15 seconds and
     * reads up to 30.
     */
    private class PhotoTask extends AsyncTask<String, Void, Bitmap> {
     final int connectTimeout = 15000;
     final int readTimeout = 30000  ;


        @Override
        protected Bitmap doInBackground(String... params) {
            Bitmap bitmap = null;
            try {
                String wUrl= webUrl + "/cl_getphoto.php";
                URL url = new URL(wUrl);
                JSONObject postDataParams = new JSONObject();
                postDataParams.put("CoID", webCoId.toString());

                postDataParams.put("Prod_Code", codeView.getText().toString());
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setReadTimeout(readTimeout);
                conn.setConnectTimeout(connectTimeout);
                conn.setRequestMethod("POST");
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(utils.URLEncodedJson(postDataParams));
                writer.flush();
                writer.close();
                os.close();
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream in = conn.getInputStream();
                    bitmap = BitmapFactory.decodeStream(in);
                    in.close();
                }
                conn.disconnect();


            }
            catch (Exception e) {
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // A null result keeps the current image and shows tvmessage, and photoLoaded stays
            // false so the next tap tries again.
            if (result != null) { photoView.setImageBitmap(result); }
            photoBitmap = result;
            if (photoBitmap!=null){
                photoLoaded = true;
            } else {
                TextView tv = findViewById(R.id.tvmessage);
                 tv.setVisibility(TextView.VISIBLE);
            }
            progressBar.setVisibility(View.INVISIBLE);
        }

        @Override
        protected void onPreExecute() {
            TextView tv = findViewById(R.id.tvmessage);
            tv.setVisibility(TextView.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }
    }

   /**
    * Recomputes today's stock for the product and stores it in products.van_stock. The field
    * initialisers run when the task is built on the UI thread, so the helpers and both databases
    * are opened then and prodId is taken from productId at that moment. Each task opens its own
    * helpers and closes them in onPostExecute.
    */
   private class StockTask extends AsyncTask<String, Void, String> {
        SmartLinkHelper utils = new SmartLinkHelper();
        SmartLinkDatabaseHelper dbHelper = new SmartLinkDatabaseHelper(popProductActivity.this,utils.getFinYearDbName(popProductActivity.this));
        private ProgressBar progressBar = findViewById(R.id.progressBarstock);
        String prodId=productId,stock;
        String currentDate,tableName="tempStkLed",endDate;


       PhotoDbHelper tempDbHelper = new PhotoDbHelper(popProductActivity.this, "Reptemp.db");
       SQLiteDatabase readDb = dbHelper.getReadableDatabase();
       SQLiteDatabase writeDb = tempDbHelper.getWritableDatabase();
       SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");

        StockTask(){
            stock = "0";
        }

        @Override
        protected String doInBackground(String... params) {
            currentDate = simpleDateFormat.format(new Date());
           endDate = simpleDateFormat.format(new Date());
            // The ledger is built in the tempStkLed table of Reptemp.db from the main database,
            // with start and end both set to today in yyyyMMdd form; the returned string is the
            // stock shown on the button.
            stock = utils.buildStockLedger(writeDb,readDb,tableName,currentDate,endDate,prodId);
            return "";
        }

        @Override
        protected void onPostExecute(final String param) {
            stockButton.setText("Stock : " + stock);
            String sql = "update products set van_stock=? where ID=?";
             // The update runs on the connection from getReadableDatabase, which SQLiteOpenHelper
             // normally opens writable; both helpers are closed only after it runs.
             readDb.execSQL(sql, new Object[]{stock, prodId});
             dbHelper.close();
             tempDbHelper.close();
             progressBar.setVisibility(View.INVISIBLE);
        }
        @Override
        protected void onProgressUpdate(Void... values) {}

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
       }
    }

}
