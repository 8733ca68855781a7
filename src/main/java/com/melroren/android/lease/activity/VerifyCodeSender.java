/*
 * Helper owned by a screen. send validates the number, disables the label and issues the request
 * through the screen's getContent. The screen's taskComplete must then pass the reply to onSent.
 * onSent toasts the outcome and, when the send is granted, runs a Timer whose ticks are posted to
 * the handler to update the label once a second.
 */
package com.melroren.android.lease.activity;

import android.os.Handler;
import android.widget.TextView;

import com.melroren.android.lease.R;
import com.melroren.android.lease.util.CommonUtils;
import com.melroren.android.lease.util.http.ApiResponse;

import java.net.HttpURLConnection;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The SMS code part of a screen: checks the mobile number, asks for a code with
 * SafetyCode.SendVerifyCode through the screen's getContent, and counts down on phoneCodeText
 * before another code can be asked for.
 */
public class VerifyCodeSender {
    private final BaseActivity activity;
    private final TextView phoneCodeText;

    /**
     * Built with the default constructor, so it binds to the looper of the thread that creates
     * this object. BindingMobileActivity creates this object in onCreate, on the main thread.
     */
    Handler handler = new Handler();
    /**
     * Non-null only while a countdown runs. The last tick cancels it and sets it back to null.
     */
    Timer timer;
    /**
     * Seconds left before another code can be requested. It is reset to 60 before each timer
     * starts.
     */
    int countdown = 60;

    public VerifyCodeSender(BaseActivity activity, TextView phoneCodeText) {
        this.activity = activity;
        this.phoneCodeText = phoneCodeText;
    }

    /**
     * Toasts why phone is not a mobile number, and returns whether it is one.
     */
    public boolean checkPhone(String phone) {
        if (CommonUtils.isEmpty(phone)) {
            activity.showToast("请输入手机号码");
            return false;
        }
        if (!CommonUtils.isPhoneNumber(phone)) {
            activity.showToast("手机号码格式不正确");
            return false;
        }
        return true;
    }

    public void send(String phone) {
        if (!checkPhone(phone)) {
            return;
        }

        // Disabled so repeated taps cannot send more codes. Only the countdown below enables it
        // again.
        phoneCodeText.setEnabled(false);
        // The screen's taskWorking picks this up and reads the phone as params[1].
        activity.getContent("SafetyCode.SendVerifyCode", phone);
    }

    /**
     * The screen's taskComplete hands the SafetyCode.SendVerifyCode reply here.
     */
    public void onSent(ApiResponse response) {
        // A null response, or one without a body, ends silently with no toast.
        if (null != response && null != response.getResponse()) {
            // ret 200 is the transport-level success, with getMsg on failure. code 0 is the
            // call-level success, with getDataMsg on failure.
            if (HttpURLConnection.HTTP_OK == response.getRet()) {
                if (0 == response.getCode()) {
                    // getData carries the result map, and its info entry is read as a Boolean.
                    Map<String, Object> result = response.getData();
                    if (null == result) {
                        activity.showToast("获取验证吗失败");
                    } else {
                        activity.showToast("获取验证吗成功");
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
                                    // was created with the screen's views, so posting to it
                                    // keeps the countdown and view updates on the UI thread.
                                    handler.post( new Runnable() {
                                        public void run() {
                                            countdown--;
                                            // The value is decremented before it is displayed, so
                                            // the label always shows the seconds still to wait.
                                            phoneCodeText.setText(countdown + "S");
                                            if(countdown < 1) {
                                                phoneCodeText.setText(R.string.login_get_phone_code);
                                                phoneCodeText.setEnabled(true);
                                                // Cancelled from the UI thread; Timer.cancel may be
                                                // called from any thread.
                                                timer.cancel();
                                                timer = null;
                                            }
                                        }
                                    });
                                }

                            }, 10L, 1000L);

                        } else {
                            activity.showToast("获取验证吗失败");
                        }
                    }
                } else {
                    activity.showToast(response.getDataMsg());
                }
            } else {
                activity.showToast(response.getMsg());
            }
        }
    }
}
