package com.telnovo.otherphone;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * A stand-in for the other phone (the device under test), played over Robolectric's Bluetooth
 * shadows. It advertises its phone name to the app's running BLE scans and serves the GATT service
 * of its service UUID: one message characteristic with the notification descriptor. A connection
 * is accepted once connectGatt has returned. The app's writes to the characteristic are its
 * incoming messages; its own messages are notified as JSON {"msg":..., "value":...}, only while
 * the app has notifications on. It answers as the tested phone does: once linked, and after
 * didTakeImage or shouldReShowQr, it shows a new QR code and sends didSetNewQR; it answers
 * didDetectQR with authQR "true" when the code is the one it shows; on shouldHideQR it hides the
 * code and sends didHideQR.
 */
public class OtherPhone {

    static final UUID MESSAGES = UUID.fromString("3D49A62F-FA77-466B-B352-E92A021F95CD");
    static final UUID NOTIFY_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final String address;
    private final BluetoothDevice device;
    private final BluetoothGattService service;
    private final BluetoothGattCharacteristic characteristic;
    private final BluetoothGattDescriptor notifyConfig;
    private final List<String> received = new ArrayList<>();
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private String shownQr;
    private int codes;
    private boolean hidesQr = true;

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
        app = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                app.onDescriptorWrite(g, descriptor, status);
                if (notifying()) {
                    showQr("QR-" + ++codes);
                }
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                String message = new String(c.getValue(), StandardCharsets.UTF_8);
                app.onCharacteristicWrite(g, c, status);
                new Handler(Looper.getMainLooper()).post(() -> answer(message));
            }
        });
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(characteristic);
        new Handler(Looper.getMainLooper()).post(() -> shadowOf(gatt).notifyConnection(address));
    }

    /** The phone was paired with this one before. */
    public void bond() {
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(device).setCreatedBond(true);
    }

    public boolean bonded() {
        return device.getBondState() == BluetoothDevice.BOND_BONDED;
    }

    public boolean notifying() {
        return Arrays.equals(notifyConfig.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    }

    /** The messages the app wrote, in order, as they came over the air. */
    public List<String> received() {
        return new ArrayList<>(received);
    }

    /** The QR code on the screen, null when none is shown. */
    public String screen() {
        return shownQr;
    }

    /** From now on the code stays on the screen when the app asks to hide it. */
    public void keepQrShown() {
        hidesQr = false;
    }

    public void send(String msg, String value) {
        JsonObject json = new JsonObject();
        json.addProperty("msg", msg);
        json.addProperty("value", value);
        notifyValue(json.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Notifies the app of a value of the message characteristic, only while it has notifications on. */
    public void notifyValue(byte[] bytes) {
        if (!notifying()) {
            return;
        }
        characteristic.setValue(bytes);
        app.onCharacteristicChanged(gatt, characteristic, bytes);
    }

    /** Shows a QR code and tells the app. */
    public void showQr(String qr) {
        shownQr = qr;
        send("didSetNewQR", "");
    }

    private void answer(String json) {
        received.add(json);
        JsonObject message = new Gson().fromJson(json, JsonObject.class);
        String value = message.get("value").getAsString();
        switch (message.get("msg").getAsString()) {
            case "didDetectQR" -> send("authQR", String.valueOf(value.equals(shownQr)));
            case "shouldHideQR" -> {
                if (hidesQr) {
                    shownQr = null;
                }
                send("didHideQR", "");
            }
            case "didTakeImage", "shouldReShowQr" -> showQr("QR-" + ++codes);
            default -> {
            }
        }
    }

    public void disconnect() {
        shadowOf(gatt).notifyDisconnection(address);
    }
}
