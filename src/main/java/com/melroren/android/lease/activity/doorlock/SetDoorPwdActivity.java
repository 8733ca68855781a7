/*
 * Lets a user set a new door password for one lock, whose id comes from the lockId intent extra.
 * The confirm button checks the entry's length and passes the text to getContent. taskWorking
 * builds the Lock.UserSetPassword request from the user id, lockId and password, and taskComplete
 * turns the reply's boolean info field into a success or failure toast.
 */
package com.melroren.android.lease.activity.doorlock;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.melroren.android.lease.R;
import com.melroren.android.lease.activity.BaseActivity;
import com.melroren.android.lease.util.SharedData;
import com.melroren.android.lease.util.http.ApiResponse;
import com.melroren.android.lease.util.http.service.ServiceRequest;

import java.net.HttpURLConnection;
import java.util.Map;

public class SetDoorPwdActivity extends BaseActivity implements BaseActivity.TaskListener {

    private EditText passwordEdit;
    /**
     * 0 when the intent has no lockId extra; it is sent as it stands.
     */
    private long lockId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_door_pwd);

        // 设置异步回调
        this.setAsyncListener(this);

        initViews();
    }

    public void initViews() {
        setTopbarTitle("设置密码", null);
        setTopbarLeftbtn(R.mipmap.top_back, 0, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 关闭页面
                SetDoorPwdActivity.this.finish();
            }
        });

        lockId = this.getIntent().getLongExtra("lockId", 0);
        passwordEdit = (EditText) this.findViewById(R.id.password_edit);
    }

    /**
     * Only confirm_btn is handled; other ids do nothing.
     */
    public void onButtonClicked(View view) {
        switch (view.getId()) {
            case R.id.confirm_btn:
                // 检查输入是否有效
                String password = passwordEdit.getText().toString();
                // Only the length is checked, and it must be exactly 10. For example, "12345" gets
                // the toast and nothing is sent.
                if (password != null && password.length() == 10) {
                    // 开始执行设置操作
                    this.showProgressDlg();
                    // The password travels as params[1] to taskWorking.
                    this.getContent("Lock.UserSetPassword", password);
                } else {
                    this.showToast("密码必须是10位数字");
                }
                break;

            default:
                break;
        }
    }


    @Override
    public ApiResponse taskWorking(String[] params) {
        ApiResponse response = null;
        if ("Lock.UserSetPassword".equals(params[0])) {
            ServiceRequest request = new ServiceRequest(params[0]);
            request.put("id", SharedData.getInstance().getUserId());
            request.put("lockId", lockId);
            request.put("password", params[1]);

            response = request;
        }

        return response;
    }

    @Override
    public void taskComplete(ApiResponse response, String[] params) {
        // The dialog is removed before the reply is inspected, whatever the outcome.
        this.removeProgressDlg();

        if ("Lock.UserSetPassword".equals(params[0])) {
            if (response != null && response.getResponse() != null) {
                if (HttpURLConnection.HTTP_OK == response.getRet()) {
                    // Success needs HTTP 200, code 0, a data map and info true; a missing data map
                    // also counts as failure.
                    if (0 == response.getCode()) {
                        Map<String, Object> returnMap = response.getData();
                        if (returnMap != null) {
                            // info is cast to Boolean and unboxed, so the reply is expected to
                            // carry a boolean there.
                            boolean pwdOk = (Boolean) returnMap.get("info");
                            if (pwdOk) {
                                this.showToast("密码设置成功");
                            } else {
                                this.showToast("密码设置失败");
                            }
                        } else {
                            this.showToast("密码设置失败");
                        }

                    } else {
                        this.showToast(response.getDataMsg());
                    }
                } else {
                    this.showToast(response.getMsg());
                }
            }
        }
    }
}
