package com.obrovio.core.data;

/**
 * A point the web UI asks to watch while tracking (PGFleetPlugin StartWatchingNearbyPoints). It is
 * only carried through Gson: parsed from the page's JSON and kept in the saved app state.
 */
public class NearbyPoint {
    String id;
    String name;
    double latitude;
    double longitude;
    double radius;
}
