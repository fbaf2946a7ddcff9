/*
 * Checks each report screen against the fixed set of transactions built in data(). It reads totals
 * and labels from the screens, counts list rows and searches the PDFs they write. Most reports are
 * reached through fromHome; a few are started directly with their extras. The expected numbers
 * follow from the seeded amounts: the 30 cash sale plus the 25 receipt is 55 in, and 55 less the
 * 10 return leaves a cash balance of 45.
 */
package com.tornera.smartlink;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

/** Each report on data made as the app saves it: cash sale 30 (Alpha), credit sale 25 (Beta), return 10, receipt 25. */
public class ReportsTest extends AppTest {
    /**
     * Row ids of the two customers; alpha is reused for the extra credit sale in the outstanding
     * test.
     */
    long alpha, beta;

    @Before
    public void data() {
        set("isSales", "True");
        product("P01", "Rice", "10", "8");
        product("P02", "Sugar", "2.5", "2");
        sql("update products set CATEGORY='Grocery'");
        alpha = customer("C001", "Alpha");
        beta = customer("C002", "Beta");
        makeSale(alpha, "Rice", "3");
        makeSale(beta, "Sugar", "10", R.id.radioCredit);
        makeReturn("Rice", "1");
        makeReceipt(1);
    }

    /**
     * Clicks a button on the reports home and starts whichever activity it launched, typed as the
     * expected report.
     */
    private <T extends Activity> T fromHome(int buttonId, Class<T> report) {
        ReportsHome home = start(ReportsHome.class);
        click(home, buttonId);
        return start(next(home, report), report);
    }

    private String pdf(String name) throws Exception {
        // ISO-8859-1 keeps one character per byte, so text written into the PDF can be searched
        // directly.
        return new String(Files.readAllBytes(new File(helper.getStorageDir(ctx), name).toPath()), "ISO-8859-1");
    }

    @Test
    @Config(shadows = Printers.Bt.class)
    public void dayBook() throws Exception {
        Printers.pairBluetooth("PRN1");
        set("BT_PrinterSales", "PRN1");
        ReportDaily day = fromHome(R.id.btnRepDayBook, ReportDaily.class);
        click(day, R.id.buttongenerate);
        click(day, R.id.buttonpdf);
        String body = pdf("ReportDaily.pdf");
        assertTrue(body, body.contains("0001-Alpha") && body.contains("Cash#1-Beta"));
        // Cash in 55 = the 30 cash sale + the 25 receipt, and the balance 45 = 55 - the 10 return.
        assertTrue(body, body.matches("(?s).*Total Cash IN *: *55\\.00.*Balance Cash *: *45\\.00.*"));
        click(day, R.id.buttonshare);
        click(day, R.id.buttongmail);
        // The day book goes to the Bluetooth shadow through the printer named in BT_PrinterSales.
        click(day, R.id.buttonbtprint);
        assertTrue(Printers.text(), Printers.text().contains("Alpha"));
    }

    @Test
    public void ledgerDrillsDownToTheBillAndReceiptAndMakesItsPdf() throws Exception {
        set("Tax_System", "GST");
        // With GST on and a 9 + 9 split of the 18 rate, the ledger's return entries carry separate
        // CGST and SGST lines.
        sql("update products set TAX_RATE=18, CGST_RATE=9, SGST_RATE=9");
        ReportLedger ledger = fromHome(R.id.btnRepLedger, ReportLedger.class);
        click(ledger, R.id.buttonAc);
        pickAccount(ledger, 1);
        click(ledger, R.id.buttongo);
        // Beta's 25 credit sale less the 25 receipt leaves 0 on the debit side.
        assertEquals("Balance : 0 (Dr)", text(ledger, R.id.TextViewBalance));
        int n = rows(ledger, R.id.ListViewRep);
        assertTrue(n >= 2);
        // Opening the second-to-last row must start a view of the linked document.
        clickRow((ListView) ledger.findViewById(R.id.ListViewRep), n - 2);
        Intent open = shadowOf(ledger).getNextStartedActivity();
        assertEquals("View", open.getStringExtra("Action"));
        // A credit return of 2 Sugar is added, and the ledger for the first account is rerun and
        // exported as ledger.pdf. The PDF must name the CGST and SGST return heads and contain no
        // "SL-".
        makeReturn("Sugar", "2", R.id.radioCredit);
        click(ledger, R.id.buttonAc);
        pickAccount(ledger, 0);
        click(ledger, R.id.buttongo);
        menu(ledger, R.id.action_PdfRep);
        String body = pdf("ledger.pdf");
        assertTrue(body, body.contains("CGST , Sales Return") && body.contains("SGST, Sales Return") && !body.contains("SL-"));
    }

    @Test
    public void cashLedgerTakesCashSales() {
        // Started directly on the general Cash account; its 45 debit is the same
        // cash-in-less-return figure as in the day book.
        ReportLedger cash = start(ReportLedger.class, "AccID", "1001", "AccName", "Cash", "AccType", "GEN");
        click(cash, R.id.buttongo);
        assertEquals("Balance : 45 (Dr)", text(cash, R.id.TextViewBalance));
    }

    @Test
    public void customerStatement() throws Exception {
        ReportsHome home = start(ReportsHome.class);
        click(home, R.id.btnRepStatement);
        ReportLedger statement = start(next(home, ReportLedger.class), ReportLedger.class);
        click(statement, R.id.buttonAc);
        pickAccount(statement, 1);
        click(statement, R.id.buttongo);
        menu(statement, R.id.action_PdfRep);
        assertTrue(pdf("Statement.pdf").contains("Beta"));
    }

    @Test
    public void outstandingBalancesAndTrialBalance() {
        // An extra credit sale of 2 Rice at 10 makes Alpha the only customer owing, 20 Dr, because
        // Beta's balance is 0.
        makeSale(alpha, "Rice", "2", R.id.radioCredit);
        ReportBalance balance = fromHome(R.id.btnRepBalance, ReportBalance.class);
        click(balance, R.id.buttongo);
        assertEquals("Total : 20 (Dr)", text(balance, R.id.TextViewBalance));
        assertEquals(1, rows(balance, R.id.ListViewRep));
        // The second type option lists no rows for this data.
        select(balance, R.id.spinnerType, 1);
        click(balance, R.id.buttongo);
        assertEquals(0, rows(balance, R.id.ListViewRep));
        // isTB switches the same screen to a trial balance.
        ReportBalance tb = start(new Intent(ctx, ReportBalance.class).putExtra("isTB", true), ReportBalance.class);
        click(tb, R.id.buttongo);
        assertTrue(rows(tb, R.id.ListViewRep) >= 1);
    }

    @Test
    public void stockAsOfADateAndStockLedger() {
        ReportStock stock = fromHome(R.id.btnRepStock, ReportStock.class);
        click(stock, R.id.buttongo);
        assertEquals(2, rows(stock, R.id.ListViewRep));
        ListView lines = stock.findViewById(R.id.ListViewRep);
        android.view.View rice = lines.getAdapter().getView(0, null, lines);
        // In Rice's row, 3 sold and 1 returned show as Qty Out 2, with nothing under Qty In.
        assertEquals("Op.Qty:0    Qty In:0    Qty Out:2", ((android.widget.TextView) ((android.view.ViewGroup) rice).getChildAt(1)).getText().toString());
        makeReturn("Rice", "1");
        makeReturn("Rice", "1");
        ReportStockLedger ledger = fromHome(R.id.btnRepStockLed, ReportStockLedger.class);
        click(ledger, R.id.buttonProd);
        Intent pick = next(ledger, SelectProduct.class);
        SelectProduct products = start(pick, SelectProduct.class);
        clickRow((ListView) products.findViewById(R.id.listViewprod), 0);
        answer(ledger, pick, products);
        click(ledger, R.id.buttongo);
        // Rice now has one sale and three returns, giving four ledger rows, and 0 - 3 + 1 + 1 + 1
        // leaves a stock of 0.
        assertEquals(4, rows(ledger, R.id.ListViewRep));
        assertEquals("Stock : 0", text(ledger, R.id.TextViewBalance));
    }

    @Test
    public void salesRegisterWithItsPdf() throws Exception {
        ReportSales sales = fromHome(R.id.btnRepSales, ReportSales.class);
        click(sales, R.id.buttonpdf);
        String body = pdf("salereport.pdf");
        // 55.00 is the sum of the two sales, 30 and 25.
        assertTrue(body, body.contains("Alpha") && body.contains("Beta") && body.contains("55.00"));
    }

    @Test
    public void itemWiseSales() {
        ReportSaleItem items = fromHome(R.id.btnRepSaleItem, ReportSaleItem.class);
        click(items, R.id.buttongo);
        assertEquals(2, rows(items, R.id.ListViewReps));
        ListView lines = items.findViewById(R.id.ListViewReps);
        android.view.ViewGroup sugar = (android.view.ViewGroup) lines.getAdapter().getView(1, null, lines);
        // Sugar's fifth column holds its sales value, 10 x 2.5 = 25.00.
        assertEquals("25.00", ((android.widget.TextView) sugar.getChildAt(4)).getText().toString().trim());
    }

    @Test
    @Config(shadows = Printers.Bt.class)
    public void receiptsReport() throws Exception {
        Printers.pairBluetooth("PRN1");
        set("BT_PrinterSales", "PRN1");
        ReportRecPay report = start(ReportRecPay.class, "Options", "REC");
        click(report, R.id.buttongo);
        // The receipts total shows the 25 received.
        assertTrue(text(report, R.id.TextViewTotal), text(report, R.id.TextViewTotal).contains("25"));
        menu(report, R.id.action_PdfRep);
        assertTrue(pdf("payreport.pdf").contains("Beta"));
        menu(report, R.id.action_Print);
        menu(report, R.id.action_Share);
        menu(report, R.id.action_Print_bt);
        assertTrue(Printers.text(), Printers.text().contains("Beta"));
    }
}
