/*
 * Sends one POST and keeps the parsed reply. execute() takes the request parameters, or the common
 * fields from RequestParams when none are set, serialises them with Gson, writes them as UTF-8
 * JSON and parses the whole reply into a Map. The accessors then walk ret, msg, data, code and
 * info. Each one returns -1 or null when its level is missing, so callers never have to check the
 * levels above it. execute() returns this, which allows chains such as execute().getInfoMap().
 */
package com.melroren.android.lease.util.http;

import com.google.gson.Gson;
import com.melroren.android.lease.util.CommonUtils;
import com.melroren.android.lease.util.log.AppLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * One server call and its reply. The request parameters are POSTed as a JSON object to
 * url; the reply reads like {"ret":200,"msg":"","data":{"code":0,"msg":"","info":...}}.
 */
public class ApiResponse {

    private String url;
    private Map<String, Object> params;
    private Map<String, Object> response;

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * The request parameters, sent as the POST body.
     */
    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    /**
     * Performs the call synchronously, so it must run off the UI thread. A request without
     * parameters of its own still sends the common ones of RequestParams. On any failure the
     * response stays null.
     */
    public ApiResponse execute() {
        // Cleared first so an object that is reused never keeps the previous reply after a failed
        // call.
        response = null;
        HttpURLConnection connection = null;
        try {
            Gson gson = new Gson();
            // A fresh map from RequestParams carries only the device info and the stored user id.
            Map<String, Object> bodyParams = params != null ? params : new RequestParams().getParams();
            byte[] body = gson.toJson(bodyParams).getBytes("UTF-8");

            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            // Waits 15 s to connect and 30 s for data; either timeout lands in the catch and
            // leaves the response null.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // Writing and closing the body completes the request before getInputStream() waits for
            // the reply.
            OutputStream output = connection.getOutputStream();
            output.write(body);
            output.close();

            // HttpURLConnection throws an IOException here for HTTP error statuses, so those
            // replies also end up as a null response.
            response = readJson(connection.getInputStream());
        } catch (Exception e) {
            AppLog.log("ApiResponse", url + " failed: " + e);
            response = null;
        } finally {
            if (connection != null) {
                // Runs on success and on failure, so the connection is released on both paths.
                connection.disconnect();
            }
        }
        return this;
    }

    /**
     * Reads a JSON object reply to its end (and closes it).
     */
    public static Map<String, Object> readJson(InputStream input) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = input.read(buffer)) != -1) {
            bytes.write(buffer, 0, count);
        }
        input.close();
        // Gson parses a Map target into nested maps and lists and reads every number as a Double:
        // "ret":200 becomes 200.0, which getRet() turns back into an int. An empty body parses to
        // null. A reply that is not a JSON object throws, which execute() catches.
        return new Gson().fromJson(bytes.toString("UTF-8"), Map.class);
    }

    /**
     * The whole reply, or null when the call failed.
     */
    public Map<String, Object> getResponse() {
        return response;
    }

    public int getRet() {
        // Returns -1 when there is no reply or ret is missing or cannot be converted.
        return response != null ? CommonUtils.toInt(response.get("ret"), -1) : -1;
    }

    public String getMsg() {
        Object msg = response != null ? response.get("msg") : null;
        return msg != null ? String.valueOf(msg) : null;
    }

    /**
     * The "data" object, or null when it is missing or not an object.
     */
    public Map<String, Object> getData() {
        Object data = response != null ? response.get("data") : null;
        // AccountTest's UpdateUserAvatar reply has ret 200 and a msg but no data object, so this
        // returns null and getCode() returns -1.
        return data instanceof Map ? (Map<String, Object>) data : null;
    }

    public int getCode() {
        Map<String, Object> data = getData();
        return data != null ? CommonUtils.toInt(data.get("code"), -1) : -1;
    }

    public String getDataMsg() {
        Map<String, Object> data = getData();
        Object msg = data != null ? data.get("msg") : null;
        return msg != null ? String.valueOf(msg) : null;
    }

    /**
     * data.info when it is an object, else null.
     */
    public Map<String, Object> getInfoMap() {
        Map<String, Object> data = getData();
        Object info = data != null ? data.get("info") : null;
        return info instanceof Map ? (Map<String, Object>) info : null;
    }

    /**
     * data.info when it is an array, else null.
     */
    public List<Map<String, Object>> getInfoList() {
        Map<String, Object> data = getData();
        Object info = data != null ? data.get("info") : null;
        // Only the outer type is checked. The elements are maps when the array holds objects;
        // GrantTest reads its "id" as 2001.0.
        return info instanceof List ? (List<Map<String, Object>>) info : null;
    }
}
