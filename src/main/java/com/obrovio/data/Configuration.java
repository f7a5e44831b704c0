package com.obrovio.data;

/**
 * Date handling settings of the data layer, set once at start-up from the app settings.
 */
public class Configuration {

    /**
     * Dates sent to the server carry the device UTC offset ("+hh:mm").
     */
    private static boolean sUseDatetimeOffset = false;

    /**
     * Dates received from the server carry a UTC offset.
     */
    private static boolean sUseDatetimeOffsetGet = false;

    /**
     * Both flags are static and default to false, so anything read before start-up sets them sees
     * no offset in either direction.
     */
    public static boolean isUseDatetimeOffset() {
        return sUseDatetimeOffset;
    }

    public static void setUseDatetimeOffset(boolean useDatetimeOffset) {
        sUseDatetimeOffset = useDatetimeOffset;
    }

    public static boolean isUseDatetimeOffsetGet() {
        return sUseDatetimeOffsetGet;
    }

    public static void setUseDatetimeOffsetGet(boolean useDatetimeOffsetGet) {
        sUseDatetimeOffsetGet = useDatetimeOffsetGet;
    }
}
