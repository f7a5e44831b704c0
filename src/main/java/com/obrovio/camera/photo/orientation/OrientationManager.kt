/*
 * Owns the snapped device angle, starting at 0, and the listener writing it; updates arrive only
 * after enable.
 */
package com.obrovio.camera.photo.orientation

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class OrientationManager(context: Context) {
    internal val _angle: MutableStateFlow<Int> = MutableStateFlow(0)
    val angle: StateFlow<Int> = _angle

    private val listener = OrientationListener(context, this)

    fun enable() {
        // With no usable sensor, angle keeps its value.
        if (listener.canDetectOrientation()) {
            listener.enable()
        }
    }

    fun disable() {
        listener.disable()
    }
}
