/*
 * A process-wide singleton holding one Context, set by init.
 */
package com.telnovo.partnersminiscreentester_ble.utilities.prefs;

import android.content.Context;

/**
 * Holds the application context the preferences are opened with.
 */
public class PrefsInitializer {

    private static final PrefsInitializer instance = new PrefsInitializer();

    private Context context;

    public static PrefsInitializer getInstance() {
        return instance;
    }

    public void init(Context context) {
        // Keeps the application context rather than the caller's, so an Activity passed in is not
        // held by the static instance.
        this.context = context.getApplicationContext();
    }
}
