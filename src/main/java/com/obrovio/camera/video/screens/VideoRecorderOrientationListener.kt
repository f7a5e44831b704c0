/*
 * Turns device tilt reports into one of four orientations and stores the result in Compose state.
 * It also sets the VideoCapture target rotation, so recordings match how the phone is held.
 */
package com.obrovio.camera.video.screens

import android.content.Context
import android.view.OrientationEventListener
import androidx.camera.video.Recorder
import androidx.camera.video.VideoCapture
import androidx.compose.runtime.MutableState

internal class VideoRecorderOrientationListener(
    context: Context,
    private val orientationDegrees: MutableState<Int>,
    private val videoCapture: MutableState<VideoCapture<Recorder>?>
) : OrientationEventListener(context) {
    override fun onOrientationChanged(angle: Int) {
        if (angle == ORIENTATION_UNKNOWN) return
        // Each reading snaps to the nearest quarter turn, counted opposite to the tilt: 100° gives
        // 270, and both 350° and 20° give 0.
        val newOrientation = when (angle) {
            in 45..134 -> 270
            in 135..224 -> 180
            in 225..314 -> 90
            else -> 0
        }
        orientationDegrees.value = newOrientation
        // Degrees to Surface.ROTATION_* values
        val rotation = when (orientationDegrees.value) {
            90 -> 1
            180 -> 2
            270 -> 3
            else -> 0
        }
        videoCapture.value?.targetRotation = rotation
    }
}
