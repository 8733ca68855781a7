/*
 * Shows the door-lock repair screen with a fixed phone number and opens the dialer with that
 * number when the call_phone view is clicked. It also implements the shared task callbacks.
 * taskWorking builds only a first-page Message.MessageList request of 10 items. taskComplete
 * dismisses the progress dialog for every response and toasts failures of Idcard.VerifyIdentity.
 */
package com.melroren.android.lease.activity.setting;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.melroren.android.lease.R;
import com.melroren.android.lease.activity.BaseActivity;
import com.melroren.android.lease.util.SharedData;
import com.melroren.android.lease.util.http.ApiResponse;
import com.melroren.android.lease.util.http.service.ServiceRequest;

import java.net.HttpURLConnection;

public class BreakDownActivity extends BaseActivity implements BaseActivity.TaskListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_break_down);
        // Registered so that requests started through the base class reach the callbacks below.
        setAsyncListener(this);
        initViews();
    }

    public void initViews() {
        setTopbarTitle("门锁维修", null);
        setTopbarLeftbtn(R.mipmap.top_back, 0, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView textView = (TextView) findViewById(R.id.phone_text);
        // The displayed number and the tel: URI below are separate literals, so both must change
        // together.
        textView.setText("12345678901");
    }

    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.call_phone:
                // 用intent启动拨打电话
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:12345678901"));
                // ACTION_DIAL only opens the dialer with the number filled in and places no call,
                // so no call permission is needed.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                break;
        }
    }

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
        // Runs for every response, whatever its name.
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
