/*
 * Reports the kind of network currently in use as one of four fixed short lowercase names.
 */
package com.qualetia.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class Connectivity {

    /**
     * The kind of network the device uses, as sent to the ad server.
     */
    enum ConnectionType {
        NONE("none"), WIFI("wifi"), MOBILE("mobile"), OTHER("other");

        private final String urlString;

        ConnectionType(String urlString) {
            this.urlString = urlString;
        }

        String toUrlString() {
            return urlString;
        }
    }

    private Connectivity() {
        //private constructor to prevent instantiation; only static members
    }

    /**
     * @return the kind of the active network, or NONE when none is connected.
     */
    @SuppressWarnings("deprecation")
    static ConnectionType getConnectionType(Context context) {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when the device has no default network, which falls to NONE below.
        NetworkInfo info = manager.getActiveNetworkInfo();
        // A network that exists but is not yet connected, for example one still connecting, also
        // counts as NONE.
        if (info == null || !info.isConnected()) {
            return ConnectionType.NONE;
        }
        // Only Wi-Fi and mobile are told apart; any other type, such as Ethernet, is reported as
        // OTHER.
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return ConnectionType.WIFI;
            case ConnectivityManager.TYPE_MOBILE:
                return ConnectionType.MOBILE;
            default:
                return ConnectionType.OTHER;
        }
    }
}
