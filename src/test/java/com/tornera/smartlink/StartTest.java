/*
 * Checks start-up: the launcher entry, the splash hand-off to login, credential checks, and the
 * home grid for default and salesman settings. loginAs fills and submits the login form and
 * returns the intent it starts, or null when none is started.
 */
package com.tornera.smartlink;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Typeface;
import android.widget.TextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;

public class StartTest extends AppTest {

    private Intent loginAs(String user, String pass) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.editTextusername)).setText(user);
        ((EditText) login.findViewById(R.id.editTextpassword)).setText(pass);
        ((Button) login.findViewById(R.id.buttonLogin)).performClick();
        return shadowOf(login).getNextStartedActivity();
    }

    @Test
    public void launcherShowsSplashThenLoginThenHomeGrid() {
        // loginInfo.log is removed first; the refused login below must not create it.
        new File(ctx.getFilesDir(), "loginInfo.log").delete();
        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        assertEquals(SplashScreen.class.getName(), launch.getComponent().getClassName());
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, launch).setup().get();
        assertEquals(Typeface.createFromAsset(ctx.getAssets(), "fonts/Courgette-Regular.ttf"), ((TextView) splash.findViewById(R.id.textViewterms)).getTypeface());
        // The splash hands off to login only once the main looper has advanced three seconds.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(LoginActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());

        // A password padded with spaces is still accepted. The login marks fromlogin True and sets
        // the login day to 1.
        Intent home = loginAs("Admin", " admin ");
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("True", home.getStringExtra("fromlogin"));
        assertEquals(1, helper.getLoginDay(ctx));

        MainActivity main = start(home, MainActivity.class);
        GridView grid = main.findViewById(R.id.gridmenu);
        // Default settings give five tiles; the salesman settings below give eleven.
        assertEquals(5, grid.getAdapter().getCount());
        assertFalse(main.isFinishing());
    }

    @Test
    public void wrongPasswordIsRefused() {
        new File(ctx.getFilesDir(), "loginInfo.log").delete();
        assertNull(loginAs("admin", "wrong"));
        assertFalse(new File(ctx.getFilesDir(), "loginInfo.log").exists());
    }

    @Test
    public void salesmanGridAndAboutItem() {
        set("client_type", "0");
        set("isSales", "True");
        MainActivity main = start(MainActivity.class);
        assertEquals(11, ((GridView) main.findViewById(R.id.gridmenu)).getAdapter().getCount());
        main.onOptionsItemSelected(new RoboMenuItem(R.id.About));
        Intent about = shadowOf(main).getNextStartedActivity();
        while (about != null && !about.getComponent().getClassName().equals(Support.class.getName())) about = shadowOf(main).getNextStartedActivity();
        assertNotNull(about);
        assertEquals("Version = 1.0", text(start(about, Support.class), R.id.tvVersion));
    }
}
