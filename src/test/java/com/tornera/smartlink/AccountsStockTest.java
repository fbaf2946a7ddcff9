package com.tornera.smartlink;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import com.google.zxing.integration.android.IntentIntegrator;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class AccountsStockTest extends AppTest {
    long cust;

    @Before
    public void data() {
        product("P01", "Rice", "10", "8");
        product("P02", "Sugar", "2.5", "2");
        cust = customer("C001", "Alpha");
        sql("update Accounts set MOBILE='911' where _id=?", cust);
        customer("C002", "Beta");
        set("isSales", "True");
    }

    @Test
    public void customersAreListedSearchedAndCalled() {
        AccountsMain list = start(AccountsMain.class, "AcType", "CUS");
        assertEquals(2, rows(list, R.id.listViewAccs));
        type(list, R.id.editTextSearch, "Bet");
        assertEquals(1, rows(list, R.id.listViewAccs));
        type(list, R.id.editTextSearch, "");
        clickRow((ListView) list.findViewById(R.id.listViewAccs), 0);
        AccountMaster view = start(next(list, AccountMaster.class), AccountMaster.class);
        assertEquals("Alpha", text(view, R.id.editTextName));
        shadowOf(ctx.getApplicationContext() instanceof android.app.Application ? (android.app.Application) ctx : null)
                .grantPermissions(android.Manifest.permission.CALL_PHONE);
        click(view, R.id.buttonCall1);
        Intent call = shadowOf(view).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:911", call.getData().toString());
    }

    @Test
    public void accountIsEditedCreatedWithANewCodeAndDeleted() {
        AccountMaster edit = start(AccountMaster.class, "AcType", "CUS", "Action", "View", "AcID", String.valueOf(cust));
        assertTrue(edit.findViewById(R.id.buttonEdit).isShown());
        click(edit, R.id.buttonEdit);
        type(edit, R.id.editTextOpbal, "150");
        click(edit, R.id.buttonSaveAc);
        assertEquals("150", query("select OP_BALANCE from Accounts where _id=?", String.valueOf(cust)).replace(".0", ""));

        // Ids below 1100 are the built-in accounts, which can't be deleted.
        AccountMaster builtIn = start(AccountMaster.class, "AcType", "CUS", "Action", "Del", "AcID", String.valueOf(cust));
        click(builtIn, R.id.buttonSaveAc);
        confirm();
        assertEquals("Built in Account,Request rejected", ShadowToast.getTextOfLatestToast());
        sql("update sqlite_sequence set seq=1199 where name='Accounts'");
        AccountMaster add = start(AccountMaster.class, "AcType", "CUS", "Action", "New");
        assertTrue(add.findViewById(R.id.buttonSaveAc).isShown());
        type(add, R.id.editTextName, "Gamma");
        type(add, R.id.editTextArea, "East");
        type(add, R.id.editTextOpbal, "0");
        select(add, R.id.spinnerbaltype, 0);
        click(add, R.id.buttonSaveAc);
        assertEquals("C0001", query("select ACC_CODE from Accounts where ACC_NAME='Gamma'"));

        String id = query("select _id from Accounts where ACC_NAME='Gamma'");
        AccountMaster del = start(AccountMaster.class, "AcType", "CUS", "Action", "Del", "AcID", id);
        click(del, R.id.buttonSaveAc);
        confirm();
        assertNull(query("select _id from Accounts where ACC_NAME='Gamma'"));
    }

    @Test
    public void receiptPaysABillAndIsListed() {
        long bill = makeSale(cust, "Rice", "3", R.id.radioCredit);
        set("Has-Entries", "False");
        ReceiptHome home = start(ReceiptHome.class);
        click(home, R.id.fab);
        RecNpay rec = start(next(home, RecNpay.class), RecNpay.class);
        click(rec, R.id.buttonParty);
        pickAccount(rec, 0);
        assertEquals("555 North", text(rec, R.id.TextViewPhone) + " " + text(rec, R.id.TextViewArea));
        long id = makeReceipt(0);
        assertEquals("True", query("select set_value from settings where set_name='Has-Entries'"));
        assertEquals(30.0, Double.parseDouble(query("select AMOUNT from Receipt_Payment where _id=?", String.valueOf(id))), 0.001);
        assertEquals(String.valueOf(bill), query("select DOC_ENTRY_NO from Receipt_Bills where REC_ENTRY_NO=?", String.valueOf(id)));
        assertEquals(30.0, Double.parseDouble(query("select AMT_PAID from Receipt_Bills")), 0.001);
        home = start(ReceiptHome.class);
        click(home, R.id.buttongo);
        assertEquals(1, rows(home, R.id.ListViewBillList));
    }

    @Test
    public void receiptIsViewedEditedAndDeletedFromItsPopup() {
        makeSale(cust, "Rice", "3", R.id.radioCredit);
        long id = makeReceipt(0);
        ReceiptHome home = start(ReceiptHome.class);
        click(home, R.id.buttongo);
        clickRow((ListView) home.findViewById(R.id.ListViewBillList), 0);
        popup(R.id.action_View_bill);
        RecNpay view = start(next(home, RecNpay.class), RecNpay.class);
        assertEquals("Alpha", text(view, R.id.TextViewPartyName));
        popup(R.id.action_Edit_bill);
        RecNpay edit = start(next(home, RecNpay.class), RecNpay.class);
        type(edit, R.id.editTextNotes, "part paid");
        menu(edit, R.id.action_Save_salebill);
        assertEquals("part paid", query("select NOTES from Receipt_Payment where _id=?", String.valueOf(id)));
        popup(R.id.action_Del_bill);
        RecNpay del = start(next(home, RecNpay.class), RecNpay.class);
        click(del, R.id.buttonDel);
        confirm();
        assertEquals("0", query("select count(*) from Receipt_Payment"));
    }

    @Test
    @Config(shadows = {Printers.Usb.class, Printers.Bt.class})
    public void receiptPdfShareAndPrinters() throws Exception {
        makeSale(cust, "Rice", "3", R.id.radioCredit);
        long id = makeReceipt(0);
        RecNpay view = start(RecNpay.class, "VType", "REC", "Action", "View", "TransID", String.valueOf(id));
        menu(view, R.id.action_PDF);
        assertEquals(Intent.ACTION_VIEW, shadowOf(view).getNextStartedActivity().getAction());
        menu(view, R.id.action_Share_salebill);
        printOnUsb(view, "Alpha");
        Printers.pairBluetooth("PRN1");
        set("BT_PrinterSales", "PRN1");
        view = start(RecNpay.class, "VType", "REC", "Action", "View", "TransID", String.valueOf(id));
        menu(view, R.id.action_Print_bt);
        assertTrue(Printers.text(), Printers.text().contains("Alpha"));
    }

    @Test
    public void stockReceiptAndReturnAreShown() throws Exception {
        startServer();
        WebSyncActivity sync = start(WebSyncActivity.class, "Option", "UP");
        start(WebSyncActivity.class, "Option", "DOWN").findViewById(R.id.btnproductsync).performClick();
        idle();
        click(sync, R.id.btndnsyncstockrec);
        click(sync, R.id.btndnsyncstockret);
        PurchaseMain receipts = start(PurchaseMain.class);
        click(receipts, R.id.buttongo);
        assertEquals(1, rows(receipts, R.id.ListViewBillList));
        clickRow((ListView) receipts.findViewById(R.id.ListViewBillList), 0);
        Intent open = next(receipts, PurchaseBill.class);
        PurchaseBill bill = start(open, PurchaseBill.class);
        assertEquals(2, rows(bill, R.id.ListViewSaleItems));
        PurchaseBill rotatedBill = Robolectric.buildActivity(PurchaseBill.class, open).setup().recreate().get();
        assertEquals(2, rows(rotatedBill, R.id.ListViewSaleItems));
        assertFalse(rotatedBill.findViewById(R.id.EditTextProdSaleSearch).isEnabled());

        PRetHome returns = start(PRetHome.class);
        click(returns, R.id.buttongo);
        clickRow((ListView) returns.findViewById(R.id.ListViewBillList), 0);
        Intent view = next(returns, PurchReturn.class);
        PurchReturn ret = start(view, PurchReturn.class);
        ListView lines = ret.findViewById(R.id.ListViewSaleItems);
        assertEquals("Rice 5kg", ((CartItem) lines.getAdapter().getItem(0)).getName());
        PurchReturn rotated = Robolectric.buildActivity(PurchReturn.class, view).setup().recreate().get();
        assertEquals(rows(ret, R.id.ListViewSaleItems), rows(rotated, R.id.ListViewSaleItems));
        assertFalse(rotated.findViewById(R.id.EditTextProdSaleSearch).isEnabled());

        login("0clerk");
        set("User_Purchase_View", "False");
        set("User_PRet_View", "False");
        for (Activity list : new Activity[]{start(PurchaseMain.class), start(PRetHome.class)}) {
            clickRow((ListView) list.findViewById(R.id.ListViewBillList), 0);
            assertEquals("Access blocked by Admin", ShadowToast.getTextOfLatestToast());
            assertNull(next(list, null));
        }
    }

    @Test
    public void openingStockIsEnteredEditedExportedAndDeleted() throws Exception {
        OpenStockHome home = start(OpenStockHome.class);
        click(home, R.id.fab);
        OpeningStock entry = start(next(home, OpeningStock.class), OpeningStock.class);
        type(entry, R.id.editTextBin, "B1");
        type(entry, R.id.editTextDept, "D1");
        type(entry, R.id.editTextStore, "S1");
        addLine(entry, R.id.EditTextProdSaleSearch, R.id.ListViewProdSale, "Rice", "5", popitemQtyCost.class);
        click(entry, R.id.imageButtonScan);
        entry.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "999"));
        idle();
        confirm();
        assertEquals("1", query("select count(*) from products where BARCODE='999'"));
        menu(entry, R.id.action_proceed_sale);
        assertEquals("1", query("select count(*) from Opening_Stock"));
        assertEquals("5", query("select QTY from Opening_Stock_sub where PROD_ID=1").replace(".0", ""));

        home = start(OpenStockHome.class);
        click(home, R.id.buttongo);
        clickRow((ListView) home.findViewById(R.id.ListViewBillList), 0);
        popup(R.id.action_View_bill);
        assertNotNull(next(home, OpeningStock.class));
        menu(home, R.id.ExportCSV);
        ImportExportTrans export = start(next(home, ImportExportTrans.class), ImportExportTrans.class);
        type(export, R.id.etFilename, "opstock");
        click(export, R.id.buttonStartImport);
        assertTrue(new String(Files.readAllBytes(new File(helper.getStorageDir(ctx), "opstock.csv").toPath())).contains("Rice"));
        popup(R.id.action_Del_bill);
        start(next(home, OpeningStock.class), OpeningStock.class);
        confirm();
        assertEquals("0", query("select count(*) from Opening_Stock"));
    }

    @Test
    public void dayCloseSummarySavedAndThenRefusesANewBill() {
        set("Day_Close", "True");
        makeSale(cust, "Rice", "4");
        makeReturn("Rice", "1");
        DayClose close = start(fromGrid("Day Summary", DayClose.class), DayClose.class);
        click(close, R.id.buttonLoad);
        assertTrue(text(close, R.id.textViewExpCash), text(close, R.id.textViewExpCash).contains("30.00"));
        type(close, R.id.editTextCash, "25");
        assertTrue(text(close, R.id.textViewDiff).contains("5"));
        click(close, R.id.buttonSave);
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        assertEquals(today, query("select TRANS_DATE from DayClose"));
        assertEquals(5.0, Double.parseDouble(query("select DIFF_CASH from DayClose")), 0.001);
        assertEquals("4", query("select count(*) from DayClose_sub"));
        click(close, R.id.buttonLoad);
        click(close, R.id.buttonSave);
        assertEquals("1", query("select count(*) from DayClose"));

        SalesBill bill = newBill(cust);
        addLine(bill, R.id.EditTextProdSaleSearch, R.id.ListViewProdSale, "Rice", "1");
        menu(bill, R.id.action_proceed_sale);
        assertEquals("Day Closed", ShadowToast.getTextOfLatestToast());
        assertEquals("1", query("select count(*) from sales"));

        // A bill dated the 1st follows the close of the month's last day before it.
        Calendar day = Calendar.getInstance();
        day.set(Calendar.DAY_OF_MONTH, 1);
        day.add(Calendar.DATE, -1);
        sql("delete from DayClose");
        sql("insert into DayClose (TRANS_DATE) values (?)", new SimpleDateFormat("yyyyMMdd").format(day.getTime()));
        SalesBill first = newBill(cust);
        addLine(first, R.id.EditTextProdSaleSearch, R.id.ListViewProdSale, "Rice", "1");
        assertTrue(first.findViewById(R.id.editTextDate).isEnabled());
        click(first, R.id.editTextDate);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        day.add(Calendar.DATE, 1);
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        menu(first, R.id.action_proceed_sale);
        assertNotNull(next(first, SaleBillpopOptions.class));
    }
}
