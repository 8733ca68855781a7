/*
 * Tests gesture passwords. draw() turns a string of node codes into touch events at the node
 * centres. The tests cover creating a gesture (at least four nodes, confirmed by a second
 * drawing), verifying it against a given pattern, resetting a forgotten gesture through an SMS
 * code and a check field, and showing the result. The GestureView rules are then tested directly:
 * node images, repeated nodes, short patterns and delayed clearing on the main looper.
 */
package com.melroren.android.lease;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.melroren.android.lease.activity.VerifyCodeSender;
import com.melroren.android.lease.activity.gesture.ForgetGesturePwdActivity;
import com.melroren.android.lease.activity.gesture.GestureLockActivity;
import com.melroren.android.lease.activity.gesture.GestureVerifyActivity;
import com.melroren.android.lease.activity.gesture.ResultShowActivity;
import com.melroren.android.lease.activity.gesture.widget.GestureCallbacks;
import com.melroren.android.lease.activity.gesture.widget.GestureView;
import com.melroren.android.lease.util.SharedData;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Timer;

import stubs.server.LeaseServer;

public class GestureTest extends LeaseTest {

    /** Touches the nodes (codes 1..9) at their centres: down, moves, up. */
    private static void draw(ViewGroup g, String codes) {
        // Runs n+1 steps: DOWN on the first node, MOVE on each following node, and a final UP that
        // repeats the last node through Math.min. For "123" that is DOWN 1, MOVE 2, MOVE 3, UP 3.
        for (int i = 0, n = codes.length(); i <= n; i++) {
            // Codes are 1-based, so '1' maps to child 0.
            View v = g.getChildAt(codes.charAt(Math.min(i, n - 1)) - '1');
            g.dispatchTouchEvent(MotionEvent.obtain(0, 0, i == 0 ? MotionEvent.ACTION_DOWN : i == n ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE,
                    (v.getLeft() + v.getRight()) / 2f, (v.getTop() + v.getBottom()) / 2f, 0));
        }
    }

    private static ViewGroup grid(Activity a) {
        // The node grid is the first child of the container.
        return (ViewGroup) ((ViewGroup) a.findViewById(R.id.gesture_container)).getChildAt(0);
    }

    private void set(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    private void waitToast(String s) {
        waitFor(() -> s.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void createGesture() {
        GestureLockActivity a = start(GestureLockActivity.class);
        // Three nodes are below the minimum of four.
        draw(grid(a), "123");
        assertEquals("最少链接4个点, 请重新输入", text(a, R.id.text_tip));
        draw(grid(a), "1478");
        assertEquals("请再次设置手势密码", text(a, R.id.text_tip));
        // text_show starts over at the first step.
        click(a, R.id.text_show);
        assertEquals("请设置手势密码", text(a, R.id.text_tip));
        // A new first pattern is drawn, then a different one that is rejected, then the matching
        // one, which is the one that gets saved.
        draw(grid(a), "2589");
        draw(grid(a), "1478");
        assertEquals("与上一次绘制不一致，请重新绘制", text(a, R.id.text_tip));
        draw(grid(a), "2589");
        assertEquals("2589", SharedData.getInstance().getGesturePsw());
        assertEquals("设置成功", toast());
        assertTrue(a.isFinishing() && shadowOf(a).getResultIntent().getBooleanExtra("verify", false));
    }

    @Test
    public void verifyGesture() {
        GestureVerifyActivity a = start(GestureVerifyActivity.class,
                new Intent(app, GestureVerifyActivity.class).putExtra("gesturePsw", "1235"));
        // Gives the screen a calling activity, as when it is started for a result, so its result
        // code and intent can be read.
        shadowOf(a).setCallingActivity(new ComponentName(app, Activity.class));
        // The same nodes in reverse order fail, so order counts.
        draw(grid(a), "5321");
        assertEquals("手势密码错误，请重新绘制", text(a, R.id.text_tip));
        draw(grid(a), "1235");
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing() && shadowOf(a).getResultIntent().getBooleanExtra("verify", false));
        click(a, R.id.text_forget_gesture);
        follow(ForgetGesturePwdActivity.class);
        // This instance has no calling activity; drawing the correct gesture here leads to
        // GestureLockActivity.
        GestureVerifyActivity s = start(GestureVerifyActivity.class,
                new Intent(app, GestureVerifyActivity.class).putExtra("gesturePsw", "1235"));
        draw(grid(s), "1235");
        follow(GestureLockActivity.class);
    }

    @Test
    public void forgottenGesture() throws Exception {
        signIn(TENANT, 10);
        ForgetGesturePwdActivity f = start(ForgetGesturePwdActivity.class);
        set(f, R.id.mobile, "13800000002");
        click(f, R.id.phone_code_text);
        // Sending the code is asynchronous, so the test waits for its toast.
        waitToast("获取验证吗成功");
        // The button shows a countdown and stays disabled while it runs.
        waitFor(() -> text(f, R.id.phone_code_text).equals("59S"));
        assertFalse(f.findViewById(R.id.phone_code_text).isEnabled());
        set(f, R.id.phone_code, "0");
        set(f, R.id.id_card, "2349");
        click(f, R.id.confirm_btn);
        waitToast("验证码错误或已过期");
        set(f, R.id.phone_code, LeaseServer.lastCode("13800000002"));
        click(f, R.id.confirm_btn);
        waitFor(f::isFinishing);
        follow(GestureLockActivity.class);
        // Reaches the sender's countdown Timer by reflection and cancels it so it stops ticking
        // after the test.
        Field c = ForgetGesturePwdActivity.class.getDeclaredField("codeSender");
        c.setAccessible(true);
        Field t = VerifyCodeSender.class.getDeclaredField("timer");
        t.setAccessible(true);
        ((Timer) t.get(c.get(f))).cancel();
    }

    @Test
    public void resultShowsCode() {
        ResultShowActivity a = start(ResultShowActivity.class, new Intent(app, ResultShowActivity.class).putExtra("code", "1235"));
        assertEquals("手势密码是：1235", text(a, R.id.result));
    }

    private GestureView view(boolean verify, GestureCallbacks.GestureListener l) {
        // Built directly in verify or create mode with stored pattern "1235"; measuring and laying
        // out at 300×300 gives the nodes positions for draw().
        GestureView g = new GestureView(app, verify, "1235", l);
        g.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        g.layout(0, 0, 300, 300);
        return g;
    }

    private static int res(GestureView g, int code) {
        // Reads the drawable resource each node's background was created from; code is 1-based.
        return shadowOf(g.getChildAt(code - 1).getBackground()).getCreatedFromResId();
    }

    @Test
    public void patternRules() {
        StringBuilder got = new StringBuilder();
        GestureCallbacks.GestureListener l = new GestureCallbacks.GestureListener() {
            public void onPatternEntered(String p) { got.append(p).append(';'); }
            public void onVerifyFail() { got.append("fail;"); }
            public void onVerifySuccess() { got.append("ok;"); }
        };
        GestureView create = view(false, l), verify = view(true, l);
        // In create mode the repeated 4 is counted once, so "74145" is reported as "7415".
        draw(create, "74145");
        assertEquals(R.mipmap.gesture_node_pressed, res(create, 7));
        // With a delay of 0 the nodes read normal right after the call.
        create.clearDelayed(0);
        assertEquals(R.mipmap.gesture_node_normal, res(create, 7));
        // A touch at (1,1) misses every node and adds nothing to got.
        create.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        create.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        // In verify mode a correct pattern reports ok, while both a three-node pattern and a
        // reversed one report fail rather than a pattern.
        draw(verify, "1235");
        draw(verify, "123");
        draw(verify, "5321");
        assertEquals("7415;ok;fail;fail;", got.toString());
        assertEquals(R.mipmap.gesture_node_wrong, res(verify, 5));
        // Two clears are pending. The nodes are still wrong at 1499 ms and normal at 1500 ms, so
        // the later call replaced the 1000 ms one.
        verify.clearDelayed(1000);
        verify.clearDelayed(1500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1499));
        assertEquals(R.mipmap.gesture_node_wrong, res(verify, 5));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(R.mipmap.gesture_node_normal, res(verify, 5));
    }
}
