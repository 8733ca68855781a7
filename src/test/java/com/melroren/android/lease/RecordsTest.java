/*
 * Covers the door-lock list screens and the LoadMoreListView they share. The static helpers rows,
 * row and end are also used by MessageTest. They read any activity's R.id.listView, so they work
 * for every screen that uses that id. The tests follow data and control along the screens: the
 * house picker result comes back into DoorOpenRecordActivity, choosing a door loads its records
 * page by page, and tapping a lock in MyDoorLockListActivity opens a menu whose entries depend on
 * the signed-in user. Those entries start the matching screens with lockId or houseId extras.
 */
package com.melroren.android.lease;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.app.commonlib.customer.LoadMoreListView;
import com.facebook.drawee.view.SimpleDraweeView;
import com.melroren.android.lease.activity.doorlock.*;
import com.melroren.android.lease.util.http.service.ServiceRequest;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

public class RecordsTest extends LeaseTest {

    /**
     * Counts records as the adapter's count minus one, since the adapter reports one item beyond
     * the records. An adapter holding 11 items gives 10, and an empty list gives 0.
     */
    static int rows(Activity a) {
        return ((ListView) a.findViewById(R.id.listView)).getAdapter().getCount() - 1;
    }

    /**
     * Builds row i's view without a recycled view and returns the text of the TextView with the
     * given id in it.
     */
    static String row(Activity a, int i, int id) {
        ListView l = a.findViewById(R.id.listView);
        return ((TextView) l.getAdapter().getView(i, null, l).findViewById(id)).getText().toString();
    }

    /** The user scrolls the list to its end and lets go. */
    static void end(Activity a) {
        LoadMoreListView l = a.findViewById(R.id.listView);
        // Reports items 0 to n-1 as visible out of n in total, so the last item is on screen. The
        // IDLE state that follows is what fires a load, as loadMoreFiresOncePerLoadAtTheEnd shows.
        int n = l.getCount();
        l.onScroll(l, 0, n, n);
        l.onScrollStateChanged(l, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    /**
     * Polls until house_door_view has n children, one button per lock of the chosen house, and
     * returns that group.
     */
    private ViewGroup doors(Activity a, int n) {
        ViewGroup g = a.findViewById(R.id.house_door_view);
        waitFor(() -> g.getChildCount() == n);
        return g;
    }

    @Test
    public void openRecordsPickHouseThenLockAndPage() {
        signIn(TENANT, 10);
        DoorOpenRecordActivity a = start(DoorOpenRecordActivity.class);
        click(a, R.id.house_view);
        DoorHouseListActivity h = follow(DoorHouseListActivity.class);
        // The picker lists the tenant's two houses. Tapping row 0 sets the picker's result.
        waitFor(() -> rows(h) == 2);
        ((ListView) h.findViewById(R.id.listView)).performItemClick(null, 0, 0);
        // Robolectric does not deliver activity results by itself, so the picker's result intent
        // is handed back to a by hand.
        shadowOf(a).receiveResult(h.getIntent(), Activity.RESULT_OK, shadowOf(h).getResultIntent());
        // Choosing the first door loads its records. The header shows the house name and address
        // joined by a slash.
        doors(a, 2).getChildAt(0).findViewById(R.id.btn_view).performClick();
        assertEquals("阳光公寓301/幸福路88号", text(a, R.id.house_name));
        waitFor(() -> rows(a) == 10);
        assertEquals("李小明", row(a, 0, R.id.name));
        assertEquals("2024-05-10 09:09:00", row(a, 0, R.id.date_time));
        assertEquals("手机开门/大门", row(a, 0, R.id.door_info));
        // Pages hold 10 records and this log has 14, so one end adds 4. A second end only toasts,
        // and refreshing returns to 10.
        end(a);
        waitFor(() -> rows(a) == 14);
        assertEquals("2024-05-01 08:01:00", row(a, 13, R.id.date_time));
        end(a);
        assertEquals("没有更多数据了", toast());
        assertEquals(14, rows(a));
        a.onRefresh();
        waitFor(() -> rows(a) == 10);
    }

    @Test
    public void recordsRestartPerLockAndEmptyLogShowsTip() {
        signIn(LANDLORD, 10);
        // The houseId extra picks the house directly, so the picker is never opened.
        Intent i = new Intent(app, DoorOpenRecordActivity.class).putExtra("houseId", 2001L);
        DoorOpenRecordActivity a = start(DoorOpenRecordActivity.class, i);
        ViewGroup g = doors(a, 2);
        View b0 = g.getChildAt(0).findViewById(R.id.btn_view), b1 = g.getChildAt(1).findViewById(R.id.btn_view);
        b0.performClick();
        waitFor(() -> rows(a) == 10);
        end(a);
        waitFor(() -> rows(a) == 14);
        // Switching to the second lock restarts from the first page: the count becomes 1 rather
        // than adding to 14, and only b1 stays selected.
        b1.performClick();
        waitFor(() -> rows(a) == 1);
        assertTrue(b1.isSelected() && !b0.isSelected());
        assertEquals("手机开门/卧室门", row(a, 0, R.id.door_info));
        // This reuses Intent i with houseId replaced. House 2002 has one lock whose log is empty,
        // so the empty tip shows and the swipe list is hidden.
        DoorOpenRecordActivity c = start(DoorOpenRecordActivity.class, i.putExtra("houseId", 2002L));
        doors(c, 1).getChildAt(0).findViewById(R.id.btn_view).performClick();
        assertEquals("没有更多数据了", toast());
        assertEquals(View.VISIBLE, c.findViewById(R.id.tip_view).getVisibility());
        assertEquals(View.GONE, c.findViewById(R.id.swip_index).getVisibility());
    }

    /**
     * Polls until row house exists, then clicks child lock of that row's house_lock_view, which
     * opens menu_view. The clicked view is returned so its labels can be read.
     */
    private View lock(Activity a, int house, int lock) {
        waitFor(() -> rows(a) > house);
        ListView l = a.findViewById(R.id.listView);
        View v = ((ViewGroup) l.getAdapter().getView(house, null, l).findViewById(R.id.house_lock_view)).getChildAt(lock);
        v.performClick();
        return v;
    }

    /**
     * Each flag is 1 if the entry must be VISIBLE and anything else if it must not be. The order
     * is set password, authorize opening, authorization record, open record.
     */
    private void menu(Activity a, int... visible) {
        int[] ids = {R.id.btn_set_pwd, R.id.auth_open_door_btn, R.id.btn_auth_record, R.id.open_record_btn};
        assertEquals(View.VISIBLE, a.findViewById(R.id.menu_view).getVisibility());
        for (int k = 0; k < ids.length; k++) {
            assertEquals(visible[k] == 1, a.findViewById(ids[k]).getVisibility() == View.VISIBLE);
        }
    }

    /**
     * Takes the next activity started on the app, which removes it from the queue, and asserts its
     * class. The intent is returned so its extras can be checked.
     */
    private Intent next(Class<?> c) {
        Intent n = shadowOf(app).getNextStartedActivity();
        assertEquals(c.getName(), n.getComponent().getClassName());
        return n;
    }

    @Test
    public void myLocksMenuOpensEachScreen() {
        signIn(LANDLORD, 10);
        MyDoorLockListActivity a = start(MyDoorLockListActivity.class);
        waitFor(() -> rows(a) == 3);
        assertEquals("阳光公寓301", row(a, 0, R.id.house_name));
        ListView l = a.findViewById(R.id.listView);
        // Passes row 0's view as convertView for row 2. Row 2's image controller must not still
        // point at an img.example address, so the recycled view must not keep row 0's picture.
        View recycled = l.getAdapter().getView(2, l.getAdapter().getView(0, null, l), l);
        assertFalse(String.valueOf(((SimpleDraweeView) recycled.findViewById(R.id.house_img)).getController()).contains("img.example"));
        View v = lock(a, 0, 0);
        assertEquals("大门", ((TextView) v.findViewById(R.id.lock_name)).getText().toString());
        assertEquals("2024-01-01 至 2030-12-31", ((TextView) v.findViewById(R.id.lock_date)).getText().toString());
        // The landlord's first lock offers all four entries. Set password passes lockId 4001 and
        // closes the menu, and authorize opening passes the house's id, 2001.
        menu(a, 1, 1, 1, 1);
        click(a, R.id.btn_set_pwd);
        assertEquals(4001L, next(SetDoorPwdActivity.class).getLongExtra("lockId", 0));
        assertEquals(View.GONE, a.findViewById(R.id.menu_view).getVisibility());
        lock(a, 0, 1);
        click(a, R.id.auth_open_door_btn);
        assertEquals(2001L, next(DoorAuthActivity.class).getLongExtra("houseId", 0));
        lock(a, 0, 1);
        click(a, R.id.btn_auth_record);
        next(DoorAuthListActivity.class);
        lock(a, 0, 0);
        click(a, R.id.open_record_btn);
        // The open-record entry opens the records screen already on this house, showing its two
        // doors.
        DoorOpenRecordActivity r = follow(DoorOpenRecordActivity.class);
        doors(r, 2);
        assertEquals("阳光公寓301/幸福路88号", text(r, R.id.house_name));
    }

    @Test
    public void myLocksMenuByRoleAndBrand() {
        signIn(TENANT, 10);
        MyDoorLockListActivity a = start(MyDoorLockListActivity.class);
        waitFor(() -> rows(a) == 2);
        lock(a, 0, 0);
        // For the tenant, the lock of house 0 offers all four entries, while the lock of house 1
        // lacks set password.
        menu(a, 1, 1, 1, 1);
        lock(a, 1, 0);
        menu(a, 0, 1, 1, 1);
        signIn(LANDLORD, 10);
        // The landlord grants lock 4004 to the uncertified user's mobile with a direct server
        // call, and code 0 means it was accepted.
        ServiceRequest g = new ServiceRequest("Lock.SetGrantee");
        g.put("grantor", LANDLORD);
        g.put("locks", List.of(4004));
        g.put("users", List.of(Map.of("name", "赵小雨", "mobile", "13800000003")));
        g.put("startTime", "2024-01-01");
        g.put("length", 0);
        assertEquals(0, g.execute().getCode());
        signIn(UNCERTIFIED, 0);
        MyDoorLockListActivity b = start(MyDoorLockListActivity.class);
        waitFor(() -> rows(b) == 1);
        lock(b, 0, 0);
        // The uncertified grantee sees one lock, and only the open-record entry is shown.
        menu(b, 0, 0, 0, 1);
    }

    @Test
    public void loadMoreFiresOncePerLoadAtTheEnd() throws Exception {
        // A one-element array, so the listener lambda can count calls.
        int[] calls = {0};
        LoadMoreListView l = new LoadMoreListView(app);
        l.setAdapter(new ArrayAdapter<>(app, android.R.layout.simple_list_item_1, new String[]{"a", "b", "c"}));
        l.setLoadMoreListener(() -> calls[0]++);
        // footerView is private, so it is read by reflection to check when the footer shows.
        Field f = LoadMoreListView.class.getDeclaredField("footerView");
        f.setAccessible(true);
        View foot = (View) f.get(l);
        assertEquals(View.GONE, foot.getVisibility());
        // With 3 items plus the footer, total is 4. First 0 with 2 visible ends at index 1, short
        // of the end, so IDLE does not load.
        l.onScroll(l, 0, 2, 4);
        l.onScrollStateChanged(l, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // First 1 with 3 visible reaches item 3, the last of 4. FLING still does not load, and
        // only the later IDLE does, showing the footer.
        l.onScroll(l, 1, 3, 4);
        l.onScrollStateChanged(l, AbsListView.OnScrollListener.SCROLL_STATE_FLING);
        assertEquals(0, calls[0]);
        l.onScrollStateChanged(l, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        assertEquals(1, calls[0]);
        assertEquals(View.VISIBLE, foot.getVisibility());
        // A second IDLE while the load is pending does not fire again. onLoadComplete hides the
        // footer and allows the next IDLE to fire, bringing the count to 2.
        l.onScrollStateChanged(l, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        assertEquals(1, calls[0]);
        l.onLoadComplete();
        assertEquals(View.GONE, foot.getVisibility());
        l.onScrollStateChanged(l, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        assertEquals(2, calls[0]);
    }
}
