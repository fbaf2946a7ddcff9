/*
 * Covers quotations and sales returns: opening them from the home grid, listing, editing, PDF and
 * sharing, and deletion. It also checks printing through the USB and Bluetooth shadows in
 * Printers, the quote right of a restricted user, and the day-close lock on returns. Results are
 * read directly from the Quotation, Quotation_sub and SALES_RET tables.
 */
package com.tornera.smartlink;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

public class QuotesReturnsTest extends AppTest {

    @Before
    public void data() {
        product("P01", "Rice", "10", "8");
        product("P02", "Sugar", "2.5", "2");
        customer("C001", "Alpha");
    }

    @Test
    public void quotationIsCreatedListedAndEdited() {
        set("isQuote", "True");
        QuotationHome home = start(fromGrid("Quotations", QuotationHome.class), QuotationHome.class);
        click(home, R.id.fab);
        assertNotNull(next(home, Quotations.class));
        long id = makeQuote("Rice", "3");
        // The first quotation is numbered 0001, zero-padded to four digits.
        assertEquals("0001", query("select BILL_NO from Quotation"));
        assertEquals("Alpha", query("select CUST_NAME from Quotation"));
        home = start(QuotationHome.class);
        click(home, R.id.buttongo);
        assertEquals(1, rows(home, R.id.ListViewBillList));
        clickRow((ListView) home.findViewById(R.id.ListViewBillList), 0);
        // Tapping a listed quotation opens a popup menu, and its Edit item reopens the quotation
        // in the editor.
        popup(R.id.action_Edit_salebill);
        Quotations edit = start(next(home, Quotations.class), Quotations.class);
        addLine(edit, R.id.EditTextProdSaleSearch, R.id.ListViewProdSale, "Sugar", "4");
        // Sugar 4 is added and the original Rice line removed, so one line remains under the same
        // SALE_ID after saving.
        deleteLine(edit, 0);
        menu(edit, R.id.action_proceed_sale);
        assertEquals("1", query("select count(*) from Quotation_sub where SALE_ID=?", String.valueOf(id)));
    }

    @Test
    public void restrictedUserNeedsTheQuoteRights() throws Exception {
        // This user lacks the quote-create right, so the floating button only shows a toast and
        // starts nothing.
        login("0clerk");
        QuotationHome home = start(QuotationHome.class);
        click(home, R.id.fab);
        assertEquals("Access blocked by Admin", ShadowToast.getTextOfLatestToast());
        assertNull(next(home, Quotations.class));
        set("User_Quote_Create", "True");
        // The right is read again on the next tap, so the same screen now opens the editor.
        click(home, R.id.fab);
        assertNotNull(next(home, Quotations.class));
    }

    @Test
    @Config(shadows = {Printers.Usb.class, Printers.Bt.class})
    public void quoteOptionsPdfShareAndPrintersAndDelete() throws Exception {
        long id = makeQuote("Rice", "3");
        // A discount is set on the saved quote, and a footer text is set that must appear on the
        // USB receipt.
        sql("update Quotation set DISC_AMT=5");
        set("Quote_Footer", "Thank you");
        QuotePopOptions view = start(new Intent(ctx, QuotePopOptions.class).putExtra("quote_id", id).putExtra("Action", "View"), QuotePopOptions.class);
        menu(view, R.id.action_PDF);
        String pdf = new String(Files.readAllBytes(new File(helper.getStorageDir(ctx), "Quote.pdf").toPath()), "ISO-8859-1");
        assertTrue(pdf.contains("(Rice"));
        // A space followed by a minus sign and a digit would be a negative coordinate, meaning
        // text placed below the bottom of the page.
        assertFalse("drawn below the page", pdf.matches("(?s).* -\\d.*"));
        menu(view, R.id.action_Share_salebill);
        Intent chooser = shadowOf(view).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps a send intent whose stream is a content URI.
        assertEquals("content", ((Uri) ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
        printOnUsb(view, "Rice");
        assertTrue(Printers.text(), Printers.text().contains("Thank you"));
        // Pairing clears the USB output captured above, and a new options screen is started after
        // the printer is named in BT_PrinterQuote.
        Printers.pairBluetooth("PRN1");
        set("BT_PrinterQuote", "PRN1");
        view = start(new Intent(ctx, QuotePopOptions.class).putExtra("quote_id", id).putExtra("Action", "View"), QuotePopOptions.class);
        menu(view, R.id.action_Print_bt);
        assertTrue(Printers.text(), Printers.text().contains("Rice"));
        click(view, R.id.buttonDelSale);
        confirm();
        assertEquals("0", query("select count(*) from Quotation"));
    }

    @Test
    public void salesReturnIsCreatedListedAndShared() throws Exception {
        set("isSRet", "True");
        SaleRetHome home = start(fromGrid("Sales Return", SaleRetHome.class), SaleRetHome.class);
        click(home, R.id.fab);
        SalesReturn editor = start(next(home, SalesReturn.class), SalesReturn.class);
        addLine(editor, R.id.EditTextProdSaleSearch, R.id.ListViewProdSale, "Sugar", "1");
        // The line added in the editor is deleted again, leaving it empty; the return checked
        // below is made separately.
        deleteLine(editor, 0);
        assertEquals(0, rows(editor, R.id.ListViewSaleItems));
        long id = makeReturn("Rice", "2");
        // Two Rice at 10 each give an amount of 20.
        assertEquals(20.0, Double.parseDouble(query("select AMOUNT from SALES_RET")), 0.001);
        home = start(SaleRetHome.class);
        click(home, R.id.buttongo);
        assertEquals(1, rows(home, R.id.ListViewBillList));
        SaleRetPop view = start(new Intent(ctx, SaleRetPop.class).putExtra("sale_id", id).putExtra("Action", "View"), SaleRetPop.class);
        menu(view, R.id.action_PDF);
        assertEquals(Intent.ACTION_VIEW, shadowOf(view).getNextStartedActivity().getAction());
        menu(view, R.id.action_Share_salebill);
        menu(view, R.id.action_Print_salebill);
        click(view, R.id.buttonDelSale);
        confirm();
        assertEquals("0", query("select count(*) from SALES_RET"));
    }

    @Test
    public void closedDayRefusesAReturn() {
        set("Day_Close", "True");
        // With Day_Close on and a DayClose row for today, saving a return fails: no options screen
        // opens and SALES_RET stays empty.
        sql("insert into DayClose (TRANS_DATE) values (?)", new java.text.SimpleDateFormat("yyyyMMdd").format(new java.util.Date()));
        SalesReturn ret = start(SalesReturn.class);
        addLine(ret, R.id.EditTextProdSaleSearch, R.id.ListViewProdSale, "Rice", "2");
        menu(ret, R.id.action_proceed_sale);
        assertNull(next(ret, SaleRetPop.class));
        assertEquals("0", query("select count(*) from SALES_RET"));
    }
}
