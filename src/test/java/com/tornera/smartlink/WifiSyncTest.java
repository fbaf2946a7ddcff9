/*
 * Runs the app's Wi-Fi sync against an office database created on a local MariaDB server for each
 * test and dropped after it. The set-up loads the schema from a script, then points the app's
 * server settings at that database and reports a connected Wi-Fi network. Download tests fill
 * office tables and check what reaches the phone's tables. Upload tests make documents on the
 * phone through its screens and check both sides. Each test except unregisteredDeviceIsRefused
 * first registers the device's install key.
 */
package com.tornera.smartlink;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

/** WIFI sync against a fresh office database on this machine's MariaDB, made from stubs/officedb. */
public class WifiSyncTest extends AppTest {
    /**
     * The nanoTime suffix gives each test its own database name, so one test never sees another's
     * rows.
     */
    private final String database = "office_" + System.nanoTime();
    private Connection office;

    @Before
    public void officeDatabase() throws Exception {
        Class.forName("com.mysql.jdbc.Driver");
        // Connects with no database in the URL, since the test database must exist before it can
        // be named.
        Connection root = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/?useSSL=false", "root", "");
        root.createStatement().execute("create database " + database);
        root.close();
        office = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/" + database + "?useSSL=false", "root", "");
        String schema = new String(Files.readAllBytes(Paths.get("stubs/officedb/office-db.sql")));
        // Whole-line SQL comments are removed before splitting on semicolons, so a semicolon
        // inside a comment cannot cut a statement in two.
        for (String sql : schema.replaceAll("(?m)^--.*$", "").split(";")) {
            // Skips empty pieces, such as the whitespace after the last semicolon.
            if (!sql.trim().isEmpty()) office.createStatement().execute(sql);
        }
        start(WIFISynchActivity.class); // makes its settings rows, as the app does
        set("server_type", "MYSQL");
        set("server_ip", "127.0.0.1");
        set("server_port", "3306");
        set("server_database", database);
        set("server_user", "root");
        set("server_userpass", "");
        set("device_code", "D1");
        // Reports a connected Wi-Fi network to the app through the shadow connectivity manager.
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Runs after each test, so the database made in officeDatabase is always removed.
     */
    @After
    public void dropOfficeDatabase() throws Exception {
        office.createStatement().execute("drop database " + database);
        office.close();
    }

    /**
     * Stores the key the app derives from the IMEI, Android id and install id in mobile_clients;
     * unregisteredDeviceIsRefused shows that without this row the sync is refused.
     */
    private void registerDevice() throws Exception {
        String key = helper.generateInstallKey(helper.getImei(ctx), helper.getAndroidId(ctx), helper.getInstallId(ctx));
        office.createStatement().execute("insert into mobile_clients (client_app_id) values ('" + key + "')");
    }

    /**
     * Gives the first column of the first office row as text, or null when there is no row.
     */
    private String office(String sql) throws Exception {
        ResultSet rs = office.createStatement().executeQuery(sql);
        return rs.next() ? rs.getString(1) : null;
    }

    @Test
    public void productsWithBatchPricesAndCustomersDownload() throws Exception {
        registerDevice();
        Statement s = office.createStatement();
        s.execute("insert into products (prod_code, prod_name, barcode, quantity, UNIT1, scat_code, edit_time, add_time, server_edit_time) "
                + "values ('P01','Rice','8901',40,'BAG','Grocery',now(),now(),now()), ('P02','Old','8902',0,'PKT','Grocery',now(),now(),now()), ('P03','Salt',NULL,5,'PKT','Grocery',now(),now(),now())");
        // P02 is made inactive, so it must not reach the phone.
        s.execute("update products set inactive=TRUE where prod_code='P02'");
        // The products rows carry no price, so the PRICEU1 of 10 and COST of 8 checked below can
        // only come from this batch row.
        s.execute("insert into batchs (prod_code, cost, purch_rate, priceU1, priceU2, priceU3) values ('P01', 8, 8, 10, 9.5, 9)");
        s.execute("insert into subsidiary (sub_code, sub_name, sub_type, sman_code, edit_time, add_time, Phone, area_code) values "
                + "('C001','Alpha','C','S1',now(),now(),'111','N'), ('V001','Vendor','S','',now(),now(),'222','N')");
        WIFISynchActivity sync = start(WIFISynchActivity.class);
        click(sync, R.id.btnproductsync);
        assertEquals("Rice", query("select PROD_NAME from products where PROD_CODE='P01'"));
        assertEquals(10.0, Double.parseDouble(query("select PRICEU1 from products where PROD_CODE='P01'")), 0.001);
        assertEquals(8.0, Double.parseDouble(query("select COST from products where PROD_CODE='P01'")), 0.001);
        assertNull(query("select PROD_NAME from products where PROD_CODE='P02'"));
        // P03 has a null barcode and must still download.
        assertEquals("Salt", query("select PROD_NAME from products where PROD_CODE='P03'"));
        click(sync, R.id.btnCustomerSync);
        assertEquals("Alpha", query("select ACC_NAME from Accounts where ACC_CODE='C001'"));
        // V001 has sub_type S and no salesman, and must not be imported.
        assertNull(query("select ACC_NAME from Accounts where ACC_CODE='V001'"));
    }

    @Test
    public void unregisteredDeviceIsRefused() throws Exception {
        office.createStatement().execute("insert into products (prod_code, prod_name, barcode, quantity) values ('P01','Rice','1',1)");
        WIFISynchActivity sync = start(WIFISynchActivity.class);
        click(sync, R.id.btnproductsync);
        assertTrue(text(sync, R.id.tverrormess), text(sync, R.id.tverrormess).startsWith("Please register this device on server : "));
        // A refused sync must import no products at all.
        assertEquals("0", query("select count(*) from products"));
        // Its settings screen lists the server settings.
        menu(sync, R.id.action_settings);
        SettingsActivity settings = start(next(sync, SettingsActivity.class), SettingsActivity.class);
        assertTrue(((android.widget.ListView) settings.findViewById(R.id.ListViewSettings)).getAdapter().getCount() >= 6);
    }

    /**
     * Uploads one sale order and one quotation and checks the numbers given to each on both sides.
     */
    @Test
    public void saleOrderAndQuotationUpload() throws Exception {
        registerDevice();
        product("P01", "Rice", "10", "8");
        long cust = customer("C001", "Alpha");
        makeQuote("Rice", "3");
        makeOrder(cust, "4");

        WIFISynchActivity sync = start(WIFISynchActivity.class);
        click(sync, R.id.btnSOsync);
        WIFIUpSynch up = start(next(sync, WIFIUpSynch.class), WIFIUpSynch.class);
        click(up, R.id.btnstop);
        // The first uploaded order takes entry number 1000000 on the phone and at the office. The
        // office SERIAL row then moves on by one, to 1000001.
        assertEquals("1000000", query("select SYNC_ENTRY_NO from SALEORDER"));
        assertEquals("1", query("select IS_SYNCHED from SALEORDER"));
        assertEquals("C001", office("select Sub_Code from sale_order where Entry_no=1000000"));
        // The office keeps quantities to three decimals, so 4 comes back as 4.000.
        assertEquals("4.000", office("select Quantity from sale_order_sub where Entry_no=1000000"));
        assertEquals("1000001", office("select Entry_no from SERIAL where sl_name='SOrder_No'"));

        click(sync, R.id.btnQuoteSynch);
        up = start(next(sync, WIFIUpSynch.class), WIFIUpSynch.class);
        click(up, R.id.btnstop);
        assertEquals("1", query("select IS_SYNCHED from Quotation"));
        // The voucher number starts with D1, the device_code set in officeDatabase.
        assertEquals("D1/0001", office("select Voucher_no from Sale_quote where Entry_no=1"));
    }

    @Test
    public void anEntryNumberAlreadyTakenIsRefused() throws Exception {
        registerDevice();
        product("P01", "Rice", "10", "8");
        customer("C001", "Alpha");
        makeQuote("Rice", "3");
        // Takes office entry number 1 first, the number the first quotation receives in
        // saleOrderAndQuotationUpload.
        office.createStatement().execute("insert into Sale_quote (Entry_no, Notes) values (1, 'typed at the office')");
        // Starts the upload screen directly. Its query selects quotations whose IS_SYNCHED is 0 or
        // null (SQLite's isnull).
        WIFIUpSynch up = start(WIFIUpSynch.class, "Query", "Select * from Quotation where IS_SYNCHED=0 or IS_SYNCHED isnull ", "Doc_Name", "Quote");
        click(up, R.id.btnstop);
        assertTrue(text(up, R.id.tvstatus), text(up, R.id.tvstatus).contains("Entry No Duplication"));
        // A refused quotation must stay unsynced on the phone.
        assertNotEquals("1", query("select IS_SYNCHED from Quotation"));
    }
}
