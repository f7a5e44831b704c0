package com.obrovio.camera.video.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.delay

/** Shows the focus indicator at the offset for one second. */
internal suspend fun MutableState<Offset?>.showFocus(offset: Offset) {
    value = offset
    // If another call set a newer offset meanwhile, this call still clears it.
    delay(1000)
    value = null
}
