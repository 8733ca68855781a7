/*
 * Lets a user who forgot the gesture password confirm their identity with a phone number, an SMS
 * code and the last four ID-card digits, then opens the screen for creating a new gesture. Clicks
 * route through onButtonClicked. The confirm path checks the input locally, shows a progress
 * dialog and calls getContent. Its params array then reaches taskWorking, which builds the
 * ServiceRequest, and taskComplete, which acts on the reply. A successful check starts
 * GestureLockActivity and closes this screen.
 */
package com.melroren.android.lease.activity.gesture;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.melroren.android.lease.R;
import com.melroren.android.lease.activity.BaseActivity;
import com.melroren.android.lease.activity.VerifyCodeSender;
import com.melroren.android.lease.util.CommonUtils;
import com.melroren.android.lease.util.SharedData;
import com.melroren.android.lease.util.http.ApiResponse;
import com.melroren.android.lease.util.http.service.ServiceRequest;

import java.net.HttpURLConnection;

public class ForgetGesturePwdActivity extends BaseActivity implements BaseActivity.TaskListener{
    private TextView phoneCodeText;
    private EditText mobileEdit, phoneCodeEdit, idCardEdit;

    /**
     * Shared by the send and confirm paths: it sends the code, checks the phone number in
     * onConfirmClicked and receives the send reply in taskComplete.
     */
    private VerifyCodeSender codeSender;

    private String sessionToken = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_gesture_pwd);
        // Registers this activity as the TaskListener, so its taskWorking and taskComplete handle
        // the requests started through getContent.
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
        // Created only after phoneCodeText is found, because the sender is handed that view.
        codeSender = new VerifyCodeSender(this, phoneCodeText);
        idCardEdit = (EditText)findViewById(R.id.id_card);
    }

    private void onSendCodeClicked() {
        codeSender.send(mobileEdit.getText().toString());
    }

    private void onConfirmClicked() {
        final String phone = mobileEdit.getText().toString();
        final String code = phoneCodeEdit.getText().toString();
        final String idCard = idCardEdit.getText().toString();

        // An invalid phone number stops the confirm here, before the code and ID-digit checks run.
        if (!codeSender.checkPhone(phone)) {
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

        // The dialog is removed in taskComplete. The argument order matters: taskWorking reads the
        // phone, code and ID digits from params[1], params[2] and params[3].
        showProgressDlg();
        getContent("SafetyCode.CheckModify", phone, code, idCard);
    }


    /**
     * Dispatches on the clicked view's id; any id other than the two buttons is ignored.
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
        // Builds the request for the service named in params[0]; a name matching neither branch
        // returns null.
        ApiResponse response = null;
        if ("SafetyCode.SendVerifyCode".equals(params[0])) {
            ServiceRequest request = new ServiceRequest(params[0]);
            request.put("mobile", params[1]);
            response = request;

        } else if ("SafetyCode.CheckModify".equals(params[0])) {
            ServiceRequest request = new ServiceRequest(params[0]);
            // Sends the stored user id alongside the three typed fields.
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
        // Runs for every reply, so the progress dialog from onConfirmClicked is dismissed before
        // the reply is handled.
        removeProgressDlg();
        if ("SafetyCode.SendVerifyCode".equals(params[0])) {
            codeSender.onSent(response);

        } else if ("SafetyCode.CheckModify".equals(params[0])) {
            // A null response or body gives no feedback. Success needs both HTTP 200 from getRet
            // and a code of 0 from getCode. A 200 with any other code shows getDataMsg, and any
            // other HTTP status shows getMsg.
            if (null != response && null != response.getResponse()) {
                if (HttpURLConnection.HTTP_OK == response.getRet()) {
                    if (0 == response.getCode()) {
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
