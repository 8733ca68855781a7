/*
 * Personal-center screen: it sets the top-bar title and back button and registers itself as the
 * task listener, so getContent calls reach taskWorking and taskComplete.
 */
package com.melroren.android.lease.activity.setting;

import android.os.Bundle;
import android.view.View;

import com.melroren.android.lease.R;
import com.melroren.android.lease.activity.BaseActivity;
import com.melroren.android.lease.util.SharedData;
import com.melroren.android.lease.util.http.ApiResponse;
import com.melroren.android.lease.util.http.service.ServiceRequest;

import java.net.HttpURLConnection;

// 个人中心
public class UserInfoSetActivity extends BaseActivity implements BaseActivity.TaskListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_setting);        //inflate 出 view
        // Registers the listener before any request can be made.
        setAsyncListener(this);
        initViews();
    }

    public void initViews() {
        setTopbarTitle("个人中心" , null);
        setTopbarLeftbtn(R.mipmap.top_back, 0, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    /**
     * Every id falls to the default case, so clicks are ignored.
     */
    public void onViewClicked(View view) {

       switch(view.getId()){

           default:
               break;
       }
    }


    /**
     * Builds a Message.MessageList request for the current user's first page of 10 items; any
     * other method name returns null.
     */
    @Override
    public ApiResponse taskWorking(String[] args) {

        ServiceRequest req = null;

        if( "Message.MessageList".equals(args[0])) {
            req = new ServiceRequest(args[0]);
            req.put("id",SharedData.getInstance().getUserId());
            req.put("page",1);
            req.put("size",10);
        }

        return req;
    }

    /**
     * Removes the progress dialog for every result. Only an Idcard.VerifyIdentity response is then
     * checked: HTTP 200, code 0 and non-null data in turn, with a toast for each failure.
     */
    @Override
    public void taskComplete(ApiResponse response, String[] args) {
        removeProgressDlg();
        if( "Idcard.VerifyIdentity".equals(args[0])) {
            if(response!=null && response.getResponse()!=null){
                if(HttpURLConnection.HTTP_OK == response.getRet()){
                    if(response.getCode() == 0){
                        if(response.getData()!=null){
                            response.getInfoMap();

                        }else{
                            showToast("请求失败");
                        }
                    }else{
                        showToast(response.getDataMsg());
                    }

                }else{
                    showToast(response.getMsg());
                }

            }
        }
    }


}
