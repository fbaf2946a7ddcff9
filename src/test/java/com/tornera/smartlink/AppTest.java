package com.tornera.smartlink;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.os.Environment;
import android.content.Context;
import android.content.Intent;
import android.content.ContentValues;
import android.database.Cursor;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;
import androidx.core.content.FileProvider;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import syncstub.SyncServer;

/** Shared set-up: a logged-in user, settings, the sync stand-in, AsyncTasks run in line. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected final Context ctx = RuntimeEnvironment.getApplication();
    protected final SmartLinkHelper helper = new SmartLinkHelper();
    protected SyncServer server;

    @Before
    public void runTasksInLine() throws IOException {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf((Application) ctx).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        helper.getStorageDir(ctx).mkdirs();
        // FileProvider keeps its roots from the first test's folders; each test has new ones.
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        login("1admin");
    }

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    protected void login(String digitAndUser) throws IOException {
        FileOutputStream out = new FileOutputStream(new File(ctx.getFilesDir(), "loginInfo.log"));
        out.write(helper.encrypt(digitAndUser).getBytes());
        out.close();
    }

    protected SmartLinkDatabaseHelper db() {
        return new SmartLinkDatabaseHelper(ctx, helper.getFinYearDbName(ctx));
    }

    protected void set(String name, String value) {
        SmartLinkDatabaseHelper db = db();
        db.getOrCreateSetting(name, value, name, "String", 500, 0);
        db.updateSetting(name, value);
    }

    /** The first column of the first row, as text, or null. */
    protected String query(String sql, String... args) {
        Cursor c = db().getReadableDatabase().rawQuery(sql, args);
        String v = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return v;
    }

    protected void sql(String sql, Object... args) {
        db().getWritableDatabase().execSQL(sql, args);
    }

    /** Starts the sync stand-in with the test company (comp_id 7, salesman S1) and points the app at it. */
    protected SyncServer startServer() throws IOException {
        server = new SyncServer(0, new File("src/test/resources/sync/company.tsv"));
        set("web_url", "http://127.0.0.1:" + server.port());
        set("use_https", "False");
        set("web_co_id", "7");
        set("client_codew", "S1");
        return server;
    }

    protected <T extends Activity> T start(Class<T> cls, String... extras) {
        Intent i = new Intent(ctx, cls);
        for (int k = 0; k < extras.length; k += 2) i.putExtra(extras[k], extras[k + 1]);
        return start(i, cls);
    }

    protected <T extends Activity> T start(Intent i, Class<T> cls) {
        T a = Robolectric.buildActivity(cls, i).setup().get();
        ShadowLooper.idleMainLooper();
        return a;
    }

    protected void idle() {
        ShadowLooper.idleMainLooper();
    }

    protected void menu(Activity a, int itemId) {
        a.onOptionsItemSelected(new RoboMenuItem(itemId));
        idle();
    }

    /** The next activity the given one started, skipping any of other classes (null: any). */
    protected Intent next(Activity a, Class<?> cls) {
        for (Intent i = shadowOf(a).getNextStartedActivity(); i != null; i = shadowOf(a).getNextStartedActivity()) {
            if (cls == null || (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName()))) return i;
        }
        return null;
    }

    /** Taps the salesman home grid's item of this label; what it started, of the given class. */
    protected Intent fromGrid(String label, Class<?> cls) {
        set("client_type", "0");
        MainActivity main = start(MainActivity.class);
        int at = java.util.Arrays.asList(main.menuLabels).indexOf(label);
        ((android.widget.GridView) main.findViewById(R.id.gridmenu)).performItemClick(null, at, at);
        return next(main, cls);
    }

    /** How many rows the list shows (0 before it has an adapter). */
    protected int rows(Activity a, int listId) {
        ListView list = a.findViewById(listId);
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }

    /** Picks an item of the popup menu shown last. */
    protected void popup(int itemId) {
        PopupMenu p = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(p).getOnMenuItemClickListener().onMenuItemClick(p.getMenu().findItem(itemId));
        idle();
    }

    protected void clickRow(ListView list, int position) {
        ListAdapter adapter = list.getAdapter();
        list.performItemClick(adapter.getView(position, null, list), position, adapter.getItemId(position));
        idle();
    }

    protected void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
        idle();
    }

    protected void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    protected String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Hands the result an activity set back to the activity that started it for a result. */
    protected void answer(Activity caller, Intent request, Activity called) {
        shadowOf(caller).receiveResult(request, shadowOf(called).getResultCode(), shadowOf(called).getResultIntent());
        idle();
    }

    /** Presses the positive button of the dialog shown last. */
    protected void confirm() {
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        idle();
    }

    /** Opens a saved bill in SalesBill with the given action and proceeds to its checkout screen. */
    protected SaleBillpopOptions checkout(long billId, String action) {
        SalesBill bill = start(SalesBill.class, "BillID", String.valueOf(billId), "Action", action);
        menu(bill, R.id.action_proceed_sale);
        return start(next(bill, SaleBillpopOptions.class), SaleBillpopOptions.class);
    }

    /** Prints the open document through its print menu, then on an attached USB printer, which must print the expected text. */
    protected void printOnUsb(Activity view, String expected) {
        menu(view, R.id.action_Print_salebill);
        Printers.attachUsb(ctx);
        menu(view, R.id.action_Print_USB);
        assertTrue(Printers.text(), Printers.text().contains(expected));
    }

    /** Picks the row of the account list that SelectAccount shows and hands it back to the caller. */
    protected void pickAccount(Activity caller, int row) {
        Intent pick = next(caller, SelectAccount.class);
        SelectAccount accounts = start(pick, SelectAccount.class);
        clickRow((ListView) accounts.findViewById(R.id.listViewAccs), row);
        answer(caller, pick, accounts);
    }

    /** Makes a quotation through Quotations and QuotePopOptions; returns its id. */
    protected long makeQuote(String search, String qty) {
        Quotations quote = start(Quotations.class);
        addLine(quote, R.id.EditTextProdSaleSearch, R.id.ListViewProdSale, search, qty);
        menu(quote, R.id.action_proceed_sale);
        QuotePopOptions options = start(next(quote, QuotePopOptions.class), QuotePopOptions.class);
        click(options, R.id.buttonCustomer);
        pickAccount(options, 0);
        menu(options, R.id.action_Save_salebill);
        return Long.parseLong(query("select max(_id) from Quotation"));
    }

    /** Makes a cash sales return through SalesReturn and SaleRetPop; returns its id. */
    protected long makeReturn(String search, String qty) {
        return makeReturn(search, qty, R.id.radioCash);
    }

    protected long makeReturn(String search, String qty, int payModeId) {
        SalesReturn ret = start(SalesReturn.class);
        addLine(ret, R.id.EditTextProdSaleSearch, R.id.ListViewProdSale, search, qty);
        menu(ret, R.id.action_proceed_sale);
        SaleRetPop options = start(next(ret, SaleRetPop.class), SaleRetPop.class);
        click(options, R.id.buttonCustomer);
        pickAccount(options, 0);
        click(options, payModeId);
        menu(options, R.id.action_Save_salebill);
        return Long.parseLong(query("select max(_id) from SALES_RET"));
    }

    /** Opens the catalogue row in popProductActivity, adds the quantity and hands the result back. */
    protected void addToOrder(ProductMainActivity catalogue, int row, String qty) {
        clickRow((ListView) catalogue.findViewById(R.id.listViewProducts), row);
        Intent open = next(catalogue, popProductActivity.class);
        popProductActivity pop = start(open, popProductActivity.class);
        type(pop, R.id.etqty, qty);
        click(pop, R.id.buttoncart);
        answer(catalogue, open, pop);
    }

    /** A salesman's order of the first catalogue product for the customer; returns its id. */
    protected long makeOrder(long customerId, String qty) {
        set("client_type", "0");
        Intent i = new Intent(ctx, ProductMainActivity.class).putExtra("AccID", (int) customerId);
        addToOrder(start(i, ProductMainActivity.class), 0, qty);
        return Long.parseLong(query("select max(_id) from SALEORDER"));
    }

    /** Makes a receipt through RecNpay for the customer on the given row, paying its first bill in full; returns its id. */
    protected long makeReceipt(int customerRow) {
        RecNpay rec = start(RecNpay.class, "VType", "REC", "Action", "New");
        click(rec, R.id.buttonParty);
        pickAccount(rec, customerRow);
        click(rec, R.id.btnInvoice);
        clickRow((ListView) rec.findViewById(R.id.ListViewBillList), 0);
        confirm();
        menu(rec, R.id.action_Save_salebill);
        return Long.parseLong(query("select max(_id) from Receipt_Payment"));
    }

    protected void select(Activity a, int spinnerId, int position) {
        Spinner spinner = a.findViewById(spinnerId);
        spinner.setSelection(position);
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, position, position);
        idle();
    }

    protected long product(String code, String name, String price, String cost) {
        ContentValues v = new ContentValues();
        v.put("PROD_CODE", code);
        v.put("PROD_NAME", name);
        v.put("UOM", "PCS");
        v.put("PRICEU1", price);
        v.put("COST", cost);
        v.put("TAX_RATE", 0);
        v.put("VAN_STOCK", 100);
        v.put("STOCK", 100);
        v.put("BARCODE", "B" + code);
        return db().getWritableDatabase().insert("products", null, v);
    }

    protected long customer(String code, String name) {
        ContentValues v = new ContentValues();
        v.put("ACC_CODE", code);
        v.put("ACC_NAME", name);
        v.put("ACC_TYPE", "CUS");
        v.put("GROUP_ID", 16);
        v.put("PHONE", "555");
        v.put("AREA", "North");
        v.put("OP_BALANCE", 0);
        return db().getWritableDatabase().insert("Accounts", null, v);
    }

    /** Picks the product found by a search in a bill-like screen and sets its quantity in popSaleItem. */
    protected void addLine(Activity doc, int searchId, int listId, String search, String qty) {
        addLine(doc, searchId, listId, search, qty, popSaleItem.class);
    }

    /** The same through the given line popup (popSaleItem, or popitemQtyCost for stock). */
    protected void addLine(Activity doc, int searchId, int listId, String search, String qty, Class<? extends Activity> popup) {
        type(doc, searchId, search);
        clickRow((ListView) doc.findViewById(listId), 0);
        Intent pop = next(doc, popup);
        Activity item = start(pop, popup);
        type(item, R.id.sqty, qty);
        click(item, R.id.buttonOK);
        answer(doc, pop, item);
    }

    /** Opens the line on the given row of a bill-like screen in popSaleItem; a quantity saves it, null deletes it. */
    protected void editLine(Activity doc, int row, String qty) {
        clickRow((ListView) doc.findViewById(R.id.ListViewSaleItems), row);
        Intent edit = next(doc, popSaleItem.class);
        popSaleItem item = start(edit, popSaleItem.class);
        if (qty != null) type(item, R.id.sqty, qty);
        click(item, qty == null ? R.id.buttonDelitem : R.id.buttonOK);
        answer(doc, edit, item);
    }

    protected void deleteLine(Activity doc, int row) {
        editLine(doc, row, null);
    }

    protected SalesBill newBill(long customerId) {
        Intent i = new Intent(ctx, SalesBill.class);
        i.putExtra("From", "selcust");
        i.putExtra("AccID", (int) customerId);
        i.putExtra("AccName", query("select ACC_NAME from Accounts where _id=?", String.valueOf(customerId)));
        i.putExtra("Area", "North");
        i.putExtra("Phone", "555");
        return start(i, SalesBill.class);
    }

    /** Makes a cash sale through SalesBill and SaleBillpopOptions, as a user does; returns its id. */
    protected long makeSale(long customerId, String search, String qty) {
        return makeSale(customerId, search, qty, R.id.radioCash);
    }

    protected long makeSale(long customerId, String search, String qty, int payModeId) {
        SalesBill bill = newBill(customerId);
        addLine(bill, R.id.EditTextProdSaleSearch, R.id.ListViewProdSale, search, qty);
        menu(bill, R.id.action_proceed_sale);
        SaleBillpopOptions checkout = start(next(bill, SaleBillpopOptions.class), SaleBillpopOptions.class);
        click(checkout, payModeId);
        menu(checkout, R.id.action_Save_salebill);
        return Long.parseLong(query("select max(_id) from sales"));
    }
}
