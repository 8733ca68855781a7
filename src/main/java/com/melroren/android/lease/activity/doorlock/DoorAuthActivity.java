/*
 * Lets a user grant other people door access to a chosen house, either as phone grantees or as a
 * door password for one person. A house comes from the intent or from DoorHouseListActivity
 * through onActivityResult. showHouse then loads that house's locks through getContent, and
 * taskComplete turns the list into toggle buttons that fill selectedDoors. Grantee rows live in
 * userViews and userData, with each row's tag being the same map held in userData. submit checks
 * the active mode and starts Lock.SetGrantee or Lock.SetPassword; taskWorking builds each request
 * and taskComplete reports the outcome, finishing on success.
 */
package com.melroren.android.lease.activity.doorlock;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.commonlib.customer.PopupMenu;
import com.app.commonlib.customer.pickerview.TimePickerView;
import com.melroren.android.lease.R;
import com.melroren.android.lease.activity.BaseActivity;
import com.melroren.android.lease.util.CommonUtils;
import com.melroren.android.lease.util.LeaseUtil;
import com.melroren.android.lease.util.SharedData;
import com.melroren.android.lease.util.log.AppLog;
import com.melroren.android.lease.util.http.ApiResponse;
import com.melroren.android.lease.util.http.service.ServiceRequest;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 授权他人开门
 *
 */
public class DoorAuthActivity extends BaseActivity implements BaseActivity.TaskListener {

    private View passwordPanel, phonePanel;
    private LinearLayout houseDoorLayout, userListLayout;
    private Button phoneOpenButton, pwdOpenButton;
    private TextView authTypeView, authDateView, authStartDateView, authEndDateView, houseNameView;
    private EditText pwdUserNameInput, pwdUserMobileInput, pwdDoorPwdInput;

    private View endDateView;

    /**
     * 0 means no house is chosen yet. Set from the intent extra or the house picker result, and
     * sent as houseId in the lock query.
     */
    private long houseId = 0;
    /**
     * Set only from the house picker result; showHouse hides the password option when it is 2 or
     * 3.
     */
    private int brandId =0;
    /**
     * Locks of the current house as returned by Lock.getAllLocksForAuth. Null until the first load
     * with data, and submit rejects it while null or empty.
     */
    private List<Map<String, Object>> doors;
    /**
     * Kept index-aligned with userData: entry i of userData is the map set as the tag of row i in
     * userViews.
     */
    private List<View> userViews = new ArrayList<>();
    private List<Map<String, String>> userData = new ArrayList<>();
    /**
     * The doors the user has toggled on, holding the same map objects as doors so that remove
     * matches them. Cleared whenever the door buttons are rebuilt.
     */
    private List<Map<String, Object>> selectedDoors = new ArrayList<>();

    /**
     * Links onActivityResult to the house picker that onViewClicked starts.
     */
    private static int houseRequestCode = 10001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_door_auth);
        // Registers this activity as the TaskListener whose taskWorking and taskComplete serve the
        // getContent calls made here.
        setAsyncListener(this);
        initViews();
    }

    public void initViews() {
        setTopbarTitle("授权他人开门", null);
        setTopbarLeftbtn(R.mipmap.top_back, 0, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        houseNameView = (TextView) findViewById(R.id.house_name);


        phonePanel = findViewById(R.id.phone_view);

        passwordPanel = findViewById(R.id.password_view);

        phoneOpenButton = (Button) findViewById(R.id.phone_open_btn);
        // Phone mode is the default, with its button selected, its panel shown and the password
        // panel hidden. submit picks the mode by which button is selected.
        phoneOpenButton.setSelected(true);
        phonePanel.setVisibility(View.VISIBLE);

        pwdOpenButton = (Button) findViewById(R.id.pwd_open_btn);
        pwdOpenButton.setSelected(false);
        passwordPanel.setVisibility(View.GONE);

        houseDoorLayout = (LinearLayout) findViewById(R.id.house_door_view);
        userListLayout = (LinearLayout) findViewById(R.id.door_auth_user_view);

        authTypeView = (TextView) findViewById(R.id.auth_type);
        authDateView = (TextView) findViewById(R.id.auth_date);
        authStartDateView = (TextView) findViewById(R.id.auth_start_date);
        // Start and end both default to today as formatted by LeaseUtil.formatDate. taskWorking
        // reads this shown text back.
        authStartDateView.setText(LeaseUtil.formatDate(new Date().getTime()));
        endDateView = findViewById(R.id.end_date_view);
        authEndDateView = (TextView) findViewById(R.id.auth_end_date);
        authEndDateView.setText(LeaseUtil.formatDate(new Date().getTime()));
        // Gives the form at least one grantee row on first layout.
        if(userData.size() == 0) {
            addUserRow();
        }

        pwdUserNameInput = (EditText) findViewById(R.id.pwd_user_name);
        pwdUserMobileInput = (EditText) findViewById(R.id.pwd_user_mobile);
        pwdDoorPwdInput = (EditText) findViewById(R.id.pwd_door_pwd);

        // A positive houseId in the intent skips the picker and loads the locks at once. A value
        // of 0 leaves the door area empty until a house is picked.
        houseId = this.getIntent().getLongExtra("houseId", 0);
        if(houseId > 0) {
            showHouse(getIntent().getStringExtra("houseName"));
        }
    }

    /**
     * Builds one toggle button per non-null door map. Each click flips the button's selected state
     * and adds the door to selectedDoors or removes it. A null or empty list hides the door area.
     */
    private void renderDoorButtons() {
        houseDoorLayout.removeAllViews();
        // Clearing here keeps selectedDoors in step with the fresh buttons, which all start
        // unselected, so a newly picked house begins with no doors chosen.
        selectedDoors.clear();
        if(doors != null && doors.size() > 0) {
            for(final Map<String, Object> door : doors) {
                if(door == null) continue;
                // String concatenation turns a missing name into the text "null" rather than
                // throwing.
                String name = door.get("name") + "";
                View buttonView = getLayoutInflater().inflate(R.layout.house_door_btn_view, null);
                final Button button = (Button) buttonView.findViewById(R.id.btn_view);
                button.setText(name);
                button.setTag(door);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(button.isSelected()) {
                            button.setSelected(false);
                            selectedDoors.remove(door);
                        }else {
                            button.setSelected(true);
                            selectedDoors.add(door);
                        }
                    }
                });
                houseDoorLayout.addView(buttonView);
            }
            houseDoorLayout.setVisibility(View.VISIBLE);
        }else {
            houseDoorLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Inflates one grantee row and appends it to userViews, userData and the layout together, so
     * the three stay aligned. The row's tag is its data map, which submit fills later. The first
     * row shows only an add button; every later row shows only a delete button, e.g. row 2 can
     * only be removed.
     */
    private void addUserRow() {
        final Map<String, String> map = new HashMap<>();
        final View view = getLayoutInflater().inflate(R.layout.house_door_auth_user_view, null);
        view.setTag(map);

        userViews.add(view);

        userData.add(map);

        userListLayout.addView(view);
        final Button addBtn = (Button) view.findViewById(R.id.add_btn);
        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addUserRow();
            }
        });

        final Button delBtn = (Button) view.findViewById(R.id.del_btn);
        delBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The index must be read before the view leaves userViews, or indexOf would no
                // longer find it. Removing from userData at that index keeps both lists aligned.
                userData.remove(userViews.indexOf(view));
                userViews.remove(view);
                userListLayout.removeView(view);
            }
        });

        if(userViews.size() == 1) {
            addBtn.setVisibility(View.VISIBLE);
            delBtn.setVisibility(View.GONE);
        }else {
            addBtn.setVisibility(View.GONE);
            delBtn.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Dispatches clicks by view id. The house row opens DoorHouseListActivity for a result; the
     * other ids switch mode, open pickers, reset or submit.
     */
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.phone_open_btn:
                phoneOpenButton.setSelected(true);
                pwdOpenButton.setSelected(false);
                phonePanel.setVisibility(View.VISIBLE);
                passwordPanel.setVisibility(View.GONE);
                // Deleting rows can leave none, so returning to phone mode restores one.
                if(userViews.size() == 0) {
                    addUserRow();
                }
                break;
            case R.id.pwd_open_btn:
                phoneOpenButton.setSelected(false);
                pwdOpenButton.setSelected(true);
                phonePanel.setVisibility(View.GONE);
                passwordPanel.setVisibility(View.VISIBLE);
                break;
            case R.id.house_view: {
                Intent i = new Intent(this, DoorHouseListActivity.class);
                i.putExtra("actionType", DoorHouseListActivity.actionHasLockBuildingForAuth);
                startActivityForResult(i, houseRequestCode);
                break;
            }
            case R.id.auth_date_view:
                showAuthDatePicker();
                break;
            case R.id.auth_type_view:
                showAuthTypePicker();
                break;
            case R.id.auth_start_date_view:
                showStartDatePicker();
                break;
            case R.id.auth_end_date_view:
                showEndDatePicker();
                break;
            case R.id.reset_btn:
                reset();
                break;
            case R.id.confirm_btn:
                submit();
                break;
        }
    }

    /**
     * The picker opens on today, not on the shown start date. A chosen date replaces the start
     * text in the same format used at startup.
     */
    private void showStartDatePicker() {
        TimePickerView pvTime = new TimePickerView(this, TimePickerView.TimeType.YEAR_MONTH_DAY);
        pvTime.setDate(new Date());
        //时间选择后回调
        pvTime.setOnTimeSelectListener(new TimePickerView.OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date) {
                String dateStr = LeaseUtil.formatDate(date.getTime());
                authStartDateView.setText(dateStr);
            }
        });
        pvTime.show();
    }

    /**
     * Works like the start picker but for the end date. taskWorking sends the end date even while
     * its row is hidden.
     */
    private void showEndDatePicker() {
        TimePickerView pvTime = new TimePickerView(this, TimePickerView.TimeType.YEAR_MONTH_DAY);
        pvTime.setDate(new Date());
        //时间选择后回调
        pvTime.setOnTimeSelectListener(new TimePickerView.OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date) {
                String dateStr = LeaseUtil.formatDate(date.getTime());
                authEndDateView.setText(dateStr);
            }
        });
        pvTime.show();
    }

    /**
     * Checks in order: locks loaded for a house, at least one selected door, then the fields of
     * whichever mode button is selected. Each failure shows a toast and returns before any request
     * starts.
     */
    private void submit() {
        if(doors == null || doors.size() <= 0) {
            showToast("请选择房源");
            return;
        }
        if(selectedDoors == null || selectedDoors.size() <= 0) {
            showToast("请选择房门");
            return;
        }
        if(phoneOpenButton.isSelected()) {
            if(userViews == null || userViews.size() > 0) {
                String name, mobile;
                // Copies each row's name and mobile into its tag map, the same object held in
                // userData, so the request later sees them. A row with an empty mobile stops
                // submit, and rows before it have already been updated.
                for (View v:userViews) {
                    name = ((TextView)v.findViewById(R.id.user_name)).getText().toString();
                    mobile = ((TextView)v.findViewById(R.id.user_mobile)).getText().toString();
                    Map<String, String> m = (Map<String,String>)v.getTag();
                    if(CommonUtils.isEmpty(mobile)) {
                        showToast("被授权人手机号码");
                        return;
                    }
                    m.put("name", name);
                    m.put("mobile", mobile);
                }
                showProgressDlg();
                getContent("Lock.SetGrantee");
            }else {
                showToast("请添加授权用户");
            }

        }else if(pwdOpenButton.isSelected()) {
            String mobile = pwdUserMobileInput.getText().toString();
            String pwd = pwdDoorPwdInput.getText().toString();
            if (CommonUtils.isEmpty(pwdUserNameInput.getText().toString())) {
                showToast("请输入用户姓名");
                return;
            }
            if (CommonUtils.isEmpty(mobile)) {
                showToast("请输入用户手机号");
                return;
            }
            // Rejects an empty password or any length other than 10 characters, e.g. 9 or 11.
            if (CommonUtils.isEmpty(pwd) || pwd.length() != 10) {
                showToast("请输入10位数字密码");
                return;
            }

            showProgressDlg();
            getContent("Lock.SetPassword");
        }
    }

    private void reset() {
        // Rebuilding the activity discards every field, row and selection. The new instance gets
        // the same intent, so a house passed in is loaded again.
        recreate();
    }

    private void showAuthTypePicker() {
        // The chosen label is shown as is, and taskWorking sends it unchanged as the type field.
        PopupMenu.showPublicMenu(this, findViewById(R.id.auth_type_view), new String[]{"入住授权", "保洁授权", "维修授权", "其他授权"}, new PopupMenu.PublicMenuListener() {
            @Override
            public void onItemClick(int index, String val) {
                authTypeView.setText(val);
            }
        }, R.color.default_text, R.color.default_item_line);
    }

    private void showAuthDatePicker() {

        // The label's position becomes the length code in taskWorking, 0 to 3 in this order. Only
        // the last option reveals the end date row.
        PopupMenu.showPublicMenu(this, findViewById(R.id.auth_date_view), new String[]{"长期", "一天", "七天", "自定义"}, new PopupMenu.PublicMenuListener() {
            @Override
            public void onItemClick(int index, String val) {
                authDateView.setText(val);
                if("自定义".equals(val)) {
                    endDateView.setVisibility(View.VISIBLE);
                }else {
                    endDateView.setVisibility(View.GONE);
                }
            }
        }, R.color.default_text, R.color.default_item_line);
    }

    public void showHouse(String houseName) {
        // brandId 2 or 3 hides the password option. When called from initViews, brandId is still
        // 0, because only onActivityResult sets it.
        if(brandId==2 || brandId==3){
            phonePanel.setVisibility(View.VISIBLE);
            pwdOpenButton.setVisibility(View.GONE);
            passwordPanel.setVisibility(View.GONE);
        }else {
            phonePanel.setVisibility(View.VISIBLE);
            pwdOpenButton.setVisibility(View.VISIBLE);
            passwordPanel.setVisibility(View.GONE);
        }
        houseNameView.setText(houseName);

        // Loads the house's locks; taskComplete then replaces doors and rebuilds the buttons.
        showProgressDlg();
        getContent("Lock.getAllLocksForAuth", houseId+"");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores cancelled results, other request codes and missing data. The house id and brand
        // are stored before showHouse runs because it reads both.
        if(resultCode == RESULT_OK && requestCode == houseRequestCode && data != null) {
            String houseName = data.getStringExtra("house_name");
            houseId = data.getLongExtra("house_id",0);
            brandId = data.getIntExtra("brand_id",0);
            showHouse(houseName);
        }
    }

    // 密码开门授权
    // 手机密码开门授权
    // 获取门列表
    @Override
    public ApiResponse taskWorking(String[] args) {
        // args[0] names the service call and selects the branch that fills a ServiceRequest. An
        // unknown name returns null.
        ServiceRequest req = null;
        if("Lock.getAllLocksForAuth".equals(args[0])) {
            req = new ServiceRequest(args[0]);
            req.put("id", SharedData.getInstance().getUserId());
            // args[1] is houseId as a string, passed in by showHouse.
            req.put("houseId", args[1]);
        }
        else if("Lock.SetGrantee".equals(args[0])) {
            String authTypeStr = authTypeView.getText().toString();
            String authDateLabel = authDateView.getText().toString();
            // The four picker labels map to 0 to 3 in order. Any other text, e.g. a label never
            // picked, stays 0.
            int authDateIndex = 0;
            if("长期".equals(authDateLabel)) authDateIndex = 0;
            else if("一天".equals(authDateLabel)) authDateIndex = 1;
            else if("七天".equals(authDateLabel)) authDateIndex = 2;
            else if("自定义".equals(authDateLabel)) authDateIndex = 3;

            // The shown dates are widened to whole days: start at 00:00:00 and end at 23:59:59.
            String startTime = authStartDateView.getText().toString()+" 00:00:00";
            String endTime = authEndDateView.getText().toString()+" 23:59:59";
            System.out.println(startTime+":"+endTime);
            AppLog.log(startTime+":"+endTime);

            // Each door id is read from the selected door's id value, with 0L passed as the
            // fallback.
            List<Long> doorIds = new ArrayList<>();
            for(Map<String, Object> door : selectedDoors) {
                if(door != null) {
                    doorIds.add(CommonUtils.toLong(door.get("id"), 0L));
                }
            }

            req = new ServiceRequest(args[0]);
            req.put("grantor", SharedData.getInstance().getUserId());
            req.put("type", authTypeStr);
            req.put("length", authDateIndex);
            req.put("locks", doorIds);
            // userData holds the name and mobile maps filled by submit, one per remaining row.
            req.put("users", userData);
            req.put("startTime", startTime);
            req.put("endTime", endTime);
        }
        else if("Lock.SetPassword".equals(args[0])) {
            // Uses the same id extraction as SetGrantee. The password request carries the single
            // person typed into the password panel.
            List<Long> doorIds = new ArrayList<>();
            for(Map<String, Object> door : selectedDoors) {
                if(door != null) {
                    doorIds.add(CommonUtils.toLong(door.get("id"), 0L));
                }
            }
            String mobile = pwdUserMobileInput.getText().toString();
            String pwd = pwdDoorPwdInput.getText().toString();
            String name = pwdUserNameInput.getText().toString();

            req = new ServiceRequest(args[0]);
            req.put("grantor", SharedData.getInstance().getUserId());
            req.put("locks", doorIds);
            req.put("name", name);
            req.put("mobile", mobile);
            req.put("password", pwd);
        }
        return req;
    }

    @Override
    public void taskComplete(ApiResponse result, String[] args) {
        // The progress dialog closes for every result. A null result or response shows nothing.
        // HTTP OK with code 0 reports success and finishes, another code shows getDataMsg, and a
        // non-OK status shows getMsg.
        removeProgressDlg();
        if("Lock.getAllLocksForAuth".equals(args[0])){
            if (result != null && result.getResponse() != null) {
                if (HttpURLConnection.HTTP_OK == result.getRet()) {
                    if(result.getData() != null) {
                        // doors is replaced only when data is present, so a success without data
                        // keeps the earlier list and buttons.
                        doors = result.getInfoList();
                        renderDoorButtons();
                    }
                } else {
                    showToast(result.getMsg());
                }
            }
        }
        else if("Lock.SetGrantee".equals(args[0])) {
            if (result != null && result.getResponse() != null) {
                if (HttpURLConnection.HTTP_OK == result.getRet()) {
                    if(result.getCode() == 0) {
                        showToast("授权成功");
                        finish();
                    }else {
                        showToast(result.getDataMsg());
                    }
                } else {
                    showToast(result.getMsg());
                }
            }
        }
        else if("Lock.SetPassword".equals(args[0])) {
            if (result != null && result.getResponse() != null) {
                if (HttpURLConnection.HTTP_OK == result.getRet()) {
                    if(result.getCode() == 0) {
                        showToast("密码设置成功");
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
