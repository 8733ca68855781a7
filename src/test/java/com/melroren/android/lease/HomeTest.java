/*
 * Drives the home screen through its door-lock and user-centre tabs against the seeded servers,
 * using the base class to start screens and to wait on background requests. Most tests begin with
 * home(), which signs in, may store a default door, and waits for the fragment's lockViews list.
 * The helpers reach that list and CommonUtils' click timestamp by reflection, tap the first lock
 * page, and read back texts, icons, dialogs and toasts. Screens launched for a result are started
 * with follow() and answered with result(), so the order start, act, result matters.
 */
package com.melroren.android.lease;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.drawable.AnimationDrawable;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.app.commonlib.customer.PopupMenu;
import com.melroren.android.lease.activity.HomeTabActivity;
import com.melroren.android.lease.activity.doorlock.*;
import com.melroren.android.lease.activity.gesture.*;
import com.melroren.android.lease.activity.setting.BreakDownActivity;
import com.melroren.android.lease.fragment.DoorLockFragment;
import com.melroren.android.lease.util.CommonUtils;
import com.melroren.android.lease.util.SharedData;
import com.melroren.android.lease.util.http.service.ServiceRequest;
import com.facebook.drawee.view.SimpleDraweeView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.*;
import java.util.*;

public class HomeTest extends LeaseTest {
    private HomeTabActivity home;
    private DoorLockFragment door;

    /**
     * The wait on lockViews happens only when a default door is stored, since only then is there a
     * house whose locks can fill it. With none stored, the test goes on as soon as the activity is
     * set up.
     */
    private void home(long user, String house) {
        signIn(user, 10);
        if (house != null) SharedData.getInstance().setDefaultOpenDoor(house);
        home = start(HomeTabActivity.class);
        door = (DoorLockFragment) home.getFragmentManager().findFragmentByTag("door_lock");
        if (!SharedData.getInstance().getDefaultOpenDoor().isEmpty()) waitFor(() -> pages() != null);
    }

    /**
     * Builds the stored default-door JSON. As the tests below check, brand_id picks the flow a tap
     * runs: 0 and 1 animate the open, 2 and 3 show a one-time password, and 7 leaves the label
     * unchanged.
     */
    private String house(long id, int brand) {
        return "{\"house_name\":\"h\",\"house_address\":\"a\",\"house_id\":" + id + ",\"brand_id\":" + brand + "}";
    }

    /**
     * With a null object it returns the accessible Field itself, so a caller can set a static;
     * otherwise it returns the field's value in o.
     */
    private Object field(Object o, Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return o == null ? f : f.get(o);
    }

    /**
     * Reads the fragment's private lockViews list, one view per lock page. It is null until the
     * fragment fills it, which home() and the tests wait on.
     */
    @SuppressWarnings("unchecked")
    private List<View> pages() throws Exception {
        return (List<View>) field(door, DoorLockFragment.class, "lockViews");
    }

    private <T extends View> T doorView(int id) {
        return door.getView().findViewById(id);
    }

    private String textOf(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Sets CommonUtils' static lastClickTime to -9999 before clicking the first lock page, so each
     * tap in a test is handled however recently the last one was made. Returns the page so its
     * texts can be read.
     */
    private View tap() throws Exception {
        ((Field) field(null, CommonUtils.class, "lastClickTime")).set(null, -9999L);
        View page = pages().get(0);
        page.performClick();
        return page;
    }

    /**
     * A watcher, added before the tap so no change is missed, records every text the open label
     * takes, joined with '|'. The wait needs exactly those two texts in that order, so an extra or
     * missing change times out. After that, the lock bar image must be an animation.
     */
    private void opening() throws Exception {
        StringBuilder seen = new StringBuilder();
        View page = pages().get(0);
        ((TextView) page.findViewById(R.id.door_open_lock_text)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {
            }

            public void onTextChanged(CharSequence s, int a, int b, int c) {
                seen.append(s).append('|');
            }

            public void afterTextChanged(Editable e) {
            }
        });
        tap();
        waitFor(() -> seen.toString().equals("请拧门把手|点击开门|"));
        assertTrue(((ImageView) page.findViewById(R.id.door_lock_bar)).getDrawable() instanceof AnimationDrawable);
    }

    private void press(int id) {
        doorView(id).performClick();
    }

    /**
     * Hands the finished screen's result code and intent back to home, as the answer to the
     * request whose intent started it, as the system would on finish.
     */
    private void result(Activity a) {
        shadowOf(home).receiveResult(a.getIntent(), shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
    }

    /**
     * Fetches up to 100 opening-log entries of lock 4001 straight from the server, so a test can
     * count whether a tap logged an open.
     */
    private List<Map<String, Object>> log() {
        ServiceRequest r = new ServiceRequest("Lock.GetLog");
        r.put("lockId", 4001);
        r.put("size", 100);
        return r.execute().getInfoList();
    }

    /**
     * Lays the gesture grid out at 300 by 300 so its nodes get positions, then touches the centre
     * of each listed node, numbered from 1. The first touch is a down, the last an up, the rest
     * moves. For 1, 2, 3, 6 that means down on child 0, moves over children 1 and 2, and up on
     * child 5; a single code gives only a down.
     */
    private void draw(Activity a, int... codes) {
        ViewGroup g = (ViewGroup) ((ViewGroup) a.findViewById(R.id.gesture_container)).getChildAt(0);
        int s = MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY);
        g.measure(s, s);
        g.layout(0, 0, 300, 300);
        for (int i = 0; i < codes.length; i++) {
            View n = g.getChildAt(codes[i] - 1);
            int act = i == 0 ? MotionEvent.ACTION_DOWN : i == codes.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            g.dispatchTouchEvent(MotionEvent.obtain(0, 0, act, (n.getLeft() + n.getRight()) / 2f, (n.getTop() + n.getBottom()) / 2f, 0));
        }
    }

    /**
     * Gives the resource id the ImageView's current drawable was created from, for comparison with
     * R.mipmap ids.
     */
    private int icon(int id) {
        return shadowOf(((ImageView) doorView(id)).getDrawable()).getCreatedFromResId();
    }

    private <T extends View> T menu(int id) {
        return shadowOf(app).getLatestPopupWindow().getContentView().findViewById(id);
    }

    @Test
    public void tabsSwitchBetweenDoorAndUserCenter() {
        // Even with no stored door, the home screen opens on the door tab, and each tab click also
        // hides the other fragment.
        home(TENANT, null);
        assertTrue(door.isVisible());
        assertEquals("我要开门", textOf(door.getView(), R.id.topbar_title));
        click(home, R.id.tab_user_center);
        Fragment uc = home.getFragmentManager().findFragmentByTag("user_center");
        assertTrue(uc.isVisible() && !door.isVisible());
        assertEquals("个人中心", textOf(uc.getView(), R.id.topbar_title));
        click(home, R.id.tab_door_lock);
        assertTrue(door.isVisible() && !uc.isVisible());
    }

    @Test
    public void houseChoiceShowsLocksAndIsRestored() throws Exception {
        home(TENANT, null);
        // Picking the first house returns to home through result(), after which the lock pages
        // load.
        press(R.id.house_view);
        DoorHouseListActivity list = follow(DoorHouseListActivity.class);
        ListView lv = list.findViewById(R.id.listView);
        waitFor(() -> lv.getAdapter().getCount() > 2);
        lv.performItemClick(null, 0, 0);
        result(list);
        waitFor(() -> pages() != null);
        // The second pass restarts home without passing a house. The name, the two lock pages, the
        // lock name, signal, power and brand logo must therefore come from the choice stored in
        // the first pass.
        for (int i = 0; i < 2; i++) {
            if (i > 0) home(TENANT, null);
            assertEquals("阳光公寓301/幸福路88号", textOf(door.getView(), R.id.house_name));
            assertEquals(2, ((ViewPager) doorView(R.id.door_view_pager)).getAdapter().getCount());
            assertEquals("大门", textOf(door.getView(), R.id.lock_name));
            assertEquals("强", textOf(door.getView(), R.id.sign_text));
            assertEquals("85%", textOf(door.getView(), R.id.power_text));
            SimpleDraweeView logo = doorView(R.id.house_brand_img);
            waitFor(() -> String.valueOf(logo.getController()).contains("http://cdn.example/brand/vshare.png"));
        }
    }

    @Test
    public void openDoorAnimatesOrToastsRefusal() throws Exception {
        // Brand 1: the tap animates the open, and the server logs it, which gives the count below.
        home(TENANT, house(2001, 1));
        opening();
        assertEquals(15, log().size());
        // The landlord freezes lock 4001 through the server directly. The next tap must only toast
        // the refusal, and the unchanged count shows that no open was logged.
        ServiceRequest freeze = new ServiceRequest("Lock.freezeDoor");
        freeze.put("userId", LANDLORD);
        freeze.put("lockId", 4001);
        freeze.put("action", "0");
        assertEquals(0, freeze.execute().getCode());
        tap();
        assertEquals("该房间已被房东锁定，无法开门", toast());
        assertEquals(15, log().size());
    }

    @Test
    public void oneTimePasswordDialog() throws Exception {
        // Brand 2: the label asks the user to fetch a password, and the tap shows it in an alert
        // as ten digits.
        home(TENANT, house(2002, 2));
        assertEquals("点击获取动态密码", textOf(tap(), R.id.door_open_lock_text));
        assertTrue(alert().matches("您的动态密码是：\\d{10}"));
    }

    @Test
    public void authAndRecordsBehindGesture() {
        // The records button first demands a gesture: drawing the same pattern twice sets it, and
        // that result opens the records screen. The auth button asks to verify the pattern
        // instead, and drawing it again opens the auth screen.
        home(TENANT, null);
        press(R.id.door_open_record_btn);
        GestureLockActivity create = follow(GestureLockActivity.class);
        draw(create, 1, 2, 3, 6);
        draw(create, 1, 2, 3, 6);
        result(create);
        follow(DoorOpenRecordActivity.class);
        press(R.id.door_auth_btn);
        GestureVerifyActivity verify = follow(GestureVerifyActivity.class);
        // Gives the verify screen a calling activity, as a launch for result would, before its
        // result is handed back.
        shadowOf(verify).setCallingActivity(home.getComponentName());
        draw(verify, 1, 2, 3, 6);
        result(verify);
        follow(DoorAuthActivity.class);
    }

    @Test
    public void doorFaultCallsRepairPhone() {
        // The fault button opens the repair screen, whose call button dials the shown number as a
        // tel: URI.
        home(TENANT, null);
        press(R.id.door_error_btn);
        BreakDownActivity b = follow(BreakDownActivity.class);
        assertEquals("12345678901", text(b, R.id.phone_text));
        click(b, R.id.call_phone);
        assertEquals("tel:12345678901", dialed());
    }

    @Test
    public void signalAndBatteryBands() throws Exception {
        home(TENANT, null);
        // Calls the private showLockInfo directly, one map per row of {rssi_str, electric, sign
        // icon, power icon}. Rows run in order, so a kept icon is the previous row's. The rows
        // give power1 for 1 to 25, power2 for 26 to 50, power3 for 51 to 75 and power4 for 76 to
        // 100; for example, 25 gives power1 and 26 gives power2.
        Method show = DoorLockFragment.class.getDeclaredMethod("showLockInfo", Map.class);
        show.setAccessible(true);
        int s4 = R.mipmap.sign4, s2 = R.mipmap.sign2, s1 = R.mipmap.sign1, s0 = R.mipmap.sign0;
        int p1 = R.mipmap.power1, p2 = R.mipmap.power2, p3 = R.mipmap.power3, p4 = R.mipmap.power4;
        // each band edge follows another icon; 0, 101, -5 and unknown signals keep the previous one
        Object[][] rows = {{"强", 1, s4, p1}, {"一般", 26, s2, p2}, {"弱", 25, s1, p1}, {"无", 51, s0, p3},
                {"其他", 50, s0, p2}, {"强", 76, s4, p4}, {null, 75, s4, p3}, {"一般", 100, s2, p4},
                {"弱", 1, s1, p1}, {"无", 0, s0, p1}, {"强", 101, s4, p1}, {"弱", -5, s1, p1}};
        for (Object[] r : rows) {
            Map<String, Object> info = new HashMap<>();
            info.put("lockname", "L");
            info.put("rssi_str", r[0]);
            info.put("electric", r[1]);
            show.invoke(door, info);
            // The percent text always shows the raw electric value, even 101 or -5. A failed icon
            // check is labelled with its row's signal and level.
            assertEquals(r[1] + "%", textOf(door.getView(), R.id.power_text));
            assertEquals(r[0] + "/" + r[1], r[2], icon(R.id.sign_img));
            assertEquals(r[0] + "/" + r[1], r[3], icon(R.id.power_img));
        }
        // A null map shows the no-lock placeholder name.
        show.invoke(door, (Object) null);
        assertEquals("暂无门锁", textOf(door.getView(), R.id.lock_name));
    }

    @Test
    public void brandBranches() throws Exception {
        // Brand 0 animates like brand 1, here for the landlord. Brand 3 shows a password alert
        // like brand 2. Brand 7 leaves the label unchanged, with no dialog showing and no toast in
        // the whole test.
        home(LANDLORD, house(2003, 0));
        opening();
        home(TENANT, house(2001, 3));
        tap();
        assertTrue(alert().startsWith("您的动态密码是："));
        home(TENANT, house(2001, 7));
        assertEquals("点击开门", textOf(tap(), R.id.door_open_lock_text));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void popupMenuGivesChosenItem() {
        home(TENANT, null);
        // The listener writes the position followed by the title, or "cancel", into got, so each
        // action's outcome can be checked in turn.
        String[] got = new String[1];
        String[] labels = {"拍照", "相册"};
        PopupMenu.MenuListener l = new PopupMenu.MenuListener() {
            public void onCancel() {
                got[0] = "cancel";
            }

            public void onItemClick(int position, String title) {
                got[0] = position + title;
            }
        };
        PopupMenu.showMenu(home, labels, l);
        // Keeps the first window so the test can check that choosing item 1 closes it.
        PopupWindow w = shadowOf(app).getLatestPopupWindow();
        ((ListView) menu(com.app.commonlib.R.id.plistview)).performItemClick(null, 1, 1);
        assertEquals("1相册", got[0]);
        assertFalse(w.isShowing());
        PopupMenu.showMenu(home, labels, l);
        // The cancel view calls onCancel, not onItemClick.
        menu(com.app.commonlib.R.id.cancel_textView_ly).performClick();
        assertEquals("cancel", got[0]);
        // showPublicMenu is anchored at the house view and takes a lambda listener; choosing item
        // 0 reports that position with its label.
        PopupMenu.showPublicMenu(home, doorView(R.id.house_view), labels, (pos, title) -> got[0] = pos + title, 0, 0);
        ((ListView) menu(com.app.commonlib.R.id.plistview)).performItemClick(null, 0, 0);
        assertEquals("0拍照", got[0]);
    }
}
