/*
 * Backs a list view of scanned Bluetooth lock devices, using the platform's two-line row to show
 * each device's name over its address. Scan results come in through addOrUpdateDevice, which
 * changes the caller's list in place and notifies the view.
 */
package com.melroren.android.lease.activity.ttlock.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ttlock.bl.sdk.scanner.ExtendedBluetoothDevice;

import java.util.List;

/**
 * Rows of the locks found nearby, each showing the lock's name and address.
 */
public class LockDeviceAdapter extends BaseAdapter {

    private Context context;
    /**
     * The caller's list is kept by reference, so changes made here show in the caller's list and
     * the other way round.
     */
    private List<ExtendedBluetoothDevice> devices;

    public LockDeviceAdapter(Context context, List<ExtendedBluetoothDevice> devices) {
        this.context = context;
        this.devices = devices;
    }

    /**
     * A device whose address is already listed replaces that entry; any other is added.
     */
    public void addOrUpdateDevice(ExtendedBluetoothDevice device) {
        if (device == null) {
            return;
        }
        // Entries are matched by address only. An entry with a null address never matches, and a
        // device whose own address is null is always appended.
        for (int i = 0; i < devices.size(); i++) {
            if (devices.get(i).getAddress() != null && devices.get(i).getAddress().equals(device.getAddress())) {
                devices.set(i, device);
                notifyDataSetChanged();
                return;
            }
        }
        devices.add(device);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list counts as empty here.
        return devices != null ? devices.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A row handed back for reuse keeps its inflated layout; only the two texts are set again.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        ExtendedBluetoothDevice device = devices.get(position);
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(device.getName());
        ((TextView) convertView.findViewById(android.R.id.text2)).setText(device.getAddress());
        return convertView;
    }
}
