/*
 * Stops the screen orientation listener when its disposable effect leaves composition.
 */
package com.obrovio.camera.photo.screens

import androidx.compose.runtime.DisposableEffectResult

class OrientationDisposable(private val orientationListener: ScreenOrientationListener) :
    DisposableEffectResult {
    override fun dispose() {
        orientationListener.disable()
    }

}
