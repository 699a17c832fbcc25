/*
 * Receives each scan result, the end of a scan and a timeout.
 */
package com.telnovo.partnersminiscreentester_ble.utilities.ble.connection.scan;

import android.bluetooth.le.ScanResult;

/**
 * Receives what a BleScanCallback reports.
 */
public interface ScanListener {
    void onTimeout();

    void onStopped();

    void onResult(int callbackType, ScanResult result);
}
