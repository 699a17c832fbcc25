package com.telnovo.otherphone;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * A stand-in for the other phone (the device under test), played over Robolectric's Bluetooth
 * shadows. It advertises its phone name to the app's running BLE scans and serves the GATT service
 * of its service UUID: one message characteristic with the notification descriptor. A connection
 * is accepted once connectGatt has returned. The app's writes to the characteristic are its
 * incoming messages; its own messages are notified as JSON {"msg":..., "value":...}, only while
 * the app has notifications on.
 */
public class OtherPhone {

    static final UUID MESSAGES = UUID.fromString("3D49A62F-FA77-466B-B352-E92A021F95CD");
    static final UUID NOTIFY_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final String address;
    private final BluetoothDevice device;
    private final BluetoothGattService service;
    private final BluetoothGattCharacteristic characteristic;
    private final BluetoothGattDescriptor notifyConfig;
    private BluetoothGatt gatt;
    private String shownQr;

    public OtherPhone(String address, String name, String serviceUuid) {
        this.address = address;
        service = new BluetoothGattService(UUID.fromString(serviceUuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic = new BluetoothGattCharacteristic(MESSAGES,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        notifyConfig = new BluetoothGattDescriptor(NOTIFY_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
        characteristic.addDescriptor(notifyConfig);
        service.addCharacteristic(characteristic);
        device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    /** Delivers an advertisement of this phone to every scan the app is running. */
    public void advertise() {
        ScanResult result = new ScanResult(device, null, -55, SystemClock.elapsedRealtimeNanos());
        for (ScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    private void accept(BluetoothGatt gatt) {
        this.gatt = gatt;
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(characteristic);
        new Handler(Looper.getMainLooper()).post(() -> shadowOf(gatt).notifyConnection(address));
    }

    public boolean notifying() {
        return Arrays.equals(notifyConfig.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    }

    /** The last message the app wrote, as it came over the air. */
    public String received() {
        byte[] bytes = gatt == null ? null : shadowOf(gatt).getLatestWrittenBytes();
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    public void send(String msg, String value) {
        if (!notifying()) {
            return;
        }
        JsonObject json = new JsonObject();
        json.addProperty("msg", msg);
        json.addProperty("value", value);
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        characteristic.setValue(bytes);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic, bytes);
    }

    /** Shows a new QR code and tells the app. */
    public void showQr(String qr) {
        shownQr = qr;
        send("didSetNewQR", "");
    }

    /** Answers the app's last message: a detected QR code is checked against the one shown. */
    public void answer() {
        JsonObject message = new Gson().fromJson(received(), JsonObject.class);
        if (message.get("msg").getAsString().equals("didDetectQR")) {
            send("authQR", String.valueOf(message.get("value").getAsString().equals(shownQr)));
        }
    }

    public void disconnect() {
        shadowOf(gatt).notifyDisconnection(address);
    }
}
