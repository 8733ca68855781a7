package com.melroren.android.lease.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.melroren.android.lease.R;
import com.melroren.android.lease.activity.certify.ScanCertifyActivity;
import com.melroren.android.lease.util.CommonUtils;
import com.melroren.android.lease.util.MainApplication;
import com.melroren.android.lease.util.SharedData;
import com.melroren.android.lease.util.http.ApiResponse;
import com.melroren.android.lease.util.http.service.ServiceRequest;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Binds a mobile number to the WeChat account that signed in (its profile is in
 * MainApplication.params) when no user has that openid yet. The bound user is stored and routed
 * as WXEntryActivity does. params[0] of getContent is always the method name.
 */
public class BindingMobileActivity extends BaseActivity implements BaseActivity.TaskListener{
    private TextView phoneCodeText;
    private EditText mobileEdit, phoneCodeEdit;

    Handler handler = new Handler();
    Timer timer;
    /**
     * Seconds left before another code can be requested. It is reset to 60 before each timer
     * starts.
     */
    int countdown = 60;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_binding_mobile);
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
        phoneCodeText = (TextView)findViewById(R.id.phone_code_text);
    }

    private void onSendCodeClicked() {
        final String phone = mobileEdit.getText().toString();
        if (CommonUtils.isEmpty(phone)) {
            showToast("请输入手机号码");
            return;
        }
        if (!CommonUtils.isPhoneNumber(phone)) {
            showToast("手机号码格式不正确");
            return;
        }

        // Disabled so repeated taps cannot send more codes. Only the countdown enables it again.
        phoneCodeText.setEnabled(false);
        getContent("SafetyCode.SendVerifyCode", phone);
    }

    private void onConfirmClicked() {
        final String phone = mobileEdit.getText().toString();
        final String code = phoneCodeEdit.getText().toString();

        if (CommonUtils.isEmpty(phone)) {
            showToast("请输入手机号码");
            return;
        }
        if (!CommonUtils.isPhoneNumber(phone)) {
            showToast("手机号码格式不正确");
            return;
        }
        if (CommonUtils.isEmpty(code)) {
            showToast("请输入短信验证码");
            return;
        }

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
        Map<String, Object> weChatUser = MainApplication.params;
        if (weChatUser == null || weChatUser.get(key) == null) {
            return "";
        }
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
        removeProgressDlg();
        if ("SafetyCode.SendVerifyCode".equals(params[0])) {
            // A null response, or one without a body, ends silently with no toast.
            if (null != response && null != response.getResponse()) {
                if (200 == response.getRet()) {
                    if (0 == response.getCode()) {
                        Map<String, Object> result = response.getData();
                        if (null == result) {
                            showToast("获取验证吗失败");
                        } else {
                            showToast("获取验证吗成功");
                            // The countdown starts only when the data's info flag is true.
                            if ((Boolean)result.get("info")) {
                                countdown = 60;
                                timer = new Timer();
                                timer.schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        // Posted to the handler so the countdown and view updates
                                        // run on the UI thread.
                                        handler.post( new Runnable() {
                                            public void run() {
                                                countdown--;
                                                phoneCodeText.setText(countdown + "S");
                                                if(countdown < 1) {
                                                    phoneCodeText.setText(R.string.login_get_phone_code);
                                                    phoneCodeText.setEnabled(true);
                                                    timer.cancel();
                                                    timer = null;
                                                }
                                            }
                                        });
                                    }

                                }, 10L, 1000L);

                            } else {
                                showToast("获取验证吗失败");
                            }
                        }
                    } else {
                        showToast(response.getDataMsg());
                    }
                } else {
                    showToast(response.getMsg());
                }
            }

        } else if ("User.BindMobile".equals(params[0])) {
            if (null != response && null != response.getResponse()) {
                if (200 == response.getRet()) {
                    if (0 == response.getCode()) {
                        Map<String, Object> data = response.getInfoMap();
                        if (data != null) {
                            // Stored as WXEntryActivity stores a found user.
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
                            // Only namestate 10 goes home; any other value goes to certification.
                            if (namestate == 10) {
                                startActivity(new Intent(this, HomeTabActivity.class));
                            } else {
                                startActivity(new Intent(this, ScanCertifyActivity.class));
                            }
                            finish();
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
