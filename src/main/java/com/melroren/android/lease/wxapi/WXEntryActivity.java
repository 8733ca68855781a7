/*
 * Completes a WeChat authorization login: the WeChat API delivers the auth response to onResp,
 * whose token loginWithToken exchanges on a background thread for WeChat user info. Back on the UI
 * thread, the user's openid is sent as the "User.GetUserByThirdOpenId" service call through
 * getContent. taskWorking builds that request from the tags, and taskComplete routes on the
 * result. A known user is stored in SharedData and sent to home or certification; an unknown one
 * goes to mobile binding. The progress dialog is shown before each asynchronous step and removed
 * when it returns.
 */
package com.melroren.android.lease.wxapi;

import bolts.Continuation;
import bolts.Task;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.SendAuth;
import com.melroren.android.lease.R;
import com.melroren.android.lease.activity.BaseActivity;
import com.melroren.android.lease.activity.BindingMobileActivity;
import com.melroren.android.lease.activity.HomeTabActivity;
import com.melroren.android.lease.activity.certify.ScanCertifyActivity;
import com.melroren.android.lease.api.WechatLoginService;
import com.melroren.android.lease.util.CommonUtils;
import com.melroren.android.lease.util.MainApplication;
import com.melroren.android.lease.util.SharedData;
import com.melroren.android.lease.util.http.ApiResponse;
import com.melroren.android.lease.util.http.service.ServiceRequest;

import java.net.HttpURLConnection;
import java.util.Map;
import java.util.concurrent.Callable;

public class WXEntryActivity extends BaseActivity implements IWXAPIEventHandler, BaseActivity.TaskListener {

    private TextView infoLabel;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wx_entity);
        setTopbarTitle("授权登录", null);
        // Registers this activity so that taskWorking and taskComplete serve the requests started
        // through getContent.
        setAsyncListener(this);
        infoLabel = (TextView) findViewById(R.id.info_label);
        // Must run after setContentView and findViewById, because the handler callbacks below use
        // dialogs and views of this activity.
        MainApplication.getInstance().wxApi.handleIntent(getIntent(), this);
    }

    @Override
    public void onReq(BaseReq baseReq) {

    }

    @Override
    public void onResp(BaseResp baseResp) {
        // Only a successful auth response continues; cancelled or failed ones leave the screen as
        // it is.
        if (baseResp instanceof SendAuth.Resp && baseResp.errCode == BaseResp.ErrCode.ERR_OK) {
            final String token = ((SendAuth.Resp)baseResp).token;
            showProgressDlg();
            loginWithToken(token);
        }
    }


    public void loginWithToken(final String token) {
        Task.call(new Callable<Map<String, Object>>() {

            @Override
            public Map<String, Object> call() {
                return fetchUser();
            }

            private Map<String, Object> fetchUser() {
                return WechatLoginService.getInstance().getUserInfoByCode(token);
            }

        }, Task.BACKGROUND_EXECUTOR).continueWith(new Continuation<Map<String, Object>, Object>() {

            @Override
            public Object then(Task<Map<String, Object>> task) {
                // Runs on the UI thread. If the background call failed or returned null, getResult
                // gives null, so the flow stops here with the dialog closed.
                removeProgressDlg();
                final Map<String, Object> weChatUser = task.getResult();
                if (weChatUser != null) {
                    MainApplication.weChatUser = weChatUser;
                    // If "openid" is absent, the concatenation yields the text "null" rather than
                    // throwing.
                    final String openId = "" + weChatUser.get("openid");
                    showProgressDlg(0, "正在登录", false);
                    // The service name and open id become the tag array that taskWorking and
                    // taskComplete read as tag[0] and tag[1].
                    getContent("User.GetUserByThirdOpenId", openId);
                }
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }


    @Override
    public ApiResponse taskWorking(String[] tag) {
        // Any other tag returns null, so no request is built for it.
        ServiceRequest request = null;
        if ("User.GetUserByThirdOpenId".equals(tag[0])) {
            request = new ServiceRequest(tag[0]);
            request.put("openId", tag[1]);
            request.put("channel", "wx_app");
        }

        return request;
    }

    @Override
    public void taskComplete(ApiResponse response, String[] tag) {
        removeProgressDlg();
        if ("User.GetUserByThirdOpenId".equals(tag[0])) {
            // The response is ignored unless it carries a body and HTTP status 200.
            if (response != null && response.getResponse() != null && HttpURLConnection.HTTP_OK == response.getRet()) {
                final int code = response.getCode();
                // A code of 0 means a user with this open id exists; any other code sends the user
                // to bind a mobile number. This activity is not finished in that case.
                if (code == 0) {
                    Map<String, Object> data = response.getInfoMap();
                    if (data != null) {
                        storeUserAndRoute(this, data);
                    }

                } else {
                    startActivity(new Intent(this, BindingMobileActivity.class));
                }
            }
        }
    }

    /**
     * Stores the found (or just bound) user and opens the next screen: home when certified,
     * certification otherwise. The activity finishes.
     */
    public static void storeUserAndRoute(Activity activity, Map<String, Object> data) {
        // Missing numeric fields default to 0, and missing text fields are stored as "null".
        final long user_id = CommonUtils.toLong(data.get("user_id"), 0L);
        final String username = "" + data.get("username");
        final String nickname = "" + data.get("nickname");
        final String name = "" + data.get("name");
        final String mobile = "" + data.get("mobile");
        final int namestate = CommonUtils.toInt(data.get("namestate"), 0);
        SharedData.getInstance().setUserId(user_id);
        SharedData.getInstance().setUserName(username);
        SharedData.getInstance().setNickName(nickname);
        SharedData.getInstance().setName(name);
        SharedData.getInstance().setMobile(mobile);
        SharedData.getInstance().setNameState(namestate);
        // For example, namestate 10 opens the home tabs, while 0, including a missing value, opens
        // scan certification.
        if (namestate == 10) {
            activity.startActivity(new Intent(activity, HomeTabActivity.class));
        } else {
            activity.startActivity(new Intent(activity, ScanCertifyActivity.class));
        }
        // Finishing removes the login screen, so back navigation skips it.
        activity.finish();
    }
}
