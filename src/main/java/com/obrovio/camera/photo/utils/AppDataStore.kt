/*
 * Keeps the camera's aspect ratio, flash mode and HDR setting in one preferences file. Each getter
 * maps the stored snapshot to one value, falling back to a default until something is saved. The
 * save functions suspend until their edit is written.
 */
package com.obrovio.camera.photo.utils

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

object AppDataStore {

    /**
     * The delegate builds the DataStore once and shares it with every Context passed in.
     */
    private val Context.dataStore by preferencesDataStore(name = "camera_prefs")

    private val aspectRatioKey = intPreferencesKey("aspect_ratio")
    private val FLASH_MODE_KEY = intPreferencesKey("flash_mode")
    private val hdrOnKey = booleanPreferencesKey("hdr_on")

    /**
     * Emits 1 until a ratio is saved, and emits again whenever any key in the file changes.
     */
    fun getAspectRatioFlow(context: Context): Flow<Int> =
        context.dataStore.data.map { prefs ->
            prefs[aspectRatioKey] ?: 1
        }

    fun getFlashFlow(context: Context): Flow<Int> =
        context.dataStore.data.map { prefs ->
            prefs[FLASH_MODE_KEY] ?: 0
        }

    fun getHdrFlow(context: Context): Flow<Boolean> =
        context.dataStore.data.map { prefs ->
            prefs[hdrOnKey] ?: false
        }

    suspend fun saveAspectRatio(context: Context, ratio: Int) {
        context.dataStore.edit { prefs ->
            prefs[aspectRatioKey] = ratio
        }
    }

    suspend fun saveFlash(context: Context, mode: Int) {
        context.dataStore.edit { prefs ->
            prefs[FLASH_MODE_KEY] = mode.coerceIn(0, 2)
        }
    }

    suspend fun saveHdr(context: Context, on: Boolean) {
        context.dataStore.edit { prefs ->
            prefs[hdrOnKey] = on
        }
    }
}
