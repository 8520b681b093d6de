/*
 * Reports whether this app's data is blocked in the background: true only when the user restricts
 * background data for the app and the active network is metered. On an unmetered network the
 * answer is always false. The tag only labels the log line.
 */
package com.miui.zeus.utils;

import android.content.Context;
import android.net.ConnectivityManager;

import com.miui.zeus.logging.Logger;

/**
 * Whether the system's Data Saver keeps this app off the network.
 */
public final class NetworkPolicy {

    private NetworkPolicy() {
    }

    /**
     * True when background data is restricted for this app on a metered network.
     */
    public static boolean isNetworkRestricted(Context context, String tag) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A whitelisted or disabled status counts as unrestricted.
        boolean restricted = cm.getRestrictBackgroundStatus() == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED
                && cm.isActiveNetworkMetered();
        if (restricted) {
            Logger.info(tag, "Background data is restricted on a metered network");
        }
        return restricted;
    }
}
