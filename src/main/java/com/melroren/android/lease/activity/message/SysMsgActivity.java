/*
 * Shows the user's system messages as a paged list with pull-to-refresh and load-more, plus a
 * reusable detail overlay that marks a message read and lets the user confirm or decline it. Each
 * server call starts from getContent with a request name, and taskWorking and taskComplete branch
 * on that same string in params[0]. The fields page, loadingMore and messageList are shared by
 * loadMessages, the list listeners and taskComplete. A reset load sets page to 1 and clears the
 * list, each non-empty page advances page, and load-more appends instead of replacing. A
 * successful read or confirm call reloads from page one.
 */
package com.melroren.android.lease.activity.message;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.app.commonlib.customer.LoadMoreListView;
import com.melroren.android.lease.R;
import com.melroren.android.lease.activity.BaseActivity;
import com.melroren.android.lease.activity.message.adapter.SysMsgAdapter;
import com.melroren.android.lease.util.CommonUtils;
import com.melroren.android.lease.util.SharedData;
import com.melroren.android.lease.util.http.ApiResponse;
import com.melroren.android.lease.util.http.service.ServiceRequest;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SysMsgActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, LoadMoreListView.OnLoadMoreListener, BaseActivity.TaskListener {
    private View tipView;
    private View swipeContainer;
    private LoadMoreListView listView;
    private View alertView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private SysMsgAdapter adapter;

    /**
     * Rows shown by the adapter. Created in the constructor so loadMessages can clear it before
     * any response arrives. A fresh load replaces it with the response's list object, and a
     * load-more appends to it.
     */
    private List<Map<String, Object>> messageList;
    /**
     * Next page number sent with Message.MessageList. Example: a fresh load returning 3 items
     * moves it from 1 to 2, so the following load-more asks for page 2. An empty page leaves it
     * unchanged.
     */
    private int page = 1;
    private int pageSize = 10;
    /**
     * Set only by onLoadMore and cleared after every MessageList completion, including failures.
     * taskComplete reads it to choose between appending and replacing.
     */
    private boolean loadingMore = false;

    public SysMsgActivity() {
        messageList = new ArrayList<>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sys_msg);
        // Registered before initViews because initViews already starts the first list request.
        setAsyncListener(this);
        initViews();
    }

    public void initViews() {
        setTopbarTitle("系统消息", null);
        setTopbarLeftbtn(R.mipmap.icon_back_n, 0, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        tipView = findViewById(R.id.tip_view);
        // Same view id as swipeRefreshLayout below. This reference is used only to toggle
        // visibility against tipView.
        swipeContainer = findViewById(R.id.swip_index);
        alertView = findViewById(R.id.alert_view);
        listView = (LoadMoreListView) findViewById(R.id.listView);
        listView.setLoadMoreListener(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped position indexes directly into the adapter's list, the same list
                // object as messageList.
                Map<String, Object> message = adapter.getMessage(position);
                showMessageDetail(message);
            }
        });
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swip_index);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_light, android.R.color.holo_red_light, android.R.color.holo_orange_light, android.R.color.holo_green_light);
        adapter = new SysMsgAdapter(this);
        listView.setAdapter(adapter);
        showProgressDlg();
        // Type 1 resets page and clears the list before fetching. taskComplete removes the
        // progress dialog shown just above.
        loadMessages(1);
    }

    /**
     * Fills the shared alertView overlay for one message, picks which button row to show, sends a
     * read request if the message is unread, and then shows the overlay. A null map leaves the
     * overlay untouched.
     */
    public void showMessageDetail(Map<String, Object> messageInfo) {
        if (messageInfo == null) {
            return;
        }
        // Concatenating with "" turns a missing key into the text "null" rather than throwing.
        final String title = messageInfo.get("title") + "";
        final String content = messageInfo.get("content") + "";
        // Each numeric field is read with 0 as the fallback argument, so a message without an id
        // sends "0" in the requests below.
        final int contentType = CommonUtils.toInt(messageInfo.get("content_type"), 0);
        final int isPay = CommonUtils.toInt(messageInfo.get("isPay"), 0);
        final long id = CommonUtils.toLong(messageInfo.get("id"), 0L);
        final int isRead = CommonUtils.toInt(messageInfo.get("is_read"), 0);
        final int confirmType = CommonUtils.toInt(messageInfo.get("confirm_type"), 0);
        final long contractId = CommonUtils.toLong(messageInfo.get("contract_id"), 0L);


        TextView titleView = (TextView) alertView.findViewById(R.id.msg_title);
        TextView contentView = (TextView) alertView.findViewById(R.id.msg_content);
        final TextView leaseDetailView = (TextView) alertView.findViewById(R.id.lease_detail);
        Button leftButton = (Button) alertView.findViewById(R.id.left_btn);
        // The listeners are replaced on every call because the overlay is reused, which binds them
        // to this message's id and contractId. The left button sends status "2" and the right
        // sends "1". A positive contract_id selects the offline endpoint: for example, contractId
        // 15 and id 7 gives Message.confirmOfflineMessage with id "7" and status "2".
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (contractId > 0) {
                    showProgressDlg();
                    getContent("Message.confirmOfflineMessage", id + "", "2");
                } else {
                    showProgressDlg();
                    getContent("Message.ConfirmMessage", id + "", "2");
                }
            }
        });
        Button rightButton = (Button) alertView.findViewById(R.id.right_btn);
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (contractId > 0) {
                    showProgressDlg();
                    getContent("Message.confirmOfflineMessage", id + "", "1");
                } else {
                    showProgressDlg();
                    getContent("Message.ConfirmMessage", id + "", "1");
                }
            }
        });

        Button payButton = (Button) alertView.findViewById(R.id.pay_btn);
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The alert text tells the user to finish payment in WeChat. The button sends no
                // request.
                showMsgAlert("请在微信端完成支付");
            }
        });

        // Hide every optional part first. Otherwise a row made visible for the previous message
        // would remain.
        leaseDetailView.setVisibility(View.GONE);
        final View view1 = alertView.findViewById(R.id.button_view1);
        view1.setVisibility(View.GONE);
        final View view2 = alertView.findViewById(R.id.button_view2);
        view2.setVisibility(View.GONE);

        titleView.setText(title);
        contentView.setText(content);
        // content_type 1 shows view2. content_type 2 shows view1 only while confirm_type is 0; any
        // other confirm_type makes it INVISIBLE, which keeps its space. Other content types show
        // neither row.
        if (contentType == 1) {
            view2.setVisibility(View.VISIBLE);
        } else if (contentType == 2) {
            if (confirmType == 0) {
                view1.setVisibility(View.VISIBLE);
            } else {
                view1.setVisibility(View.INVISIBLE);
            }
        }
        // Only unread messages are reported. A successful report reloads page one so the list's
        // unread marker updates.
        if (isRead == 0) {
            getContent("Message.ReadMessage", id + "");
        }
        alertView.setVisibility(View.VISIBLE);
    }


    /**
     * Only the overlay's id is handled, and it hides the overlay. Any other id does nothing.
     */
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.alert_view:
                alertView.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Maps a request name to a ServiceRequest. A name not listed here returns null.
     */
    @Override
    public ApiResponse taskWorking(String[] params) {
        ServiceRequest request = null;
        if ("Message.MessageList".equals(params[0])) {
            request = new ServiceRequest(params[0]);
            request.put("id", SharedData.getInstance().getUserId());
            // page is read when the task runs, so load-more continues from the value taskComplete
            // last advanced.
            request.put("page", page);
            request.put("size", pageSize);
        } else if ("Message.ReadMessage".equals(params[0])) {
            request = new ServiceRequest(params[0]);
            // params[1] is the message id as text. Both confirm endpoints also take params[2] as
            // the status.
            request.put("id", params[1]);
        } else if ("Message.ConfirmMessage".equals(params[0])) {
            request = new ServiceRequest(params[0]);
            request.put("id", params[1]);
            request.put("status", params[2]);
        } else if ("Message.confirmOfflineMessage".equals(params[0])) {
            request = new ServiceRequest(params[0]);
            request.put("id", params[1]);
            request.put("status", params[2]);
        }
        return request;
    }


    @Override
    public void taskComplete(ApiResponse resp, String[] params) {
        // The progress dialog and the load-more footer are cleared for every response before
        // branching on the request name.
        removeProgressDlg();
        listView.onLoadComplete();
        if ("Message.MessageList".equals(params[0])) {
            if (resp != null && resp.getResponse() != null) {
                if (HttpURLConnection.HTTP_OK == resp.getRet()) {
                    if (resp.getCode() == 0 && resp.getData() != null) {
                        List<Map<String, Object>> list = resp.getInfoList();

                        // Even a fresh load that returns nothing shows the "no more data" toast.
                        if (list.size() > 0) {
                            page += 1;
                        } else {
                            showToast("没有更多数据了");
                        }
                        if (loadingMore) {
                            messageList.addAll(list);
                        } else {
                            // After this, messageList is the response's list, and the adapter
                            // receives the same reference below. A later clear() in loadMessages
                            // therefore empties the adapter's data too.
                            messageList = list;
                        }
                        // Shows the empty-state tip instead of the list when nothing has been
                        // loaded.
                        if (messageList != null && messageList.size() > 0) {
                            swipeContainer.setVisibility(View.VISIBLE);
                            tipView.setVisibility(View.GONE);
                        } else {
                            swipeContainer.setVisibility(View.GONE);
                            tipView.setVisibility(View.VISIBLE);
                        }
                        adapter.setData(messageList);
                    }
                } else {
                    showToast(resp.getMsg());
                }
            }
            // Cleared whatever the outcome, so a failed load-more does not make the next refresh
            // append.
            loadingMore = false;
        } else if ("Message.ReadMessage".equals(params[0])) {
            if (resp != null && resp.getResponse() != null && HttpURLConnection.HTTP_OK == resp.getRet()) {
                if (resp.getCode() == 0) {
                    loadMessages(1);
                }
            }
        } else if ("Message.ConfirmMessage".equals(params[0])) {
            if (resp != null && resp.getResponse() != null) {
                if (HttpURLConnection.HTTP_OK == resp.getRet()) {
                    if (resp.getCode() == 0) {
                        // A success alerts "操作成功" (operation succeeded) and reloads page one. A
                        // non-zero code shows the server's data message, and a non-200 status
                        // shows the transport message. The overlay stays open in every case.
                        showMsgAlert("操作成功");
                        loadMessages(1);
                    } else {
                        showMsgAlert(resp.getDataMsg());
                    }
                } else {
                    showMsgAlert(resp.getMsg());
                }
            }
        } else if ("Message.confirmOfflineMessage".equals(params[0])) {
            if (resp != null && resp.getResponse() != null) {
                if (HttpURLConnection.HTTP_OK == resp.getRet()) {
                    if (resp.getCode() == 0) {
                        showMsgAlert("操作成功");
                        loadMessages(1);
                    } else {
                        showMsgAlert(resp.getDataMsg());
                    }
                } else {
                    showMsgAlert(resp.getMsg());
                }
            }
        }
    }


    @Override
    public void onRefresh() {
        // Stops the swipe spinner at once. The reload below shows no progress dialog, so the only
        // feedback is the list updating.
        if (swipeRefreshLayout.isShown()) {
            swipeRefreshLayout.setRefreshing(false);
        }
        loadMessages(1);
    }

    @Override
    public void onLoadMore() {
        // Must be set before the request so taskComplete appends. Type 2 keeps both page and the
        // current list.
        loadingMore = true;
        loadMessages(2);
    }

    /**
     * 加载信息列表
     */
    private void loadMessages(int type) {
        // Only type 1 resets. Any other value fetches the current page onto the existing list.
        if (1 == type) {
            page = 1;
            messageList.clear();
        }
        getContent("Message.MessageList");
    }
}
