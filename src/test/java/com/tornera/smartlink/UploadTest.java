/*
 * Exercises uploads of each document type to a SyncServer started before every test, plus the
 * database backup sent when leaving home. Each test saves a document and picks sync from its home
 * screen's menu. It then runs the WebUpSynch screen that the menu starts and checks both the local
 * IS_SYNCHED flag and what the server holds in its uploads map.
 */
package com.tornera.smartlink;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import syncstub.SyncServer;

public class UploadTest extends AppTest {
    long cust;

    @Before
    public void data() throws Exception {
        startServer();
        product("P01", "Rice", "10", "8");
        cust = customer("C001", "Alpha");
        set("client_type", "0");
    }

    /** Runs the upload screen a caller started and returns it. */
    private WebUpSynch upload(android.app.Activity caller) {
        WebUpSynch up = start(next(caller, WebUpSynch.class), WebUpSynch.class);
        click(up, R.id.btnstop);
        return up;
    }

    /**
     * Returns the single upload of a document type, or null when none arrived. A second match
     * fails the test.
     */
    private SyncServer.Upload only(String docType) {
        SyncServer.Upload found = null;
        for (SyncServer.Upload u : server.uploads.values()) {
            if (u.docType.equals(docType)) {
                assertNull("one upload only", found);
                found = u;
            }
        }
        return found;
    }

    @Test
    public void salesBillIsSyncedAndThenLocked() {
        makeSale(cust, "Rice", "3");
        SalesMain main = start(SalesMain.class);
        menu(main, R.id.action_synch);
        upload(main);
        // The server's reply is stored as the sync entry number, 1 for the first upload.
        assertEquals("1", query("select IS_SYNCHED from sales"));
        assertEquals("1", query("select SYNC_ENTRY_NO from sales"));
        SyncServer.Upload sale = only("cl_upload_sales");
        assertEquals("C001", sale.lines.get(0).get("Sub_Code"));
        assertEquals("3", sale.lines.get(0).get("Quantity").replace(".0", ""));

        // A resend of the same bill gets the same number.
        sql("update sales set IS_SYNCHED=-1");
        menu(main, R.id.action_synchall);
        upload(main);
        assertEquals("1", query("select SYNC_ENTRY_NO from sales"));
        assertEquals(1, server.uploads.size());

        click(main, R.id.buttongo);
        clickRow((ListView) main.findViewById(R.id.ListViewBillList), 0);
        popup(R.id.action_Edit_salebill);
        // Once synced, the bill list refuses edits.
        assertEquals("Cannot modify synced Document", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aReplyThatIsNotANumberLeavesTheBillUnsynced() {
        makeSale(cust, "Rice", "3");
        set("web_co_id", "8");
        SalesMain main = start(SalesMain.class);
        menu(main, R.id.action_synch);
        WebUpSynch up = upload(main);
        assertTrue(text(up, R.id.tvmessage), text(up, R.id.tvmessage).contains("Error"));
        assertNotEquals("1", query("select IS_SYNCHED from sales"));
    }

    @Test
    public void saleOrderIsSentFromTheCart() {
        makeOrder(cust, "2");
        CartActivity cart = start(CartActivity.class, "BillID", query("select _id from SALEORDER"));
        click(cart, R.id.buttonsendnow);
        upload(cart);
        assertEquals("1", query("select IS_SYNCHED from SALEORDER"));
        // The cart's send button starts the upload directly, and the order goes out with voucher
        // number S1-0001.
        assertEquals("S1-0001", only("cl_upload_so").lines.get(0).get("Voucher_no"));
    }

    @Test
    public void salesReturnIsSynced() {
        makeReturn("Rice", "2");
        SaleRetHome home = start(SaleRetHome.class);
        menu(home, R.id.action_synch);
        upload(home);
        assertEquals("1", query("select IS_SYNCHED from SALES_RET"));
        assertNotNull(only("cl_upload_sreturn"));
    }

    @Test
    public void receiptIsSyncedWithItsBills() {
        // The credit sale's row id must come back as Doc_Entry_No on the receipt's uploaded line.
        long bill = makeSale(cust, "Rice", "3", R.id.radioCredit);
        makeReceipt(0);
        ReceiptHome home = start(ReceiptHome.class);
        menu(home, R.id.action_synch);
        upload(home);
        assertEquals("1", query("select IS_SYNCHED from Receipt_Payment"));
        assertEquals(String.valueOf(bill), only("cl_upload_receipts").lines.get(0).get("Doc_Entry_No"));
    }

    @Test
    public void quotationIsSynced() {
        makeQuote("Rice", "3");
        QuotationHome home = start(QuotationHome.class);
        menu(home, R.id.action_synch);
        upload(home);
        assertEquals("1", query("select IS_SYNCHED from Quotation"));
        assertNotNull(only("updquote_from_mob"));
    }

    @Test
    public void backOnHomeUploadsTheDatabaseBackup() throws Exception {
        set("isSales", "True");
        set("Has-Entries", "True");
        MainActivity main = start(MainActivity.class);
        // With Has-Entries True, back on home starts BackupUploadService, and its handler is run
        // here directly. The server gets one zip whose name starts with 7-S1- and ends with
        // smartlinkData.zip. It holds smartlink.db, whose first 15 bytes are the SQLite file
        // header.
        main.onBackPressed();
        Intent backup = shadowOf(main).getNextStartedService();
        assertEquals(BackupUploadService.class.getName(), backup.getComponent().getClassName());
        BackupUploadService service = Robolectric.buildService(BackupUploadService.class, backup).create().get();
        service.onHandleIntent(backup);
        assertEquals(1, server.backups.size());
        String name = server.backups.keySet().iterator().next();
        assertTrue(name, name.startsWith("7-S1-") && name.endsWith("smartlinkData.zip"));
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(server.backups.get(name)));
        ZipEntry entry = zip.getNextEntry();
        assertTrue(entry.getName().endsWith("smartlink.db"));
        byte[] head = new byte[15];
        assertEquals(15, zip.read(head));
        assertEquals("SQLite format 3", new String(head, "US-ASCII"));
    }
}
