/*
 * Static helpers for dates, storage folders, device info and the app's own version. Dates are
 * parsed as full date-time strings and printed back as day-only strings. The folder helpers start
 * from an app root on mounted external storage, or under the cache directory otherwise. They fall
 * back to the bare cache directory when a subfolder cannot be made. Device info is built once and
 * kept in a static field, and several helpers need MainApplication to have its context set.
 */
package com.melroren.android.lease.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.melroren.android.lease.util.log.AppLog;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LeaseUtil {

    /**
     * Null until the first getDeviceInfo call builds it; later calls return the same string.
     */
    private static String cachedDeviceInfo;

    /**
     * [日期格式化为yyyy-MM-dd格式]
     *
     * @param timestamp 时间戳
     */
    public static String formatDate(long timestamp) {
        // A new formatter per call, since SimpleDateFormat instances are not thread-safe; it uses
        // the default time zone.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        Date date = new Date(timestamp);
        return formatter.format(date);
    }

    /**
     * [检查日期格式并统一成yyyy-MM-dd格式]
     */
    public static String normalizeDate(String dateStr) {
        // Input must include the time part of the full pattern. A date-only string fails to parse,
        // becomes 0, and so prints the epoch day in the local time zone.
        return formatDate(parseDateTime(dateStr));
    }

    public static long parseDateTime(String creationTime) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long timeStamp;
        try {
            timeStamp = sdf.parse(creationTime).getTime();
        } catch (ParseException e) {
            // Unparseable input returns 0 instead of throwing.
            timeStamp = 0;
        }

        return timeStamp;
    }

    /**
     * [获得app根目录]
     */
    public static String getLeaseDir() {
        String path;

        // External storage is used only when mounted; otherwise the root sits under the app cache
        // directory.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            path = Environment.getExternalStorageDirectory().toString() + "/lease/";
        } else {
            path = MainApplication.getAppContext().getCacheDir().toString() + "/lease/";
        }

        File dir = new File(path);
        if (!dir.exists()) {
            // The path is returned whether or not mkdir succeeds; the subfolder helpers below
            // check their own folders.
            dir.mkdir();
        }

        return path;
    }

    /**
     * [获得图片目录]
     */
    public static File getImageDir() {
        // The root already ends in "/", so the joined path has a doubled slash, which File
        // normalizes.
        File dir = new File(getLeaseDir() + "/img/");

        if (dir == null ||
                (!dir.exists() && !dir.mkdirs())) {
            // When the folder is missing and mkdirs fails, the bare cache directory is returned,
            // so callers always get a File.
            dir = MainApplication.getAppContext().getCacheDir();
        }

        return dir;
    }

    /**
     * [获得apk目录]
     */
    public static File getApkDir() {
        File dir = new File(getLeaseDir() + "/apk/");

        if (dir == null ||
                (!dir.exists() && !dir.mkdirs())) {
            // Same fallback as getImageDir.
            dir = MainApplication.getAppContext().getCacheDir();
        }

        return dir;
    }

    /**
     * [获得崩溃日志目录]
     */
    public static File getCrashLogDir() {
        // The leading dot hides the folder from listings that skip dot files.
        File dir = new File(getLeaseDir() + "/.crashlog/");

        if (dir == null ||
                (!dir.exists() && !dir.mkdirs())) {
            dir = MainApplication.getAppContext().getCacheDir();
        }

        return dir;
    }

    /**
     * [获取设备信息]
     */
    public static String getDeviceInfo() {

        if (cachedDeviceInfo == null) {
            String version = "";

            // Relies on MainApplication.getInstance(), which is set in that class's constructor.
            TelephonyManager telephonyManager = (TelephonyManager) MainApplication.getInstance()
                    .getSystemService(Context.TELEPHONY_SERVICE);
            try {
                // Prefixing "" turns a null result into the text "null"; a thrown exception leaves
                // version empty.
                version = "" + telephonyManager.getDeviceSoftwareVersion();
            } catch (Exception e) {
                AppLog.log("ERROR", "Can not get device id");
            }

            String model = Build.MODEL;

            StringBuilder deviceInfo = new StringBuilder();
            // Query-string form, e.g. appName=lease-android&idfv=&sv=<version>&dt=<model>, with
            // idfv always empty and no URL encoding of the values.
            deviceInfo.append("appName=").append("lease-android");
            deviceInfo.append("&idfv=").append("");
            deviceInfo.append("&sv=").append(version);
            deviceInfo.append("&dt=").append(model);

            cachedDeviceInfo = deviceInfo.toString();
        }

        return cachedDeviceInfo;
    }

    public static String getAppVersionName() {
        String versionName = "";
        try {
            // Any lookup failure leaves the name empty.
            versionName = MainApplication.getAppContext().getPackageManager()
                    .getPackageInfo(MainApplication.getAppContext().getPackageName(), 0).versionName;
        } catch (Exception e) {
        }

        return versionName;
    }

    public static int getAppVersionCode() {
        int versionCode = 0;
        try {
            // Any lookup failure leaves the code at 0.
            versionCode = MainApplication.getAppContext().getPackageManager()
                    .getPackageInfo(MainApplication.getAppContext().getPackageName(), 0).versionCode;
        } catch (Exception e) {
        }

        return versionCode;
    }
}
