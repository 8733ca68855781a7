/*
 * Screen that binds a mobile number to a WeChat sign-in. onButtonClicked sends a tap on the code
 * label to VerifyCodeSender. A tap on confirm validates both fields and calls getContent with
 * User.BindMobile. taskWorking builds one ServiceRequest per method name. taskComplete routes the
 * code reply back to the sender and, when the bind succeeds, passes the returned user map to
 * WXEntryActivity.storeUserAndRoute.
 */
package com.melroren.android.lease.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.melroren.android.lease.R;
import com.melroren.android.lease.util.CommonUtils;
import com.melroren.android.lease.util.MainApplication;
import com.melroren.android.lease.util.http.ApiResponse;
import com.melroren.android.lease.util.http.service.ServiceRequest;
import com.melroren.android.lease.wxapi.WXEntryActivity;

import java.net.HttpURLConnection;
import java.util.Map;

/**
 * Binds a mobile number to the WeChat account that signed in (its profile is in
 * MainApplication.weChatUser) when no user has that openid yet. The bound user is stored and routed
 * as WXEntryActivity does. params[0] of getContent is always the method name.
 */
public class BindingMobileActivity extends BaseActivity implements BaseActivity.TaskListener{
    private EditText mobileEdit, phoneCodeEdit;

    private VerifyCodeSender codeSender;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_binding_mobile);
        // Registered before any tap can reach getContent, which ignores calls while no listener is
        // set.
        setAsyncListener(this);
        initViews();
    }

    public void initViews(){
        setTopbarTitle("绑定手机号", null);
        setTopbarLeftbtn(R.mipmap.top_back, 0, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mobileEdit = (EditText)findViewById(R.id.mobile);
        phoneCodeEdit = (EditText)findViewById(R.id.phone_code);
        // The sender calls back into this screen's getContent, so its replies arrive in
        // taskComplete under params[0] SafetyCode.SendVerifyCode.
        codeSender = new VerifyCodeSender(this, (TextView)findViewById(R.id.phone_code_text));
    }

    private void onSendCodeClicked() {
        codeSender.send(mobileEdit.getText().toString());
    }

    private void onConfirmClicked() {
        final String phone = mobileEdit.getText().toString();
        final String code = phoneCodeEdit.getText().toString();

        // checkPhone already toasts the reason, so only the return is needed here.
        if (!codeSender.checkPhone(phone)) {
            return;
        }
        if (CommonUtils.isEmpty(code)) {
            showToast("请输入短信验证码");
            return;
        }

        // Removed again at the start of taskComplete.
        showProgressDlg();
        // taskWorking reads the phone and the code as params[1] and params[2].
        getContent("User.BindMobile", phone, code);
    }

    /**
     * Dispatches by view id. Any other id is ignored.
     */
    public void onButtonClicked(View v){
        switch (v.getId()) {
            case R.id.phone_code_text:
                onSendCodeClicked();
                break;

            case R.id.confirm_btn:
                onConfirmClicked();
                break;

            default:
                break;
        }
    }

    /**
     * A field of the WeChat profile kept by WXEntryActivity, "" when absent.
     */
    private String weChatField(String key) {
        // Read at request time on the pool thread, so the profile must already be stored when
        // confirm is tapped.
        Map<String, Object> weChatUser = MainApplication.weChatUser;
        if (weChatUser == null || weChatUser.get(key) == null) {
            return "";
        }
        // Concatenated with "" so non-string values, such as numbers, are sent as their text.
        return "" + weChatUser.get(key);
    }

    @Override
    public ApiResponse taskWorking(String[] params) {
        // A method name matching neither branch returns null.
        ApiResponse response = null;
        if ("SafetyCode.SendVerifyCode".equals(params[0])) {
            ServiceRequest request = new ServiceRequest(params[0]);
            request.put("mobile", params[1]);
            response = request;

        } else if ("User.BindMobile".equals(params[0])) {
            ServiceRequest request = new ServiceRequest(params[0]);
            request.put("mobile", params[1]);
            request.put("verifyCode", params[2]);
            // When the profile or a field is missing, empty strings are sent instead of nulls.
            request.put("openId", weChatField("openid"));
            request.put("nickname", weChatField("nickname"));
            request.put("avatar", weChatField("headimgurl"));
            request.put("channel", "wx_app");
            response = request;
        }

        return response;
    }

    @Override
    public void taskComplete(ApiResponse response, String[] params) {
        // This does nothing after the code request, which shows no dialog.
        removeProgressDlg();
        if ("SafetyCode.SendVerifyCode".equals(params[0])) {
            codeSender.onSent(response);

        } else if ("User.BindMobile".equals(params[0])) {
            // A null response, or one with no body, shows nothing and leaves the user on this
            // screen.
            if (null != response && null != response.getResponse()) {
                if (HttpURLConnection.HTTP_OK == response.getRet()) {
                    if (0 == response.getCode()) {
                        // getInfoMap carries the user record. storeUserAndRoute stores it and
                        // routes onward the same way a WeChat sign-in does.
                        Map<String, Object> data = response.getInfoMap();
                        if (data != null) {
                            WXEntryActivity.storeUserAndRoute(this, data);
                        } else {
                            showToast("绑定失败");
                        }
                    } else {
                        showToast(response.getDataMsg());
                    }
                } else {
                    showToast(response.getMsg());
                }
            }
        }
    }
}
