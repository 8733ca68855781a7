/*
 * Shows the signed-in user's door-access authorizations and lets the user search, edit, delete,
 * suspend or restore each one. Each server call starts with getContent and an action name.
 * taskWorking turns those strings into a ServiceRequest, and taskComplete handles the reply for
 * the same action, so both methods must list the same action names. The loaded list is kept in
 * authList, which both the adapter and the search box read. The search box shows a filtered copy
 * while authList stays whole. Each change action asks for confirmation first and reloads the list
 * when the server reports success.
 */
package com.melroren.android.lease.activity.doorlock;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import com.app.commonlib.customer.LoadMoreListView;
import com.google.gson.Gson;
import com.melroren.android.lease.R;
import com.melroren.android.lease.activity.BaseActivity;
import com.melroren.android.lease.activity.doorlock.adapter.DoorAuthAdapter;
import com.melroren.android.lease.util.CommonUtils;
import com.melroren.android.lease.util.SharedData;
import com.melroren.android.lease.util.http.ApiResponse;
import com.melroren.android.lease.util.http.service.ServiceRequest;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Description:门禁授权列表
 */
public class DoorAuthListActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, LoadMoreListView.OnLoadMoreListener, BaseActivity.TaskListener, DoorAuthAdapter.DoorAuthListener  {

    private SwipeRefreshLayout refreshLayout;
    private LoadMoreListView listView;
    private View tipView;

    private EditText searchEdit;

    private DoorAuthAdapter adapter;

    /**
     * Added to the list request only when it is above zero.
     */
    private long houseId = 0;

    /**
     * Last list the server returned. A failed reload keeps it, and the search filter only reads it
     * and never replaces it.
     */
    List<Map<String,Object>> authList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_door_auth_list);
        setAsyncListener(this);

        initView();
    }

    /**
     * 初始化内容视图
     */
    public void initView() {
        setTopbarTitle("门禁授权列表", null);
        setTopbarLeftbtn(R.mipmap.top_back, 0, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        searchEdit = (EditText) findViewById(R.id.search_text);
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Before the first reply authList is null, so typing changes nothing. Matching is
                // a case-sensitive substring test on name first, then on mobile, so an entry is
                // added once even if both match. For example, typing "138" keeps every entry whose
                // name or mobile contains 138.
                if(authList != null){
                    List<Map<String, Object>> resultList = new ArrayList<>();
                    for(Map<String, Object> map : authList){
                        // A missing key is empty text, which matches nothing.
                        String name = Objects.toString(map.get("name"), "");
                        String mobile = Objects.toString(map.get("mobile"), "");

                        if(!CommonUtils.isEmpty(name) && name.contains(s)){
                            resultList.add(map);
                        } else if(!CommonUtils.isEmpty(mobile) && mobile.contains(s)){
                            resultList.add(map);
                        }
                    }

                    adapter.setItems(resultList);
                }

                // Clearing the box restores the full list, replacing the filtered result that was
                // just set.
                if (s.length() == 0) {
                    adapter.setItems(authList);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        tipView = findViewById(R.id.tip_view);
        listView = (LoadMoreListView) findViewById(R.id.listView);
        //设置监听器
        listView.setLoadMoreListener(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                adapter.getMapItem(position);
            }
        });
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swip_index);
        //设置刷新参数
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_light, android.R.color.holo_red_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_green_light);

        adapter = new DoorAuthAdapter(this);
        adapter.setListener(this);
        listView.setAdapter(adapter);
        listView.onLoadComplete();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs again when the user returns from the add or edit screens, so the list is
        // reloaded each time and changes made there appear.
        showProgressDlg();
        loadAuthList();
    }

    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.add_btn:
                startActivity(new Intent(this, DoorAuthActivity.class));
                break;
        }
    }

    private void loadAuthList() {
        // The reply is handled in the Lock.GetAuthList branch of taskComplete, which replaces the
        // adapter's items.
        getContent("Lock.GetAuthList");
    }

    /**
     * 触发刷新的动作
     */
    @Override
    public void onRefresh() {
        // The spinner is stopped at once, so this reload runs with no busy indicator, and the
        // progress dialog is not shown either.
        if (refreshLayout.isShown()) {
            refreshLayout.setRefreshing(false);
        }

        loadAuthList();
    }

    /**
     * 请求下一页
     */
    @Override
    public void onLoadMore() {
        // No page number is sent, so loading more fetches the same full list again and replaces
        // the items shown.
        loadAuthList();
    }

    @Override
    public ApiResponse taskWorking(String[] params) {
        // The strings passed to getContent arrive here as params, with the action name first and
        // its arguments after it. An action not listed below leaves request null, and null is
        // returned.
        ServiceRequest request = null;
        if ("Lock.GetAuthList".equals(params[0])) {
            request = new ServiceRequest(params[0]);
            request.put("id", SharedData.getInstance().getUserId());

            if (houseId > 0) {
                request.put("houseId", houseId);
            }

        } else if ("Lock.freezeAuth".equals(params[0])) {
            request = new ServiceRequest(params[0]);
            // params[1] is the authorization id and params[2] the action flag: onStopOpen sends
            // "0" and onRecoveryOpen sends "1". For example, suspending id 12 gives authId "12"
            // and action "0".
            request.put("authId", params[1]);
            request.put("action", params[2]);
        } else if ("Lock.StopDoor".equals(params[0])) {
            request = new ServiceRequest(params[0]);
            // StopDoor and freezeDoor both take a lock_id. "0" stops or locks and "1" restores, as
            // chosen by the handlers below.
            request.put("lockId", params[1]);
            request.put("action", params[2]);
        } else if ("Lock.freezeDoor".equals(params[0])) {
            request = new ServiceRequest(params[0]);
            request.put("lockId", params[1]);
            request.put("action", params[2]);
        } else if ("Lock.DelAuthById".equals(params[0])) {
            request = new ServiceRequest(params[0]);
            // Delete sends the row id and its auth_type, both as decimal text.
            request.put("id", params[1]);
            request.put("type", params[2]);
        }

        return request;
    }

    @Override
    public void taskComplete(ApiResponse result, String[] params) {
        // Runs for every reply, so the progress dialog and the load-more state are cleared before
        // the action is checked.
        removeProgressDlg();
        listView.onLoadComplete();
        if ("Lock.GetAuthList".equals(params[0])) {
            if (result != null && result.getResponse() != null) {
                if (HttpURLConnection.HTTP_OK == result.getRet()) {
                    // A non-null data block replaces authList with its info list and hands it to
                    // the adapter. A non-OK reply only shows the server message.
                    if (result.getData() != null) {
                        this.authList = result.getInfoList();
                        adapter.setItems(authList);
                    }
                } else {
                    showToast(result.getMsg());
                }

                // Visibility follows authList after the reply, so an empty or never-loaded list
                // swaps the refresh layout for the tip view.
                if (authList != null && authList.size() > 0) {
                    refreshLayout.setVisibility(View.VISIBLE);
                    tipView.setVisibility(View.GONE);
                } else {
                    refreshLayout.setVisibility(View.GONE);
                    tipView.setVisibility(View.VISIBLE);
                }
            }
        } else if ("Lock.freezeAuth".equals(params[0])) {
            if (result != null && result.getResponse() != null) {
                if (HttpURLConnection.HTTP_OK == result.getRet()) {
                    Map<String, Object> data = result.getData();
                    if (data != null) {
                        boolean succeeded = (Boolean) data.get("info");
                        // Success needs both code 0 and info true, and then the list is reloaded.
                        // Otherwise a failure alert is shown when info is false, followed by the
                        // server's data message.
                        if (result.getCode() == 0 && succeeded) {
                            showMsgAlert("操作成功");
                            loadAuthList();
                        } else {
                            if (!succeeded) {
                                showMsgAlert("操作失败");
                            }
                            showMsgAlert(result.getDataMsg());
                        }
                    }
                } else {
                    showMsgAlert(result.getMsg());
                }
            }
        } else if ("Lock.StopDoor".equals(params[0])) {
            if (result != null && result.getResponse() != null) {
                if (HttpURLConnection.HTTP_OK == result.getRet()) {
                    Map<String, Object> data = result.getData();
                    if (data != null) {
                        boolean succeeded = (Boolean) data.get("info");
                        // Same success rule as the freezeAuth branch: code 0 and info true reload
                        // the list.
                        if (result.getCode() == 0 && succeeded) {
                            showMsgAlert("操作成功");
                            loadAuthList();
                        } else {
                            if (!succeeded) {
                                showMsgAlert("操作失败");
                            }
                            showMsgAlert(result.getDataMsg());
                        }
                    }
                } else {
                    showMsgAlert(result.getMsg());
                }
            }
        } else if ("Lock.freezeDoor".equals(params[0])) {
            if (result != null && result.getResponse() != null) {
                if (HttpURLConnection.HTTP_OK == result.getRet()) {
                    Map<String, Object> data = result.getData();
                    if (data != null) {
                        boolean succeeded = (Boolean) data.get("info");
                        // Same rule again. On success the reload shows the room's new locked or
                        // unlocked state.
                        if (result.getCode() == 0 && succeeded) {
                            showMsgAlert("操作成功");
                            loadAuthList();
                        } else {
                            if (!succeeded) {
                                showMsgAlert("操作失败");
                            }
                            showMsgAlert(result.getDataMsg());
                        }
                    }
                } else {
                    showMsgAlert(result.getMsg());
                }
            }
        } else if ("Lock.DelAuthById".equals(params[0])) {
            if (result != null && result.getResponse() != null) {
                if (HttpURLConnection.HTTP_OK == result.getRet()) {
                    Map<String, Object> data = result.getData();
                    if (data != null) {
                        boolean succeeded = (Boolean) data.get("info");
                        if (result.getCode() == 0 && succeeded) {
                            showMsgAlert("操作成功");
                            loadAuthList();
                        } else {
                            // Unlike the other actions, delete shows either the failure alert or
                            // the server message, never both. The message appears only when info
                            // is true but code is not 0.
                            if (!succeeded) {
                                showMsgAlert("操作失败");
                            } else {
                                showMsgAlert(result.getDataMsg());
                            }
                        }
                    }
                } else {
                    showMsgAlert(result.getMsg());
                }
            }
        }
    }

    @Override
    public void onEdit(final Map<String,Object> map) {
        // The whole row is serialized with Gson and passed as the authData extra, so the edit
        // screen receives every field the list reply held.
        String authData = new Gson().toJson(map);
        Intent intent = new Intent(this, DoorAuthEditActivity.class);
        intent.putExtra("authData", authData);
        startActivity(intent);
    }

    @Override
    public void onDelete(final Map<String, Object> map) {
        showAlertDlg("删除该用户开门权限，请谨慎操作！", 0, 0, R.string.cancel, null, R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // -1 is the default given to toLong for both values. They are sent as text and
                // read back by the DelAuthById branch of taskWorking.
                long id = CommonUtils.toLong(map.get("id"), -1L);
                long authType = CommonUtils.toLong(map.get("auth_type"), -1L);
                dialog.dismiss();
                showProgressDlg();
                getContent("Lock.DelAuthById", "" + id, "" + authType);
            }
        }, true);
    }

    @Override
    public void onStopOpen(final Map<String,Object> map) {
        showAlertDlg("您确定停用该用户开门权限？", 0, 0, R.string.cancel, null, R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                long id = CommonUtils.toLong(map.get("id"), -1L);
                dialog.dismiss();
                showProgressDlg();
                // Action "0" suspends this user's door opening. onRecoveryOpen sends "1" for the
                // same id.
                getContent("Lock.freezeAuth", "" + id, "0");
            }
        }, true);
    }

    @Override
    public void onRecoveryOpen(final Map<String,Object> map) {
        showAlertDlg("您确定恢复该用户开门权限吗？", 0, 0, R.string.cancel, null, R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                long id = CommonUtils.toLong(map.get("id"), -1L);
                dialog.dismiss();
                showProgressDlg();
                getContent("Lock.freezeAuth", "" + id, "1");
            }
        }, true);
    }

    @Override
    public void onStopAuth(final Map<String,Object> map) {
        showAlertDlg("禁止该用户为他人授权门禁，您确定要进行本次操作吗？", 0, 0, R.string.cancel, null, R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The lock actions use lock_id rather than the row id used by the delete and
                // suspend actions.
                long lockId = CommonUtils.toLong(map.get("lock_id"), -1L);
                dialog.dismiss();
                showProgressDlg();
                getContent("Lock.StopDoor", "" + lockId, "0");
            }
        }, true);
    }

    @Override
    public void onRecoveryAuth(final Map<String,Object> map) {
        showAlertDlg("您确定恢复该用户的授权权限吗？", 0, 0, R.string.cancel, null, R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                long lockId = CommonUtils.toLong(map.get("lock_id"), -1L);
                dialog.dismiss();
                showProgressDlg();
                getContent("Lock.StopDoor", "" + lockId, "1");
            }
        }, true);
    }

    @Override
    public void onLockHouse(final Map<String,Object> map) {
        showAlertDlg("远程锁掉对应房间开门权限，您确定要进行本次操作吗？", 0, 0, R.string.cancel, null, R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                long lockId = CommonUtils.toLong(map.get("lock_id"), -1L);
                dialog.dismiss();
                showProgressDlg();
                // freezeDoor with "0" locks the room remotely; onRecoveryLockHouse sends "1" to
                // unlock it.
                getContent("Lock.freezeDoor", "" + lockId, "0");
            }
        }, true);
    }

    @Override
    public void onRecoveryLockHouse(final Map<String,Object> map) {
        showAlertDlg("您确定解锁本条记录？", 0, 0, R.string.cancel, null, R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                long lockId = CommonUtils.toLong(map.get("lock_id"), -1L);
                showProgressDlg();
                dialog.dismiss();
                getContent("Lock.freezeDoor", "" + lockId, "1");
            }
        }, true);
    }
}
