package com.obrovio.core.plugins;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/** The device's geocoder backend: answers the addresses the test has set, for any query. */
@Implements(Geocoder.class)
public class GeocoderShadow {
    /**
     * Static, so it outlives a single test; nothing in this class empties it.
     */
    static final List<Address> sAddresses = new ArrayList<>();

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        // Copied so callers can't alter the stored list. A maxResults above the count returns
        // every address.
        return new ArrayList<>(sAddresses.subList(0, Math.min(maxResults, sAddresses.size())));
    }

    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) {
        return getFromLocation(0, 0, maxResults);
    }
}
