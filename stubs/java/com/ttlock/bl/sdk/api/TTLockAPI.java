// Stand-in for the TTLock Bluetooth lock SDK's TTLockAPI (not rebuilt here): plays the locks in
// Bluetooth range. The locks are read once per process from the classpath resource
// /ttlock_devices.json (stubs/data; none when it is missing) and their setting mode is kept in
// memory by address: adding an administrator takes a lock out of setting mode, resetting puts it
// back, and a later scan reports the change. Every result goes to the TTLockCallback on the
// calling thread.
package com.ttlock.bl.sdk.api;

import android.app.Activity;
import android.content.Context;

import com.google.gson.Gson;
import com.ttlock.bl.sdk.callback.TTLockCallback;
import com.ttlock.bl.sdk.entity.Error;
import com.ttlock.bl.sdk.scanner.ExtendedBluetoothDevice;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TTLockAPI {
    private static final String DEVICES_RESOURCE = "/ttlock_devices.json";
    private static final SecureRandom RANDOM = new SecureRandom();
    /** The locks in range by address, shared by every instance in the process. */
    private static final Map<String, LockEntry> LOCKS = loadLocks();

    private final TTLockCallback callback;

    /**
     * The context is ignored here, while the SDK uses it to reach Bluetooth.
     */
    public TTLockAPI(Context context, TTLockCallback callback) {
        this.callback = callback;
    }

    /** Bluetooth is always on here, so there is nothing to ask for. */
    public void requestBleEnable(Activity activity) {
    }

    /** There is no Bluetooth service to start here. */
    public void startBleService(Context context) {
    }

    /** Reports each lock in range through onFoundDevice, with its current setting mode. */
    public void startBTDeviceScan() {
        // One synchronous pass per call, with every lock reported once. The SDK's scan keeps
        // running and reports devices as they are heard until stopBTDeviceScan.
        List<ExtendedBluetoothDevice> found = new ArrayList<ExtendedBluetoothDevice>();
        synchronized (LOCKS) {
            for (LockEntry lock : LOCKS.values()) {
                ExtendedBluetoothDevice device = new ExtendedBluetoothDevice();
                device.setName(lock.name);
                device.setAddress(lock.address);
                device.setBatteryCapacity(lock.battery);
                device.setSettingMode(lock.settingMode);
                found.add(device);
            }
        }
        for (ExtendedBluetoothDevice device : found) {
            callback.onFoundDevice(device);
        }
    }

    /**
     * Any device reports connected at once here, with no Bluetooth link or failure path as in the
     * SDK.
     */
    public void connect(ExtendedBluetoothDevice device) {
        callback.onDeviceConnected(device);
    }

    /**
     * A lock in setting mode takes a new administrator: fresh keys are made, the lock leaves
     * setting mode and SUCCESS is reported. Any other lock reports nulls and
     * LOCK_IS_IN_NO_SETTING_MODE.
     */
    public void addAdministrator(ExtendedBluetoothDevice device) {
        boolean added;
        synchronized (LOCKS) {
            LockEntry lock = LOCKS.get(device.getAddress());
            added = lock != null ? lock.settingMode : device.isSettingMode();
            if (added) {
                lockFor(device).settingMode = false;
            }
        }
        if (!added) {
            callback.onAddAdministrator(device, null, null, null, null, null, null, 0L, null, 0,
                    null, null, null, Error.LOCK_IS_IN_NO_SETTING_MODE);
            return;
        }
        device.setSettingMode(false);
        // The version map, protocol numbers and model and firmware strings are fixed, and the keys
        // and AES value are random here. The SDK reports the values the lock returns.
        Map<String, Integer> version = new LinkedHashMap<String, Integer>();
        version.put("protocolType", 5);
        version.put("protocolVersion", 3);
        version.put("scene", 2);
        version.put("groupId", 1);
        version.put("orgId", 1);
        String lockVersion = new Gson().toJson(version);
        callback.onAddAdministrator(device, lockVersion, digits(10), digits(10), digits(7), digits(7),
                hex(32, ""), System.currentTimeMillis(), hex(16, ","), 1, "1", "S202", "1.0",
                Error.SUCCESS);
    }

    /** Puts the lock back in setting mode and reports SUCCESS. */
    public void resetLock(ExtendedBluetoothDevice device) {
        synchronized (LOCKS) {
            lockFor(device).settingMode = true;
        }
        device.setSettingMode(true);
        // Always SUCCESS here, even for a lock that was never added, unlike the SDK, which reports
        // the lock's own answer.
        callback.onResetLock(device, Error.SUCCESS);
    }

    /** The state kept for device's address, added when the lock was not in the data file. */
    private static LockEntry lockFor(ExtendedBluetoothDevice device) {
        LockEntry lock = LOCKS.get(device.getAddress());
        if (lock == null) {
            lock = new LockEntry();
            lock.name = device.getName();
            lock.address = device.getAddress();
            lock.battery = device.getBatteryCapacity();
            LOCKS.put(lock.address, lock);
        }
        return lock;
    }

    private static String digits(int count) {
        StringBuilder sb = new StringBuilder(count);
        for (int i = 0; i < count; i++) {
            sb.append(RANDOM.nextInt(10));
        }
        return sb.toString();
    }

    private static String hex(int bytes, String separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(String.format("%02x", RANDOM.nextInt(256)));
        }
        return sb.toString();
    }

    private static Map<String, LockEntry> loadLocks() {
        Map<String, LockEntry> locks = new LinkedHashMap<String, LockEntry>();
        InputStream in = TTLockAPI.class.getResourceAsStream(DEVICES_RESOURCE);
        if (in == null) {
            return locks;
        }
        try {
            List<LockEntry> list = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8),
                    LockFile.class).locks;
            if (list != null) {
                for (LockEntry lock : list) {
                    locks.put(lock.address, lock);
                }
            }
        } catch (RuntimeException e) {
            android.util.Log.w("TTLockAPI", "cannot read " + DEVICES_RESOURCE, e);
        } finally {
            try {
                in.close();
            } catch (java.io.IOException ignored) {
            }
        }
        return locks;
    }

    /** The data file: its locks. */
    private static class LockFile {
        List<LockEntry> locks;
    }

    /** One lock in range, as written in the data file. */
    private static class LockEntry {
        String name;
        String address;
        int battery;
        boolean settingMode;
    }
}
