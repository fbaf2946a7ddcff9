/*
 * Shows a searchable, filterable list of customer accounts from the database named by
 * utils.getFinYearDbName and hands the picked account on according to the Action extra. onCreate
 * opens the shared database, fills the area spinner and wires the spinner, search box and list.
 * Each of those, and onResume, rebuild the list through loadAccounts, which combines the salesman
 * settings with the current widget values. A row click reads the full account row, then either
 * starts the next screen or returns the row as the activity result, and finishes. Action and
 * AcType survive recreation through the saved state.
 */
package com.tornera.smartlink;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.List;

public class SelectAccount extends AppCompatActivity {

    Cursor cursor;
    SQLiteDatabase database;
    SmartLinkDatabaseHelper dbHelper;
    /**
     * Built during field initialisation, before onCreate, so cursor is still null here;
     * loadAccounts later swaps in each query result with changeCursor.
     */
    AccountsListAdapter accountAdapter = new AccountsListAdapter(this,cursor);
    SmartLinkHelper utils = new SmartLinkHelper();
    ListView listView;
    EditText searchEdit;

    Spinner areaSpinner;
    String[] areaNames;

    int selectedAccountId;
    /**
     * Action extra that decides what a row click does; it stays null when the activity starts with
     * no extras.
     */
    String action;
    /**
     * Account type copied into the result for the REC, SALES, REP and empty-action picks; set to
     * GEN when there are no extras.
     */
    private String accountType = "";
    String salesmanCode;
    /**
     * True only when the cust_sm_filter setting is exactly "True". Then the list is limited to
     * accounts whose SMAN_CODE matches salesmanCode.
     */
    Boolean salesmanFilter;
    /**
     * When non-empty, this is ANDed in parentheses before the ordering. It is empty here, so only
     * the ordering is appended.
     */
    String extraFilter = "";


    /**
     * Rebuilds the list query from the salesman setting, the spinner and the search text. Each
     * clause appends its arguments to args in the same order as its ? markers. Example: filter on,
     * code S1, area North and search ab give where acc_type like 'CUS' and SMAN_CODE LIKE ? and
     * area like ? and (acc_name like ? or phone like ? or ACC_CODE like ?) order by acc_name, with
     * args S1, North, %ab%, %ab%, %ab%.
     */
    private void loadAccounts() {
        // Looks the search box up directly because onCreate calls this method before it assigns
        // searchEdit.
        String selectedArea = ((EditText) findViewById(R.id.editTextSearch)).getText().toString();
        List<String> args = new ArrayList<String>();
        String extraCondition = "where acc_type like 'CUS' ";

        // The salesman clause replaces the base condition rather than appending to it, so it has
        // to run before the other clauses are added.
        if (salesmanFilter){
            extraCondition = "where acc_type like 'CUS'  and SMAN_CODE LIKE ? ";
            args.add(String.valueOf(salesmanCode));
        }

        // Index 0, the "<All Area>" entry, means no area restriction.
        if (!areaSpinner.getSelectedItem().toString().equals("<All Area>") ){
            extraCondition = extraCondition + " and area like ?";
            args.add(areaSpinner.getSelectedItem().toString());
        }

        if (!selectedArea.isEmpty()) {
            extraCondition = extraCondition + " and (acc_name like ? or phone like  ? or ACC_CODE like ?) " ;
            // Wrapping the text in % lets it match anywhere in the name, phone or code. The same
            // pattern is bound once for each of the three placeholders.
            String pattern = "%" + selectedArea + "%";
            args.add(pattern);
            args.add(pattern);
            args.add(pattern);
        }

        if (extraFilter.isEmpty()){
            extraCondition = extraCondition + " order by acc_name";
        }else {extraCondition = extraCondition + " and (" + extraFilter + ") order by acc_name";}



        String query = "select _id,ACC_NAME,AREA,PHONE,MOBILE,ACC_TYPE,GROUP_NAME,ACC_CODE,PLACE,ADDRESS from accounts " + extraCondition;
        cursor = database.rawQuery(query, args.toArray(new String[0]));
        // changeCursor closes the cursor it replaces, so repeated reloads do not pile up open
        // cursors.
        accountAdapter.changeCursor(cursor);
        listView.setAdapter(accountAdapter);


    }

    @Override
    public void onBackPressed() {
        // Back always returns RESULT_CANCELED with an empty intent, so the caller gets no account.
        Intent intent = new Intent();
        setResult(Activity.RESULT_CANCELED, intent);
        finish();

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_account);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        listView = (ListView) findViewById(R.id.listViewAccs);
        areaSpinner = (Spinner) findViewById(R.id.spinnerarea);

        dbHelper = new SmartLinkDatabaseHelper(SelectAccount.this, utils.getFinYearDbName(this));
        // These settings decide the salesman filter for the first load; onResume reads them again.
        salesmanCode = dbHelper.getOrCreateSetting("client_codew", "", "Client tvpcode on w. server", "String", 502, 0);
        String salesmanFilterStr = dbHelper.getOrCreateSetting("cust_sm_filter", "False", "Filter customer list by salesman", "Boolean", 511, 0);
        salesmanFilter = salesmanFilterStr.equals("True");



        toolbar.setTitle("Select Customer");


        setSupportActionBar(toolbar);

        Bundle extras = getIntent().getExtras();

        // Extras are read only on first creation. After recreation, action and accountType come
        // from the saved state.
        if (savedInstanceState == null) {
            // Without extras, action stays null. No branch of the row-click handler then matches,
            // and the activity just finishes.
            if (extras == null) accountType = "GEN";
            else {
                action = extras.getString("Action", "");

                accountType = extras.getString("AcType", "");


            }
        } else {
            action = savedInstanceState.getString("Action");
            accountType = savedInstanceState.getString("AcType", "");
        }


        database = dbHelper.getReadableDatabase();
        String query = "Select key_value from unique_values where key_name like 'area' order by key_value ;";
        Cursor cursorArea = database.rawQuery(query, null);

        if (cursorArea != null) {

            // The array has one extra slot for the "<All Area>" entry at index 0, which
            // loadAccounts checks for. Stored areas, sorted by key_value, fill slot 1 onward.
            areaNames = new String[cursorArea.getCount() + 1 ];

            areaNames[0] = "<All Area>";
            int i = 1;
            while (cursorArea.moveToNext()) {
                areaNames[i] = cursorArea.getString(0);

                i++;

            }
        }

        cursorArea.close();

        ArrayAdapter<String> accountAreaAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_dropdown_item_1line,areaNames);
        areaSpinner.setAdapter(accountAreaAdapter);
        // Position 0 selects "<All Area>", so the first load shows every area.
        String defaultArea = "0";

        int defaultAreaPosition = Integer.parseInt(defaultArea);

        areaSpinner.setSelection(defaultAreaPosition);

        loadAccounts();



        // Reloads on every selection change and recolours the spinner's displayed item white.
        areaSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                ((TextView)parent.getChildAt(0)).setTextColor(Color.WHITE);

                loadAccounts();


            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        searchEdit = (EditText) findViewById(R.id.editTextSearch);

        // Reloads on every character change, so each keystroke runs a new query.
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                loadAccounts();

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reads the account _id from the row's AcID view and fetches the full accounts row
                // for it.
                TextView tx = (TextView) view.findViewById(R.id.AcID);
                String accID = tx.getText().toString();
                selectedAccountId = (Integer.parseInt(accID));
                SQLiteDatabase db = dbHelper.getReadableDatabase();
                Cursor cursorAcc = db.rawQuery("Select * from accounts where _id="+selectedAccountId+";",null);

                if (cursorAcc.moveToFirst()){

                    // SO starts ProductMainActivity with the account details. The checks below
                    // form an if/else chain that starts at SL, so an SO action matches none of
                    // them and no result is set.
                    if ("SO".equals(action)) {
                        Intent i = new Intent(getApplicationContext(), ProductMainActivity.class);

                        i.putExtra("AccID", selectedAccountId);
                        i.putExtra("AccCode", cursorAcc.getString(cursorAcc.getColumnIndex("ACC_CODE")));
                        i.putExtra("AccName", cursorAcc.getString(cursorAcc.getColumnIndex("ACC_NAME")));
                        i.putExtra("Area", cursorAcc.getString(cursorAcc.getColumnIndex("AREA")));
                        i.putExtra("Phone", cursorAcc.getString(cursorAcc.getColumnIndex("PHONE")));
                        i.putExtra("Address", cursorAcc.getString(cursorAcc.getColumnIndex("ADDRESS")));
                        i.putExtra("place", cursorAcc.getString(cursorAcc.getColumnIndex("PLACE")));

                        startActivity(i);
                    }

                    // SL opens SalesBill with From set to selcust, alongside the same account
                    // extras.
                    if  ("SL".equals(action)) {
                        Intent i = new Intent(getApplicationContext(), SalesBill.class);
                        i.putExtra("From","selcust");
                        i.putExtra("AccID", selectedAccountId);
                        i.putExtra("AccCode", cursorAcc.getString(cursorAcc.getColumnIndex("ACC_CODE")));
                        i.putExtra("AccName", cursorAcc.getString(cursorAcc.getColumnIndex("ACC_NAME")));
                        i.putExtra("Area", cursorAcc.getString(cursorAcc.getColumnIndex("AREA")));
                        i.putExtra("Phone", cursorAcc.getString(cursorAcc.getColumnIndex("PHONE")));
                        i.putExtra("Address", cursorAcc.getString(cursorAcc.getColumnIndex("ADDRESS")));
                        i.putExtra("place", cursorAcc.getString(cursorAcc.getColumnIndex("PLACE")));


                        startActivity(i);
                    }
                    else if ("CHANGE".equals(action)){
                        // CHANGE returns the account to the caller as RESULT_OK, without AccType.
                        Intent i  = new Intent();
                        i.putExtra("AccID",selectedAccountId);
                        i.putExtra("AccCode", cursorAcc.getString(cursorAcc.getColumnIndex("ACC_CODE")));
                        i.putExtra("AccName", cursorAcc.getString(cursorAcc.getColumnIndex("ACC_NAME")));
                        i.putExtra("Area", cursorAcc.getString(cursorAcc.getColumnIndex("AREA")));
                        i.putExtra("Phone", cursorAcc.getString(cursorAcc.getColumnIndex("PHONE")));
                        i.putExtra("Address", cursorAcc.getString(cursorAcc.getColumnIndex("ADDRESS")));
                        i.putExtra("place", cursorAcc.getString(cursorAcc.getColumnIndex("PLACE")));
                        setResult(Activity.RESULT_OK,i);

                    }

                    else if (("REC".equals(action) || "SALES".equals(action) || "REP".equals(action) || "".equals(action))) {
                        // These actions, and a pick with no Action, also return AccType.
                        Intent i  = new Intent();
                        i.putExtra("AccID",selectedAccountId);
                        i.putExtra("AccType",accountType);
                        i.putExtra("AccCode",cursorAcc.getString(cursorAcc.getColumnIndex("ACC_CODE")));
                        i.putExtra("AccName",cursorAcc.getString(cursorAcc.getColumnIndex("ACC_NAME")));
                        i.putExtra("Area",cursorAcc.getString(cursorAcc.getColumnIndex("AREA")));
                        i.putExtra("Phone",cursorAcc.getString(cursorAcc.getColumnIndex("PHONE")));
                        i.putExtra("Address",cursorAcc.getString(cursorAcc.getColumnIndex("ADDRESS")));
                        i.putExtra("place",cursorAcc.getString(cursorAcc.getColumnIndex("PLACE")));
                        setResult(Activity.RESULT_OK,i);

                    }

                }



                // The lookup resources are closed and the activity finishes in every case,
                // including when no row matched or no branch set a result.
                cursorAcc.close();
                db.close();

                finish();

            }
        });
    }


    @Override
    protected void onResume() {

        super.onResume();

        // Re-reads the salesman settings so that changes made while this screen was hidden take
        // effect on return. On first start this repeats the load already done in onCreate.
        salesmanCode = dbHelper.getOrCreateSetting("client_codew", "", "Client tvpcode on w. server", "String", 502, 0);
        String salesmanFilterStr = dbHelper.getOrCreateSetting("cust_sm_filter", "False", "Filter customer list by salesman", "Boolean", 511, 0);
        salesmanFilter = salesmanFilterStr.equals("True");

        loadAccounts();

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that, after recreation, onCreate restores these instead of reading the extras.
        outState.putString("Action", action);
        outState.putString("AcType", accountType);
    }

    @Override
    protected void onDestroy() {
        // Closes the last shown cursor and the shared database; cursor is null if no load has run.
        if (cursor != null) cursor.close();
        if (database != null) database.close();
        super.onDestroy();
    }


}
