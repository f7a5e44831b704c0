package com.obrovio.core.managers;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * Reads and writes the app's default shared preferences (the "&lt;package&gt;_preferences" file).
 */
public class PreferencesManager {

    private static SharedPreferences getPreferences(Context context) {
        // Same file name and mode as the default shared preferences, so values here are the ones
        // PreferenceManager.getDefaultSharedPreferences sees.
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    public static boolean getBooleanPreference(Context context, String key, boolean defaultValue) {
        return getPreferences(context).getBoolean(key, defaultValue);
    }

    public static void putBooleanPreference(Context context, String key, boolean value) {
        // apply updates memory at once and writes to disk in the background; a read right after
        // already sees the new value.
        getPreferences(context).edit().putBoolean(key, value).apply();
    }

    public static int getIntPreference(Context context, String key, int defaultValue) {
        return getPreferences(context).getInt(key, defaultValue);
    }

    public static void putIntPreference(Context context, String key, int value) {
        getPreferences(context).edit().putInt(key, value).apply();
    }

    public static String getStringPreference(Context context, String key, String defaultValue) {
        return getPreferences(context).getString(key, defaultValue);
    }

    public static void putStringPreference(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).apply();
    }

    /**
     * Returns a copy, so a caller may add to it and store it back with putStringSetPreference.
     */
    public static Set<String> getStringSetPreference(Context context, String key, Set<String> defaultValue) {
        // The set the platform returns must not be modified, hence the copy; the default is
        // returned as passed, not copied.
        Set<String> value = getPreferences(context).getStringSet(key, null);
        return value != null ? new HashSet<>(value) : defaultValue;
    }

    public static void putStringSetPreference(Context context, String key, Set<String> value) {
        // Store a new set, not the instance getStringSet returned, or the change may not be saved.
        getPreferences(context).edit().putStringSet(key, value).apply();
    }

    public static void removePreference(Context context, String key) {
        getPreferences(context).edit().remove(key).apply();
    }
}
