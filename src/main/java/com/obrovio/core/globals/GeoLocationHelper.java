package com.obrovio.core.globals;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;

import com.obrovio.core.managers.GeoLocationManager;
import com.obrovio.core.managers.GeolocationManagerGoogleApi;
import com.obrovio.core.managers.IGeoLocationManager;

/**
 * Location support of the device and the location source to use.
 */
public class GeoLocationHelper {

    /**
     * The fused provider of Google Play services when they are available, otherwise the platform's
     * LocationManager.
     */
    public static IGeoLocationManager getLocationManager(Context context) {
        // Checked on every call, so the choice follows whether Play services are available at the
        // time.
        if (Global.isGoogleApiAvailable(context))
            return GeolocationManagerGoogleApi.getInstance(context);
        return GeoLocationManager.getInstance(context);
    }

    /**
     * Whether the user has the provider (LocationManager.GPS_PROVIDER, NETWORK_PROVIDER...) turned
     * on.
     */
    public static boolean isProviderEnabled(Context context, String provider) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // getSystemService may return null, which counts as the provider being off.
        return locationManager != null && locationManager.isProviderEnabled(provider);
    }

    /** Whether the device supports any kind of location. */
    public static boolean checkIfLocationAvailable(Context context) {
        // Hardware support only; says nothing of whether location is turned on or permission
        // granted.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION);
    }

    /** Whether the device has GPS. */
    public static boolean checkIfGpsLocationAvailable(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
    }

    /** Whether the device can locate itself through the network. */
    public static boolean checkIfNetworkLocationAvailable(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_NETWORK);
    }

    /**
     * Opens the system's location settings so that the user can turn location on.
     */
    public static void openLocationSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // Needed to start an activity from a context that is not an activity, e.g. a service.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
