/*
 * Sign-in screen with a single WeChat button. onViewClicked dispatches by id. sendWeChatAuth sends
 * a SendAuth request through MainApplication's shared WeChat API object. The answer is delivered
 * to the WeChat entry activity, not to this screen.
 */
package com.melroren.android.lease.activity;

import android.os.Bundle;
import android.view.View;

import com.tencent.mm.sdk.openapi.SendAuth;
import com.melroren.android.lease.R;
import com.melroren.android.lease.util.MainApplication;

/**
 * Launcher screen, also opened by MainApplication.logout (extra action=logout). The WeChat button
 * asks WeChat for authorisation; WeChat answers through wxapi.WXEntryActivity, which signs in.
 */
public class LoginActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        initViews();
    }

    public void initViews() {
        setTopbarTitle("登录", null);
    }

    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.wx_login_btn:
                sendWeChatAuth();
                break;
            default:
                break;
        }
    }

    private void sendWeChatAuth() {
        // wxApi is created on MainApplication's start-up thread, so it may still be null just
        // after launch.
        if (MainApplication.getInstance().wxApi == null) {
            showToast("微信登录正在准备，请稍后再试");
            return;
        }
        SendAuth.Req req = new SendAuth.Req();
        // snsapi_userinfo asks for the profile, not just the openid. The binding screen later
        // reads nickname and headimgurl from that profile.
        req.scope = "snsapi_userinfo";
        // WeChat echoes state back with its response.
        req.state = "lease_wx_login";
        MainApplication.getInstance().wxApi.sendReq(req);
    }
}
