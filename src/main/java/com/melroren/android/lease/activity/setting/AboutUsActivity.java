/*
 * Shows the about screen: a titled top bar whose back button closes it, and the app version
 * prefixed by "开锁工具". It also implements the shared task callbacks. taskWorking builds only a
 * first-page Message.MessageList request of 10 items. taskComplete dismisses the progress dialog
 * for every response and shows toasts only for Idcard.VerifyIdentity failures.
 */
package com.melroren.android.lease.activity.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.melroren.android.lease.R;
import com.melroren.android.lease.activity.BaseActivity;
import com.melroren.android.lease.util.LeaseUtil;
import com.melroren.android.lease.util.SharedData;
import com.melroren.android.lease.util.http.ApiResponse;
import com.melroren.android.lease.util.http.service.ServiceRequest;

import java.net.HttpURLConnection;

public class AboutUsActivity extends BaseActivity implements BaseActivity.TaskListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
        // The listener is registered so that requests started through the base class reach
        // taskWorking and taskComplete.
        setAsyncListener(this);
        initViews();
    }

    public void initViews() {
        setTopbarTitle("关于我们", null);
        setTopbarLeftbtn(R.mipmap.top_back, 0, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView appVersion = (TextView) findViewById(R.id.app_version);
        appVersion.setText("开锁工具 " + LeaseUtil.getAppVersionName());
    }

    /**
     * No ids are handled here, so any click routed to this method does nothing.
     */
    public void onViewClicked(View view) {
        switch (view.getId()) {

        }
    }

    /**
     * Any other name returns null. Page and size are fixed at 1 and 10.
     */
    @Override
    public ApiResponse taskWorking(String[] params) {
        ServiceRequest request = null;
        if ("Message.MessageList".equals(params[0])) {
            request = new ServiceRequest(params[0]);
            request.put("id", SharedData.getInstance().getUserId());
            request.put("page", 1);
            request.put("size", 10);
        }
        return request;
    }


    @Override
    public void taskComplete(ApiResponse resp, String[] params) {
        // The dialog is removed before the name check, so it closes for every request.
        removeProgressDlg();
        if ("Idcard.VerifyIdentity".equals(params[0])) {
            // A null response is silent. A non-200 status toasts the transport message, a non-zero
            // code toasts the data message, and code 0 with no data toasts "请求失败" (request
            // failed).
            if (resp != null && resp.getResponse() != null) {
                if (HttpURLConnection.HTTP_OK == resp.getRet()) {
                    if (resp.getCode() == 0) {
                        if (resp.getData() != null) {
                            resp.getInfoMap();
                        } else {
                            showToast("请求失败");
                        }
                    } else {
                        showToast(resp.getDataMsg());
                    }
                } else {
                    showToast(resp.getMsg());
                }
            }
        }
    }
}
