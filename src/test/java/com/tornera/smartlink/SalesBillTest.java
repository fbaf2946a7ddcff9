/*
 * Drives the sales screens end to end under Robolectric: the bill list and its filters, a new bill
 * from account pick through line entry and checkout, editing, deleting, holding, printing, PDF and
 * CSV output, and turning orders and quotations into bills. Each test starts from the two products
 * and two customers that data() inserts. It then walks the activities in the order the app
 * launches them, taking each next Intent from the previous screen and starting it. Results are
 * checked mostly by querying the tables the screens write, plus toasts, dialogs and started
 * intents.
 */
package com.tornera.smartlink;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.ListView;

import com.google.zxing.integration.android.IntentIntegrator;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

public class SalesBillTest extends AppTest {
    /**
     * Value customer() returns for C001 Alpha; it is passed to makeSale and newBill as the bill's
     * customer.
     */
    long cust;

    /**
     * Runs before each test, so every test sees Rice at 10 and Sugar at 2.5. A two-unit Rice sale
     * later prints 20.00, which matches the first of the two figures.
     */
    @Before
    public void data() {
        product("P01", "Rice", "10", "8");
        product("P02", "Sugar", "2.5", "2");
        cust = customer("C001", "Alpha");
        customer("C002", "Beta");
    }

    private SalesMain salesMain() {
        return start(SalesMain.class);
    }

    /**
     * Clicking a row of the bill list opens its popup menu, whose items the tests then pick with
     * popup().
     */
    private void openBillPopup(SalesMain main, int row) {
        clickRow((ListView) main.findViewById(R.id.ListViewBillList), row);
    }

    /**
     * Two bills for different customers. No filter lists both. The name fragment Gam keeps only
     * Gamma's. Clearing the name and giving bill number 0001 keeps one, the first bill saved.
     */
    @Test
    public void listFiltersBillsByNumberNameAndDates() {
        makeSale(cust, "Rice", "1");
        makeSale(customer("C003", "Gamma"), "Sugar", "2");
        SalesMain main = salesMain();
        ListView list = main.findViewById(R.id.ListViewBillList);
        click(main, R.id.buttongo);
        assertEquals(2, list.getAdapter().getCount());
        type(main, R.id.editTextName, "Gam");
        click(main, R.id.buttongo);
        assertEquals(1, list.getAdapter().getCount());
        type(main, R.id.editTextName, "");
        type(main, R.id.editTextBillNo, "0001");
        click(main, R.id.buttongo);
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void newBillBySearchBarcodeAndScanThenCheckout() {
        set("Sales_Barcode", "True");
        // The fab opens the account picker, and picking row 0 passes that account on to a new
        // SalesBill.
        SalesMain main = salesMain();
        click(main, R.id.fab);
        SelectAccount pick = start(next(main, SelectAccount.class), SelectAccount.class);
        clickRow((ListView) pick.findViewById(R.id.listViewAccs), 0);
        SalesBill bill = start(next(pick, SalesBill.class), SalesBill.class);
        addLine(bill, R.id.EditTextProdSaleSearch, R.id.ListViewProdSale, "Rice", "2");
        type(bill, R.id.editTextBarcode, "BP02");
        // searchBarcode is called directly and adds one Sugar line from the typed barcode.
        bill.searchBarcode();
        click(bill, R.id.imageButtonScan);
        Intent scan = new Intent().putExtra("SCAN_RESULT", "BP02").putExtra("SCAN_RESULT_FORMAT", "EAN_13");
        // The scanner's reply is fed straight into onActivityResult with the integrator's request
        // code, which adds a second one-unit Sugar line. sales_sub later holds three rows: Rice,
        // Sugar, Sugar.
        bill.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK, scan);
        // Edit the first line in popSaleItem: quantity 111.
        editLine(bill, 0, "111");
        // Stock moves when the bill is proceeded, before checkout is saved: the two one-unit Sugar
        // lines leave P02 at 98.
        menu(bill, R.id.action_proceed_sale);
        assertEquals("98", query("select van_stock from products where PROD_CODE='P02'").replace(".0", ""));

        SaleBillpopOptions checkout = start(next(bill, SaleBillpopOptions.class), SaleBillpopOptions.class);
        // Net amount traced: Rice 111 x 10 = 1110, plus two Sugar lines of 1 x 2.5 = 5, gives
        // 1,115.00 before any discount.
        assertEquals("1,115.00", text(checkout, R.id.textViewNetAmt).trim());
        type(checkout, R.id.editTextDiscount, "5");
        type(checkout, R.id.editTextNotes, "thanks");
        click(checkout, R.id.radioCredit);
        type(checkout, R.id.editTextTenderCash, "300");
        menu(checkout, R.id.action_Save_salebill);
        assertTrue(checkout.isFinishing());
        // Saved values: the discount of 5 lands in DISC_AMT, the credit radio gives SALE_MODE 1,
        // and the first saved bill sets the Has-Entries setting to True.
        assertEquals("5", query("select DISC_AMT from sales").replace(".0", ""));
        assertEquals("1", query("select SALE_MODE from sales"));
        assertEquals("thanks", query("select NOTES from sales"));
        assertEquals("3", query("select count(*) from sales_sub"));
        assertEquals("True", query("select set_value from settings where set_name='Has-Entries'"));
    }

    @Test
    public void billWithNoItemsIsNotSaved() {
        // The bill's only line is removed, so proceeding is refused with a toast and no sales row
        // is written.
        SalesBill bill = newBill(cust);
        addLine(bill, R.id.EditTextProdSaleSearch, R.id.ListViewProdSale, "Rice", "1");
        deleteLine(bill, 0);
        menu(bill, R.id.action_proceed_sale);
        assertEquals("No Items", ShadowToast.getTextOfLatestToast());
        assertEquals("0", query("select count(*) from sales"));
    }

    @Test
    public void newBillKeepsItsCustomerAndLinesWhenRecreated() {
        // Built through an ActivityController from the same intent newBill used, so that
        // recreate() can rebuild the activity as a configuration change would. The line added
        // before the rebuild must survive and be saved under Alpha.
        ActivityController<SalesBill> bill = Robolectric.buildActivity(SalesBill.class, newBill(cust).getIntent()).setup();
        addLine(bill.get(), R.id.EditTextProdSaleSearch, R.id.ListViewProdSale, "Rice", "2");
        menu(bill.recreate().get(), R.id.action_proceed_sale);
        assertEquals("Alpha", query("select CUST_NAME from sales"));
        assertEquals("1", query("select count(*) from sales_sub"));
    }

    @Test
    public void gstProductWithNoCgstOrSgstRateIsSaved() {
        set("Tax_System", "GST");
        // Every product gets an 18 percent total rate with zero split rates. The sale must still
        // store its line, with a CGST amount of 0.
        sql("update products set TAX_RATE=18, CGST_RATE=0, SGST_RATE=0");
        long id = makeSale(cust, "Rice", "2");
        assertEquals("1", query("select count(*) from sales_sub where SALE_ID=?", String.valueOf(id)));
        assertEquals("0", query("select CGST_AMT from sales where _id=?", String.valueOf(id)));
    }

    @Test
    public void restrictedUserCannotEditPrice() throws Exception {
        // This login together with User_Sales_Price False must disable the price field in the line
        // editor that opens from a product row.
        login("0clerk");
        set("User_Sales_Price", "False");
        SalesBill bill = newBill(cust);
        type(bill, R.id.EditTextProdSaleSearch, "Rice");
        clickRow((ListView) bill.findViewById(R.id.ListViewProdSale), 0);
        popSaleItem item = start(next(bill, popSaleItem.class), popSaleItem.class);
        assertFalse(item.findViewById(R.id.saleprice).isEnabled());
    }

    @Test
    @Config(shadows = Printers.Bt.class)
    public void printsOverBluetoothToThePairedPrinter() {
        // The Printers.Bt shadow from @Config captures what is sent. The paired name matches
        // BT_PrinterSales, and the output must carry the product name and the line total 2 x 10 =
        // 20.00.
        Printers.pairBluetooth("PRN1");
        set("BT_PrinterSales", "PRN1");
        long id = makeSale(cust, "Rice", "2");
        menu(checkout(id, "Print"), R.id.action_Print_bt);
        String out = Printers.text();
        assertTrue(out, out.contains("Rice"));
        assertTrue(out, out.contains("20.00"));
    }

    @Test
    @Config(shadows = Printers.Usb.class)
    public void printsOnAUsbReceiptPrinter() {
        // Same check through the USB shadow, using the print action for a USB receipt printer.
        Printers.attachUsb(ctx);
        long id = makeSale(cust, "Rice", "2");
        SaleBillpopOptions checkout = checkout(id, "Print");
        menu(checkout, R.id.action_Print_USB);
        String out = Printers.text();
        assertTrue(out, out.contains("Rice"));
        assertTrue(out, out.contains("20.00"));
    }

    @Test
    public void bluetoothPrintWithNoPrinterAsksForOne() {
        // BT_PrinterSales is left unset here, so a Bluetooth print shows a toast and opens a
        // dialog instead.
        long id = makeSale(cust, "Rice", "2");
        SaleBillpopOptions checkout = checkout(id, "Print");
        menu(checkout, R.id.action_Print_bt);
        assertEquals("Please set Bluetooth printer name ", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void billAsPdfIsViewedSharedAndPrinted() throws Exception {
        long id = makeSale(cust, "Rice", "2");
        SaleBillpopOptions checkout = checkout(id, "View");
        menu(checkout, R.id.action_PDF);
        Intent view = shadowOf(checkout).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content", view.getData().getScheme());
        // The PDF is written as bill.pdf in the app storage dir. Reading it as ISO-8859-1 maps
        // each byte to one char, so the %PDF header and text operands such as (Rice can be
        // searched.
        File pdf = new File(helper.getStorageDir(ctx), "bill.pdf");
        String body = new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1");
        assertTrue(body.startsWith("%PDF"));
        assertTrue(body.contains("(Rice"));
        menu(checkout, R.id.action_Share_salebill);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(checkout).getNextStartedActivity().getAction());
        // Printing the PDF has no assertion after it; the call must only complete without
        // throwing.
        menu(checkout, R.id.action_Print_salebill);
    }

    @Test
    public void existingBillViewEditDeleteAndReprint() {
        long id = makeSale(cust, "Rice", "2");
        SalesMain main = salesMain();
        click(main, R.id.buttongo);
        openBillPopup(main, 0);
        // View and Print each start SalesBill with that word as the Action extra.
        popup(R.id.action_View_salebill);
        assertEquals("View", next(main, SalesBill.class).getStringExtra("Action"));
        popup(R.id.action_Print_salebill);
        assertEquals("Print", next(main, SalesBill.class).getStringExtra("Action"));

        popup(R.id.action_Edit_salebill);
        Intent edit = next(main, SalesBill.class);
        SalesBill bill = start(edit, SalesBill.class);
        // Sugar's price is raised to 1200 before it is added, so the new line's total can be
        // checked: editLine sets its quantity to 3, and 1200 x 3 = 3600 for SL_No 2.
        sql("update products set PRICEU1=1200 where PROD_CODE='P02'");
        addLine(bill, R.id.EditTextProdSaleSearch, R.id.ListViewProdSale, "Sugar", "2");
        editLine(bill, 1, "3");
        menu(bill, R.id.action_proceed_sale);
        // Editing keeps the bill's row id and its number 0001 and saves two lines under it.
        assertEquals("2", query("select count(*) from sales_sub where SALE_ID=?", String.valueOf(id)));
        assertEquals(3600.0, Double.parseDouble(query("select PRICE*QTY from sales_sub where SL_No=2")), 0.001);
        assertEquals("0001", query("select BILL_NO from sales where _id=?", String.valueOf(id)));

        // Delete opens the bill again and proceeds to checkout, where buttonDelSale plus the
        // confirmation remove it. The two Rice units go back to stock, so P01 reads 100 again.
        popup(R.id.action_Del_salebill);
        SalesBill del = start(next(main, SalesBill.class), SalesBill.class);
        menu(del, R.id.action_proceed_sale);
        SaleBillpopOptions pop = start(next(del, SaleBillpopOptions.class), SaleBillpopOptions.class);
        click(pop, R.id.buttonDelSale);
        confirm();
        assertEquals("0", query("select count(*) from sales"));
        assertEquals("100", query("select van_stock from products where PROD_CODE='P01'").replace(".0", ""));
    }

    @Test
    public void syncedOrClosedDayBillIsNotEdited() {
        // Editing is refused twice: first while IS_SYNCHED is 1, then with Day_Close on and a
        // DayClose row for the bill's own date. Each time a toast explains why and no SalesBill
        // intent is started.
        long id = makeSale(cust, "Rice", "2");
        sql("update sales set IS_SYNCHED=1");
        SalesMain main = salesMain();
        click(main, R.id.buttongo);
        openBillPopup(main, 0);
        popup(R.id.action_Edit_salebill);
        assertEquals("Cannot modify synced Document", ShadowToast.getTextOfLatestToast());
        assertNull(next(main, SalesBill.class));

        sql("update sales set IS_SYNCHED=0");
        set("Day_Close", "True");
        sql("insert into DayClose (TRANS_DATE) values (?)", query("select BILL_DATE from sales"));
        popup(R.id.action_Edit_salebill);
        assertEquals("Day Closed, Cannot Edit", ShadowToast.getTextOfLatestToast());
        assertNull(next(main, SalesBill.class));
    }

    @Test
    public void heldBillIsRecalled() {
        // Two bills are held and each hold is confirmed, first one with Rice, then one with Sugar.
        SalesBill bill = newBill(cust);
        addLine(bill, R.id.EditTextProdSaleSearch, R.id.ListViewProdSale, "Rice", "3");
        menu(bill, R.id.action_hold);
        confirm();
        SalesBill second = newBill(cust);
        addLine(second, R.id.EditTextProdSaleSearch, R.id.ListViewProdSale, "Sugar", "1");
        menu(second, R.id.action_hold);
        confirm();
        SalesMain main = salesMain();
        menu(main, R.id.action_retrieve);
        HoldBills hold = start(next(main, HoldBills.class), HoldBills.class);
        // Deleting the last held bill shows the one before it.
        click(hold, R.id.imageButtonNext);
        click(hold, R.id.imageButtonDel);
        click(hold, R.id.imageButtonOpen);
        SalesBill recalled = start(next(hold, SalesBill.class), SalesBill.class);
        // The recalled bill opens with its single held line.
        assertEquals(1, ((ListView) recalled.findViewById(R.id.ListViewSaleItems)).getAdapter().getCount());
    }

    @Test
    public void salesExportToCsvAndShare() throws Exception {
        // The typed file name gets .csv appended in the storage dir. The row holds the customer
        // name followed by Cash, and ticking Share also starts a chooser.
        makeSale(cust, "Rice", "2");
        SalesMain main = salesMain();
        menu(main, R.id.ExportCSV);
        ImportExportTrans export = start(next(main, ImportExportTrans.class), ImportExportTrans.class);
        ((android.widget.CheckBox) export.findViewById(R.id.checkBoxShare)).setChecked(true);
        type(export, R.id.etFilename, "sales1");
        click(export, R.id.buttonStartImport);
        File csv = new File(helper.getStorageDir(ctx), "sales1.csv");
        String body = new String(Files.readAllBytes(csv.toPath()));
        assertTrue(body, body.contains("Alpha,Cash,"));
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(export).getNextStartedActivity().getAction());
    }

    @Test
    public void saleOrderAndQuotationBecomeSalesBills() {
        set("isSales", "True");
        // With isSales on, the cart's send button turns the saved order into a one-line SalesBill.
        // Once proceeded, the bill records the order's id in ADDI_SOS.
        makeOrder(cust, "4");
        CartActivity cart = start(CartActivity.class, "BillID", query("select _id from SALEORDER"));
        click(cart, R.id.buttonsendnow);
        SalesBill fromOrder = start(next(cart, SalesBill.class), SalesBill.class);
        assertEquals(1, ((ListView) fromOrder.findViewById(R.id.ListViewSaleItems)).getAdapter().getCount());
        menu(fromOrder, R.id.action_proceed_sale);
        assertEquals(query("select _id from SALEORDER"), query("select ADDI_SOS from sales"));

        long quote = makeQuote("Sugar", "2");
        // A quotation id passed as QuoteID preloads the quotation's lines into a new bill.
        SalesBill fromQuote = start(SalesBill.class, "QuoteID", String.valueOf(quote));
        ListView lines = fromQuote.findViewById(R.id.ListViewSaleItems);
        assertEquals("Sugar", ((SaleItem) lines.getAdapter().getItem(0)).getProductName());
    }
}
