/*
 * Maps device tilt readings to four angles and writes them into the OrientationManager's flow;
 * unknown readings are dropped, keeping the last value.
 */
package com.obrovio.camera.photo.orientation

import android.content.Context
import android.view.OrientationEventListener

class OrientationListener(
    context: Context,
    private val manager: OrientationManager
) : OrientationEventListener(context) {

    override fun onOrientationChanged(orientation: Int) {
        if (orientation == ORIENTATION_UNKNOWN) return

        // Snap the sensor angle to the nearest quarter turn
        manager._angle.value = when {
            orientation in 315..359 || orientation in 0..44 -> 0
            // A reading of 100 lands here and publishes 90.
            orientation in 45..134 -> 90
            orientation in 135..224 -> 180
            orientation in 225..314 -> 270
            else -> 0
        }
    }
}
