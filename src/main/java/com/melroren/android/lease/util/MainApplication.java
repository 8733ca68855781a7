/*
 * Application subclass that sets up process-wide services and tracks open activities. onCreate
 * stores the application context and installs the crash handler and image pipeline on the main
 * thread. It then starts the chat API, the upload manager and the Bluetooth lock API on a
 * background thread, so wxApi, uploadManager and ttLockApi can still be null just after start-up.
 * Lock events arrive through one callback object: found devices are rebroadcast as intents, a
 * connection runs the action named by the static bleSession, and add-admin and reset results go to
 * the registered lockCallback. registerActivity and unregisterActivity keep the activity list, and
 * removing the last entry ends the process; the class also downloads update packages, checks their
 * signature against the app's own, and hands them to the system installer.
 */
package com.melroren.android.lease.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.qiniu.android.common.FixedZone;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UploadManager;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.ttlock.bl.sdk.api.TTLockAPI;
import com.ttlock.bl.sdk.callback.TTLockCallback;
import com.ttlock.bl.sdk.entity.Error;
import com.ttlock.bl.sdk.scanner.ExtendedBluetoothDevice;
import com.melroren.android.lease.activity.LoginActivity;
import com.melroren.android.lease.activity.ttlock.LockConnectCallback;
import com.melroren.android.lease.activity.ttlock.model.ItemWrapper;
import com.melroren.android.lease.activity.ttlock.model.LockCommand;
import com.melroren.android.lease.activity.ttlock.model.LockKey;
import com.melroren.android.lease.util.log.AppLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.TimeZone;

public class MainApplication extends Application {
    /**
     * Set in onCreate; static helpers that read it must run after application start-up.
     */
    private static Context appContext;
    /**
     * Created in the constructor; holds registered activities in registration order, duplicates
     * included.
     */
    private static ArrayList<Activity> activities;
    /**
     * Assigned on the start-up thread; null until initUploadManager has run.
     */
    public UploadManager uploadManager;
    /**
     * Assigned on the start-up thread; null until initWeChat has run.
     */
    public IWXAPI wxApi;

    /**
     * Set in the constructor, so it is available even before onCreate.
     */
    private static MainApplication instance;

    public static Map<String, Object> weChatUser;
    /**
     * Shared lock-session state whose command decides what onDeviceConnected does; it starts as
     * UNLOCK, which triggers nothing there.
     */
    public static ItemWrapper bleSession = ItemWrapper.create(LockCommand.UNLOCK, null);
    /**
     * Created once by initTTLock and kept for the life of the process.
     */
    public static TTLockAPI ttLockApi;
    /**
     * Receives add-admin and reset results; while null, those results are dropped.
     */
    public LockConnectCallback lockCallback;

    public static MainApplication getInstance() {
        return instance;
    }

    public MainApplication() {
        // Published before onCreate, so getInstance works early while getAppContext still returns
        // null.
        instance = this;
        activities = new ArrayList<Activity>();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored before the crash handler and the other services start, because they and the
        // LeaseUtil helpers read it.
        appContext = this.getApplicationContext();
        {
            // set UncaughtExceptionHandler
            CrashHandler crashHandler = CrashHandler.getInstance();
            // register UncaughtExceptionHandler
            crashHandler.init(getApplicationContext());
            AppLog.log("MainApplication", "-- init CrashHandler  --");
        }
        // The image pipeline must be ready before any drawee view inflates, so it starts here
        // rather than on the background thread.
        Fresco.initialize(this);

        // The remaining SDKs start on a plain thread so onCreate does not block on them. Nothing
        // waits for this thread.
        new Thread() {
            @Override
            public void run() {
                super.run();
                com.a.a.d.a(Log.VERBOSE);

                initWeChat();
                initUploadManager();
                initTTLock();
            }
        }.start();
    }

    public void setLockCallback(LockConnectCallback lockCallback) {
        this.lockCallback = lockCallback;
    }

    public static Context getAppContext() {
        return appContext;
    }


    @Override
    public void onLowMemory() {
        //call GC

        AppLog.log("MainApplication", "Low Memory");
        // Only requests a collection; the VM may ignore it.
        System.gc();

        super.onLowMemory();
    }

    @Override
    public void onTerminate() {
        AppLog.log("MainApplication", "Terminated");

        super.onTerminate();

        // exitApp finishes every tracked activity and then kills the process.
        exitApp();
    }

    private void initUploadManager() {
        // Files above 512 KiB are uploaded in 256 KiB pieces, e.g. a 1 MiB file goes up as four
        // pieces; smaller files go up in one request.
        Configuration config = new Configuration.Builder()
                .chunkSize(256 * 1024)        // 分片上传时，每片的大小
                .putThreshhold(512 * 1024)    // 启用分片上传阀值
                .connectTimeout(60)            // 链接超时
                .responseTimeout(60)           // 服务器响应超时
                .zone(System.getProperty("lease.upload") == null ? null : new FixedZone(new String[]{System.getProperty("lease.upload")}))   // lease.upload fixes the upload host; null keeps the SDK's own zone
                .build();
        uploadManager = new UploadManager(config);
    }

    public void initTTLock() {
        // Only the first call creates the API; later calls keep the existing instance.
        if (ttLockApi == null) {
            AppLog.log("create TTLockAPI", "ttlock");
            ttLockApi = new TTLockAPI(appContext, ttLockCallback);
        }
    }

    /**
     * Only discovery, connection, add-admin and reset events are acted on; every other event is
     * ignored.
     */
    private TTLockCallback ttLockCallback = new TTLockCallback() {
        @Override
        public void onFoundDevice(ExtendedBluetoothDevice device) {

            // Each scan hit is rebroadcast app-wide, with the device as a Parcelable extra under
            // key DEVICE.
            sendParcelableBroadcast("com.example.ttlock.ACTION_BLE_DEVICE", "DEVICE", device);
        }

        @Override
        public void onDeviceConnected(ExtendedBluetoothDevice bluetoothDevice) {
            AppLog.log("TTLock", "bleSession.getCommand():" + bleSession.getCommand());
            // ADD_ADMIN and RESET_LOCK start an operation on connect. Any other value does nothing.
            switch (bleSession.getCommand()) {
                case ADD_ADMIN:
                    ttLockApi.addAdministrator(bluetoothDevice);
                    break;
                case RESET_LOCK:
                    ttLockApi.resetLock(bluetoothDevice);
                    break;
            }
        }

        @Override
        public void onDeviceDisconnected(ExtendedBluetoothDevice bluetoothDevice) {

        }

        @Override
        public void onGetLockVersion(ExtendedBluetoothDevice bluetoothDevice, int protocolType, int protocolVersion, int scene, int groupId, int orgId, Error error) {

        }

        @Override
        public void onAddAdministrator(ExtendedBluetoothDevice bluetoothDevice, String lockVersion, String adminPs, String unlockKey, String adminKeyboardPwd, String deletePassword, String pwdInfo, long timestamp, String aesKeyStr, int time, String specialValue, String modelNum, String hardwareRevision, Error error) {
            AppLog.log("TTLock", "添加管理员:" + error + ",lockVersion--->" + lockVersion + "电量------>" + bluetoothDevice.getBatteryCapacity());
            // Only SUCCESS builds a key; any other error reports null and false.
            if (error == Error.SUCCESS) {
                LockKey lockKey = new LockKey();
                lockKey.setIsAdmin(true);
                lockKey.setLockVersion(lockVersion);
                lockKey.setLockName(bluetoothDevice.getName());
                lockKey.setLockMac(bluetoothDevice.getAddress());
                lockKey.setAdminPs(adminPs);
                lockKey.setUnlockKey(unlockKey);
                lockKey.setAdminKeyboardPwd(adminKeyboardPwd);
                lockKey.setDeletePwd(deletePassword);
                lockKey.setPwdInfo(pwdInfo);
                lockKey.setTimestamp(timestamp);
                lockKey.setAesKeystr(aesKeyStr);
                // The fields are stored in these slots: the SDK's time value as specialValue, its
                // specialValue string as extraInfo, the model number as extraData and the hardware
                // revision as remark. Code that reads a LockKey must use the same slots.
                lockKey.setSpecialValue(time);
                // Stores the device's current UTC offset in milliseconds, e.g. 28800000 at UTC+8,
                // including any daylight saving in effect now.
                lockKey.setLockType(TimeZone.getDefault().getOffset(System.currentTimeMillis()));
                lockKey.setExtraInfo(specialValue);
                lockKey.setExtraData(modelNum);
                lockKey.setRemark(hardwareRevision);
                AppLog.log("ttlock", lockKey.toString());
                if (lockCallback != null) {
                    lockCallback.onLockResult(lockKey, true);
                }
            } else {
                AppLog.log("TTLock", "添加管理员失败");
                if (lockCallback != null) {
                    lockCallback.onLockResult( null, false);
                }
            }
        }

        @Override
        public void onResetEKey(ExtendedBluetoothDevice bluetoothDevice, int batteryCapacity, Error error) {

        }

        @Override
        public void onSetLockName(ExtendedBluetoothDevice bluetoothDevice, String lockName, Error error) {

        }

        @Override
        public void onSetAdminKeyboardPassword(ExtendedBluetoothDevice bluetoothDevice, String password, Error error) {

        }

        @Override
        public void onSetDeletePassword(ExtendedBluetoothDevice bluetoothDevice, String password, Error error) {

        }

        @Override
        public void onUnlock(ExtendedBluetoothDevice bluetoothDevice, int uid, int battery, long value, Error error) {

        }

        @Override
        public void onLock(ExtendedBluetoothDevice bluetoothDevice, int battery, Error error) {

        }

        @Override
        public void onSetLockTime(ExtendedBluetoothDevice bluetoothDevice, Error error) {

        }

        @Override
        public void onGetLockTime(ExtendedBluetoothDevice bluetoothDevice, long timestamp, Error error) {

        }

        @Override
        public void onResetKeyboardPassword(ExtendedBluetoothDevice bluetoothDevice, String password, long timestamp, Error error) {

        }

        @Override
        public void onSetMaxNumberOfKeyboardPassword(ExtendedBluetoothDevice bluetoothDevice, int maxNum, Error error) {

        }

        @Override
        public void onResetKeyboardPasswordProgress(ExtendedBluetoothDevice bluetoothDevice, int total, Error error) {

        }

        @Override
        public void onResetLock(ExtendedBluetoothDevice bluetoothDevice, Error error) {
            // Both outcomes go through onError, with a success or failure message as the text.
            if (error == Error.SUCCESS) {
                if (lockCallback != null) {
                    lockCallback.onError("重置成功");
                }
            } else {
                if (lockCallback != null) {
                    lockCallback.onError("重置失败");
                }
            }
        }

        @Override
        public void onAddKeyboardPassword(ExtendedBluetoothDevice bluetoothDevice, int pwdType, String password, long startTime, long endTime, Error error) {

        }

        @Override
        public void onDeleteOneKeyboardPassword(ExtendedBluetoothDevice bluetoothDevice, int uid, String password, Error error) {

        }

        @Override
        public void onDeleteAllKeyboardPassword(ExtendedBluetoothDevice bluetoothDevice, Error error) {

        }

        @Override
        public void onGetOperateLog(ExtendedBluetoothDevice bluetoothDevice, String record, Error error) {

        }

        @Override
        public void onSearchDeviceFeature(ExtendedBluetoothDevice bluetoothDevice, int feature, int scene, Error error) {

        }

        @Override
        public void onAddICCard(ExtendedBluetoothDevice bluetoothDevice, int addResult, long qrInfo, Error error) {

        }

        @Override
        public void onModifyICCardPeriod(ExtendedBluetoothDevice bluetoothDevice, int addResult, long qrInfo, long cardId, long endTime, Error error) {

        }

        @Override
        public void onDeleteICCard(ExtendedBluetoothDevice bluetoothDevice, int addResult, long qrInfo, Error error) {

        }

        @Override
        public void onClearICCard(ExtendedBluetoothDevice bluetoothDevice, int cardType, Error error) {

        }

        @Override
        public void onSetWristbandKeyToLock(ExtendedBluetoothDevice bluetoothDevice, int batteryCapacity, Error error) {

        }

        @Override
        public void onSetWristbandKeyToDev(Error error) {

        }

        @Override
        public void onSetWristbandKeyRssi(Error error) {

        }

        @Override
        public void onAddFingerPrint(ExtendedBluetoothDevice bluetoothDevice, int addResult, long qrInfo, Error error) {

        }

        @Override
        public void onFingerPrintCollection(ExtendedBluetoothDevice bluetoothDevice, int frIdentifier, Error error) {

        }

        @Override
        public void onModifyFingerPrintPeriod(ExtendedBluetoothDevice bluetoothDevice, int addResult, long qrInfo, long cardId, long endTime, Error error) {

        }

        @Override
        public void onDeleteFingerPrint(ExtendedBluetoothDevice bluetoothDevice, int addResult, long qrInfo, Error error) {

        }

        @Override
        public void onClearFingerPrint(ExtendedBluetoothDevice bluetoothDevice, int cardType, Error error) {

        }

        @Override
        public void onSearchAutoLockTime(ExtendedBluetoothDevice bluetoothDevice, int autoLockTimeIs, int autoLockTimeMin, int autoLockTimeMax, int autoUnlock, Error error) {

        }

        @Override
        public void onModifyAutoLockTime(ExtendedBluetoothDevice bluetoothDevice, int state, int time, Error error) {

        }

        @Override
        public void onReadDeviceInfo(ExtendedBluetoothDevice bluetoothDevice, String modelNum, String hardwareRevision, String firmwareRevision, String manufactureDate, String manufacturer) {

        }

        @Override
        public void onEnterDFUMode(ExtendedBluetoothDevice bluetoothDevice, Error error) {

        }

        @Override
        public void onSearchBicycleStatus(ExtendedBluetoothDevice bluetoothDevice, int battery, int status, Error error) {

        }

    };


    /**
     * The key is cast to String, so a non-String key throws ClassCastException; a null key sends
     * the intent with no extras.
     */
    private <K, V extends Parcelable> void sendParcelableBroadcast(
            String action, K extraKey, V extraValue) {
        Intent intent = new Intent(action);
        if (extraKey != null) {
            Bundle bundle = new Bundle();
            bundle.putParcelable((String) extraKey, extraValue);
            intent.putExtras(bundle);
        }
        sendBroadcast(intent);
    }

    public void exitApp() {
        // Null entries are skipped; after finishing them all, the process is killed, so nothing
        // after this call runs.
        for (Activity activity : activities) {
            if (activity != null) {
                activity.finish();
            }
        }
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    public void registerActivity(Activity activity) {
        // The size is checked before adding, so onAppEntered runs for the first activity only;
        // registering the same activity twice adds it twice.
        if (activities.size() == 0) {
            AppLog.log("MainApplication", "First app entry component");

            onAppEntered();
        }

        activities.add(activity);
    }

    /**
     * Does nothing here; it is the hook for the first registration.
     */
    public void onAppEntered() {

    }

    /**
     * 反注册指定Activity
     */
    public void unregisterActivity(Context context) {
        // remove drops one matching entry; when the list becomes empty, the whole process ends.
        activities.remove(context);
        if (activities.size() == 0) {
            AppLog.log("MainApplication", "Last app entry component, exit");
            exitApp();
        }
    }

    public void logout() {
        // Walks from newest to oldest; finishing does not change the list here.
        for (int i = activities.size() - 1; i >= 0; i--) {
            activities.get(i).finish();
        }

        // Clears the shared store before the login screen starts.
        SharedData.getInstance().clearAll();

        // login required
        Intent loginIntent = new Intent(this, LoginActivity.class);
        loginIntent.putExtra("action", "logout");
        // NEW_TASK is needed because this starts from the application context, not from an
        // activity.
        loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(loginIntent);
    }

    private void initWeChat() {
        // The same app id is used to create the API and to register it; true turns on the SDK's
        // signature check.
        wxApi = WXAPIFactory.createWXAPI(appContext, "YOUR_WECHAT_APP_ID", true);
        wxApi.registerApp("YOUR_WECHAT_APP_ID");

        AppLog.log("**************", "微信注册完成");
    }

    /**
     * Every method is called on the download's background thread, not on the main thread.
     */
    public interface DownloadCallback {

        /**
         * [下载完成]
         *
         */
        void onFinish();

        /**
         * [下载进度更新事件接口]
         *
         */
        void onProgress(long max, long current);

        /**
         * [出错事件接口]
         *
         */
        void onError();
    }

    public void downloadApk(final String url, final String newVersionName, final DownloadCallback downloadCallback) {
        // Untyped AsyncTask with no parameters; all work happens in doInBackground.
        AsyncTask task = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                try {
                    URL urlObj = new URL(url);
                    // This connection supplies only the length; the bytes are read from a second
                    // stream opened by openStream.
                    URLConnection connection = urlObj.openConnection();
                    connection.connect();
                    // this will be useful so that you can show a typical 0-100% progress bar
                    long fileLength = connection.getContentLength();
                    // download the file
                    InputStream input = new BufferedInputStream(urlObj.openStream());
                    // Saved as lease_<version>.apk in the apk folder, e.g. version 2.1 gives
                    // lease_2.1.apk; an existing file of that name is overwritten.
                    String filePath = LeaseUtil.getApkDir().getPath() + String.format("/lease_%s.apk", newVersionName);
                    OutputStream output = new FileOutputStream(filePath);
                    byte data[] = new byte[1024];
                    long total = 0;
                    int count;
                    // Reads up to 1 KiB at a time and reports the running total after each read,
                    // e.g. 1024, 2048, 3000 for a 3000-byte file when each read fills the buffer.
                    while ((count = input.read(data)) != -1) {
                        total += count;
                        // writing data to file
                        output.write(data, 0, count);
                        // publishing the progress....
                        if (downloadCallback != null) {
                            downloadCallback.onProgress(fileLength, total);
                        }
                    }
                    // flushing output
                    output.flush();
                    // closing streams
                    output.close();
                    input.close();

                    // The package is checked only after it is fully written; a mismatch deletes it
                    // and reports onError instead of onFinish.
                    if (!hasOwnSignature(filePath)) {
                        new File(filePath).delete();
                        if (downloadCallback != null) {
                            downloadCallback.onError();
                        }
                        return null;
                    }

                    // onFinish is called before the installer is launched.
                    if (downloadCallback != null) {
                        downloadCallback.onFinish();
                    }

                    installApkFromPath(filePath);
                } catch (Exception e) {
                    // Any exception, such as a bad URL or a write failure, ends in onError.
                    if (downloadCallback != null) {
                        downloadCallback.onError();
                    }
                }
                return null;
            }
        };
        task.execute();
    }

    /**
     * Passes only when the archive's package name equals this app's and both non-empty signature
     * arrays match element by element, in order. Any lookup failure counts as a mismatch.
     */
    private boolean hasOwnSignature(String path) {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES);
            if (archive == null || !getPackageName().equals(archive.packageName)) {
                return false;
            }
            PackageInfo own = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            return own.signatures != null && archive.signatures != null
                    && own.signatures.length > 0
                    && Arrays.equals(own.signatures, archive.signatures);
        } catch (Exception e) {
            return false;
        }
    }

    private void installApkFromPath(String path) {
        // Below M a VIEW intent is built from the path as a file URI. From M on the file must
        // exist, and installApk derives the type from the file extension.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setType("application/vnd.android.package-archive");
            Uri data = Uri.fromFile(new File(path));
            intent.setData(data);
            // setDataAndType replaces the data and type set on the lines above.
            intent.setDataAndType(data, "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {
            File file = new File(path);
            // A missing file is skipped without any message.
            if (file.exists()) {
                installApk(file);
            }
        }
    }

    public void installApk(File file) {
        Intent intent = new Intent();
        //执行动作
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        intent.setAction(Intent.ACTION_VIEW);
        //执行的数据类型
        String type = getMimeType(file);
        // getMimeType returns null for an unknown extension, which leaves the intent without a
        // type.
        intent.setDataAndType(Uri.fromFile(file),type);
        try {
            // When no app handles the intent, a toast is shown instead of crashing.
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(appContext, "没有找到打开此类文件的程序", Toast.LENGTH_SHORT).show();
        }
    }

    public String getMimeType(File file) {
        String name = file.getName();
        // Takes the text after the last dot, in lower case, e.g. lease_2.1.apk gives apk. With no
        // dot, lastIndexOf gives -1 and the whole name is used.
        String extension=name.substring(name.lastIndexOf(".")+1,name.length()).toLowerCase();
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }
}
