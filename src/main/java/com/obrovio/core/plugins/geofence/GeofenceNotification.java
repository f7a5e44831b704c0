package com.obrovio.core.plugins.geofence;

/**
 * Texts of the notification shown when a fence's transition fires; either may be absent, and the
 * plugin then uses its localized default.
 */
public class GeofenceNotification {

    /**
     * Either text may be null; the default is applied by the plugin, not here.
     */
    private String title;
    private String message;

    public GeofenceNotification(String title, String message) {
        this.title = title;
        this.message = message;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }
}
