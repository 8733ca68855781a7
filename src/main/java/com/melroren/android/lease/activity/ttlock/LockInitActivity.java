/*
 * Shows the house and Bluetooth lock device picked on earlier screens, both handed over through
 * static fields, and lists the house's locks as radio buttons. Bind stores the checked button's id
 * in lockId, registers connectCallback with the application, sets ADD_ADMIN on the shared BLE
 * session and connects; reset does the same with RESET_LOCK. A successful lock result sends the
 * key and lockId to LockInitService on a background thread and, on code 0, reveals the password
 * view. The password button requests a password for lockId by name, built in taskWorking and
 * handled in taskComplete.
 */
package com.melroren.android.lease.activity.ttlock;

import bolts.Continuation;
import bolts.Task;

import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ttlock.bl.sdk.scanner.ExtendedBluetoothDevice;
import com.melroren.android.lease.R;
import com.melroren.android.lease.activity.BaseActivity;
import com.melroren.android.lease.activity.ttlock.model.LockCommand;
import com.melroren.android.lease.activity.ttlock.model.LockKey;
import com.melroren.android.lease.api.LockInitService;
import com.melroren.android.lease.util.MainApplication;
import com.melroren.android.lease.util.CommonUtils;
import com.melroren.android.lease.util.SharedData;
import com.melroren.android.lease.util.http.ApiResponse;
import com.melroren.android.lease.util.http.service.ServiceRequest;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class LockInitActivity extends BaseActivity implements BaseActivity.TaskListener  {

    public RadioGroup lockRadioGroup;
    public View pwdView;
    /**
     * Zero until bind copies the checked button id here; get_pwd sends whatever it holds at that
     * moment.
     */
    public long lockId =0;
    /**
     * Set by the house list screen before it starts this activity; being static, it outlives any
     * one instance.
     */
    public static Map<String, Object> houseInfo;
    /**
     * Set by the device list screen when a device in setting mode is clicked.
     */
    public static ExtendedBluetoothDevice selectedDevice;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ttlock_init);

        setAsyncListener(this);
        initView();
    }


    public void initView() {
        setTopbarTitle("科技侠门锁初始化", null);
        setTopbarLeftbtn(R.mipmap.top_back, 0, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LockInitActivity.this.finish();
            }
        });

        TextView houseNameView = (TextView)findViewById(R.id.house_name);
        TextView houseAddressView = (TextView)findViewById(R.id.house_address);
        TextView deviceNameView = (TextView)findViewById(R.id.device_name);
        TextView deviceMacView = (TextView)findViewById(R.id.device_mac);
        lockRadioGroup = (RadioGroup)findViewById(R.id.radio_group_view);
        pwdView = findViewById(R.id.get_pwd_view);

        // Either value missing shows an alert, yet the screen still fills in whatever part is
        // present.
        if(houseInfo==null || selectedDevice==null){
            showMsgAlert("读取门锁信息失败，请重试");
        }

        if(houseInfo!=null){
            // Concatenation with an empty string turns a missing entry into the text null instead
            // of throwing.
            String houseName = ""+houseInfo.get("house_name");
            String address = ""+houseInfo.get("address");
            houseNameView.setText(houseName);
            houseAddressView.setText(address);
            // The locks entry is read as a list of maps, each giving a name and an id.
            List<Map> lockList = (List<Map>)houseInfo.get("locks");
            if(lockList!=null && lockList.size()>0){
                for(Map l:lockList){
                    String name = ""+l.get("name");
                    // Each lock's id becomes the radio button's view id, which bind reads back as
                    // lockId. A missing or non-numeric id falls back to 0.
                    int id = CommonUtils.toInt(l.get("id"),0);

                    RadioButton radioBtn = new RadioButton(this);
                    radioBtn.setId( id );
                    radioBtn.setText( name );
                    radioBtn.setTextSize(12);
                    lockRadioGroup.addView(radioBtn);
                }
            }
        }

        if(selectedDevice!=null){
            deviceNameView.setText( selectedDevice.getName() );
            deviceMacView.setText( selectedDevice.getAddress() );
        }

    }

    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.get_pwd:{
                // The dialog is taken down in taskComplete.
                showProgressDlg();
                getContent("Lock.SendPasswd", ""+lockId);
                break;
            }
            case R.id.reset_btn:{
                // Reset shares connectCallback with bind, so its outcome is handled by the same
                // result code.
                MainApplication.getInstance().setLockCallback( connectCallback );
                MainApplication.bleSession.setCommand( LockCommand.RESET_LOCK);
                MainApplication.ttLockApi.connect(selectedDevice);
                break;
            }
            case R.id.bind_btn:{
                // With nothing checked the id is -1, no child matches it, and rb is null.
                RadioButton rb = (RadioButton)lockRadioGroup.findViewById(lockRadioGroup.getCheckedRadioButtonId());
                if(rb==null){
                    showMsgAlert("请选择安装的房间");
                    break;
                }
                // This dialog is removed when onLockResult runs.
                showProgressDlg("正在初始化...",true);
                // The lock id, taken from the "locks" list through the button id.
                lockId = lockRadioGroup.getCheckedRadioButtonId();

                MainApplication.getInstance().setLockCallback( connectCallback );
                MainApplication.bleSession.setCommand( LockCommand.ADD_ADMIN);
                MainApplication.ttLockApi.connect(selectedDevice);
                break;
            }
        }
    }

    /**
     * Registered on the application right before each connect; onLockResult removes the progress
     * dialog before checking the outcome.
     */
    LockConnectCallback connectCallback = new LockConnectCallback() {

        @Override
        public void onLockResult(final LockKey lockKey, boolean suc) {
            removeProgressDlg();
            if(suc){
                // The server call runs on the Bolts background executor and its result is handled
                // on the UI thread, where toasts and view changes belong.
                Task.call(new Callable<Object>() {
                    @Override
                    public Map<String, Object> call() throws Exception {
                        return initLock();
                    }

                    public Map<String, Object> initLock() {
                        // lockId is read when this task runs, so it is the value from the latest
                        // bind.
                        return LockInitService.getInstance().initLock(lockKey, lockId);
                    }
                }, Task.BACKGROUND_EXECUTOR).continueWith(new Continuation<Object, Object>() {
                    @Override
                    public Object then(Task<Object> task) {
                        Map<String, Object> map = (Map<String, Object>) task.getResult();
                        // A missing or non-numeric code becomes -1 and counts as failure; only 0
                        // reveals the password view.
                        int code = CommonUtils.toInt(map.get("code"),-1);
                        if(code==0){
                            showToast("初始化完成");
                            pwdView.setVisibility(View.VISIBLE);
                        }else {
                            showToast("初始化失败");
                        }
                        return null;
                    }
                }, Task.UI_THREAD_EXECUTOR);
            }else{
                showToast("初始化失败");
            }
        }

        @Override
        public void onError(String errorMsg) {
            showToast(errorMsg);
        }
    };


    /**
     * Handles only the Lock.SendPasswd response, checking in order an HTTP 200 status, an
     * application code of 0 and a data map whose info entry is shown in an alert; each failed step
     * shows its own message.
     */
    @Override
    public void taskComplete(ApiResponse response, String[] params) {
        removeProgressDlg();
        if("Lock.SendPasswd".equals(params[0]) && response!=null&& response.getResponse()!=null){
            if(HttpURLConnection.HTTP_OK == response.getRet()){
                if(response.getCode() == 0){
                    if(response.getData()!=null){
                        showMsgAlert("您的动态密码是："+response.getData().get("info"));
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
     * Only Lock.SendPasswd builds a request, carrying the user id and the lock id; any other name
     * yields null.
     */
    @Override
    public ApiResponse taskWorking(String[] params) {
        ServiceRequest req = null;
        if("Lock.SendPasswd".equals(params[0])){
            req = new ServiceRequest(params[0] );
            req.put("id", SharedData.getInstance().getUserId());
            // lockId is sent as a decimal string, for example 1024 becomes "1024".
            req.put("lockId", params[1]);
        }
        return req;
    }
}
