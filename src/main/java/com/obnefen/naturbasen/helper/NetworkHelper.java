/*
 * Static connectivity check through the system ConnectivityManager; the private constructor keeps
 * the class from being instantiated.
 */
package com.obnefen.naturbasen.helper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkHelper {

    private NetworkHelper() {
    }

    /**
     * True when the active network is connected. Needs the ACCESS_NETWORK_STATE permission.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        // With no active network, getActiveNetworkInfo gives null, so the result is false rather
        // than an exception.
        return networkInfo != null && networkInfo.isConnected();
    }
}
