/*
 * Declares seven fixed status constants; the enum has no fields or behaviour.
 */
package com.telnovo.partnersminiscreentester_ble.models.e;

public enum FrameStatus {
    TOO_CLOSE,
    CORRECT_UP,
    CORRECT_DOWN,
    CORRECT_RIGHT,
    CORRECT_LEFT,
    IN_FRAME,
    NO_PHONE;
}
