/*
 * Lists the user's locks together with their buildings. When the adapter reports a chosen lock, it
 * opens a menu of actions for it. initViews starts the only request, Lock.GetAllLocksAndBuildings,
 * whose result fills the adapter and switches between the list and the tip view; refresh and
 * load-more both repeat that same full request. onLockSelected passes the chosen lock map to
 * showLockActions, which reads ids and house fields from it, binds the four menu buttons and shows
 * only those the user's contract role allows. Each button opens another door-lock screen and hides
 * the menu.
 */
package com.melroren.android.lease.activity.doorlock;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;

import com.app.commonlib.customer.LoadMoreListView;
import com.melroren.android.lease.R;
import com.melroren.android.lease.activity.BaseActivity;
import com.melroren.android.lease.activity.doorlock.adapter.MyDoorLockAdapter;
import com.melroren.android.lease.util.CommonUtils;
import com.melroren.android.lease.util.SharedData;
import com.melroren.android.lease.util.http.ApiResponse;
import com.melroren.android.lease.util.http.service.ServiceRequest;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

/**
 * Besides the refresh, load-more and task callbacks, it is also the adapter's lock-selection
 * listener.
 */
public class MyDoorLockListActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener,
        LoadMoreListView.OnLoadMoreListener,
        BaseActivity.TaskListener, MyDoorLockAdapter.MyDoorLockListener {

    private LoadMoreListView listView;
    private SwipeRefreshLayout swipeRefreshLayout;

    private MyDoorLockAdapter adapter;

    // 菜单界面
    private View menuView;
    private View tipView;
    /**
     * Refers to the same swip_index view as swipeRefreshLayout, looked up separately.
     */
    private View listContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_door_lock_list);

        // 设置异步回调
        this.setAsyncListener(this);
        initViews();

   }


    public void initViews() {
        // 标题栏
        setTopbarTitle("我的门锁", null);
        setTopbarLeftbtn(R.mipmap.top_back, 0, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 关闭页面
                MyDoorLockListActivity.this.finish();
            }
        });

        tipView = this.findViewById(R.id.tip_view);
        listContainer = this.findViewById(R.id.swip_index);

        // 门锁操作菜单
        menuView = this.findViewById(R.id.menu_view);

        // 初始化门锁信息显示列表
        listView = (LoadMoreListView) findViewById(R.id.listView);
        // 支持上拉加载更多
        listView.setLoadMoreListener(this);
        // 在列表中的点击事件
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                adapter.getMapItem(position);
            }
        });

        // 初始化下拉动刷新相关组件
        swipeRefreshLayout = (SwipeRefreshLayout) this.findViewById(R.id.swip_index);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_light,
                android.R.color.holo_red_light, android.R.color.holo_orange_light,
                android.R.color.holo_green_light);


        // 初始化列表数据
        adapter = new MyDoorLockAdapter(this);
        listView.setAdapter(adapter);
        listView.onLoadComplete();

        // 设置门锁选中监听，弹出操作菜单
        adapter.setListener(this);

        // 开始加载门锁列表数据
        showProgressDlg();
        // Only this first load shows a progress dialog; later refreshes and load-mores do not,
        // though taskComplete still removes it.
        loadLocks();
    }

    /**
     * Reads every field from the lock map up front into finals captured by the click listeners.
     * Missing numbers fall back to 0, and missing strings become the text "null". The listeners
     * are reattached on every call, so they act on the lock chosen last.
     */
    private void showLockActions(Map<String, Object> item) {
        menuView.setVisibility(View.VISIBLE);

        final long lockId = CommonUtils.toLong(item.get("lockId"), 0);
        final long contractLandId = CommonUtils.toLong(item.get("contract_landId"), 0);
        final long contractLessId = CommonUtils.toLong(item.get("contract_lessId"), 0);
        // Compared below with both contract party ids to decide which actions are offered.
        final long userId = SharedData.getInstance().getUserId();
        final String houseName = "" + item.get("house_name");
        final String address = "" + item.get("address");
        // The house id passed to other screens comes from the map's "id" field.
        final long houseId = CommonUtils.toLong(item.get("id"), 0);
        // Read with toInt and widened to long.
        final long brandId = CommonUtils.toInt(item.get("brand_id"), 0);

        final Button setPwdButton = (Button) this.findViewById(R.id.btn_set_pwd);
        setPwdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 进入设置开门密码界面
                Intent intent = new Intent(MyDoorLockListActivity.this, SetDoorPwdActivity.class);
                // SetDoorPwdActivity reads this extra as the lock whose password it sets.
                intent.putExtra("lockId", lockId);
                MyDoorLockListActivity.this.startActivity(intent);

                // 隐藏菜单按钮
                menuView.setVisibility(View.GONE);

            }
        });
        final Button authOpenDoorButton = (Button) findViewById(R.id.auth_open_door_btn);
        authOpenDoorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 进入开门授权界面
                Intent intent = new Intent(MyDoorLockListActivity.this, DoorAuthActivity.class);
                // Same three extras as the open-record button.
                intent.putExtra("houseName", houseName);
                intent.putExtra("address", address);
                intent.putExtra("houseId", houseId);
                MyDoorLockListActivity.this.startActivity(intent);

                // 隐藏菜单按钮
                menuView.setVisibility(View.GONE);
            }
        });

        final Button authRecordButton = (Button) findViewById(R.id.btn_auth_record);
        authRecordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 进入授权开门记录界面
                Intent intent = new Intent(MyDoorLockListActivity.this, DoorAuthListActivity.class);
                MyDoorLockListActivity.this.startActivity(intent);

                // 隐藏菜单按钮
                menuView.setVisibility(View.GONE);
            }
        });

        final Button openRecordButton = (Button) findViewById(R.id.open_record_btn);
        openRecordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 进入记录界面
                Intent intent = new Intent(MyDoorLockListActivity.this, DoorOpenRecordActivity.class);
                // DoorOpenRecordActivity reads these; a positive houseId makes it load that
                // house's locks at once.
                intent.putExtra("houseName", houseName);
                intent.putExtra("address", address);
                intent.putExtra("houseId", houseId);
                MyDoorLockListActivity.this.startActivity(intent);

                // 隐藏菜单按钮
                menuView.setVisibility(View.GONE);
            }
        });

        // 如果当前用户不是合同中的房东或租客，则只开放开门记录按钮
        if (userId == contractLessId || userId == contractLandId) {
            // 只有品牌为0或1的门锁显示设置密码按钮
            if (brandId == 0 || brandId == 1) {
                // Set-password also requires brand_id 0 or 1. For example, a contract party on a
                // brand_id 2 lock sees three buttons.
                setPwdButton.setVisibility(View.VISIBLE);
            } else {
                setPwdButton.setVisibility(View.GONE);
            }
            authOpenDoorButton.setVisibility(View.VISIBLE);
            authRecordButton.setVisibility(View.VISIBLE);
            openRecordButton.setVisibility(View.VISIBLE);
        } else {
            // Users who are neither contract party keep only the open-record entry.
            setPwdButton.setVisibility(View.GONE);
            authOpenDoorButton.setVisibility(View.GONE);
            authRecordButton.setVisibility(View.GONE);
            openRecordButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The backdrop and the cancel button both just hide the menu; other ids are ignored.
     */
    public void onViewClicked(View view) {
        switch (view.getId()) {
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

    private void loadLocks() {
        // 开始加载门锁数据
        getContent("Lock.GetAllLocksAndBuildings");
    }

    @Override
    public void onRefresh() {
        // 只是重新加载，不再把数据部分清空
        if(swipeRefreshLayout.isShown()) {
            swipeRefreshLayout.setRefreshing(false);
        }
        // Reloads the full list, since the request carries no paging fields.
        loadLocks();
    }

    @Override
    public void onLoadMore() {
        // Load-more repeats the same full request, so it replaces the list rather than appending
        // to it.
        loadLocks();
    }

    @Override
    public ApiResponse taskWorking(String[] params) {
        ApiResponse response = null;
        if ("Lock.GetAllLocksAndBuildings".equals(params[0])) {
            // 开始访问数据
            ServiceRequest request = new ServiceRequest(params[0]);

            // Only the user id is sent.
            request.put("id", SharedData.getInstance().getUserId());

            response = request;
        }

        return response;
    }

    @Override
    public void taskComplete(ApiResponse response, String[] params) {
        // Cleared for every reply, including those after a refresh that never showed the dialog.
        this.removeProgressDlg();
        // 停止加载更多操作
        listView.onLoadComplete();
        if ("Lock.GetAllLocksAndBuildings".equals(params[0])) {
            if (response != null && response.getResponse() != null) {
                if (HttpURLConnection.HTTP_OK == response.getRet()) {
                    // There is no business-code check here: any HTTP 200 reply with data replaces
                    // the adapter's items.
                    if (response.getData() != null) {
                        List<Map<String, Object>> list = response.getInfoList();
                        // A null or empty list hides the list and shows the tip; setItems still
                        // receives it.
                        if (list != null && list.size() > 0) {
                            listContainer.setVisibility(View.VISIBLE);
                            tipView.setVisibility(View.GONE);
                        } else {
                            listContainer.setVisibility(View.GONE);
                            tipView.setVisibility(View.VISIBLE);
                        }
                        adapter.setItems(list);
                    }
                } else {
                    // A non-200 reply keeps the previous items and shows the message.
                    this.showToast(response.getMsg());
                }
            }
        }
    }

    @Override
    public void onLockSelected(Map<String, Object> lock) {
        // The adapter's selection is forwarded straight to the action menu.
        showLockActions(lock);
    }
}
