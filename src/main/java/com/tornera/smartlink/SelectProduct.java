/*
 * Lets the user search the products table by code or name and returns the tapped product's id,
 * name, cost, price and unit as the activity result. loadProducts runs on every text change and on
 * each resume: it opens a readable database, queries, and swaps the result into
 * ProductCursorAdapter. The adapter writes the values the click handler needs into hidden views in
 * each row, and the click handler reads them back from the row. The floating button opens
 * ProductActivity, and the reload on resume brings the list up to date on return.
 */
package com.tornera.smartlink;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class SelectProduct extends AppCompatActivity {

    Cursor cursor;

    SmartLinkDatabaseHelper dbHelper;
    /**
     * Created before onCreate, while cursor is still null; loadProducts supplies each real cursor.
     */
    ProductCursorAdapter productAdapter = new ProductCursorAdapter(this, cursor);
    SmartLinkHelper utils = new SmartLinkHelper();
    ListView listView;
    EditText searchEdit;

    private void loadProducts() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        String extraCondition ="";
        String[] args = null;
        String filter = searchEdit.getText().toString();

        if (!filter.isEmpty()) {
            // The fixed where 1 in the query lets this clause start with and. With an empty
            // filter, args stays null and every product is listed.
            extraCondition = extraCondition + " and (prod_code like ? or prod_name like ?) " ;
            // Both placeholders get the same %text% pattern, so ab matches any code or name
            // containing ab.
            args = new String[]{"%" + filter + "%", "%" + filter + "%"};
        }
        try {
        cursor = db.rawQuery("select id as _id, prod_code,prod_name,cost,UOM,PRICEU1,Tax_Rate from products where 1  " + extraCondition + " order by prod_name",args );
        // The empty-result toast appears only for filters longer than two characters. For example,
        // ab with no matches stays quiet, while abc shows No items found.
        if (cursor.getCount()==0  ){ 
            if(filter.length() > 2 ){
                Toast.makeText(SelectProduct.this,
                    "No items found", Toast.LENGTH_SHORT).show();

                }
        } 
        } catch(Exception e) {
            // On a query failure the method returns early, so the adapter keeps showing the
            // previous cursor.
            Toast.makeText(SelectProduct.this,"Error In Search"+ e.getMessage(),
                    Toast.LENGTH_LONG).show();
            return;
        }

        db.close();

        // changeCursor closes the cursor it replaces.
        productAdapter.changeCursor(cursor);
        listView.setAdapter(productAdapter);



    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        // Back returns RESULT_CANCELED, so the caller receives no product.
        setResult(RESULT_CANCELED, intent);
        finish();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_product);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        listView = (ListView) findViewById(R.id.listViewprod);



        dbHelper = new SmartLinkDatabaseHelper(SelectProduct.this, utils.getFinYearDbName(this));



        searchEdit = (EditText) findViewById(R.id.editTextSearch);

        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every character typed runs a fresh query.
                loadProducts();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
                // These values come from the row's hidden views, filled in bindView. All are
                // returned as strings, ProdID included.
                TextView t_id = (TextView) view.findViewById(R.id.sprod_id);
                String id = t_id.getText().toString();

                TextView t_name = (TextView) view.findViewById(R.id.sprod_name);
                String name = t_name.getText().toString();

                TextView t_cost = (TextView) view.findViewById(R.id.sprod_cost);
                String cost = t_cost.getText().toString();

                TextView t_price = (TextView) view.findViewById(R.id.sprod_price);
                String price = t_price.getText().toString();

                TextView t_unit = (TextView) view.findViewById(R.id.sprod_unit);
                String unit = t_unit.getText().toString();

                Intent i = new Intent();
                i.putExtra("ProdID", id);
                i.putExtra("ProdName", name);
                i.putExtra("Cost", cost);
                i.putExtra("Price", price);
                i.putExtra("Unit", unit);

                setResult(Activity.RESULT_OK,i);

                finish();
            }
        });

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // No result is awaited here; onResume reloads the list when this screen comes back
                // to the foreground.
                Intent i = new Intent(getApplicationContext(), ProductActivity.class);
                startActivity(i);
            }
        });


    }

    @Override
    protected void onResume() {

        super.onResume();

        loadProducts();

    }

    @Override
    protected void onDestroy() {
        // Passing null makes the adapter close its current cursor.
        productAdapter.changeCursor(null);
        super.onDestroy();
    }

    /**
     * Inflates the searchproduct layout for each row and fills it from the current cursor
     * position.
     */
    private class ProductCursorAdapter extends CursorAdapter {

        public ProductCursorAdapter(Context context, Cursor cursor) {
            super(context, cursor, 0);

        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return LayoutInflater.from(context).inflate(R.layout.searchproduct, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Find fields to populate in inflated template
            TextView tvName = (TextView) view.findViewById(R.id.sprod_name);
            TextView tvDesc = (TextView) view.findViewById(R.id.spDescription);
            TextView tv_id = (TextView) view.findViewById(R.id.sprod_id);
            TextView tv_cost = (TextView) view.findViewById(R.id.sprod_cost);
            TextView tv_price = (TextView) view.findViewById(R.id.sprod_price);
            TextView tv_prate = (TextView) view.findViewById(R.id.sprod_prate);
            TextView tv_unit = (TextView) view.findViewById(R.id.sprod_unit);
            TextView tvTaxRate = (TextView) view.findViewById(R.id.tax_rate);
            // Extract properties from cursor

            String name = cursor.getString(cursor.getColumnIndexOrThrow("PROD_NAME"));
            // Builds the visible description. For example, code A12, price 50 and unit KG give
            // "Code:A12     Price :50 / KG".
            String desc = "Code:";
            desc += cursor.getString(cursor.getColumnIndexOrThrow("PROD_CODE"));
            desc += "     Price :";
            desc += cursor.getString(cursor.getColumnIndexOrThrow("PRICEU1"));
            desc += " / " + cursor.getString(cursor.getColumnIndexOrThrow("UOM"));

            tvName.setText(name);
            tvDesc.setText(desc);
            tv_id.setText(cursor.getString(cursor.getColumnIndexOrThrow("_id")));
            tv_cost.setText(cursor.getString(cursor.getColumnIndexOrThrow("COST")));
            tv_price.setText(cursor.getString(cursor.getColumnIndexOrThrow("PRICEU1")));
            tv_unit.setText(cursor.getString(cursor.getColumnIndexOrThrow("UOM")));
            String taxRate = cursor.getString(cursor.getColumnIndexOrThrow("TAX_RATE"));
            // A null or empty tax rate is shown as 0.
            tvTaxRate.setText(taxRate != null && !taxRate.isEmpty() ? taxRate : "0");

            // These views stay hidden but keep their text for the click handler to read.
            tv_id.setVisibility(View.GONE);
            tv_cost.setVisibility(View.GONE);
            tv_unit.setVisibility(View.GONE);
            tv_price.setVisibility(View.GONE);
            tv_prate.setVisibility(View.GONE);
            tvTaxRate.setVisibility(View.GONE);
        }
    }
}
