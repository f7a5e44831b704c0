/*
 * Persists the chosen aspect ratio number through AppDataStore from a coroutine.
 */
package com.obrovio.camera.photo.screens

import android.content.Context
import com.obrovio.camera.photo.utils.AppDataStore

internal suspend fun storeAspectRatio(
    context: Context,
    next: Int
) {
    AppDataStore.saveAspectRatio(context, next)
}
