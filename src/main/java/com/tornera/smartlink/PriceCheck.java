/*
 * Looks up product prices from the products table of the financial-year database in two ways. One
 * is an exact barcode match, typed by hand and confirmed with Enter or filled in from a scan
 * result. The other is a substring search over code and name that reruns on every edit of the
 * search field. Either way, the chosen product's name and a price formatted with the stored
 * currency setting, followed by its unit, are shown. The typed search fills the list through
 * SearchResultAdapter, and tapping a row copies that row's hidden values back into the name and
 * price views. onCreate must run before any search, since it creates dbHelper and appUtils and
 * reads currencyName, which both search methods use.
 */
package com.tornera.smartlink;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.math.BigDecimal;

public class PriceCheck extends AppCompatActivity {
    EditText searchEditText;
    private ListView resultList;
    EditText barcodeEditText ;
    TextView productNameView ;
    TextView priceView;
    ImageButton scanButton ;
    Cursor cursor;
    SmartLinkDatabaseHelper dbHelper;
    SmartLinkHelper appUtils;
    String currencyName;
    private String selectedProductId ;
    private String selectedProductName;
    private String selectedCost;
    private String selectedPrice;
    private String selectedUnit;

    /**
     * Created along with the instance, so it exists before onCreate; 90 is the volume on
     * ToneGenerator's 0–100 scale. onDestroy releases it, so it must not be used after that.
     */
    ToneGenerator beepTone=new ToneGenerator(AudioManager.STREAM_MUSIC,90);
    SearchResultAdapter resultAdapter;
    {
        // This instance initializer runs before onCreate, so the adapter starts with no cursor and
        // currencyName stays empty until onCreate reads the setting.
        cursor=null;
         resultAdapter = new SearchResultAdapter(this, cursor);
         currencyName="";
    }

    /**
     * Matches the barcodeEditText text exactly. The first matching row fills productNameView and
     * priceView. No match shows an alert whose OK button clears the barcode field, and plays a
     * tone. Any exception becomes a toast. The database is closed on both the normal and the error
     * path.
     */
    public void searchByBarcode() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String searchString = barcodeEditText.getText().toString();
        String sql_where=" barcode  = ?";
        try {

            String sql = "select id as _id, prod_code,prod_name,cost,UOM,PRICEU1,Tax_rate,barcode from products  where " + sql_where + ";";
            // This local cursor shadows the field, so a barcode lookup leaves the search list's
            // cursor alone.
            Cursor cursor = db.rawQuery(sql, new String[]{searchString});
            // Only the first row is used; if several products share a barcode, the rest are
            // ignored.
            if(cursor.moveToFirst()){
                int id = cursor.getInt(cursor.getColumnIndex("_id"));
                String prodCode = cursor.getString(cursor.getColumnIndex("PROD_CODE"));
                String prodName = cursor.getString(cursor.getColumnIndex("PROD_NAME"));
                String uom = cursor.getString(cursor.getColumnIndex("UOM"));
                BigDecimal price =appUtils.toBigDecimal(cursor.getString(cursor.getColumnIndex("PRICEU1")));
                productNameView.setText(prodName);
                // Shows the grouped amount, then "/", then the unit; for a row whose UOM is KG the
                // text ends in "/KG".
                priceView.setText(appUtils.formatAmountGrouped(price,currencyName)+"/"+uom);
            }else{
                new AlertDialog.Builder(PriceCheck.this )
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle("Barcode Invalid")
                        .setMessage("Barcode not found : "+searchString)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                //clear the barcode text
                              barcodeEditText.setText("");
                            }
                        }).show();
                // The tone starts as soon as the dialog is shown and lasts 90 ms.
                beepTone.startTone(ToneGenerator.TONE_CDMA_HIGH_SS,90);
            }
            cursor.close();
        }
        catch(Exception e){
            if(db.isOpen()){
                db.close();
            }
            Toast.makeText(this,"Error In Search" +  e.getMessage(),Toast.LENGTH_LONG).show();
            return;
        }
        if(db.isOpen()){
            db.close();
        }
    }

    /**
     * Rebuilds the result list from searchEditText. Empty text runs a query that returns no rows
     * and hides the list, so the adapter still gets a cursor with the columns it reads. Other text
     * matches anywhere in prod_code or prod_name, sorted by name, and shows the list above other
     * views. The new cursor goes into the field and then into the adapter.
     */
    public void searchProducts(){
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String searchString = searchEditText.getText().toString();
        String sql_where="prod_code like ? or prod_name like ?";
        // Wrapping the text in % makes LIKE a substring match: "ice" becomes "%ice%". The same
        // argument fills both placeholders, so a hit in either the code or the name is enough.
        String likeArg = "%" + searchString + "%";
        try {
            if(searchString.isEmpty()){
                String sql = "select id as _id, prod_code,prod_name,cost,UOM,PRICEU1,Tax_rate,barcode from products ";
                // 1=2 is never true, so the result has the expected columns and zero rows.
                sql = sql + " where 1=2 ";

                cursor = db.rawQuery(sql, null);
                resultList.setVisibility(View.INVISIBLE);
            }else{
                int length = searchString.length();
                if(length>0){
                    String sql = "select id as _id, prod_code,prod_name,cost,UOM,PRICEU1,Tax_rate,barcode from products  where " + sql_where +" order by prod_name";
                    cursor = db.rawQuery(sql, new String[]{likeArg, likeArg});
                    resultList.setVisibility(View.VISIBLE);
                    // Brings the list in front of the views it overlaps, so typed results stay
                    // visible.
                    resultList.bringToFront();
                }
            }
            // The "No items found" toast only appears once more than two characters are typed, so
            // a one- or two-letter miss stays silent.
            if(cursor.getCount() == 0 && searchString.length()>2){Toast.makeText(this, "No items found", Toast.LENGTH_SHORT).show();}
        }
        catch(Exception e){
            // Returning here skips changeCursor, so the list keeps showing the previous results.
            Toast.makeText(this,"Error In Search" +  e.getMessage(),Toast.LENGTH_LONG).show();
            return;
        }
        db.close();
        // changeCursor closes the adapter's old cursor, so only the latest query's cursor stays
        // open.
        resultAdapter.changeCursor(cursor);
        resultList.setAdapter(resultAdapter);
    }

    /** A scan's result is looked up as a typed barcode is. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // parseActivityResult returns null for results that are not scans, and getContents is null
        // when the scan was cancelled; both are ignored.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (result != null && result.getContents() != null) {
            barcodeEditText.setText(result.getContents());
            searchByBarcode();
        }
    }

    /**
     * Sets up the screen. It builds the helpers for the current financial-year database and reads
     * the currency name, creating the setting empty if it is absent. It then attaches the
     * listeners: every search-text change runs searchProducts, Enter in the barcode field runs
     * searchByBarcode, the scan button starts a scan, and a row tap shows that row's product.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_price_check);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        // Enable the Up button
        actionBar.setDisplayHomeAsUpEnabled(true);
        appUtils = new SmartLinkHelper();
         dbHelper = new SmartLinkDatabaseHelper(this,appUtils.getFinYearDbName(this));
         currencyName= dbHelper.getOrCreateSetting("currency_name", "", "Currency  short Name", "String", 502, 0);
        searchEditText = (EditText) findViewById(R.id.EditTextProdSaleSearch);
        resultList = (ListView) findViewById(R.id.ListViewProdSale);
        barcodeEditText = (EditText) findViewById(R.id.editTextBarcode) ;
        productNameView = (TextView)findViewById(R.id.textViewPname) ;
        priceView =(TextView)findViewById(R.id.textViewprice);
        // The list stays hidden until searchProducts finds text to match.
        resultList.setVisibility(View.INVISIBLE);
        scanButton=(ImageButton)findViewById(R.id.imageButtonScan)  ;

        productNameView.setText("");
        priceView.setText("");

        searchEditText.addTextChangedListener(new TextWatcher (){

            @Override
            public void onTextChanged(CharSequence tse, int arg1, int arg2, int arg3) {
                // Runs on every change, deletions included, so each keystroke queries the database
                // again.
                searchProducts();
            }
            public void afterTextChanged(Editable s) {    }

            public void beforeTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // The scanned code comes back through onActivityResult.
                new IntentIntegrator(PriceCheck.this).initiateScan();
            }
        });
        //setting up manual barcode entry
        barcodeEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // If the event is a key-down event on the "enter" button
                if ( ( event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER) ) {
                    searchByBarcode();
                    // After the lookup, focus moves to the search field. Returning true consumes
                    // Enter, so the EditText never receives it.
                    searchEditText.requestFocus();
                    return true;
                }
                return false;
            }
        });
        resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Values are read back from the row's TextViews that bindView filled, not
                        // from the cursor, so these ids must match the row layout and bindView's
                        // bindings.
                        selectedProductId = ((TextView) view.findViewById(R.id.sprod_id)).getText().toString();
                        selectedProductName = ((TextView) view.findViewById(R.id.sprod_name)).getText().toString();

                         selectedCost = ((TextView) view.findViewById(R.id.sprod_cost)).getText().toString();
                        selectedPrice = ((TextView) view.findViewById(R.id.sprod_price)).getText().toString();
                        selectedUnit = ((TextView) view.findViewById(R.id.sprod_unit)).getText().toString();
                        productNameView.setText(selectedProductName);
                        // The price is re-parsed from the row's text and formatted the same way as
                        // in searchByBarcode.
                        priceView.setText(appUtils.formatAmountGrouped(appUtils.toBigDecimal(selectedPrice),currencyName)+"/"+selectedUnit);

                }
            });

    }

    @Override
    protected void onDestroy() {
        // The tone is released before the activity is torn down.
        beepTone.release();
        super.onDestroy();
    }

    /**
     * Binds each products row into R.layout.searchproduct as a visible name and summary line. It
     * also fills hidden fields with the id, cost, price, unit and tax rate for the item-click
     * listener to read. Flag 0 registers no content observer, so the list only changes when
     * searchProducts swaps the cursor.
     */
    private class SearchResultAdapter extends CursorAdapter {
        public SearchResultAdapter(Context context, Cursor cursor) {
            super(context, cursor, 0);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Find fields to populate in inflated template
            TextView tvName = (TextView) view.findViewById(R.id.sprod_name);
            TextView tvInfo = (TextView) view.findViewById(R.id.spDescription);
            TextView tvID = (TextView) view.findViewById(R.id.sprod_id);
            TextView tvCost = (TextView) view.findViewById(R.id.sprod_cost);
            TextView tvPriceU1 = (TextView) view.findViewById(R.id.sprod_price);
            TextView tvPriceRate = (TextView) view.findViewById(R.id.sprod_prate);
            TextView tvUnit = (TextView) view.findViewById(R.id.sprod_unit);
            TextView tvTaxRate =  (TextView) view.findViewById(R.id.tax_rate);
            // Extract properties from cursor
            String code = cursor.getString(cursor.getColumnIndexOrThrow("PROD_NAME"));
            // A row with code P0001, price 25 and unit KG gives "Code:P0001     Price :25 / KG".
            String name = "Code:" + cursor.getString(cursor.getColumnIndexOrThrow("PROD_CODE"))  ;
            name=name + "     Price :" + cursor.getString(cursor.getColumnIndexOrThrow("PRICEU1"));
            name=name+" / " + cursor.getString(cursor.getColumnIndexOrThrow("UOM"));

            // Populate fields with extracted properties
            tvName.setText(code);
            tvInfo.setText(name);
            tvID.setText(cursor.getString(cursor.getColumnIndexOrThrow("_id")));
            tvCost.setText(cursor.getString(cursor.getColumnIndexOrThrow("COST")));
            tvPriceU1.setText(cursor.getString(cursor.getColumnIndexOrThrow("PRICEU1")));
            tvUnit.setText(cursor.getString(cursor.getColumnIndexOrThrow("UOM")));
            String TaxRate =cursor.getString(cursor.getColumnIndexOrThrow("TAX_RATE" ));
            // A null or empty tax rate is shown as "0".
            if (TaxRate==null || TaxRate.isEmpty()){
                TaxRate ="0";
            }
            tvTaxRate.setText(TaxRate);
            // These fields carry data only; GONE hides them and also removes the space they would
            // take in the row.
            tvID.setVisibility(View.GONE);
            tvCost.setVisibility(View.GONE);
            tvUnit.setVisibility(View.GONE);
            tvPriceU1.setVisibility(View.GONE);
            tvPriceRate.setVisibility(View.GONE);
            tvTaxRate.setVisibility(View.GONE);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // attachToRoot is false because the ListView adds the row itself.
            return LayoutInflater.from(context).inflate(R.layout.searchproduct, parent, false);
        }
    }
}
