/*
 * Adapts ScanCallback to a single ScanListener. Every callback calls that listener, so it must be
 * set before scanning starts.
 */
package com.telnovo.partnersminiscreentester_ble.utilities.ble.connection.scan;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import java.util.List;

/**
 * Passes scan results on to its listener one by one; a failed scan is reported as stopped.
 */
public class BleScanCallback extends ScanCallback {
    private ScanListener listener;

    public void setListener(ScanListener listener) {
        this.listener = listener;
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        listener.onResult(callbackType, result);
    }

    @Override
    public void onBatchScanResults(List<ScanResult> results) {
        // Batched results have no callback type of their own, so each one is tagged
        // CALLBACK_TYPE_ALL_MATCHES.
        for (ScanResult result : results) {
            listener.onResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    @Override
    public void onScanFailed(int errorCode) {
        // The error code is dropped; the listener only learns that scanning stopped.
        listener.onStopped();
    }
}
