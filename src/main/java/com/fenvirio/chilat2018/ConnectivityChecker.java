/*
 * Answers whether a network is up by asking the platform's connectivity service through a static
 * Context. That context must be set before isAvailable is called.
 */
package com.fenvirio.chilat2018;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a network connection.
 */
final class ConnectivityChecker
   {
    /** The context to reach the platform's connectivity service through, set by {@link AudioCacheService#onCreate()}. */
    static Context context;

    /**
     * Whether the active network is connected.
     *
     * @return True if connected, false otherwise.
     */
    static boolean isAvailable()
        {
        final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = cm.getActiveNetworkInfo();
        // A null active network, as when no network is up, counts as not available.
        return info != null && info.isConnected();
        } //isAvailable
    } //ConnectivityChecker
