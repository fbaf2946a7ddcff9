/*
 * Add-and-edit form for one row of the products table. onCreate reads the tax-system, currency and
 * auto-code settings to decide which fields show. It fills the category and unit suggestions from
 * values already stored and, when a pID extra is given, loads that row for editing. saveProduct
 * validates the form, runs isProductUnique for code, name and barcode, then inserts or updates the
 * row, storing half the tax rate in each of two tax columns. Whether productId is null decides
 * insert versus update throughout: a new product clears the form and reloads the suggestions,
 * while an edit finishes the activity. updateProfitDisplay reruns on every cost or price edit.
 */
package com.tornera.smartlink;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Date;

public class ProductActivity extends AppCompatActivity {
    EditText codeEdit ;
    EditText nameEdit,nameLocalEdit;
    EditText stockEdit;
    EditText costEdit;
    EditText priceEdit;
    EditText barcodeEdit;
    EditText taxRateEdit;
    EditText hsnEdit;
    AutoCompleteTextView unitEdit;
    AutoCompleteTextView categoryEdit;
    /**
     * Both arrays are replaced whole by loadCategoryAndUnitLists. An ArrayAdapter keeps the array
     * it was built with, so the adapters must be rebuilt after each reload.
     */
    String [] categories={};
    String [] units={};
    ImageButton scanButton ;
    SmartLinkDatabaseHelper dbHelper;
    String productId;
    String taxSystem; // gst, vat, Off
    ArrayAdapter  categoryAdapter ;
    ArrayAdapter unitAdapter ;
    /**
     * Set in onCreate from appUtils.getLoginDay; true when that returns 0.
     */
    Boolean  isRestricted=true ;
    String currencyName ="";
    SmartLinkHelper appUtils=new SmartLinkHelper();

    /**
     * Returns false at the first conflict it finds, in this order: a non-empty code already in
     * use, a name equal ignoring case, then a non-empty barcode. Each conflict sets an error on
     * its field, and a code conflict also shows a toast. When editing, the row's own id is
     * excluded, so saving unchanged values passes. An empty code skips the code check, because
     * saveProduct then generates one.
     */
    public boolean isProductUnique(String prodname,String code) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String searchString = code;
        String sql = "Select prod_name from products where prod_code=? ";
        if(!searchString.isEmpty()){
            if(productId!=null) {
                sql=sql +" and id <> " + productId +";";
            }
            Cursor cursor = db.rawQuery(sql, new String[]{searchString});
            if(cursor.getCount()>0){
                if(cursor.moveToFirst()){
                    codeEdit.setError("Code Already Exist :" + cursor.getString(0).toString());
                    Toast.makeText(this,"Code Already Exist :" + cursor.getString(0).toString(),Toast.LENGTH_LONG).show();
                    cursor.close();
                    return false;
                }
            }
            cursor.close();
        }
        // Both sides are upper-cased, so "Rice" clashes with a stored "RICE". The name check runs
        // even when the name is empty.
        sql = "Select prod_name from products where upper(prod_name)=? ";
        if(productId!=null) {
            sql=sql +" and id <> " + productId +";";
        }
        Cursor cursor = db.rawQuery(sql, new String[]{prodname.toUpperCase()});
        if(cursor.getCount()>0){
            if(cursor.moveToFirst()){
                nameEdit.setError("Product Name Already Exist :" + cursor.getString(0).toString());
                 cursor.close();
                return false;
            }
        }
        cursor.close();

         // The barcode is trimmed before the check, the same way saveProduct trims it before
         // storing.
         searchString=barcodeEdit.getText().toString().trim();
        if(!searchString.isEmpty()) {
            sql = "Select prod_name from products where barcode=? ";
            if(productId!=null) {
                sql=sql +" and id <> " + productId +";";
            }
            cursor = db.rawQuery(sql, new String[]{searchString});
            if(cursor.getCount()>0){
                if(cursor.moveToFirst()){
                    barcodeEdit.setError("Already Exist for :" + cursor.getString(0).toString());
                    cursor.close();
                    return false;
                }
            }
            cursor.close();
        }

        return true;
    }

    /**
     * Fills categories and units with the distinct values in products, each array sized to its row
     * count. A NULL in the column becomes one null entry. The database is closed at the end.
     */
    public void loadCategoryAndUnitLists(){
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor;
        cursor = db.rawQuery("SELECT DISTINCT category from products;"  ,null);
        int i=0;
        if (cursor != null) {
            categories= new String[cursor.getCount()];
            while (cursor.moveToNext()) {
              categories[i]= cursor.getString(0);
                i++;
            }
        }
        cursor.close();
        cursor = db.rawQuery("SELECT DISTINCT UOM from products;"  ,null);
        i=0;
        if (cursor != null) {
            units= new String[cursor.getCount()];
            while (cursor.moveToNext()) {
                units[i]= cursor.getString(0);
                i++;
            }
        }
        cursor.close();
        if(db.isOpen())    {    db.close(); }
    }
    /**
     * Copies the productId row into the form. A null barcode becomes empty text, and a null or
     * empty tax rate becomes "0". The profit is recomputed here because onCreate attaches the cost
     * and price watchers only after this call, so loading the values does not trigger them.
     */
    public void loadProductForEdit(){
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String query = "Select * from products where id=" + productId+";" ;
        Cursor cursor = db.rawQuery(query,null);
        if(cursor.moveToFirst()) {
            codeEdit.setText(cursor.getString(cursor.getColumnIndex("PROD_CODE")));
            nameEdit.setText(cursor.getString(cursor.getColumnIndex("PROD_NAME")));
            nameLocalEdit.setText(cursor.getString(cursor.getColumnIndex("PROD_NAME_LOCAL")));
            categoryEdit.setText(cursor.getString(cursor.getColumnIndex("CATEGORY")));
            unitEdit.setText(cursor.getString(cursor.getColumnIndex("UOM")));
            costEdit.setText(cursor.getString(cursor.getColumnIndex("COST")));
            priceEdit.setText(cursor.getString(cursor.getColumnIndex("PRICEU1")));
            stockEdit.setText(cursor.getString(cursor.getColumnIndex("STOCK")));
            hsnEdit.setText(cursor.getString(cursor.getColumnIndex("HSN_CODE")));
            String  temp=cursor.getString(cursor.getColumnIndex("BARCODE"));
            if (temp ==null){ temp = "";}
            barcodeEdit.setText(temp);
            temp=cursor.getString(cursor.getColumnIndex("TAX_RATE"));
            if (temp ==null){ temp = "0";}
            if(temp.isEmpty() || temp.equals(""))
            {
                temp="0";
            }
            taxRateEdit.setText(temp);
            updateProfitDisplay();
        }
        cursor.close();
        if(db.isOpen()){db.close();}
    }

    /**
     * Recomputes profit from the cost and price text: price − cost, and its percent of cost. Cost
     * 80 and price 100 give "20.00 (25.00%)" under "Profit"; cost 100 and price 90 give "-10.00
     * (-10.00%)" under "Loss:". Text that does not parse throws, and the handler leaves the field
     * empty under "Profit". A cost of 0 does not throw, because double division gives an infinite
     * or NaN percent.
     */
    public void  updateProfitDisplay(){
        // These locals shadow the fields but look up the same view ids.
        EditText costEdit = (EditText) findViewById(R.id.editCost) ;
        EditText priceEdit = (EditText) findViewById(R.id.editPrice) ;
        EditText profitEdit = (EditText) findViewById(R.id.editProfit);
        TextView profitLabel = (TextView) findViewById(R.id.textProfit);
        Double  cost,price,profit ,profitPercent;
        profitLabel.setText("Profit");
        profitEdit.setText("");
        try {
            cost = Double.parseDouble(costEdit.getText().toString());
            price = Double.parseDouble(priceEdit.getText().toString());
            profit =price-cost;
            DecimalFormat df = new DecimalFormat("0.00");
            profitPercent =(profit/cost)*100;
            profitEdit.setText(df.format(profit)+ " (" + df.format(profitPercent) +"%)");
            // Only a profit above 0.01 counts as profit, so cost 10 and price 10 show "Loss:".
            if(profit > .01)
            {  profitLabel.setText("Profit");
                profitEdit.setTextColor(Color.parseColor("#008000"));
            }
            else {  // Display Loss in Red
                profitLabel.setText("Loss:");
                profitEdit.setTextColor(Color.parseColor("#FF4500"));  }
        }catch (Exception e) {
        }
    }

   /**
    * Returns true only when a row was inserted or updated. error stays true while every check
    * passes and is set false by any failed check, so several field errors can show at once. The
    * registration check and the uniqueness check instead return immediately.
    */
   public boolean saveProduct() {
        Boolean  error = true ;
       nameEdit.setError(null);
       categoryEdit.setError(null);
       unitEdit.setError(null);
       costEdit.setError(null);
       priceEdit.setError(null);
       stockEdit.setError(null);
       codeEdit.setError(null);
     String code ="" ,name ;

       // When checkRegistration returns true, the Register activity opens and nothing is saved.
       if(appUtils.checkRegistration(dbHelper,getApplicationContext())){
           startActivity(new Intent(getApplicationContext(), Register.class));
           return false;
       }
       if (nameEdit.getText().toString().isEmpty()) {
           nameEdit.setError("Product Name is required");
           error = false;
       }
       if((nameEdit.getText().toString()).contains(",")) {
           nameEdit.setError("comma not allowed");
           error = false;
       }
       if((codeEdit.getText().toString()).contains(",")) {
           codeEdit.setError("comma not allowed");
           error = false;
       }
       if((categoryEdit.getText().toString()).contains(",")) {
           categoryEdit.setError("comma not allowed");
           error = false;
       }
       if(categoryEdit.getText().toString().isEmpty()){
           categoryEdit.setError("Category is required");
           error = false;
       }
       // This returns before the unit checks, so a uniqueness conflict hides any unit errors.
       if (!isProductUnique(nameEdit.getText().toString(),codeEdit.getText().toString())){return false;}
        if((unitEdit.getText().toString()).contains(",")) {
            unitEdit.setError("comma not allowed");
            error = false;
        }
       if(unitEdit.getText().toString().isEmpty()){
           unitEdit.setError("Unit is required");
           error = false;
       }
       name =nameEdit.getText().toString().toUpperCase();
        BigDecimal cost0,stock0,price0,tax0;
        cost0=BigDecimal.ZERO;
        try{
            // If parsing throws, cost falls back to 0 and the field is flagged; a negative value
            // is rejected just below.
            BigDecimal temp0=appUtils.toBigDecimal(costEdit.getText().toString()); cost0 =temp0;
        }catch (Exception e){
            cost0=appUtils.toBigDecimal("0");
            costEdit.setError("Cost is required");
            error = false;
        }
        if( cost0.compareTo(BigDecimal.ZERO)<0) { costEdit.setError("Invalid Cost");error = false; }

        price0=appUtils.toBigDecimal("0");
        try{
            BigDecimal temp0=appUtils.toBigDecimal(priceEdit.getText().toString()); price0 =temp0;
        }catch (Exception e){
            price0=appUtils.toBigDecimal("0");
            priceEdit.setError("price is required");
            error = false;
        }
        if( price0.compareTo(BigDecimal.ZERO)<0) {
            priceEdit.setError("Invalid price");error = false; }

       stock0=appUtils.toBigDecimal("0");
       try{
           // A stock value that does not parse quietly becomes 0 without flagging the field.
           BigDecimal temp0=appUtils.toBigDecimal(stockEdit.getText().toString()); stock0 =temp0;
       }catch (Exception e){
           stock0=appUtils.toBigDecimal("0");
       }

            if(error==false){ return false;}
        SQLiteDatabase db = dbHelper.getWritableDatabase();
            long result=0;
         ContentValues values = new ContentValues();
          if (codeEdit.getText().toString().isEmpty()) {
              long NewCode = 0;
              // With no code typed, the next "product_code" serial is taken and formatted with the
              // literal prefix P and at least four digits: 7 becomes "P0007" and 12345 becomes
              // "P12345".
              NewCode = appUtils.nextSerialNo("product_code", true, dbHelper);
              DecimalFormat format = new DecimalFormat("P0000");
              code = format.format(NewCode);
          } else {
              code = codeEdit.getText().toString();
          }
          values.put("prod_code", code);
                  values.put("prod_name", name);
           values.put("prod_name_local", nameLocalEdit.getText().toString().toUpperCase());
            values.put("UOM",  unitEdit.getText().toString().trim().toUpperCase() );
        values.put("Cost",  cost0.toString());
        values.put("PRICEU1",  price0.toString());
       values.put("Category", categoryEdit.getText().toString().trim());
       values.put("LAST_UPD", appUtils.formatDateTime(new Date()));
        values.put("BARCODE", barcodeEdit.getText().toString().trim());
        // The tax rate is stored as typed and split evenly. For example, "18" stores CGST_RATE and
        // SGST_RATE as "9.0", and an empty field counts as "0".
        String temp= taxRateEdit.getText().toString().trim();
        if (temp ==null || temp.isEmpty()) {temp="0";}
        values.put("TAX_RATE",temp);
        try {
            tax0=new BigDecimal(temp).multiply(new BigDecimal("0.5"));
        } catch (NumberFormatException e) {
            taxRateEdit.setError("Invalid Tax Rate");
            if(db.isOpen()){db.close();}
            return false;
        }
        values.put("CGST_RATE",tax0.toString());
        values.put("SGST_RATE",tax0.toString());
        values.put("HSN_Code",hsnEdit.getText().toString());

                  // Only an insert sets Stock, to "0". An update leaves the stored stock
                  // unchanged, because values never carries Stock.
                  if(productId==null)
              { // --  INSERT --
            values.put("Stock", "0");

                  result = db.insert("Products",null,values);
              }
              else {   // ------ UPDATE -------
                  String[] whereArgs=new String[] { productId };
                      result = db.update("Products", values, "ID = ?", whereArgs);
              }
              // insert returns the new row id or -1, and update returns the number of rows
              // changed; either is above 0 only on success.
              if(result >0) {
                  Toast.makeText(this, "Product Saved:" + code, Toast.LENGTH_SHORT).show();
                  // Category, unit and HSN are not cleared, so the next product starts with the
                  // same values.
                  codeEdit.setText("");
                  nameEdit.setText("");
                  nameLocalEdit.setText("");
                  costEdit.setText("");
                  priceEdit.setText("");
                  stockEdit.setText("");
                  barcodeEdit.setText("");
                  taxRateEdit.setText("");
                  ((EditText)findViewById(R.id.editProfit)).setText("");
                  codeEdit.requestFocus();
                  if(db.isOpen()){db.close();}
                  return true;
              }
              else {
                  Toast.makeText(this,"Error In Saving",Toast.LENGTH_LONG).show();
                  if(db.isOpen()){db.close();}
                  return false;
              }

    }

    /**
     * Puts the scanned contents into the barcode field. A cancelled scan has null contents and
     * leaves the field empty. A result that is not from a scan shows a toast instead.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // get scanning result
        IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);

        if (scanningResult != null) {
            String scanContent = scanningResult.getContents();
            String scanFormat = scanningResult.getFormatName();
            // display it on screen
            barcodeEdit.setText(scanContent);
        }
        else {
            Toast toast = Toast.makeText(getApplicationContext(),
                    "No scan data received!", Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    /**
     * Builds the form. HSN fields show only for the GST tax system, and the tax-rate fields hide
     * when it is OFF. Suggestions appear after 2 typed characters for category and 1 for unit.
     * When ProdCode_Auto is "True", the code field is disabled and saveProduct always generates
     * the code. It also wires the save and scan buttons and the profit watchers.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_product);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        dbHelper = new SmartLinkDatabaseHelper(this, appUtils.getFinYearDbName(this));
        isRestricted = appUtils.getLoginDay(this) == 0;
         codeEdit = (EditText) findViewById(R.id.editcode);
         nameEdit = (EditText) findViewById(R.id.editname);
          nameLocalEdit = (EditText) findViewById(R.id.editTextNameLocal);
         unitEdit = (AutoCompleteTextView) findViewById(R.id.editUOM);
         costEdit = (EditText) findViewById(R.id.editCost);
         priceEdit = (EditText) findViewById(R.id.editPrice);
        barcodeEdit = (EditText) findViewById(R.id.editTextBarcode) ;
        taxRateEdit =(EditText) findViewById(R.id.editTaxRate);
         categoryEdit = (AutoCompleteTextView) findViewById(R.id.editCat);
         stockEdit = (EditText) findViewById(R.id.editStock);
        hsnEdit =(EditText) findViewById(R.id.editTextHSN);
         scanButton =(ImageButton)findViewById(R.id.imageButtonScan)  ;
        currencyName = dbHelper.getOrCreateSetting("currency_name", "", "Currency  short Name", "String", 502, 0);
        taxSystem = dbHelper.getOrCreateSetting("Tax_System", "OFF", "TAX System : GST / VAT / OFF", "String",126,0);
        // Upper-casing lets "gst" or "off" match the comparisons below.
        taxSystem=taxSystem.toUpperCase();
        TextView labelHsn= (TextView)findViewById(R.id.textViewHSN);
        if(!taxSystem.equals("GST")) {
            labelHsn.setVisibility(View.GONE);
            hsnEdit.setVisibility(View.GONE);
        }
         if(taxSystem.equals("OFF")) {
             taxRateEdit.setVisibility(View.GONE);
             TextView tvTaxRate = (TextView) findViewById(R.id.tvTaxRate);
             tvTaxRate.setVisibility(View.GONE);
         }
        loadCategoryAndUnitLists();
        categoryAdapter= new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, this.categories);
        unitAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item,this.units);
        categoryEdit.setThreshold(2);
        unitEdit.setThreshold(1);

        String ProdCode_Auto = dbHelper.getOrCreateSetting("ProdCode_Auto", "True", "Auto Generate Product Code", "Boolean", 111, 0);
        // This is an exact, case-sensitive match, so only "True" turns on auto codes.
        if (ProdCode_Auto.equals("True")) { codeEdit.setHint("<Auto>"); codeEdit.setEnabled(false);   }
        categoryEdit.setAdapter(categoryAdapter);
        unitEdit.setAdapter(unitAdapter);
        Bundle extras = getIntent().getExtras();
        // The pID extra is read on first creation and again when the activity is recreated.
        if(savedInstanceState == null || extras != null) {
            if(extras == null) {
                this.productId = null;
            } else {
                this.productId = extras.getString("pID");
            } }
        // A loaded productId switches the form to edit mode, and saveProduct then updates this
        // row.
        if(this.productId != null) {
            loadProductForEdit();
        }
        ActionBar actionBar = getSupportActionBar();
        // Enable the Up button
        actionBar.setDisplayHomeAsUpEnabled(true);

        Button saveButton = (Button) findViewById(R.id.buttonSaveProduct) ;
        saveButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                // After a new product is saved, the lists and adapters are rebuilt so newly added
                // categories and units are suggested; a saved edit closes the screen.
                if (saveProduct()){
                    if(productId==null) {
                        loadCategoryAndUnitLists();
                        categoryAdapter= new ArrayAdapter<String>(ProductActivity.this, android.R.layout.select_dialog_item, categories);
                        unitAdapter = new ArrayAdapter<String>(ProductActivity.this, android.R.layout.simple_spinner_dropdown_item, units);
                        categoryEdit.setAdapter(categoryAdapter);
                        unitEdit.setAdapter(unitAdapter);
                    }else{
                        finish();
                    }
                }
            }
        });
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                new IntentIntegrator(ProductActivity.this).initiateScan();
            }
        });
        // This local shadows the costEdit field but is the same view, so the watcher reacts to the
        // field the form saves.
        EditText costEdit = (EditText) findViewById(R.id.editCost) ;
        costEdit.addTextChangedListener(new TextWatcher (){
            @Override
            public void onTextChanged(CharSequence tse, int arg1, int arg2, int arg3) {
                // Runs on every keystroke, so the profit line follows the text as it is typed.
                updateProfitDisplay();
            }
            public void afterTextChanged(Editable s) {    }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        });
        EditText priceEdit = (EditText) findViewById(R.id.editPrice) ;
        priceEdit.addTextChangedListener(new TextWatcher (){
            @Override
            public void onTextChanged(CharSequence tse, int arg1, int arg2, int arg3) {
                updateProfitDisplay();
            }
            public void afterTextChanged(Editable s) {    }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        });

    }

}
