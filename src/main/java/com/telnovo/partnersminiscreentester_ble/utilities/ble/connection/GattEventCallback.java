/*
 * Turns Android GATT callbacks for one connection into GattEvent codes on the controller's
 * connection stream. On connect, the callback refreshes the cache and starts service discovery.
 * Discovery looks up the fixed characteristic, sets it to write-without-response and requests
 * notifications. Completion of the descriptor write ends the connecting phase, asks for a 512-byte
 * MTU and reports ready. After that, each notification is parsed into a BleMessage and emitted.
 * The class writes the controller's characteristic field and connecting flag, and reads its gatt
 * and serviceUuid.
 */
package com.telnovo.partnersminiscreentester_ble.utilities.ble.connection;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;

import com.telnovo.partnersminiscreentester_ble.utilities.ble.BleMessage;
import com.telnovo.partnersminiscreentester_ble.utilities.ble.connection.events.GattEvent;

import io.reactivex.ObservableEmitter;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Handles Gatt events and passes events to the controller.
 */
class GattEventCallback extends BluetoothGattCallback {
    final BleConnectionController owner;
    /**
     * Emitter of the connection stream; each onNext reaches dispatchEvent on the main thread.
     */
    final ObservableEmitter emitter;

    GattEventCallback(final BleConnectionController controller, final ObservableEmitter<GattEvent> emitter) {
        this.owner = controller;
        this.emitter = emitter;
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);
        // An empty value parses to a null message, which is not emitted.
        String message = new String(characteristic.getValue(), StandardCharsets.UTF_8);
        // The value bytes are decoded as UTF-8 and parsed as JSON by the controller.
        BleMessage dm = owner.parseMessage(message);
        // 2: message received
        if (dm != null) {
            emitter.onNext(new GattEvent(2, dm));
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        super.onConnectionStateChange(gatt, status, newState);
        // The cache is refreshed before discovery starts, and the discovery result arrives in
        // onServicesDiscovered.
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            owner.refreshGatt(owner.gatt);
            owner.gatt.discoverServices();
        }
        if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // -1: disconnected
            emitter.onNext(new GattEvent(-1));
        }
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorRead(gatt, descriptor, status);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorWrite(gatt, descriptor, status);
        // Clearing connecting before cancelling the timer means a timer that finishes in between
        // no longer disconnects.
        owner.setConnecting(false);
        owner.cancelConnectTimer();
        // The MTU result arrives in onMtuChanged, which only calls super.
        owner.gatt.requestMtu(512);
        // 1: service connected
        emitter.onNext(new GattEvent(1));
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        super.onMtuChanged(gatt, mtu, status);
    }

    @Override
    public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
        super.onReliableWriteCompleted(gatt, status);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);

        try {
            // The characteristic is stored on the controller before enableNotifications looks it
            // up again; writeMessage depends on this field.
            owner.characteristic = owner.gatt.getService(UUID.fromString(owner.serviceUuid)).getCharacteristic(UUID.fromString("3D49A62F-FA77-466B-B352-E92A021F95CD"));
            // Later writes go out without waiting for an acknowledgement from the peripheral.
            owner.characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            final boolean result = owner.enableNotifications(true);
            if (result) {
                // Gives the descriptor write 5 seconds to complete before the controller
                // disconnects.
                owner.startConnectTimer();
            } else {
                // -2: connection error
                emitter.onNext(new GattEvent(-2));
            }
        } catch (final Exception e) {
            // Any exception, such as a NullPointerException from a missing service, is reported as
            // a connection error and reaches listener.onConnectFailed.
            emitter.onNext(new GattEvent(-2));
        }
    }
}
