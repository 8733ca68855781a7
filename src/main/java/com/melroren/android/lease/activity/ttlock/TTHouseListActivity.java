/*
 * Fetches the house list from the server when opened and shows it through DoorHouseAdapter.
 * Clicking a house stores its map in LockInitActivity.houseInfo, opens that screen and closes this
 * one. The request goes by the name Kejixia.GetHouseList, built in taskWorking and applied in
 * taskComplete.
 */
package com.melroren.android.lease.activity.ttlock;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.melroren.android.lease.R;
import com.melroren.android.lease.activity.BaseActivity;
import com.melroren.android.lease.activity.doorlock.adapter.DoorHouseAdapter;
import com.melroren.android.lease.util.http.ApiResponse;
import com.melroren.android.lease.util.http.service.ServiceRequest;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

public class TTHouseListActivity extends BaseActivity implements BaseActivity.TaskListener {

    private ListView houseListView;
    /**
     * Holds the house maps; clicked positions are resolved through it.
     */
    private DoorHouseAdapter houseAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tthouse_list);

        setAsyncListener(this);

        initView();
    }


    public void initView() {
        setTopbarTitle("选择要安装的房源", null);
        setTopbarLeftbtn(R.mipmap.top_back, 0, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TTHouseListActivity.this.finish();
            }
        });

        houseListView = (ListView)findViewById(R.id.listView);
        houseAdapter = new DoorHouseAdapter(this);
        houseListView.setAdapter(houseAdapter);

        houseListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Map<String, Object> house = houseAdapter.getMapItem( position );
                // getMapItem may return null, and such a click is ignored.
                if(house!=null ){
                    // Stored before startActivity so the next screen's initView finds it set.
                    LockInitActivity.houseInfo = house;
                    Intent intent = new Intent(TTHouseListActivity.this, LockInitActivity.class);
                    TTHouseListActivity.this.startActivity(intent);
                    // Finishing here means going back from the init screen does not return to this
                    // list.
                    TTHouseListActivity.this.finish();
                }
            }
        });

        // The dialog comes down in taskComplete, whatever the response.
        showProgressDlg();
        getContent("Kejixia.GetHouseList");
    }

    public void onViewClicked(View view) {
        switch (view.getId()) {
        }
    }


    /**
     * Only an HTTP 200 with code 0 and non-null data replaces the adapter items with the info
     * list; null data leaves the list unchanged and shows no message.
     */
    @Override
    public void taskComplete(ApiResponse response, String[] params) {
        removeProgressDlg();
        if("Kejixia.GetHouseList".equals(params[0]) && response!=null&& response.getResponse()!=null){
            if(HttpURLConnection.HTTP_OK == response.getRet()){
                if(response.getCode() == 0){
                    if(response.getData()!=null){
                        List<Map<String,Object>> infoMapList = response.getInfoList();
                        houseAdapter.setItems( infoMapList );
                    }
                }else{
                    showToast(response.getDataMsg());
                }
            }else{
                showToast(response.getMsg());
            }
        }
    }

    /**
     * Only the house list name builds a request, with no parameters; other names yield null.
     */
    @Override
    public ApiResponse taskWorking(String[] params) {
        ServiceRequest req = null;
        if("Kejixia.GetHouseList".equals(params[0])){
            req = new ServiceRequest(params[0] );
        }
        return req;
    }
}
