/*
 * Receives every tilt a LevelSensorManager computes, called from inside its sensor callback and so
 * on the thread those events arrive on.
 */
package com.telnovo.partnersminiscreentester_ble.utilities.level;

public interface LevelListener {

    /**
     * Angles in degrees, less the calibration. roll is positive when the right edge dips, pitch
     * when the top edge dips; azimuth is the whole tilt from level, hypot(roll, pitch).
     */
    void onOrientationChanged(LevelPosition position, float roll, float pitch, float azimuth);
}
