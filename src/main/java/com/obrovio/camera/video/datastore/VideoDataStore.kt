package com.obrovio.camera.video.datastore

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore

/** The video screen's own preferences file (the photo screen owns "camera_prefs"). */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "video_prefs")

/**
 * A key inside "video_prefs". Its value is a string, so a quality is stored by name.
 */
val SELECTED_QUALITY_KEY = stringPreferencesKey("selected_quality")
