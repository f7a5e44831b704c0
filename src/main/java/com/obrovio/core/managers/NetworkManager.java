package com.obrovio.core.managers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * State of the device's data connection.
 *
 * The active channel grades the connection the data goes through; each entity field names the
 * channel it needs (FieldVersion.getChannel) and the sender leaves out the fields whose channel is
 * above the active one. Channel 6 is the restricted one: only the fields of channel 6 go through it.
 */
public class NetworkManager {

    /** No connection. */
    public static final int CHANNEL_NONE = 0;
    /** Slow mobile data (2G: GPRS, EDGE, CDMA, 1xRTT, iDEN). */
    public static final int CHANNEL_MOBILE_SLOW = 1;
    /** Mobile data (3G and later). */
    public static final int CHANNEL_MOBILE = 2;
    /** Wi-Fi, Ethernet or WiMAX. */
    public static final int CHANNEL_WIFI = 3;
    /** Mobile data while roaming. */
    public static final int CHANNEL_ROAMING = 6;

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo networkInfo = getActiveNetworkInfo(context);
        return networkInfo != null && networkInfo.isConnected();
    }

    public static int getActiveChannel(Context context) {
        NetworkInfo networkInfo = getActiveNetworkInfo(context);
        // A network that is active but still connecting counts as no connection.
        if (networkInfo == null || !networkInfo.isConnected())
            return CHANNEL_NONE;

        switch (networkInfo.getType()) {
            case ConnectivityManager.TYPE_WIFI:
            case ConnectivityManager.TYPE_ETHERNET:
            case ConnectivityManager.TYPE_WIMAX:
                return CHANNEL_WIFI;
            default:
                // Roaming is tested before speed, so a roaming 2G or 3G link is channel 6 and only
                // fields of channel 6 go through it.
                if (networkInfo.isRoaming())
                    return CHANNEL_ROAMING;
                return isSlowMobile(networkInfo.getSubtype()) ? CHANNEL_MOBILE_SLOW : CHANNEL_MOBILE;
        }
    }

    private static boolean isSlowMobile(int subtype) {
        switch (subtype) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return true;
            // Any other subtype, unknown ones included, counts as fast mobile data.
            default:
                return false;
        }
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No connectivity service is handled as no active network, so as CHANNEL_NONE.
        return connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
    }
}
