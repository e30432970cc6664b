package com.taldenix.atifaslamsongs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Asks Android whether the device has a connected network. */
final class NetworkUtils {
    /** The application context, handed in by AudioApplication as the process starts. */
    static Context context;

    private NetworkUtils() {
    }

    /**
     * Throws a NullPointerException if called before context is set. Returns false when there is
     * no connectivity manager or no active network.
     */
    static boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = (manager != null) ? manager.getActiveNetworkInfo() : null;
        return (info != null) && info.isConnected();
    }
}
