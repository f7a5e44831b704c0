/*
 * Persists the given flash mode number through AppDataStore from a coroutine.
 */
package com.obrovio.camera.photo.screens

import android.content.Context
import com.obrovio.camera.photo.utils.AppDataStore

internal suspend fun saveFlashMode(context: Context, nextMode: Int) {
    AppDataStore.saveFlash(context, nextMode)
}
