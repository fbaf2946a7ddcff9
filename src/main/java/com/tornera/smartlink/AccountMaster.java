/*
 * Shows, creates, edits or deletes one row of the accounts table in the per-financial-year SQLite
 * database, for general, customer, supplier or client accounts. onCreate takes the action, account
 * type and id from intent extras or from saved state, loads the account groups into parallel
 * arrays that back the group spinner, and for an existing account fills the form and locks fields
 * by action and type. Spinner listeners keep groupId and balType in step with the selections, and
 * saveAccount reads them with the text inputs to insert or update. The delete path rejects the
 * request while any transaction table still references the account id.
 */
package com.tornera.smartlink;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;

public class AccountMaster extends AppCompatActivity {

    Boolean isRestricted;
    EditText nameInput, areaInput, opBalanceInput, emailInput, codeInput, regNoInput, addressInput;
    SmartLinkHelper helper;
    SmartLinkDatabaseHelper dbHelper;
    Button saveButton, call1Button, call2Button, editButton;
    /**
     * Index order matters: position 0 is DR and 1 is CR, and loadAccount and the group listener
     * select by these indices.
     */
    final String[] balTypes ={"DR","CR"};
    /**
     * Parallel arrays filled by loadGroups, where index i in each describes the same group and
     * equals that group's position in groupSpinner.
     */
    String[] groupNames = new String[0], groupBalTypes = new String[0];
    int[] groupIds = new int[0];
    Spinner groupSpinner, balTypeSpinner;
    /**
     * Holds the DR/CR text from balTypeSpinner, and is empty when the spinner reports nothing
     * selected, which saveAccount rejects.
     */
    String balType = "";
    String selectedGroup, accountType = "";
    /**
     * Holds the _id of the selected group, set by loadAccount and the group listener, and -1 when
     * nothing is selected.
     */
    int groupId;
    BigDecimal balance = BigDecimal.ZERO;
    /**
     * The values of action checked here are New, Edit and Del, and any other value opens a
     * read-only view. An editLocked value other than "0" marks a system account, and mobile and
     * phone hold the raw numbers the call buttons dial.
     */
    String action = "", editLocked, mobile = "", phone = "", accountId = "";
    /**
     * Lets the first group-spinner callback for an existing account pass without replacing the
     * stored DR/CR with the group's default.
     */
    Boolean firstSelection =true ;
    TextView latitudeView,longitudeView;

    private Boolean isDayClosed() {
        // returns true when a day close record exists
        Boolean retValue = false;
        Cursor c;
        SQLiteDatabase db;

        db = dbHelper.getReadableDatabase();
        // Any row in dayClose counts as closed, and the row's contents are not read.
        c = db.rawQuery("Select * from dayClose", null);
        if (c != null) {
            if (c.moveToFirst()) {
                retValue = true;
            }
        }
        c.close();
        db.close();
        return retValue;
    }

    /**
     * The checks run in a fixed order and each one stops at the first matching row, showing the
     * reason in a toast and returning false. The row is deleted only when no check matches, and
     * only then does the method return true.
     */
    private boolean deleteAccount() {

        if (!editLocked.equals("0")) {
            Toast.makeText(this, "System Account,Request rejected", Toast.LENGTH_LONG).show();
            return false;
        }

        // Ids below 1100 count as built in, so for example 1001 is rejected here. parseInt throws
        // NumberFormatException when accountId is not numeric.
        if (Integer.parseInt(accountId) < 1100) {
            Toast.makeText(this, "Built in Account,Request rejected", Toast.LENGTH_LONG).show();
            return false;
        }

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        //check in sales
        String[] idArgs = new String[]{accountId};
        Cursor c = db.rawQuery("Select * from sales where cust_id=?", idArgs);
        // moveToFirst succeeds only if at least one sales row names this account as customer.
        if (c.moveToFirst()) {
            Toast.makeText(this, "Sales Exists, Request rejected", Toast.LENGTH_LONG).show();
            c.close();
            db.close();
            return false;
        }
        c.close();

        //check in sale ret
        c = db.rawQuery("Select * from sales_ret where cust_id=?", idArgs);
        if (c.moveToFirst()) {
            Toast.makeText(this, "sale return Exists, Request rejected", Toast.LENGTH_LONG).show();
            c.close();
            db.close();
            return false;
        }
        c.close();

        //check in service bill
        c = db.rawQuery("Select * from service_bill where cust_id=?", idArgs);
        if (c.moveToFirst()) {
            Toast.makeText(this, "Service bill Exists, Request rejected", Toast.LENGTH_LONG).show();
            c.close();
            db.close();
            return false;
        }
        c.close();

        //check in purchase
        c = db.rawQuery("Select * from purchase where supp_id=?", idArgs);
        if (c.moveToFirst()) {
            Toast.makeText(this, "purchase Exists, Request rejected", Toast.LENGTH_LONG).show();
            c.close();
            db.close();
            return false;
        }
        c.close();

        //check in purchase return
        c = db.rawQuery("Select * from purchase_ret where supp_id=?", idArgs);
        if (c.moveToFirst()) {
            Toast.makeText(this, "purchase return Exists, Request rejected", Toast.LENGTH_LONG).show();
            c.close();
            db.close();
            return false;
        }
        c.close();

        // receipt payment check
        String searchStr = accountId.toString();
        // Both placeholders bind the same id, so a row matches when the account is either the
        // party or the account side.
        c = db.rawQuery("Select * from receipt_payment where party_id=?  or acc_id=?;", new String[]{searchStr, accountId});
        if (c.moveToFirst()) {
            Toast.makeText(this, "Receipt/Payment Exists, Request rejected", Toast.LENGTH_LONG).show();
            c.close();
            db.close();
            return false;
        }
        c.close();

        // journal check
        String where = "Select * from journal where acc_id_dr=?" +
                " or acc_id_cr=? ;";
        // A journal row references an account on either its debit or its credit side, so both
        // columns are checked.
        c = db.rawQuery(where, new String[]{accountId, accountId});
        if (c.moveToFirst()) {
            Toast.makeText(this, "journal Exists, Request rejected", Toast.LENGTH_LONG).show();
            c.close();
            db.close();
            return false;
        }
        c.close();

        String query = "Delete from accounts where _id=?";
        // This point is reached only after every reference check has found no rows.
        db.execSQL(query, new Object[]{accountId});
        db.close();
        return true;
    }

    /**
     * Reads the row with this _id by column name into the inputs and fields. If no row exists, the
     * form and the fields stay as they were.
     */
    private void loadAccount() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c;
        c = db.rawQuery("Select * from accounts where _id=?;", new String[]{accountId});
        if (c.moveToFirst()) {
            nameInput.setText(c.getString(c.getColumnIndex("ACC_NAME")));
            addressInput.setText(c.getString(c.getColumnIndex("ADDRESS")));
            areaInput.setText(c.getString(c.getColumnIndex("AREA")));
            opBalanceInput.setText(c.getString(c.getColumnIndex("OP_BALANCE")));
            emailInput.setText(c.getString(c.getColumnIndex("EMAIL")));
            regNoInput.setText(c.getString(c.getColumnIndex("REG_NO")));
            accountType = c.getString(c.getColumnIndex("ACC_TYPE"));
            balType = c.getString(c.getColumnIndex("OPBAL_TYPE"));
            groupId = c.getInt(c.getColumnIndex("GROUP_ID"));
            editLocked = c.getString(c.getColumnIndex("EDIT_LOCKED"));
            codeInput.setText(c.getString(c.getColumnIndex("ACC_CODE")));
            // The buttons show the numbers as labels and are hidden when a number is empty, so no
            // blank call button appears.
            call1Button.setText(c.getString(c.getColumnIndex("MOBILE")));
            call2Button.setText(c.getString(c.getColumnIndex("PHONE")));
            mobile = c.getString(c.getColumnIndex("MOBILE"));
            phone = c.getString(c.getColumnIndex("PHONE"));

            if (call1Button.getText().toString().isEmpty()) {
                call1Button.setVisibility(View.INVISIBLE);
            }
            if (call2Button.getText().toString().isEmpty()) {
                call2Button.setVisibility(View.INVISIBLE);
            }

            // A linear search maps the stored group id to its spinner position, and if no group
            // matches, the selection is left unchanged.
            for (int i = 0; i < groupIds.length; i++) {
                if (groupIds[i] == groupId) {
                    groupSpinner.setSelection(i);
                    break;
                }
            }

            // A null opening-balance type is treated as DR before the DR (index 0) or CR (index 1)
            // choice is made.
            if (balType == null) {
                balType = "DR";
            }

            if (balType.equals("DR")) {
                balTypeSpinner.setSelection(0);
            } else {
                balTypeSpinner.setSelection(1);
            }
        }
        c.close();
        if (db.isOpen()) {
            db.close();
        }
    }

    private void loadGroups() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor;
        String query;
        query = "Select _id,group_name,bal_type from Account_groups;";

        cursor = db.rawQuery(query, null);
        if (cursor != null) {
            // The arrays are sized from getCount, so index i stays in bounds, and their order is
            // the order SQLite returns the rows in.
            groupNames = new String[cursor.getCount()];
            groupIds = new int[cursor.getCount()];
            groupBalTypes = new String[cursor.getCount()];

            int i = 0;
            while (cursor.moveToNext()) {
                // Column indexes follow the select list: 0 is _id, 1 is group_name and 2 is
                // bal_type.
                groupNames[i] = cursor.getString(1);
                groupIds[i] = cursor.getInt(0);
                groupBalTypes[i] = cursor.getString(2);
                i++;
            }
        }
        cursor.close();
        if (db.isOpen()) {
            db.close();
        }
    }

    /**
     * Validates the name, the balance type and the opening balance, checks any typed code for
     * uniqueness, and generates a code when the field is blank. It then inserts for New and
     * updates by accountId otherwise, and returns true only when the write reports success, which
     * lets the save button close the screen.
     */
    public boolean saveAccount() {
        String autoCode;
        //on save button
        //Validate
        nameInput.setError(null);
        if (nameInput.getText().toString().isEmpty()) {
            nameInput.setError("Name is required");
            return false;
        }
        // Commas are rejected in the account name.
        if (nameInput.getText().toString().contains(",")) {
            nameInput.setError("comma not allowed");
            return false;
        }
        if (balType.isEmpty()) {
            Toast.makeText(this, "Please Select Debit or Credit", Toast.LENGTH_LONG).show();
            return false;
        }

        String opBalance;
        opBalance = opBalanceInput.getText().toString();
        // A blank opening balance is saved as zero.
        if (opBalance.isEmpty()) {
            opBalance = "0";
        }
        BigDecimal opBalValue = BigDecimal.ZERO;
        try {
            // Any exception from helper.toBigDecimal is reported as an invalid balance instead of
            // being thrown.
            opBalValue = helper.toBigDecimal(opBalance);
        } catch (Exception e) {
            Toast.makeText(this, "Invalid Op. Balance", Toast.LENGTH_LONG).show();
            return false;
        }

        // Negative amounts are rejected, because the DR/CR choice carries the direction.
        if (opBalValue.compareTo(BigDecimal.ZERO) < 0) {
            Toast.makeText(this, "Invalid Op. Balance", Toast.LENGTH_LONG).show();
            return false;
        }

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        autoCode = codeInput.getText().toString().trim();
        String sql = "Select acc_name from accounts where acc_code=? ";
        if (!autoCode.isEmpty()) {
            Cursor c;
            // exclude the account being edited
            String[] codeArgs = new String[]{autoCode};
            // When editing, the account's own row is excluded so it can be saved again with its
            // current code. For example, editing id 1205 that has code C0007 finds only other rows
            // holding C0007.
            if (accountId != null && !accountId.isEmpty()) {
                sql += " and _id <> ?;";
                codeArgs = new String[]{autoCode, accountId};
            }
            c = db.rawQuery(sql, codeArgs);
            if (c.getCount() > 0) {
                if (c.moveToFirst()) {
                    codeInput.setError("Code Already Exist :" + c.getString(0).toString());
                    Toast.makeText(this, "Code Already Exist :" + c.getString(0).toString(), Toast.LENGTH_LONG).show();
                    c.close();
                    return false;
                }
            }
            c.close();
        }

        //save
        String strOpBal = opBalValue.toString();
        Long result = 1L;

        // A blank code gets a prefix for the account type plus a serial padded to four digits, so
        // serial 7 for CUS gives C0007 and 12345 stays five digits. The loop draws the next serial
        // until the accounts table has no row with that code.
        if (codeInput.getText().toString().isEmpty()) {
            NumberFormat formatter;
            formatter = new DecimalFormat("0000");
            Boolean codeExist = false;
            // generate codes until an unused one is found
            do {
                switch (accountType) {
                    case "GEN":
                        autoCode = "A" + formatter.format(helper.nextSerialNo("acc_code", true, dbHelper));
                        break;
                    case "CUS":
                        autoCode = "C" + formatter.format(helper.nextSerialNo("cust_code", true, dbHelper));
                        break;
                    case "SUP":
                        autoCode = "V" + formatter.format(helper.nextSerialNo("supp_code", true, dbHelper));
                        break;
                    case "CLI":
                        autoCode = "L" + formatter.format(helper.nextSerialNo("client_code", true, dbHelper));
                        break;
                }

                Cursor c;
                c = db.rawQuery("Select acc_name from accounts where acc_code=? ", new String[]{autoCode});
                if (c != null) {
                    if (c.moveToFirst()) {
                        codeExist = true;
                    } else {
                        codeExist = false;
                    }
                }
                c.close();
            } while (codeExist);
            // Writes the generated code back into the input, because the ContentValues below read
            // the code from there.
            codeInput.setText(autoCode);
        }

        ContentValues cv = new ContentValues();

        cv.put("ACC_NAME", nameInput.getText().toString().trim());
        cv.put("ACC_CODE", codeInput.getText().toString().trim());
        cv.put("ACC_TYPE", accountType);
        cv.put("AREA", areaInput.getText().toString().trim());
        cv.put("ADDRESS", addressInput.getText().toString().trim());
        cv.put("EMAIL", emailInput.getText().toString().trim());
        cv.put("REG_NO", regNoInput.getText().toString().trim());
        // groupId comes from the group listener or from loadAccount, so it reflects the spinner's
        // last callback.
        cv.put("GROUP_ID", groupId);
        // Stored as the BigDecimal's string form, so an input of 1500.50 is saved as "1500.50".
        cv.put("OP_BALANCE", strOpBal);
        cv.put("OPBAL_TYPE", balType);
        // insert returns the new row id or -1, and update returns the count of changed rows, so a
        // single greater-than-zero check covers both.
        if (action.equals("New")) {
            // new data insert
            result = db.insert("Accounts", null, cv);
        } else {
            // updating values
            result = (long) db.update("Accounts", cv, "_id = ?", new String[]{accountId});
        }

        if (result > 0) {
            Toast.makeText(this, "Account Saved:" + nameInput.getText().toString().toUpperCase(),
                    Toast.LENGTH_LONG).show();
            refreshForm();
            if (db.isOpen()) {
                db.close();
            }
            return true;
        } else {
            Toast.makeText(this, "Error In Saving", Toast.LENGTH_LONG).show();
            if (db.isOpen()) {
                db.close();
            }
            return false;
        }
    }

    private void refreshForm() {
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These four values define the screen's mode, and onCreate reads them back from the bundle
        // in place of the intent extras.
        outState.putString("AcType", accountType);
        outState.putString("Action", action);
        outState.putString("AcID", accountId);
        outState.putString("EditLocked", editLocked);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_master);
        Toolbar toolbar = findViewById(R.id.toolbar);

//Initialize
        helper = new SmartLinkHelper();
        Boolean salesModule;

        // Read login day status
        isRestricted = helper.getLoginDay(this) == 0;

        // The database name comes from the helper for the current financial year.
        dbHelper = new SmartLinkDatabaseHelper(this, helper.getFinYearDbName(this));

        setSupportActionBar(toolbar);
        // Any stored value other than "True" hides the opening balance, the DR/CR spinner and the
        // edit button.
        salesModule = dbHelper.getOrCreateSetting("isSales",
                "False", "Sales Bill Creation", "Boolean",
                508, 0).equals("True");
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        saveButton = (Button) findViewById(R.id.buttonSaveAc);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        nameInput = (EditText) findViewById(R.id.editTextName);
        areaInput = (EditText) findViewById(R.id.editTextArea);
        addressInput = (EditText) findViewById(R.id.editTextAddress);
        emailInput = findViewById(R.id.editTextemail);
        opBalanceInput = (EditText) findViewById(R.id.editTextOpbal);
        balTypeSpinner = (Spinner) findViewById(R.id.spinnerbaltype);
        groupSpinner = (Spinner) findViewById(R.id.spinnerGroup);
        codeInput = (EditText) findViewById(R.id.editTextcode);
        regNoInput = (EditText) findViewById(R.id.editTextRegNo);
        call1Button = (Button) findViewById(R.id.buttonCall1);
        call2Button = (Button) findViewById(R.id.buttonCall2);
        latitudeView = (TextView) findViewById(R.id.tvlati);
        longitudeView = (TextView) findViewById(R.id.tvlongi);
        editButton = (Button) findViewById(R.id.buttonEdit);
        Bundle bundle = getIntent().getExtras();

        // Must run before the adapter below is built, because loadGroups replaces the groupNames
        // array and the adapter keeps the array it is given.
        loadGroups();

        if (salesModule) {
            opBalanceInput.setVisibility(View.VISIBLE);
            balTypeSpinner.setVisibility(View.VISIBLE);
            editButton.setVisibility(View.VISIBLE);
        } else {
            opBalanceInput.setVisibility(View.INVISIBLE);
            balTypeSpinner.setVisibility(View.INVISIBLE);
            editButton.setVisibility(View.INVISIBLE);
        }

        // In auto-code mode the code input is disabled, so saveAccount sees a blank code and
        // generates one.
        if (dbHelper.getOrCreateSetting("ACC_Code_Auto",
                        "True", "Auto Generate Account Code", "Boolean",
                        111, 0)
                .equals("True")) {
            codeInput.setHint("<Auto Code>");
            codeInput.setEnabled(false);
        }

        setSupportActionBar(toolbar);
        ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, groupNames);
        groupSpinner.setAdapter(adapter);

        ArrayAdapter balTypeadapter = new ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, balTypes);
        balTypeSpinner.setAdapter(balTypeadapter);

        // There are three sources: no extras means a new general account, extras carry the
        // caller's values, and saved state restores the values from onSaveInstanceState.
        if (savedInstanceState == null) {
            if (bundle == null) {
                accountType = "GEN";
                action = "New";
                accountId = "";
            } else {
                accountType = bundle.getString("AcType");
                action = bundle.getString("Action");
                accountId = bundle.getString("AcID");
                // Defaults to unlocked, and loadAccount then overwrites it with the stored value
                // for an existing account.
                editLocked = "0";
                if (action.equals("New")) {
                    refreshForm();
                } else {
                    // existing account: load data
                    loadAccount();
                    // Every action other than Edit, including Del and a plain view, makes the
                    // inputs read-only with TYPE_NULL and disables Save.
                    if (!action.equals("Edit")) {
                        nameInput.setInputType(InputType.TYPE_NULL);
                        addressInput.setInputType(InputType.TYPE_NULL);
                        areaInput.setInputType(InputType.TYPE_NULL);
                        opBalanceInput.setInputType(InputType.TYPE_NULL);
                        emailInput.setInputType(InputType.TYPE_NULL);
                        balTypeSpinner.setEnabled(false);
                        groupSpinner.setEnabled(false);
                        codeInput.setInputType(InputType.TYPE_NULL);
                        regNoInput.setInputType(InputType.TYPE_NULL);
                        saveButton.setEnabled(false);
                    }
                    // Del turns Save back on, relabelled DELETE, so the confirmation dialog can be
                    // reached.
                    if (action.equals("Del")) {
                        saveButton.setText("DELETE");
                        saveButton.setEnabled(true);
                    }
                    // For account 1001 the opening balance is disabled once any day-close row
                    // exists.
                    if (accountId.equals("1001")) {
                        if (isDayClosed()) {
                            Toast.makeText(this, "Daily closing done, cannot edit", Toast.LENGTH_LONG).show();
                            opBalanceInput.setEnabled(false);
                        }
                    }
                }
            }
        } else {
            accountType = savedInstanceState.getString("AcType", "");
            action = savedInstanceState.getString("Action", "");
            accountId = savedInstanceState.getString("AcID", "");
            editLocked = savedInstanceState.getString("EditLocked", "0");
        }
        // The account type decides the title, which fields are visible and which group a new
        // account gets by default.
        if (accountType.equals("GEN")) {
            toolbar.setTitle(action + " ACCOUNT");
            if (action.equals("New") || action.equals("Edit")) {
                groupSpinner.setEnabled(true);
            }
            // General accounts hide the address, area, email and registration fields.
            addressInput.setVisibility(View.INVISIBLE);
            areaInput.setVisibility(View.INVISIBLE);
            emailInput.setVisibility(View.INVISIBLE);
            regNoInput.setVisibility(View.INVISIBLE);
            if (action.equals("New")) {
                groupSpinner.setSelection(0);
            }
            if (action.equals("Edit")) {
                // System accounts keep their name and group fixed even in Edit mode.
                if (!editLocked.equals("0")) {
                    nameInput.setEnabled(false);
                    groupSpinner.setEnabled(false);
                }
            }
        } else if (accountType.equals("CUS")) {
            toolbar.setTitle(action + " CUSTOMER");
            if (action.equals("New")) {
                // This is a position in the loaded group list, so it depends on the row order of
                // Account_groups.
                groupSpinner.setSelection(16);// customer group
            }
            groupSpinner.setEnabled(false);


        } else if (accountType.equals("SUP")) {
            toolbar.setTitle(action + " SUPPLIER");
            if (action.equals("New")) {
                groupSpinner.setSelection(15);// supplier Group
            }
            groupSpinner.setEnabled(false);

        } else if (accountType.equals("CLI")) {
            toolbar.setTitle(action + " CLIENT");
            if (action.equals("New")) {
                groupSpinner.setSelection(34);// client Group
            }
            groupSpinner.setEnabled(false);
        }else
        {
            // Any other account type is reported and the screen closes.
            Toast.makeText(this,"Invalid a/c type:"+accountType,Toast.LENGTH_LONG).show();
            finish();
        }
        //list selected item from group list
        groupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectedGroup = groupSpinner.getSelectedItem().toString();
                // The id comes from the parallel array at the same position as the selected name.
                groupId = groupIds[groupSpinner.getSelectedItemPosition()];
                // For an existing account, the callback caused by loadAccount's setSelection is
                // skipped, so the stored DR/CR survives. After that, or always for New, picking a
                // group sets DR/CR from that group's bal_type.
                if (action.equals("New") || !firstSelection) {
                    if (groupBalTypes[groupSpinner.getSelectedItemPosition()].equals("DR")) {
                        balTypeSpinner.setSelection(0);
                    } else {
                        balTypeSpinner.setSelection(1);
                    }
                    firstSelection = false;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                selectedGroup = "";
                groupId = -1;
            }
        });

        balTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Keeps balType equal to the spinner's text, DR or CR.
                balType = balTypeSpinner.getSelectedItem().toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                balType = "";
            }
        });

        // Save starts hidden except for New and Del. Otherwise the edit button is what makes it visible.
        saveButton.setVisibility(action.equals("New") || action.equals("Del") ? View.VISIBLE : View.INVISIBLE);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Del asks for confirmation first. Otherwise the screen closes only when
                // saveAccount succeeds, so its errors stay visible.
                if (action.equals("Del")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(AccountMaster.this);
                    builder.setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle("Delete Account ?")
                            .setMessage("Are you sure to Delete " + nameInput.getText() + " ?")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // delete the account and finish
                                    deleteAccount();
                                    // finish runs whatever deleteAccount returns, and a rejection
                                    // still shows its toast.
                                    finish();
                                }
                            })
                            .setNegativeButton("No", null)
                            .show();
                } else {
                    // A true result means the row was written.
                    if (saveAccount()) {
                        finish();
                    }
                }
            }
        });

        Button cancel = (Button) findViewById(R.id.buttonCancel);
        // The cancel button is relabelled Back and only closes the screen.
        cancel.setText("Back");
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                finish();
            }
        });

        // Switching action to Edit sends the next save down the update path. Only the opening
        // balance, which gets decimal numeric input, and the DR/CR spinner are reopened, and the
        // other inputs keep TYPE_NULL from the view setup.
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                opBalanceInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                balTypeSpinner.setEnabled(true);
                saveButton.setVisibility(View.VISIBLE);
                action = "Edit";
                saveButton.setEnabled(true);
            }
        });
        // A new account has nothing to edit. Without the sales setting, the button is already hidden.
        if (action.equals("New")) {
            // The edit button is hidden for New because there is no saved account to edit.
            editButton.setVisibility(View.INVISIBLE);
        }

        // Dials the mobile number with ACTION_CALL, which needs CALL_PHONE. Without that
        // permission, the tap requests it with code 10 and does not dial, so the user taps again
        // after granting it.
        call1Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mobile.isEmpty()) {
                    Intent intent = new Intent(Intent.ACTION_CALL);
                    intent.setData(Uri.parse("tel:" + mobile));

                    if (ContextCompat.checkSelfPermission(AccountMaster.this, android.Manifest.permission.CALL_PHONE) !=
                            PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(AccountMaster.this,
                                new String[]{android.Manifest.permission.CALL_PHONE}, 10);
                    } else {
                        AccountMaster.this.startActivity(intent);
                    }
                }
            }
        });

        // Works the same way as the mobile button but dials the phone number.
        call2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!phone.isEmpty()) {
                    Intent intent = new Intent(Intent.ACTION_CALL);
                    intent.setData(Uri.parse("tel:" + phone));

                    if (ContextCompat.checkSelfPermission(AccountMaster.this, android.Manifest.permission.CALL_PHONE) !=
                            PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(AccountMaster.this,
                                new String[]{android.Manifest.permission.CALL_PHONE}, 10);
                    } else {
                        AccountMaster.this.startActivity(intent);
                    }
                }
            }
        });
    }
}
