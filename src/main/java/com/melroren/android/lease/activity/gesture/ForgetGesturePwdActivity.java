package com.melroren.android.lease.activity.gesture;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.melroren.android.lease.R;
import com.melroren.android.lease.activity.BaseActivity;
import com.melroren.android.lease.util.CommonUtils;
import com.melroren.android.lease.util.SharedData;
import com.melroren.android.lease.util.http.ApiResponse;
import com.melroren.android.lease.util.http.service.ServiceRequest;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Screen for resetting the gesture password: the phone number, SMS code and last four ID-card
 * digits must pass server checks before a new gesture can be set. Each getContent call's arguments
 * arrive as params in taskWorking and taskComplete, with params[0] always the method name.
 */
public class ForgetGesturePwdActivity extends BaseActivity implements BaseActivity.TaskListener{
    private TextView phoneCodeText;
    private EditText mobileEdit, phoneCodeEdit, idCardEdit;

    Handler handler = new Handler();
    Timer timer;
    /**
     * Seconds left before another code can be requested. It is reset to 60 before each timer
     * starts.
     */
    int countdown = 60;

    private String sessionToken = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_gesture_pwd);
        setAsyncListener(this);
        sessionToken = CommonUtils.randomUuid();
        initViews();
    }

    public void initViews(){
        setTopbarTitle("忘记手势密码", null);
        setTopbarLeftbtn(R.mipmap.top_back, 0, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mobileEdit = (EditText)findViewById(R.id.mobile);
        phoneCodeEdit = (EditText)findViewById(R.id.phone_code);
        phoneCodeText = (TextView)findViewById(R.id.phone_code_text);
        idCardEdit = (EditText)findViewById(R.id.id_card);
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

        // Disabled so repeated taps cannot send more codes. Only the countdown below enables it
        // again.
        phoneCodeText.setEnabled(false);
        getContent("SafetyCode.SendVerifyCode", phone);
    }

    private void onConfirmClicked() {
        final String phone = mobileEdit.getText().toString();
        final String code = phoneCodeEdit.getText().toString();
        final String idCard = idCardEdit.getText().toString();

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
        if (CommonUtils.isEmpty(idCard)) {
            showToast("请输入证件后四位");
            return;
        }

        showProgressDlg();
        // Argument order matters: taskWorking reads phone, code and ID digits as params[1],
        // params[2] and params[3].
        getContent("SafetyCode.CheckModify", phone, code, idCard);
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

    @Override
    public ApiResponse taskWorking(String[] params) {
        // A method name matching neither branch returns null.
        ApiResponse response = null;
        if ("SafetyCode.SendVerifyCode".equals(params[0])) {
            ServiceRequest request = new ServiceRequest(params[0]);
            request.put("mobile", params[1]);
            response = request;

        } else if ("SafetyCode.CheckModify".equals(params[0])) {
            ServiceRequest request = new ServiceRequest(params[0]);
            request.put("id", Long.valueOf(SharedData.getInstance().getUserId()));
            request.put("mobile", params[1]);
            request.put("verifyCode", params[2]);
            request.put("cardnum", params[3]);
            response = request;
        }

        return response;
    }

    @Override
    public void taskComplete(ApiResponse response, String[] params) {
        // This runs for both requests, although only the confirm path shows the dialog.
        removeProgressDlg();
        if ("SafetyCode.SendVerifyCode".equals(params[0])) {
            // A null response, or one without a body, ends silently with no toast.
            if (null != response && null != response.getResponse()) {
                // ret 200 is the transport-level success, with getMsg on failure. code 0 is the
                // call-level success, with getDataMsg on failure.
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
                                // The first tick comes after 10 ms, then one every second. Sixty
                                // ticks show 59S down to 0S, then the label is restored, about 60
                                // seconds in all.
                                timer.schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        // TimerTask runs on the Timer's own thread. The handler
                                        // was created with the activity, so posting to it keeps
                                        // the countdown and view updates on the UI thread.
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

        } else if ("SafetyCode.CheckModify".equals(params[0])) {
            if (null != response && null != response.getResponse()) {
                if (200 == response.getRet()) {
                    if (0 == response.getCode()) {
                        // On success the creation screen opens, and this screen is finished so
                        // Back does not return to it.
                        startActivity(new Intent(this,GestureLockActivity.class));
                        finish();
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
