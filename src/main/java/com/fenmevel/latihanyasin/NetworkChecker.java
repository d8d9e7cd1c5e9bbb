/*
 * Reports whether a network is connected now, reaching ConnectivityManager through the Context
 * held in AudioCacheMap.context.
 */
package com.fenmevel.latihanyasin;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network now.
 */
final class NetworkChecker {

    static boolean isAvailable() {
        ConnectivityManager manager =
                (ConnectivityManager) AudioCacheMap.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // No active network gives null, and a network that is still connecting is not connected;
        // both count as unavailable.
        return network != null && network.isConnected();
    }
}
