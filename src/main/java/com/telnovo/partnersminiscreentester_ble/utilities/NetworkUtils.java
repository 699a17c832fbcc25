/*
 * Reads the active network from the system ConnectivityManager, reached through the App instance.
 * It reports whether that network is connected, or whether it is an available mobile network.
 */
package com.telnovo.partnersminiscreentester_ble.utilities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.telnovo.partnersminiscreentester_ble.App;

public class NetworkUtils {
    private static NetworkInfo getActiveNetworkInfo() {
        ConnectivityManager connectivityManager = (ConnectivityManager)App.instance().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service is returned as null network info, which the callers treat as
        // unavailable.
        if (connectivityManager == null)
            return null;
        return connectivityManager.getActiveNetworkInfo();
    }
        public static boolean isNetworkConnected() {
        ConnectivityManager cm =
                (ConnectivityManager) App.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // The network must be connected, not merely available, to count.
        return activeNetwork != null &&
                activeNetwork.isConnected();
    }

    public static boolean isMobileDataAvailable() {
        NetworkInfo info = getActiveNetworkInfo();
        if (info == null)
            return false;
        else if (info.isAvailable() && info.getType() == ConnectivityManager.TYPE_MOBILE)
            return true;
        else
            return false;
    }
    public static boolean isOnline() {
        // Gives the same result as isNetworkConnected.
        return isNetworkConnected();
    }
}
