/*
 * Keeps the signed-in user's fields and a few local settings in one private preferences file,
 * reached through a single lazily created instance. Each getter reads its key with a fixed
 * fallback: 0 for numbers and "" for strings. Each setter commits with apply(). The constructor
 * asks MainApplication for the application context, so getInstance() only works once that context
 * is available. clearAll() wipes every key at once, after which all getters return their fallbacks
 * again.
 */
package com.melroren.android.lease.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The signed-in user's data and local settings, kept in SharedPreferences.
 */
public class SharedData {
    /**
     * The file every key below lives in; renaming it leaves earlier stored values unreachable.
     */
    private static final String PREFS_NAME = "lease_shared_data";

    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_USER_NAME = "user_name";
    private static final String KEY_NICK_NAME = "nick_name";
    private static final String KEY_NAME = "name";
    private static final String KEY_MOBILE = "mobile";
    private static final String KEY_NAME_STATE = "name_state";
    private static final String KEY_GESTURE_PSW = "gesture_psw";
    private static final String KEY_DEFAULT_OPEN_DOOR = "default_open_door";
    private static final String KEY_USER_HEAD_IMG = "user_head_img";

    /**
     * Created on the first getInstance() call and shared from then on.
     */
    private static SharedData instance;

    private SharedPreferences preferences;

    private SharedData() {
        preferences = MainApplication.getAppContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so two threads calling at the same time cannot each build an instance over
     * their own preferences handle.
     */
    public static synchronized SharedData getInstance() {
        if (instance == null) {
            instance = new SharedData();
        }
        return instance;
    }

    /**
     * 0 when nobody is signed in.
     */
    public long getUserId() {
        // RequestParams sends this value as userId on every request, so it must be set before any
        // call that needs a signed-in user.
        return preferences.getLong(KEY_USER_ID, 0);
    }

    public void setUserId(long userId) {
        // apply() updates the in-memory copy at once and writes to disk in the background, so a
        // getUserId() right after already sees the new id.
        preferences.edit().putLong(KEY_USER_ID, userId).apply();
    }

    public void setUserName(String userName) {
        preferences.edit().putString(KEY_USER_NAME, userName).apply();
    }

    public String getNickName() {
        return preferences.getString(KEY_NICK_NAME, "");
    }

    public void setNickName(String nickName) {
        preferences.edit().putString(KEY_NICK_NAME, nickName).apply();
    }

    public String getName() {
        return preferences.getString(KEY_NAME, "");
    }

    public void setName(String name) {
        preferences.edit().putString(KEY_NAME, name).apply();
    }

    public String getMobile() {
        return preferences.getString(KEY_MOBILE, "");
    }

    public void setMobile(String mobile) {
        preferences.edit().putString(KEY_MOBILE, mobile).apply();
    }

    /**
     * 10 means the real name is certified.
     */
    public int getNameState() {
        // The fallback 0 is not 10, so after clearAll() the user reads as uncertified.
        return preferences.getInt(KEY_NAME_STATE, 0);
    }

    public void setNameState(int nameState) {
        preferences.edit().putInt(KEY_NAME_STATE, nameState).apply();
    }

    public String getGesturePsw() {
        // Holds the drawn node codes as a string; GestureTest expects "2589" after nodes 2, 5, 8
        // and 9 are drawn and confirmed. It is empty until a gesture is set.
        return preferences.getString(KEY_GESTURE_PSW, "");
    }

    public void setGesturePsw(String gesturePsw) {
        preferences.edit().putString(KEY_GESTURE_PSW, gesturePsw).apply();
    }

    /**
     * The JSON of the house last chosen on the door-opening screen.
     */
    public String getDefaultOpenDoor() {
        return preferences.getString(KEY_DEFAULT_OPEN_DOOR, "");
    }

    public void setDefaultOpenDoor(String defaultOpenDoor) {
        preferences.edit().putString(KEY_DEFAULT_OPEN_DOOR, defaultOpenDoor).apply();
    }

    public String getUserHeadImg() {
        return preferences.getString(KEY_USER_HEAD_IMG, "");
    }

    public void setUserHeadImg(String userHeadImg) {
        preferences.edit().putString(KEY_USER_HEAD_IMG, userHeadImg).apply();
    }

    public void clearAll() {
        // Removes every key, including the gesture and the default door, not just the user fields.
        preferences.edit().clear().apply();
    }
}
