// Stand-in for the TTLock Bluetooth lock SDK's TTLockCallback (not rebuilt here): every event the
// lock reports to the app. TTLockAPI calls it on the calling thread.
package com.ttlock.bl.sdk.callback;

import com.ttlock.bl.sdk.entity.Error;
import com.ttlock.bl.sdk.scanner.ExtendedBluetoothDevice;

public interface TTLockCallback {
    void onFoundDevice(ExtendedBluetoothDevice device);

    void onDeviceConnected(ExtendedBluetoothDevice bluetoothDevice);

    void onDeviceDisconnected(ExtendedBluetoothDevice bluetoothDevice);

    void onGetLockVersion(ExtendedBluetoothDevice bluetoothDevice, int protocolType, int protocolVersion, int scene, int groupId, int orgId, Error error);

    void onAddAdministrator(ExtendedBluetoothDevice bluetoothDevice, String lockVersion, String adminPs, String unlockKey, String adminKeyboardPwd, String deletePassword, String pwdInfo, long timestamp, String aesKeyStr, int time, String specialValue, String modelNum, String hardwareRevision, Error error);

    void onResetEKey(ExtendedBluetoothDevice bluetoothDevice, int batteryCapacity, Error error);

    void onSetLockName(ExtendedBluetoothDevice bluetoothDevice, String lockName, Error error);

    void onSetAdminKeyboardPassword(ExtendedBluetoothDevice bluetoothDevice, String password, Error error);

    void onSetDeletePassword(ExtendedBluetoothDevice bluetoothDevice, String password, Error error);

    void onUnlock(ExtendedBluetoothDevice bluetoothDevice, int uid, int battery, long value, Error error);

    void onLock(ExtendedBluetoothDevice bluetoothDevice, int battery, Error error);

    void onSetLockTime(ExtendedBluetoothDevice bluetoothDevice, Error error);

    void onGetLockTime(ExtendedBluetoothDevice bluetoothDevice, long timestamp, Error error);

    void onResetKeyboardPassword(ExtendedBluetoothDevice bluetoothDevice, String password, long timestamp, Error error);

    void onSetMaxNumberOfKeyboardPassword(ExtendedBluetoothDevice bluetoothDevice, int maxNum, Error error);

    void onResetKeyboardPasswordProgress(ExtendedBluetoothDevice bluetoothDevice, int total, Error error);

    void onResetLock(ExtendedBluetoothDevice bluetoothDevice, Error error);

    void onAddKeyboardPassword(ExtendedBluetoothDevice bluetoothDevice, int pwdType, String password, long startTime, long endTime, Error error);

    void onDeleteOneKeyboardPassword(ExtendedBluetoothDevice bluetoothDevice, int uid, String password, Error error);

    void onDeleteAllKeyboardPassword(ExtendedBluetoothDevice bluetoothDevice, Error error);

    void onGetOperateLog(ExtendedBluetoothDevice bluetoothDevice, String record, Error error);

    void onSearchDeviceFeature(ExtendedBluetoothDevice bluetoothDevice, int feature, int scene, Error error);

    void onAddICCard(ExtendedBluetoothDevice bluetoothDevice, int addResult, long qrInfo, Error error);

    void onModifyICCardPeriod(ExtendedBluetoothDevice bluetoothDevice, int addResult, long qrInfo, long cardId, long endTime, Error error);

    void onDeleteICCard(ExtendedBluetoothDevice bluetoothDevice, int addResult, long qrInfo, Error error);

    void onClearICCard(ExtendedBluetoothDevice bluetoothDevice, int cardType, Error error);

    void onSetWristbandKeyToLock(ExtendedBluetoothDevice bluetoothDevice, int batteryCapacity, Error error);

    void onSetWristbandKeyToDev(Error error);

    void onSetWristbandKeyRssi(Error error);

    void onAddFingerPrint(ExtendedBluetoothDevice bluetoothDevice, int addResult, long qrInfo, Error error);

    void onFingerPrintCollection(ExtendedBluetoothDevice bluetoothDevice, int frIdentifier, Error error);

    void onModifyFingerPrintPeriod(ExtendedBluetoothDevice bluetoothDevice, int addResult, long qrInfo, long cardId, long endTime, Error error);

    void onDeleteFingerPrint(ExtendedBluetoothDevice bluetoothDevice, int addResult, long qrInfo, Error error);

    void onClearFingerPrint(ExtendedBluetoothDevice bluetoothDevice, int cardType, Error error);

    void onSearchAutoLockTime(ExtendedBluetoothDevice bluetoothDevice, int autoLockTimeIs, int autoLockTimeMin, int autoLockTimeMax, int autoUnlock, Error error);

    void onModifyAutoLockTime(ExtendedBluetoothDevice bluetoothDevice, int state, int time, Error error);

    void onReadDeviceInfo(ExtendedBluetoothDevice bluetoothDevice, String modelNum, String hardwareRevision, String firmwareRevision, String manufactureDate, String manufacturer);

    void onEnterDFUMode(ExtendedBluetoothDevice bluetoothDevice, Error error);

    void onSearchBicycleStatus(ExtendedBluetoothDevice bluetoothDevice, int battery, int status, Error error);
}
