/*
 * Exercises lock setup as the landlord: scanning for nearby locks, choosing the house to install
 * in, binding a lock to one of its rooms, then reading its password or resetting it. bindScreen
 * and bound chain the screens in order (scan list, house list, bind screen, bind), so later tests
 * start from a bound lock. Lock state lives in the TTLock API for the whole process, so the
 * @Before puts the test lock back in setting mode. Toasts are told apart by their running count.
 */
package com.melroren.android.lease;

import static android.Manifest.permission.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;

import com.melroren.android.lease.activity.ttlock.LockInitActivity;
import com.melroren.android.lease.activity.ttlock.TTHouseListActivity;
import com.melroren.android.lease.activity.ttlock.TTLockListActivity;
import com.melroren.android.lease.util.MainApplication;
import com.ttlock.bl.sdk.scanner.ExtendedBluetoothDevice;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

public class LockSetupTest extends LeaseTest {

    /**
     * JUnit runs LeaseTest's setup first, so ttLockApi here is already the fresh instance.
     */
    @Before
    public void admin() {
        signIn(LANDLORD, 10);
        // the stand-in keeps lock state per process: put the lock a test binds back in setting mode
        ExtendedBluetoothDevice d = new ExtendedBluetoothDevice();
        d.setAddress("AA:BB:CC:00:00:01");
        MainApplication.ttLockApi.resetLock(d);
    }

    /**
     * Grants coarse location before starting, so the scan runs at once; the wait expects three
     * locks.
     */
    private ListView scan() {
        shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION);
        ListView l = start(TTLockListActivity.class).findViewById(R.id.listView);
        waitFor(() -> l.getCount() == 3);
        return l;
    }

    /**
     * Waits until the list of an already started screen has three rows, as the house list gives
     * for the landlord.
     */
    private ListView list(android.app.Activity a) {
        ListView l = a.findViewById(R.id.listView);
        waitFor(() -> l.getCount() == 3);
        return l;
    }

    /**
     * Choosing lock 0 opens the house list. Choosing house 0 there must finish that list and open
     * the bind screen for that house and lock.
     */
    private LockInitActivity bindScreen() {
        scan().performItemClick(null, 0, 0);
        TTHouseListActivity h = follow(TTHouseListActivity.class);
        list(h).performItemClick(null, 0, 0);
        assertTrue(h.isFinishing());
        return follow(LockInitActivity.class);
    }

    /**
     * Radio ids are lock ids, so checking 4001 picks the first room. The password view turning
     * visible marks a finished bind.
     */
    private LockInitActivity bound() {
        LockInitActivity a = bindScreen();
        a.lockRadioGroup.check(4001);
        click(a, R.id.bind_btn);
        waitFor(() -> a.pwdView.getVisibility() == View.VISIBLE);
        return a;
    }

    /**
     * Waits for the n-th toast of the test, so an earlier toast is never taken for the one
     * expected.
     */
    private String toast(int n) {
        waitFor(() -> ShadowToast.shownToastCount() == n);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void nearbyLocksListedAndLockNotInSettingModeRefused() {
        // Lock 2 is listed but is not in setting mode: clicking it toasts the refusal and starts
        // nothing, while lock 0 goes on to the house list.
        ListView l = scan();
        ExtendedBluetoothDevice d = (ExtendedBluetoothDevice) l.getItemAtPosition(2);
        assertEquals("S202_0789ab", d.getName());
        l.performItemClick(null, 2, 2);
        assertEquals("非设置模式不能绑定管理员，请先重置设备后再操作", toast(1));
        assertNull(shadowOf(app).getNextStartedActivity());
        l.performItemClick(null, 0, 0);
        follow(TTHouseListActivity.class);
    }

    @Test
    public void installHouseOpensBindScreenWithItsRooms() {
        // The bind screen shows the chosen house, the device address, and one radio button per
        // room, each with the lock id as its id.
        LockInitActivity a = bindScreen();
        assertEquals("阳光公寓301", text(a, R.id.house_name));
        assertEquals("AA:BB:CC:00:00:01", text(a, R.id.device_mac));
        assertEquals(2, a.lockRadioGroup.getChildCount());
        assertEquals("大门", ((RadioButton) a.findViewById(4001)).getText().toString());
        assertEquals("卧室门", ((RadioButton) a.findViewById(4002)).getText().toString());
    }

    @SuppressWarnings("unchecked")
    @Test
    public void bindLockAddsAdminAndRegistersIt() {
        // Binding with no room checked only alerts. After a real bind, the device leaves setting
        // mode, and a freshly started house list shows the device address on its first lock.
        LockInitActivity a = bindScreen();
        click(a, R.id.bind_btn);
        assertEquals("请选择安装的房间", alert());
        bound();
        assertEquals("初始化完成", toast(1));
        assertFalse(LockInitActivity.selectedDevice.isSettingMode());
        Map<String, Object> house = (Map<String, Object>) list(start(TTHouseListActivity.class)).getItemAtPosition(0);
        assertEquals("AA:BB:CC:00:00:01", ((List<Map<String, Object>>) house.get("locks")).get(0).get("lock_mac"));
    }

    @Test
    public void lockPasswordShownInAlert() {
        // The password comes from a bound lock and has ten digits.
        click(bound(), R.id.get_pwd);
        assertTrue(alert().matches("您的动态密码是：\\d{10}"));
    }

    @Test
    public void resetLockShowsResult() {
        // The reset toast is the second, after the bind's, and a new scan shows lock 0 in setting
        // mode again.
        click(bound(), R.id.reset_btn);
        assertEquals("重置成功", toast(2));
        assertTrue(((ExtendedBluetoothDevice) scan().getItemAtPosition(0)).isSettingMode());
    }

    @Test
    public void scanWaitsForLocationPermissionAndListsEachLockOnce() {
        // Starting without the permission asks for coarse location, and a denial leaves the list
        // empty. Granting twice still gives three rows, so a repeated grant does not list a lock
        // twice. When a rationale is due, a new start still asks.
        TTLockListActivity a = start(TTLockListActivity.class);
        assertEquals(ACCESS_COARSE_LOCATION, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        a.onRequestPermissionsResult(1, new String[]{ACCESS_COARSE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        ListView l = a.findViewById(R.id.listView);
        waitFor(() -> true);
        assertEquals(0, l.getCount());
        for (int i = 0; i < 2; i++) {
            a.onRequestPermissionsResult(1, new String[]{ACCESS_COARSE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        }
        waitFor(() -> true);
        assertEquals(3, l.getCount());
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(ACCESS_COARSE_LOCATION, true);
        assertEquals(ACCESS_COARSE_LOCATION, shadowOf(start(TTLockListActivity.class)).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void bindScreenShowsRefusals() {
        // Asking for a password before any bind toasts that the lock does not exist. An
        // uncertified user, signed in with name state 0, then gets the bind-failed toast, and the
        // password view stays hidden.
        LockInitActivity a = bindScreen();
        click(a, R.id.get_pwd);
        assertEquals("门锁不存在", toast(1));
        signIn(UNCERTIFIED, 0);
        a.lockRadioGroup.check(4001);
        click(a, R.id.bind_btn);
        assertEquals("初始化失败", toast(2));
        assertEquals(View.GONE, a.pwdView.getVisibility());
    }
}
