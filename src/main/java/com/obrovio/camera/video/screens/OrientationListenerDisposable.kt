/*
 * Returned from a DisposableEffect so that leaving the composition disables the wrapped
 * orientation listener and stops its callbacks.
 */
package com.obrovio.camera.video.screens

import android.view.OrientationEventListener
import androidx.compose.runtime.DisposableEffectResult

internal class OrientationListenerDisposable(private val listener: OrientationEventListener) : DisposableEffectResult {
    override fun dispose() {
        listener.disable()
    }
}
