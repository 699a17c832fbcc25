/*
 * Fixed target tilts. getX and getRoll return the same field, as do getY and getPitch, and
 * BubbleRenderer draws the marker from getX and getY.
 */
package com.telnovo.partnersminiscreentester_ble.utilities.level;

/**
 * The tilt the device must reach. x is roll and y is pitch, in degrees, as LevelListener gives
 * them; the same values serve as the marker position and as the calibration for that tilt.
 */
public enum LevelReading {
    /**
     * MIDDLE is level; RIGHT_TILT needs 10 degrees of roll and TOP_TILT 10 degrees of pitch.
     */
    MIDDLE(0, 0), RIGHT_TILT(10, 0), TOP_TILT(0, 10);

    private final float roll;
    private final float pitch;

    LevelReading(float roll, float pitch) {
        this.roll = roll;
        this.pitch = pitch;
    }

    public float getX() {
        return roll;
    }

    public float getY() {
        return pitch;
    }

    public float getRoll() {
        return roll;
    }

    public float getPitch() {
        return pitch;
    }
}
