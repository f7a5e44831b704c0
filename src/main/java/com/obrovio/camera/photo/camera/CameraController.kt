package com.obrovio.camera.photo.camera

import android.content.Context
import android.util.Log
import android.view.Surface
import androidx.camera.core.AspectRatio
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.extensions.ExtensionMode
import androidx.camera.extensions.ExtensionsManager
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner

/**
 * Binds the preview and the still capture of the back camera for the photo screen. aspectRatio is
 * the stored index (0 = 4:3, 1 = 16:9, other = 1:1 cropped from 4:3); isHdr selects the HDR
 * extension when the device offers it; rotation is the device angle snapped to a right angle.
 */
object CameraController {
    private const val TAG = "CameraController"
    private var cameraProvider: ProcessCameraProvider? = null

    fun startCamera(
        context: Context,
        lifecycleOwner: LifecycleOwner,
        previewView: PreviewView,
        aspectRatio: Int,
        isHdr: Boolean,
        rotation: Float,
        onReady: (ImageCapture?, Camera?) -> Unit
    ) {
        // Only index 1 binds at 16:9. Index 0 and the 1:1 crop both bind at 4:3.
        val ratio = if (aspectRatio == 1) AspectRatio.RATIO_16_9 else AspectRatio.RATIO_4_3
        // 90 and 270 map to the opposite Surface constants. An angle that is not exactly 0, 90,
        // 180 or 270 after toInt falls back to ROTATION_0.
        val targetRotation = when (rotation.toInt()) {
            90 -> Surface.ROTATION_270
            180 -> Surface.ROTATION_180
            270 -> Surface.ROTATION_90
            else -> Surface.ROTATION_0
        }
        val providerFuture = ProcessCameraProvider.getInstance(context)
        providerFuture.addListener({
            try {
                val provider = providerFuture.get()
                // Kept so that stopCamera can unbind outside this callback.
                cameraProvider = provider
                val preview = Preview.Builder().setTargetAspectRatio(ratio).build()
                preview.setSurfaceProvider(previewView.surfaceProvider)
                val imageCapture = ImageCapture.Builder()
                    .setTargetAspectRatio(ratio)
                    .setTargetRotation(targetRotation)
                    .setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY)
                    .build()
                // Unbinds everything first, so a restart with another ratio or HDR choice replaces
                // the old use cases. A bind failure is only logged, and onReady is then not
                // called.
                val bind = { selector: CameraSelector ->
                    try {
                        provider.unbindAll()
                        val camera = provider.bindToLifecycle(lifecycleOwner, selector, preview, imageCapture)
                        onReady(imageCapture, camera)
                    } catch (e: Exception) {
                        Log.e(TAG, "Camera could not be bound", e)
                    }
                }
                // Without the vendor's extensions library on the device there is no HDR mode.
                val extensionsFuture = if (isHdr) {
                    try {
                        ExtensionsManager.getInstanceAsync(context, provider)
                    } catch (e: LinkageError) {
                        null
                    }
                } else null
                if (extensionsFuture != null) {
                    extensionsFuture.addListener({
                        // Runs on the main executor. When the device has no HDR extension for the
                        // back camera, the plain back camera is bound instead.
                        val extensions = extensionsFuture.get()
                        val selector = CameraSelector.DEFAULT_BACK_CAMERA
                        bind(
                            if (extensions.isExtensionAvailable(selector, ExtensionMode.HDR))
                                extensions.getExtensionEnabledCameraSelector(selector, ExtensionMode.HDR)
                            else selector
                        )
                    }, ContextCompat.getMainExecutor(context))
                } else {
                    bind(CameraSelector.DEFAULT_BACK_CAMERA)
                }
            } catch (e: Exception) {
                Log.e(TAG, "Camera provider not available", e)
            }
        }, ContextCompat.getMainExecutor(context))
    }

    fun stopCamera() {
        cameraProvider?.unbindAll()
    }
}
