/*
 * Hides the focus indicator one second after it is called by clearing its offset to null.
 */
package com.obrovio.camera.photo.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.delay

internal suspend fun resetFocusIndicator(
    focusIndicatorOffsetState: MutableState<Offset?>
) {
    delay(1000L)
    focusIndicatorOffsetState.value = null
}
