/*
 * Edits an existing door grant passed in as JSON in the authData extra. It shows the grant's
 * house, lock, type, length, grantee and start date, and only the start date has a picker here.
 * Gson parses the extra into a map that initViews reads and that taskWorking later uses for the
 * grant id. Confirm sends Lock.UpdateGrantee through getContent, and taskComplete reports the
 * result and closes on success.
 */
package com.melroren.android.lease.activity.doorlock;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.app.commonlib.customer.pickerview.TimePickerView;
import com.google.gson.Gson;
import com.melroren.android.lease.R;
import com.melroren.android.lease.activity.BaseActivity;
import com.melroren.android.lease.util.CommonUtils;
import com.melroren.android.lease.util.LeaseUtil;
import com.melroren.android.lease.util.http.ApiResponse;
import com.melroren.android.lease.util.http.service.ServiceRequest;

import java.net.HttpURLConnection;
import java.util.Date;
import java.util.Map;

/**
 * 授权编辑
 *
 */
public class DoorAuthEditActivity extends BaseActivity implements BaseActivity.TaskListener {

    /**
     * Grant record parsed from the extra. When it stays null, the views keep their layout defaults
     * and confirm does nothing.
     */
    private Map<String, Object> authData;
    private TextView startDateView;
    private Gson gson = new Gson();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_door_auth_edit);
        setAsyncListener(this);
        initViews();
    }

    public void initViews() {
        setTopbarTitle("授权编辑", null);
        setTopbarLeftbtn(R.mipmap.top_back, 0, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        String authDataStr = getIntent().getStringExtra("authData");
        if(CommonUtils.isEmpty(authDataStr)) {
            showMsgAlert("获取信息失败");
            finish();
        }else {
            // Gson parses the JSON object into a raw Map. The "" concatenations below render
            // absent keys as the text "null".
            authData = gson.fromJson(authDataStr, Map.class);
            if(authData != null) {
                TextView houseNameView = (TextView) findViewById(R.id.house_name);
                houseNameView.setText(""+ authData.get("house_name"));

                Button houseDoorButton = (Button) findViewById(R.id.btn_view);
                houseDoorButton.setText(""+ authData.get("lockname"));
                houseDoorButton.setSelected(true);

                // The phone option button, shown as selected.
                View phoneOpenButton = findViewById(R.id.phone_open_btn);
                phoneOpenButton.setSelected(true);

                TextView authTypeView = (TextView) findViewById(R.id.auth_type);
                authTypeView.setText("" + authData.get("type"));

                // auth_length 0, 1 and 2 map to the first three labels of the creation screen's
                // length picker. Other values, such as 3, leave the label empty.
                int authlength = CommonUtils.toInt(authData.get("auth_length"), 0);
                String authDateStr = "";
                if(authlength == 0) {
                    authDateStr = "长期";
                }else if(authlength == 1) {
                    authDateStr = "一天";
                }else if(authlength == 2) {
                    authDateStr = "七天";
                }
                TextView authDateView = (TextView) findViewById(R.id.auth_date);
                authDateView.setText(authDateStr);
                startDateView = (TextView) findViewById(R.id.auth_start_date);
                // The stored start_date passes through LeaseUtil.normalizeDate before display. The
                // picker writes LeaseUtil.formatDate output instead, and the update sends
                // whichever text is shown.
                startDateView.setText(LeaseUtil.normalizeDate(""+authData.get("start_date")));

                TextView userNameView = (TextView) findViewById(R.id.user_name);
                userNameView.setText(""+ authData.get("name"));

                TextView userMobileView = (TextView) findViewById(R.id.user_mobile);
                userMobileView.setText(""+ authData.get("mobile"));
            }
        }
    }

    /**
     * The picker opens on today rather than on the stored start date.
     */
    private void showStartDatePicker() {
        TimePickerView pvTime = new TimePickerView(this, TimePickerView.TimeType.YEAR_MONTH_DAY);
        pvTime.setDate(new Date());
        //时间选择后回调
        pvTime.setOnTimeSelectListener(new TimePickerView.OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date) {
                String dateStr = LeaseUtil.formatDate(date.getTime());
                startDateView.setText(dateStr);
            }
        });
        pvTime.show();
    }

    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.auth_start_date_view:
                showStartDatePicker();
                break;
            case R.id.confirm_btn:
                // Confirm does nothing when no grant was parsed, because taskWorking reads the
                // grant id from authData.
                if(authData != null) {
                    showProgressDlg();
                    getContent("Lock.UpdateGrantee");
                }
                break;
        }
    }

    @Override
    public ApiResponse taskWorking(String[] args) {
        ServiceRequest req = null;
        if("Lock.UpdateGrantee".equals(args[0])) {
            req = new ServiceRequest(args[0]);
            req.put("id", authData.get("id"));
            // Sends the shown date text without a time part, unlike creation, which appends a time
            // of day.
            req.put("startTime", startDateView.getText().toString());
        }
        return req;
    }

    @Override
    public void taskComplete(ApiResponse result, String[] args) {
        // Handles the result the same way as creation: a null result shows nothing, HTTP OK with
        // code 0 finishes, another code shows getDataMsg, and a non-OK status shows getMsg.
        removeProgressDlg();
        if("Lock.UpdateGrantee".equals(args[0])) {
            if (result != null && result.getResponse() != null) {
                if (HttpURLConnection.HTTP_OK == result.getRet()) {
                    if(result.getCode() == 0) {
                        showToast("更新成功");
                        finish();
                    }else {
                        showToast(result.getDataMsg());
                    }
                } else {
                    showToast(result.getMsg());
                }
            }
        }
    }
}
