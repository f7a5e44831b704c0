package com.obrovio.core.plugins.geofence;

import android.content.Context;

import com.obrovio.core.managers.PreferencesManager;
import com.obrovio.utils.serializer.JsonHelper;

import java.util.Arrays;
import java.util.LinkedHashMap;

/**
 * The fences registered with Play services, by id, so that a transition can be turned back into the
 * web UI's fence. Kept as JSON in the app's preferences: the fences outlive the process.
 */
public class GeofenceManager {

    private static final String PREFERENCE_KEY = "geofences";

    private static GeofenceManager sInstance;

    private final Context mContext;
    /**
     * Insertion order is the order save writes; putting an existing id replaces the fence but
     * keeps its place.
     */
    private final LinkedHashMap<String, GeofenceData> mGeofences = new LinkedHashMap<>();

    private GeofenceManager(Context context) {
        // The application context, because the single instance outlives whichever activity asked
        // first.
        mContext = context.getApplicationContext();
        // With nothing stored, "[]" gives an empty array; the null check covers a stored value
        // that parses to null.
        GeofenceData[] stored = JsonHelper.fromJson(PreferencesManager.getStringPreference(mContext, PREFERENCE_KEY, "[]"), GeofenceData[].class);
        if (stored != null) {
            for (GeofenceData geofence : stored) {
                mGeofences.put(geofence.getId(), geofence);
            }
        }
    }

    /**
     * Only the first caller's context is used; later ones are ignored.
     */
    public static synchronized GeofenceManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GeofenceManager(context);
        }
        return sInstance;
    }

    /**
     * A fence with an id already stored replaces it, as Play services does.
     */
    public synchronized void addGeofences(GeofenceData[] geofences) {
        for (GeofenceData geofence : geofences) {
            mGeofences.put(geofence.getId(), geofence);
        }
        save();
    }

    public synchronized void removeGeofences(String[] ids) {
        // Ids that are not stored are ignored.
        mGeofences.keySet().removeAll(Arrays.asList(ids));
        save();
    }

    public synchronized void removeAllGeofences() {
        mGeofences.clear();
        save();
    }

    /**
     * @return the stored fence, null if unknown
     */
    public synchronized GeofenceData getById(String id) {
        return mGeofences.get(id);
    }

    /**
     * Called after every change, under the instance lock, so the preferences match the map.
     */
    private void save() {
        PreferencesManager.putStringPreference(mContext, PREFERENCE_KEY, JsonHelper.toJson(mGeofences.values().toArray(new GeofenceData[0])));
    }
}
