/*
 * Checks three setting screens through their visible results: setting a lock password with length
 * validation, the lock manual web page, and the about, customer service and user info pages. For
 * the password, the UI flow is followed by a direct read of the server's stored value through
 * lockPassword. That helper reaches into the test server's private fields, so it depends on their
 * names staying db and locks.
 */
package com.melroren.android.lease;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;

import com.melroren.android.lease.activity.MyWebViewActivity;
import com.melroren.android.lease.activity.doorlock.SetDoorPwdActivity;
import com.melroren.android.lease.activity.setting.AboutUsActivity;
import com.melroren.android.lease.activity.setting.CostomServiceActivity;
import com.melroren.android.lease.activity.setting.SettingActivity;
import com.melroren.android.lease.activity.setting.UserInfoSetActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

public class PagesTest extends LeaseTest {

    /** The password the lease server holds for a lock. */
    @SuppressWarnings("unchecked")
    private Object lockPassword(long id) throws Exception {
        // Walks server().db.locks by reflection. Each lock is a map whose "id" is compared through
        // Number.longValue, so Integer and Long ids both match. Null is returned when no lock has
        // the id.
        Field f = server().getClass().getDeclaredField("db");
        f.setAccessible(true);
        Object db = f.get(server());
        f = db.getClass().getDeclaredField("locks");
        f.setAccessible(true);
        for (Map<?, ?> m : (List<Map<?, ?>>) f.get(db)) {
            if (((Number) m.get("id")).longValue() == id) {
                return m.get("password");
            }
        }
        return null;
    }

    @Test
    public void setDoorPassword() throws Exception {
        signIn(TENANT, 10);
        SetDoorPwdActivity a = start(SetDoorPwdActivity.class, new Intent(app, SetDoorPwdActivity.class).putExtra("lockId", 4001L));
        EditText e = a.findViewById(R.id.password_edit);
        // Both 9 and 11 digits give the same rejection toast. ShadowToast.reset clears it, so the
        // second pass cannot pass on the first pass's toast.
        for (String s : new String[]{"012345678", "01234567890"}) {
            e.setText(s);
            click(a, R.id.confirm_btn);
            assertEquals("密码必须是10位数字", ShadowToast.getTextOfLatestToast());
            ShadowToast.reset();
        }
        // Exactly 10 digits are accepted, and the server's copy of lock 4001 (the lockId extra)
        // then holds that string.
        e.setText("0123456789");
        click(a, R.id.confirm_btn);
        assertEquals("密码设置成功", toast());
        assertEquals("0123456789", lockPassword(4001));
    }

    @Test
    public void lockManual() {
        SettingActivity s = start(SettingActivity.class);
        click(s, R.id.setting_lock_desc);
        // The manual opens in MyWebViewActivity with the manual title, and its web view's last
        // loaded URL must be the handbook page.
        MyWebViewActivity w = follow(MyWebViewActivity.class);
        assertEquals("智能门锁说明", text(w, R.id.topbar_title));
        assertEquals("http://app.example/index.php/index/Apppage/handbook",
                shadowOf((WebView) w.findViewById(R.id.web_view)).getLastLoadedUrl());
    }

    @Test
    public void aboutServiceUserInfo() {
        SettingActivity s = start(SettingActivity.class);
        click(s, R.id.setting_lease_desc);
        // The about page shows the app name and version in app_version.
        assertEquals("开锁工具 1.0", text(follow(AboutUsActivity.class), R.id.app_version));
        CostomServiceActivity c = start(CostomServiceActivity.class);
        assertEquals("12345678901", text(c, R.id.phone_text));
        // The call button must start a dial intent whose data is tel: followed by the number shown
        // in phone_text.
        click(c, R.id.call_phone);
        assertEquals("tel:12345678901", dialed());
        assertEquals("个人中心", text(start(UserInfoSetActivity.class), R.id.topbar_title));
    }
}
