/*
 * The three actions a connected lock can be asked to perform.
 */
package com.melroren.android.lease.activity.ttlock.model;

/**
 * What to do with a lock once it is connected.
 */
public enum LockCommand {
    UNLOCK,
    ADD_ADMIN,
    RESET_LOCK
}
