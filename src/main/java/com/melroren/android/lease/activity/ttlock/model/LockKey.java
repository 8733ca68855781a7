/*
 * Holds one lock's admin data as plain fields with a getter and a setter for each.
 * LockInitService.initLock reads every field and sends it under a request key spelled like the
 * field, but those keys are literal strings there, so renaming a field here changes neither key
 * nor request. Fields never set keep Java's defaults: false, 0 or null. toString lists every field
 * in declaration order.
 */
package com.melroren.android.lease.activity.ttlock.model;

/**
 * The admin data of a lock, as the lock hands it over when an administrator is added.
 */
public class LockKey {
    /**
     * The setter is named setIsAdmin while the getter is isAdmin(), so the two names do not form a
     * matching pair.
     */
    private boolean isAdmin;
    private String lockVersion;
    private String lockName;
    private String lockMac;
    private String adminPs;
    private String unlockKey;
    private String adminKeyboardPwd;
    private String deletePwd;
    private String pwdInfo;
    /**
     * A long sent to the server unchanged; nothing here checks or converts it.
     */
    private long timestamp;
    private String aesKeystr;
    /**
     * The two int fields stay 0 until set, and 0 is what initLock sends for them then.
     */
    private int specialValue;
    private int lockType;
    private String extraInfo;
    private String extraData;
    private String remark;

    public boolean isAdmin() {
        return isAdmin;
    }

    public void setIsAdmin(boolean isAdmin) {
        this.isAdmin = isAdmin;
    }

    public String getLockVersion() {
        return lockVersion;
    }

    public void setLockVersion(String lockVersion) {
        this.lockVersion = lockVersion;
    }

    public String getLockName() {
        return lockName;
    }

    public void setLockName(String lockName) {
        this.lockName = lockName;
    }

    public String getLockMac() {
        return lockMac;
    }

    public void setLockMac(String lockMac) {
        this.lockMac = lockMac;
    }

    public String getAdminPs() {
        return adminPs;
    }

    public void setAdminPs(String adminPs) {
        this.adminPs = adminPs;
    }

    public String getUnlockKey() {
        return unlockKey;
    }

    public void setUnlockKey(String unlockKey) {
        this.unlockKey = unlockKey;
    }

    public String getAdminKeyboardPwd() {
        return adminKeyboardPwd;
    }

    public void setAdminKeyboardPwd(String adminKeyboardPwd) {
        this.adminKeyboardPwd = adminKeyboardPwd;
    }

    public String getDeletePwd() {
        return deletePwd;
    }

    public void setDeletePwd(String deletePwd) {
        this.deletePwd = deletePwd;
    }

    public String getPwdInfo() {
        return pwdInfo;
    }

    public void setPwdInfo(String pwdInfo) {
        this.pwdInfo = pwdInfo;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getAesKeystr() {
        return aesKeystr;
    }

    public void setAesKeystr(String aesKeystr) {
        this.aesKeystr = aesKeystr;
    }

    public int getSpecialValue() {
        return specialValue;
    }

    public void setSpecialValue(int specialValue) {
        this.specialValue = specialValue;
    }

    public int getLockType() {
        return lockType;
    }

    public void setLockType(int lockType) {
        this.lockType = lockType;
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    public String getExtraData() {
        return extraData;
    }

    public void setExtraData(String extraData) {
        this.extraData = extraData;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    /**
     * Every field appears in the text, key fields included, with strings in single quotes and a
     * null shown as null inside the quotes.
     */
    @Override
    public String toString() {
        return "LockKey{"
                + "isAdmin=" + isAdmin
                + ", lockVersion='" + lockVersion + '\''
                + ", lockName='" + lockName + '\''
                + ", lockMac='" + lockMac + '\''
                + ", adminPs='" + adminPs + '\''
                + ", unlockKey='" + unlockKey + '\''
                + ", adminKeyboardPwd='" + adminKeyboardPwd + '\''
                + ", deletePwd='" + deletePwd + '\''
                + ", pwdInfo='" + pwdInfo + '\''
                + ", timestamp=" + timestamp
                + ", aesKeystr='" + aesKeystr + '\''
                + ", specialValue=" + specialValue
                + ", lockType=" + lockType
                + ", extraInfo='" + extraInfo + '\''
                + ", extraData='" + extraData + '\''
                + ", remark='" + remark + '\''
                + '}';
    }
}
