package com.melroren.android.lease.util.http.service;

import com.melroren.android.lease.util.http.ApiResponse;
import com.melroren.android.lease.util.http.RequestParams;

import java.util.Map;

public class ServiceRequest extends ApiResponse {

    /**
     * the request params passed from activity 页面传来的特定参数
     */
    Map<String, Object> params;

    /**
     * The params map is created once per request; every put adds to it.
     */
    public ServiceRequest(String service){
        super();
        params = new RequestParams().getParams();
        setUrl(System.getProperty("lease.api", "https://api.rental.example/api/")+"?service="+service);
    }

    public void put(String key, Object value) {
        params.put(key, value);
        // Each put passes the whole accumulated map to setParams, not just the new key.
        setParams(params);
    }
}
