/*
 * BubbleRenderer's constructor takes one of these among its settings.
 */
package com.telnovo.partnersminiscreentester_ble.utilities.level;

/**
 * How sluggishly a bubble follows the readings. Stored by name in the preferences.
 */
public enum Viscosity {
    MEDIUM
}
