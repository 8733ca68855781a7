/*
 * Shows the door-open log for one lock of a house, paged and refreshable. The house comes either
 * from the starting intent or from the house picker through onActivityResult. setHouse then
 * requests that house's locks, showLocks builds one button per lock, and tapping a button calls
 * selectLock, which highlights it and starts a fresh log query. Both requests go through
 * getContent; taskWorking builds each ServiceRequest and taskComplete handles each result, both
 * dispatching on the call name in params[0]. The fields houseId, lockId, page and loadingMore
 * carry the query state between these steps.
 */
package com.melroren.android.lease.activity.doorlock;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.commonlib.customer.LoadMoreListView;
import com.melroren.android.lease.R;
import com.melroren.android.lease.activity.BaseActivity;
import com.melroren.android.lease.activity.doorlock.adapter.DoorOpenLogAdapter;
import com.melroren.android.lease.util.CommonUtils;
import com.melroren.android.lease.util.SharedData;
import com.melroren.android.lease.util.http.ApiResponse;
import com.melroren.android.lease.util.http.service.ServiceRequest;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as its own refresh, load-more and async task listener, so pull-to-refresh, scrolling and
 * lock taps all end in taskComplete.
 */
public class DoorOpenRecordActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, LoadMoreListView.OnLoadMoreListener, BaseActivity.TaskListener {

    /**
     * Holds the per-lock buttons; showLocks empties and refills it each time a house's locks
     * arrive.
     */
    private LinearLayout houseDoorView;
    private LoadMoreListView listView;
    private TextView houseNameView;
    private SwipeRefreshLayout swipeRefreshLayout;

    private DoorOpenLogAdapter adapter;

    // 菜单界面
    private View menuView;
    /**
     * Shown in place of the list when there are no locks or no records.
     */
    private View tipView;

    // 门锁选择相关数据
    private long houseId = 0;
    /**
     * Lock maps from the latest Lock.GetAllLocks reply; each one is read for lockname and lockId.
     */
    private List<Map<String, Object>> locks;
    /**
     * Holds at most one lock map, the one whose button was tapped last, because it is cleared
     * before each add.
     */
    private List<Map<String, Object>> selectedLocks = new ArrayList<>();
    /**
     * Request code for the house picker; onActivityResult ignores results that carry any other
     * code.
     */
    private static int houseRequestCode = 10001;
    /**
     * Lock whose log is queried; it is 0 until selectLock sets it and is sent with every
     * Lock.GetLog request.
     */
    private long lockId = 0;

    // 开门记录分页参数
    private int page = 1;
    /**
     * Rows per log request. page, above, is the next page to ask for; a fresh query resets it to
     * 1, and it advances only when a reply returns rows.
     */
    private int pageSize = 10;
    /**
     * True only between onLoadMore and the matching Lock.GetLog completion; it tells taskComplete
     * to append rather than replace.
     */
    private boolean loadingMore = false;

    // 开门记录数据列表
    private List<Map<String, Object>> records = new ArrayList<>();
    /**
     * Maps each lock id to its button so selectLock can highlight one; it is rebuilt together with
     * houseDoorView.
     */
    private Map<Long,Button> buttonsByLockId = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_door_open_record);

        // 设置异步回调
        this.setAsyncListener(this);
        // The listener is registered before initViews because initViews may start a request at
        // once when a house is passed in.
        initViews();

   }


    /**
     * Wires the views. If the intent carries a positive houseId, it loads that house's locks
     * straight away; otherwise the screen waits for the house picker.
     */
    public void initViews() {
        // 标题栏
        setTopbarTitle("开门记录", null);
        setTopbarLeftbtn(R.mipmap.top_back, 0, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 关闭页面
                DoorOpenRecordActivity.this.finish();
            }
        });

        houseNameView = (TextView) this.findViewById(R.id.house_name);

        houseDoorView = (LinearLayout) this.findViewById(R.id.house_door_view);

        // 菜单及提示视图
        menuView = this.findViewById(R.id.menu_view);
        tipView = this.findViewById(R.id.tip_view);

        // 初始化开门记录列表
        listView = (LoadMoreListView) findViewById(R.id.listView);
        listView.setLoadMoreListener(this);
        // 在列表中的点击事件
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                final Map<String, Object> item = adapter.getMapItem(position);
                if (item != null) {

                    // 不响应点击事件

                }
            }
        });

        // 初始化下拉动刷新相关组件
        swipeRefreshLayout = (SwipeRefreshLayout) this.findViewById(R.id.swip_index);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_light,
                android.R.color.holo_red_light, android.R.color.holo_orange_light,
                android.R.color.holo_green_light);


        // 初始化列表数据
        adapter = new DoorOpenLogAdapter(this);
        listView.setAdapter(adapter);
        listView.onLoadComplete();

        // 跳转到这里的时候，直接就确定了房屋
        houseId = this.getIntent().getLongExtra("houseId", 0);
        // houseId defaults to 0 when the extra is absent, so only a positive id triggers setHouse.
        if (houseId > 0) {
            setHouse(this.getIntent().getStringExtra("houseName"),
                    this.getIntent().getStringExtra("address"));
        }
    }

    /**
     * Mode 1 restarts at page 1 with an empty list; any other mode keeps page and records, so the
     * next page is fetched. taskWorking reads page, pageSize and lockId when it builds the
     * request.
     */
    private void loadRecords(int mode) {
        // 1：全新的查询，2：加载更多
        if (1 == mode) {
            // 全新的查询
            page = 1;
            records.clear();
        }

        // 开始查询数据
        this.getContent("Lock.GetLog");
    }

    /**
     * Called after a new lock list arrives. It clears the old buttons, the id map and the shown
     * records, then adds one button for each non-null lock map.
     */
    private void showLocks() {
        // 因为切换房产信息，可能会出现清空再加载的情况，所以需要先清空
        houseDoorView.removeAllViews();
        buttonsByLockId.clear();
        records.clear();
        // Handing the emptied list to the adapter blanks the previous house's log until a lock is
        // picked.
        adapter.setItems(records);

        if (null != locks && locks.size() > 0) {
            for (final Map<String, Object> item : locks) {
                if (null != item) {
                    // String concatenation turns a missing lockname into the text "null" instead
                    // of throwing.
                    final String lockName = "" + item.get("lockname");
                    // The fallback given to toLong is 0. Locks with equal ids share one map entry,
                    // so only the last of them can be highlighted by selectLock.
                    final long itemLockId = CommonUtils.toLong(item.get("lockId"), 0);

                    View view = getLayoutInflater().inflate(R.layout.house_door_btn_view, null);
                    Button btn = (Button) view.findViewById(R.id.btn_view);

                    // 建立门锁ID到按钮的关联
                    buttonsByLockId.put(itemLockId, btn);
                    btn.setText(lockName);
                    btn.setTag(item);
                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // 加入到选中列表
                            selectedLocks.clear();
                            // Tapping a button records that lock and then reloads page 1 of its
                            // log through selectLock.
                            selectedLocks.add(item);
                            // 开始加载数据
                            selectLock(itemLockId);
                        }
                    });

                    // 加入到门锁按钮列表中
                    houseDoorView.addView(view);
                }
            }

            // 因为已经有数据了，所以应该让它显示
            houseDoorView.setVisibility(View.VISIBLE);
        } else {

            // 隐藏，显示提示信息
            houseDoorView.setVisibility(View.GONE);
            // With no locks, both the button row and the list are hidden and only the tip stays
            // visible.
            swipeRefreshLayout.setVisibility(View.GONE);
            tipView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Selects the button whose key equals id and deselects the rest. For example, with locks 5 and
     * 7 and id 7, only 7's button is selected. It then stores id and starts a fresh page-1 query
     * behind a progress dialog.
     */
    private void selectLock(long id) {
        // 先设置所有按钮状态
        for (Long lockId : buttonsByLockId.keySet()) {
            Button btn = buttonsByLockId.get(lockId);

            // The Long key is unboxed here, so ids are compared by value.
            if (lockId == id) {
                btn.setSelected(true);
            } else {
                btn.setSelected(false);
            }
        }

        // 设置当前门锁id，开始加载数据
        this.lockId = id;
        showProgressDlg();
        loadRecords(1);
    }


    /**
     * Dispatches on the clicked view's id; menu_view and cancel_btn both just hide the menu, and
     * other ids are ignored.
     */
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.house_view:
                // 进入房产选择界面
                Intent intent = new Intent(this, DoorHouseListActivity.class);
                intent.putExtra("actionType", DoorHouseListActivity.actionHasLockBuilding);
                // The picker's answer comes back through onActivityResult under houseRequestCode.
                this.startActivityForResult(intent, houseRequestCode);
                break;
            case R.id.menu_view:
                menuView.setVisibility(View.GONE);
                break;
            case R.id.cancel_btn:
                menuView.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    @Override
    public void onRefresh() {
        // 重新加载第一页
        if(swipeRefreshLayout.isShown()) {
            swipeRefreshLayout.setRefreshing(false);
        }
        loadRecords(1);
    }

    @Override
    public void onLoadMore() {
        // Set before the request so that taskComplete appends the returned page.
        loadingMore = true;
        loadRecords(2);
    }

    /**
     * Shows the house as "name/address" and requests the locks of the current houseId, so houseId
     * must be set before this is called.
     */
    public void setHouse(String houseName, String address) {
        // 设置房产信息
        houseNameView.setText(houseName + "/" + address);

        // 开始加载门锁信息
        showProgressDlg();
        getContent("Lock.GetAllLocks", "" + houseId);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 处理房产选择结果
        if(resultCode == RESULT_OK && requestCode == houseRequestCode) {
            if (data != null) {
                String houseName = data.getStringExtra("house_name");
                String address = data.getStringExtra("house_address");

                // 记录房屋ID，显示结果之后，根据它先获取对应的所有门锁
                houseId = data.getLongExtra("house_id", 0);

                // 设置显示结果
                setHouse(houseName, address);
            }
        }
    }

    @Override
    public ApiResponse taskWorking(String[] params) {
        // Stays null for any call name not matched below.
        ApiResponse response = null;

        if ("Lock.GetAllLocks".equals(params[0])) {
            // 开始访问数据
            ServiceRequest request = new ServiceRequest(params[0]);

            request.put("id", SharedData.getInstance().getUserId());
            // params[1] is houseId, already turned into a string by setHouse.
            request.put("houseId", params[1]);


            response = request;
        } else if ("Lock.GetLog".equals(params[0])) {
            ServiceRequest request = new ServiceRequest(params[0]);

            request.put("id", SharedData.getInstance().getUserId());
            // Paging fields are read when the request is built, so the page reset done by
            // loadRecords is already in effect.
            request.put("lockId", lockId);
            request.put("page", page);
            request.put("size", pageSize);

            response = request;
        }

        return response;
    }

    @Override
    public void taskComplete(ApiResponse response, String[] params) {
        // The dialog and the load-more state are cleared first, for every call name and every
        // outcome.
        this.removeProgressDlg();
        // 停止加载更多操作
        listView.onLoadComplete();
        if ("Lock.GetAllLocks".equals(params[0])) {
            if (response != null && response.getResponse() != null) {
                // Replies are checked in order: HTTP 200, then code 0, then non-null data. A
                // non-200 reply shows getMsg, a non-zero code shows getDataMsg, and a null
                // response does nothing.
                if (HttpURLConnection.HTTP_OK == response.getRet()) {
                    if (0 == response.getCode()) {
                        if (response.getData() != null) {
                            // Replaces locks wholesale; showLocks also clears any records on
                            // screen.
                            locks = response.getInfoList();

                            // 用新的门锁数据，刷新显示
                            showLocks();
                        }
                    } else {
                        this.showToast(response.getDataMsg());
                    }
                } else {
                    this.showToast(response.getMsg());
                }
            }
        } else if ("Lock.GetLog".equals(params[0])) {
            if (response != null && response.getResponse() != null) {
                if (HttpURLConnection.HTTP_OK == response.getRet()) {
                    if (0 == response.getCode()) {
                        if (response.getData() != null) {
                            List<Map<String, Object>> list = response.getInfoList();

                            // After an empty page, the next load-more asks for the same page
                            // again. For example, if pages 1 and 2 return rows, page becomes 3; if
                            // page 3 is empty, page stays 3.
                            if (list.size() > 0) {
                                page++;
                            } else {
                                this.showToast("没有更多数据了");
                            }

                            if (loadingMore) {
                                // After a fresh query, records is the reply's own list, so later
                                // pages are appended to that list.
                                records.addAll(list);
                            } else {
                                // 用新分页数据，刷新显示
                                records = list;
                            }
                            adapter.setItems(records);
                        }
                    } else {
                        this.showToast(response.getDataMsg());
                    }

                    // 根据情况判断是否需要显示列表数据
                    if (records != null && records.size() > 0) {
                        swipeRefreshLayout.setVisibility(View.VISIBLE);
                        tipView.setVisibility(View.GONE);
                    } else {
                        swipeRefreshLayout.setVisibility(View.GONE);
                        tipView.setVisibility(View.VISIBLE);
                    }
                } else {
                    this.showToast(response.getMsg());
                }
            }

            // 重置为不是在加载更多
            loadingMore = false;
        }
    }
}
