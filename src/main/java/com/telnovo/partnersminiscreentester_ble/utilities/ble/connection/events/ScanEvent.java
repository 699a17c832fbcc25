/*
 * An immutable pair of a scan event code and the BluetoothDevice it concerns, passed from the scan
 * side to the controller.
 */
package com.telnovo.partnersminiscreentester_ble.utilities.ble.connection.events;

import android.bluetooth.BluetoothDevice;

/**
 * A scan event for the controller: -2 device found (with the device), -3 search done, -1 no
 * signal.
 */
public class ScanEvent {
    private final int type;
    private final BluetoothDevice device;

    public ScanEvent(int type, BluetoothDevice device) {
        this.type = type;
        this.device = device;
    }

    public int getType() {
        return type;
    }

    public BluetoothDevice getDevice() {
        return device;
    }
}
