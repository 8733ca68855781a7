/*
 * Runs single server calls through ServiceRequest and reduces each reply to the one value the
 * caller needs, or null. Each method builds a request, executes it on the calling thread and
 * passes it through isSuccess before reading data. The lazily created singleton holds no state.
 */
package com.melroren.android.lease.api;

import com.melroren.android.lease.util.http.ApiResponse;
import com.melroren.android.lease.util.http.service.ServiceRequest;

import java.net.HttpURLConnection;
import java.util.Map;

/**
 * Synchronous look-ups shared by several screens. Call them off the UI thread.
 */
public class DataManager {

    private static DataManager instance;

    private DataManager() {
    }

    public static synchronized DataManager getInstance() {
        if (instance == null) {
            instance = new DataManager();
        }
        return instance;
    }

    /**
     * The upload token of Common.GetUploadToken (data.info), or null when the call fails.
     */
    public String getUpToken() {
        ServiceRequest request = new ServiceRequest("Common.GetUploadToken");
        request.execute();
        if (!isSuccess(request)) {
            return null;
        }
        // The info value becomes text through String.valueOf, so a numeric token still comes back
        // as a String.
        Object info = request.getData().get("info");
        return info != null ? String.valueOf(info) : null;
    }

    /**
     * The brand record (with its "logo") of House.GetHouseBrand, or null when the call fails.
     */
    public Map<String, Object> getHouseBrand(long id) {
        ServiceRequest request = new ServiceRequest("House.GetHouseBrand");
        request.put("id", id);
        request.execute();
        if (!isSuccess(request)) {
            return null;
        }
        // Only reached when isSuccess passed, so a failed call never reaches getInfoMap.
        return request.getInfoMap();
    }

    /**
     * A reply counts only when all four hold: a response exists, HTTP status 200, a code of 0 and
     * a non-null data map.
     */
    private boolean isSuccess(ApiResponse response) {
        return response.getResponse() != null && HttpURLConnection.HTTP_OK == response.getRet()
                && response.getCode() == 0 && response.getData() != null;
    }
}
