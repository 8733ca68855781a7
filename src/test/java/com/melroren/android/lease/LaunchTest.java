/*
 * Checks the launcher entry: the app's launch intent must name LoginActivity. Starting that
 * activity must leave the application with wxApi set, CrashHandler as the default uncaught handler
 * and Fresco initialised, with the login layout shown.
 */
package com.melroren.android.lease;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.melroren.android.lease.activity.LoginActivity;
import com.melroren.android.lease.util.CrashHandler;

import org.junit.Test;

public class LaunchTest extends LeaseTest {

    @Test
    public void launchShowsLoginScreen() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
        LoginActivity login = start(LoginActivity.class, launch);
        assertNotNull(app.wxApi);
        assertSame(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
        assertTrue(Fresco.hasBeenInitialized());
        assertNotNull(login.findViewById(R.id.topbar_title));
    }
}
