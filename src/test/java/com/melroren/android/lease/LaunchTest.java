package com.melroren.android.lease;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import com.melroren.android.lease.activity.LoginActivity;

import org.junit.Test;

public class LaunchTest extends LeaseTest {

    @Test
    public void launchShowsLoginScreen() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
        LoginActivity login = start(LoginActivity.class, launch);
        assertNotNull(app.wxApi);
        assertNotNull(login.findViewById(R.id.topbar_title));
    }
}
