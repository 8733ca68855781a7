/*
 * Collects a real name and ID card number and submits them for identity verification. The fields
 * may arrive prefilled from the "name" and "idCard" extras that the scan screens set.
 * submitVerification checks both fields and starts the async call, taskWorking builds the request
 * from the same strings, and taskComplete reads the result. On a pass it stores the state and
 * moves to the home tabs. setAsyncListener runs in onCreate before any submission, so the task
 * callbacks reach this activity.
 */
package com.melroren.android.lease.activity.certify;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.melroren.android.lease.R;
import com.melroren.android.lease.activity.BaseActivity;
import com.melroren.android.lease.activity.HomeTabActivity;
import com.melroren.android.lease.util.CommonUtils;
import com.melroren.android.lease.util.SharedData;
import com.melroren.android.lease.util.http.ApiResponse;
import com.melroren.android.lease.util.http.service.ServiceRequest;

import java.net.HttpURLConnection;

public class CertifyUserActivity extends BaseActivity implements BaseActivity.TaskListener {

    private EditText nameInput;
    private EditText idCardInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_certify_user);
        setAsyncListener(this);
        initViews();
    }

    public void initViews() {
        setTopbarTitle(R.string.certify_title, null);
        setTopbarLeftbtn(R.mipmap.top_back, 0, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        nameInput = (EditText) findViewById(R.id.name);
        idCardInput = (EditText) findViewById(R.id.id_card_no);

        // A missing extra leaves the field empty rather than null, so opening the form for direct
        // entry shows blank inputs.
        nameInput.setText(getIntent().getStringExtra("name") == null ? "" : getIntent().getStringExtra("name"));
        idCardInput.setText(getIntent().getStringExtra("idCard") == null ? "" : getIntent().getStringExtra("idCard"));
    }



    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.submit_btn:
                submitVerification();
                break;
        }
    }

    public void submitVerification(){
        String name = nameInput.getText().toString();
        String idCard = idCardInput.getText().toString();
        // Name is checked before the ID number, so only the first empty field is reported and
        // nothing is sent.
        if(CommonUtils.isEmpty(name)){
            showToast("请输入姓名");
        } else if(CommonUtils.isEmpty(idCard)){
           showToast("请输入身份证号");
        }else{
            showProgressDlg();
            // These three strings come back as params[0], params[1] and params[2] in taskWorking,
            // so their order must match the indexes read there.
            getContent("Idcard.VerifyIdentity", name, idCard);
        }

    }


    @Override
    public ApiResponse taskWorking(String[] params) {
        ApiResponse api = null;
        if ("Idcard.VerifyIdentity".equals(params[0])) {
            ServiceRequest request = new ServiceRequest(params[0]);
            // The user id comes from the shared session, not from the form.
            request.put("userId",SharedData.getInstance().getUserId());
            request.put("realName",params[1]);
            request.put("idCardNumber",params[2]);
            api = request;
        }
        return api;
    }

    @Override
    public void taskComplete(final ApiResponse apiResponse, final String[] params) {
        removeProgressDlg();
        if ("Idcard.VerifyIdentity".equals(params[0])) {
            // A null response or a null body only dismisses the progress dialog, with no message.
            if (apiResponse != null && apiResponse.getResponse() != null) {
                // getRet is compared with the HTTP status and getCode with the service result. A
                // non-200 status shows getMsg, and a 200 with a non-zero code shows getDataMsg.
                if (HttpURLConnection.HTTP_OK == apiResponse.getRet()) {
                    if (apiResponse.getCode() == 0) {

                        if (apiResponse.getData() != null) {
                           // Only a namestate of exactly 10 takes the success path. A missing or
                           // unparsable value falls back to the 0 passed here and gets the failure
                           // alert.
                           int check = CommonUtils.toInt(apiResponse.getInfoMap().get("namestate"),0);
                           if(check == 10){
                               showSuccessMsgAlert("实名信息认证成功",false);
                               // The state is cached before navigating, and finish keeps this form
                               // off the back stack.
                               SharedData.getInstance().setNameState(10);
                               startActivity(new Intent(this,HomeTabActivity.class));
                               finish();
                           }else{
                               showMsgAlert("实名认证信息不通过，请联系客服：400-000-000");
                           }

                        } else {
                            showMsgAlert("实名认证失败");
                        }
                    } else {
                        showMsgAlert(apiResponse.getDataMsg());
                    }
                } else {
                    showMsgAlert(apiResponse.getMsg());
                }
            }
        }
    }

}
