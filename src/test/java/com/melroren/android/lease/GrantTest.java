/*
 * Tests the landlord's door-lock authorisation screens against the stub lease server. The cases
 * are: granting a chosen house door to several phone users with a type, length and dates; password
 * grants and their input checks; searching the grant list and opening row menus; locking,
 * stopping, restoring and deleting grants; editing a grant; button visibility for each kind of
 * grant record; and how a server refusal differs from a failed call. The helpers drive popups,
 * date pickers and confirmation alerts, and grant() reads the server's auth list back to see what
 * was stored. Every test signs in as LANDLORD first.
 */
package com.melroren.android.lease;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.melroren.android.lease.activity.doorlock.*;
import com.melroren.android.lease.activity.doorlock.adapter.DoorAuthAdapter;
import com.melroren.android.lease.util.http.ApiResponse;
import com.melroren.android.lease.util.http.service.ServiceRequest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

public class GrantTest extends LeaseTest {
    /**
     * Tomorrow and nine days ahead as yyyy-MM-dd strings, so the dates picked are always in the
     * future.
     */
    static final String D1 = LocalDate.now().plusDays(1) + "", D9 = LocalDate.now().plusDays(9) + "";

    @Before
    public void landlord() {
        // Signs in as a certified landlord (name state 10) before each test.
        signIn(LANDLORD, 10);
    }

    @Test
    public void phoneGrant() {
        DoorAuthActivity a = start(DoorAuthActivity.class);
        click(a, R.id.confirm_btn);
        assertEquals("请选择房源", toast());
        click(a, R.id.house_view);
        // The house-list intent is peeked before follow() takes it, so that its result can be
        // delivered back to a with receiveResult.
        Intent req = shadowOf(app).peekNextStartedActivity();
        DoorHouseListActivity h = follow(DoorHouseListActivity.class);
        ListView lv = h.findViewById(R.id.listView);
        // Waits for the house list to load before picking its first row.
        waitFor(() -> lv.getAdapter().getCount() > 3);
        lv.performItemClick(null, 0, 0);
        shadowOf(a).receiveResult(req, shadowOf(h).getResultCode(), shadowOf(h).getResultIntent());
        ViewGroup doors = a.findViewById(R.id.house_door_view);
        // The chosen house has two doors; choosing the first one is what gets past the door check.
        waitFor(() -> doors.getChildCount() == 2);
        assertEquals("阳光公寓301", text(a, R.id.house_name));
        click(a, R.id.confirm_btn);
        assertEquals("请选择房门", toast());
        doors.getChildAt(0).findViewById(R.id.btn_view).performClick();
        click(a, R.id.confirm_btn);
        assertEquals("被授权人手机号码", toast());
        ViewGroup users = a.findViewById(R.id.door_auth_user_view);
        // Adds two rows and deletes the empty third, leaving the two that are filled in.
        users.getChildAt(0).findViewById(R.id.add_btn).performClick();
        users.getChildAt(0).findViewById(R.id.add_btn).performClick();
        users.getChildAt(2).findViewById(R.id.del_btn).performClick(); // an empty row deleted
        for (int i = 0; i < 2; i++) {
            type(users.getChildAt(i), R.id.user_name, "客" + i);
            type(users.getChildAt(i), R.id.user_mobile, "1370000000" + i);
        }
        // Picks item 1 of the type popup and item 3 of the length popup; the server then stores
        // the type 保洁授权.
        menu(a, R.id.auth_type_view, 1);
        menu(a, R.id.auth_date_view, 3);
        date(a, R.id.auth_start_date_view, D1);
        date(a, R.id.auth_end_date_view, D9);
        click(a, R.id.confirm_btn);
        sees("授权成功");
        assertTrue(a.isFinishing());
        for (int i = 0; i < 2; i++) {
            Map<String, Object> g = grant("1370000000" + i);
            // The server stores the start day at 00:00:00 and the end day at 23:59:59, and the
            // lock id comes back as 4001.0.
            assertEquals("客" + i + "保洁授权4001.0" + D1 + " 00:00:00" + D9 + " 23:59:59",
                    "" + g.get("name") + g.get("type") + g.get("lock_id") + g.get("start_date") + g.get("end_date"));
        }
    }

    @Test
    public void passwordGrant() {
        DoorAuthActivity a = withHouse();
        click(a, R.id.pwd_open_btn);
        String[] toasts = {"请输入用户姓名", "请输入用户手机号", "请输入10位数字密码", "请输入10位数字密码"};
        // In turn: empty name, empty mobile, empty password, and a nine-digit password. The last
        // two give the same toast.
        String[][] in = {{"", "", ""}, {"张三", "", ""}, {"张三", "13911112222", ""}, {"张三", "13911112222", "123456789"}};
        for (int i = 0; i < 4; i++) {
            pwd(a, in[i]);
            assertEquals(toasts[i], toast());
        }
        pwd(a, "张三", "13911112222", "1234567890");
        sees("密码设置成功");
        // Password grants are stored with auth_type 2.
        assertEquals(2, intOf(grant("13911112222"), "auth_type"));
    }

    @Test
    public void grantList() {
        DoorAuthListActivity l = list();
        ListView lv = l.findViewById(R.id.listView);
        EditText s = l.findViewById(R.id.search_text);
        // Typing filters the list at once; clearing the text brings back all four rows.
        s.setText("139");
        assertEquals("张三", rowText(lv, 0));
        s.setText("保洁");
        assertEquals("保洁阿姨", rowText(lv, 0));
        assertEquals(2, lv.getAdapter().getCount());
        s.setText("");
        assertEquals(4, lv.getAdapter().getCount());
        View menu = row(lv, 0).findViewById(R.id.item_menu_view);
        // A row's menu stays hidden until its show_menu_view is clicked.
        assertEquals(View.GONE, menu.getVisibility());
        row(lv, 0).findViewById(R.id.show_menu_view).performClick();
        assertEquals(View.VISIBLE, menu.getVisibility());
    }

    @Test
    public void grantActions() {
        DoorAuthListActivity l = list();
        ListView lv = l.findViewById(R.id.listView);
        // Each step is {row, button pressed, button expected to be visible afterwards}: lock and
        // unlock the house, then stop and restore authorisation on row 0, then stop and restore
        // opening on row 1.
        int[][] steps = {{0, R.id.btn_lock_house, R.id.btn_recovery_lock_house}, {0, R.id.btn_recovery_lock_house, R.id.btn_lock_house},
                {0, R.id.btn_stop_auth, R.id.btn_recovery_auth}, {0, R.id.btn_recovery_auth, R.id.btn_stop_auth},
                {1, R.id.btn_stop_open, R.id.btn_recovery_open}, {1, R.id.btn_recovery_open, R.id.btn_stop_open}};
        // The expected freeze, stop_auth and status digits on the server after each step, e.g.
        // "100" once the house is locked and "001" once opening is stopped.
        String[] held = {"100", "000", "010", "000", "001", "000"};
        for (int i = 0; i < steps.length; i++) {
            act(lv, steps[i][0], steps[i][1]);
            assertEquals("操作成功", alert());
            assertEquals(View.VISIBLE, row(lv, steps[i][0]).findViewById(steps[i][2]).getVisibility());
            Map<String, Object> g = grant(i < 4 ? "13800000002" : "13700001111");
            assertEquals(held[i], "" + intOf(g, "freeze") + intOf(g, "stop_auth") + intOf(g, "status"));
        }
        // Deleting row 2 removes 张三's password grant, and the list shrinks to three.
        act(lv, 2, R.id.btn_delete);
        assertEquals("操作成功", alert());
        assertNull(grant("13911112222"));
        assertEquals(3, lv.getAdapter().getCount());
    }

    @Test
    public void editGrant() {
        ListView lv = list().findViewById(R.id.listView);
        row(lv, 1).findViewById(R.id.show_menu_view).performClick();
        row(lv, 1).findViewById(R.id.btn_edit).performClick();
        DoorAuthEditActivity e = follow(DoorAuthEditActivity.class);
        assertEquals("保洁阿姨", text(e, R.id.user_name));
        // The cleaner's grant was seeded to start today.
        assertEquals(LocalDate.now() + "", text(e, R.id.auth_start_date));
        date(e, R.id.auth_start_date_view, D9);
        click(e, R.id.confirm_btn);
        sees("更新成功");
        // The new start day is stored at 00:00:00.
        assertEquals(D9 + " 00:00:00", grant("13700001111").get("start_date"));
    }

    @Test
    public void buttonsByContractStatusAndType() {
        DoorAuthAdapter adapter = new DoorAuthAdapter(start(DoorAuthListActivity.class));
        // Order of the eight visibility bits in each expected string.
        int[] ids = {R.id.btn_edit, R.id.btn_delete, R.id.btn_lock_house, R.id.btn_recovery_lock_house,
                R.id.btn_stop_open, R.id.btn_recovery_open, R.id.btn_stop_auth, R.id.btn_recovery_auth};
        // Each pair is a record and its expected eight bits followed by the auth_state text. For
        // example "{auth_type:1,status:1}" shows edit, delete and recovery_open and reads 暂停开门,
        // while a password grant (auth_type 2) shows only delete. Gson's lenient parsing accepts
        // the unquoted keys and single quotes.
        String[] rows = {"{contract_id:3001,auth_type:1,type:'合同授权',freeze:0,stop_auth:0,status:0}", "00100010",
                "{contract_id:3001,auth_type:1,type:'入住授权',freeze:1,status:0}", "10010001",
                "{auth_type:1,status:1}", "11000100暂停开门",
                "{auth_type:2,status:1}", "01000000",
                "{auth_type:1,status:0,type:'合同授权'}", "01001000",
                "{auth_type:2,status:0}", "01000000"};
        View v = null;
        for (int i = 0; i < rows.length; i += 2) {
            adapter.setItems(List.of(new Gson().fromJson(rows[i], Map.class)));
            // The previous view is passed back in as convertView, so each getView must set every
            // button again rather than rely on a fresh view.
            v = adapter.getView(0, v, null);
            String shown = "";
            for (int id : ids) {
                shown += v.findViewById(id).getVisibility() == View.VISIBLE ? 1 : 0;
            }
            assertEquals(rows[i], rows[i + 1], shown + ((TextView) v.findViewById(R.id.auth_state)).getText());
        }
    }

    @Test
    public void refusalShowsServerMsgAndFailedCallNothing() throws Exception {
        DoorAuthActivity a = withHouse();
        View u = a.findViewById(R.id.door_auth_user_view);
        type(u, R.id.user_mobile, "12345");
        click(a, R.id.confirm_btn);
        sees("请填写正确的被授权人手机号码");
        type(u, R.id.user_mobile, "13700000009");
        offline(() -> click(a, R.id.confirm_btn));
        // The only toast is the earlier validation toast, so the failed call added none; no grant
        // is stored and the screen stays open.
        assertEquals(1, ShadowToast.shownToastCount());
        assertFalse(a.isFinishing());
        assertNull(grant("13700000009"));

        ListView lv = list().findViewById(R.id.listView);
        // Grant 10001 is deleted behind the list's back, so stopping opening on row 1 gets the
        // server's refusal message in an alert.
        call("Lock.DelAuthById", "id", 10001, "type", 1);
        ask(lv, 1, R.id.btn_stop_open);
        assertEquals("授权记录不存在", alert());
        // A failed delete shows no alert and leaves both the list and the grant unchanged.
        offline(() -> ask(lv, 2, R.id.btn_delete));
        assertFalse(ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog);
        assertEquals(4, lv.getAdapter().getCount());
        assertNotNull(grant("13911112222"));
    }

    /** Runs a request against a closed port, then points lease.api back at the server. */
    private void offline(Runnable r) throws Exception {
        String api = System.getProperty("lease.api");
        // Binds a free port and closes it, so the requests below are refused quickly.
        ServerSocket s = new ServerSocket(0);
        System.setProperty("lease.api", "http://127.0.0.1:" + s.getLocalPort() + "/api/");
        s.close();
        try {
            r.run();
            Dialog p = ShadowDialog.getLatestDialog();
            // Waits for the progress dialog to close so the request has ended before lease.api is
            // restored.
            waitFor(() -> !p.isShowing());
        } finally {
            System.setProperty("lease.api", api);
        }
    }

    private DoorAuthActivity withHouse() {
        DoorAuthActivity a = start(DoorAuthActivity.class, new Intent(app, DoorAuthActivity.class)
                .putExtra("houseName", "阳光公寓301").putExtra("houseId", 2001L));
        ViewGroup doors = a.findViewById(R.id.house_door_view);
        waitFor(() -> doors.getChildCount() == 2);
        doors.getChildAt(0).findViewById(R.id.btn_view).performClick();
        return a;
    }

    private DoorAuthListActivity list() {
        String today = LocalDate.now() + "";
        // Seeds a cleaning grant on lock 4004 starting today and a password grant on lock 4002,
        // which together with the existing grants make four rows.
        call("Lock.SetGrantee", "grantor", LANDLORD, "locks", List.of(4004), "type", "保洁授权", "length", 0, "startTime", today,
                "users", List.of(Map.of("name", "保洁阿姨", "mobile", "13700001111")));
        call("Lock.SetPassword", "grantor", LANDLORD, "locks", List.of(4002), "name", "张三", "mobile", "13911112222", "password", "1234567890");
        DoorAuthListActivity l = start(DoorAuthListActivity.class);
        ListView lv = l.findViewById(R.id.listView);
        waitFor(() -> lv.getAdapter().getCount() == 4);
        return l;
    }

    private void act(ListView lv, int i, int btn) {
        // The list reloads after an action, so a new object at position 0 shows that the refresh
        // has happened.
        Object first = lv.getItemAtPosition(0);
        ask(lv, i, btn);
        waitFor(() -> lv.getItemAtPosition(0) != first);
    }

    private void ask(ListView lv, int i, int btn) {
        row(lv, i).findViewById(R.id.show_menu_view).performClick();
        row(lv, i).findViewById(btn).performClick();
        // Confirms the action's alert, then runs the work posted on the main looper.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private View row(ListView lv, int i) {
        // A ListView has child views only after measure and layout; at 1080×1920 the rows fit, so
        // child i is position i.
        lv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        lv.layout(0, 0, 1080, 1920);
        return lv.getChildAt(i);
    }

    private String rowText(ListView lv, int i) {
        return ((TextView) row(lv, i).findViewById(R.id.user_name)).getText() + "";
    }

    private void type(View v, int id, String s) {
        ((TextView) v.findViewById(id)).setText(s);
    }

    private void pwd(DoorAuthActivity a, String... in) {
        // The password fields are looked up from the window's decor view.
        View w = a.getWindow().getDecorView();
        type(w, R.id.pwd_user_name, in[0]);
        type(w, R.id.pwd_user_mobile, in[1]);
        type(w, R.id.pwd_door_pwd, in[2]);
        click(a, R.id.confirm_btn);
    }

    private void menu(android.app.Activity a, int id, int item) {
        click(a, id);
        // The option list inside the popup shown by clicking id.
        ListView m = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(com.app.commonlib.R.id.plistview);
        m.performItemClick(null, item, 0);
    }

    private void date(android.app.Activity a, int id, String day) {
        click(a, id);
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        LocalDate t = LocalDate.parse(day);
        // DatePicker months start at 0, LocalDate months at 1.
        d.updateDate(t.getYear(), t.getMonthValue() - 1, t.getDayOfMonth());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !d.isShowing());
    }

    private void sees(String t) {
        waitFor(() -> t.equals(ShadowToast.getTextOfLatestToast()));
    }

    private int intOf(Map<String, Object> grant, String key) {
        // Gson reads numbers as Double, so they go through Number before use.
        return ((Number) grant.get(key)).intValue();
    }

    private ApiResponse call(String service, Object... kv) {
        ServiceRequest r = new ServiceRequest(service);
        // kv alternates key and value; the key must be a String.
        for (int i = 0; i < kv.length; i += 2) {
            r.put((String) kv[i], kv[i + 1]);
        }
        return r.execute();
    }

    private Map<String, Object> grant(String mobile) {
        // Returns the landlord's first grant with this mobile, or null when there is none.
        for (Map<String, Object> g : call("Lock.GetAuthList", "id", LANDLORD).getInfoList()) {
            if (mobile.equals(g.get("mobile"))) {
                return g;
            }
        }
        return null;
    }
}
