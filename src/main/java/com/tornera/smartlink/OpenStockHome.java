/*
 * Lists opening stock entries from the financial-year database and routes the user to create,
 * view, edit or delete them. loadBills builds a filtered query from three text boxes, swaps the
 * result into the shared cursor adapter and reattaches it to the list. It runs in onCreate, on
 * every onResume and whenever the go button is pressed. Permission flags start true and are
 * narrowed in onCreate only when the login day is 0, and each launch of OpeningStock from this
 * screen checks the matching flag first.
 */
package com.tornera.smartlink;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

public class OpenStockHome extends AppCompatActivity {
    Cursor billCursor;
    /**
     * Built during field initialization, before onCreate, so it starts with billCursor still null;
     * loadBills later supplies each real cursor through changeCursor.
     */
    OpenStockBillAdapter billAdapter = new OpenStockBillAdapter(this,
            billCursor);
    SmartLinkDatabaseHelper dbHelper;
    SmartLinkHelper utils = new SmartLinkHelper();
    ListView billList;
    /**
     * True when utils.getLoginDay returns 0; only then are the permission flags below read from
     * settings, otherwise all four stay true.
     */
    Boolean isRestricted = true;
    Boolean canCreate = true, canEdit = true, canDelete = true,canView = true;

    /**
     * Each non-empty filter adds a LIKE clause bound to a "%text%" argument, joined with "and", so
     * args stay in the same order as the placeholders. Example: Dept box "RAW" and Store box "A1"
     * give " Dept like ?  and   Store like ? " with args {"%RAW%","%A1%"}; with all three boxes
     * empty no where clause is added and args is empty.
     */
    private void loadBills(){
        SQLiteDatabase bill_db = dbHelper.getReadableDatabase();
        String sql,wset_sql="";
        List<String> args = new ArrayList<>();
        String tmpFilt_Narr=((EditText)findViewById(R.id.editTextDept)).
                getText().toString();
        String tmpFilt_Supp=((EditText)findViewById(R.id.editTextBin)).
                getText().toString();
        String tmpFilt_AcCode=((EditText)findViewById(R.id.editTextStore)).
                getText().toString();

        if (!tmpFilt_Narr.isEmpty()){
            wset_sql=" Dept like ? ";
            args.add("%"+tmpFilt_Narr+"%");
        }
        if (!tmpFilt_Supp.isEmpty()){
            // wset_sql is longer than one character only after an earlier filter added a clause,
            // so " and " is placed only between clauses, never at the start.
            if(wset_sql.length()>1){wset_sql=wset_sql +" and " ;}
            wset_sql=wset_sql+"  Bin like ? ";
            args.add("%"+tmpFilt_Supp+"%");
        }
        if (!tmpFilt_AcCode.isEmpty()){
            if(wset_sql.length()>1){wset_sql=wset_sql +" and " ;}
            wset_sql=wset_sql+"  Store like ? ";
            args.add("%"+tmpFilt_AcCode+"%");
        }

        if(wset_sql.length()>1){
            sql="select _id,TRANS_NO,AMOUNT,TRANS_DATE,DEPT,BIN from Opening_Stock  where "+  wset_sql ;
        }
        else{
            sql= "select _id,TRANS_NO,AMOUNT,TRANS_DATE,DEPT,BIN from Opening_Stock ";
        }
        // Sorting by _id descending puts the newest entries first.
        sql=sql+" order by _id desc;";
        billCursor = bill_db.rawQuery(sql, args.toArray(new String[0]));
        // changeCursor closes the cursor the adapter held before, so repeated reloads from
        // onResume and the go button do not keep earlier cursors open.
        billAdapter.changeCursor(billCursor);
        billList.setAdapter(billAdapter);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_open_stock_home);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        dbHelper = new SmartLinkDatabaseHelper(this, utils.getFinYearDbName(this));
        isRestricted = (utils.getLoginDay(this) == 0);
        if(isRestricted)
        {
            // Each setting is read with "False" passed as its default value, and only the exact
            // string "True" grants the permission.
            canCreate = dbHelper.getOrCreateSetting("User_OpenStock_Create", "False",
                    " Create Open Stock Entry", "Boolean", 263, 0).equals("True");

            canEdit = dbHelper.getOrCreateSetting("User_OpenStock_Edit", "False",
                    " Edit Open Stock Entry", "Boolean", 264, 0).equals("True");

            canDelete = dbHelper.getOrCreateSetting("User_OpenStock_Del", "False",
                    " Delete Open Stock Entry", "Boolean", 265, 0)
                    .equals("True");
            // View access has no setting of its own here: a restricted user may view entries only
            // when granted at least one of create, edit or delete.
            canView = canCreate || canEdit || canDelete;
        }
        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When checkRegistration returns true the user is sent to Register instead, and
                // the create permission is not consulted.
                if (utils.checkRegistration(dbHelper, getApplicationContext())) {
                    Intent myIntent = new Intent(getApplicationContext(), Register.class);
                    startActivity(myIntent);
                }
                else {
                    if (canCreate) {
                        startActivity(new Intent(getApplicationContext(), OpeningStock.class));
                    } else
                        Toast.makeText(OpenStockHome.this, "Access blocked by Admin", Toast.LENGTH_LONG).show();
                }
            }
        });
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ImageButton savego = (ImageButton) findViewById(R.id.buttongo);
        savego.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        loadBills();
                    }
                }
        );
        billList = (ListView) findViewById(R.id.ListViewBillList);
        loadBills();

        billList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The entry's _id is read back from the hidden BillID view that bindView filled,
                // rather than from the position or id arguments.
                TextView tv=view.findViewById(R.id.BillID);
                final String billId=tv.getText().toString() ;
                final PopupMenu popupMenu= new PopupMenu(OpenStockHome.this, view);
                popupMenu.getMenuInflater().inflate(R.menu.menu_popup_purchbill,popupMenu.getMenu());
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener(){
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        int id = item.getItemId();
                        // One intent serves all three menu items; each branch adds the tapped
                        // row's BillID and an Action extra of "View", "Edit" or "Del" before its
                        // own permission check.
                        Intent myIntent = new Intent(getApplicationContext(), OpeningStock.class);
                        if(id==R.id.action_View_bill){
                            myIntent.putExtra("BillID", billId);
                            myIntent.putExtra("Action", "View");
                            if (canView)
                                startActivity(myIntent);
                            else
                                Toast.makeText(OpenStockHome.this, "Access blocked by Admin", Toast.LENGTH_LONG).show();
                        }
                        else if(id==R.id.action_Edit_bill){
                            // Only the edit item goes through the registration check; view and
                            // delete go straight to their permission checks.
                            if (utils.checkRegistration(dbHelper, getApplicationContext())) {
                                Intent myIntent1 = new Intent(getApplicationContext(), Register.class);
                                startActivity(myIntent1);
                            } else {
                                myIntent.putExtra("BillID", billId);
                                myIntent.putExtra("Action", "Edit");
                                if (canEdit)
                                    startActivity(myIntent);
                                else
                                    Toast.makeText(OpenStockHome.this, "Access blocked by Admin", Toast.LENGTH_LONG).show();
                            }
                        }
                        else if(id==R.id.action_Del_bill){
                            myIntent.putExtra("BillID", billId);
                            myIntent.putExtra("Action", "Del");
                            if (canDelete)
                                startActivity(myIntent);
                            else
                                Toast.makeText(OpenStockHome.this, "Access blocked by Admin", Toast.LENGTH_LONG).show();
                        }
                        return OpenStockHome.super.onContextItemSelected(item);
                    }
                });
                popupMenu.show();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_actions_home, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Only ExportCSV is handled here, by opening ImportExportTrans with the "Export-OpStock"
        // action; every item, this one included, is then passed on to the superclass.
        if (id==R.id.ExportCSV) {
            Intent myIntent = new Intent(getApplicationContext(),  ImportExportTrans.class);
            myIntent.putExtra("Action", "Export-OpStock");
            startActivity(myIntent);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading here refreshes the list on returning from OpeningStock, keeping whatever
        // filter text is in the boxes; on first start this follows the loadBills call in onCreate.
        loadBills();
    }

    private  class OpenStockBillAdapter extends CursorAdapter {
        SmartLinkHelper utils = new SmartLinkHelper();
        private OpenStockBillAdapter(Context context, Cursor cursor) {
            super(context, cursor, 0);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return LayoutInflater.from(context).inflate(R.layout.bill_list_sales, parent, false);
        }

        /**
         * Fills the shared bill_list_sales row layout: the first line is the formatted TRANS_DATE
         * followed by "   # " and TRANS_NO, the second is DEPT->BIN, and the amount view is
         * blanked because no amount is shown for these entries.
         */
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            TextView sv = (TextView) view.findViewById(R.id.BillID);
            TextView tvDate = (TextView) view.findViewById(R.id.AcName);
            TextView tvAcname = (TextView) view.findViewById(R.id.BillCust);
            TextView tvAmount = (TextView) view.findViewById(R.id.BillAmt);
            Long ldt = cursor.getLong(cursor.getColumnIndexOrThrow("TRANS_DATE"));
            String stDt=utils.formatLongDate(ldt);
            String billline1=stDt + "   # " +cursor.getString(cursor.getColumnIndexOrThrow("TRANS_NO"));
            tvAmount.setText("");
            String billline2=cursor.getString(cursor.getColumnIndexOrThrow("DEPT"))+"->"+cursor.getString(cursor.getColumnIndexOrThrow("BIN"));
            tvDate.setText(billline1);
            tvAcname.setText(billline2);
            sv.setText(cursor.getString(cursor.getColumnIndexOrThrow("_id")));
            // The id view is hidden; it exists only so onItemClick can read the row's _id back.
            sv.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        // Passing null makes the adapter close its current cursor before the activity is torn
        // down.
        billAdapter.changeCursor(null);
        super.onDestroy();
    }
}
