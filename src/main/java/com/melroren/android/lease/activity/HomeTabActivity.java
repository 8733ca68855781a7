/*
 * Two-tab home screen. The RadioGroup's checked id drives showTab. In one transaction, showTab
 * adds the chosen tab's fragment on first use or shows it again, and hides the other; it then
 * colours the tab labels. The fragment fields are looked up by tag before the listener is set, so
 * a re-created screen reuses the restored fragments instead of adding duplicates.
 */
package com.melroren.android.lease.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.melroren.android.lease.R;
import com.melroren.android.lease.fragment.DoorLockFragment;
import com.melroren.android.lease.fragment.UserCenterFragment;

/**
 * Home: the door-opening tab and the personal-center tab, switched by the radio buttons at the
 * bottom. Each fragment is added once and then hidden or shown, so it keeps its state.
 */
public class HomeTabActivity extends BaseActivity {
    private static final String TAG_DOOR_LOCK = "door_lock";
    private static final String TAG_USER_CENTER = "user_center";

    private RadioGroup tabGroup;
    private RadioButton doorLockTab, userCenterTab;
    private Fragment doorLockFragment, userCenterFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_tab);
        initViews();
    }

    public void initViews() {
        tabGroup = (RadioGroup) findViewById(R.id.home_tab_group);
        doorLockTab = (RadioButton) findViewById(R.id.tab_door_lock);
        userCenterTab = (RadioButton) findViewById(R.id.tab_user_center);

        // After a re-creation the fragment manager has already restored both fragments.
        FragmentManager fm = getFragmentManager();
        // Null on a first start. showTab then creates the fragment and adds it under the same tag,
        // so this lookup finds it after a re-creation.
        doorLockFragment = fm.findFragmentByTag(TAG_DOOR_LOCK);
        userCenterFragment = fm.findFragmentByTag(TAG_USER_CENTER);

        // Set before the check below, so that initial check fires showTab and the first tab is
        // added.
        tabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                showTab(checkedId);
            }
        });
        // The door-opening tab comes first.
        tabGroup.check(R.id.tab_door_lock);
    }

    private void showTab(int tabId) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // Any id other than the user-center tab counts as the door-lock tab.
        if (tabId == R.id.tab_user_center) {
            if (userCenterFragment == null) {
                userCenterFragment = new UserCenterFragment();
                ft.add(R.id.home_tab_content, userCenterFragment, TAG_USER_CENTER);
            } else {
                ft.show(userCenterFragment);
            }
            // The other fragment may not exist yet, since each one is created only when its tab is
            // first chosen.
            if (doorLockFragment != null) {
                ft.hide(doorLockFragment);
            }
        } else {
            if (doorLockFragment == null) {
                doorLockFragment = new DoorLockFragment();
                ft.add(R.id.home_tab_content, doorLockFragment, TAG_DOOR_LOCK);
            } else {
                ft.show(doorLockFragment);
            }
            if (userCenterFragment != null) {
                ft.hide(userCenterFragment);
            }
        }
        // commit is asynchronous, so the fragments are attached on a later main-thread pass, not
        // by the time this method returns.
        ft.commit();

        // The chosen tab's label gets default_blue and the other gets default_text.
        doorLockTab.setTextColor(getResources().getColor(
                tabId == R.id.tab_user_center ? R.color.default_text : R.color.default_blue));
        userCenterTab.setTextColor(getResources().getColor(
                tabId == R.id.tab_user_center ? R.color.default_blue : R.color.default_text));
    }
}
