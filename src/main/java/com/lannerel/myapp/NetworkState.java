package com.lannerel.myapp;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Asks the system whether a network connection is up.
 */
public final class NetworkState {

    private static volatile Context appContext;

    private NetworkState() {}

    /** Called from AudioCacheService.onCreate. */
    static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    /** False before init, and when there is no connected active network. */
    public static boolean isConnected() {
        Context context = appContext;
        if (context == null) return false;
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) return false;
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
