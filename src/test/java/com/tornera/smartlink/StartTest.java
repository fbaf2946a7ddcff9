package com.tornera.smartlink;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    private Intent login(String user, String pass) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.editTextusername)).setText(user);
        ((EditText) login.findViewById(R.id.editTextpassword)).setText(pass);
        ((Button) login.findViewById(R.id.buttonLogin)).performClick();
        return shadowOf(login).getNextStartedActivity();
    }

    @Test
    public void launcherShowsSplashThenLoginThenHomeGrid() {
        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        assertEquals(SplashScreen.class.getName(), launch.getComponent().getClassName());
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, launch).setup().get();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(LoginActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());

        Intent home = login("Admin", " admin ");
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("True", home.getStringExtra("fromlogin"));
        assertEquals(1, new SmartLinkHelper().getLoginDay(ctx));

        MainActivity main = Robolectric.buildActivity(MainActivity.class, home).setup().get();
        GridView grid = main.findViewById(R.id.gridmenu);
        assertTrue(grid.getAdapter().getCount() >= 5);
        assertFalse(main.isFinishing());
    }

    @Test
    public void wrongPasswordIsRefused() {
        assertNull(login("admin", "wrong"));
        assertFalse(new File(ctx.getFilesDir(), "loginInfo.log").exists());
    }
}
