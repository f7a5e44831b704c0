/*
 * Shows a full-screen CameraX preview and takes a photo into outputPath, then hands the path and a
 * sampled orientation to onPhotoCaptured. Aspect ratio, HDR and flash mode are read from
 * AppDataStore flows and written back by the on-screen toggles. The camera is rebound through
 * CameraController whenever the ratio, HDR or snapped device rotation changes. Each bind returns
 * an ImageCapture and a Camera that are kept in state and used for tap-to-focus, pinch zoom, flash
 * and capture. On the capture button, touch-down requests orientation degrees before the click
 * starts the capture, so the two run in that order.
 */
package com.obrovio.camera.photo.screens

import android.Manifest
import android.content.pm.PackageManager
import android.view.MotionEvent
import android.view.OrientationEventListener
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.Camera
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.view.PreviewView
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.pointerInteropFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import java.io.File
import kotlin.math.abs
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import com.obrovio.camera.photo.camera.CameraController
import com.obrovio.camera.photo.components.FocusIndicator
import com.obrovio.camera.photo.components.ZoomIndicator
import com.obrovio.camera.photo.utils.AppDataStore
import com.obrovio.camera.photo.utils.OrientationSensorHelper
import com.obrovio.cameralib.R
import androidx.core.content.ContextCompat

/**
 * The opt-in is required by pointerInteropFilter on the capture button, which reads raw
 * MotionEvents.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun MainScreen(
    outputPath: String,
    onPhotoCaptured: (String, Float) -> Unit,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Set from the orientation callback requested on touch-down of the capture button and passed
    // to onPhotoCaptured; it stays 0 until that callback has run at least once.
    var capturedDegrees by remember { mutableStateOf(0f) }

    // Both stay null until CameraController's bind callback fires, so every use goes through a
    // null check or a safe call.
    var imageCapture by remember { mutableStateOf<ImageCapture?>(null) }
    var cameraInstance by remember { mutableStateOf<Camera?>(null) }

    // Remembered so that the same view instance survives recompositions and every rebind;
    // FIT_CENTER fits the stream inside the aspect-ratio box, and COMPATIBLE mode renders through
    // a TextureView.
    val previewView = remember {
        PreviewView(context).apply {
            scaleType = PreviewView.ScaleType.FIT_CENTER
            implementationMode = PreviewView.ImplementationMode.COMPATIBLE
        }
    }

    // Collecting DataStore values
    val aspectRatio by AppDataStore.getAspectRatioFlow(context).collectAsState(initial = 1)
    // The State object is kept as well as its value because the HDR toggle passes the whole State
    // to storeHdr.
    val hdrEnabledState = AppDataStore.getHdrFlow(context).collectAsState(initial = false)
    val hdrEnabled by hdrEnabledState
    // Until the flow emits, flash is treated as off.
    val flashMode by AppDataStore.getFlashFlow(context).collectAsState(initial = 0) // 0=OFF, 1=ON, 2=AUTO

    // Stored codes map to width/height ratios, for example 0 gives 0.75 and 1 gives 0.5625. The
    // initial value 1 means the box starts at 9:16 until the stored value arrives. The ratio
    // toggle only writes 0 or 1, so 1:1 appears only for another stored code.
    val aspectRatioValue = when (aspectRatio) {
        0 -> 3f / 4f
        1 -> 9f / 16f
        else -> 1f / 1f // 1x1
    }

    // Holds the last ratio requested by a pinch, for the zoom indicator; it starts at 1 and is not
    // read back from the camera.
    var zoomLevel by remember { mutableStateOf(1f) }
    var showZoomIndicator by remember { mutableStateOf(false) }
    // Checked once per composition lifetime; without a flash unit the flash button is never shown.
    val hasFlash = remember {
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)
    }
    // Tap position in pixels relative to the aspect-ratio box; null hides the focus indicator.
    var focusIndicatorOffset by remember { mutableStateOf<Offset?>(null) }

    // When false, the preview is replaced by a still bitmap and the controls by a spinner. A
    // failed capture sets it back to true, while a successful save leaves it false.
    var isCaptureEnabled by remember { mutableStateOf(true) }
    // Set true just before takePicture and false in both save callbacks.
    var isCaptureInProgress by remember { mutableStateOf(false) }

    // A denial only shows a short toast; camera binding is driven by the effect keyed further
    // down, not by this result.
    val cameraPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
        onResult = { isGranted ->
            if (!isGranted) {
                Toast.makeText(context, "Permiso de cámara denegado", Toast.LENGTH_SHORT).show()
            }
        }
    )

    // Scope tied to this composition, used for DataStore writes, the focus-indicator timer and the
    // capture call.
    val coroutineScope = rememberCoroutineScope()

    // Kept as float state so that the rebind effect key and the zoom indicator's rotate modifier
    // both react to changes.
    val rotationAngle = remember { mutableFloatStateOf(0f) }
    val orientationListener = remember {
        object : OrientationEventListener(context) {
            /**
             * Snaps to 0, 90, 180 or 270. For example 44 gives 89/90 = 0, so 0; 46 gives 1, so 90;
             * 300 gives 3, so 270; 320 gives 4, and 4 % 4 = 0, so 0.
             */
            override fun onOrientationChanged(orientation: Int) {
                // ORIENTATION_UNKNOWN is reported when the device lies flat; returning keeps the
                // last snapped angle.
                if (orientation == ORIENTATION_UNKNOWN) return
                // Snap to the nearest right angle
                rotationAngle.floatValue = (((orientation + 45) / 90) % 4 * 90).toFloat()
            }
        }
    }

    // The sensor listener is enabled only while this screen is in the composition, and disabled
    // when it leaves.
    DisposableEffect(Unit) {
        orientationListener.enable()
        onDispose {
            orientationListener.disable()
        }
    }

    // Runs once on first composition and only asks when the permission is not already granted.
    LaunchedEffect(Unit) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
            != PackageManager.PERMISSION_GRANTED
        ) {
            cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    // Reruns whenever the ratio, HDR flag or snapped rotation changes; since the angle only takes
    // right-angle values, turning the device rebinds only when it crosses a 45° boundary. Each run
    // stops the camera before starting it again. flashMode is not a key, so it is applied from the
    // stored value at each bind.
    LaunchedEffect(aspectRatio, hdrEnabled, rotationAngle.floatValue) {
        CameraController.stopCamera()
        CameraController.startCamera(
            context = context,
            lifecycleOwner = lifecycleOwner,
            previewView = previewView,
            aspectRatio = aspectRatio,
            isHdr = hdrEnabled,
            rotation = rotationAngle.floatValue
        ) { capture, camera ->
            imageCapture = capture
            // Each bind may return a new ImageCapture, so the stored flash preference is applied
            // to whichever instance arrives.
            cameraInstance = camera
            // Apply stored flash preference
            imageCapture?.flashMode = when (flashMode) {
                // Stored 1 maps to on and 2 to auto; 0 or any other value maps to off.
                1 -> ImageCapture.FLASH_MODE_ON
                2 -> ImageCapture.FLASH_MODE_AUTO
                else -> ImageCapture.FLASH_MODE_OFF
            }
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
    ) {
        // The centred box matches the preview's aspect ratio, and the PreviewView fills it, so
        // gesture offsets here are also in the PreviewView's coordinate space.
        Box(
            modifier = Modifier
                .align(Alignment.Center)
                .aspectRatio(aspectRatioValue)
                .pointerInput(Unit) {
                    // A tap shows the indicator, builds a metering point at the tap position and
                    // asks the bound camera to focus and meter there. Before a bind it only shows
                    // the indicator.
                    detectTapGestures { tapOffset ->
                        focusIndicatorOffset = tapOffset
                        val factory = previewView.meteringPointFactory
                        // createPoint takes view pixel coordinates, which the tap offset already
                        // is because the preview fills this box.
                        val point = factory.createPoint(tapOffset.x, tapOffset.y)
                        val action = FocusMeteringAction.Builder(point).build()
                        cameraInstance?.cameraControl?.startFocusAndMetering(action)
                        // Hides the indicator one second after the tap.
                        coroutineScope.launch {
                            delay(1000)
                            focusIndicatorOffset = null
                        }
                    }
                }
                .pointerInput(Unit) {
                    // Only the zoom factor of the transform is used; pan, centroid and rotation
                    // are ignored.
                    detectTransformGestures(panZoomLock = false) { _, _, zoom, _ ->
                        if (abs(1f - zoom) > 0.01f) {
                            val zoomState = cameraInstance?.cameraInfo?.zoomState?.value
                            // Before the camera is bound there is no zoom state, and the gesture
                            // is ignored.
                            if (zoomState == null) return@detectTransformGestures
                            val currentZoomRatio = zoomState.zoomRatio
                            val newZoomRatio = (currentZoomRatio * zoom).coerceIn(
                                zoomState.minZoomRatio,
                                zoomState.maxZoomRatio
                            )
                            cameraInstance?.cameraControl?.setZoomRatio(newZoomRatio)
                            // Mirrors the requested ratio for the indicator and reveals it.
                            zoomLevel = newZoomRatio
                            showZoomIndicator = true
                        }
                    }
                }
        ) {
            // After the capture button is pressed, the last preview frame is shown as a static
            // image instead of the live view.
            if (isCaptureEnabled) {
                AndroidView(
                    factory = { previewView },
                    modifier = Modifier.fillMaxSize()
                )

                // Centres a 40dp indicator on the tap. The size is converted to pixels to match
                // the tap offset; at density 2.75, 40dp is 110px, so a tap at (300, 500) places it
                // at (245, 445).
                focusIndicatorOffset?.let { offset ->
                    val size = with(LocalDensity.current) { (40.dp).toPx() }
                    val xOffset = offset.x - size / 2
                    val yOffset = offset.y - size / 2
                    FocusIndicator(
                        modifier = Modifier.offset { IntOffset(xOffset.toInt(), yOffset.toInt()) }
                    )
                }
            } else {
                // If the view has no frame to return, nothing is drawn in the box.
                previewView.bitmap?.let { bmp ->
                    Image(
                        bitmap = bmp.asImageBitmap(),
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )
                }
            }
        }

        // The trailing callback clears the flag to hide the indicator; maxZoom falls back to the
        // current level when no zoom state is available.
        if (showZoomIndicator) {
            ZoomIndicator(
                zoom = zoomLevel,
                visible = showZoomIndicator,
                maxZoom = cameraInstance?.cameraInfo?.zoomState?.value?.maxZoomRatio ?: zoomLevel,
                modifier = Modifier.align(Alignment.Center).rotate(rotationAngle.floatValue)
            ) { showZoomIndicator = false }
        }

        // ── Flash button en la esquina superior derecha ──
        if (hasFlash && isCaptureEnabled) {
            // The icon and description follow the stored mode, so they change only after the
            // DataStore flow emits the new value.
            val (flashIconRes, flashDescription) = when (flashMode) {
                0 -> R.drawable.ic_flash_off to "Flash Off"
                1 -> R.drawable.ic_flash_on to "Flash On"
                2 -> R.drawable.ic_flash_auto to "Flash Auto"
                else -> R.drawable.ic_flash_off to "Flash"
            }
            // Cycles 0 to 1 to 2 and back to 0. The mode is saved asynchronously, but it is also
            // set on the current ImageCapture right away, so a capture taken before the flow emits
            // already uses it.
            IconButton(
                onClick = {
                    val newMode = (flashMode + 1) % 3
                    coroutineScope.launch { saveFlashMode(context, newMode) }
                    imageCapture?.flashMode = when (newMode) {
                        1 -> ImageCapture.FLASH_MODE_ON
                        2 -> ImageCapture.FLASH_MODE_AUTO
                        else -> ImageCapture.FLASH_MODE_OFF
                    }
                },
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = 48.dp, end = 16.dp)
            ) {
                Icon(
                    painter = painterResource(id = flashIconRes),
                    contentDescription = flashDescription,
                    tint = Color.White
                )
            }
        }

        // **Bottom bar flotante**
        BoxWithConstraints(Modifier.fillMaxSize()) {
            // The bottom bar takes 20% of the full screen height and overlays the preview with a
            // half-transparent background.
            val heightBottom = maxHeight * 0.2f
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(heightBottom)
                    .align(Alignment.BottomCenter)
                    .background(Color.Black.copy(alpha = 0.5f))
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 8.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp),
                        horizontalArrangement = Arrangement.SpaceEvenly,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The controls show only while capture is enabled; otherwise a spinner
                        // takes their place.
                        if (isCaptureEnabled) {
                            // Aspect Ratio toggle
                            Box(
                                modifier = Modifier
                                    .size(60.dp)
                                    .clickable {
                                        // Switches between 1 (16:9) and 0 (4:3), and any other
                                        // stored code goes to 1. The write flows back through
                                        // aspectRatio and triggers the rebind effect.
                                        val newRatio = if (aspectRatio == 1) 0 else 1
                                        coroutineScope.launch { storeAspectRatio(context, newRatio) }
                                    },
                                contentAlignment = Alignment.Center
                            ) {
                                Text(
                                    text = when (aspectRatio) {
                                        0 -> "4:3"
                                        1 -> "16:9"
                                        else -> "1:1"
                                    },
                                    color = Color.White
                                )
                            }
                            // Capture
                            Button(
                                onClick = {
                                    if (isCaptureEnabled) {
                                        // Cleared before the coroutine starts, which hides the
                                        // controls and freezes the preview, so repeated taps
                                        // cannot start a second capture.
                                        isCaptureEnabled = false
                                        coroutineScope.launch {
                                            // If the camera has not finished binding, there is
                                            // nothing to capture, so capture is enabled again and
                                            // the launch exits here.
                                            val capture = imageCapture ?: run {
                                                isCaptureEnabled = true
                                                return@launch
                                            }
                                            isCaptureInProgress = true
                                            // The file is written straight to outputPath.
                                            // Callbacks run on the main executor, so the Compose
                                            // state writes inside them happen on the main thread.
                                            capture.takePicture(
                                                ImageCapture.OutputFileOptions.Builder(File(outputPath)).build(),
                                                ContextCompat.getMainExecutor(context),
                                                object : ImageCapture.OnImageSavedCallback {
                                                    override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
                                                        isCaptureInProgress = false
                                                        // The success path leaves capture disabled, so the
                                                        // frozen frame and spinner remain while the caller
                                                        // receives the path and degrees.
                                                        onPhotoCaptured(outputPath, capturedDegrees)
                                                    }

                                                    // The progress flag is cleared here, and
                                                    // capture is enabled again.
                                                    override fun onError(exception: ImageCaptureException) {
                                                        isCaptureInProgress = false
                                                        isCaptureEnabled = true
                                                    }
                                                }
                                            )
                                        }
                                    }
                                }, modifier = Modifier.pointerInteropFilter { event ->
                                    if (event.action == MotionEvent.ACTION_DOWN) {
                                        // On touch-down, the orientation is requested and element
                                        // 1 plus 90 is stored in capturedDegrees.
                                        OrientationSensorHelper.getOrientationDegrees(context) { orientation ->
                                            capturedDegrees = (orientation[1]) + 90
                                        }
                                    }
                                    // Returning false leaves the event unconsumed, so the Button
                                    // still receives the press and runs its onClick.
                                    false
                                },
                                enabled = isCaptureEnabled,
                                colors = ButtonDefaults.buttonColors(containerColor = Color.Transparent),
                                elevation = ButtonDefaults.buttonElevation(defaultElevation = 0.dp),
                                contentPadding = PaddingValues(0.dp)
                            ) {}

                            // HDR toggle
                            val interactionSource = remember { MutableInteractionSource() }
                            // The HDR toggle has no ripple. Its write is read back through
                            // hdrEnabled, which is a rebind key, so toggling restarts the camera.
                            Box(
                                modifier = Modifier
                                    .size(60.dp)
                                    .clickable(interactionSource = interactionSource,
                                        indication = null,
                                        onClick = {
                                            coroutineScope.launch {
                                                storeHdr(context, hdrEnabledState)
                                            }
                                        }),
                                contentAlignment = Alignment.Center
                            ) {
                                Text(
                                    text = if (hdrEnabled) "HDR ON" else "HDR OFF",
                                    color = Color.White
                                )
                            }
                        } else {
                            Box(
                                contentAlignment = Alignment.Center
                            ) {
                                // Shown in place of the controls while capture is disabled, which
                                // after a successful save is for the rest of this screen's life.
                                CircularProgressIndicator(
                                    modifier = Modifier.size(100.dp),
                                    color = Color(0xFFFFA200),
                                    strokeWidth = 8.dp
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
