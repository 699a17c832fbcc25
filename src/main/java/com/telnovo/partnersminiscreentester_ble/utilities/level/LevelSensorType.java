/*
 * valueOf on the stored name picks the constant, and createManager builds a new LevelSensorManager
 * on every call.
 */
package com.telnovo.partnersminiscreentester_ble.utilities.level;

import android.app.Activity;

/**
 * The sensor a level reads. Stored by name in the preferences (LevelView.DEFAULT_SENSOR).
 */
public enum LevelSensorType {
    ACCELEROMETER;

    public LevelSensorManager createManager(Activity activity) {
        return new LevelSensorManager(activity);
    }
}
