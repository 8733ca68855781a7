/*
 * Robolectric tests of the account flows, run against stub WeChat and lease servers. They cover
 * routing after WeChat sign-in, binding a mobile number with an SMS code, logging out from two
 * screens, the crash-log handler, the ApiResponse accessors including a call that fails, and the
 * CommonUtils and LeaseUtil rules. Within a test, the SharedData state written by one step carries
 * over to the next, and some asserts depend on that.
 */
package com.melroren.android.lease;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import com.melroren.android.lease.activity.*;
import com.melroren.android.lease.activity.certify.*;
import com.melroren.android.lease.activity.setting.SettingActivity;
import com.melroren.android.lease.util.*;
import com.melroren.android.lease.util.http.ApiResponse;
import com.melroren.android.lease.util.http.service.ServiceRequest;
import com.melroren.android.lease.wxapi.WXEntryActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Calendar;

import stubs.server.LeaseServer;
import stubs.server.WechatServer;

public class AccountTest extends LeaseTest {

    /** Signs in through the login button as that WeChat user; gives the screen routed to. */
    private Intent weChat(String openid) {
        // The stub WeChat server answers as this openid, which decides where the app routes.
        WechatServer.setUser(openid);
        click(start(LoginActivity.class), R.id.wx_login_btn);
        follow(WXEntryActivity.class);
        // Routing happens after an asynchronous server call, so the test waits until an activity
        // is queued. peek leaves the intent queued and get then removes it.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    private static String name(Intent i) {
        return i.getComponent().getClassName();
    }

    @Test
    public void weChatSignInRoutesByUser() {
        assertEquals(HomeTabActivity.class.getName(), name(weChat("wx_openid_tenant")));
        assertEquals(TENANT, SharedData.getInstance().getUserId());
        // A user who is known but uncertified goes to certification, and that user's id is still
        // stored.
        assertEquals(ScanCertifyActivity.class.getName(), name(weChat("wx_openid_uncertified")));
        assertEquals(UNCERTIFIED, SharedData.getInstance().getUserId());
        // An unknown openid leads to mobile binding.
        assertEquals(BindingMobileActivity.class.getName(), name(weChat("wx_openid_newcomer")));
    }

    @Test
    public void bindMobile() {
        BindingMobileActivity b = start(BindingMobileActivity.class, weChat("wx_openid_newcomer"));
        click(b, R.id.phone_code_text);
        // An empty number is rejected before any request is made.
        assertEquals("请输入手机号码", toast());
        EditText mobile = b.findViewById(R.id.mobile);
        // Ten digits fail the format check; the eleven-digit number below passes.
        mobile.setText("1390000000");
        click(b, R.id.phone_code_text);
        assertEquals("手机号码格式不正确", toast());
        mobile.setText("13900000009");
        click(b, R.id.phone_code_text);
        // The stub server records each code it sends, and sending is asynchronous, so the test
        // waits until the code exists.
        waitFor(() -> LeaseServer.lastCode("13900000009") != null);
        ((EditText) b.findViewById(R.id.phone_code)).setText(LeaseServer.lastCode("13900000009"));
        click(b, R.id.confirm_btn);
        waitFor(b::isFinishing);
        assertEquals(ScanCertifyActivity.class.getName(), name(shadowOf(app).getNextStartedActivity()));
        // Checks on the server side that the openid is now bound to the mobile and to the same
        // user id the app stored. r keeps its reply after execute(), which is why the second
        // assert can read it again.
        ServiceRequest r = new ServiceRequest("User.GetUserByThirdOpenId");
        r.put("openId", "wx_openid_newcomer");
        assertEquals("13900000009", r.execute().getInfoMap().get("mobile"));
        assertEquals(SharedData.getInstance().getUserId(), CommonUtils.toLong(r.getInfoMap().get("user_id"), 0));
        assertEquals("13900000009", SharedData.getInstance().getMobile());
    }

    /**
     * Logging out resets the stored id to 0 and reopens LoginActivity with action "logout".
     */
    private void assertLoggedOut() {
        assertEquals(0, SharedData.getInstance().getUserId());
        Intent login = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), name(login));
        assertEquals("logout", login.getStringExtra("action"));
    }

    @Test
    public void logout() {
        signIn(TENANT, 10);
        HomeTabActivity home = start(HomeTabActivity.class);
        SettingActivity s = start(SettingActivity.class);
        click(s, R.id.logout_btn);
        // Logging out from settings finishes the home screen as well, not only the settings
        // screen.
        assertTrue(home.isFinishing() && s.isFinishing());
        assertLoggedOut();
        // The back button on the certification screen of an uncertified user also logs out.
        signIn(UNCERTIFIED, 0);
        ScanCertifyActivity c = start(ScanCertifyActivity.class);
        click(c, R.id.login_back);
        assertTrue(c.isFinishing());
        assertLoggedOut();
    }

    @Test
    public void crashLog() throws Exception {
        // The default handler is called directly so the test thread does not really crash; the
        // app's handler is expected to write the message into the crash-log directory.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("t1 crash"));
        String all = "";
        // All files are read because the name of the log file is not known.
        for (File f : LeaseUtil.getCrashLogDir().listFiles()) {
            all += new String(Files.readAllBytes(f.toPath()));
        }
        assertTrue(all.contains("t1 crash"));
    }

    @Test
    public void apiResponseReadsReplies() {
        signIn(TENANT, 10);
        ApiResponse r = new ServiceRequest("User.GetUserById").execute();
        assertEquals("李小明", r.getInfoMap().get("name"));
        assertNull(r.getInfoList());
        ServiceRequest list = new ServiceRequest("Lock.GetHasLockBuilding");
        list.put("id", TENANT);
        // Gson reads the number as a Double, so the id compares as 2001.0.
        assertEquals(2001.0, list.execute().getInfoList().get(0).get("id"));
        assertNull(list.getInfoMap());
        r = new ServiceRequest("User.UpdateUserAvatar").execute();
        assertEquals(200, r.getRet());
        assertEquals("没有要更新的信息", r.getMsg());
        assertNull(r.getData());
        assertEquals(-1, r.getCode());
        assertNull(r.getInfoMap());
        String api = System.getProperty("lease.api");
        // Nothing listens on loopback port 1, so the connection is refused and execute() leaves
        // the response null.
        System.setProperty("lease.api", "http://127.0.0.1:1/");
        try {
            assertNull(new ServiceRequest("User.GetUserById").execute().getResponse());
            // A submit whose call fails must only close the progress dialog: no alert, no toast,
            // the screen stays open and the entered name is kept.
            CertifyUserActivity c = start(CertifyUserActivity.class,
                    new Intent().putExtra("name", "李小明").putExtra("idCard", "310104199007222349"));
            click(c, R.id.submit_btn);
            waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
            assertFalse(c.isFinishing());
            assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
            assertNull(ShadowToast.getLatestToast());
            assertEquals("李小明", text(c, R.id.name));
        } finally {
            // Restored in finally so that later tests reach the stub server again.
            System.setProperty("lease.api", api);
        }
    }

    @Test
    public void commonUtilsRules() throws Exception {
        // toInt truncates 3.9 to 3, trims spaces, accepts "2.0" and falls back to the default on
        // text that is not a number or on null.
        assertEquals(3, CommonUtils.toInt(3.9, 0));
        assertEquals(12, CommonUtils.toInt(" 12 ", 0));
        assertEquals(2, CommonUtils.toInt("2.0", 0));
        assertEquals(7, CommonUtils.toInt("x", 7));
        assertEquals(7, CommonUtils.toInt(null, 7));
        // The Double that Gson produces for a phone number converts back to the exact long.
        assertEquals(13800000001L, CommonUtils.toLong(1.3800000001E10, 0));
        assertEquals(4001L, CommonUtils.toLong(4001, 0));
        assertTrue(CommonUtils.isPhoneNumber("19912345678"));
        // Rejected in turn: null, empty, a second digit of 2, ten digits, twelve digits, and a
        // letter.
        for (String s : new String[]{null, "", "12912345678", "1391234567", "139123456789", "1391234567a"}) {
            assertFalse(s, CommonUtils.isPhoneNumber(s));
        }
        // The first call is not a fast click; an immediate second call is.
        assertFalse(CommonUtils.isFastClick());
        assertTrue(CommonUtils.isFastClick());
        Field last = CommonUtils.class.getDeclaredField("lastClickTime");
        last.setAccessible(true);
        // Moves the last click 501 ms into the past, which is enough for the next call to count as
        // slow again.
        last.set(null, System.currentTimeMillis() - 501);
        assertFalse(CommonUtils.isFastClick());
    }

    @Test
    public void leaseUtilDates() {
        Calendar c = Calendar.getInstance();
        // clear() zeroes the milliseconds so that the parsed value can match exactly.
        c.clear();
        c.set(2024, Calendar.DECEMBER, 30, 13, 5, 9);
        assertEquals(c.getTimeInMillis(), LeaseUtil.parseDateTime("2024-12-30 13:05:09"));
        assertEquals("2024-12-30", LeaseUtil.formatDate(c.getTimeInMillis()));
        assertEquals("2024-12-30", LeaseUtil.normalizeDate("2024-12-30 23:59:59"));
        // A date without a time does not parse and gives 0.
        assertEquals(0, LeaseUtil.parseDateTime("2024-12-30"));
        // A date in another layout normalises to the day of time 0 as formatDate shows it.
        assertEquals(LeaseUtil.formatDate(0), LeaseUtil.normalizeDate("30/12/2024"));
    }
}
