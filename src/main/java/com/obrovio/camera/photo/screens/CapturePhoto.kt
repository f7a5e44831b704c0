/*
 * Starts a still capture written straight to the file at outputPath, with results handled by a
 * PhotoCaptureCallback.
 */
package com.obrovio.camera.photo.screens

import android.content.Context
import androidx.camera.core.ImageCapture
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import java.io.File

internal fun capturePhoto(
    imageCaptureState: MutableState<ImageCapture?>,
    outputPath: String,
    context: Context,
    onPhotoCaptured: (String, Float) -> Unit,
    isCaptureInProgressState: MutableState<Boolean>,
    capturedDegreesState: MutableState<Float>
) {
    // With no ImageCapture set yet, it returns without capturing or touching any state.
    val imageCapture = imageCaptureState.value ?: return
    val photoFile = File(outputPath)
    val outputOptions = ImageCapture.OutputFileOptions.Builder(photoFile).build()

    imageCapture.takePicture(
        outputOptions,
        ContextCompat.getMainExecutor(context),
        PhotoCaptureCallback(
            onPhotoCaptured = onPhotoCaptured,
            photoFile = photoFile,
            isCaptureInProgressState = isCaptureInProgressState,
            capturedDegreesState = capturedDegreesState,
            context = context
        )
    )
}
