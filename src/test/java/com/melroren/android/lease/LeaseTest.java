/*
 * Before each test, this base resets the servers and the static state of SharedData and
 * CommonUtils and rebuilds the TTLock API, so no test sees another's sign-in, stored door or lock.
 * Helpers start activities, follow the intent an activity launched, and pump the main looper in
 * waitFor until a condition set by a background request holds. toast, alert and dialed read back
 * what the app showed.
 */
package com.melroren.android.lease;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.melroren.android.lease.util.MainApplication;
import com.melroren.android.lease.util.SharedData;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import stubs.server.LeaseServer;
import stubs.server.StubServers;
import stubs.server.StubRunner;

/**
 * Base of the tests: the real MainApplication under Robolectric, its requests answered by the
 * stand-in servers of stubs/, which each test starts from their seed.
 */
@RunWith(StubRunner.class)
public abstract class LeaseTest {

    /**
     * User ids seeded in the lease server; signIn takes one of them.
     */
    protected static final long LANDLORD = 1001, TENANT = 1002, UNCERTIFIED = 1003;

    protected MainApplication app;

    @Before
    public void setUpApp() throws Exception {
        // Each static non-final field of the two classes is cleared, to 0 for a long and to null
        // otherwise, dropping whatever an earlier test stored there.
        StubServers.resetAll();
        app = (MainApplication) RuntimeEnvironment.getApplication();
        // Static singletons outlive a test's application in Robolectric's shared sandbox.
        for (Class<?> c : new Class<?>[]{SharedData.class, com.melroren.android.lease.util.CommonUtils.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (java.lang.reflect.Modifier.isStatic(f.getModifiers()) && !java.lang.reflect.Modifier.isFinal(f.getModifiers())) {
                    f.setAccessible(true);
                    f.set(null, f.getType() == long.class ? 0L : null);
                }
            }
        }
        // Waits until the application's own startup has set wxApi, uploadManager and ttLockApi.
        // Only then is the static ttLockApi replaced with a fresh one from initTTLock, so every
        // test works on an API built in its own setup.
        waitFor(() -> app.wxApi != null && app.uploadManager != null && MainApplication.ttLockApi != null);
        MainApplication.ttLockApi = null;
        app.initTTLock();
    }

    protected LeaseServer server() {
        return StubServers.lease();
    }

    /** Signs in as a seeded user, as WXEntryActivity stores one. */
    protected void signIn(long userId, int nameState) {
        SharedData.getInstance().setUserId(userId);
        SharedData.getInstance().setNameState(nameState);
    }

    /**
     * setup() takes the activity through create, start, resume and visible, so its views and first
     * requests are in place on return.
     */
    protected <T extends Activity> T start(Class<T> type) {
        return start(type, new Intent(app, type));
    }

    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Starts the screen that the last startActivity asked for, as the system would. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T follow(Class<T> expected) {
        Intent next = shadowOf(app).getNextStartedActivity();
        if (next == null || !expected.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError("expected " + expected.getSimpleName() + ", started " + next);
        }
        return start(expected, next);
    }

    /** Runs the main looper until the condition holds, while requests run on their threads. */
    protected void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (!Boolean.TRUE.equals(condition.call())) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting");
                }
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for a toast and gives its text. */
    protected String toast() {
        waitFor(() -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /** Waits for an alert dialog and gives its message. */
    protected String alert() {
        // The one-cell array lets the lambda keep the dialog it found. Only a showing AlertDialog
        // ends the wait.
        Dialog[] d = new Dialog[1];
        waitFor(() -> (d[0] = ShadowDialog.getLatestDialog()) instanceof AlertDialog && d[0].isShowing());
        return String.valueOf(shadowOf((AlertDialog) d[0]).getMessage());
    }

    /** What the next started activity dials: its tel: data, or null when it dials nothing. */
    protected String dialed() {
        // This consumes the next started activity, so it must follow the click that dials.
        Intent dial = shadowOf(app).getNextStartedActivity();
        return Intent.ACTION_DIAL.equals(dial.getAction()) ? dial.getDataString() : null;
    }

    protected String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Idles the main looper after the click, so work the click handler posted runs before the
     * caller checks.
     */
    protected void click(Activity a, int id) {
        View v = a.findViewById(id);
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
