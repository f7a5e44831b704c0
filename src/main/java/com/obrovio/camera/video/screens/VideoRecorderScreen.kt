/*
 * Shows a full-screen back-camera preview with CameraX, records one video straight to outputPath,
 * then asks the user to accept or reject it. The PreviewView factory waits on the provider future,
 * then builds and binds the first Preview and VideoCapture. A later quality change from the view
 * model unbinds and rebinds with a new Recorder. A small state machine (Idle, Recording, Decision)
 * follows the recording events, and keyed effects tick the elapsed time and poll the file size
 * while Recording, stopping the recording when an optional limit is reached. Accepting hands the
 * file to the gallery helper and returns the path to the calling activity.
 */
package com.obrovio.camera.video.screens

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraMetadata
import android.util.Log
import android.view.OrientationEventListener
import android.view.Surface
import androidx.camera.camera2.interop.Camera2CameraInfo
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.Quality
import androidx.camera.video.QualitySelector
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import com.obrovio.camera.video.components.FocusIndicator
import com.obrovio.camera.video.components.ResolutionButton
import com.obrovio.camera.video.components.ZoomOverlay
import com.obrovio.camera.video.repository.ResolutionRepository
import com.obrovio.camera.video.utils.GalleryUtils
import com.obrovio.camera.video.viewmodel.ResolutionViewModel
import com.obrovio.cameralib.R
import java.io.File
import java.io.IOException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun VideoRecorderScreen(outputPath: String, maxSeconds: Long? = null, maxMegabytes: Long? = null) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Null when the context is not an Activity; in that case accepting neither sets a result nor
    // finishes anything.
    val activity = context as? Activity
    // remember creates this name once, from the current time. Recording writes to outputPath; this
    // file only appears in the log lines and in the reject button's delete.
    val tempFile = remember { File(context.cacheDir, "tmp_video_${System.currentTimeMillis()}.mp4") }

    // remember keeps one view model for the composable's lifetime. Its selectedQuality flow is a
    // key of the rebinding effect below.
    val viewModel = remember { ResolutionViewModel(ResolutionRepository(context)) }
    // HD is the value used before the flow's first emission.
    val selectedQuality by viewModel.selectedQuality.collectAsState(initial = Quality.HD)

    // Filled once from the back camera's supported qualities and passed to the resolution button.
    // It stays empty if no back camera is found.
    var availableResolutions by remember { mutableStateOf<List<Quality>>(emptyList()) }

    var focusOffset by remember { mutableStateOf<Offset?>(null)}
    val focusScope = rememberCoroutineScope()

    // Muestra el indicador de foco durante un segundo
    suspend fun showFocus(offset: Offset) {
        focusOffset = offset
        delay(1000)
        focusOffset = null
    }

    // Moves from Idle to Recording on the Start event and from Recording to Decision on Finalize.
    // It returns to Idle when the user accepts or rejects. Both timer effects and the controls key
    // off this value.
    var state by remember { mutableStateOf(RecorderState.Idle) }
    var elapsedSeconds by remember { mutableStateOf(0) }
    // Points at outputPath once a recording starts; the size poller reads its length.
    var recordedFile by remember { mutableStateOf<File?>(null) }

    // Handle of the active recording, used to stop it from the button or when a limit is reached.
    var recording by remember { mutableStateOf<Recording?>(null) }
    var videoCapture by remember { mutableStateOf<VideoCapture<Recorder>?>(null) }
    var preview by remember { mutableStateOf<Preview?>(null) }
    var cameraProvider by remember { mutableStateOf<ProcessCameraProvider?>(null) }
    // Set by each bindToLifecycle call. Tap focus and pinch zoom do nothing while it is null.
    var camera by remember { mutableStateOf<Camera?>(null) }

    // Rotación del dispositivo
    var deviceRotation by remember { mutableStateOf(0) }

    // Estado del zoom visual
    var zoomRatio by remember { mutableStateOf(1f) }
    var showZoomOverlay by remember { mutableStateOf(false) }

    // Size in MB, where 1 MB is 1,048,576 bytes. It is reset to 0 whenever the state is not
    // Recording.
    var currentSizeMB by remember { mutableStateOf(0.0) }

    // ---- 1. Referencias UI ----
    var previewViewRef by remember { mutableStateOf<PreviewView?>(null) }
    // This line is not remembered, so getInstance runs on every recomposition. Both the provider
    // effect and the preview factory wait on this future.
    val providerFuture = ProcessCameraProvider.getInstance(context)

    // ---- 3. Cámara Provider ----
    LaunchedEffect(providerFuture) {
        // get() waits until the process-wide provider is ready. Assigning it also restarts the
        // binding effect keyed on cameraProvider.
        cameraProvider = providerFuture.get()

        // Picks the first camera whose Camera2 LENS_FACING is BACK, the same facing as
        // DEFAULT_BACK_CAMERA used for binding, so the listed qualities belong to the recording
        // camera.
        cameraProvider?.let { provider ->
            provider.availableCameraInfos
                .firstOrNull { cameraInfo ->
                    Camera2CameraInfo.from(cameraInfo)
                        .getCameraCharacteristic(CameraCharacteristics.LENS_FACING) == CameraMetadata.LENS_FACING_BACK
                }
                ?.let { backCameraInfo ->
                    val qualities = QualitySelector.getSupportedQualities(backCameraInfo)
                    availableResolutions = qualities
                }
        }
    }

    // ---- 4. Orientación del dispositivo ----
    DisposableEffect(context) {
        val listener = object : OrientationEventListener(context) {
            override fun onOrientationChanged(orientation: Int) {
                // Without this return, the unknown value (-1) would fall into the else branch and
                // reset the rotation to ROTATION_0.
                if (orientation == ORIENTATION_UNKNOWN) return
                // Maps the sensor angle to a Surface rotation in 90-degree bands centred on each
                // axis. For example, 100 falls in 45..134 and gives ROTATION_270, while 350 and 20
                // both reach the else branch and give ROTATION_0.
                val rotation = when (orientation) {
                    in 45 until 135 -> Surface.ROTATION_270
                    in 135 until 225 -> Surface.ROTATION_180
                    in 225 until 315 -> Surface.ROTATION_90
                    else -> Surface.ROTATION_0
                }
                // State is written only when the band actually changes, so small sensor updates do
                // not recompose the overlay that reads deviceRotation.
                if (rotation != deviceRotation) {
                    deviceRotation = rotation
                    // The current VideoCapture gets the new rotation. One built later by a
                    // quality change starts with the last stored rotation.
                    videoCapture?.targetRotation = rotation
                }
            }
        }
        listener.enable()

        onDispose {
            // Stops sensor callbacks when the screen leaves composition or the context key
            // changes.
            listener.disable()
        }
    }

    // ---- 5. Vincular preview ----
    LaunchedEffect(selectedQuality, cameraProvider) {
        // The old use cases are released before the new VideoCapture is bound. While preview is
        // still null, only this unbind happens, and the factory listener does the first binding.
        cameraProvider?.unbindAll()
        preview?.let { prev ->
            val recorder = Recorder.Builder()
                .setQualitySelector(QualitySelector.from(selectedQuality))
                .build()

            // Starts from the stored rotation because the orientation listener only updates the
            // VideoCapture that exists when the angle changes.
            videoCapture = VideoCapture.withOutput(recorder).apply { targetRotation = deviceRotation }

            // Assumes the provider is already set whenever preview is non-null. Camera is also
            // assigned here, and tap focus and pinch zoom depend on it.
            camera = cameraProvider!!.bindToLifecycle(
                lifecycleOwner,
                CameraSelector.DEFAULT_BACK_CAMERA,
                prev,
                videoCapture!!
            )
        }
    }

    // One button toggles. While Recording, it asks the current recording to stop, and the later
    // Finalize event moves the state to Decision. Otherwise it starts a new recording into
    // outputPath. If videoCapture is not bound yet, the null-safe chain leaves recording null and
    // nothing starts.
    fun startOrStopRecording() {
        if (state == RecorderState.Recording) {
            recording?.stop()
        } else {
            recordedFile = File(outputPath)
            val outputOptions = FileOutputOptions.Builder(File(outputPath)).build()
            recording = videoCapture?.output
                ?.prepareRecording(context, outputOptions)
                ?.apply {
                    // Audio is enabled only when RECORD_AUDIO is already granted; otherwise the
                    // video is recorded without sound.
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
                        == PackageManager.PERMISSION_GRANTED
                    ) withAudioEnabled()
                }
                ?.start(ContextCompat.getMainExecutor(context)) { event ->
                    when (event) {
                        is VideoRecordEvent.Start -> state = RecorderState.Recording
                        is VideoRecordEvent.Finalize -> {
                            // Every Finalize event moves to Decision, whatever error value it
                            // carries, so any end of recording leads to the accept/reject
                            // controls.
                            state = RecorderState.Decision
                            Log.d("VideoDebug", "✅ Vídeo guardado en: ${tempFile.absolutePath}")
                        }
                    }
                }
        }
    }

    // ---- 7. Tiempo y duración ----
    LaunchedEffect(state) {
        // Each change of state cancels this block and starts it again. While Recording, it adds
        // one per second and asks the recording to stop once the count reaches maxSeconds (30
        // ticks for maxSeconds = 30). Idle resets the counter, while Decision keeps it for the
        // duration label.
        when (state) {
            RecorderState.Recording -> {
                while (state == RecorderState.Recording) {
                    delay(1000)
                    elapsedSeconds++
                    if (maxSeconds != null && elapsedSeconds >= maxSeconds) {
                        recording?.stop()
                    }
                }
            }
            RecorderState.Idle -> elapsedSeconds = 0
            else -> {}
        }
    }

    // Polls the output file's length every 500 ms while Recording. For example, 5,242,880 bytes /
    // 1,048,576 = 5.0 MB, which stops the recording when maxMegabytes is 5.
    LaunchedEffect(state) {
        if (state != RecorderState.Recording) {
            currentSizeMB = 0.0
            return@LaunchedEffect
        }

        while (state == RecorderState.Recording) {
            delay(500)
            recordedFile?.let {
                // Until the file exists, ticks leave the shown size unchanged.
                if (it.exists()) {
                    val sizeMB = it.length() / (1024.0 * 1024.0)
                    currentSizeMB = sizeMB
                    if (maxMegabytes != null && sizeMB >= maxMegabytes) {
                        recording?.stop()
                    }
                }
            }
        }
    }

    // Runs on first composition and on every new zoomRatio. A change within 500 ms cancels the
    // pending hide, so the overlay stays visible during a continuous pinch.
    LaunchedEffect(zoomRatio) {
        showZoomOverlay = true
        delay(500)
        showZoomOverlay = false
    }

    //---- 8. UI ----
    Box(modifier = Modifier
        .fillMaxSize()
        .pointerInput(Unit) {
            // Each tap launches its own coroutine that shows the indicator at the touch point for
            // one second, separate from the camera call.
            detectTapGestures(
                onTap = { offset ->

                    focusScope.launch {
                        showFocus(offset)
                    }

                    val meteringPoint = previewViewRef?.meteringPointFactory
                        ?.createPoint(offset.x, offset.y)

                    if (meteringPoint != null) {
                        // The tap offset is in Box coordinates, and the PreviewView fills the Box,
                        // so its metering factory converts the same point for the camera.
                        val action = FocusMeteringAction.Builder(meteringPoint).build()
                        camera?.cameraControl?.startFocusAndMetering(action)
                    }
                }
            )
        }
        .pointerInput(Unit) {
            // Only the pinch scale is used; pan and rotation are ignored. For example, a current
            // zoom of 2.0 times a zoomChange of 1.25 gives 2.5, clamped to 1..maxZoom. If
            // zoomState has no value yet, maxZoom falls back to 1 and every pinch yields 1.
            detectTransformGestures { _, _, zoomChange, _ ->
                camera?.let { cam ->
                    val currentZoom = cam.cameraInfo.zoomState.value?.zoomRatio ?: 1f
                    val zoomInfo = cam.cameraInfo.zoomState.value
                    val maxZoom = zoomInfo?.maxZoomRatio ?: 1f
                    val newZoom = (currentZoom * zoomChange).coerceIn(1f, maxZoom)
                    cam.cameraControl.setZoomRatio(newZoom)
                    // Holds the clamped ratio that was requested, not a value read back from the
                    // camera, for the overlay.
                    zoomRatio = newZoom
                }
            }
        }
    ) {
        //---- 8.1. Preview ----
        AndroidView(
            factory = { ctx ->
                val previewView = PreviewView(ctx)
                previewViewRef = previewView
                providerFuture.addListener({
                    // Runs on the main executor once the provider future completes. The surface
                    // provider connects this Preview use case to the PreviewView.
                    val newPreview = Preview.Builder().build().apply {
                        setSurfaceProvider(previewView.surfaceProvider)
                    }
                    // Storing the preview lets the quality effect rebind with it later.
                    preview = newPreview

                    val recorder = Recorder.Builder()
                        .setQualitySelector(QualitySelector.from(selectedQuality))
                        .build()
                    // Uses the quality and rotation current at the moment the listener runs.
                    videoCapture = VideoCapture.withOutput(recorder).apply { targetRotation = deviceRotation }
                    // The Camera returned here is kept so tap focus and pinch zoom work at once.
                    camera = cameraProvider!!.bindToLifecycle(
                        lifecycleOwner,
                        CameraSelector.DEFAULT_BACK_CAMERA,
                        newPreview,
                        videoCapture!!
                    )
                }, ContextCompat.getMainExecutor(ctx))
                previewView
            },
            modifier = Modifier.fillMaxSize()
        )

        //---- 8.2. Foco ----
        focusOffset?.let { offset ->
            FocusIndicator(
                Modifier.offset { IntOffset(offset.x.toInt() - 20, offset.y.toInt() - 20 ) }
            )
        }

        //---- 8.3. Zoom ----
        ZoomOverlay(zoomRatio, showZoomOverlay, deviceRotation)

        //---- 8.4. Controles ----
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 200.dp)
                .align(Alignment.BottomCenter)
                .background(Color.Black.copy(alpha = 0.5f))
                .padding(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(modifier = Modifier.height(12.dp))

            //---- 8.4.1. State != Decision ----
            if (state != RecorderState.Decision) {
                // The tint turns red while Recording, showing that the same button now stops the
                // recording.
                IconButton(
                    onClick = { startOrStopRecording() },
                    modifier = Modifier.size(70.dp)
                ) {
                    Icon(
                        painter = painterResource(id = R.drawable.ic_capture_button_video),
                        contentDescription = "Capturar",
                        modifier = Modifier.size(70.dp),
                        tint = if (state == RecorderState.Recording) Color.Red else Color.White
                    )
                }

                Spacer(modifier = Modifier.height(12.dp))

                // Disabled while Recording, because a new quality rebinds the camera through the
                // quality effect.
                ResolutionButton(
                    availableResolutions,
                    selectedQuality,
                    onQualitySelected = { quality ->
                        viewModel.updateQuality(quality)
                    },
                    enabled = state != RecorderState.Recording
                )

                val formattedElapsed = formatTime(elapsedSeconds)
                // With maxSeconds 90 and 15 seconds elapsed, the label is followed by 00:15 /
                // 01:30; without a limit, only the elapsed part appears.
                val formattedMax = maxSeconds?.let { formatTime(it.toInt()) }
                Text(
                    text = "${stringResource(R.string.Time)}: $formattedElapsed${formattedMax?.let {" / $it"} ?: ""}",
                    color = Color.White,
                    fontSize = 16.sp
                )

                // Shown with two decimals, so 3.456 MB appears as 3.46 MB, followed by " / 10 MB"
                // when maxMegabytes is 10.
                Text(
                    text = "${stringResource(R.string.Size)}: ${"%.2f".format(currentSizeMB)} MB${maxMegabytes?.let {" / $it MB"} ?: ""}",
                    color = Color.White,
                    fontSize = 16.sp
                )
            }

            Spacer(
                modifier = Modifier.height(8.dp)
            )

            //---- 8.4.2. State == Decision ----
            if (state == RecorderState.Decision) {
                // Aceptar o rechazar

                Spacer(
                    modifier = Modifier.height(12.dp)
                )

                // elapsedSeconds still holds the final count here, because only Idle resets it.
                val formattedElapsed = formatTime(elapsedSeconds)
                val formattedMax = maxSeconds?.let { formatTime(it.toInt()) }
                Text(
                    text = "Duración: $formattedElapsed${formattedMax?.let { " / $it" } ?: ""}",
                    color = Color.White,
                    fontSize = 16.sp
                )

                Spacer(
                    modifier = Modifier.height(20.dp)
                )

                Row(
                    horizontalArrangement = Arrangement.spacedBy(80.dp, Alignment.CenterHorizontally),
                    verticalAlignment = Alignment.Top,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    IconButton(
                        onClick = {
                            Log.d("VideoDebug", "Aceptar pulsado, tempFile = ${tempFile.absolutePath}")
                            try {
                                // Passes the recorded file at outputPath to the gallery helper. On
                                // success, the caller receives the same path in the videoPath
                                // extra with RESULT_OK, and the activity finishes.
                                GalleryUtils.saveVideoToGallery(context, File(outputPath))
                                Log.d("VideoDebug", "Vídeo guardado en galería: $outputPath")

                                // Preparar datos de resultado
                                val resultIntent = Intent().apply {
                                    putExtra("videoPath", outputPath)
                                }
                                activity?.setResult(Activity.RESULT_OK, resultIntent)
                                Log.d("VideoDebug", "setResult OK con videoPath extra")

                                // Cerrar la actividad
                                activity?.finish()
                                Log.d("VideoDebug", "Cerrando CameraHostActivity")

                            } catch (e: IOException) {
                                // Only IOException is caught. In that case the activity finishes
                                // with RESULT_CANCELED and no path.
                                Log.e("VideoDebug", "❌ Error copiando vídeo: ${e.message}")
                                (context as? Activity)?.setResult(Activity.RESULT_CANCELED)
                                (context as? Activity)?.finish()
                            }

                            state = RecorderState.Idle
                        },
                        modifier = Modifier.size(80.dp)
                    ) {
                        Icon(
                            imageVector = Icons.Default.Check,
                            contentDescription = "Aceptar",
                            tint = Color.Green,
                            modifier = Modifier.size(70.dp)
                        )
                    }

                    // Rejecting returns to Idle, which also makes the timer effect reset
                    // elapsedSeconds. A new recording then writes to outputPath again.
                    IconButton(
                        onClick = {
                            tempFile.delete()
                            state = RecorderState.Idle
                            currentSizeMB = 0.0
                        },
                        modifier = Modifier.size(80.dp)
                    ) {
                        Icon(
                            imageVector = Icons.Default.Close,
                            contentDescription = "Rechazar",
                            tint = Color.Red,
                            modifier = Modifier.size(70.dp)
                        )
                    }
                }
            }
        }
    }
}

/**
 * Minutes are not folded into hours: 125 gives 02:05, and 3725 gives 62:05.
 */
private fun formatTime(seconds: Int): String {
    val m = seconds / 60
    val s = seconds % 60
    return "%02d:%02d".format(m, s)
}
