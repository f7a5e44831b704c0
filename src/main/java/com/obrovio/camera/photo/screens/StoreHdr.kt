/*
 * Saves the opposite of the current HDR setting, so each call toggles the stored value.
 */
package com.obrovio.camera.photo.screens

import android.content.Context
import androidx.compose.runtime.State
import com.obrovio.camera.photo.utils.AppDataStore

internal suspend fun storeHdr(
    context: Context,
    isHdrEnabledState: State<Boolean>
) {
    val nextHdrState = !isHdrEnabledState.value
    AppDataStore.saveHdr(context, nextHdrState)
}
