/*
 * LevelSensorManager picks one per reading, from the accelerometer axis with the largest
 * magnitude.
 */
package com.telnovo.partnersminiscreentester_ble.utilities.level;

/**
 * How the device lies: flat (LANDING, screen up or down) or standing with the named edge up.
 */
public enum LevelPosition {
    LANDING, TOP, BOTTOM, LEFT, RIGHT
}
