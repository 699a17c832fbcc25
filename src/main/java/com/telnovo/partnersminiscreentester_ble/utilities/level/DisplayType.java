/*
 * Formats the angle line that the renderer draws.
 */
package com.telnovo.partnersminiscreentester_ble.utilities.level;

import java.util.Locale;

/**
 * How the renderer writes the angles.
 */
public enum DisplayType {
    ANGLE;

    public String format(float roll, float pitch) {
        // Locale.US keeps a dot as the decimal mark; roll 12.34 and pitch -3 give "12.3° -3.0°".
        return String.format(Locale.US, "%.1f° %.1f°", roll, pitch);
    }
}
