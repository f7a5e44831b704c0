package com.obrovio.core.plugins.geofence;

import java.util.HashMap;

/**
 * A fence as the web UI defines it (PGGeofencePlugin AddGeofences): its id, centre, radius in metres,
 * the transitions it watches (Geofence.GEOFENCE_TRANSITION_* mask), free data handed back to the page
 * and the texts of its notification. Sent back whole as the geofenceEvent's data.
 */
public class GeofenceData {

    private String id;
    private double latitude;
    private double longitude;
    private float radius;
    /**
     * Bit mask of the transitions to watch, so one fence can carry both enter and exit.
     */
    private int event;
    /**
     * Read by no getter here; it reaches the stored JSON and the page only as part of the whole
     * object.
     */
    private HashMap<String, String> info;
    private GeofenceNotification notification;

    public GeofenceData(String id, double latitude, double longitude, float radius, int event, HashMap<String, String> info, GeofenceNotification notification) {
        this.id = id;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.event = event;
        this.info = info;
        this.notification = notification;
    }

    public String getId() {
        return id;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getRadius() {
        return radius;
    }

    public int getEvent() {
        return event;
    }

    public GeofenceNotification getNotification() {
        return notification;
    }
}
