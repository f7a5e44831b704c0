/*
 * Receives CameraX's result for one file capture: both outcomes clear the in-progress flag,
 * success also stops the camera and reports the path and stored degrees, failure logs and shows a
 * short toast.
 */
package com.obrovio.camera.photo.screens

import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.compose.runtime.MutableState
import com.obrovio.camera.photo.camera.CameraController
import java.io.File

class PhotoCaptureCallback(
    private val onPhotoCaptured: (String, Float) -> Unit,
    private val photoFile: File,
    private val isCaptureInProgressState: MutableState<Boolean>,
    private val capturedDegreesState: MutableState<Float>,
    private val context: Context
) : ImageCapture.OnImageSavedCallback {

    override fun onCaptureStarted() {
    }

    override fun onImageSaved(output: ImageCapture.OutputFileResults) {
        isCaptureInProgressState.value = false
        CameraController.stopCamera()
        // The degrees come from capturedDegreesState as it stands when saving finishes, not when
        // the shot was taken.
        onPhotoCaptured(photoFile.absolutePath, capturedDegreesState.value)
    }

    override fun onError(exception: ImageCaptureException) {
        Log.e("CameraDebug", "Error al capturar imagen: ${exception.message}", exception)
        // onPhotoCaptured is not called on error.
        isCaptureInProgressState.value = false
        Toast.makeText(context, "Error: ${exception.message}", Toast.LENGTH_SHORT).show()
    }

}
