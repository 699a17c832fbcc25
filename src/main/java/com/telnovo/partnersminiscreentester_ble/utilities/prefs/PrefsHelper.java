/*
 * Gives static access to the app's default SharedPreferences, created on first use after
 * PrefsInitializer has run. put picks the typed editor method from the runtime type of the value,
 * then saves with apply or commit depending on three static flags. Reads go through
 * getStringOrDefault, which falls back to the default on any exception.
 */
package com.telnovo.partnersminiscreentester_ble.utilities.prefs;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.telnovo.partnersminiscreentester_ble.App;

@SuppressLint("CommitPrefEdits")
public class PrefsHelper {

    private static int pendingCommits = 0;
    private static boolean forceCommit = false;
    private static boolean skipCommit = false;

    private static SharedPreferences preferences = null;

    public static SharedPreferences getPreferences() {
        try {
            // Any exception during setup is swallowed, so the result stays null if the first setup
            // fails, and later calls try again.
            if (preferences == null) {
                PrefsInitializer.getInstance().init(App.instance());
                preferences = PreferenceManager.getDefaultSharedPreferences(App.instance());
                pendingCommits = 0;
            }
        } catch (Exception e) {

        }
        return preferences;
    }

    public static String getString(String storageId)
    {
        // A missing key gives null.
        return getStringOrDefault(storageId, null);
    }

    public static boolean contains(String storageId) {
        return getPreferences().contains(storageId);
    }

    public static void put(String storageId, Object value) {
        SharedPreferences.Editor editor = getPreferences().edit();

        // A null value is written through putString.
        if (value instanceof String || value == null) {
            editor.putString(storageId, (String) value);
        } else if (value instanceof Integer) {
            editor.putInt(storageId, ((Integer) value).intValue());
        } else if (value instanceof Boolean) {
            editor.putBoolean(storageId, ((Boolean) value).booleanValue());
        } else if (value instanceof Float) {
            editor.putFloat(storageId, ((Float) value).floatValue());
        } else if (value instanceof Double) {
            // Doubles are stored as their raw IEEE bits, so 1.0 becomes the long
            // 0x3FF0000000000000 and must be read back with Double.longBitsToDouble.
            editor.putLong(storageId, Double.doubleToRawLongBits(((Double) value).doubleValue()));
        } else if (value instanceof Long) {
            editor.putLong(storageId, ((Long) value).longValue());
        } else {
            // Any other type returns without writing anything.
            return;
        }

        // apply saves asynchronously and is chosen when skipCommit is set, or when nothing is
        // pending and commit is not forced. Otherwise commit writes synchronously. Each flag is
        // reset by the branch it selects.
        if (skipCommit || ((pendingCommits == 0) && !forceCommit)) {
            skipCommit = false;
            editor.apply();
        } else {
            forceCommit = false;
            editor.commit();
        }
    }

    public static String getStringOrDefault(String key, String defaultValue) {
        try {
            return getPreferences().getString(key, defaultValue);
        } catch (Exception e) {
            return defaultValue;
        }
    }


}
