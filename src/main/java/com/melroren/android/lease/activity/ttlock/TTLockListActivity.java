/*
 * Scans for nearby Bluetooth lock devices and lists them as the first step of lock setup. onCreate
 * builds the list and registers bleReceiver, then asks to enable Bluetooth, starts the lock
 * service and starts the scan once coarse location permission is held, either at once or from
 * onRequestPermissionsResult. Each device broadcast adds or updates an adapter entry. Clicking a
 * device in setting mode stores it in LockInitActivity.selectedDevice and opens the house list;
 * other devices only get a toast.
 */
package com.melroren.android.lease.activity.ttlock;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ttlock.bl.sdk.scanner.ExtendedBluetoothDevice;
import com.melroren.android.lease.R;
import com.melroren.android.lease.activity.BaseActivity;
import com.melroren.android.lease.activity.ttlock.adapter.LockDeviceAdapter;
import com.melroren.android.lease.util.MainApplication;
import com.melroren.android.lease.util.SharedData;
import com.melroren.android.lease.util.http.ApiResponse;
import com.melroren.android.lease.util.http.service.ServiceRequest;
import com.melroren.android.lease.util.log.AppLog;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

public class TTLockListActivity extends BaseActivity implements AdapterView.OnItemClickListener, BaseActivity.TaskListener  {
    String tag = TTLockListActivity.class.getName();

    private List<ExtendedBluetoothDevice> devices;
    private LockDeviceAdapter lockAdapter;
    private ListView lockListView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ttlock_list);

        setAsyncListener(this);

        initView();
        initBle();

        // Shown after the scan is started; the first device broadcast removes it.
        showProgressDlg("正在查找附近设备...",true);
    }


    public void initView() {
        setTopbarTitle("科技侠门锁设置", null);
        setTopbarLeftbtn(R.mipmap.top_back, 0, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TTLockListActivity.this.finish();
            }
        });

        devices = new ArrayList<>();
        lockListView = (ListView)findViewById(R.id.listView);
        lockAdapter = new LockDeviceAdapter(this, devices);
        lockListView.setAdapter(lockAdapter);
        lockListView.setOnItemClickListener(this);

        // Paired with unregisterReceiver in onDestroy, so broadcasts reach this screen only while
        // it exists.
        registerReceiver(bleReceiver, buildIntentFilter());
    }

    private IntentFilter buildIntentFilter(){
        IntentFilter filter = new IntentFilter();
        // The disconnect action is registered, but onReceive acts only on the device action.
        filter.addAction("com.example.ttlock.ACTION_BLE_DEVICE");
        filter.addAction("com.example.ttlock.ACTION_BLE_DISCONNECTED");
        return filter;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ExtendedBluetoothDevice dev = (ExtendedBluetoothDevice)lockAdapter.getItem(position);
        // Only a device in setting mode can go on to binding; otherwise the toast asks for a reset
        // first.
        if(dev.isSettingMode()) {
            Intent intent = new Intent(this, TTHouseListActivity.class);
            this.startActivity(intent);
            // Storing the device after startActivity still works, since LockInitActivity reads it
            // only after a house is picked on the next screen.
            LockInitActivity.selectedDevice = dev;
        }else{
            showToast("非设置模式不能绑定管理员，请先重置设备后再操作");
        }
    }


    /**
     * 初始化蓝牙
     */
    private void initBle(){
        // Enabling Bluetooth is only requested here, not awaited, before the service and scan
        // start.
        MainApplication.ttLockApi.requestBleEnable(this);
        AppLog.log("启动蓝牙服务");
        MainApplication.ttLockApi.startBleService(this);

        AppLog.log("请求位置权限");
        // Without the permission, the scan is started later from onRequestPermissionsResult
        // instead.
        if(checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            MainApplication.ttLockApi.startBTDeviceScan();
        }
    }

    /**
     * requestPermissions needs API 23. This returns true only when the permission is already
     * granted, and otherwise sends a request and returns false.
     */
    @TargetApi(23)
    public boolean checkPermission(String permission) {
        // ret stays false unless the permission is already granted.
        boolean ret = false;
        AppLog.log("permission:" + permission);
        if (ContextCompat.checkSelfPermission( this ,
                permission)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    permission)) {
                // Denied before: asked again, since the scan cannot start without it.
                requestPermissions(new String[]{ permission },
                        1);
            } else {

                // No explanation needed, we can request the permission.
                AppLog.log("请求权限");

                // Both branches make the same request, so the rationale check only changes what is
                // logged.
                requestPermissions(new String[]{ permission },
                        1);
            }
        }else{
            ret = true;
        }
        return ret;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 1 is the request code checkPermission uses for every permission request.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Only the first result is read, since one permission is asked at a time; any
                    // granted result starts the scan, whichever permission it was.
                    String p =permissions[0];
                    if(Manifest.permission.ACCESS_COARSE_LOCATION.equals(p)) {
                        AppLog.log("位置权限授权成功");
                    }

                    MainApplication.ttLockApi.startBTDeviceScan();

                } else {
                    // A denial leaves the scan unstarted.
                    AppLog.log("Permission denied.");
                }
                return;
            }
        }
    }


    public void onViewClicked(View view) {
        switch (view.getId()) {
        }
    }


    @Override
    public void onDestroy(){
        super.onDestroy();
        // Undoes the registration made in initView.
        this.unregisterReceiver(bleReceiver);
    }

    private final BroadcastReceiver bleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.example.ttlock.ACTION_BLE_DEVICE")) {
                Bundle bundle = intent.getExtras();
                // The device arrives as a Parcelable extra under the key DEVICE.
                ExtendedBluetoothDevice device = bundle.getParcelable("DEVICE");
                lockAdapter.addOrUpdateDevice(device);
                // Any device found ends the searching dialog.
                removeProgressDlg();
            }
        }
    };

    /**
     * Acts only on an Idcard.VerifyIdentity response; HTTP and application errors are shown as
     * toasts.
     */
    @Override
    public void taskComplete(ApiResponse response, String[] params) {
        removeProgressDlg();
        if("Idcard.VerifyIdentity".equals(params[0]) && response!=null&& response.getResponse()!=null){
            if(HttpURLConnection.HTTP_OK == response.getRet()){
                if(response.getCode() == 0){
                    if(response.getData()!=null){
                        response.getInfoMap();
                    }else{
                        showToast("请求失败");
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
     * Only Message.MessageList builds a request, for the user's first page of 10 items; other
     * names yield null.
     */
    @Override
    public ApiResponse taskWorking(String[] params) {
        ServiceRequest req = null;
        if("Message.MessageList".equals(params[0])){
            req = new ServiceRequest(params[0] );
            req.put("id", SharedData.getInstance().getUserId());
            req.put("page", 1);
            req.put("size", 10);
        }
        return req;
    }
}
