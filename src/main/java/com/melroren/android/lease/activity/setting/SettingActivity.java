/*
 * Settings screen for the signed-in user: it loads the profile with User.GetUserById and shows
 * nickname, masked ID card, avatar, gesture-lock state and app version, and it routes row taps to
 * other screens. An avatar change runs camera or gallery, then a crop activity, then a background
 * upload; when the upload succeeds it calls User.UpdateUserAvatar, and nickname edits reuse that
 * same call with an empty avatar. Update checks call Common.GetVersion and, when the server's
 * version code is higher, open a dialog that downloads the package and reports progress through
 * progressHandler. Server calls start with getContent and are handled by taskWorking, which builds
 * the request, and taskComplete, which applies the result; both branch on the method name in
 * args[0].
 */
package com.melroren.android.lease.activity.setting;

import bolts.Task;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.app.commonlib.customer.PopupMenu;
import com.app.commonlib.customer.util.FileUtils;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadOptions;
import com.melroren.android.lease.R;
import com.melroren.android.lease.activity.BaseActivity;
import com.melroren.android.lease.activity.MyWebViewActivity;
import com.melroren.android.lease.activity.gesture.GestureLockActivity;
import com.melroren.android.lease.activity.gesture.GestureVerifyActivity;
import com.melroren.android.lease.activity.ttlock.TTLockListActivity;
import com.melroren.android.lease.api.DataManager;
import com.melroren.android.lease.callback.InputDialogCallback;
import com.melroren.android.lease.uiview.SimpleImageView;
import com.melroren.android.lease.util.CommonUtils;
import com.melroren.android.lease.util.LeaseUtil;
import com.melroren.android.lease.util.MainApplication;
import com.melroren.android.lease.util.SharedData;
import com.melroren.android.lease.util.log.AppLog;
import com.melroren.android.lease.util.http.ApiResponse;
import com.melroren.android.lease.util.http.service.ServiceRequest;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;

public class SettingActivity extends BaseActivity implements BaseActivity.TaskListener{

    private SimpleImageView headerImage;
    private TextView nickText;
    private TextView idCardText;
    private TextView gestureStateText;

    /**
     * Profile map from the last successful User.GetUserById response; taskComplete reads
     * namestate, name, cardno, avatar, wx_avatar and is_lock_admin from it.
     */
    private Map<String,Object> userInfo;

    /**
     * Name of the JPEG under LeaseUtil.getImageDir() that the current avatar flow writes. It is
     * set before the camera or crop activity starts and read again in onActivityResult, so it must
     * keep its value between launching an activity and getting its result.
     */
    String imageFileName;
    /**
     * Set to 1 whenever the camera or gallery is launched; onActivityResult requires it together
     * with the request code before it handles those two results.
     */
    private int pickMode;
    private View lockView;

    /**
     * Request codes for startActivityForResult (gallery 0, camera 0 + 2 = 2, crop 0 + 3 = 3);
     * onActivityResult tells the three results apart by these values.
     */
    private final int requestGallery = 0;
    private final int requestCamera =  requestGallery + 2;
    private final int requestCrop =  requestGallery + 3;
    private TextView versionText;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_setting);
        // Registers this activity as the task listener before initViews, because initViews already
        // calls getContent and its result must reach taskComplete.
        setAsyncListener(this);
        initViews();
    }


    public void initViews() {

        setTopbarTitle("设置" , null);
        setTopbarLeftbtn(R.mipmap.top_back, 0, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        nickText = (TextView)findViewById(R.id.user_nick);
        // Shows the locally cached nickname at once; the profile request fills in the other fields
        // later.
        nickText.setText(SharedData.getInstance().getNickName());
        idCardText = (TextView)findViewById(R.id.user_id_card_info);
        gestureStateText = (TextView)findViewById(R.id.gesture_state);
        headerImage = (SimpleImageView)findViewById(R.id.user_header_img);
        lockView = findViewById(R.id.setting_lock);

        // The state text depends only on whether a gesture password is stored locally, not on the
        // server.
        if(!CommonUtils.isEmpty(SharedData.getInstance().getGesturePsw())){
            gestureStateText.setText("已设置");
        }else{
            gestureStateText.setText("未设置");
        }

        versionText = (TextView)findViewById(R.id.app_version_text);
        versionText.setText("当前版本:"+LeaseUtil.getAppVersionName());
        // Loads the profile; taskComplete then fills in the ID card text and avatar and shows or
        // hides the lock row.
        getContent("User.GetUserById");
    }

    @Override
    protected void onStart() {
        super.onStart();
    }


    /**
     * Click handler for the settings rows, dispatching on the view id; unknown ids do nothing.
     */
    public void onViewClicked(View view) {

        switch(view.getId()){

            case R.id.logout_btn:        //退出
               MainApplication.getInstance().logout();
                break;

            case R.id.user_info_view:
                checkPermissionAndPick();
                break;

            case R.id.user_nick_view:
                showNickEditDialog();
                break;
            case R.id.gesture_setting_view:     //手势密码
                // With a stored pattern, the verify screen gets it as the "gesturePsw" extra;
                // without one, the setup screen opens instead.
                String gesturePwd = SharedData.getInstance().getGesturePsw();
                if(!CommonUtils.isEmpty(gesturePwd)){
                    Intent intent = new Intent(this, GestureVerifyActivity.class);
                    intent.putExtra("gesturePsw",gesturePwd);
                    startActivity(intent);
                }else{
                    startActivity(new Intent(this, GestureLockActivity.class));
                }

                break;
            case R.id.setting_lock_desc:    //智能门锁说明
                Intent handbookIntent = new Intent(this, MyWebViewActivity.class);
                handbookIntent.putExtra("title","智能门锁说明");
                handbookIntent.putExtra("url","http://app.example/index.php/index/Apppage/handbook");
                startActivity(handbookIntent);
                break;
            case R.id.setting_lease_desc:   //关于
                startActivity(new Intent(this,AboutUsActivity.class));
                break;
            case R.id.setting_update_view:  //检查更新
                // The progress dialog stays up until taskComplete removes it for the
                // Common.GetVersion result.
                showProgressDlg();
                getContent("Common.GetVersion");
                break;
            case R.id.setting_lock:     //我的门锁
                // This row is visible only when the profile marks the user as a lock admin (see
                // taskComplete).
                startActivity(new Intent(this, TTLockListActivity.class));
                break;
            default:
                break;
        }
    }

    /**
     * Prefills the dialog with the current nickname. Empty input sends no request. Otherwise it
     * sends User.UpdateUserAvatar with an empty avatar and the new nickname, so taskComplete
     * updates only the nickname.
     */
    private void showNickEditDialog() {
      showAlertEditDlg(R.string.update_user_nick, R.string.cancel, null
                , R.string.confirm, new InputDialogCallback() {
                    @Override
                    public void onConfirm(DialogInterface dialog, int which,EditText editText) {
                        if(!CommonUtils.isEmpty(editText.getText().toString())){
                            showProgressDlg();
                            getContent("User.UpdateUserAvatar","",editText.getText().toString());
                        }
                    }
                }, true, nickText.getText().toString());
    }

    /* 针对Android6.0获取权限 */
    public void checkPermissionAndPick(){
        // Runtime permissions apply from API 23. If any are missing, they are requested with
        // request code 1, and this branch returns without opening the picker.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            List<String> lackPermission = CommonUtils.getMissingPermissions(this);
            if (lackPermission != null && lackPermission.size() > 0){
                ActivityCompat.requestPermissions(SettingActivity.this,lackPermission.toArray(new String[lackPermission.size()]),1);
            }else{
                showPhotoPicker();
            }
        }else{
            showPhotoPicker();
        }
    }


    /* 显示图片选择菜单 */
    public void showPhotoPicker() {

        // The chosen item is matched by its text: items[0] starts the camera, items[1] opens the
        // gallery.
        final String[] items = new String[]{"拍照","从相册选择"};
        PopupMenu.showMenu(this, items, new PopupMenu.MenuListener() {
            @Override
            public void onItemClick(int position, String item) {
                if(items[0].equals(item)) {
                    // 指定照相机拍照
                    // 状态变为等待相机返回图像
                    pickMode = 1;
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // pickMode is already 1 at this point; if external storage is not mounted, a
                    // toast is shown and no camera is launched.
                    if(!FileUtils.isExternalStorageMounted()){
                        showToast("内置存储不可用");
                        return;
                    }
                    // The camera writes the full photo to a new UUID-named file in the image
                    // directory, and startCrop later uses that same file as both source and
                    // destination.
                    imageFileName = CommonUtils.randomUuid()+".jpg";
                    Uri extraOutputUri = Uri.fromFile(new File(LeaseUtil.getImageDir(), imageFileName));
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, extraOutputUri);
                    startActivityForResult(intent, requestCamera);
                } else if(items[1].equals(item)) {
                    pickMode = 1;
                    Intent pickIntent = new Intent(Intent.ACTION_PICK , MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(pickIntent, requestGallery);
                }
            }

            @Override
            public void onCancel() {

            }
        });
    }

    /**
     * 裁剪返回
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // If the result is not RESULT_OK (for example, the user cancelled), nothing runs and
        // filePath stays empty.
        String filePath = "";
        if (resultCode == RESULT_OK) {

            if(requestCode == requestGallery && pickMode == 1){
                // Content URIs are resolved to a file path through the MediaStore DATA column, and
                // file URIs use their path directly; any other scheme leaves filePath empty.
                String[] proj = { MediaStore.Images.Media.DATA };
                Uri uri = data.getData();
                if(ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(uri.getScheme())){
                    Cursor cur = new CursorLoader(this, uri, proj, null, null, null).loadInBackground();
                    if(cur != null){
                        cur.moveToFirst();
                        filePath = cur.getString(cur.getColumnIndex(proj[0]));
                        cur.close();
                    }
                }else if(ContentResolver.SCHEME_FILE.equalsIgnoreCase(uri.getScheme())){
                    filePath = uri.getPath();
                }

                // If no path could be resolved, the progress dialog is removed and the flow ends.
                if(CommonUtils.isEmpty(filePath)){
                    removeProgressDlg();
                }else{
                    // A fresh name is chosen for the crop output so the crop writes to the app's
                    // image directory and not over the gallery original.
                    imageFileName = CommonUtils.randomUuid()+".jpg";
                    startCrop(filePath);
                }

            } else if(requestCode == requestCamera && pickMode == 1) {

                // The camera photo is already at imageFileName, so the crop reads and writes that
                // same file.
                startCrop(null);
            }else if (requestCode == requestCrop || pickMode == 2 ) {
                if(pickMode == 2 && requestCode == requestGallery){
                    String[] proj = { MediaStore.Images.Media.DATA };
                    Uri uri = data.getData();
                    Cursor cur = new CursorLoader(SettingActivity.this, uri, proj, null, null, null).loadInBackground();
                    if(cur == null){
                        showToast("获取文件失败");
                        return;
                    }
                    cur.moveToFirst();
                    filePath = cur.getString(cur.getColumnIndex(proj[0]));
                    cur.close();

                    imageFileName = CommonUtils.randomUuid()+".jpg";
                    String dest = LeaseUtil.getImageDir()+"/"+imageFileName;
                    File destFile = new File(dest);
                    FileUtils.copyFile(new File(filePath), destFile, true);
                }

                // After cropping, the file at imageFileName is shown in the header and uploaded
                // with the same name as its key.
                String sdcardPath = (LeaseUtil.getImageDir()+"/"+imageFileName);
                Uri fileUri = Uri.fromFile(new File(sdcardPath));
                headerImage.setImageURI(fileUri);
                uploadAvatar(sdcardPath,imageFileName);    //上传七牛云
            }
        }
    }


    /**
     * 上传七牛云
     */
    private void uploadAvatar(final String filePath, final String fileName) {
        // The progress dialog stays up through the upload and the follow-up request. It is removed
        // on upload failure, when no token is returned, or by taskComplete.
        showProgressDlg();
        Task.call(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return uploadTask();
            }
            public Boolean uploadTask() {
                // The upload token is fetched on the background executor; with an empty token,
                // nothing is uploaded.
                String token = DataManager.getInstance().getUpToken();
                if( !CommonUtils.isEmpty(token)){
                    AppLog.log("fileName", filePath);

                    // The file name is the storage key, and the same name is later sent to the
                    // server as the avatar value.
                    MainApplication.getInstance().uploadManager.put(new File(filePath),fileName, token,
                            new UpCompletionHandler() {
                                @Override
                                public void complete(String key, ResponseInfo rinfo, JSONObject response) {
                                    if(rinfo.isOK()){
                                        // This sends fileName as args[1] and an empty args[2], so
                                        // taskComplete updates the cached avatar and leaves the
                                        // nickname alone.
                                        getContent("User.UpdateUserAvatar",fileName,"");
                                    }else{
                                        // A failed upload reports on the SDK's network thread.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeProgressDlg();
                                                showMsgAlert("图片上传失败，请重试");
                                            }
                                        });
                                    }
                                }
                            }, new UploadOptions(null, null, false,
                                    new UpProgressHandler(){
                                        @Override
                                        public void progress(String key, double percent){

                                        }
                                    }, null));
                }else{
                    removeProgressDlg();
                }
                // The method always returns true; the upload's outcome is reported only through
                // the completion handler.
                return true;
            }
        }, Task.BACKGROUND_EXECUTOR);
    }


    /**
     * 启动裁剪
     */
    private void startCrop(String filePath) {

        // Builds a crop intent with a 1:1 aspect ratio and a 340 by 340 output written to dstUri,
        // and its result comes back with requestCrop.
        Intent intent = new Intent("com.android.camera.action.CROP");
        String sdcardPath = (LeaseUtil.getImageDir()+"/"+imageFileName);
        Uri dstUri = Uri.fromFile(new File(sdcardPath));
        // A null filePath (camera case) makes the source and destination the same file, so the
        // crop replaces the photo in place.
        Uri srcUri =  filePath!=null ? Uri.fromFile(new File(filePath )) : dstUri;
        intent.setDataAndType(srcUri, "image/*");
        intent.putExtra("scale", true);
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 340);
        intent.putExtra("outputY", 340);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, dstUri);
        startActivityForResult(intent, requestCrop);
    }

    private ProgressBar progressBar;
    private View progressTip;
    private TextView progressLabel;
    private AlertDialog updateDialog;
    /**
     * Shows the update dialog with a custom layout. setCancelable(false) means only the two
     * buttons close it, and the progress views kept in fields are later used by downloadApk and
     * progressHandler.
     */
    private void showUpdateDialog(final String url, final String versionName, final String desc, boolean allowSkip){
        updateDialog = new AlertDialog.Builder(this).create();
        updateDialog.show();
        View view =  getLayoutInflater().inflate(R.layout.dialog_progress_view,null);
        updateDialog.setContentView(view);
        updateDialog.setCancelable(false);
        ((TextView) view.findViewById(R.id.dialog_title)).setText("新版本来啦");
        ((TextView) view.findViewById(R.id.mydialog_content)).setText(String.format("版本%s\n%s",versionName,desc));
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar1);
        progressTip = view.findViewById(R.id.progressBar_tip);
        progressLabel = (TextView) view.findViewById(R.id.progressBar_tip_label);
        View myBottom = view.findViewById(R.id.mydialog_bottom);
        View cutLine = view.findViewById(R.id.cut_line);
        cutLine.setVisibility(View.VISIBLE);
        myBottom.setVisibility(View.VISIBLE);
        Button leftBtn = (Button) view.findViewById(R.id.left_btn);
        leftBtn.setText("忽略");
        // When the server does not allow skipping, the ignore button is disabled and greyed out,
        // so the dialog can only be left by installing.
        if(!allowSkip){     //不允许忽略
            leftBtn.setEnabled(false);
            leftBtn.setTextColor(getResources().getColor(R.color.default_text_other));
        }
        leftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateDialog.dismiss();
            }
        });
        final Button rightBtn = (Button) view.findViewById(R.id.right_btn);
        rightBtn.setText("安装");
        // If permissions are missing on API 23 and above, they are requested and the button stays
        // enabled for another tap. Otherwise the button is disabled before the download starts, so
        // a second tap cannot start a second download.
        rightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                    //6.0才用动态权限
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                        List<String> lackPermission = CommonUtils.getMissingPermissions(SettingActivity.this);
                        if (lackPermission != null && lackPermission.size() > 0){
                            ActivityCompat.requestPermissions(SettingActivity.this,lackPermission.toArray(new String[lackPermission.size()]),1);
                        }else{
                            rightBtn.setEnabled(false);
                            rightBtn.setTextColor(getResources().getColor(R.color.default_blue));
                            downloadApk(url,versionName);
                        }
                    }else{
                        rightBtn.setEnabled(false);
                        rightBtn.setTextColor(getResources().getColor(R.color.default_blue));
                        downloadApk(url,versionName);
                    }

            }
        });
    }

    /**
     * Needs the progress views assigned in showUpdateDialog, so it runs only after that dialog has
     * been built. Download callbacks send messages to progressHandler rather than touching views
     * directly.
     */
    public void downloadApk(String url, String name) {
        progressBar.setVisibility(View.VISIBLE);
        progressTip.setVisibility(View.VISIBLE);
        MainApplication.getInstance().downloadApk(url, name, new MainApplication.DownloadCallback() {
            @Override
            public void onProgress(long total, long current) {
                // what = 1 carries the byte counts as "total" and "current" longs in the message
                // data.
                Message msg = new Message();
                msg.what = 1;
                Bundle data = new Bundle();
                data.putLong("total", total);
                data.putLong("current", current);
                msg.setData(data);
                progressHandler.sendMessage(msg);
            }

            @Override
            public void onFinish() {
                // what = 2 hides the progress row whether the download finished or failed.
                progressHandler.sendEmptyMessage(2);
                updateDialog.dismiss();
            }

            @Override
            public void onError() {
                progressHandler.sendEmptyMessage(2);
                updateDialog.dismiss();
            }
        });
    }

    // 1: 下载进度；2: 下载结束
    Handler progressHandler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    Bundle data = msg.getData();
                    long total = data.getLong("total");
                    long current = data.getLong("current");

                    // Example: 512 of 2048 bytes gives 25.0, shown as 25%. A total of 0 makes the
                    // float division produce NaN or infinity instead of throwing.
                    float percent = (float)current / (float)total * 100;
                    int percentInt = (int)percent;
                    progressBar.setProgress(percentInt);
                    progressLabel.setText(percentInt+"%");
                    break;
                case 2:
                    progressTip.setVisibility(View.INVISIBLE);
                    break;
                default:
                    break;
            }
        }
    };


    /**
     * Builds the request for the method named in args[0] with the current user id. Any other name
     * returns null.
     */
    @Override
    public ApiResponse taskWorking(String[] args) {

        ServiceRequest req = null;

        if( "User.GetUserById".equals(args[0])){
            req = new ServiceRequest(args[0]);
            req.put("userId",SharedData.getInstance().getUserId());
        }else if( "User.UpdateUserAvatar".equals(args[0])) {
            req = new ServiceRequest(args[0]);
            req.put("userId",SharedData.getInstance().getUserId());
            // args[1] is the avatar key and args[2] is the nickname; callers pass "" for whichever
            // one is not changing.
            req.put("avatar",args[1]);
            req.put("nickname",args[2]);
        } else if("Common.GetVersion".equals(args[0])) {
            req = new ServiceRequest(args[0]);
            req.put("os","android");
            req.put("appId",1);
        }
        return req;
    }

    /**
     * Removes the progress dialog for every result, then handles the result by method name. A null
     * response or null body does nothing more.
     */
    @Override
    public void taskComplete(ApiResponse response, String[] args) {
        removeProgressDlg();
        if( "User.GetUserById".equals(args[0])) {
            if(response!=null && response.getResponse()!=null){
                // Three checks run in turn: HTTP 200, then response code 0, then non-null data.
                // Each failure shows its own toast.
                if(HttpURLConnection.HTTP_OK == response.getRet()){
                    if(response.getCode()==0){
                        if(response.getData()!=null){
                            userInfo = response.getInfoMap();
                            // A namestate of 10 means the real name and ID card are shown; any
                            // other value, or a missing one, shows "not verified".
                            if(CommonUtils.toInt(userInfo.get("namestate"),0)==10){
                                String name = ""+userInfo.get("name");
                                String idcard = ""+userInfo.get("cardno");
                                if(!CommonUtils.isEmpty(idcard)){
                                    // Keeps the first and last four characters of an 18-character
                                    // number and replaces the 10 in between with five asterisks,
                                    // e.g. 123456789012345678 becomes 1234*****5678; other lengths
                                    // are left as they are.
                                    idcard = idcard.replaceAll("(\\d{4})\\d{10}(\\w{4})", "$1*****$2");
                                }

                                idCardText.setText(name+"/"+idcard);
                            }else{
                                idCardText.setText("未实名");
                            }

                            // A stored avatar key is loaded from the CDN host prefix. Without one,
                            // wx_avatar is used as a full URL. Either value is cached in
                            // SharedData.
                            String avatar = (String)userInfo.get("avatar");
                            if(CommonUtils.isEmpty(avatar)){
                                String wxAvatar = (String)userInfo.get("wx_avatar");
                                if(!CommonUtils.isEmpty(wxAvatar)){
                                    headerImage.setImageURI(wxAvatar);
                                    SharedData.getInstance().setUserHeadImg(wxAvatar);
                                }
                            }else{
                                headerImage.setImageURI("http://cdn.example/"+avatar);
                                SharedData.getInstance().setUserHeadImg(avatar);
                            }
                            if(CommonUtils.toInt(userInfo.get("is_lock_admin"),0)==1){      //门锁管理员
                                lockView.setVisibility(View.VISIBLE);
                            }else{
                                lockView.setVisibility(View.GONE);
                            }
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
        }else if( "User.UpdateUserAvatar".equals(args[0])) {
            if(response!=null && response.getResponse()!=null){
                if(HttpURLConnection.HTTP_OK == response.getRet()){

                    // The data field is a boolean success flag.
                    boolean isOk = (Boolean) response.getResponse().get("data");
                    if(isOk){
                        showToast("信息更新成功");
                        // Only non-empty arguments update the cache, so an avatar upload leaves
                        // the nickname untouched and a nickname edit leaves the avatar untouched.
                        if(!CommonUtils.isEmpty(args[1])){
                            SharedData.getInstance().setUserHeadImg(args[1]);
                        }
                        if(!CommonUtils.isEmpty(args[2])){
                            SharedData.getInstance().setNickName(args[2]);
                            nickText.setText(args[2]);
                        }

                    }else{
                        showToast(response.getMsg());
                    }
                }else{
                    showToast(response.getMsg());
                }
            }
        }else if( "Common.GetVersion".equals(args[0])){      //Common.GetVersion
            if(response!=null && response.getResponse()!=null){
                if(HttpURLConnection.HTTP_OK == response.getRet()){
                    if(response.getCode() == 0){
                        if(response.getData()!=null){
                            Map<String,Object> dataMap =  response.getInfoMap();
                            if (dataMap != null) {
                                int currentVersion = LeaseUtil.getAppVersionCode();
                                // A missing version_code becomes 0, so no update is offered.
                                // Example: server 12 and installed 11 opens the dialog, while 11
                                // and 11 shows "already latest".
                                int serviceVersion = CommonUtils.toInt(dataMap.get("version_code"), 0);
                                // allow_skip must be exactly the string "true"; a missing value
                                // becomes "null", which makes allowSkip false.
                                boolean allowSkip = "true".equals("" + dataMap.get("allow_skip"));
                                final String url = "" + dataMap.get("url");
                                final String name = "" + dataMap.get("version");
                                String desc = "" + dataMap.get("descp");
                                if(serviceVersion>currentVersion){
                                    showUpdateDialog(url,name, desc,allowSkip);
                                }else{
                                    showToast("已经是最新版本");
                                }
                            }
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
