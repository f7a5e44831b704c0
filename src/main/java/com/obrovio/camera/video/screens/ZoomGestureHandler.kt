/*
 * Pinch-to-zoom handler for Compose pointerInput. Each transform gesture scales the camera's
 * current zoom ratio and clamps it to the camera's limits. It then applies the ratio through
 * CameraControl and copies it into zoomRatio state.
 */
package com.obrovio.camera.video.screens

import androidx.camera.core.Camera
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class ZoomGestureHandler(
    private val cameraInstance: MutableState<Camera?>,
    private val zoomRatio: MutableState<Float>
): PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTransformGestures { _, _, zoom, _ ->
            cameraInstance.value?.let { cameraObj ->
                val previousZoomValue = cameraObj.cameraInfo?.zoomState?.value
                    ?: return@detectTransformGestures
                // The pinch factor multiplies the camera's last reported ratio, so 2.0 times a 1.5
                // pinch gives 3.0, which is then clamped to the minimum and maximum ratios.
                val currentZoom = previousZoomValue.zoomRatio * zoom
                val boundedZoom = currentZoom.coerceIn(
                    previousZoomValue.minZoomRatio,
                    previousZoomValue.maxZoomRatio
                )
                cameraInstance.value!!.cameraControl.setZoomRatio(boundedZoom)
                zoomRatio.value = boundedZoom
            }
        }
    }
}
