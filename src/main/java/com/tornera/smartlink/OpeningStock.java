/*
 * Records an opening-stock entry: a header row in Opening_Stock with bin, dept, store and date,
 * and item rows in Opening_Stock_sub. onCreate reads the launching extras to choose between a
 * blank new entry and loading an existing one, then wires up the search, barcode, date and
 * edit/save controls. A product picked from the search list, the quantity popup or a barcode scan
 * becomes a CartItem in cartItems, and each addition calls saveEntry. saveEntry inserts the header
 * on the first save, writes the cart out as item rows, and then loadItems refreshes the item list
 * from the database. The fields changed, saved, action and recordId are shared by all these
 * handlers and decide which path each one takes.
 */
package com.tornera.smartlink;

import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * State is kept in fields because dialogs, list listeners and activity results read and change it
 * between separate callbacks.
 */
public class OpeningStock extends AppCompatActivity {
    private ListView productSearchList;
    private ListView saleItemsList;
    EditText dateInput, searchInput, binInput, barcodeInput, qtyInput, deptInput,storeInput;
    /**
     * Filled by the two list click handlers from the hidden TextViews of the tapped row, just
     * before the quantity popup is launched.
     */
    private String selectedProdId, selectedProdName, selectedProdCost, selectedProdPrice, selectedProdUnit, selectedTaxRate;
    ImageButton scanButton, editSaveButton;
    TextView totalBillView;
    /**
     * When this initializer runs the cursor field is still null, so the adapter starts empty;
     * onCreate replaces it in any case.
     */
    ProductSearchAdapter productAdapter = new ProductSearchAdapter(this, this.cursor);
    SaleItemAdapter saleItemAdapter;
    SmartLinkHelper helper;
    ArrayList<CartItem> cartItems;
    SmartLinkDatabaseHelper dbHelper;
    /**
     * cursor holds either the header row read in loadEntry or the current search results.
     * itemsCursor backs saleItemAdapter and is closed in loadItems before it is replaced.
     */
    Cursor cursor, itemsCursor;
    /**
     * changed means there are cart items or header edits not yet written. saved turns true once
     * the header is inserted in this session. editing is true while the edit/save button has the
     * header fields unlocked.
     */
    Boolean changed = false, saved = false, editing=false;
    /**
     * recordId is the header _id kept as a string, null for a new entry until its first save.
     * action comes from the launching intent and is compared against New, Edit, View, Del and
     * Print. transDate holds the date as yyyyMMdd digits.
     */
    String recordId = null, action = "New", transDate,transDateCopy;
    /**
     * Written as the header's AMOUNT when the header is first inserted.
     */
    BigDecimal totalAmount = BigDecimal.ZERO;
    /**
     * Plays a short pip on a successful scan and a high tone on an unknown barcode; it is released
     * in onDestroy.
     */
    ToneGenerator beeper = new ToneGenerator(android.media.AudioManager.STREAM_MUSIC, 90);
    /**
     * Highest SL_No used so far for this entry. loadItems sets it from the database and saveEntry
     * raises it by one before each item insert.
     */
    int slCounter = 0;
    Boolean isRestricted = true;
    /**
     * Passed to formatAmountGrouped when SaleItemAdapter shows each row's price.
     */
    String currencyName = "";


    /**
     * Deletes the header row first and then every item row whose TRANS_ID matches recordId. The
     * result is always true; a failure shows up only as the error toast.
     */
    private Boolean deleteEntry() {
        // recordId must be non-null here, otherwise toString throws before anything is deleted.
        String saleId = recordId.toString();
        SQLiteDatabase db2 = dbHelper.getReadableDatabase();
        try {
            // The CAST lets the string id match the integer _id and TRANS_ID columns.
            db2.execSQL("Delete from Opening_Stock where _id=CAST(? AS INTEGER)", new Object[]{saleId});
            db2.execSQL("Delete from  Opening_Stock_sub where TRANS_ID=CAST(? AS INTEGER)", new Object[]{saleId});
            Toast.makeText(this, "Entry Deleted", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(this, "Error in Deleting " + e.toString(), Toast.LENGTH_LONG).show();
        }
        db2.close();
        return true;
    }

    /**
     * Clears the cart, reads the header identified by recordId into the inputs, locks the header
     * fields and then shows its items. Returns false when recordId is empty or no row matches;
     * recordId must be non-null, because isEmpty is called on it directly.
     */
    private Boolean loadEntry() {
        resetCart();
        if (recordId.isEmpty()) {
            return false;
        }
        SQLiteDatabase db2 = dbHelper.getWritableDatabase();
        cursor = db2.rawQuery("select * from Opening_Stock" + " where _id=CAST(? AS INTEGER);", new String[]{recordId});
        if (!cursor.moveToFirst()) {
            cursor.close();
            db2.close();
            return false;
        }
        new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
        cursor.getString(cursor.getColumnIndex("TRANS_NO"));

        binInput.setText(cursor.getString(cursor.getColumnIndex("BIN")));
        deptInput.setText(cursor.getString(cursor.getColumnIndex("DEPT")));
        storeInput.setText(cursor.getString(cursor.getColumnIndex("STORE")));
        // TRANS_DATE is read as a long for the display text, and its raw string is kept in
        // transDate so later saves and header updates write it back unchanged.
        dateInput.setText(helper.formatLongDate(Long.valueOf(cursor.getLong(cursor.getColumnIndex("TRANS_DATE")))));
        transDate = cursor.getString(cursor.getColumnIndex("TRANS_DATE"));
        cursor.close();

        // A freshly loaded entry has nothing unsaved, so onBackPressed will not ask for
        // confirmation.
        changed = false;
        if (db2.isOpen()) {
            db2.close();
        }
        // Header fields stay read-only until the edit/save button switches to editing mode.
        binInput.setEnabled(false);
        deptInput.setEnabled(false);
        storeInput.setEnabled(false);
        loadItems();

        return true;
    }

    /**
     * Joins the item rows with products to get name, barcode, price and code, ordered by SL_No
     * descending so the newest row is first. That first row also sets slCounter. Example: if the
     * stored SL_No values are 1, 2 and 5, the first row has 5, and the next two saved items get 6
     * and 7.
     */
    private void loadItems() {
        SQLiteDatabase db2 = dbHelper.getWritableDatabase();
        String query = "select os.* ,pr.PROD_NAME,pr.BARCODE,pr.PRICEU1,pr.PROD_CODE from Opening_Stock_sub os " +
                " inner join products pr " +
                " on os.prod_id = pr.ID " + " where TRANS_ID=CAST(? AS INTEGER) order by SL_No Desc;";
        // Closes the previous result set before the field is pointed at a new query.
        if (itemsCursor != null) {
            itemsCursor.close();
        }
        itemsCursor = db2.rawQuery(query, new String[]{recordId});
        if (itemsCursor != null) {
            // An entry with no items leaves slCounter unchanged, so numbering continues from its
            // current value.
            if (itemsCursor.moveToFirst()) {
                slCounter = itemsCursor.getInt(itemsCursor.getColumnIndex("SL_No"));
            }
        }
        // A new adapter is built for every reload instead of swapping the cursor into the old one.
        saleItemAdapter = new SaleItemAdapter(this, itemsCursor);
        saleItemAdapter.notifyDataSetChanged();
        saleItemsList.setVisibility(View.VISIBLE);
        saleItemsList.setAdapter(saleItemAdapter);
        saleItemsList.bringToFront();
        db2.close();
    }

    private void resetCart() {
        cartItems.clear();
        changed = false;
    }

    /**
     * Writes the entry and returns the header id, or 0 when validation fails or an insert throws.
     * Validation runs only for a new entry that has not been saved yet, and it checks bin and
     * store. A validation failure also empties cartItems, so the item that triggered the save is
     * dropped rather than kept for later.
     */
    public Long saveEntry() {
        Long lastID = Long.parseLong("0");
        binInput.setError(null);
        deptInput.setError(null);
        if (!(saved)) {
            if (action.equals("New")) {
                // A true result from checkRegistration opens the Register screen and stops the
                // save before anything is written.
                if(helper.checkRegistration(dbHelper,getApplicationContext())){
                    startActivity(new Intent(this.getApplicationContext(), Register.class));
                    return lastID;
                }
                if (binInput.getText().length() == 0) {
                    binInput.setError("Bin No is Required");
                    cartItems.clear();
                    return lastID;
                }
                if (storeInput.getText().length() == 0) {
                    storeInput.setError("Store is Required");
                    cartItems.clear();
                    return lastID;
                }
            }
        }
        // transDate must hold digits only, otherwise parseLong throws here; the line refreshes the
        // date text from the stored value.
        dateInput.setText(helper.formatLongDate(Long.valueOf(Long.parseLong(transDate))));
        ContentValues cv = new ContentValues();
        SQLiteDatabase db2 = dbHelper.getWritableDatabase();
        Long transId = Long.valueOf(0);
        // The header is inserted only once. After that saved is true, and later calls use the
        // existing recordId in the else branch.
        if (action.equals("New") && !saved) {
            // TRANS_NO comes from the helper's serial counter under the key OPStock_No.
            cv.put("TRANS_NO", Long.valueOf(helper.nextSerialNo("OPStock_No", Boolean.valueOf(true), dbHelper)).toString());
            cv.put("TRANS_DATE", transDate);
            cv.put("Dept", deptInput.getText().toString());
            cv.put("BIN", binInput.getText().toString());
            cv.put("Store", storeInput.getText().toString());
            cv.put("AMOUNT", totalAmount.toString());
            cv.put("CREATE_ON", helper.formatDateTime(new Date()));
            try {
                transId = Long.valueOf(db2.insert("Opening_Stock", null, cv));
                // From here on recordId points at the new header, so later saves and loadItems use
                // it.
                recordId = transId.toString();
            } catch (SQLiteException e) {
                Toast.makeText(this, "Error In Save" + e.getMessage(), Toast.LENGTH_LONG).show();
                if (db2.isOpen()) db2.close();
                return Long.parseLong("0");
            }

            // Once the header exists, its fields are locked and the edit button is shown so they
            // can be changed only through the edit/save flow.
            binInput.setEnabled(false);
            deptInput.setEnabled(false);
            dateInput.setEnabled(false);
            storeInput.setEnabled(false);
            saved = true;
            editSaveButton.setVisibility(View.VISIBLE);
        } else {
            // For an entry that is already saved or being edited, recordId must parse as a long.
            transId = Long.parseLong(recordId);
        }
        // Each cart item becomes one row, with slCounter raised before each insert. Example: with
        // slCounter 3 and two items in the cart, the rows get SL_No 4 and 5.
        if (changed) {
            // One minute-precision timestamp, such as yyyyMMddHHmm digits, is shared by every row
            // in this batch.
            SimpleDateFormat sdfDate = new SimpleDateFormat("yyyyMMddHHmm");
            String now = sdfDate.format(new Date());
            for ( int i=0;i<cartItems.size();i++){
                slCounter++;
                ContentValues cvItem = new ContentValues();
                cvItem.put("trans_id", transId);
                cvItem.put("prod_id", cartItems.get(i).getProdId());
                cvItem.put("SL_No", Integer.valueOf(this.slCounter));
                cvItem.put("UOM", cartItems.get(i).getUom());
                cvItem.put("COST", cartItems.get(i).getCost().toString());
                cvItem.put("QTY", cartItems.get(i).getQty().toString());
                cvItem.put("TAX_RATE", cartItems.get(i).getTaxRate().toString());
                cvItem.put("PACK_QTY", "1");
                cvItem.put("ADD_TIME", now);
                // The header's dept, bin and store text is copied onto each item row; the
                // edit/save handler later updates both tables together.
                cvItem.put("Dept_name", deptInput.getText().toString());
                cvItem.put("BIN_name", binInput.getText().toString());
                cvItem.put("Store_name", storeInput.getText().toString());
                try {
                    db2.insert("Opening_Stock_SUB", null, cvItem);
                } catch (SQLiteException e) {
                    Toast.makeText(this, "Error In Save products" + e.getMessage(), Toast.LENGTH_LONG).show();
                    // No transaction wraps the loop, so rows inserted before a failing one stay in
                    // the table while the method returns 0.
                    if (db2.isOpen()) db2.close();
                    return Long.parseLong("0");
                }

            }

        }
        // Clearing the cart and resetting changed keeps the same items from being inserted again
        // on the next call.
        cartItems.clear();
        if (db2.isOpen()) {
            db2.close();
        }
        changed = false;
        // The list is reloaded from the database so it shows the rows just written with their
        // SL_No and _id.
        loadItems();
        return transId;
    }

    /**
     * Looks up the barcode field with an exact match on products. A match becomes a CartItem and
     * is saved at once. When there is no match, a dialog lets the user ignore the barcode or
     * create a placeholder product for it. A new entry that is not yet saved must have bin and
     * dept filled in before any lookup is done.
     */
    public void addByBarcode() {
        Cursor cursor1;
        int prodID;
        String pname, pCode, uom;
        BigDecimal Qty,cost, price, avgCost, taxRate;
        if (!(saved)) {
            if (action.equals("New")) {
                if (binInput.getText().length() == 0) {
                    binInput.setError("Bin No is Required");
                    cartItems.clear();
                    return;
                }
                if (deptInput.getText().length() == 0) {
                    deptInput.setError("Dept. is Required");
                    cartItems.clear();
                    return;
                }

            }
        }
        SQLiteDatabase db2 = this.dbHelper.getReadableDatabase();
        String inputBarcode = barcodeInput.getText().toString();
        String str2 = " barcode  = ?;";
        try {
            cursor1 = db2.rawQuery("select id as _id, prod_code,prod_name,cost,UOM,PRICEU1,Tax_rate,barcode from products " + " where " + str2 + ";",
                    new String[]{inputBarcode});
            if (!cursor1.moveToFirst()) {
                /* check for NON - barcode item entry */
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                // The dialog appears only when no product row has this barcode.
                alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
                alertDialog.setTitle("Barcode Invalid");
                alertDialog.setMessage("Barcode not found : " + inputBarcode);
                // Ignoring only clears the barcode field; nothing is written.
                alertDialog.setNegativeButton("Ignore Item", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        barcodeInput.setText("");
                    }
                });
                // Creates a products row that uses the scanned text as both barcode and name, with
                // zero cost, price and stock. It then adds that product to the cart and saves.
                alertDialog.setPositiveButton("Add to List", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Long donLongID;
                        SQLiteDatabase db2 = dbHelper.getWritableDatabase();
                        ContentValues values = new ContentValues();
                        values.put("barcode", barcodeInput.getText().toString());
                        values.put("prod_name", barcodeInput.getText().toString());
                        values.put("cost", "0");
                        values.put("prod_code", " ");
                        values.put("stock", "0");
                        values.put("PRICEU1", "0");
                        values.put("UOM", " ");
                        donLongID = Long.valueOf(db2.insert("products", null, values));
                        db2.close();
                        // insert returns -1 on failure, so the item is added only when a real row
                        // id came back.
                        if (donLongID > 0) {
                            // parseInt is used on the long id and would throw if the id ever went
                            // beyond the int range.
                            int prodID = Integer.parseInt(donLongID.toString());
                            String qtyStr = qtyInput.getText().toString();
                            // An empty quantity or exactly "0" becomes 1. Example: "" gives 1 and
                            // "3" stays 3, while "0.0" is passed on unchanged because only the
                            // literal "0" is tested.
                            if (qtyStr.isEmpty() || qtyStr.equals("0")) {
                                qtyStr = "1";
                            }
                            BigDecimal qty = helper.toBigDecimal(qtyStr);
                            // Arguments follow the same order as the found-product case below:
                            // empty code, barcode text as the name, zero cost, price and tax,
                            // quantity, and an empty unit.
                            CartItem cartItem = new CartItem(slCounter, prodID, "",
                                    barcodeInput.getText().toString(), BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, qty, BigDecimal.ZERO, "");
                            cartItems.add(cartItem);
                            changed = true;
                            barcodeInput.setText("");
                            beeper.startTone(ToneGenerator.TONE_CDMA_PIP, 90);
                            qtyInput.setText("1");
                            // This runs later, inside the dialog callback, after the outer method
                            // has already closed its own database handle.
                            saveEntry();
                        }

                    }
                });
                alertDialog.show();
                // The high tone marks an unknown barcode, in contrast with the pip used on
                // success.
                beeper.startTone(ToneGenerator.TONE_CDMA_HIGH_SS, 90);
            } else {
                prodID = cursor1.getInt(cursor1.getColumnIndex("_id"));
                pCode = cursor1.getString(cursor1.getColumnIndex("PROD_CODE"));
                pname = cursor1.getString(cursor1.getColumnIndex("PROD_NAME"));
                uom = cursor1.getString(cursor1.getColumnIndex("UOM"));
                // Cost and average cost are both taken from the COST column.
                cost = helper.toBigDecimal(cursor1.getString(cursor1.getColumnIndex("COST")));
                price = helper.toBigDecimal(cursor1.getString(cursor1.getColumnIndex("PRICEU1")));
                avgCost = helper.toBigDecimal(cursor1.getString(cursor1.getColumnIndex("COST")));
                String qty1 = qtyInput.getText().toString();
                if (qty1.isEmpty() || qty1.equals("0")) {
                    qty1 = "1";
                }
                Qty = helper.toBigDecimal(qty1);
                taxRate = helper.toBigDecimal(cursor1.getString(cursor1.getColumnIndex("TAX_RATE")));
                CartItem cartItem = new CartItem(this.slCounter, prodID, pCode, pname, avgCost, cost, price, Qty, taxRate, uom);
                this.cartItems.add(cartItem);
                this.changed = true;
                barcodeInput.setText("");
                beeper.startTone(ToneGenerator.TONE_CDMA_PIP, 90);
                // The quantity goes back to 1 so the next scan defaults to a single unit.
                qtyInput.setText("1");
                // Saving straight away writes the scanned item to Opening_Stock_sub and refreshes
                // the list before the next scan.
                saveEntry();
            }
            cursor1.close();
        } catch (Exception e2) {
            if (db2.isOpen()) {
                db2.close();
            }
            Toast.makeText(this, "Error In Search" + e2.getMessage(), Toast.LENGTH_LONG).show();
            return;
        }
        if (db2.isOpen()) {
            db2.close();
        }
    }

    /**
     * Runs on every change to the search text. An empty search hides the result list, and any
     * other text shows products whose code or name contains it. A new entry that is not yet saved
     * must have bin and dept filled in first, or the search is refused.
     */
    public void searchProducts() {
        String searchStr;
        if (!(saved)) {
            if (action.equals("New")) {
                if (binInput.getText().length() == 0) {
                    binInput.setError("Bin No is Required");
                    this.cartItems.clear();
                    return;
                }
                if (deptInput.getText().length() == 0) {
                    deptInput.setError("Dept. is Required");
                    this.cartItems.clear();
                    return;
                }

            }
        }
        SQLiteDatabase db2 = dbHelper.getReadableDatabase();
        searchStr = this.searchInput.getText().toString();
        String str1 = "prod_code like ? or prod_name like ?";
        // Wraps the text for a substring match. Example: "ab" becomes "%ab%" and matches codes or
        // names such as "tab" or "abc".
        String likeArg = "%" + searchStr + "%";

        try {
            if (searchStr.isEmpty()) {
                // The always-false where clause returns an empty cursor with the same columns, so
                // the adapter still gets a valid result set.
                cursor = db2.rawQuery("select id as _id, prod_code,prod_name,cost,UOM,PRICEU1,Tax_rate,barcode from products "
                                + " where 1=2 ",
                        null);
                productSearchList.setVisibility(View.INVISIBLE);
                saleItemsList.bringToFront();
            } else {
                if (searchStr.length() > 0) {
                    cursor = db2.rawQuery("select id as _id, prod_code,prod_name,cost,UOM,PRICEU1,Tax_rate,barcode from products "
                                    + " where "+str1+ " order by prod_name",
                            new String[]{likeArg, likeArg});

                    productSearchList.setVisibility(View.VISIBLE);
                    productSearchList.bringToFront();
                }
            }
            // The "no items" toast waits until more than two characters are typed, so short
            // partial inputs stay quiet.
            if (cursor.getCount() == 0 && searchStr.length() > 2) {
                Toast.makeText(this, "No items found", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Toast.makeText(this, "Error In Search" + e.getMessage(), Toast.LENGTH_LONG).show();
            return;
        }
        db2.close();
        // changeCursor also closes the previous search cursor held by the adapter.
        productAdapter.changeCursor(cursor);
        this.productSearchList.setAdapter(this.productAdapter);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            // Either result closes the search list and brings the item list back to the front.
            productSearchList.setVisibility(View.INVISIBLE);
            saleItemsList.setVisibility(View.VISIBLE);
            saleItemsList.bringToFront();
            if (resultCode == RESULT_OK) {
                searchInput.setText("");
                // changed is set before branching, so saveEntry called below writes the new cart
                // item.
                changed = true;
                String ipos = data.getStringExtra("prodID");
                final String ridd = data.getStringExtra("rid");
                // The popup signals a delete request through a prodID containing DEL, and the row
                // to delete is identified by the rid extra.
                if (ipos.contains("DEL")) {
                    try {
                        AlertDialog.Builder adb = new AlertDialog.Builder(this);
                        adb.setIcon(android.R.drawable.ic_dialog_alert);
                        adb.setTitle("Delete Entry ?");
                        adb.setMessage(data.getStringExtra("pname") + "  : " + data.getStringExtra("qty") + " " + data.getStringExtra("unit"));
                        adb.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                SQLiteDatabase db2 = dbHelper.getWritableDatabase();
                                // Deletes only the single item row, then reloads the list; the
                                // header is left in place.
                                db2.execSQL("delete from opening_stock_sub  where _id=CAST(? AS INTEGER)", new Object[]{ridd});
                                db2.close();
                                loadItems();
                            }
                        });
                        adb.setNegativeButton("No", null);
                        adb.show();
                    } catch (Exception e) {
                    }
                } else {
                    // prodID must parse as an integer in this branch, or the result handling
                    // throws.
                    Integer pID = Integer.parseInt(data.getStringExtra("prodID"));
                    String pCode = data.getStringExtra("pcode");
                    String pname = data.getStringExtra("pname");
                    String uom  = data.getStringExtra("unit");
                    BigDecimal cost = helper.toBigDecimal(data.getStringExtra("cost"));
                    BigDecimal price = helper.toBigDecimal(data.getStringExtra("price"));
                    BigDecimal Qty = helper.toBigDecimal(data.getStringExtra("qty"));
                    BigDecimal avgCost = helper.toBigDecimal(data.getStringExtra("cost"));
                    BigDecimal taxRate = helper.toBigDecimal(data.getStringExtra("tax_rate"));

                    // An ipos of -1 comes from the search-list click and means a new item. A real
                    // position comes from the item-list click and means an existing row's quantity
                    // is being changed.
                    int position = data.getIntExtra("ipos",-1);
                    SQLiteDatabase db2= dbHelper.getWritableDatabase();
                    if (position <0  ){
                        // The picked product is added to the cart and saveEntry inserts it as the
                        // next numbered row.
                        CartItem cartItem = new CartItem(slCounter, pID, pCode, pname,avgCost, cost, price, Qty,taxRate, uom);
                        cartItems.add(cartItem);
                        saveEntry();
                    }else {
                        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyyMMddHHmm");
                        Date dt = new Date();
                        String now = sdfDate.format(dt);
                        // The quantity and timestamp are joined into the SQL text, while the row
                        // id is bound. The popup's qty must therefore form a valid numeric
                        // literal.
                        db2.execSQL("update opening_stock_sub set QTY=" + Qty.toString() +
                                ",edit_time=" +now + " where _id=CAST(? AS INTEGER)",
                                new Object[]{data.getStringExtra("rid")});
                        loadItems();
                    }
                    db2.close();
                }

            }
        }else {
            // handle result of barcode
            IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);

            // A scanned code is placed in the barcode field and goes through the same path as
            // typed entry.
            if (result != null && result.getContents() != null) {
                final String message = result.getContents();
                result.getFormatName();
                barcodeInput.setText(message);
                addByBarcode();
                barcodeInput.requestFocus();
            } else {
                Toast.makeText(getApplicationContext(), "No scan data received!", Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * An empty item list, or a View or Print screen, closes at once. Otherwise the user is asked
     * to confirm only when changed shows pending edits.
     */
    public void onBackPressed() {
        if (saleItemsList.getCount() == 0) {
            finish();
            return;
        }
        if (action.contains("View") || action.contains("Print")) {
            finish();
        } else {
            if (changed) {
                AlertDialog.Builder adb = new AlertDialog.Builder(this);
                adb.setIcon(android.R.drawable.ic_dialog_alert);
                adb.setTitle("Entry saved, Exit now ?");
                adb.setMessage("Close this screen ?");
                adb.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                adb.setNegativeButton("No", null);
                adb.show();
            } else {
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Frees the native tone resource before the activity goes away.
        beeper.release();
        super.onDestroy();
    }

    /**
     * Builds the UI, opens the database and wires all listeners, then decides from the intent
     * extras whether this is a new entry or an existing one to load, view or delete.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replaces the adapter built by the field initializer; its cursor is still null until the
        // first search.
        this.productAdapter = new ProductSearchAdapter(this, this.cursor);
        setContentView(R.layout.activity_opening_stock);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        helper = new SmartLinkHelper();
        // The database helper opens the database whose name getFinYearDbName returns for this
        // context.
        dbHelper = new SmartLinkDatabaseHelper(this, helper.getFinYearDbName(this));
        // isRestricted is true when the helper's getLoginDay returns 0.
        isRestricted = (helper.getLoginDay(this) == 0);
        // Reads the currency name setting, or creates it with an empty default, for formatting
        // item prices.
        currencyName = dbHelper.getOrCreateSetting("currency_name",
                "", "Currency  short Name", "String",502,  0);
        dateInput = (EditText) findViewById(R.id.editTextDate);
        searchInput = (EditText) findViewById(R.id.EditTextProdSaleSearch);
        productSearchList = (ListView) findViewById(R.id.ListViewProdSale);
        binInput = (EditText) findViewById(R.id.editTextBin);
        deptInput = (EditText) findViewById(R.id.editTextDept);
        storeInput = (EditText) findViewById(R.id.editTextStore);
        barcodeInput = (EditText) findViewById(R.id.editTextBarcode);
        qtyInput = (EditText) findViewById(R.id.editTextQty);
        productSearchList.setVisibility(View.INVISIBLE);
        saleItemsList = (ListView) findViewById(R.id.ListViewSaleItems);
        totalBillView = (TextView) findViewById(R.id.tvTotalBill);
        cartItems = new ArrayList();
        // The item list starts empty because itemsCursor is null until loadItems runs.
        saleItemAdapter = new SaleItemAdapter(this, this.itemsCursor);
        saleItemsList.setAdapter(saleItemAdapter);
        scanButton = (ImageButton) findViewById(R.id.imageButtonScan);
        editSaveButton = (ImageButton) findViewById(R.id.imageButtoneditsave);
        // Searching on each keystroke keeps the result list in step with the text.
        searchInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable arg0) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                searchProducts();
            }
        });
        // The barcode field, quantity field and scan button are hidden when this setting is
        // "False"; the setting is created with that default if it is missing.
        String settingValue = dbHelper.getOrCreateSetting("Sales_Barcode",
                "False", "Barcode System","Boolean",  113,0);
        if (settingValue.equals("False")) {
            barcodeInput.setVisibility(View.INVISIBLE);
            qtyInput.setVisibility(View.INVISIBLE);
            scanButton.setVisibility(View.INVISIBLE);
        }
        scanButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Starts the zxing scanner; its result comes back to onActivityResult under a
                // request code other than 1.
                new IntentIntegrator(OpeningStock.this).initiateScan();
            }
        });

        // Toggles editing of the header. The first tap unlocks bin, dept, store and date and
        // blocks adding items. The second tap checks bin and store, then writes them to the header
        // and to every item row.
        editSaveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                binInput.setError(null);
                storeInput.setError(null);
                if (editing) {

                    if (binInput.getText().toString().isEmpty()) {
                        binInput.setError("Bin is required");
                        return;
                    }
                    if (storeInput.getText().toString().isEmpty()) {
                        storeInput.setError("Store is required");
                        return;
                    }
                    // Leaving edit mode re-enables search and barcode entry, which were blocked
                    // while the header fields were unlocked.
                    editing = false;
                    searchInput.setEnabled(true);
                    barcodeInput.setEnabled(true);
                    SQLiteDatabase db2 = dbHelper.getWritableDatabase();
                    // transDate is concatenated into the SQL and must be digits only, while the
                    // text fields and the id are bound.
                    db2.execSQL("update opening_stock set bin=?, dept=?, store=?" +
                            ",TRANS_DATE=" + transDate + " where _id=CAST(? AS INTEGER);",
                            new Object[]{binInput.getText().toString(), deptInput.getText().toString(),
                                    storeInput.getText().toString(), recordId});
                    // Item rows hold their own copies of bin, dept and store, so these are updated
                    // as well to match the header.
                    db2.execSQL("update opening_stock_sub set bin_name=?, dept_name=?, store_name=?" +
                            " where trans_id=CAST(? AS INTEGER);",
                            new Object[]{binInput.getText().toString(), deptInput.getText().toString(),
                                    storeInput.getText().toString(), recordId});
                    binInput.setEnabled(false);
                    deptInput.setEnabled(false);
                    dateInput.setEnabled(false);
                    storeInput.setEnabled(false);
                    editSaveButton.setImageResource(R.drawable.ic_action_edit);

                } else {
                    editing = true;
                    editSaveButton.setImageResource(R.drawable.ic_action_savetick);
                    binInput.setEnabled(true);
                    deptInput.setEnabled(true);
                    storeInput.setEnabled(true);
                    dateInput.setEnabled(true);
                    // Adding items is blocked while the header is being edited, so new rows cannot
                    // pick up half-edited values.
                    searchInput.setEnabled(false);
                    barcodeInput.setEnabled(false);
                    return;
                }

            }
        });
        barcodeInput.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acts only on ACTION_DOWN with KEYCODE_ENTER (0 and 66), so a scanner or keyboard
                // Enter adds the item once.
                if (event.getAction() != 0 || keyCode != 66) {
                    return false;
                }
                addByBarcode();
                searchInput.requestFocus();
                return true;
            }
        });

        // TYPE_NULL keeps the soft keyboard away, so the date can be changed only through the
        // picker.
        dateInput.setInputType(InputType.TYPE_NULL);
        dateInput.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Calendar cal = Calendar.getInstance();
                // Calendar fields 1, 2 and 5 are YEAR, zero-based MONTH and DAY_OF_MONTH, used to
                // open the picker on today.
                int year = cal.get(1);
                int month = cal.get(2);
                int day = cal.get(5);
                DatePickerDialog dpd = new DatePickerDialog(OpeningStock.this, new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        // Builds transDate as yyyyMMdd and the display text as dd-MM-yyyy.
                        // Example: dayOfMonth 7 with zero-based month 2 gives the parts "07" and
                        // "03".
                        DecimalFormat integerFormat = new DecimalFormat("00");
                        String soy = integerFormat.format((long) dayOfMonth);
                        String mo = integerFormat.format((long) (month + 1));
                        String yro = new DecimalFormat("0000").format((long) year);
                        transDate = yro + mo + soy;
                        changed = true;
                        dateInput.setText(soy + "-" + mo + "-" + yro);
                    }
                }, year, month, day);
                dpd.setTitle("Select date");
                dpd.show();
            }
        });
        Bundle extras = getIntent().getExtras();
        // When the activity is restored from saved state this whole block is skipped, so the field
        // defaults remain, such as action "New" and recordId null.
        if (savedInstanceState == null) {
            if (extras == null) {
                // With no extras this is a new entry dated today, and the edit button stays hidden
                // until the first save.
                recordId = null;
                action = "New";
                saved = false;
                SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
                transDate = format.format(new Date());
                format = new SimpleDateFormat("dd-MM-yyyy");
                dateInput.setText(format.format(new Date()));
                editSaveButton.setVisibility(View.INVISIBLE);
                transDateCopy = transDate;
            } else {
                // Existing entries arrive with BillID and Action extras, and loadEntry fills the
                // screen from the database.
                this.recordId = extras.getString("BillID");
                this.action = extras.getString("Action");
                this.dateInput.setEnabled(false);
                loadEntry();
                searchInput.requestFocus();
            }
            if (action.equals("Edit") || action.equals("New")) {
                if (action.equals("Edit")) {
                    editSaveButton.setVisibility(View.VISIBLE);
                }
            } else if (action.equals("Del")) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
                alertDialog.setTitle("Delete Entry ?");
                alertDialog.setMessage("Are you sure to Delete this Entry ?");
                alertDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        deleteEntry();
                        finish();
                    }
                });
                alertDialog.setNegativeButton("No", null);
                alertDialog.show();
            } else {
                // Any other action, such as View or Print, leaves the screen read-only for date,
                // search and barcode.
                dateInput.setEnabled(false);
                searchInput.setEnabled(false);
                barcodeInput.setEnabled(false);
            }
        }
        if (action.equals("View")) {
            editSaveButton.setVisibility(View.INVISIBLE);
        }

        // In New or Edit mode, tapping a search result opens the quantity popup with ipos -1, so
        // its result goes down the new-item path.
        productSearchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> arg0, View view, int arg2,
                                    long arg3) {

                if (action.contains("New") || action.contains("Edit")) {
                    selectedProdId = ((TextView) view.findViewById(R.id.sprod_id)).getText().toString();
                    selectedProdName = ((TextView) view.findViewById(R.id.sprod_name)).getText().toString();
                    selectedProdCost = ((TextView) view.findViewById(R.id.sprod_cost)).getText().toString();
                    selectedProdPrice = ((TextView) view.findViewById(R.id.sprod_price)).getText().toString();
                    selectedProdUnit = ((TextView) view.findViewById(R.id.sprod_unit)).getText().toString();
                    selectedTaxRate = ((TextView) view.findViewById(R.id.tax_rate)).getText().toString();
                    Intent intent = new Intent(getApplicationContext(), popitemQtyCost.class);
                    intent.putExtra("ipos", -1);
                    intent.putExtra("pID", selectedProdId);
                    intent.putExtra("pname", selectedProdName);
                    intent.putExtra("punit", selectedProdUnit);
                    intent.putExtra("pcost", selectedProdCost);
                    intent.putExtra("prate", ((TextView) view.findViewById(R.id.sprod_prate)).getText().toString());
                    intent.putExtra("PRICEU1", selectedProdPrice);
                    intent.putExtra("tax_rate", selectedTaxRate);
                    startActivityForResult(intent, 1);
                }
            }
        });

        // Tapping an existing item passes its row id and list position, so the popup result
        // updates that row's quantity instead of adding one.
        saleItemsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
                if (action.contains("New") || action.contains("Edit")) {
                    final String rid = ((TextView) view.findViewById(R.id.textViewid)).getText().toString();
                    selectedProdName = ((TextView) view.findViewById(R.id.sprod_name)).getText().toString();
                    selectedProdId = ((TextView) view.findViewById(R.id.sprod_id)).getText().toString();
                    selectedProdCost ="0";
                    selectedProdPrice = ((TextView) view.findViewById(R.id.sprod_price)).getText().toString();
                    selectedProdUnit = ((TextView) view.findViewById(R.id.textViewUnit)).getText().toString();
                    selectedTaxRate = "0";
                    String qty = ((TextView) view.findViewById(R.id.textViewQty)).getText().toString();
                    Intent intent = new Intent(getApplicationContext(), popitemQtyCost.class);
                    intent.putExtra("rid",rid);
                    intent.putExtra("pID", selectedProdId);
                    intent.putExtra("pname", selectedProdName);
                    intent.putExtra("punit", selectedProdUnit);
                    intent.putExtra("prate", "0");
                    intent.putExtra("pcost", selectedProdCost);
                    intent.putExtra("PRICEU1", selectedProdPrice);
                    intent.putExtra("tax_rate", selectedTaxRate);
                    intent.putExtra("qty",qty);
                    intent.putExtra("ipos", position);
                    startActivityForResult(intent, 1);

                }
            }
        });
    }

    /**
     * Reuses the sales bill menu, with the hold action removed.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_sales_bill, menu);
        menu.removeItem(R.id.action_hold);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // Proceed saves the entry and closes the screen only when saveEntry returns an id above 0.
        if( item.getItemId() == R.id.action_proceed_sale ){
            if(!action.equals("New")){
                Long.parseLong(recordId);
            }
            if (saveEntry()> 0) {
                finish();
            }
        }
		return super.onOptionsItemSelected(item);
    }

    /**
     * Binds product search rows. The visible name and description sit next to hidden fields (id,
     * cost, price, unit and tax) that the item click handler reads back to fill the popup intent.
     */
    private class ProductSearchAdapter extends CursorAdapter {
        public ProductSearchAdapter(Context context, Cursor cursor) {
            super(context, cursor, 0);
        }

        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return LayoutInflater.from(context).inflate(R.layout.searchproduct, parent, false);
        }

        public void bindView(View view, Context context, Cursor cursor) {
            TextView tvProdName = (TextView) view.findViewById(R.id.sprod_name);
            TextView tvPorDescription = (TextView) view.findViewById(R.id.spDescription);
            TextView tvPorID = (TextView) view.findViewById(R.id.sprod_id);
            TextView tvPorCost = (TextView) view.findViewById(R.id.sprod_cost);
            TextView tvPorPrice = (TextView) view.findViewById(R.id.sprod_price);
            TextView tvPorPrate = (TextView) view.findViewById(R.id.sprod_prate);
            TextView tvPorUnit = (TextView) view.findViewById(R.id.sprod_unit);
            TextView tvTax = (TextView) view.findViewById(R.id.tax_rate);
            String pName = cursor.getString(cursor.getColumnIndexOrThrow("PROD_NAME"));
            String pCode = cursor.getString(cursor.getColumnIndexOrThrow("PROD_CODE"));
            String pCostu1 = cursor.getString(cursor.getColumnIndexOrThrow("PRICEU1"));
            String pUom = cursor.getString(cursor.getColumnIndexOrThrow("UOM"));
            String sDescrip = "Code:" + pCode + "     Price :" + pCostu1 + " / " + pUom;
            tvProdName.setText(pName);
            tvPorDescription.setText(sDescrip);
            tvPorID.setText(cursor.getString(cursor.getColumnIndexOrThrow("_id")));
            tvPorCost.setText(cursor.getString(cursor.getColumnIndexOrThrow("COST")));
            tvPorPrice.setText(cursor.getString(cursor.getColumnIndexOrThrow("PRICEU1")));
            tvPorUnit.setText(cursor.getString(cursor.getColumnIndexOrThrow("UOM")));
            String rate = cursor.getString(cursor.getColumnIndexOrThrow("TAX_RATE"));
            // A null or empty tax rate is shown as "0", so the popup always receives a number
            // string.
            if (rate == null || rate.isEmpty()) {
                rate = "0";
            }
            tvTax.setText(rate);
            tvPorID.setVisibility(View.GONE);
            tvPorCost.setVisibility(View.GONE);
            tvPorUnit.setVisibility(View.GONE);
            tvPorPrice.setVisibility(View.GONE);
            tvPorPrate.setVisibility(View.GONE);
            tvTax.setVisibility(View.GONE);
        }
    }
    /**
     * Binds saved item rows from loadItems. Each row shows name, barcode and code, serial number,
     * quantity, unit and the formatted price, and keeps the row id and product id hidden for the
     * click handler.
     */
    public class SaleItemAdapter extends CursorAdapter {
        public SaleItemAdapter(Context context, Cursor cursor) {
            super(context, cursor, 0);
        }

        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return LayoutInflater.from(context).inflate(R.layout.stockitemlist, parent, false);
        }

        public void bindView(View view, Context context, Cursor cursor) {
            TextView tvProdName = (TextView) view.findViewById(R.id.sprod_name);
            TextView tvPorDescription = (TextView) view.findViewById(R.id.spDescription);
            TextView tvPorID = (TextView) view.findViewById(R.id.sprod_id);
            TextView tvPorPrice = (TextView) view.findViewById(R.id.sprod_price);
            TextView tvPorSL = (TextView) view.findViewById(R.id.textviewSL);
            TextView tvRID = (TextView) view.findViewById(R.id.textViewid);
            TextView tvQty = (TextView) view.findViewById(R.id.textViewQty);
            TextView tvUnitSale = (TextView) view.findViewById(R.id.textViewUnit);
            String pName = cursor.getString(cursor.getColumnIndexOrThrow("PROD_NAME"));
            String pCode = cursor.getString(cursor.getColumnIndexOrThrow("BARCODE"));
            String pCostu1 = cursor.getString(cursor.getColumnIndexOrThrow("PROD_CODE"));
            // The description reads barcode, then " / ", then product code.
            String sDescrip = pCode + " / " + pCostu1;
            tvProdName.setText(pName);
            tvPorDescription.setText(sDescrip);
            tvPorSL.setText(cursor.getString(cursor.getColumnIndexOrThrow("SL_No")));
            tvRID.setText(cursor.getString(cursor.getColumnIndexOrThrow("_id")));
            tvPorID.setText(cursor.getString(cursor.getColumnIndexOrThrow("PROD_ID")));
            tvQty.setText(cursor.getString(cursor.getColumnIndexOrThrow("QTY")));
            tvUnitSale.setText(cursor.getString(cursor.getColumnIndexOrThrow("UOM")));
            // PRICEU1 is shown formatted as an amount grouped with the currency name read in
            // onCreate.
            String pCostStr =helper.formatAmountGrouped(
                    helper.toBigDecimal(cursor.getString(cursor.getColumnIndexOrThrow("PRICEU1"))),
                    currencyName);
            tvPorPrice.setText(pCostStr);
            // The row id and product id are hidden but stay readable by the item click handler.
            tvRID.setVisibility(View.GONE);
            tvPorID.setVisibility(View.GONE);
        }
    }
}
