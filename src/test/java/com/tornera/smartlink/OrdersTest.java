/*
 * Drives the ordering screens end to end against the two products and two customers seeded in
 * data(). It covers catalogue listing and search, the salesman and customer order flows, the cart,
 * order PDFs and history, sale-order checkout, product editing and CSV import/export. Each test
 * launches a screen with start() and follows the intent it hands to the next screen with next().
 * It then checks the result in the SALEORDER, SALEORDER_SUB and products tables, or by counting
 * list rows.
 */
package com.tornera.smartlink;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.zxing.integration.android.IntentIntegrator;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

public class OrdersTest extends AppTest {
    /**
     * Row id of customer Alpha, used by tests that build an order for it directly.
     */
    long cust;
    /**
     * Today's date in the same yyyyMMdd form as the OFFER_DATE value below, so that P01 can be
     * stamped as added today.
     */
    String today = new SimpleDateFormat("yyyyMMdd").format(new Date());

    @Before
    public void data() {
        product("P01", "Rice", "10", "8");
        product("P02", "Sugar", "2.5", "2");
        // P02 gets an offer price of 2.25 that runs to 20991231, so it counts as a current offer
        // whenever the tests run.
        sql("update products set OFFER_PRICE=2.25, OFFER_DATE=20991231 where PROD_CODE='P02'");
        // Only P01 is stamped with today's date, which is why the NewOnly list shows one product.
        sql("update products set SERVER_ADD_TIME=? where PROD_CODE='P01'", today);
        cust = customer("C001", "Alpha");
        customer("C002", "Beta");
    }

    @Test
    public void catalogueListsNewItemsOffersAndSearch() {
        // With no ListOption both products are listed; NewOnly keeps P01 and Offers keeps P02, one
        // row each.
        assertEquals(2, rows(start(ProductMainActivity.class), R.id.listViewProducts));
        assertEquals(1, rows(start(ProductMainActivity.class, "ListOption", "NewOnly"), R.id.listViewProducts));
        ProductMainActivity offers = start(ProductMainActivity.class, "ListOption", "Offers");
        assertEquals(1, rows(offers, R.id.listViewProducts));
        ProductMainActivity all = start(ProductMainActivity.class);
        // Typing "Sug" filters the list down to Sugar alone.
        type(all, R.id.editTextSearch, "Sug");
        assertEquals(1, rows(all, R.id.listViewProducts));
        clickRow((ListView) all.findViewById(R.id.listViewProducts), 0);
        // The product popup receives the list price 2.5, not the offer price, and an empty oldqty
        // because no order is open.
        Intent open = next(all, popProductActivity.class);
        assertEquals("P02", open.getStringExtra("pcode"));
        assertEquals("2.5", open.getStringExtra("price"));
        assertEquals("", open.getStringExtra("oldqty"));
    }

    @Test
    public void salesmanNewOrderFromTheGrid() {
        set("client_type", "0");
        // With client_type 0, the grid's second item leads through account selection to the
        // catalogue, and the chosen account names the order.
        MainActivity main = start(MainActivity.class);
        GridView grid = main.findViewById(R.id.gridmenu);
        grid.performItemClick(null, 1, 1);
        SelectAccount pick = start(next(main, SelectAccount.class), SelectAccount.class);
        clickRow((ListView) pick.findViewById(R.id.listViewAccs), 0);
        ProductMainActivity catalogue = start(next(pick, ProductMainActivity.class), ProductMainActivity.class);
        // Two additions from the same catalogue create one SALEORDER header that carries two
        // SALEORDER_SUB lines.
        addToOrder(catalogue, 0, "3");
        addToOrder(catalogue, 1, "2");
        assertEquals("1", query("select count(*) from SALEORDER"));
        assertEquals("2", query("select count(*) from SALEORDER_SUB"));
        assertEquals("Alpha", query("select CUST_NAME from SALEORDER"));
    }

    @Test
    public void customerCartTotalsPricesOfAThousandAndMore() {
        // Rice is raised to 1250 so the total runs past a thousand: 2 x 1250 = 2500, plus 4 Sugar
        // at the offer price 2.25 = 9, gives 2509.
        sql("update products set PRICEU1=1250 where PROD_CODE='P01'");
        ProductMainActivity catalogue = start(ProductMainActivity.class);
        addToOrder(catalogue, 0, "2");
        addToOrder(catalogue, 1, "4");
        assertEquals(2509.0, Double.parseDouble(query("select AMOUNT from SALEORDER")), 0.001);
        assertEquals(2, rows(start(CartActivity.class, "BillID", query("select _id from SALEORDER")), R.id.ListViewSaleItems));
    }

    @Test
    public void productAlreadyInTheOrderChangesItsQuantity() {
        // Seeds an order for Alpha with a quantity of 3, then opens the catalogue against that
        // order and account.
        long order = makeOrder(cust, "3");
        ProductMainActivity catalogue = start(new Intent(ctx, ProductMainActivity.class).putExtra("BillID", (int) order).putExtra("AccID", (int) cust), ProductMainActivity.class);
        clickRow((ListView) catalogue.findViewById(R.id.listViewProducts), 0);
        Intent open = next(catalogue, popProductActivity.class);
        // The product already in the order is reported with its current quantity, so the popup
        // edits that line instead of adding another.
        assertEquals("3", open.getStringExtra("oldqty"));
        popProductActivity pop = start(open, popProductActivity.class);
        type(pop, R.id.etqty, "5");
        click(pop, R.id.buttoncart);
        // Saving 5 replaces the quantity in place, leaving one line that now holds 5; the ".0" is
        // stripped because the column reads back as a decimal.
        assertEquals("1", query("select count(*) from SALEORDER_SUB"));
        assertEquals("5", query("select QTY from SALEORDER_SUB").replace(".0", ""));
    }

    @Test
    public void productPhotoComesFromTheSyncServer() throws Exception {
        // The server has to be running before the popup opens, since tapping the photo fetches the
        // image from it.
        startServer();
        sql("update products set PROD_CODE='P01' where PROD_CODE='P01'");
        // The popup is opened directly with every extra the catalogue passes, and tapping the
        // photo must leave a decoded bitmap in the view.
        popProductActivity pop = start(new Intent(ctx, popProductActivity.class).putExtra("pID", "1").putExtra("pcode", "P01")
                .putExtra("pname", "Rice").putExtra("unit", "PCS").putExtra("price", "10").putExtra("outofstock", "0")
                .putExtra("dupemess", "").putExtra("oldqty", "").putExtra("offer_price", "0").putExtra("offer_date", "0"), popProductActivity.class);
        click(pop, R.id.imgphoto);
        assertTrue(((ImageView) pop.findViewById(R.id.imgphoto)).getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void cartChangesQuantityCustomerNotesAndDeletes() {
        long order = makeOrder(cust, "3");
        CartActivity cart = start(CartActivity.class, "BillID", String.valueOf(order));
        assertEquals(1, rows(cart, R.id.ListViewSaleItems));
        // Editing the first cart line to 7 is written straight to SALEORDER_SUB.
        editLine(cart, 0, "7");
        assertEquals("7", query("select QTY from SALEORDER_SUB").replace(".0", ""));

        // Changing the customer asks for confirmation first and then takes the second account,
        // Beta.
        click(cart, R.id.buttoncust);
        confirm();
        pickAccount(cart, 1);
        assertEquals("Beta", query("select CUST_NAME from SALEORDER"));

        click(cart, R.id.buttonAddItems);
        // Add Items returns to the catalogue with the same order id, so that new items join this
        // order.
        assertEquals(order, next(cart, ProductMainActivity.class).getIntExtra("BillID", 0));

        // Deletion is checked on a newly started cart for the same order, and after confirmation
        // it removes the header.
        CartActivity again = start(CartActivity.class, "BillID", String.valueOf(order));
        click(again, R.id.buttonDelItems);
        confirm();
        assertEquals("0", query("select count(*) from SALEORDER"));
    }

    @Test
    public void orderPdfIsViewedAndShared() throws Exception {
        long order = makeOrder(cust, "3");
        CartActivity cart = start(CartActivity.class, "BillID", String.valueOf(order));
        click(cart, R.id.buttonPDF);
        // The PDF button opens a viewer and Share opens a chooser; afterwards Order.pdf in the
        // storage directory must hold the item name.
        assertEquals(Intent.ACTION_VIEW, shadowOf(cart).getNextStartedActivity().getAction());
        click(cart, R.id.buttonShare);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(cart).getNextStartedActivity().getAction());
        // Reading as ISO-8859-1 maps each byte to one character, and PDF text strings sit inside
        // parentheses, so "(Rice" finds the item name drawn on the page.
        String pdf = new String(Files.readAllBytes(new File(helper.getStorageDir(ctx), "Order.pdf").toPath()), "ISO-8859-1");
        assertTrue(pdf.contains("(Rice"));
    }

    @Test
    public void orderHistoryListsAndFilters() {
        makeOrder(cust, "3");
        SaleOrderHome home = start(SaleOrderHome.class);
        // Go lists the one saved order; filtering by Zeta, a name no customer has, leaves no rows.
        click(home, R.id.buttongo);
        assertEquals(1, rows(home, R.id.ListViewBillList));
        type(home, R.id.editTextName, "Zeta");
        click(home, R.id.buttongo);
        assertEquals(0, rows(home, R.id.ListViewBillList));
    }

    @Test
    @Config(shadows = Printers.Usb.class)
    public void customerOrderCheckoutSavesPrintsAndDeletes() throws Exception {
        // The USB connection shadow set above records the receipt bytes that printOnUsb checks
        // further down.
        SaleOrder order = start(SaleOrder.class);
        assertTrue(order.findViewById(R.id.EditTextProdSaleSearch).isShown());
        addLine(order, R.id.EditTextProdSaleSearch, R.id.ListViewProdSale, "Rice", "4");
        addLine(order, R.id.EditTextProdSaleSearch, R.id.ListViewProdSale, "Sugar", "2");
        deleteLine(order, 1);
        assertEquals(1, rows(order, R.id.ListViewSaleItems));
        RoboMenu options = new RoboMenu(ctx);
        // The options menu is inflated into a RoboMenu to prove the proceed action exists before
        // it is triggered.
        order.onCreateOptionsMenu(options);
        assertNotNull(options.findItem(R.id.action_proceed_sale));
        menu(order, R.id.action_proceed_sale);
        SOPopOptions checkout = start(next(order, SOPopOptions.class), SOPopOptions.class);
        click(checkout, R.id.buttonCustomer);
        // Checkout takes the first account, Alpha, and saving writes the order under that name.
        pickAccount(checkout, 0);
        menu(checkout, R.id.action_Save_salebill);
        assertEquals("Alpha", query("select CUST_NAME from SALEORDER"));
        long id = Long.parseLong(query("select _id from SALEORDER"));
        // The saved order is reopened in Edit mode, and the added Sugar line must survive
        // recreate(), which rebuilds the activity as on a configuration change. The re-saved order
        // still has one header, now with two lines.
        ActivityController<SaleOrder> edit = Robolectric.buildActivity(SaleOrder.class, new Intent(ctx, SaleOrder.class).putExtra("BillID", String.valueOf(id)).putExtra("Action", "Edit")).setup();
        addLine(edit.get(), R.id.EditTextProdSaleSearch, R.id.ListViewProdSale, "Sugar", "2");
        edit.recreate();
        menu(edit.get(), R.id.action_proceed_sale);
        assertEquals("1", query("select count(*) from SALEORDER"));
        assertEquals("2", query("select count(*) from SALEORDER_sub where SALE_ID=?", String.valueOf(id)));

        // View mode of the checkout screen, keyed by SO_id as a long, drives PDF, share, USB print
        // and delete in turn.
        SOPopOptions view = start(new Intent(ctx, SOPopOptions.class).putExtra("SO_id", id).putExtra("Action", "View"), SOPopOptions.class);
        menu(view, R.id.action_PDF);
        assertEquals(Intent.ACTION_VIEW, shadowOf(view).getNextStartedActivity().getAction());
        menu(view, R.id.action_Share_salebill);
        printOnUsb(view, "Rice");
        click(view, R.id.buttonDelSale);
        confirm();
        assertEquals("0", query("select count(*) from SALEORDER"));
    }

    @Test
    public void productIsCreatedEditedAndADuplicateRefused() {
        ProductActivity form = start(ProductActivity.class);
        type(form, R.id.editname, "Salt");
        type(form, R.id.editPrice, "1.5");
        type(form, R.id.editCost, "1");
        type(form, R.id.editUOM, "PKT");
        type(form, R.id.editCat, "Grocery");
        click(form, R.id.imageButtonScan);
        // The scanner result is fed straight to onActivityResult with the integrator's request
        // code, as if the barcode app had returned 777.
        form.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "777"));
        click(form, R.id.buttonSaveProduct);
        // The name is stored upper-cased as SALT, and when no code is typed one of the form P plus
        // four digits is generated.
        assertEquals("777", query("select BARCODE from products where PROD_NAME='SALT'"));
        assertTrue(query("select PROD_CODE from products where PROD_NAME='SALT'").matches("P\\d{4}"));

        String id = query("select ID from products where PROD_NAME='SALT'");
        // Opening the form with pID edits that row instead of adding a new one.
        ProductActivity edit = start(ProductActivity.class, "pID", id);
        type(edit, R.id.editPrice, "1.75");
        click(edit, R.id.buttonSaveProduct);
        assertEquals(1.75, Double.parseDouble(query("select PRICEU1 from products where ID=?", id)), 0.001);

        ProductActivity dup = start(ProductActivity.class);
        // A new product that reuses code P01 is refused. With the code cleared, the name Salt,
        // already stored as SALT, is refused too, so both counts stay at 1.
        type(dup, R.id.editcode, "P01");
        type(dup, R.id.editname, "Other");
        type(dup, R.id.editPrice, "1");
        type(dup, R.id.editUOM, "PKT");
        type(dup, R.id.editCat, "Grocery");
        click(dup, R.id.buttonSaveProduct);
        assertEquals("1", query("select count(*) from products where PROD_CODE='P01'"));
        type(dup, R.id.editcode, "");
        type(dup, R.id.editname, "Salt");
        click(dup, R.id.buttonSaveProduct);
        assertEquals("1", query("select count(*) from products where PROD_NAME='SALT'"));
    }

    @Test
    public void priceCheckBySearchAndScan() {
        PriceCheck check = start(PriceCheck.class);
        type(check, R.id.EditTextProdSaleSearch, "Ric");
        clickRow((ListView) check.findViewById(R.id.ListViewProdSale), 0);
        assertEquals("Rice", text(check, R.id.textViewPname));
        click(check, R.id.imageButtonScan);
        // A scan result is delivered the same way and must switch the shown product to Sugar.
        check.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "BP02"));
        idle();
        assertEquals("Sugar", text(check, R.id.textViewPname));
    }

    @Test
    public void pickersHandBackProductAndAccount() {
        SelectProduct products = start(SelectProduct.class);
        type(products, R.id.editTextSearch, "Sug");
        clickRow((ListView) products.findViewById(R.id.listViewprod), 0);
        // Picking a row finishes the picker with the product name in its result intent, and the
        // floating button opens the product form.
        assertEquals("Sugar", shadowOf(products).getResultIntent().getStringExtra("ProdName"));
        click(products, R.id.fab);
        assertNotNull(next(products, ProductActivity.class));

        // Opened with AcType CUS and filtered by "Bet", the account picker returns Beta as
        // AccName.
        SelectAccount accounts = start(SelectAccount.class, "AcType", "CUS");
        type(accounts, R.id.editTextSearch, "Bet");
        clickRow((ListView) accounts.findViewById(R.id.listViewAccs), 0);
        assertEquals("Beta", shadowOf(accounts).getResultIntent().getStringExtra("AccName"));
    }

    @Test
    public void productsAndCustomersImportAndExportAsCsv() throws Exception {
        File dir = helper.getStorageDir(ctx);
        FileWriter w = new FileWriter(new File(dir, "prods.csv"));
        // The header line names the columns, and the file name is typed below without its .csv
        // extension.
        w.write("CODE,BARCODE,NAME,COST,PRICE,UNIT,STOCK,CATEGORY,PID\nP09,909,Tea,3,4,PKT,10,Drinks,0\n");
        w.close();
        ImportExportProd imp = start(ImportExportProd.class, "Action", "Import-Prod");
        type(imp, R.id.etFilename, "prods");
        click(imp, R.id.buttonStartImport);
        assertEquals("Tea", query("select PROD_NAME from products where PROD_CODE='P09'"));

        w = new FileWriter(new File(dir, "custs.csv"));
        // Customer rows carry the opening balance and its Dr/Cr side alongside the contact fields.
        w.write("CODE,NAME,OPBAL,DRCR,ADDRESS,AREA,PHONE,EMAIL\nC009,Delta,0,Dr,9 Road,West,999,d@x.example\n");
        w.close();
        ImportExportProd impc = start(ImportExportProd.class, "Action", "Import-Cust");
        type(impc, R.id.etFilename, "custs");
        click(impc, R.id.buttonStartImport);
        assertEquals("Delta", query("select ACC_NAME from Accounts where ACC_NAME='Delta'"));

        ImportExportProd exp = start(ImportExportProd.class, "Action", "Export-Prod");
        // Export uses the same start button and writes exactly one file whose name starts with
        // Products-Exp, which must include the imported Tea.
        click(exp, R.id.buttonStartImport);
        File[] out = dir.listFiles((d, n) -> n.startsWith("Products-Exp"));
        assertEquals(1, out.length);
        assertTrue(new String(Files.readAllBytes(out[0].toPath())).contains("Tea"));
    }
}
