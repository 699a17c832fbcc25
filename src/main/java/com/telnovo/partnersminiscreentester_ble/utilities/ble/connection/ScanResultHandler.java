/*
 * Receives scan callbacks for the controller and turns them into ScanEvent codes on the scan
 * stream. On a name match it removes the device's bond if one exists, stops the scan, emits the
 * device and completes. onStopped performs the same cleanup and emits search done.
 */
package com.telnovo.partnersminiscreentester_ble.utilities.ble.connection;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;

import com.telnovo.partnersminiscreentester_ble.utilities.ble.connection.events.ScanEvent;
import com.telnovo.partnersminiscreentester_ble.utilities.ble.connection.scan.ScanListener;

import io.reactivex.ObservableEmitter;

/**
 * Handles scan results and passes events to the controller.
 */
class ScanResultHandler implements ScanListener {
    final BleConnectionController owner;
    final ObservableEmitter emitter;

    ScanResultHandler(final BleConnectionController owner, final ObservableEmitter<ScanEvent> emitter) {
        this.owner = owner;
        this.emitter = emitter;
    }

    @Override
    public void onTimeout() {
        // -1: no signal
        emitter.onNext(new ScanEvent(-1, null));
    }

    @Override
    public void onStopped() {
        // Clearing scanning before stopping keeps the 10-second scan timer from also reporting
        // scan finished.
        owner.stopScanning();
        owner.scanner.stopScan(owner.scanCallback);
        owner.scanCallback = null;
        // -3: search done
        emitter.onNext(new ScanEvent(-3, null));
        emitter.onComplete();
    }

    @Override
    public void onResult(int callbackType, ScanResult result) {
        BluetoothDevice device = result.getDevice();
        if (owner.matchesName(device, owner.deviceName)) {
            // Only the target device loses its bond.
            owner.removeBondIfBonded(device);
            owner.stopScanning();
            owner.scanner.stopScan(owner.scanCallback);
            owner.scanCallback = null;
            // -2: device found
            emitter.onNext(new ScanEvent(-2, device));
            // Completing the stream right after the first match means no later result from the
            // same scan is emitted.
            emitter.onComplete();
        }
    }
}
