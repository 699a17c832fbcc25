/*
 * An immutable pair of an event code and an optional BleMessage, built where GATT callbacks arrive
 * and read by the controller.
 */
package com.telnovo.partnersminiscreentester_ble.utilities.ble.connection.events;

import com.telnovo.partnersminiscreentester_ble.utilities.ble.BleMessage;

/**
 * A GATT event for the controller: 2 message received, 1 ready, -1 disconnected, -2 connection
 * error. Only message events carry a message.
 */
public class GattEvent {
    private final int type;
    private final BleMessage message;

    /**
     * For events without a payload; getMessage then returns null.
     */
    public GattEvent(int type) {
        this(type, null);
    }

    public GattEvent(int type, BleMessage message) {
        this.type = type;
        this.message = message;
    }

    public int getType() {
        return type;
    }

    public BleMessage getMessage() {
        return message;
    }
}
