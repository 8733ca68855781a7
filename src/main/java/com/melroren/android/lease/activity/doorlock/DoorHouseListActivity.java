/*
 * Lists houses that have locks and returns the tapped house to the calling screen. The actionType
 * extra picks which of two server queries fills the list, defaulting to Lock.GetHasLockBuilding.
 * loadHouses sends that query, taskWorking builds the request with the user id, and taskComplete
 * puts the info list into the adapter. Tapping a row packs its name, id, address and brand ids
 * into a result intent and closes the screen.
 */
package com.melroren.android.lease.activity.doorlock;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;

import com.app.commonlib.customer.LoadMoreListView;
import com.melroren.android.lease.R;
import com.melroren.android.lease.activity.BaseActivity;
import com.melroren.android.lease.activity.doorlock.adapter.DoorHouseAdapter;
import com.melroren.android.lease.util.CommonUtils;
import com.melroren.android.lease.util.SharedData;
import com.melroren.android.lease.util.http.ApiResponse;
import com.melroren.android.lease.util.http.service.ServiceRequest;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

/**
 * Description:房源列表
 */
public class DoorHouseListActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, LoadMoreListView.OnLoadMoreListener, BaseActivity.TaskListener {
    /**
     * Accepted values of the actionType extra. They equal the server action names that loadHouses
     * sends.
     */
    public static String actionHasLockBuilding = "Lock.GetHasLockBuilding";
    public static String actionHasLockBuildingForAuth = "Lock.GetHasLockBuildingForAuth";

    private LoadMoreListView listView;
    private SwipeRefreshLayout refreshLayout;
    private DoorHouseAdapter adapter;
    private View tipView;

    private String actionType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_door_house_list);
        setAsyncListener(this);

        initView();
    }

    /**
     * 初始化内容视图
     */
    public void initView() {
        setTopbarTitle("房源列表", null);
        setTopbarLeftbtn(R.mipmap.top_back, 0, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // A missing or empty extra falls back to the plain lock-building query.
        actionType = getIntent().getStringExtra("actionType");
        if (CommonUtils.isEmpty(actionType)) {
            actionType = actionHasLockBuilding;
        }

        tipView = findViewById(R.id.tip_view);
        listView = (LoadMoreListView) findViewById(R.id.listView);
        //设置监听器
        listView.setLoadMoreListener(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Map<String, Object> item = adapter.getMapItem(position);
                if (item != null) {
                    // Concatenating with "" turns a missing key into the text "null". The id and
                    // brand ids use 0 as the default given to the converters.
                    String houseName = "" + item.get("house_name");
                    String houseAddress = "" + item.get("address");
                    long houseId = CommonUtils.toLong(item.get("id"), 0L);

                    int brandId = CommonUtils.toInt(item.get("brand_id"), 0);
                    long houseBrandId = CommonUtils.toLong(item.get("house_brand_id"), 0L);

                    Intent intent = new Intent();
                    intent.putExtra("house_name", houseName);
                    intent.putExtra("house_id", houseId);
                    intent.putExtra("house_address", houseAddress);
                    intent.putExtra("brand_id", brandId);
                    intent.putExtra("house_brand_id", houseBrandId);
                    // RESULT_OK with these extras goes back to the screen that started this one
                    // for a result, and finish returns there.
                    setResult(RESULT_OK, intent);

                    finish();
                }
            }
        });
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swip_index);
        //设置刷新参数
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_light, android.R.color.holo_red_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_green_light);

        adapter = new DoorHouseAdapter(this);
        listView.setAdapter(adapter);

        // Loading starts in onCreate, so it runs once per screen instance, unlike the auth list,
        // which reloads on every start.
        showProgressDlg();
        loadHouses();
    }

    public void loadHouses() {
        // Any actionType other than the two constants sends no request.
        if (actionHasLockBuilding.equals(actionType)) {
            getContent("Lock.GetHasLockBuilding");
        } else if (actionHasLockBuildingForAuth.equals(actionType)) {
            getContent("Lock.GetHasLockBuildingForAuth");
        }
    }

    public void onViewClicked(View view) {
    }

    @Override
    public ApiResponse taskWorking(String[] params) {
        ServiceRequest request = null;
        if ("Lock.GetHasLockBuilding".equals(params[0])) {
            request = new ServiceRequest(params[0]);
            request.put("id", SharedData.getInstance().getUserId());
        } else if ("Lock.GetHasLockBuildingForAuth".equals(params[0])) {
            request = new ServiceRequest(params[0]);
            request.put("id", SharedData.getInstance().getUserId());
        }

        return request;
    }

    @Override
    public void taskComplete(ApiResponse result, String[] params) {
        removeProgressDlg();
        listView.onLoadComplete();
        // For the plain query, a reply without data leaves the list and tip views as they were.
        // Non-OK replies are ignored in both branches, with no message.
        if ("Lock.GetHasLockBuilding".equals(params[0])) {
            if (result != null && result.getResponse() != null) {
                if (HttpURLConnection.HTTP_OK == result.getRet()) {
                    if (result.getData() != null) {
                        List<Map<String, Object>> houseList = result.getInfoList();
                        adapter.setItems(houseList);
                    }
                }
            }
        } else if ("Lock.GetHasLockBuildingForAuth".equals(params[0])) {
            if (result != null && result.getResponse() != null) {
                if (HttpURLConnection.HTTP_OK == result.getRet()) {
                    // Only the ForAuth query switches between list and tip view, and it shows the
                    // tip view only when data is null.
                    if (result.getData() != null) {
                        List<Map<String, Object>> houseList = result.getInfoList();
                        adapter.setItems(houseList);
                        listView.setVisibility(View.VISIBLE);
                        tipView.setVisibility(View.GONE);
                    } else {
                        listView.setVisibility(View.GONE);
                        tipView.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    /**
     * 触发刷新的动作
     */
    @Override
    public void onRefresh() {
        // The spinner is stopped at once and the same query is sent again.
        if (refreshLayout.isShown()) {
            refreshLayout.setRefreshing(false);
        }

        loadHouses();
    }

    /**
     * 请求下一页
     */
    @Override
    public void onLoadMore() {
        //加载下页
        loadHouses();
    }
}
