/*
 * Gates all logging behind one static switch. The e and w variants write to android.util.Log when
 * both tag and message are non-null. The d, i and v variants only run the switch and null checks
 * and write nothing. The two-argument w writes the throwable without the null check.
 */
package com.telnovo.partnersminiscreentester_ble.utilities;

import android.util.Log;

public class LoggingHelper {

    /**
     * A static boolean starts as false, so nothing is written until code sets it to true.
     */
    public static boolean IS_LOGGING_ENABLED;

    public static void d(String TAG, String MESG) {
        if (!IS_LOGGING_ENABLED) return;
        tagAndMsgNotNull(TAG, MESG);
    }

    public static void e(String TAG, String MESG) {
        if (!IS_LOGGING_ENABLED) return;
        if (tagAndMsgNotNull(TAG, MESG)) {
            // A null tag or message means the entry is dropped rather than passed to Log.
            Log.e(TAG, MESG);
        }
    }

    public static void i(String TAG, String MESG) {
        if (!IS_LOGGING_ENABLED) return;
        tagAndMsgNotNull(TAG, MESG);
    }

    public static void v(String TAG, String MESG) {
        if (!IS_LOGGING_ENABLED) return;
        tagAndMsgNotNull(TAG, MESG);
    }

    public static void w(String TAG, String MESG) {
        if (!IS_LOGGING_ENABLED) return;
        if (tagAndMsgNotNull(TAG, MESG)) {
            Log.w(TAG, MESG);
        }
    }

    public static void d(String TAG, String MESG, Throwable t) {
        if (!IS_LOGGING_ENABLED) return;
        tagAndMsgNotNull(TAG, MESG);
    }

    public static void i(String TAG, String MESG, Throwable t) {
        if (!IS_LOGGING_ENABLED) return;
        tagAndMsgNotNull(TAG, MESG);
    }

    public static void v(String TAG, String MESG, Throwable t) {
        if (!IS_LOGGING_ENABLED) return;
        tagAndMsgNotNull(TAG, MESG);
    }

    public static void e(String TAG, String MESG, Throwable t) {
        if (!IS_LOGGING_ENABLED) return;
        if (tagAndMsgNotNull(TAG, MESG)) {
            Log.e(TAG, MESG, t);
        }
    }

    public static void w(String TAG, String MESG, Throwable t) {
        if (!IS_LOGGING_ENABLED) return;
        if (tagAndMsgNotNull(TAG, MESG)) {
            Log.w(TAG, MESG, t);
        }
    }

    public static void w(String TAG, Throwable t) {
        if (!IS_LOGGING_ENABLED) return;
        // No null check here; the tag and throwable go straight to Log.w.
        Log.w(TAG, t);
    }

    private static boolean tagAndMsgNotNull(String TAG, String MESG) {
        // Only the e and w variants act on this result.
        return TAG != null && MESG != null;
    }

}
