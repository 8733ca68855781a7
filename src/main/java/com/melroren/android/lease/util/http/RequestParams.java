/*
 * Builds a new mutable map on each call with the device info and the user id read from SharedData
 * at that moment, so a sign-in or sign-out shows up in the very next request.
 */
package com.melroren.android.lease.util.http;

import com.melroren.android.lease.util.LeaseUtil;
import com.melroren.android.lease.util.SharedData;

import java.util.HashMap;
import java.util.Map;

/**
 * The fields every request carries: the device info and the signed-in user's id (0 when nobody
 * is signed in).
 */
public class RequestParams {

    public Map<String, Object> getParams() {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("device", LeaseUtil.getDeviceInfo());
        params.put("userId", SharedData.getInstance().getUserId());
        return params;
    }
}
