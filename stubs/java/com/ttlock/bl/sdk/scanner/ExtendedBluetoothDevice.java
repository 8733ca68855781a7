// Stand-in for the TTLock Bluetooth lock SDK's ExtendedBluetoothDevice (not rebuilt here): a lock
// found by a scan (name, address, battery, whether it is in setting mode). Parcelable, so it can
// travel in an Intent.
package com.ttlock.bl.sdk.scanner;

import android.os.Parcel;
import android.os.Parcelable;

public class ExtendedBluetoothDevice implements Parcelable {
    private String name;
    private String address;
    private int batteryCapacity;
    private boolean settingMode;

    public ExtendedBluetoothDevice() {
    }

    protected ExtendedBluetoothDevice(Parcel in) {
        name = in.readString();
        address = in.readString();
        batteryCapacity = in.readInt();
        settingMode = in.readByte() != 0;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getBatteryCapacity() {
        return batteryCapacity;
    }

    public void setBatteryCapacity(int batteryCapacity) {
        this.batteryCapacity = batteryCapacity;
    }

    public boolean isSettingMode() {
        return settingMode;
    }

    public void setSettingMode(boolean settingMode) {
        this.settingMode = settingMode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(address);
        dest.writeInt(batteryCapacity);
        dest.writeByte((byte) (settingMode ? 1 : 0));
    }

    public static final Creator<ExtendedBluetoothDevice> CREATOR = new Creator<ExtendedBluetoothDevice>() {
        @Override
        public ExtendedBluetoothDevice createFromParcel(Parcel in) {
            return new ExtendedBluetoothDevice(in);
        }

        @Override
        public ExtendedBluetoothDevice[] newArray(int size) {
            return new ExtendedBluetoothDevice[size];
        }
    };
}
