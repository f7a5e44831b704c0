package com.obrovio.core.managers;

import android.location.Location;

/**
 * A source of the device's location that blocks its caller; see GeoLocationHelper.
 */
public interface IGeoLocationManager {

    /**
     * A recent fix, or one waited for up to about secs seconds; null when there is none (no
     * permission, location off, or no fix in time). Must not run on the main thread.
     */
    Location getLocation(int secs);
}
