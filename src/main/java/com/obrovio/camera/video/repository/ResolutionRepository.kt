/*
 * Stores the chosen video Quality in the app's preferences DataStore and exposes it as a Flow. The
 * flow reads SELECTED_QUALITY_KEY, and saveSelectedQuality writes it, with qualityToString and
 * stringToQuality as the paired conversion.
 */
package com.obrovio.camera.video.repository

import android.content.Context
import androidx.camera.video.Quality
import androidx.datastore.preferences.core.edit
import com.obrovio.camera.video.datastore.SELECTED_QUALITY_KEY
import com.obrovio.camera.video.datastore.dataStore
import com.obrovio.camera.video.utils.qualityToString
import com.obrovio.camera.video.utils.stringToQuality
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class ResolutionRepository(private val context: Context) {

    // Falls back to HD when nothing is stored or the stored value can't be parsed
    val selectedQualityFlow: Flow<Quality> = context.dataStore.data
        .map { preferences ->
            preferences[SELECTED_QUALITY_KEY]?.let {
                try {
                    stringToQuality(it)
                } catch (e: Exception) {
                    Quality.HD
                }
            } ?: Quality.HD
        }

    /**
     * Suspends until the DataStore edit finishes, after which collectors of selectedQualityFlow
     * receive the new value.
     */
    suspend fun saveSelectedQuality(quality: Quality) {
        context.dataStore.edit { preferences ->
            preferences[SELECTED_QUALITY_KEY] = qualityToString(quality)
        }
    }
}
