/*
 * Drives SysMsgActivity's message list as the tenant under Robolectric: it pages through the list,
 * refreshes it, opens messages in the overlay, answers them with the overlay's buttons, and checks
 * that the unread marker on each row goes away. The list helpers (rows, row, end) come from
 * RecordsTest, and the overlay helpers here wrap lookups on the same activity. Each test must
 * assign a from start before any helper runs, because every helper reads that field.
 */
package com.melroren.android.lease;

import static com.melroren.android.lease.RecordsTest.*;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.melroren.android.lease.activity.message.SysMsgActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class MessageTest extends LeaseTest {

    /**
     * The activity under test. Each test sets it before using rows, tip, open or answer.
     */
    private SysMsgActivity a;

    /**
     * Polls until the list holds n records. RecordsTest.rows already leaves out the one extra
     * adapter item.
     */
    private void rows(int n) {
        waitFor(() -> RecordsTest.rows(a) == n);
    }

    /**
     * Builds row i's view fresh from the adapter (no recycled view) and returns its msg_tip_view
     * visibility, which the tests read as the unread mark. For example, on the first page row 0
     * gives GONE and row 2 gives VISIBLE.
     */
    private int tip(int i) {
        ListView l = a.findViewById(R.id.listView);
        return l.getAdapter().getView(i, null, l).findViewById(R.id.msg_tip_view).getVisibility();
    }

    /** Taps row i, checks the overlay shows it, gives the accept/decline bar's visibility. */
    private int open(String title, int i) {
        ((ListView) a.findViewById(R.id.listView)).performItemClick(null, i, 0);
        View v = a.findViewById(R.id.alert_view);
        assertEquals(View.VISIBLE, v.getVisibility());
        assertEquals(title, ((TextView) v.findViewById(R.id.msg_title)).getText().toString());
        return a.findViewById(R.id.button_view1).getVisibility();
    }

    /**
     * Clicks an overlay button and reads the resulting alert. It then dismisses the latest dialog,
     * so the next answer's alert is the only one showing.
     */
    private String answer(int button) {
        click(a, button);
        String m = alert();
        ShadowDialog.getLatestDialog().dismiss();
        return m;
    }

    @Test
    public void messagesPageMarkReadAndAnswer() {
        signIn(TENANT, 10);
        a = start(SysMsgActivity.class);
        // The first page holds 10 messages and one scroll to the end adds 2, for 12. A further end
        // only toasts that there is no more data, and the count stays at 12.
        rows(10);
        assertEquals("退租确认", row(a, 0, R.id.msg_title));
        assertEquals(View.GONE, tip(0));
        assertEquals(View.VISIBLE, tip(2));
        end(a);
        rows(12);
        assertEquals("租金账单", row(a, 11, R.id.msg_title));
        end(a);
        assertEquals("没有更多数据了", toast());
        assertEquals(12, RecordsTest.rows(a));
        // Refreshing reloads from the first page, so the count falls back from 12 to 10.
        a.onRefresh();
        rows(10);
        // Message 2 has no accept/decline bar but does show button_view2. Paying gives an alert,
        // and after the reload row 2's tip is GONE, so opening a message marks it read.
        assertEquals(View.GONE, open("物业通知", 2));
        assertEquals(View.VISIBLE, a.findViewById(R.id.button_view2).getVisibility());
        assertEquals("请在微信端完成支付", answer(R.id.pay_btn));
        waitFor(() -> RecordsTest.rows(a) == 10 && tip(2) == View.GONE);
        // Clicking the overlay itself closes it before the next message is opened.
        click(a, R.id.alert_view);
        assertEquals(View.GONE, a.findViewById(R.id.alert_view).getVisibility());
        // Message 4 shows the bar. The first answer (right_btn) succeeds, and a second answer is
        // refused as already handled. After the reload the bar is INVISIBLE rather than GONE.
        assertEquals(View.VISIBLE, open("保洁预约", 4));
        waitFor(() -> RecordsTest.rows(a) == 10 && tip(4) == View.GONE);
        assertEquals("操作成功", answer(R.id.right_btn));
        assertEquals("该消息已处理", answer(R.id.left_btn));
        rows(10);
        assertEquals(View.INVISIBLE, open("保洁预约", 4));
    }

    @Test
    public void offlineContractMessageDeclines() {
        signIn(TENANT, 10);
        a = start(SysMsgActivity.class);
        rows(10);
        end(a);
        rows(12);
        // This message sits at index 10, so it is only reachable after one end. Answering reloads
        // the list to 10, so the list has to be paged again to see the row's new state.
        assertEquals(View.VISIBLE, open("签约确认", 10));
        rows(10);
        assertEquals("操作成功", answer(R.id.left_btn));
        rows(10);
        end(a);
        rows(12);
        assertEquals(View.INVISIBLE, open("签约确认", 10));
        assertEquals(View.GONE, tip(10));
    }
}
