/*
 * Holds one message exchanged over BLE as a msg and value pair. Gson maps it to and from JSON
 * objects with the keys "msg" and "value".
 */
package com.telnovo.partnersminiscreentester_ble.utilities.ble;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class BleMessage {

    @Expose
    @SerializedName("msg")
    private String msg;

    public BleMessage(String msg, String value) {
        this.msg = msg;
        this.value = value;
    }

    /**
     * Expose has no effect with the plain new Gson() the controller uses; SerializedName alone
     * sets the key.
     */
    @Expose
    @SerializedName("value")
    private String value;

    public String getMsg() {
        return msg;
    }

    public String getValue() {
        return value;
    }

    /**
     * Used in log output.
     */
    @Override
    public String toString() {
        return "BleMessage{" +
                "msg='" + msg + '\'' +
                ", value='" + value + '\'' +
                '}';
    }
}
