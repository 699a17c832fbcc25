/*
 * Finds a BLE peripheral by exact name, connects to its GATT server, enables notifications on one
 * fixed characteristic, and then exchanges JSON-encoded BleMessage objects with it. start() runs
 * the scan on an io thread. ScanResultHandler turns scan callbacks into ScanEvent codes, and
 * dispatchScanEvent reacts to them on the main thread, connecting when the device is found. The
 * connection likewise becomes a stream of GattEvent codes from GattEventCallback, which
 * dispatchEvent forwards to the ConnectionListener. Those helper classes read and write this
 * controller's package-private fields directly, so scanner, gatt, characteristic and scanCallback
 * are shared state. Two countdown timers limit the scan to 10 seconds and the notification setup
 * to 5 seconds.
 */
package com.telnovo.partnersminiscreentester_ble.utilities.ble.connection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.le.BluetoothLeScanner;
import android.util.Log;

import com.google.gson.Gson;
import com.telnovo.partnersminiscreentester_ble.App;
import com.telnovo.partnersminiscreentester_ble.utilities.CountdownTimer;
import com.telnovo.partnersminiscreentester_ble.utilities.ble.BleMessage;
import com.telnovo.partnersminiscreentester_ble.utilities.ble.connection.events.GattEvent;
import com.telnovo.partnersminiscreentester_ble.utilities.ble.connection.events.ScanEvent;
import com.telnovo.partnersminiscreentester_ble.utilities.ble.connection.scan.BleScanCallback;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Method;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Controls connection and communication between paired devices.
 */
public class BleConnectionController {
    /**
     * scanning is true while a scan runs, set in beginScan and cleared in stopScanning. connecting
     * is true from connectGatt until the first descriptor write.
     */
    private boolean scanning;
    private boolean connecting;

    /**
     * Obtained when the scan observable is subscribed; ScanResultHandler also uses it to stop the
     * scan.
     */
    BluetoothLeScanner scanner;
    /**
     * Result of connectGatt. GattEventCallback drives discovery and MTU requests through this
     * field rather than through its callback argument, and disconnect closes it.
     */
    BluetoothGatt gatt;

    String serviceUuid;
    String deviceName;
    /**
     * Assigned by GattEventCallback once services are discovered and cleared by disconnect;
     * writeMessage writes to it, so it must be set before any message is sent.
     */
    BluetoothGattCharacteristic characteristic;

    private CountdownTimer scanTimer;
    private CountdownTimer connectTimer;
    /**
     * First holds the scan subscription, then connectTo overwrites it with the connection
     * subscription, so disposing it later ends whichever stream is current.
     */
    private Disposable scanSubscription;
    /**
     * Set to null by each path that stops the scan.
     */
    BleScanCallback scanCallback;
    /**
     * Set by start, which must run before any scan or connection event is dispatched.
     */
    private ConnectionListener listener;

    public BleConnectionController(String deviceName, String serviceUuid) {
        this.deviceName = deviceName;
        this.serviceUuid = serviceUuid;
    }

    /**
     * The scan begins only when the returned observable is subscribed. start subscribes on an io
     * thread, so the scanner call and the timer start run there. Results reach the emitter through
     * ScanResultHandler.
     */
    private Observable<ScanEvent> startScan() {
        return Observable.create((ObservableOnSubscribe<ScanEvent>) emitter -> {
            scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
            scanCallback = new BleScanCallback();
            scanCallback.setListener(new ScanResultHandler(this, emitter));
            scanner.startScan(scanCallback);
            beginScan();
        });
    }

    private void beginScan() {
        setScanning(true);
        startScanTimer();
    }

    /**
     * autoConnect false makes one direct connection attempt. The callback receives the emitter, so
     * each GATT callback it handles becomes a GattEvent on this stream.
     */
    private Observable<GattEvent> connect(final BluetoothDevice toConnect) {
        return Observable.create((ObservableOnSubscribe<GattEvent>) emitter -> {
            gatt = toConnect.connectGatt(App.instance(), false, new GattEventCallback(this, emitter));
            setConnecting(true);
        });
    }

    /**
     * Called by GattEventCallback once the notification descriptor write completes.
     */
    final void cancelConnectTimer() {
        if (connectTimer != null && connectTimer.isRunning()) {
            connectTimer.stop();
        }
    }

    private void cancelScanSubscription() {
        if (scanSubscription != null) {
            scanSubscription.dispose();
        }
    }

    private void cancelScanTimer() {
        if ( scanTimer != null && scanTimer.isRunning() ) {
            scanTimer.stop();
        }
    }

    /**
     * A timer that is already running is kept, not restarted. If 5000 ms pass while connecting is
     * still true, meaning no descriptor write has completed, the connection is torn down.
     */
    final void startConnectTimer() {
        if (connectTimer == null || !connectTimer.isRunning()) {
            (connectTimer = new CountdownTimer(5000L, TimeUnit.MILLISECONDS) {
                @Override
                public void onTick(long timeRemainingMs) {
                }

                @Override
                public void onFinish() {
                    if (connecting) disconnect();
                }
            }).start();
        }
    }

    /**
     * Ten-second scan limit. It acts only if no device was found, since finding one clears
     * scanning first; then it disposes, stops the scan and reports scan finished.
     */
    private void startScanTimer() {
        if (scanTimer == null || !scanTimer.isRunning()) {
            (scanTimer = new CountdownTimer(10000L, TimeUnit.MILLISECONDS) {
                @Override
                public void onTick(long timeRemainingMs) {
                }

                @Override
                public void onFinish() {
                    if (scanning) {
                        cancelScanSubscription();
                        scanner.stopScan(scanCallback);
                        scanCallback = null;
                        onScanFinished();
                    }
                }
            }).start();
        }
    }

    private void onScanFinished() {
        listener.onScanFinished();
    }
    /**
     * Runs on an error in the connection stream. It tears down only while still connecting, so an
     * established link is left alone.
     */
    private void onConnectFailed() {
        if (connecting) {
            disconnect();
        }
    }

    /**
     * Called by ScanResultHandler before it stops the scanner. Clearing scanning first makes a
     * scan timer that finishes afterwards do nothing.
     */
    final void stopScanning() {
        setScanning(false);
        cancelScanTimer();
    }

    private void notifyScanTimeout() {
        listener.onScanTimeout();
    }

    /**
     * Maps the JSON keys msg and value onto a BleMessage; GattEventCallback calls this for every
     * notification.
     */
    BleMessage parseMessage(final String message) {
        Gson gson = new Gson();
        return gson.fromJson(message, BleMessage.class);
    }

    private void setScanning(final boolean scanning) {
        this.scanning = scanning;
    }

    /**
     * Runs on the main thread; type codes not listed below are ignored.
     */
    private void dispatchEvent(final GattEvent event) {
        switch (event.getType()) {
            case 2: // message received
                listener.onMessageReceived(event.getMessage());
                break;
            case 1: // service connected
                listener.onReady();
                break;
            case -1: // disconnected
                listener.onDisconnected();
                break;
            case -2: // connection error
                listener.onConnectFailed();
                break;
        }
    }

    // Removes the bond of an already bonded device
    final void removeBondIfBonded(BluetoothDevice device) {
        Method m;
        // Devices that are not bonded are left untouched. removeBond is called by reflection, and
        // any exception, including a missing method, is only logged.
        if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
            try {
                m = device.getClass().getMethod("removeBond", (Class[]) null);
                m.invoke(device, (Object[]) null);
            } catch (Exception e) {
                Log.e("Removing has failed.", e.getMessage());
            }
        }
    }

    /**
     * Performs the same reflective call as removeBondIfBonded but without the bond-state check;
     * unpairDevices uses it.
     */
    private void removeBond(BluetoothDevice device) {
        Method m;
        try {
            m = device.getClass().getMethod("removeBond", (Class[]) null);
            m.invoke(device, (Object[]) null);
        } catch (Exception e) {
            Log.e("BleConnectionController", e.getMessage());
        }
    }

    public boolean isScanning() {
        return scanning;
    }

    /**
     * Codes not listed are ignored. A found device goes straight on to a connection attempt.
     */
    private void dispatchScanEvent(final ScanEvent event) {
        switch (event.getType()) {
            case -2: // device found
                onDeviceFound(event.getDevice());
                break;
            case -3: // search done
                onScanFinished();
                break;
            case -1: // no signal
                notifyScanTimeout();
                break;
        }
    }

    /**
     * Entry point of the whole flow. The listener is stored before subscribing because every scan
     * event is dispatched to it. An error in the scan stream is reported as scan finished.
     */
    public void start(final ConnectionListener connectionListener) {
        this.listener = connectionListener;
        scanSubscription = startScan().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(event -> dispatchScanEvent(event), e -> {
                    onScanFinished();
                }, () -> {
                    Log.e("BleConnectionController","on startScanEvent complete");
                });
    }

    private void onDeviceFound(BluetoothDevice device) {
        // The listener hears about the device before the connection attempt starts.
        listener.onDeviceFound();
        connectTo(device);
    }

    void setConnecting(final boolean connecting) {
        this.connecting = connecting;
    }

    /**
     * Produces the JSON object that the peripheral receives, with keys msg and value.
     */
    private String toJson(BleMessage msg) {
        Gson gson = new Gson();
        return gson.toJson(msg);
    }

    /**
     * Replaces scanSubscription with the connection subscription and routes stream errors to
     * onConnectFailed.
     */
    private void connectTo(final BluetoothDevice device) {
        scanSubscription = connect(device).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(event -> dispatchEvent(event), e -> onConnectFailed());
    }

    public boolean isDiscoverable() {
        // True only when the adapter is both connectable and discoverable.
        return BluetoothAdapter.getDefaultAdapter().getScanMode() == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE;
    }

    final boolean matchesName(BluetoothDevice device, String deviceName) {
        // An exact, case-sensitive comparison; a null device or a device that advertises no name
        // never matches.
        return (device != null && device.getName() != null) && device.getName().equals(deviceName);
    }

    /**
     * Order of teardown: bonds are removed first, then the characteristic is cleared. The current
     * stream is then disposed, so no further events reach the listener. Finally gatt is
     * disconnected and closed if a connection was ever made.
     */
    public void disconnect() {
        unpairDevices(deviceName);
        characteristic = null;
        cancelScanSubscription();
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
    }

    /**
     * Calls BluetoothGatt's refresh method by reflection to clear its cached services before
     * discovery. It returns that call's result, or false on any exception.
     */
    boolean refreshGatt(BluetoothGatt gatt) {
        try {
            final java.lang.reflect.Method refresh = gatt.getClass().getMethod("refresh");
            if (refresh != null) {
                return ((Boolean) refresh.invoke(gatt));
            }
        } catch (Exception ex) {
            Log.e("BleCentralConnector", "An exception occurred while refreshing device");
        }
        return false;
    }

    boolean enableNotifications(boolean enable) {
        // 0x2902 is the standard Client Characteristic Configuration descriptor. Writing
        // ENABLE_NOTIFICATION_VALUE to it asks the peripheral to send notifications, while
        // setCharacteristicNotification turns on local delivery to onCharacteristicChanged.
        UUID descriptorUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
        BluetoothGattCharacteristic characteristic =
                gatt.getService(UUID.fromString(serviceUuid)).getCharacteristic(UUID.fromString("3D49A62F-FA77-466B-B352-E92A021F95CD"));

        gatt.setCharacteristicNotification(characteristic, true);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(descriptorUuid);
        descriptor.setValue(enable ?
                BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE :
                new byte[]{0x00, 0x00});
        // true only means the write was started; its completion arrives in
        // GattEventCallback.onDescriptorWrite. A missing service, characteristic or descriptor
        // throws a NullPointerException, which onServicesDiscovered reports as a connection error.
        return gatt.writeDescriptor(descriptor);
    }

    /**
     * Nothing is written until the observable is subscribed. The message is serialised once, then
     * setValue and writeCharacteristic are tried up to 10 times until both succeed. Success on the
     * first try leaves result at 1, while ten failures end the loop with result at 10 and emit
     * false. Because the characteristic uses write-without-response, true means the write was
     * queued, not acknowledged.
     */
    public Observable<Boolean> writeMessage(final BleMessage msg) {
        return Observable.create((ObservableOnSubscribe<Boolean>) emitter -> {
            boolean success = false;
            boolean valueSuccess;
            boolean writeSuccess;
            int result = 0;
            String json = toJson(msg);
            do {
                result++;
                valueSuccess = characteristic.setValue(json);
                writeSuccess = gatt.writeCharacteristic(characteristic);
                Log.e("IGK", "on attempt success: " + (valueSuccess && writeSuccess) + " model: " + msg );
            } while ((!valueSuccess || !writeSuccess) && result < 10);
            if (valueSuccess && writeSuccess) {
                success = true;
            }
            emitter.onNext(success);
        });
    }

    /**
     * Removes the bond of each bonded device whose name contains the literal text in the check.
     */
    public void unpairDevices(String deviceName) {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        for (BluetoothDevice d : pairedDevices) {
            if (d.getName().contains("String you know has to be in device name")) {
                removeBond(d);
            }
        }
    }
}
