/*
 * Sends a lock's admin data, taken field by field from a LockKey, to the server in a single
 * blocking request, together with the current user's id and the lock record id. The caller gets
 * the reply's data map back and has to judge success from it. The singleton keeps no state between
 * calls.
 */
package com.melroren.android.lease.api;

import com.melroren.android.lease.activity.ttlock.model.LockKey;
import com.melroren.android.lease.util.SharedData;
import com.melroren.android.lease.util.http.service.ServiceRequest;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

/**
 * Registers a freshly bound lock with the server (Kejixia.InitLock). Call it off the UI thread.
 */
public class LockInitService {

    private static LockInitService instance;

    private LockInitService() {
    }

    public static synchronized LockInitService getInstance() {
        if (instance == null) {
            instance = new LockInitService();
        }
        return instance;
    }

    /**
     * Sends the lock's admin data with the id of the room's lock record. Returns the reply's data
     * map (its "code" is 0 on success), or an empty map when the call fails.
     */
    public Map<String, Object> initLock(LockKey lockKey, long lockId) {
        ServiceRequest request = new ServiceRequest("Kejixia.InitLock");
        // The key "id" carries the signed-in user's id from SharedData; the lock record id goes
        // under "lockId".
        request.put("id", SharedData.getInstance().getUserId());
        request.put("lockId", lockId);
        // Each LockKey field goes out under a key spelled like the field.
        request.put("isAdmin", lockKey.isAdmin());
        request.put("lockVersion", lockKey.getLockVersion());
        request.put("lockName", lockKey.getLockName());
        request.put("lockMac", lockKey.getLockMac());
        request.put("adminPs", lockKey.getAdminPs());
        request.put("unlockKey", lockKey.getUnlockKey());
        request.put("adminKeyboardPwd", lockKey.getAdminKeyboardPwd());
        request.put("deletePwd", lockKey.getDeletePwd());
        request.put("pwdInfo", lockKey.getPwdInfo());
        request.put("timestamp", lockKey.getTimestamp());
        request.put("aesKeystr", lockKey.getAesKeystr());
        request.put("specialValue", lockKey.getSpecialValue());
        request.put("lockType", lockKey.getLockType());
        request.put("extraInfo", lockKey.getExtraInfo());
        request.put("extraData", lockKey.getExtraData());
        request.put("remark", lockKey.getRemark());
        request.execute();

        Map<String, Object> data = null;
        // Only the response and HTTP 200 are checked here, not the reply code, so a reply with a
        // non-zero code still returns its data map and the caller must check "code".
        if (request.getResponse() != null && HttpURLConnection.HTTP_OK == request.getRet()) {
            data = request.getData();
        }
        // Never returns null; on failure the empty map makes get("code") return null, which
        // differs from 0.
        return data != null ? data : new HashMap<String, Object>();
    }
}
