/*
 * Shows the locks of a chosen house as swipeable pages and lets the user either open a lock or get
 * a dynamic password for it. The chosen house is a map that is saved as JSON in SharedData.
 * initViews restores it, and a result from the house list replaces it. Either path resets the lock
 * page, loads the brand logo and requests Lock.GetAllLocks. The request machinery from
 * BaseFragment calls createRequest to build each call and onResponse with its result, which draws
 * the pages, plays the open animation or shows the password. The auth and record screens open only
 * after a gesture activity returns OK.
 */
package com.melroren.android.lease.fragment;

import bolts.Continuation;
import bolts.Task;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.melroren.android.lease.R;
import com.melroren.android.lease.activity.doorlock.DoorAuthActivity;
import com.melroren.android.lease.activity.doorlock.DoorHouseListActivity;
import com.melroren.android.lease.activity.doorlock.DoorOpenRecordActivity;
import com.melroren.android.lease.activity.gesture.GestureLockActivity;
import com.melroren.android.lease.activity.gesture.GestureVerifyActivity;
import com.melroren.android.lease.activity.setting.BreakDownActivity;
import com.melroren.android.lease.adapter.ViewListPagerAdapter;
import com.melroren.android.lease.api.DataManager;
import com.melroren.android.lease.uiview.SimpleImageView;
import com.melroren.android.lease.util.CommonUtils;
import com.melroren.android.lease.util.SharedData;
import com.melroren.android.lease.util.http.ApiResponse;
import com.melroren.android.lease.util.http.service.ServiceRequest;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class DoorLockFragment extends BaseFragment implements BaseFragment.LockRequestHandler {
    private TextView houseNameText,lockNameText,powerText,signText;
    /**
     * The first three are views of one lock page, assigned when that page is tapped.
     * resetLockState and playOpenAnimation act on them, so they stay null until a tap. powerImg
     * and signImg come from the fragment layout.
     */
    private ImageView lockBgImg,lockBarImg,openLockImg,powerImg,signImg;
    /**
     * Kept from onCreateView so that showLocks can inflate lock pages later, when the lock list
     * response arrives.
     */
    private LayoutInflater inflater;
    private ViewGroup container;
    private ViewPager lockPager;
    private ViewListPagerAdapter lockPagerAdapter;
    private List<View> lockViews;
    private TextView openLockText;
    /**
     * The selected house, with keys house_name, house_address, house_id, brand_id and
     * house_brand_id. brand_id decides between opening and sending a password. Numbers read back
     * from JSON arrive as Gson's default Double, so reads go through the CommonUtils converters
     * rather than casts.
     */
    private Map<String,Object> houseInfo;
    /**
     * The request codes tell onActivityResult which launched screen is returning.
     */
    private static int REQUEST_SELECT_HOUSE = 10001;
    private static int REQUEST_DOOR_AUTH = 10002;
    private static int REQUEST_OPEN_RECORD = 10003;
    private Gson gson = new Gson();
    private SimpleImageView houseBrandImg;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        this.inflater = inflater;
        this.container = container;
        rootView = inflater.inflate(R.layout.fragment_open_door, container, false);
        // Registering this fragment routes every requestData call to createRequest and its answer
        // to onResponse.
        setRequestHandler(this);
        initViews();
        return rootView;
    }

    public void initViews() {
        initTitle("我要开门", null);
        rootView.findViewById(R.id.house_view).setOnClickListener(clickListener);
        houseNameText = (TextView) rootView.findViewById(R.id.house_name);
        lockNameText  = (TextView) rootView.findViewById(R.id.lock_name);
        rootView.findViewById(R.id.door_auth_btn).setOnClickListener(clickListener);
        rootView.findViewById(R.id.door_open_record_btn).setOnClickListener(clickListener);
        rootView.findViewById(R.id.door_error_btn).setOnClickListener(clickListener);

        powerImg = (ImageView)rootView.findViewById(R.id.power_img);
        signImg = (ImageView)rootView.findViewById(R.id.sign_img);
        powerText = (TextView)rootView.findViewById(R.id.power_text);
        signText = (TextView)rootView.findViewById(R.id.sign_text);

        houseBrandImg = (SimpleImageView)rootView.findViewById(R.id.house_brand_img);

        // A house is restored from storage only when none is held yet. This covers the first start
        // and a start after a house was saved by onActivityResult.
        if(houseInfo==null){
            String houseStr = SharedData.getInstance().getDefaultOpenDoor();
            if(!CommonUtils.isEmpty(houseStr)){
                houseInfo = gson.fromJson(houseStr, Map.class);

                // Appending "" turns a missing key into the text "null" instead of throwing.
                String houseName = houseInfo.get("house_name")+"";
                String houseAddress= houseInfo.get("house_address")+"";
                long houseId = CommonUtils.toLong(houseInfo.get("house_id"),0);

                long houseBrandId = CommonUtils.toLong(houseInfo.get("house_brand_id"), 0);
                loadHouseBrandImage(houseBrandId);

                houseNameText.setText(houseName+"/"+houseAddress);
                // On the first creation no page has been tapped yet, so this returns at once.
                resetLockState();
                // params[0] is the action name and params[1] is the id as a string. createRequest
                // reads them in that order.
                requestData("Lock.GetAllLocks",houseId+"");
            }

        }

    }

    /**
     * Builds one pager page per lock entry. A null or empty list gives no pages, and
     * showLockInfo(null) then shows the no-lock name. Any exception is only logged, which leaves
     * the pager as it was.
     */
    private void showLocks(final List<Map<String, Object>> infoList){
        try{
            lockPager = (ViewPager)rootView.findViewById(R.id.door_view_pager);
            lockViews = new ArrayList<>();

            if(infoList!=null && infoList.size()>0) {
                for (Map<String, Object> info : infoList) {
                    // The page is inflated against the container for its layout parameters but not
                    // attached; the adapter adds it to the pager.
                    View lockView = inflater.inflate(R.layout.door_lock_view, container, false);

                    final ImageView lockBgView = (ImageView) lockView.findViewById(R.id.door_lock_bg2);
                    final ImageView openLockView = (ImageView) lockView.findViewById(R.id.door_open_lock);
                    final ImageView lockBarView = (ImageView) lockView.findViewById(R.id.door_lock_bar);
                    final TextView openLockTextView = (TextView) lockView.findViewById(R.id.door_open_lock_text);
                    lockViews.add(lockView);

                    // Brand 1 gets the tap-to-open label and brand 2 the get-password label. Other
                    // brands keep the label from the layout.
                    if (houseInfo != null) {
                        int brandId = CommonUtils.toInt(houseInfo.get("brand_id"), 0);
                        if (brandId == 1) {
                            openLockTextView.setText("点击开门");
                        } else if (brandId == 2) {
                            openLockTextView.setText("点击获取动态密码");
                        }
                    }

                    // A null entry still gets a page but no click handling.
                    if(info!=null) {
                        final long lockId = CommonUtils.toLong(info.get("lockId"), 0);
                        lockView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                // isFastClick filters rapid repeat taps, so one tap sends one
                                // request.
                                if (!CommonUtils.isFastClick()) {

                                    // The shared fields are pointed at this page before the reset,
                                    // so the reset and any later open animation act on the tapped
                                    // page.
                                    lockBgImg = lockBgView;
                                    lockBarImg = lockBarView;
                                    openLockImg = openLockView;
                                    openLockText = openLockTextView;
                                    resetLockState();

                                    if (houseInfo != null) {
                                        int brandId = CommonUtils.toInt(houseInfo.get("brand_id"), 0);
                                        // Brands 2 and 3 ask for a dynamic password. Brands 1 and
                                        // 0 open the lock, and 0 is also the value when brand_id
                                        // is missing. For example, brand_id 3 sends
                                        // Lock.SendPasswd even though its label stays the layout
                                        // default. Any other brand only dismisses the loading
                                        // indicator.
                                        if (brandId == 2 || brandId==3) {
                                            requestData("Lock.SendPasswd", lockId + "");
                                        } else if (brandId == 1 || brandId ==0) {
                                            requestData("Lock.OpenLock", lockId + "");
                                        } else {
                                            dismissLoading();
                                        }
                                    } else {
                                        dismissLoading();
                                    }
                                }
                            }
                        });
                    }
                }
            }

            lockPagerAdapter = new ViewListPagerAdapter(lockViews);
            lockPager.setAdapter(lockPagerAdapter);
            // Keeps up to two pages on each side of the current one alive, so their listeners and
            // views are not rebuilt while swiping.
            lockPager.setOffscreenPageLimit(2);
            lockPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    // onPageScrolled fires during a drag with the index of the leftmost visible
                    // page. The signal and power strip therefore follow the pager as it moves, not
                    // only once a page settles.
                    Map<String, Object> info = infoList.get(position);
                    showLockInfo(info);
                }

                @Override
                public void onPageSelected(int position) {

                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });

            // The strip starts with the first lock, or with the no-lock text when there are none.
            if(infoList != null && infoList.size()>0){
                showLockInfo(infoList.get(0));
            }else{
                showLockInfo(null);
            }

            lockPager.setCurrentItem(0);
        }catch(Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Fills the shared strip from one lock entry. Fields that do not match a known value leave the
     * previous icon in place.
     */
    private void showLockInfo(Map<String,Object> info){

        if(info!=null){
            lockNameText.setText(info.get("lockname")+"");
            // String.valueOf turns a missing rssi_str into "null". That passes the empty check but
            // matches no branch, so the old signal text and icon remain.
            String signStr = String.valueOf(info.get("rssi_str"));
            if(!CommonUtils.isEmpty(signStr)){
                if("强".equals(signStr)){
                    signText.setText("强");
                    signImg.setImageDrawable(getResources().getDrawable(R.mipmap.sign4));
                }else if("一般".equals(signStr)){
                    signText.setText("一般");
                    signImg.setImageDrawable(getResources().getDrawable(R.mipmap.sign2));
                }else if("弱".equals(signStr)){
                    signText.setText("弱");
                    signImg.setImageDrawable(getResources().getDrawable(R.mipmap.sign1));
                }else if("无".equals(signStr)){
                    signText.setText("无");
                    signImg.setImageDrawable(getResources().getDrawable(R.mipmap.sign0));
                }
            }

            // Each quarter of the range picks an icon. For example, electric 60 shows "60%" with
            // power3. A value of 0, a negative value or one over 100 still shows its number, but
            // keeps the previous icon.
            int power = CommonUtils.toInt(info.get("electric"),0);
            powerText.setText(power+"%");

            if(power>0 && power<=25){
                powerImg.setImageDrawable(getResources().getDrawable(R.mipmap.power1));
            }else if(power>25 && power<=50){
                powerImg.setImageDrawable(getResources().getDrawable(R.mipmap.power2));
            }else if(power>50 && power<=75){
                powerImg.setImageDrawable(getResources().getDrawable(R.mipmap.power3));
            }else if(power>75 && power<=100){
                powerImg.setImageDrawable(getResources().getDrawable(R.mipmap.power4));
            }


        }else{
            // Only the name changes here; the signal and power views keep whatever the last lock
            // set.
            lockNameText.setText("暂无门锁");
        }


    }

    /**
     * Swaps the tapped page's bar image to a frame animation and runs a view animation on its
     * background. When the view animation ends, its listener restores the idle look. Only a
     * missing resource is caught.
     */
    private void playOpenAnimation() {
        try {
            //gif资源绑定在ImageView上
            lockBarImg.setImageResource(R.drawable.door_open_lock);
            //AnimationDrawable对象可以调用start开始播放
            final AnimationDrawable drawable = (AnimationDrawable) lockBarImg.getDrawable();

            //下面的代码是控制开门背景图片，播放开门动画时
            final Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.door_open_load);
            anim.setInterpolator(new LinearInterpolator());
            if (anim != null ) {
                lockBgImg.setVisibility(View.VISIBLE);
                lockBarImg.setVisibility(View.VISIBLE);
                openLockImg.setVisibility(View.GONE);
                // The animation's own label. resetLockState looks for exactly this text to decide
                // whether to restore the tap-to-open label.
                openLockText.setText("请拧门把手");
                lockBgImg.startAnimation(anim);
                if (drawable != null)
                    drawable.start();
            }

            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    lockBgImg.setVisibility(View.GONE);
                    lockBarImg.setVisibility(View.GONE);
                    openLockImg.setVisibility(View.VISIBLE);
                    // The end of the animation always restores the tap-to-open label, whatever the
                    // house brand.
                    openLockText.setText("点击开门");
                    if (drawable != null)
                        drawable.stop();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Puts the last tapped page back to its idle look, as the end of the open animation leaves it.
     * Does nothing before any page has been tapped.
     */
    private void resetLockState() {
        if (lockBgImg == null) {
            return;
        }
        lockBgImg.clearAnimation();
        // Stops the frame animation if the bar still holds one, so that a reset in the middle of
        // an animation does not leave frames running on a hidden view.
        if (lockBarImg.getDrawable() instanceof AnimationDrawable) {
            ((AnimationDrawable) lockBarImg.getDrawable()).stop();
        }
        lockBgImg.setVisibility(View.GONE);
        lockBarImg.setVisibility(View.GONE);
        openLockImg.setVisibility(View.VISIBLE);
        // Only the animation's own label is put back; the brand labels stay as they are.
        if ("请拧门把手".equals(openLockText.getText().toString())) {
            openLockText.setText("点击开门");
        }
    }

    /**
     * The house row opens the house list for a result. The auth and record buttons first pass the
     * gesture check under their own request code, so that onActivityResult knows which screen to
     * open. The fault button opens its screen directly.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.house_view:
                    Intent selectHouse = new Intent(getActivity(), DoorHouseListActivity.class);
                    selectHouse.putExtra("actionType", DoorHouseListActivity.actionHasLockBuilding);
                    startActivityForResult(selectHouse, REQUEST_SELECT_HOUSE);
                    break;
                case R.id.door_auth_btn:
                    startGestureVerify(REQUEST_DOOR_AUTH);
                    break;
                case R.id.door_open_record_btn:
                    startGestureVerify(REQUEST_OPEN_RECORD);
                    break;
                case R.id.door_error_btn:
                    Intent breakDownIntent = new Intent(getActivity(), BreakDownActivity.class);
                    startActivity(breakDownIntent);
                    break;
            }
        }
    };


    /**
     * With a stored gesture, the verify screen gets it to check against. Without one, the lock
     * screen is opened instead. Both report back under the same requestCode.
     */
    public void startGestureVerify(int requestCode){
        String gesturePsw = SharedData.getInstance().getGesturePsw();
        if(!CommonUtils.isEmpty(gesturePsw)){
            Intent startIntent = new Intent(getActivity(), GestureVerifyActivity.class);
            startIntent.putExtra("gesturePsw",gesturePsw);
            startActivityForResult(startIntent,requestCode);
        }else{
            Intent startIntent = new Intent(getActivity(), GestureLockActivity.class);
            startActivityForResult(startIntent, requestCode);
        }
    }

    /**
     * Acts only on RESULT_OK. A house selection overwrites the five keys of houseInfo, saves them
     * as JSON so the next initViews restores them, and then refreshes the screen the same way
     * initViews does. Missing extras default to 0, and brand 0 routes taps to Lock.OpenLock.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Activity activity = getActivity();
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_SELECT_HOUSE) {
                if (data != null) {
                    String houseName = data.getStringExtra("house_name");
                    String houseAddress = data.getStringExtra("house_address");
                    long houseId = data.getLongExtra("house_id", 0);
                    int brandId = data.getIntExtra("brand_id",0);
                    long houseBrandId = data.getLongExtra("house_brand_id",0);

                    if (houseInfo == null) {
                        houseInfo = new HashMap<>();
                    }
                    houseInfo.put("house_name", houseName);
                    houseInfo.put("house_address", houseAddress);
                    houseInfo.put("house_id", houseId);
                    houseInfo.put("brand_id",brandId);
                    houseInfo.put("house_brand_id",houseBrandId);

                    String infoStr = gson.toJson(houseInfo);
                    SharedData.getInstance().setDefaultOpenDoor(infoStr);

                    houseNameText.setText(houseName + "/" + houseAddress);
                    // The old tapped page is reset before the pager is replaced by the new house's
                    // locks.
                    resetLockState();
                    loadHouseBrandImage(houseBrandId);
                    requestData("Lock.GetAllLocks",houseId+"");
                }
            } else if (requestCode == REQUEST_DOOR_AUTH) {
                Intent intent = new Intent(getActivity(), DoorAuthActivity.class);
                startActivity(intent);
            } else if (requestCode == REQUEST_OPEN_RECORD) {
                Intent intent = new Intent(getActivity(), DoorOpenRecordActivity.class);
                startActivity(intent);
            }
        }
    }

    /**
     * An id of 0 shows the built-in icon and makes no request. Any other id is looked up in the
     * background, and the result is applied on the UI thread, since image views may only be
     * touched there.
     */
    private void loadHouseBrandImage(final long houseBrandId){
        if(houseBrandId == 0){
            houseBrandImg.setImageResource(R.mipmap.vshare_icon);
        }else{
            // query the brand in the background, then show its logo on the UI thread
            Task.call(new Callable<Map<String, Object>>() {
                public Map<String, Object> queryHouseBrand(){
                    return DataManager.getInstance().getHouseBrand(houseBrandId);
                }

                @Override
                public Map<String, Object> call() {
                    return queryHouseBrand();
                }
            }, Task.BACKGROUND_EXECUTOR)
                    .continueWith(new Continuation<Map<String, Object>, Object>() {
                        @Override
                        public Object then(Task<Map<String, Object>> task) {
                            // A null brand map leaves the current image unchanged. Otherwise the
                            // logo value is appended to the fixed CDN prefix.
                            Map<String,Object> brandInfo = task.getResult();
                            if(brandInfo!=null){
                                String logoImg = String.valueOf(brandInfo.get("logo"));
                                houseBrandImg.setImageURI("http://cdn.example/"+logoImg);
                            }
                            return null;
                        }
                    }, Task.UI_THREAD_EXECUTOR);
        }
    }

    /**
     * Maps params[0] to a ServiceRequest of the same name that carries the user id. It adds
     * houseId for the lock list and lockId for opening a lock or sending a password, each taken
     * from params[1]. Any other action name returns null.
     */
    @Override
    public ApiResponse createRequest(String[] params) {
        ServiceRequest request = null;
        if("Lock.GetAllLocks".equals(params[0])){
            request = new ServiceRequest(params[0]);
            request.put("id", SharedData.getInstance().getUserId());
            request.put("houseId",params[1]);
        }else if("Lock.OpenLock".equals(params[0])){
            request = new ServiceRequest(params[0]);
            request.put("id", SharedData.getInstance().getUserId());
            request.put("lockId", params[1]);
        }else if("Lock.SendPasswd".equals(params[0])){
            request = new ServiceRequest(params[0]);
            request.put("id", SharedData.getInstance().getUserId());
            request.put("lockId", params[1]);
        }
        return request;
    }

    /**
     * The loading indicator is dismissed for every response. A result counts only with a non-null
     * response and body and HTTP 200; anything else is silently dropped.
     */
    @Override
    public void onResponse(ApiResponse response, String[] params) {
        dismissLoading();
        if("Lock.GetAllLocks".equals(params[0])){
            if(response!=null && response.getResponse()!=null && HttpURLConnection.HTTP_OK == response.getRet()){
                if(response.getData()!=null){
                    showLocks(response.getInfoList());
                }
            }
        }else if("Lock.OpenLock".equals(params[0])){
            if(response!=null && response.getResponse()!=null && HttpURLConnection.HTTP_OK == response.getRet()){
                // A non-zero business code shows the server's message. Code 0 carries a Boolean
                // info value, and true starts the open animation.
                if(response.getCode()!=0){
                    showToast(response.getDataMsg());
                }else{
                    boolean isSuccess = (Boolean)response.getData().get("info");
                    if(isSuccess) {
                        playOpenAnimation();
                    }else{
                        showToast("开门失败");
                    }
                }
            }
        }else if("Lock.SendPasswd".equals(params[0])){
            if(response!=null && response.getResponse()!=null && HttpURLConnection.HTTP_OK == response.getRet()){
                if(response.getCode()!=0){
                    showToast(response.getDataMsg());
                }else{
                    // The password arrives as info and is shown in a dialog with a single confirm
                    // button.
                    showDialog("您的动态密码是："+response.getData().get("info"),0,0,null,R.string.confirm,null,true);
                }
            }
        }
    }
}
