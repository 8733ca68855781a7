// Stand-in for the TTLock Bluetooth lock SDK's Error (not rebuilt here): the outcome of a lock
// operation. SUCCESS, or why it failed.
package com.ttlock.bl.sdk.entity;

public enum Error {
    SUCCESS,
    /** The lock is not in setting mode, so no administrator can be added; reset it first. */
    LOCK_IS_IN_NO_SETTING_MODE
}
