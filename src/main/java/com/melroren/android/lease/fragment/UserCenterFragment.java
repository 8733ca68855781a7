/*
 * Shows the personal center: the stored phone number with its middle digits masked, the stored
 * avatar, and five entries that each open their own screen. initViews wires the views once from
 * onCreateView. The avatar is reloaded in every onResume, so a new picture shows when the user
 * returns from another screen.
 */
package com.melroren.android.lease.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melroren.android.lease.R;
import com.melroren.android.lease.activity.doorlock.DoorAuthListActivity;
import com.melroren.android.lease.activity.doorlock.MyDoorLockListActivity;
import com.melroren.android.lease.activity.message.SysMsgActivity;
import com.melroren.android.lease.activity.setting.CostomServiceActivity;
import com.melroren.android.lease.activity.setting.SettingActivity;
import com.melroren.android.lease.uiview.SimpleImageView;
import com.melroren.android.lease.util.CommonUtils;
import com.melroren.android.lease.util.SharedData;

public class UserCenterFragment extends BaseFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_user_center, container, false);
        initViews();
        return rootView;
    }

    public void initViews() {
        initTitle("个人中心",null);
        rootView.findViewById(R.id.my_door_view).setOnClickListener(clickListener);
        rootView.findViewById(R.id.system_msg_view).setOnClickListener(clickListener);
        rootView.findViewById(R.id.system_setting_view).setOnClickListener(clickListener);
        rootView.findViewById(R.id.door_manage_view).setOnClickListener(clickListener);
        rootView.findViewById(R.id.custom_service_view).setOnClickListener(clickListener);

        TextView mobileText = (TextView)rootView.findViewById(R.id.user_mobile);
        String mobilestr = SharedData.getInstance().getMobile();
        // mask the middle four digits of the phone number
        if(!CommonUtils.isEmpty(mobilestr))
            mobilestr = mobilestr.replaceAll("(\\d{3})\\d{4}(\\d{4})","$1****$2");
        // For example, 12345678901 becomes 123****8901. A value with no run of eleven digits is
        // shown as stored.
        mobileText.setText(mobilestr);
    }

    @Override
    public void onResume() {
        super.onResume();

        // An empty stored value leaves the image untouched.
        SimpleImageView headImg = (SimpleImageView)rootView.findViewById(R.id.user_header_img);
        String headUrl = SharedData.getInstance().getUserHeadImg();
        if(!CommonUtils.isEmpty(headUrl)) {
            // A value containing "://" is used as a full URL. Anything else is treated as a path
            // under the fixed CDN prefix.
            if(headUrl.contains("://")) {
                headImg.setImageURI(headUrl);
            }
            else {
                headImg.setImageURI("http://cdn.example/" + headUrl);
            }
        }
    }

    /**
     * Each entry starts its screen through the host activity and expects no result back.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch(v.getId()){
                case R.id.my_door_view:
                    Intent doorLockListIntent = new Intent(getActivity(), MyDoorLockListActivity.class);
                    getActivity().startActivity(doorLockListIntent);
                    break;
                case R.id.door_manage_view:
                    Intent doorAuthIntent = new Intent(getActivity(), DoorAuthListActivity.class);
                    getActivity().startActivity(doorAuthIntent);
                    break;
                case R.id.system_msg_view:
                    Intent sysMsgIntent = new Intent(getActivity(), SysMsgActivity.class);
                    getActivity().startActivity(sysMsgIntent);
                    break;
                case R.id.custom_service_view:
                    Intent costomIntent = new Intent(getActivity(),CostomServiceActivity.class);
                    getActivity().startActivity(costomIntent);
                    break;
                case R.id.system_setting_view:
                    Intent settingIntent = new Intent(getActivity(), SettingActivity.class);
                    getActivity().startActivity(settingIntent);
                    break;
            }
        }
    };

    /**
     * Only passes the result on to the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
