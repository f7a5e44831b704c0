/*
 * Turns device tilt readings into a UI rotation angle in a Compose float state, written only when
 * the angle changes.
 */
package com.obrovio.camera.photo.screens

import android.content.Context
import android.view.OrientationEventListener
import androidx.compose.runtime.MutableFloatState

class ScreenOrientationListener(
    context: Context,
    private val rotationAngleState: MutableFloatState
) : OrientationEventListener(context) {
    override fun onOrientationChanged(orientation: Int) {
        // Rotation that counter-turns the UI against the device angle
        val angle = when {
            orientation in 315..360 ||
                orientation in 0..45 -> 0f
            // A reading of 90 lands here and gives 270.
            orientation in 46..135 -> 270f
            orientation in 136..225 -> 180f
            orientation in 226..314 -> 90f
            else -> 0f
        }
        // Equal values are skipped, so small tilts cause no state writes.
        if (rotationAngleState.floatValue != angle) {
            rotationAngleState.floatValue = angle
        }
    }

}
