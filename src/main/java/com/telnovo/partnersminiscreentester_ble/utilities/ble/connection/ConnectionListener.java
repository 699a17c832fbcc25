/*
 * Callbacks for the two phases of a BLE link: scan outcomes (no signal, found, finished) come
 * first, then the connection's outcomes (ready, message, disconnected, failed).
 */
package com.telnovo.partnersminiscreentester_ble.utilities.ble.connection;

import com.telnovo.partnersminiscreentester_ble.utilities.ble.BleMessage;

/**
 * What BleConnectionController reports, on the main thread.
 */
public interface ConnectionListener {
    void onMessageReceived(BleMessage message);

    /** Notifications are enabled: the link is ready for messages. */
    void onReady();

    void onDisconnected();

    /** Service discovery or the notification descriptor write failed. */
    void onConnectFailed();

    /** The scan reported no signal; the scan goes on. */
    void onScanTimeout();

    /** The scan ended without finding the device (time limit, failure or error). */
    void onScanFinished();

    /** The named device was found; connecting follows. */
    void onDeviceFound();
}
