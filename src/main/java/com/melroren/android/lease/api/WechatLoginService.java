/*
 * Turns a WeChat sign-in code into the user's profile through two HTTPS GETs. The first exchanges
 * the code for access_token and openid, and the second sends those two to fetch the user info.
 * Every failure on the way comes back as null: a missing field, a bad reply or any exception.
 * getJson opens one connection per request and always closes it.
 */
package com.melroren.android.lease.api;

import com.melroren.android.lease.util.http.ApiResponse;
import com.melroren.android.lease.util.log.AppLog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * WeChat's OAuth: the code of a sign-in becomes an access token and openid, and those the user's
 * profile. Call it off the UI thread.
 */
public class WechatLoginService {

    private static final String APP_ID = "YOUR_WECHAT_APP_ID";
    private static final String APP_SECRET = "YOUR_WECHAT_APP_SECRET";

    private static WechatLoginService instance;

    private WechatLoginService() {
    }

    public static synchronized WechatLoginService getInstance() {
        if (instance == null) {
            instance = new WechatLoginService();
        }
        return instance;
    }

    /**
     * The user info map (openid, nickname, headimgurl, ...), or null when either step fails.
     */
    public Map<String, Object> getUserInfoByCode(String code) {
        try {
            // The system property lease.wechat can redirect both calls; its value must end with
            // "/" because the paths are appended directly.
            String base = System.getProperty("lease.wechat", "https://api.weixin.qq.com/");
            // The code is URL-encoded; a null code makes URLEncoder throw, which the catch below
            // turns into null.
            Map<String, Object> token = getJson(base + "sns/oauth2/access_token?appid=" + APP_ID
                    + "&secret=" + APP_SECRET
                    + "&code=" + URLEncoder.encode(code, "UTF-8")
                    + "&grant_type=authorization_code");
            // Without both access_token and openid the second request is never sent.
            if (token == null || token.get("access_token") == null || token.get("openid") == null) {
                return null;
            }
            Map<String, Object> userInfo = getJson(base + "sns/userinfo?access_token="
                    + URLEncoder.encode(String.valueOf(token.get("access_token")), "UTF-8")
                    + "&openid=" + URLEncoder.encode(String.valueOf(token.get("openid")), "UTF-8"));
            // A reply with no openid counts as failure even when it parses, for example a JSON
            // error body.
            if (userInfo == null || userInfo.get("openid") == null) {
                return null;
            }
            return userInfo;
        } catch (Exception e) {
            AppLog.log("WechatLoginService", "sign-in failed: " + e);
            return null;
        }
    }

    private Map<String, Object> getJson(String url) throws Exception {
        // Allows up to 15 s to connect and 30 s for each read; the finally block disconnects even
        // when reading throws.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            return ApiResponse.readJson(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
    }
}
