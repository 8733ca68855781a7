/*
 * Lists door-access grants from string-keyed maps passed to setItems, one expandable row per
 * grant. getView fills a row's texts and labels, then bindButtons picks which of eight action
 * buttons to show. That choice rests on the grant's contract_id, freeze, stop_auth, status,
 * auth_type and type values. A tap hands the row's own map to the DoorAuthListener given to
 * setListener, and does nothing if none is set. Each row's expanded state is written back into its
 * map under "show_view", so the caller's maps are shared, mutable state.
 */
package com.melroren.android.lease.activity.doorlock.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melroren.android.lease.R;
import com.melroren.android.lease.util.CommonUtils;

import java.util.List;
import java.util.Map;

public class DoorAuthAdapter extends BaseAdapter{

    /**
     * Null until setItems gives a list; the list is kept as passed, so the row toggle's writes
     * land in the caller's own maps.
     */
    List<Map<String,Object>> items;
    Activity activity;

    private DoorAuthListener listener;

    public DoorAuthAdapter(Activity activity){
        this.activity = activity;
    }

    public void setListener(DoorAuthListener listener) {
        this.listener = listener;
    }

    /**
     * Both branches store the argument and refresh the view; passing null empties the list, since
     * getCount then reports 0.
     */
    public void setItems(List<Map<String, Object>> items) {
        if (items == null){
            this.items = null;
            notifyDataSetChanged();
        }else{
            this.items = items;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    /**
     * Reads straight from items, so it needs a non-null list and a position below getCount().
     */
    public Map<String, Object> getMapItem(int position){
        return items.get(position);
    }

    @Override
    public Object getItem(int position) {
        return getMapItem(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A recycled row keeps whatever its last binding left in it, which is why every widget
        // below is reset or overwritten for the current item.
        if (convertView == null){
            LayoutInflater lf = activity.getLayoutInflater();
            convertView = lf.inflate(R.layout.cell_door_auth_item, null);
        }

        // Declared final because the toggle handler below writes into this same map.
        final Map<String,Object> item = items.get(position);

        TextView houseNameTextView = (TextView) convertView.findViewById(R.id.house_name);
        TextView userNameTextView = (TextView) convertView.findViewById(R.id.user_name);
        TextView userMobileTextView = (TextView) convertView.findViewById(R.id.user_mobile);
        TextView authStateTextView = (TextView) convertView.findViewById(R.id.auth_state);
        TextView authDateView = (TextView) convertView.findViewById(R.id.auth_date);

        LinearLayout showMenuLayout = (LinearLayout) convertView.findViewById(R.id.show_menu_view);

        final View menuView = convertView.findViewById(R.id.item_menu_view);

        LinearLayout authTypeView = (LinearLayout) convertView.findViewById(R.id.auth_type_view);
        // Labels are added on each bind; clearing first stops a recycled row from stacking labels
        // left by earlier items.
        authTypeView.removeAllViews();

        // A missing key counts as collapsed; a present value must be a Boolean or the cast throws.
        boolean showView = item.get("show_view") == null ? false :
                ((Boolean)item.get("show_view")).booleanValue();


        if (showView){
            menuView.setVisibility(View.VISIBLE);
        }else{
            menuView.setVisibility(View.GONE);
        }

        // Flips the menu and records the new state in the map, so a row scrolled away and back
        // reopens the way the user left it.
        showMenuLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (menuView.getVisibility() == View.VISIBLE){
                    menuView.setVisibility(View.GONE);
                    item.put("show_view", false);
                }else{
                    menuView.setVisibility(View.VISIBLE);
                    item.put("show_view", true);
                }
            }
        });


        // String concatenation turns a missing key into the text "null", e.g. a house with no
        // lockname shows its name followed by "(null)".
        houseNameTextView.setText(item.get("house_name") + "(" + item.get("lockname") + ")");

        userNameTextView.setText("" + item.get("name"));

        userMobileTextView.setText("" + item.get("mobile"));

        authDateView.setText(item.get("start_date") + " 至 " + item.get("end_date"));

        // -1 is the fallback passed in for a missing or unreadable auth_type; it fails the test
        // below, so such grants get the second label.
        int authType = CommonUtils.toInt(item.get("auth_type"), -1);

        if (authType == 1){
            authTypeView.addView(createLabelView("手机开门"));
        }else{
            authTypeView.addView(createLabelView("密码开门"));
        }

        // Concatenation makes a missing type the string "null", which the check below treats like
        // an empty value, so no extra label is added.
        String type = "" + item.get("type");

        if (!CommonUtils.isEmpty(type) && !"null".equals(type)){
            authTypeView.addView(createLabelView(type));
        }

        // Only phone grants (auth_type 1) show a state text: status 0 clears it and any other
        // status shows the paused label. Other grants clear it too.
        int intStatus = CommonUtils.toInt(item.get("status"), -1);

        if (authType == 1){

            if (intStatus == 0){
                authStateTextView.setText("");
            }else{
                authStateTextView.setText("暂停开门");
            }
        }else{
            authStateTextView.setText("");
        }


        // Buttons are bound last, from the same map the texts came from.
        bindButtons(item, convertView);
        return convertView;
    }


    /**
     * Each call inflates a fresh label with no parent; the caller attaches it to the row's label
     * container.
     */
    private View createLabelView(String text){
        View view_label = activity.getLayoutInflater().inflate(R.layout.item_label_view, null);
        TextView label = (TextView) view_label.findViewById(R.id.text_label);

        label.setText(text);

        return view_label;
    }

    /**
     * Hides all eight buttons and wires each to the listener, then turns on only those the item's
     * values call for; hiding first keeps a recycled row from showing another item's buttons.
     */
    private void bindButtons(final Map<String, Object> item, View convertView){

        Button editButton = (Button) convertView.findViewById(R.id.btn_edit);
        editButton.setVisibility(View.GONE);

        // Each handler captures this bind's item, so rebinding a recycled row replaces the handler
        // and taps always act on the item now shown.
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null){
                    listener.onEdit(item);
                }
            }
        });

        Button deleteButton = (Button) convertView.findViewById(R.id.btn_delete);
        deleteButton.setVisibility(View.GONE);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null){
                    listener.onDelete(item);
                }
            }
        });


        Button lockHouseButton = (Button) convertView.findViewById(R.id.btn_lock_house);
        lockHouseButton.setVisibility(View.GONE);
        lockHouseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (listener != null){
                    listener.onLockHouse(item);
                }
            }
        });


        Button recoveryLockHouseButton = (Button) convertView.findViewById(R.id.btn_recovery_lock_house);
        recoveryLockHouseButton.setVisibility(View.GONE);
        recoveryLockHouseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null){
                    listener.onRecoveryLockHouse(item);
                }
            }
        });


        Button stopOpen = (Button) convertView.findViewById(R.id.btn_stop_open);
        stopOpen.setVisibility(View.GONE);
        stopOpen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null){
                    listener.onStopOpen(item);
                }
            }
        });


        Button recoveryOpen = (Button) convertView.findViewById(R.id.btn_recovery_open);
        recoveryOpen.setVisibility(View.GONE);
        recoveryOpen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (listener != null){
                    listener.onRecoveryOpen(item);
                }
            }
        });

        Button stopAuth = (Button) convertView.findViewById(R.id.btn_stop_auth);
        stopAuth.setVisibility(View.GONE);
        stopAuth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (listener != null){
                    listener.onStopAuth(item);
                }
            }
        });


        Button recoveryAuth = (Button) convertView.findViewById(R.id.btn_recovery_auth);
        recoveryAuth.setVisibility(View.GONE);
        recoveryAuth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (listener != null){
                    listener.onRecoveryAuth(item);
                }
            }
        });

        // Each value falls back to -1 when missing; -1 fails every == 0 and == 1 test below, and a
        // missing contract_id falls into the non-contract branch.
        int intAuthType = CommonUtils.toInt(item.get("auth_type"), -1);
        long contractId = CommonUtils.toLong(item.get("contract_id"), -1L);

        int intFreeze = CommonUtils.toInt(item.get("freeze"), -1);
        int intStopAuth = CommonUtils.toInt(item.get("stop_auth"), -1);
        int intStatus = CommonUtils.toInt(item.get("status"), -1);

        String strType = "" + item.get("type");


        // Edit shows only for auth_type 1 whose type text differs from the contract-grant value
        // compared here; auth_type 2 or -1 never shows it.
        if (intAuthType == 1){
            if ("合同授权".equals(strType)){
                editButton.setVisibility(View.GONE);
            }else{
                editButton.setVisibility(View.VISIBLE);
            }
        }else{
            editButton.setVisibility(View.GONE);
        }


        // A positive contract_id lets freeze and stop_auth each choose one button of a
        // pause/restore pair, and delete stays hidden; e.g. contract_id 12, freeze 0, stop_auth 1
        // shows lock-house and recovery-auth.
        if (contractId > 0){
            //属于合同授权

            if (intFreeze == 0){
                lockHouseButton.setVisibility(View.VISIBLE);
                recoveryLockHouseButton.setVisibility(View.GONE);
            }else{
                lockHouseButton.setVisibility(View.GONE);
                recoveryLockHouseButton.setVisibility(View.VISIBLE);
            }

            if (intStopAuth == 0){
                stopAuth.setVisibility(View.VISIBLE);
                recoveryAuth.setVisibility(View.GONE);
            }else{
                stopAuth.setVisibility(View.GONE);
                recoveryAuth.setVisibility(View.VISIBLE);
            }

        }else{
            //其他授权
            if(intStatus == 0){
                //正常状态
                if (intAuthType == 1){
                    //手机开门
                    stopOpen.setVisibility(View.VISIBLE);
                }else{
                    stopOpen.setVisibility(View.GONE);
                }

                recoveryOpen.setVisibility(View.GONE);
            }else{
                //暂停状态
                stopOpen.setVisibility(View.GONE);

                // Both stop-open and recovery-open need auth_type 1, so any other auth_type shows
                // neither, whatever its status.
                if (intAuthType == 1){
                    recoveryOpen.setVisibility(View.VISIBLE);
                }else{
                    recoveryOpen.setVisibility(View.GONE);
                }
            }

            // Every grant without a positive contract_id can be deleted; e.g. contract_id -1,
            // status 0, auth_type 1 shows stop-open and delete.
            deleteButton.setVisibility(View.VISIBLE);
        }

    }




    /**
     * Callbacks for the eight row buttons; each receives the row's own map, which may hold the
     * "show_view" key this adapter added.
     */
    public interface DoorAuthListener{
        void onEdit(Map<String, Object> item);
        void onDelete(Map<String, Object> item);
        void onStopOpen(Map<String, Object> item);
        void onRecoveryOpen(Map<String, Object> item);
        void onStopAuth(Map<String, Object> item);
        void onRecoveryAuth(Map<String, Object> item);
        void onLockHouse(Map<String, Object> item);
        void onRecoveryLockHouse(Map<String, Object> item);
    }

}
