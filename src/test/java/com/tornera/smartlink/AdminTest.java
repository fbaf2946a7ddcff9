/*
 * Robolectric tests of the administration features: first-run seeding, exit cleanup, backup,
 * restore, settings, licence registration, password change, data clearing and temp-file clearing.
 * Each test builds state through AppTest's helpers (login file, products, customers, sales),
 * drives activities by menus, clicks and typing, then checks the database, files, toasts or
 * started intents. The exits helper turns a System.exit call into a caught exception so the test
 * can go on. The config helper reads a different database than AppTest's query.
 */
package com.tornera.smartlink;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.widget.CheckBox;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.Permission;
import java.util.zip.ZipFile;

public class AdminTest extends AppTest {

    /** Runs an action that ends in System.exit, and reports whether it tried to exit. */
    private boolean exits(Runnable action) {
        // Kept so the finally block can put it back; otherwise later tests would still run under
        // the manager that blocks exit.
        SecurityManager before = System.getSecurityManager();
        // A one-element array, because the anonymous class can only capture effectively final
        // locals but must still set the flag.
        final boolean[] exited = {false};
        System.setSecurityManager(new SecurityManager() {
            // An empty check lets every other permission pass, so only exit is intercepted.
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                // Records the attempt and throws, which stops the JVM from exiting and unwinds out
                // of action.run into the catch below.
                exited[0] = true;
                throw new SecurityException("exit");
            }
        });
        try {
            action.run();
        } catch (SecurityException e) {
            // the app's exit
        } finally {
            System.setSecurityManager(before);
        }
        // False means the action returned without ever calling System.exit.
        return exited[0];
    }

    /**
     * Reads through CoPhotoDbHelper, where conf_settings lives, rather than the financial-year
     * database that query uses; no rows gives null.
     */
    private String config(String sql) {
        Cursor c = new CoPhotoDbHelper(ctx).getReadableDatabase().rawQuery(sql, null);
        String v = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return v;
    }

    @Test
    public void firstRunAfterLoginSeedsSettingsOnce() {
        // Two starts from login with a count of 1 each time show First_Run is written once, and
        // the GST value set in between is not reset to OFF.
        start(new Intent(ctx, MainActivity.class).putExtra("fromlogin", "True"), MainActivity.class);
        assertEquals("1", config("select count(*) from conf_settings where set_name='First_Run'"));
        assertEquals("OFF", query("select set_value from settings where set_name='Tax_System'"));
        set("Tax_System", "GST");
        start(new Intent(ctx, MainActivity.class).putExtra("fromlogin", "True"), MainActivity.class);
        assertEquals("1", config("select count(*) from conf_settings where set_name='First_Run'"));
        assertEquals("GST", query("select set_value from settings where set_name='Tax_System'"));
    }

    @Test
    public void exitRemovesTheTemporaryDatabases() {
        // Both scratch databases are created so the test can tell which one exit deletes:
        // Reptemp.db goes, holdtemp.db stays.
        new PhotoDbHelper(ctx, "Reptemp.db").getWritableDatabase().close();
        new PhotoDbHelper(ctx, "holdtemp.db").getWritableDatabase().close();
        MainActivity main = start(MainActivity.class);
        // The back press shows the exit dialog; confirm presses its positive button inside exits.
        main.onBackPressed();
        assertTrue(exits(this::confirm));
        assertFalse(ctx.getDatabasePath("Reptemp.db").exists());
        assertTrue(ctx.getDatabasePath("holdtemp.db").exists());

        // Reptemp.db is made again to check that the Exit menu item removes it as well.
        new PhotoDbHelper(ctx, "Reptemp.db").getWritableDatabase().close();
        MainActivity again = start(MainActivity.class);
        assertTrue(exits(() -> menu(again, R.id.Exit)));
        assertFalse(ctx.getDatabasePath("Reptemp.db").exists());
    }

    @Test
    public void backupCopiesZipsAndShares() throws Exception {
        MainActivity main = start(MainActivity.class);
        menu(main, R.id.Backup);
        File dir = helper.getStorageDir(ctx);
        // Exactly one backup zip with two entries is expected, plus one copy ending in
        // -MANConfig.db.
        File[] zips = dir.listFiles((d, n) -> n.endsWith("-smartlinkData.zip"));
        assertEquals(1, zips.length);
        try (ZipFile zip = new ZipFile(zips[0])) {
            assertEquals(2, zip.size());
        }
        assertEquals(1, dir.listFiles((d, n) -> n.endsWith("-MANConfig.db")).length);
        // A null class takes the first started intent of any kind; here the chooser, whose wrapped
        // send intent must carry a content URI.
        Intent share = next(main, null);
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("content", ((android.net.Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
    }

    @Test
    public void restoreIsRefusedWithEntriesAndOtherwiseCopiesTheTables() throws Exception {
        // A separate database holding only the extra product P77 is copied into the storage folder
        // as restore.db for the Restore menu to read.
        SmartLinkDatabaseHelper other = new SmartLinkDatabaseHelper(ctx, "other.db");
        other.getWritableDatabase().execSQL("insert into products (PROD_CODE, PROD_NAME) values ('P77', 'Saved Tea')");
        other.close();
        Files.copy(ctx.getDatabasePath("other.db").toPath(), new File(helper.getStorageDir(ctx), "restore.db").toPath(), StandardCopyOption.REPLACE_EXISTING);

        // With a saved sale the restore is refused and P77 stays absent.
        product("P01", "Rice", "10", "8");
        long cust = customer("C001", "Alpha");
        makeSale(cust, "Rice", "1");
        MainActivity main = start(MainActivity.class);
        menu(main, R.id.Restore);
        assertEquals("Entries already made, cannot restore", ShadowToast.getTextOfLatestToast());
        assertNull(query("select PROD_NAME from products where PROD_CODE='P77'"));

        // Only sales are emptied, so the second restore replacing P01 with P77 shows that the
        // products table is copied over, not merged.
        sql("delete from sales");
        menu(main, R.id.Restore);
        assertEquals("Saved Tea", query("select PROD_NAME from products where PROD_CODE='P77'"));
        assertNull(query("select PROD_NAME from products where PROD_CODE='P01'"));
    }

    @Test
    public void settingsToggleEditAndAreRefusedToARestrictedUser() throws Exception {
        start(MainActivity.class);
        newBill(customer("C001", "Alpha"));
        SettingsActivity general = start(SettingsActivity.class, "Option", "General");
        ListView list = general.findViewById(R.id.ListViewSettings);
        int rows = list.getAdapter().getCount();
        assertTrue(rows > 0);
        // Keeps the first row of each value type; the test assumes the General list has at least
        // one Boolean and one String setting.
        int bool = -1, text = -1;
        for (int i = 0; i < rows; i++) {
            Cursor c = (Cursor) list.getAdapter().getItem(i);
            String type = c.getString(c.getColumnIndex("VALUE_TYPE"));
            if (bool < 0 && "Boolean".equals(type)) bool = i;
            if (text < 0 && "String".equals(type)) text = i;
        }
        Cursor b = (Cursor) list.getAdapter().getItem(bool);
        String name = b.getString(b.getColumnIndex("SET_NAME"));
        String was = query("select set_value from settings where set_name=?", name);
        // A Boolean row toggles its value directly, with no popup.
        clickRow(list, bool);
        assertNotEquals(was, query("select set_value from settings where set_name=?", name));

        Cursor t = (Cursor) list.getAdapter().getItem(text);
        String textName = t.getString(t.getColumnIndex("SET_NAME"));
        // A String row opens popSettings instead; the edit reaches the database only after answer
        // hands the popup's result back.
        clickRow(list, text);
        Intent edit = next(general, popSettings.class);
        popSettings pop = start(edit, popSettings.class);
        type(pop, R.id.EditTextSetValue, "Edited");
        click(pop, R.id.buttonOK);
        answer(general, edit, pop);
        assertEquals("Edited", query("select set_value from settings where set_name=?", textName));

        // The call runs before the WEB list is opened, and that list must then show two rows.
        helper.getWebUrl(db());
        SettingsActivity web = start(SettingsActivity.class, "Option", "WEB");
        assertEquals(2, ((ListView) web.findViewById(R.id.ListViewSettings)).getAdapter().getCount());
        // The login file now holds 0clerk, a user who is refused the settings menu with a toast
        // and no SettingsActivity start.
        login("0clerk");
        MainActivity main = start(MainActivity.class);
        menu(main, R.id.action_settings);
        assertEquals("No access for user", ShadowToast.getTextOfLatestToast());
        assertNull(next(main, SettingsActivity.class));
        start(OpenStockHome.class); // reads the clerk's rights, making those settings

        // Back as 1admin, the User list must show at least three rows after OpenStockHome has run
        // for the clerk.
        login("1admin");
        SettingsActivity user = start(SettingsActivity.class, "Option", "User");
        assertTrue(((ListView) user.findViewById(R.id.ListViewSettings)).getAdapter().getCount() >= 3);
    }

    @Test
    public void licenceScreenShowsTheIdsAndRefusesAWrongKey() {
        Register register = start(Register.class);
        assertTrue(text(register, R.id.tvDeviceIDs).contains("Device ID"));
        // The expected app ID is rebuilt from the IMEI, Android ID and install ID, so the screen
        // must show exactly this key.
        String key = helper.generateInstallKey(helper.getImei(ctx), helper.getAndroidId(ctx), helper.getInstallId(ctx));
        assertEquals(key, text(register, R.id.editTextAppID));
        // An 18-digit key that is not valid for this device gives a toast and leaves the device
        // unregistered.
        type(register, R.id.editTextLicKey, "123456789012345678");
        click(register, R.id.buttonReg);
        assertEquals("Invalid License key", ShadowToast.getTextOfLatestToast());
        assertFalse(helper.isRegisteredDevice(db(), ctx));
    }

    @Test
    public void passwordIsChangedAndTheNewOneLogsIn() throws Exception {
        ChangePass change = start(ChangePass.class);
        assertEquals("admin", text(change, R.id.editTextusername));
        type(change, R.id.editTextCurrentpass, "wrong");
        type(change, R.id.editTextNewpass1, "secret");
        type(change, R.id.editTextNewpass2, "secret");
        click(change, R.id.buttonChangepass);
        // A wrong current password leaves the screen open; the right one finishes it.
        assertFalse(change.isFinishing());
        type(change, R.id.editTextCurrentpass, "admin");
        click(change, R.id.buttonChangepass);
        assertTrue(change.isFinishing());

        LoginActivity login = start(LoginActivity.class);
        type(login, R.id.editTextusername, "admin");
        // Logs in with "Secret" although "secret" was set, and MainActivity still starts, so this
        // login accepts that difference in case.
        type(login, R.id.editTextpassword, "Secret");
        click(login, R.id.buttonLogin);
        assertNotNull(next(login, MainActivity.class));
    }

    @Test
    public void clearDataNeedsTheConfirmationPhrase() {
        product("P01", "Rice", "10", "8");
        ClearData clear = start(ClearData.class);
        ((CheckBox) clear.findViewById(R.id.checkBoxDelProd)).setChecked(true);
        // A wrong phrase leaves the product in place; only the exact phrase deletes it with the
        // product box ticked.
        type(clear, R.id.editTextconf, "yes please");
        click(clear, R.id.buttonDelEntry);
        assertEquals("Confirmation text incorrect or empty", text(clear, R.id.textViewmess));
        assertEquals("1", query("select count(*) from products"));
        type(clear, R.id.editTextconf, "Delete my data, i agree");
        click(clear, R.id.buttonDelEntry);
        assertEquals("0", query("select count(*) from products"));
    }

    @Test
    public void clearTempFilesRemovesTheScratchDatabasesAndSnapshots() {
        product("P01", "Rice", "10", "8");
        new PhotoDbHelper(ctx, "holdtemp.db").getWritableDatabase().close();
        new PhotoDbHelper(ctx, "Reptemp.db").getWritableDatabase().close();
        // Starting the activity does the clearing: both scratch databases are gone, and one file
        // ending in smartlink.db is left in storage.
        start(ClearTempfiles.class);
        assertFalse(ctx.getDatabasePath("holdtemp.db").exists());
        assertFalse(ctx.getDatabasePath("Reptemp.db").exists());
        assertEquals(1, helper.getStorageDir(ctx).listFiles((d, n) -> n.endsWith("smartlink.db")).length);
    }
}
