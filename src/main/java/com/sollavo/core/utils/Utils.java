package com.sollavo.core.utils;

import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Utils {
    private static Location sCurrentLocation;

    /**
     * The last known location of the device, kept for the app's requests.
     */
    public static void setCurrentLocation(Location location) {
        sCurrentLocation = location;
    }

    /**
     * True when the active network is a connected Wi-Fi.
     */
    public static boolean areWeWifi() {
        ConnectivityManager cm = (ConnectivityManager) SollavoApplication.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network info is null when there is no network at all, which counts as not
        // Wi-Fi.
        NetworkInfo info = cm.getActiveNetworkInfo();
        // Mobile, Ethernet, or a Wi-Fi that is still connecting all give false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
