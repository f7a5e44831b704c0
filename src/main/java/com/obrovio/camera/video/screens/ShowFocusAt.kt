/*
 * Forwards a tap offset to the showFocus extension of the shared focus-offset state.
 */
package com.obrovio.camera.video.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.showFocusAt(offset: Offset, focusOffset: MutableState<Offset?>) {
    focusOffset.showFocus(offset)
}
