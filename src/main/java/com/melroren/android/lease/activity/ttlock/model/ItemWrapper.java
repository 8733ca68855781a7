/*
 * Pairs the LockCommand waiting to run with the ExtendedBluetoothDevice it is meant for. The
 * command can be swapped through setCommand, while the device is fixed when the wrapper is built.
 */
package com.melroren.android.lease.activity.ttlock.model;

import com.ttlock.bl.sdk.scanner.ExtendedBluetoothDevice;

/**
 * The pending lock command and the device it is for.
 */
public class ItemWrapper {
    private LockCommand command;
    private ExtendedBluetoothDevice device;

    public ItemWrapper(LockCommand command, ExtendedBluetoothDevice device) {
        this.command = command;
        this.device = device;
    }

    /**
     * Same result as calling the constructor.
     */
    public static ItemWrapper create(LockCommand command, ExtendedBluetoothDevice device) {
        return new ItemWrapper(command, device);
    }

    public LockCommand getCommand() {
        return command;
    }

    public void setCommand(LockCommand command) {
        this.command = command;
    }
}
