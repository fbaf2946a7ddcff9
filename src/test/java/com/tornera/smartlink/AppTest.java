package com.tornera.smartlink;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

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
}
