/*
 * Returns false when the activity is null, finishing or already destroyed, and true otherwise.
 */
package com.telnovo.partnersminiscreentester_ble.utilities;

import androidx.appcompat.app.AppCompatActivity;

public class ActivityUtils {

    public static boolean isActivityAlive(AppCompatActivity activity) {
        return !(activity == null || activity.isFinishing() || activity.isDestroyed());
    }
}
