/*
 * Shows a searchable list of rows from the accounts table for one account type code (GEN, CUS, SUP
 * or CLI) and opens AccountMaster when a row is tapped. The type arrives as the AcType intent
 * extra and saveAccountType writes it to AccType.log in the app files directory. onCreate and
 * onResume read it back with readAccountType, so after the first start the list is filtered by the
 * file and not by the extra. refreshList builds a parameterised query from the type, the optional
 * salesman filter and the search box, then swaps the resulting cursor into the single adapter.
 * When getLoginDay returns 0, create, edit and delete flags for the current type are loaded from
 * settings.
 */
package com.tornera.smartlink;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class AccountsMain extends AppCompatActivity {
    SmartLinkDatabaseHelper dbHelper;
    SmartLinkHelper utils = new SmartLinkHelper();
    String clientCode;
    Boolean salesmanFilter;
    EditText searchField;
    Cursor cursor;
    ListView accountsList;
    private String accountType = "";
    String defaultType ="New";
    Boolean isRestricted=true;
    Boolean canCreate = true, canEdit = true, canDelete =true,hasAnyPermission=true;
    /**
     * Built while the cursor field is still null. refreshList later supplies each real cursor
     * through changeCursor, so this one adapter object is reused for the activity's whole life.
     */
    AccountsListAdapter accountsAdapter = new AccountsListAdapter(this,cursor);


    /**
     * Returns the whole content of AccType.log, decoded with the platform default charset. It
     * returns GEN when the file is absent or reading fails, and a toast reports the failure. An
     * empty file yields an empty string, which matches no title branch in onCreate and filters on
     * acc_type equal to empty.
     */
    private  String readAccountType(){
        String readAcType ="GEN";
        File file = new File(getApplicationContext().getFilesDir(), "AccType.log");

        try {
            if (file.exists()){
                try {
                    RandomAccessFile f = new RandomAccessFile(file, "r");
                    byte[] bytes = new byte[(int) f.length()];
                    f.readFully(bytes);
                    f.close();
                    readAcType = new String(bytes);
                } catch (FileNotFoundException e) {
                    Toast.makeText(this, "Error in getting AccType.log :" + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }

        } catch (Exception e) {
            Toast.makeText(this, "Error in getting AccType.log :" + e.getMessage(), Toast.LENGTH_LONG).show();
        }
        return readAcType;
    }

    /**
     * Replaces AccType.log with the current accountType. Later readAccountType calls then return
     * the same type, including after the activity is recreated or reopened without extras.
     * Failures only show a toast.
     */
    private void saveAccountType(){
        File file = new File(getApplicationContext().getFilesDir(), "AccType.log");

        try {
            if (file.exists()){try { file.delete(); }catch (Exception e){}}
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(accountType.getBytes());
            fos.close();
        } catch (Exception e) {
            Toast.makeText(this, "Error in Creating AccType.log :" + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accounts_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        accountsList = (ListView)findViewById(R.id.listViewAccs);
        dbHelper = new SmartLinkDatabaseHelper(this, utils.getFinYearDbName(this));
        // The client code is later used as the LIKE pattern for SMAN_CODE when the salesman filter
        // setting is True.
        clientCode = dbHelper.getOrCreateSetting("client_codew","","Client tvpcode on w. server","String",502,0);
        salesmanFilter = dbHelper.getOrCreateSetting("cust_sm_filter","False","Filter customer list by salesman","Boolean",511,0).equals("True");
        // Restricted mode is on only when getLoginDay returns 0. It decides below whether the
        // permission flags are read from settings or keep their default of true.
        isRestricted = utils.getLoginDay(this)==0 ? Boolean.TRUE : Boolean.FALSE;
        Bundle bnd = getIntent().getExtras();
        // Type selection, the title and the first query happen only on a fresh start. On
        // recreation the list is filled by onResume instead.
        if (savedInstanceState == null) {
            if (bnd == null) {
                // Opened without any extras, so the last type saved to the file is reused.
                accountType = readAccountType();
            } else {
                accountType =bnd.getString("AcType");
                saveAccountType();
            }
            if (accountType.equals("GEN")) {
                toolbar.setTitle("ACCOUNTS LIST");
            }else if (accountType.equals("CUS")){
                toolbar.setTitle("Customers List");
            }else if (accountType.equals("SUP")){
                toolbar.setTitle("SUPPLIERS LIST");
            }else if (accountType.equals("CLI")){
                toolbar.setTitle("CLIENTS LIST");
            }
            setSupportActionBar(toolbar);
            refreshList();
        }

        // Re-read from the file so the permission block below also sees the saved type after
        // recreation, when the branch above was skipped.
        accountType =readAccountType();
        // Each type has its own three settings, created with default False if missing.
        // hasAnyPermission is true when at least one of them is True; for example, create False,
        // edit True and delete False gives true. An unknown type keeps all flags true.
        if (isRestricted) {
            if (accountType.equals("GEN")) {
                canCreate = dbHelper.getOrCreateSetting("User_Accounts_Create","False"," Create Accounts","Boolean",230,0).equals("True");
                canEdit = dbHelper.getOrCreateSetting("User_Accounts_Edit","False"," Edit Accounts","Boolean",231,0).equals("True");
                canDelete = dbHelper.getOrCreateSetting("User_Accounts_Del","False"," Delete Accounts","Boolean",232,0).equals("True");
                hasAnyPermission = canCreate || canDelete || canEdit;
            }else if (accountType.equals("CUS")){
                canCreate = dbHelper.getOrCreateSetting("User_Customer_Create","False"," Create Customer","Boolean",224,0).equals("True");
                canEdit = dbHelper.getOrCreateSetting("User_Customer_Edit","False"," Edit Customer","Boolean",225,0).equals("True");
                canDelete = dbHelper.getOrCreateSetting("User_Customer_Del","False"," Delete Customer","Boolean",226,0).equals("True");
                hasAnyPermission = canCreate || canDelete || canEdit;
            }else if (accountType.equals("SUP")){
                canCreate = dbHelper.getOrCreateSetting("User_Supplier_Create","False"," Create Supplier","Boolean",227,0).equals("True");
                canEdit = dbHelper.getOrCreateSetting("User_Supplier_Edit","False"," Edit Supplier","Boolean",228,0).equals("True");
                canDelete = dbHelper.getOrCreateSetting("User_Supplier_Del","False"," Delete Supplier","Boolean",229,0).equals("True");
                hasAnyPermission = canCreate || canDelete || canEdit;
            }else if (accountType.equals("CLI")) {
                canCreate = dbHelper.getOrCreateSetting("User_Clients_Create", "False", " Create Clients", "Boolean", 233, 0).equals("True");
                canEdit = dbHelper.getOrCreateSetting("User_Clients_Edit", "False", " Edit Clients", "Boolean", 234, 0).equals("True");
                canDelete = dbHelper.getOrCreateSetting("User_Clients_Del", "False", " Delete Clients", "Boolean", 235, 0).equals("True");
                hasAnyPermission = canCreate || canDelete || canEdit;
            }
        }


        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        searchField = (EditText)findViewById(R.id.editTextSearch);
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every keystroke re-runs the query, so filtering is live.
                refreshList();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        accountsList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            public void onItemClick(AdapterView<?>av,  View currView , int pos , long id){
                Intent intent = new Intent(getApplicationContext(), AccountMaster.class);

                // The account id is taken as a string from the row's AcID text view rather than
                // from the id argument. It is passed on with the current type and View as the
                // action.
                TextView tc = (TextView) currView.findViewById(R.id.AcID);
                String as = tc.getText().toString();
                intent.putExtra("AcType",accountType);
                intent.putExtra("Action","View");
                intent.putExtra("AcID", as);
                startActivityForResult(intent, 1);
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_accmain, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == R.id.action_synch) {
            Intent intent = new Intent(getApplicationContext(), WebSyncActivity.class);
            intent.putExtra("Option","AUTOCUS");
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The settings and the saved type are re-read on every resume, so changes made in other
        // screens while this one was paused show in the refreshed list. On a fresh start this
        // means the list is queried twice, once in onCreate and once here.
        accountType = readAccountType();
        clientCode = dbHelper.getOrCreateSetting("client_codew","","Client tvpcode on w. server","String",502,0);
        salesmanFilter = dbHelper.getOrCreateSetting("cust_sm_filter","False","Filter customer list by salesman","Boolean",511,0).equals("True");
        refreshList();
    }

    /**
     * The clause text and argList grow together so that each ? lines up with its argument.
     * Example: type CUS, salesman filter on and search ab give where acc_type=? and SMAN_CODE LIKE
     * ? and (acc_name like ? or phone like ? or ACC_CODE like ?) order by acc_name, with arguments
     * CUS, the client code, %ab%, %ab%, %ab%.
     */
    private void refreshList(){
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        EditText et = (EditText)findViewById(R.id.editTextSearch);
        String searchtext = et.getText().toString();

        List<String> argList = new ArrayList<>();
        String qry="where acc_type=? ";
        argList.add(accountType);
        if (salesmanFilter){
            qry = qry +" and SMAN_CODE LIKE ? ";
            // No wildcards are added, so this matches the client code itself, ignoring ASCII case
            // under SQLite LIKE. Any % or _ inside the code still act as wildcards.
            argList.add(clientCode);
        }

        // search text is bound as a parameter
        if (!searchtext.isEmpty()) {
            qry = qry + " and (acc_name like ? or phone " +
                    "like  ? or ACC_CODE like ?) ";
            // Wrapping the text in % makes it a substring match. Any % or _ the user types still
            // act as LIKE wildcards.
            String pattern = "%" + searchtext + "%";
            argList.add(pattern);
            argList.add(pattern);
            argList.add(pattern);
        }
        String[] args = argList.toArray(new String[0]);
        qry = qry + " order by acc_name";

        // The scroll position is captured as the first visible row index and that row's pixel
        // offset, which is 0 when the list is empty. This is needed because setAdapter below
        // resets the list to the top.
        int index = accountsList.getFirstVisiblePosition();
        View v = accountsList.getChildAt(0);
        int top = (v == null) ? 0 : v.getTop();

        cursor = db.rawQuery("select _id,ACC_NAME,AREA,PHONE,MOBILE,ACC_TYPE,GROUP_NAME,PLACE," +
                "ACC_CODE,ADDRESS from accounts " + qry, args);

        accountsAdapter.changeCursor(cursor);

        accountsList.setAdapter(accountsAdapter);

        // Restore previous view
        accountsList.setSelectionFromTop(index, top);
    }

    @Override
    protected void onDestroy() {
        // Detaches the last cursor from the adapter before the activity goes away.
        accountsAdapter.changeCursor(null);
        super.onDestroy();
    }
}
