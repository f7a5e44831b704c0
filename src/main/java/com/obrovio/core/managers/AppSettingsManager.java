/*
 * Reads app settings from the settings.json asset into an AppSettings object held in a static
 * field. Every instance returned by getInstance shares whatever the last successful load produced.
 */
package com.obrovio.core.managers;

import android.content.Context;

import com.obrovio.core.globals.AppSettings;
import com.obrovio.utils.IOUtil;
import com.obrovio.utils.serializer.JsonHelper;

import java.io.IOException;
import java.io.InputStream;

/**
 * Administra las configuraciones de la app desde un json
 */
public class AppSettingsManager {
    private static final String SETTINGS_FILENAME = "settings.json";
    private static AppSettings mSettings;

    private Context mContext;

    AppSettingsManager(Context context) {
        mContext = context;
    }

    public static AppSettingsManager getInstance(Context context){
        return new AppSettingsManager(context);
    }

    public AppSettings load() throws IOException  {
        InputStream in = mContext.getResources().getAssets().open(SETTINGS_FILENAME);
        String str = IOUtil.streamToString(in);

        // An empty asset returns null and leaves any previously loaded settings in place.
        // getSettings and getFleet return null until a load succeeds.
        if (str.length() > 0) {
            mSettings = JsonHelper.fromJson(str, AppSettings.class);
            return mSettings;
        }

        return null;
    }

    public AppSettings getSettings() {
        return mSettings;
    }

    public AppSettings.Fleet getFleet() {
        return mSettings != null ? mSettings.getFleet() : null;
    }
}
