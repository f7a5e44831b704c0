package com.obrovio.core.data;

/**
 * A point the web UI asks to watch while tracking (PGFleetPlugin StartWatchingNearbyPoints): parsed
 * from the page's JSON, kept in the saved app state, and told back to the page by TrackingService when
 * a position comes within its radius (metres).
 */
public class NearbyPoint {
    /**
     * The fields are package-private and have no setters, so only code in this package, or
     * reflection, fills them.
     */
    String id;
    String name;
    double latitude;
    double longitude;
    double radius;

    public String getId() {
        return id;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getRadius() {
        return radius;
    }
}
