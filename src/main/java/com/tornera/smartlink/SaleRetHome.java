/*
 * Lists sales-return bills from the financial-year database and sends a chosen bill to the return
 * form to delete, edit, view or print it, or to the upload screen. loadBills builds one query from
 * the first filled filter (bill number, then name or phone, then the picked date, else today) and
 * swaps the result into the list adapter. onResume calls it, so the list reloads whenever the
 * screen returns to the front. Delete and edit refuse synced bills, edit also checks the day-close
 * status, and create, delete, edit, view and print are each gated by a permission setting only
 * when restrictUsers is true. The adapter renders rows and stores each row id in a hidden view
 * that the click handler reads back.
 */
package com.tornera.smartlink;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

// Activity for managing Sales Return records
// Displays list of sales returns with options to view, edit, delete, print, or sync
public class SaleRetHome extends AppCompatActivity {
    /**
     * Opened in onCreate against the database name the helper picks for the financial year; every
     * query in this activity goes through it.
     */
    SmartLinkDatabaseHelper dbHelper;
    ListView billList;
    /**
     * Holds the current list result; loadBills replaces it on each call, and changeCursor closes
     * the one it replaces.
     */
    Cursor cursor; //Store result of query
    /**
     * Built at field initialisation while cursor is still null, so it shows nothing until
     * loadBills hands it a real cursor; as an inner class it reads currencyName from this activity
     * each time a row is bound.
     */
    SaleRetAdapter adapter = new SaleRetAdapter(this,cursor);
    EditText dateInput, nameInput; //to filter results
    /**
     * Set only by the date picker callback as a four-digit year, then a two-digit month and a
     * two-digit day; loadBills reads it only when the date field is non-empty.
     */
    String queryDate; //Store date in yyyymmdd format
    /**
     * Overwritten in onCreate: it stays true only when getLoginDay returns 0, otherwise it is
     * false and all permission settings are skipped.
     */
    Boolean restrictUsers = true; // Whether user restrictions/permissions apply
    SmartLinkHelper helper = new SmartLinkHelper();
    /**
     * Filled in onCreate from the currency short name setting, with an empty default, and passed
     * to the amount formatter for every row.
     */
    String currencyName = "";

    // Check if a bill is already synced to the server
    // Synced records cannot be modified (read-only)
    // billId - Bill/Document ID to check
    // Returns true if bill is synced, false otherwise
    private boolean isBillSynced(String billId) {
        // Any positive IS_SYNCHED counts as synced; a missing row or a zero value returns false.
        // The method shows the refusal toast itself, so callers only need to skip their action.
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Boolean isSynched = false;
        // billId is the text of the row's hidden BillID view, which bindView fills from the _id
        // column.
        Cursor cursor = db.rawQuery("select IS_SYNCHED from SALES_ret where _id="+billId+";", null);
        if (cursor.moveToFirst()) {
            if (cursor.getInt(0) > 0 ) {
                isSynched = true;
                Toast.makeText(SaleRetHome.this, "Cannot modify synced Document",
                        Toast.LENGTH_LONG).show();
            }
        }
        cursor.close();
        db.close();
        return isSynched;
    }
    // Load and display sales return bills based on user filters
    // Supports search by bill number, customer name, phone, or date
    // Shows current date bills if no filters applied
    private void loadBills() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // AMOUNT is returned net of the discount, and bindView looks up every column by these
        // exact names with getColumnIndexOrThrow, so renaming one here makes binding throw.
        String select = "select _id,BILL_NO,CUST_NAME,AMOUNT-DISC_AMT AS AMOUNT,BILL_DATE,SALE_MODE,IS_SYNCHED ";
        String orderbyclause = " order by _id desc ;";
        EditText invNoInput = findViewById(R.id.editTextBillNo);
        String invNoBill = invNoInput.getText().toString();
        String dateFilter = dateInput.getText().toString();
        String nameFilter = nameInput.getText().toString();
        // Formatted as yyyyMMdd to match how BILL_DATE is compared below; Locale.ENGLISH keeps the
        // digits ASCII whatever the device language.
        String dateToday = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH).format(new Date());
        String billQuery =  select + " from sales_ret ";
        String[] queryArgs = null; // User-typed filters are bound as arguments
        // Only one filter applies: a bill number wins over the name, and the date is used only
        // when both text fields are empty.
        if ( ! invNoBill.isEmpty()) {
            billQuery = billQuery + " where bill_no =?" ;
            queryArgs = new String[]{invNoBill};
        }else if (! nameFilter.isEmpty()) {
            billQuery = billQuery + " where cust_name like ? or CUST_PHONE like ? ";
            // The same substring pattern is tested against both name and phone, so typing part of
            // either one matches, for example "ram" finds a name containing "Ramesh".
            queryArgs = new String[]{"%" + nameFilter + "%", "%" + nameFilter + "%"};
        }
        else if (dateFilter.isEmpty()) {
                billQuery = billQuery + " where bill_date =" + dateToday ;
            }else {
                // The date field gets text only from the picker callback, which sets queryDate in
                // the same step, so a non-empty field implies queryDate is filled.
                billQuery = billQuery + " where bill_date =" + queryDate ;
            }
        billQuery = billQuery + orderbyclause;


        cursor = db.rawQuery(billQuery, queryArgs);
        // The scroll position is saved before the cursor is swapped, because setAdapter below
        // resets the list to the top.
        int index = billList.getFirstVisiblePosition();
        View v = billList.getChildAt(0);
        int topOffset = (v == null) ? 0 : v.getTop();
        // Closes the previous cursor and rebinds the rows to the new result.
        adapter.changeCursor(cursor);
        billList.setAdapter(adapter);
        // Restores the saved first row and its pixel offset so a reload after onResume does not
        // jump the list.
        billList.setSelectionFromTop(index, topOffset);
    }
    @Override
    // Initialize activity, set up views, FAB, buttons, and listeners
    // Configure date picker, bill list items, and popup menus
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sale_ret_home);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        dbHelper = new SmartLinkDatabaseHelper(this, helper.getFinYearDbName(this));
        // Reads the currency short name setting; the empty default leaves amounts without a
        // currency label.
        currencyName = dbHelper.getOrCreateSetting("currency_name","","Currency  short Name"
                ,"String",502,0);
        // Check if user restrictions apply
        if (helper.getLoginDay(this) == 0) { restrictUsers = true; } else { restrictUsers = false; }
        // FAB: Open Sales Return form for creating new sales return
        FloatingActionButton fab = findViewById(R.id.fab);
        // Checks run in order: an unregistered app goes to Register first, then unrestricted users
        // go straight to the form, and restricted users need User_SaleRet_Create to equal "True".
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Check if app needs activation before allowing new returns
                if (helper.checkRegistration(dbHelper,getApplicationContext()))
                    {
                        Intent intent = new Intent(getApplicationContext(), Register.class);
                        startActivity(intent);
                    }else {
                    if (! restrictUsers) {
                        Intent intent = new Intent(getApplicationContext(), SalesReturn.class);
                        startActivity(intent);
                    }else {
                        // The default here is "True", so restricted users may create returns until
                        // the setting is turned off; delete and edit default to "False" instead.
                        if (dbHelper.getOrCreateSetting("User_SaleRet_Create", "True", " Create Sales Return ",
                                "Boolean",252,0).equals("True")) {
                            Intent intent = new Intent(getApplicationContext(), SalesReturn.class);
                            startActivity(intent);
                        } else {
                            Toast.makeText(SaleRetHome.this, "Access blocked by Admin",
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        });
        // Shows the up arrow in the toolbar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Search button: Load filtered bill list
        ImageButton buttonGo = (ImageButton)findViewById(R.id.buttongo);
        // Filters take effect only when this button is pressed or the activity resumes; typing in
        // a field does not reload the list.
        buttonGo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadBills();
            }
        });
        nameInput = findViewById(R.id.editTextName);
        // The name field gets focus on open, so the user can type a search term at once.
        nameInput.requestFocus();
        // Date picker: Open calendar dialog for date filter selection
        dateInput = findViewById(R.id.editTextDate);
        // TYPE_NULL keeps the soft keyboard from opening, so the date is entered through the
        // dialog.
        dateInput.setInputType(InputType.TYPE_NULL); //disable soft input
        dateInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog always opens on the current date, not on the date picked before.
                final Calendar cal = Calendar.getInstance();
                final int year = cal.get(Calendar.YEAR);
                final int month = cal.get(Calendar.MONTH);
                final int day = cal.get(Calendar.DAY_OF_MONTH);
                DatePickerDialog datePickerDialog = new DatePickerDialog(SaleRetHome.this,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker datePicker, int year,
                                                  int month, int day) {
                                // DatePicker months start at 0, so month+1 is padded. For example,
                                // month index 0 and day 7 become "01" and "07", and queryDate is
                                // the year followed by "0107", while the field shows "07-01-" plus
                                // the year.
                                DecimalFormat mFormat= new DecimalFormat("00");  //Padding format
                                String date = mFormat.format(day);
                                String month1 = mFormat.format(month+1);
                                mFormat= new DecimalFormat("0000");
                                String year1 = mFormat.format(year);
                                queryDate =  year1 + month1 + date; // Prepare date for query
                                // Setting the text does not reload the list; the search button
                                // must still be pressed.
                                dateInput.setText(date + "-" + month1 + "-" + year1);
                            }},year, month, day);
                datePickerDialog.setTitle("Select date");
                datePickerDialog.show();
            }
        });

        // Initialize bill ListView
        billList = findViewById(R.id.ListViewBillList);
        // Handle bill list selection - show popup menu for edit/delete/view/print/sync
        billList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reads the id that bindView stored in the hidden BillID view, so the actions work
                // on the tapped bill.
                TextView billId = (TextView) view.findViewById(R.id.BillID);
                final String billID = billId.getText().toString();
                PopupMenu popup = new PopupMenu(SaleRetHome.this, view);
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.menu_popup_salebill, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        int id = item.getItemId();
                        // One SalesReturn intent serves delete, edit, view and print; the form
                        // tells them apart by the Action extra.
                        Intent  intent = new Intent(getApplicationContext(), SalesReturn.class);
                        switch (id) {
                            //Handle Menu selections - Edit/Delete/View/Print/Sync
                            case R.id.action_Del_salebill:
                                // Delete checks sync state first, which shows its own toast, and
                                // only then checks permission.
                                if (! isBillSynced(billID)) {
                                    intent.putExtra("BillID", billID);
                                    intent.putExtra("Action", "Del");
                                    if (! restrictUsers) {
                                        startActivity(intent);
                                    }else {
                                        // The default is "False", so restricted users cannot
                                        // delete until an admin enables the setting.
                                        if (dbHelper.getOrCreateSetting("User_SaleRet_Del", "False",
                                                " Delete Sales Return ", "Boolean",254,0)
                                                .equals("True")) {
                                            startActivity(intent);
                                        } else {
                                            Toast.makeText(SaleRetHome.this,
                                                    "Access blocked by Admin",
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                                break;
                            case R.id.action_Edit_salebill:
                                // Like the FAB, editing sends an unregistered app to Register
                                // instead.
                                if (helper.checkRegistration(dbHelper,getApplicationContext()))
                                {
                                    Intent intent1 = new Intent(getApplicationContext(),
                                            Register.class);
                                    startActivity(intent1);
                                }else {
                                    if (!isBillSynced(billID)) {
                                        String billDate = "";
                                        SQLiteDatabase db = dbHelper.getReadableDatabase();
                                        // Fetches the bill date so the day-close status can be
                                        // checked before editing.
                                        Cursor cursor = db.rawQuery("Select bill_date from " +
                                                "sales_ret where _id=" + billID, null);
                                        if (cursor != null && cursor.moveToFirst()) {
                                            billDate = cursor.getString(cursor.getColumnIndex("BILL_DATE"));
                                        }
                                        cursor.close();
                                        db.close();
                                        // If the bill has no date, the day-close check is skipped
                                        // and editing may go ahead.
                                        if (billDate.length() > 0) {
                                            // Status 1 means the day is closed and 2 means an
                                            // earlier day is still open; both stop editing, while
                                            // 0 or any other value lets it proceed.
                                            int dayStatus = helper.getDayCloseStatus(billDate,dbHelper);
                                            if (dayStatus > 0) {
                                                if (dayStatus == 1) {
                                                    Toast.makeText(SaleRetHome.this,
                                                            "Day Closed, Cannot Edit",
                                                            Toast.LENGTH_LONG).show();
                                                    // This break leaves the switch, so the edit form is
                                                    // never started for a closed day.
                                                    break;
                                                } else if (dayStatus == 2)  {
                                                    Toast.makeText(SaleRetHome.this,
                                                            "Previous Day Close pending ",
                                                            Toast.LENGTH_LONG).show();
                                                    break;
                                                }
                                            }
                                        }
                                        intent.putExtra("BillID", billID);
                                        intent.putExtra("Action", "Edit");
                                        if (!restrictUsers) {
                                            startActivity(intent);
                                        } else {
                                            // The default is "False", as with delete, so
                                            // restricted users need the setting enabled to edit.
                                            if (dbHelper.getOrCreateSetting("User_SaleRet_Edit", "False",
                                                    " Edit Sales Return ", "Boolean", 253, 0)
                                                    .equals("True")) {
                                                startActivity(intent);
                                            } else {
                                                Toast.makeText(SaleRetHome.this,
                                                        "Access blocked by Admin",
                                                        Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    }
                                }
                                break;
                            // View and print do not check sync state or day status, and both are
                            // allowed by the same User_SaleRet_View setting.
                            case R.id.action_View_salebill:
                                intent.putExtra("BillID", billID);
                                intent.putExtra("Action", "View");
                                if (! restrictUsers) {
                                    startActivity(intent);
                                }else {
                                    if (dbHelper.getOrCreateSetting("User_SaleRet_View", "True",
                                            " view Sales Return","Boolean", 256,0)
                                            .equals("True")) {
                                        startActivity(intent);
                                    }else {
                                        Toast.makeText(SaleRetHome.this,
                                                "Access blocked by Admin",
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                                break;
                            case R.id.action_Print_salebill:
                                intent.putExtra("BillID", billID);
                                intent.putExtra("Action", "Print");
                                if (! restrictUsers) {
                                    startActivity(intent);
                                }else {
                                    if (dbHelper.getOrCreateSetting("User_SaleRet_View", "True",
                                            " view Sales Return","Boolean", 256,0)
                                            .equals("True")) {
                                        startActivity(intent);
                                    }else {
                                        Toast.makeText(SaleRetHome.this,
                                                "Access blocked by Admin",
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                                break;
                            case R.id.action_websync_salebill:
                                // Hands WebUpSynch a query for this one bill that also requires it
                                // to be unsynced, so an already synced bill yields no rows.
                                Intent intentqp = new Intent(getApplicationContext(), WebUpSynch.class);
                                intentqp.putExtra("Query", "Select * from SALES_ret where _id=" + billID + " and (IS_SYNCHED=0 or IS_SYNCHED isnull) ");
                                intentqp.putExtra("Doc_Name", "SaleRet");
                                startActivity(intentqp);
                                break;

                        }
                        return SaleRetHome.super.onContextItemSelected(item);
                    }
                });
                popup.show();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        android.view.MenuInflater inflater = getMenuInflater();
        // Supplies the action bar menu that holds the bulk sync item handled below.
        inflater.inflate(R.menu.menu_prodmain, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle action bar item clicks here.
        int id = item.getItemId();
        if (id == R.id.action_synch) {
            Intent intent = new Intent(getApplicationContext(), WebUpSynch.class);
            // The bulk sync selects every return whose IS_SYNCHED is 0 or NULL, which are the rows
            // the list shows without the sync icon.
            intent.putExtra("Query", "Select * from SALES_RET where IS_SYNCHED=0 or IS_SYNCHED isnull ");
            intent.putExtra("Doc_Name", "SaleRet");
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs both after onCreate and whenever a form closes, so changes made in SalesReturn show
        // up on return.
        loadBills();
    }

    @Override
    protected void onDestroy() {
        // Passing null makes the adapter close its current cursor before the activity goes away.
        adapter.changeCursor(null);
        super.onDestroy();
    }
    // Custom adapter for SaleRetHome ListView
    // Binds sales return data to individual list items
    private class SaleRetAdapter extends CursorAdapter {
        SmartLinkHelper helper = new SmartLinkHelper();
        /**
         * Holds the default name colours taken from the first inflated row, so a recycled row can
         * be reset after it was painted red.
         */
        private ColorStateList nameColors;

        private SaleRetAdapter(Context context, Cursor cursor ) {
            super(context, cursor, 0);
        }
        // Inflate the view for a new list item from layout
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View row = LayoutInflater.from(context).inflate(R.layout.bill_list_sales, parent, false);
            // Captured only once, because every row comes from the same layout and so shares these
            // colours.
            if (nameColors == null) {
                nameColors = ((TextView) row.findViewById(R.id.AcName)).getTextColors();
            }
            return row;
        }
        // Bind bill data to an existing list item view
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            TextView billId = (TextView) view.findViewById(R.id.BillID);
            TextView acName = (TextView) view.findViewById(R.id.AcName);
            TextView billCust = (TextView) view.findViewById(R.id.BillCust);
            TextView billAmt = (TextView) view.findViewById(R.id.BillAmt);
            // The net AMOUNT is read as text and turned into a BigDecimal, so the formatter gets
            // the exact stored value.
            String billAmtInt = cursor.getString(cursor.getColumnIndexOrThrow("AMOUNT"));
            // BILL_DATE is stored as a yyyyMMdd number, which formatLongDate turns into display
            // text that is then joined with " #" and the bill number.
            Long billdatelong = cursor.getLong(cursor.getColumnIndexOrThrow("BILL_DATE"));
            String billnoDate = helper.formatLongDate(billdatelong) + " #" + cursor.getString(cursor.getColumnIndexOrThrow("BILL_NO"));
            billAmt.setText(helper.formatAmountPadded(new BigDecimal(billAmtInt),currencyName));
            String custname = "   " + cursor.getString(cursor.getColumnIndexOrThrow("CUST_NAME"));
            // Rows with a non-zero SALE_MODE are shown in red; other rows are reset to the saved
            // colours, because recycled views keep the colour from their last use.
            if (cursor.getInt(cursor.getColumnIndexOrThrow("SALE_MODE")) != 0) {
                acName.setTextColor(Color.RED);
            } else if (nameColors != null) {
                acName.setTextColor(nameColors);
            }
            acName.setText(billnoDate);
            billCust.setText(custname);
            // Hidden but still set, because the item click handler reads the bill id back from
            // this view.
            billId.setText(cursor.getString(cursor.getColumnIndexOrThrow("_id")));
            billId.setVisibility(View.GONE);
            Boolean syncStatus;
            // A NULL IS_SYNCHED reads as 0 through getInt, so it counts as unsynced, just as the
            // sync queries treat it.
            if ( cursor.getInt(cursor.getColumnIndexOrThrow("IS_SYNCHED")) > 0) {
                syncStatus = true;
            }else { syncStatus = false;}

            ImageView imgStatus = (ImageView) view.findViewById(R.id.imgStatus);
            if (syncStatus.booleanValue()) {
                imgStatus.setVisibility(View.VISIBLE);
            }else {
                // INVISIBLE rather than GONE keeps the icon's space, so synced and unsynced rows
                // line up the same.
                imgStatus.setVisibility(View.INVISIBLE);
            }
        }
    }
}
