/*
 * Stateless helpers for parsing numbers, encoding images, deleting files, checking permissions and
 * phone numbers, and throttling clicks. isFastClick is the one stateful helper: one static
 * timestamp shared by every caller in the process.
 */
package com.melroren.android.lease.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.content.ContextCompat;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

public class CommonUtils {

    /**
     * Permissions the camera and picture screens need before they start.
     */
    private static final String[] PERMISSIONS = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Mainland mobile numbers: 11 digits starting with 13 to 19.
     */
    private static final Pattern PHONE_NUMBER = Pattern.compile("^1[3-9]\\d{9}$");

    private static final long FAST_CLICK_INTERVAL = 500;
    /**
     * One timestamp for the whole app, so a tap on one button can make a tap on another count as
     * fast.
     */
    private static long lastClickTime = 0;

    /**
     * True for null or "". The text "null" is not empty.
     */
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * Reads any JSON number (Gson gives Double) or numeric text; anything else gives defaultValue.
     */
    public static int toInt(Object value, int defaultValue) {
        // The cast drops the high bits of large values: 4294967297 becomes 1, and a Double 3.9
        // becomes 3 through longValue.
        return (int) toLong(value, defaultValue);
    }

    public static long toLong(Object value, long defaultValue) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String) {
            // Examples: " 12 " gives 12; "12.7" fails Long.parseLong and becomes 12 through the
            // double; "abc" gives defaultValue; "NaN" parses as a double and casts to 0.
            String str = ((String) value).trim();
            try {
                return Long.parseLong(str);
            } catch (NumberFormatException e) {
                try {
                    return (long) Double.parseDouble(str);
                } catch (NumberFormatException e2) {
                    return defaultValue;
                }
            }
        }
        return defaultValue;
    }

    public static String randomUuid() {
        return UUID.randomUUID().toString();
    }

    /**
     * Decodes the image file at filePath and encodes it again as Base64 (no line breaks). format
     * and quality default to JPEG and 100 when null. Returns null when the file is no image.
     */
    public static String bitmapToBase64(String filePath, Bitmap.CompressFormat format, Integer quality) {
        Bitmap bitmap = BitmapFactory.decodeFile(filePath);
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // With PNG the quality value has no effect, since the platform ignores it for lossless
        // formats.
        bitmap.compress(format != null ? format : Bitmap.CompressFormat.JPEG,
                quality != null ? quality : 100, output);
        // The bitmap is only needed for encoding, so its pixel memory is freed before building the
        // string.
        bitmap.recycle();
        return Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP);
    }

    public static boolean deleteFile(String filePath) {
        if (isEmpty(filePath)) {
            return false;
        }
        File file = new File(filePath);
        // False for a missing file or a failed delete; an empty path returns false without
        // touching the disk.
        return file.exists() && file.delete();
    }

    /**
     * The permissions of PERMISSIONS not yet granted; empty when all are granted.
     */
    public static List<String> getMissingPermissions(Context context) {
        List<String> missing = new ArrayList<String>();
        for (String permission : PERMISSIONS) {
            // The returned list keeps the order of PERMISSIONS and is ready to hand to a
            // permission request.
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return missing;
    }

    public static boolean isPhoneNumber(String phone) {
        // "13812345678" matches; "12812345678", a number with a "+86" prefix or one with spaces
        // does not.
        return phone != null && PHONE_NUMBER.matcher(phone).matches();
    }

    /**
     * True when called again within FAST_CLICK_INTERVAL ms of the last call that was not fast.
     */
    public static boolean isFastClick() {
        long now = System.currentTimeMillis();
        // Example: calls at 1000, 1300 and 1600 ms give false, true and false, because 1300 is not
        // stored and 1600 is 600 ms after 1000. The first call ever always returns false, since
        // lastClickTime starts at 0.
        if (now - lastClickTime < FAST_CLICK_INTERVAL) {
            return true;
        }
        lastClickTime = now;
        return false;
    }
}
