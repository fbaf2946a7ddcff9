/*
 * Tests the download side of web sync and the home screen content it feeds. WebSyncActivity is
 * started with an Option extra: DOWN and UP pick which sync buttons show, while AUTOCUS and
 * AUTOPRD run a sync without a click and then finish. Most tests start the SyncServer, press a
 * button through the click overload, and idle so the background work completes. Results are then
 * read from the database, the settings table and the tverrormess text. Services started along the
 * way are built and run by hand.
 */
package com.tornera.smartlink;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.smarteist.autoimageslider.SliderView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.Map;
import java.util.concurrent.TimeUnit;

public class WebSyncDownloadTest extends AppTest {

    private int visible(WebSyncActivity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    private String message(WebSyncActivity a) {
        return ((TextView) a.findViewById(R.id.tverrormess)).getText().toString();
    }

    /**
     * Starts a fresh WebSyncActivity for the option, presses the given button, and idles the
     * looper so the sync's outcome is on screen.
     */
    private WebSyncActivity click(String option, int button) {
        WebSyncActivity a = start(WebSyncActivity.class, "Option", option);
        ((Button) a.findViewById(button)).performClick();
        idle();
        return a;
    }

    @Test
    public void hubShowsTheButtonsItsSettingsAllow() {
        set("client_type", "0");
        set("isSales", "True");
        WebSyncActivity down = start(WebSyncActivity.class, "Option", "DOWN");
        assertEquals(View.VISIBLE, visible(down, R.id.btnproductsync));
        assertEquals(View.VISIBLE, visible(down, R.id.btnCustomerSync));
        assertEquals(View.GONE, visible(down, R.id.btnSalesync));
        assertEquals(View.GONE, visible(down, R.id.btndnsyncstockrec));
        WebSyncActivity up = start(WebSyncActivity.class, "Option", "UP");
        assertEquals(View.GONE, visible(up, R.id.btnproductsync));
        assertEquals(View.VISIBLE, visible(up, R.id.btnSalesync));
        assertEquals(View.VISIBLE, visible(up, R.id.btndnsyncstockrec));
        assertEquals(View.GONE, visible(up, R.id.btnSOsync));
    }

    @Test
    public void customersDownloadAndAnInactiveOneIsDeleted() throws Exception {
        startServer();
        set("client_type", "0");
        // Two customers are added, C003 is not stored, and cust_last_edit is set to 200.
        WebSyncActivity a = click("DOWN", R.id.btnCustomerSync);
        assertTrue(message(a), message(a).contains("Rows added :2"));
        assertEquals("Alpha Stores", query("select ACC_NAME from Accounts where ACC_CODE='C001'"));
        assertNull(query("select ACC_NAME from Accounts where ACC_CODE='C003'"));
        assertEquals("200", query("select set_value from settings where set_name='cust_last_edit'"));

        // The server row is changed in place: Alpha is marked inactive with edit time 400. The
        // AUTOCUS run then deletes Alpha locally and moves cust_last_edit to 400.
        Map<String, String> alpha = server.table("customers").get(0);
        alpha.put("inactive", "1");
        alpha.put("edit_time", "400");
        WebSyncActivity auto = start(WebSyncActivity.class, "Option", "AUTOCUS");
        assertTrue(message(auto), auto.isFinishing());
        assertNull(query("select ACC_NAME from Accounts where ACC_CODE='C001'"));
        assertEquals("400", query("select set_value from settings where set_name='cust_last_edit'"));
    }

    @Test
    public void productsUnitsAndPhotosDownload() throws Exception {
        startServer();
        WebSyncActivity a = click("DOWN", R.id.btnproductsync);
        assertEquals("Rice 5kg", query("select PROD_NAME from products where PROD_CODE='P01'"));
        // Double.compare checks the offer price equals 2.25 exactly. P01 gets two unit price rows,
        // with 95 for CTN.
        assertEquals(0, Double.compare(2.25, Double.parseDouble(query("select OFFER_PRICE from products where PROD_CODE='P02'"))));
        assertEquals("2", query("select count(*) from Uom_Prices where PROD_CODE='P01'"));
        assertEquals("95", query("select PRICE1 from Uom_Prices where UOM='CTN'").replace(".0", ""));

        // Photos are left to DownloadPhotoService, which the activity starts and the test runs by
        // calling onHandleIntent. Two photos land in photo.db and the PhotoEditOn setting is
        // updated.
        Intent photos = shadowOf(a).getNextStartedService();
        assertEquals(DownloadPhotoService.class.getName(), photos.getComponent().getClassName());
        DownloadPhotoService service = Robolectric.buildService(DownloadPhotoService.class, photos).create().get();
        service.onHandleIntent(photos);
        Cursor c = new PhotoDbHelper(ctx, "photo.db").getReadableDatabase()
                .rawQuery("select count(*) from item_photos where ITEMPHOTO is not null", null);
        c.moveToFirst();
        assertEquals(2, c.getInt(0));
        assertEquals("20240102120000", query("select set_value from settings where set_name='PhotoEditOn'"));
    }

    @Test
    public void stockIssueAndReturnUpdateVanStockOnce() throws Exception {
        startServer();
        set("isSales", "True");
        // Products are downloaded first and van stock is then zeroed, so the change can be
        // measured. The receipt adds 11 to P01, and the return takes 2 off to leave 9.
        click("DOWN", R.id.btnproductsync);
        sql("update products set van_stock=0");
        WebSyncActivity a = click("UP", R.id.btndnsyncstockrec);
        assertEquals("1", query("select count(*) from Purchase"));
        assertEquals("2", query("select count(*) from Purchase_sub"));
        assertEquals(11.0, Double.parseDouble(query("select van_stock from products where PROD_CODE='P01'")), 0.001);
        // The server voucher is marked status 1, so pressing the button again finds nothing new
        // and Purchase keeps one row.
        assertEquals("1", server.table("vouchers").get(0).get("status"));
        ((Button) a.findViewById(R.id.btndnsyncstockrec)).performClick();
        idle();
        assertEquals("No new records found", message(a));
        assertEquals("1", query("select count(*) from Purchase"));

        ((Button) a.findViewById(R.id.btndnsyncstockret)).performClick();
        idle();
        assertEquals("1", query("select count(*) from Purchase_ret"));
        assertEquals(9.0, Double.parseDouble(query("select van_stock from products where PROD_CODE='P01'")), 0.001);
    }

    @Test
    public void voucherForAnUnknownProductIsRefused() throws Exception {
        startServer();
        set("isSales", "True");
        set("client_codew", "S9");
        WebSyncActivity a = click("UP", R.id.btndnsyncstockrec);
        assertTrue(message(a), message(a).startsWith("Product not found on device"));
        assertEquals("0", query("select count(*) from Purchase"));
    }

    @Test
    public void invalidCompanyIdIsRefused() throws Exception {
        startServer();
        set("client_type", "0");
        set("web_co_id", "0");
        // web_co_id 0 is refused with a message.
        assertEquals("Invalid Web Co ID", message(click("DOWN", R.id.btnCustomerSync)));
    }

    @Test
    public void homeStartsTheDailyProductDownload() throws Exception {
        startServer();
        MainActivity main = start(MainActivity.class);
        // Home's first started activity is WebSyncActivity with Option AUTOPRD. Run, it downloads
        // two products and finishes by itself.
        Intent auto = shadowOf(main).getNextStartedActivity();
        assertEquals("AUTOPRD", auto.getStringExtra("Option"));
        WebSyncActivity sync = start(auto, WebSyncActivity.class);
        assertTrue(sync.isFinishing());
        assertEquals("2", query("select count(*) from products"));
    }

    @Test
    public void homeShowsRemindersBadgeAndSlides() throws Exception {
        startServer();
        set("client_type", "0");
        set("slide_count", "2");
        MainActivity main = start(MainActivity.class);
        // One reminder from the server fills remindersCount. With slide_count 2, the slider's
        // first child holds a bitmap and the slider card is visible.
        assertEquals(Integer.valueOf(1), main.remindersCount);
        SliderView slider = main.findViewById(R.id.imageSlider);
        ImageView slide = (ImageView) slider.getChildAt(0);
        assertTrue(slide.getDrawable() instanceof BitmapDrawable);
        assertEquals(View.VISIBLE, main.findViewById(R.id.cv_slider_mainActivity).getVisibility());
    }

    @Test
    public void companyBannerIsFetchedAtLoginAndShownBySplash() throws Exception {
        startServer();
        // A splash runs once before login. LoginActivity starts DownloadCoMainPhoto, which is run
        // here by hand. The row for company 7 in co_photos then holds the two times checked below,
        // and a second splash shows a background image.
        Robolectric.buildActivity(SplashScreen.class).setup();
        LoginActivity login = start(LoginActivity.class);
        Intent fetch = shadowOf(login).getNextStartedService();
        assertEquals(DownloadCoMainPhoto.class.getName(), fetch.getComponent().getClassName());
        DownloadCoMainPhoto service = Robolectric.buildService(DownloadCoMainPhoto.class, fetch).create().get();
        service.onHandleIntent(fetch);
        Cursor c = new CoPhotoDbHelper(ctx).getReadableDatabase().rawQuery("select PHOTO_MAIN_TIME, CO_PHOTO_TIME from co_photos where COMP_ID=7", null);
        assertTrue(c.moveToFirst());
        assertEquals(1700000000L, c.getLong(0));
        assertEquals(1700000001L, c.getLong(1));
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        assertNotNull(((ImageView) splash.findViewById(R.id.imageViewbkg)).getDrawable());
    }
}
