/*
 * Reports a lock connection's outcome: a key with a success flag, or an error message.
 */
package com.melroren.android.lease.activity.ttlock;

import com.melroren.android.lease.activity.ttlock.model.LockKey;

public interface LockConnectCallback {

    void onLockResult(LockKey lockKey, boolean suc);

    void onError(String msg);
}
