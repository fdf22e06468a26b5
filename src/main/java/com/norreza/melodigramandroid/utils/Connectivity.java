/*
 * Tells whether the device has a connected active network, asking the ConnectivityManager afresh
 * on every call.
 */
package com.norreza.melodigramandroid.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state checks.
 */
public class Connectivity {

    /**
     * True when there is an active network and it is connected.
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // When no network is active the info is null, which gives false.
        return info != null && info.isConnected();
    }
}
