/*
 * Dismisses a dialog only while its activity is still alive. The dialog is dismissed on the UI
 * thread by default, or directly when the caller opts out. Exceptions from either path are caught
 * and passed to LoggingHelper.d with the caller's TAG. The callback fires only on the UI-thread
 * path and only after dismiss succeeds.
 */
package com.telnovo.partnersminiscreentester_ble.utilities;

import android.content.DialogInterface;

import androidx.appcompat.app.AppCompatActivity;

public class DialogUtils {

    /**
     * Performs the same checks as ActivityUtils.isActivityAlive.
     */
    public static boolean isActivityAlive(AppCompatActivity activity) {
        return !(activity == null || activity.isFinishing() || activity.isDestroyed());
    }

    public static void dismissDialog(final AppCompatActivity activity, final DialogInterface dialog, final String TAG, final DismissCallback callback) {
        // Defaults to the UI-thread path, which is the only path that invokes the callback.
        dismissDialog(activity, dialog, TAG, true, callback);
    }

    public static void dismissDialog(final AppCompatActivity activity, final DialogInterface dialog, final String TAG, boolean onUiThread, final DismissCallback callback) {
        // A null or dead activity, or a null dialog, makes the call a no-op, and the callback is
        // not called.
        if (isActivityAlive(activity) && dialog != null) {
            try {
                if (onUiThread) {
                    // runOnUiThread runs the block at once when already on the UI thread and posts
                    // it otherwise, so the dismissal may happen after this method returns.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                dialog.dismiss();
                                if (callback != null) {
                                    // The callback is skipped when dismiss throws, because the
                                    // exception jumps straight to the catch block.
                                    callback.onDismissed();
                                }
                            } catch (Exception e2) {
                                LoggingHelper.d("kimdoe", "dismissDialog: " + (e2.getMessage() != null ? e2.getMessage() : "") + " , " + TAG);
                            }
                        }
                    });
                } else {
                    // This branch runs on the caller's thread and never invokes the callback.
                    dialog.dismiss();
                }
            } catch (Exception e1) {
                LoggingHelper.d("kimdoe", "dismissDialog: " + (e1.getMessage() != null ? e1.getMessage() : "") + " , " + TAG);
            }
        }
    }

    public interface DismissCallback{
        //call on dismissed method
        void onDismissed();
    }
}
