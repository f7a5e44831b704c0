/*
 * Scans the back camera feed with ML Kit text recognition, matches the recognized text against
 * key/pattern items passed in the launching intent, and reports the matches. onCreate reads the
 * extras, then checks or requests the camera permission before startCameraPreview sets the Compose
 * screen. The screen binds CameraX preview and analysis through bindCameraUseCases. That analyzer
 * passes a key/text pair on once it has been seen five times. In live mode the activity broadcasts
 * each batch; otherwise it collects pairs until every required key has enough values and finishes
 * with them after 500 ms, and a local close broadcast can finish it at any time.
 */
package com.obrovio.core.plugins.ocr

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.util.Size
import android.view.OrientationEventListener
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import com.obrovio.camera.photo.components.FocusIndicator
import com.obrovio.camera.photo.components.ZoomIndicator
import com.obrovio.core.globals.Global
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern
import kotlin.math.abs
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class TextRecognizerActivity : ComponentActivity() {
    val handler = Handler(Looper.getMainLooper())

    /**
     * Posts the delayed close on the main looper, so each new batch can cancel it and post it
     * again.
     */
    private val closeHandler = Handler(Looper.getMainLooper())

    /**
     * The pending close, kept so removeCallbacks can cancel it; it stays null until a collected
     * set first meets every required item.
     */
    private var closeRunnable: Runnable? = null

    /**
     * Assigned in onCreate only when the extra holds at least one item; the permission request
     * that reads it is launched only after that assignment.
     */
    private lateinit var regexItems: Array<RegexItem>

    /**
     * True makes every batch a broadcast and the activity never returns a result on its own.
     */
    private var liveMatches: Boolean = false

    // Matches delivered so far, kept across callbacks so required counts can build up
    private val collectedMatches = mutableSetOf<Pair<String, String>>()

    /**
     * Registered as a field initializer, as the Activity Result API needs registration before the
     * activity starts; a denial finishes without calling setResult, so the caller gets
     * RESULT_CANCELED.
     */
    private val requestCameraPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted)
                startCameraPreview(regexItems)
            else
                finish()
        }

    // Closes the activity when the close action is broadcast
    private val closeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            finish()
        }
    }

    /**
     * With a missing or empty item array no camera is started and no content is set; the close
     * receiver is registered either way.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        liveMatches = intent.getBooleanExtra(EXTRA_LIVE_MATCHES, false)

        // The typed getParcelableArrayExtra overload exists from API 33 (TIRAMISU) and the untyped
        // one is used below that; either result goes to Global.convertParcelableArray with
        // RegexItem's class, and a null or empty result skips the camera.
        val regexItemsArray = Global.convertParcelableArray(
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getParcelableArrayExtra(
                  EXTRA_REGEX_ITEMS,
                  Parcelable::class.java
                )
            } else {
                intent.getParcelableArrayExtra(EXTRA_REGEX_ITEMS)
            },
            RegexItem::class.java
        )

        if (regexItemsArray != null && regexItemsArray.isNotEmpty()) {
            regexItems = regexItemsArray

            // Verificar si ya tenemos el permiso de cámara
            if (ContextCompat.checkSelfPermission(
                    this,
                    android.Manifest.permission.CAMERA
                ) == android.content.pm.PackageManager.PERMISSION_GRANTED
            ) {
                startCameraPreview(regexItems)
            } else {
                // Si no tenemos el permiso, solicitarlo
                requestCameraPermission.launch(android.Manifest.permission.CAMERA)
            }
        }

        // Register a receiver to listen for the close action
        LocalBroadcastManager.getInstance(this).registerReceiver(closeReceiver, IntentFilter("com.obrovio.action.CLOSE_TEXT_RECOGNITION"))
    }

    /**
     * Unregisters the receiver registered in onCreate, so it no longer holds this activity after
     * it is destroyed.
     */
    override fun onDestroy() {
        // Unregister the close receiver
        LocalBroadcastManager.getInstance(this).unregisterReceiver(closeReceiver)
        super.onDestroy()
    }

    /**
     * onMatches receives only pairs the analyzer has confirmed and not reported before, so each
     * call holds new pairs only.
     */
    private fun startCameraPreview(regexItems: Array<RegexItem>) {
        setContent {
            TextRecognizerScreen(
                regexItems = regexItems,
                onMatches = { foundMatches ->

                    if (liveMatches) {
                        if (foundMatches.isNotEmpty()) {

                            // Groups only this batch, not collectedMatches; for example
                            // [("a","1"),("b","2"),("a","3")] becomes KeyMatches("a",["1","3"])
                            // and KeyMatches("b",["2"]).
                            val keyMatches = foundMatches
                                .groupBy { it.first }
                                .map { (key, pairs) ->
                                    KeyMatches(
                                        key = key,
                                        values = pairs.map { it.second }.toTypedArray()
                                    )
                                }
                                .toTypedArray()

                            // Return intermediate result
                            val returnIntent = Intent(ACTION_TEXT_RECOGNIZED).putExtra(EXTRA_MATCHES, keyMatches)
                            // Sent through LocalBroadcastManager, so only receivers in this
                            // process get it, and the activity stays open.
                            LocalBroadcastManager.getInstance(this@TextRecognizerActivity).sendBroadcast(returnIntent)
                        }
                        // Returning here means live mode never touches collectedMatches, never
                        // sets a result and never schedules a close.
                        return@TextRecognizerScreen
                    }

                    // Check if found any matches
                    if (foundMatches.isNotEmpty()) {

                        // A pending close is cancelled and posted again below with the grown set, so
                        // the result holds every match collected so far.
                        closeRunnable?.let(closeHandler::removeCallbacks)

                        // A set, so a pair that arrives again adds nothing and cannot raise a
                        // key's count.
                        collectedMatches.addAll(foundMatches)

                        val grouped = collectedMatches
                            .groupBy { it.first }
                            .mapValues { it.value.map { pair -> pair.second } }

                        // Items whose required flag is not true are not waited for, but their
                        // values still go into the result if they were found.
                        val requiredItems = regexItems.filter { it.required == true }

                        for (item in requiredItems) {
                            // A requiredCount of zero or less counts as 1; with requiredCount 3
                            // and two values for the key, the method returns with the close still
                            // cancelled until a later batch brings a third value.
                            val needed = item.requiredCount.takeIf { it > 0 } ?: 1
                            val got = grouped[item.key]?.size ?: 0

                            // Check if we have enough matches for this required item
                            if (got < needed) return@TextRecognizerScreen
                        }

                        // If we have all matches, proceed to close
                        val matches = grouped.map { (key, list) ->
                            KeyMatches(key, list.toTypedArray())
                        }.toTypedArray()

                        // The result array is captured now; a batch arriving within the delay
                        // cancels this runnable and posts a new one built from the larger set.
                        closeRunnable = Runnable {
                            setResult(Activity.RESULT_OK, Intent().putExtra(EXTRA_MATCHES, matches))
                            finish()
                        }

                        // The 500 ms wait lets matches that arrive just after the requirements are
                        // met join the result before finishing.
                        closeHandler.postDelayed(closeRunnable!!, 500)
                    }
                },
                onClose = {
                    setResult(Activity.RESULT_CANCELED)
                    finish()
                }
            )
        }
    }

    /**
     * Intent extra keys and the broadcast action shared with the code that starts this activity
     * and listens for its live results.
     */
    companion object {
        const val EXTRA_REGEX_ITEMS = "regexItems"

        const val EXTRA_LIVE_MATCHES = "liveMatches"

        const val EXTRA_MATCHES = "matches"

        const val ACTION_TEXT_RECOGNIZED = "com.obrovio.ACTION_TEXT_RECOGNIZED"
    }
}

/**
 * Shows the camera preview with pinch zoom, tap to focus and their indicators; the camera is bound
 * once, when the screen enters composition.
 */
@Composable
fun TextRecognizerScreen(
    regexItems: Array<RegexItem>,
    onMatches: (Array<Pair<String, String>>) -> Unit,
    onClose: () -> Unit
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Remembered so AndroidView and the Preview surface provider use the same view across
    // recompositions.
    val previewView = remember { PreviewView(context) }
    val scope = rememberCoroutineScope()
    // Null until the provider future completes, so until then the gesture handlers do nothing.
    var camera by remember { mutableStateOf<Camera?>(null) }
    // Kept in state so onDispose can unbind whatever provider was obtained.
    var cameraProvider: ProcessCameraProvider? by remember { mutableStateOf(null) }

    var zoomLevel by remember { mutableStateOf(1f) }
    var maxZoom by remember { mutableStateOf(1f) }
    var showZoomIndicator by remember { mutableStateOf(false) }
    var focusIndicatorOffset by remember { mutableStateOf<Offset?>(null) }

    val density = LocalDensity.current
    var rotationAngle by remember { mutableStateOf(0f) }

    DisposableEffect(context) {
        val orientationEventListener = object : OrientationEventListener(context) {
            // Orientation 100 gives 90 and then 270; 200 gives 180; 300 gives 270, then 450 % 360
            // = 90; ORIENTATION_UNKNOWN (-1, device flat) and 10 fall to 0.
            override fun onOrientationChanged(orientation: Int) {
                // Map orientation degrees to rotation
                rotationAngle = when (orientation) {
                    in 45..134 -> 90f
                    in 135..224 -> 180f
                    in 225..314 -> 270f
                    else -> 0f
                }.let {
                    when (it) {
                        90f, 270f -> it + 180f // Invert for landscape
                        else -> it
                    }
                } % 360f
            }
        }

        // Start listening
        orientationEventListener.enable()

        onDispose {
            // Stop listening when composable is removed
            orientationEventListener.disable()
        }
    }

    // Keyed on Unit, so binding runs once per entry into composition, with the regexItems and
    // onMatches of the first composition captured.
    DisposableEffect(Unit) {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(context)

        // The listener runs on the main executor, so the Compose state writes and the binding
        // happen on the main thread.
        cameraProviderFuture.addListener({
            val provider = cameraProviderFuture.get()
            cameraProvider = provider
            // A camera that cannot be bound (none on the device, or in use) closes the screen
            try {
                camera = bindCameraUseCases(
                    cameraProvider = provider,
                    lifecycleOwner = lifecycleOwner,
                    previewView = previewView,
                    regexItems = regexItems,
                    onMatches = onMatches
                )
            } catch (e: Exception) {
                // onClose sets RESULT_CANCELED and finishes the activity.
                onClose()
            }
        }, ContextCompat.getMainExecutor(context))

        onDispose {
            // Releases the camera when the screen leaves composition; if the provider never
            // arrived, nothing is unbound.
            cameraProvider?.unbindAll()
        }
    }

    Box(modifier = Modifier.fillMaxSize()) {
        AndroidView(
            factory = { previewView },
            modifier = Modifier
                .fillMaxSize()
                .pointerInput("zoom") {
                    // zoom is the scale change since the last event; changes within 0.01 of 1 are
                    // ignored, and a ratio of 2.0 pinched by 1.5 asks for 3.0, clamped to the
                    // camera's min and max.
                    detectTransformGestures { _, _, zoom, _ ->
                        if (abs(1f - zoom) > 0.01f) {
                            // zoomState.value can be null before the camera reports a state, and
                            // then the gesture is dropped.
                            camera?.cameraInfo?.zoomState?.value?.let { zoomState ->
                                val newZoomRatio = (zoomState.zoomRatio * zoom).coerceIn(
                                    zoomState.minZoomRatio,
                                    zoomState.maxZoomRatio
                                )
                                camera!!.cameraControl.setZoomRatio(newZoomRatio)
                                zoomLevel = newZoomRatio
                                maxZoom = zoomState.maxZoomRatio
                                showZoomIndicator = true
                            }
                        }
                    }
                }
                .pointerInput("tap") {
                    // The tap point in view coordinates becomes a metering point for autofocus and
                    // auto exposure, which cancel after 3 s; the drawn indicator is cleared after
                    // 1 s.
                    detectTapGestures(
                        onTap = { offset ->
                            focusIndicatorOffset = offset
                            val point = previewView.meteringPointFactory.createPoint(offset.x, offset.y)
                            val action = FocusMeteringAction.Builder(
                                point,
                                FocusMeteringAction.FLAG_AF or FocusMeteringAction.FLAG_AE
                            )
                                .setAutoCancelDuration(3, TimeUnit.SECONDS)
                                .build()
                            camera?.cameraControl?.startFocusAndMetering(action)
                            scope.launch {
                                delay(1000)
                                focusIndicatorOffset = null
                            }
                        }
                    )
                }
        )

        if (showZoomIndicator) {
            // The camera screen's indicator, turned with the device and 200 dp wide
            ZoomIndicator(
                zoom = zoomLevel,
                visible = true,
                maxZoom = maxZoom,
                modifier = Modifier.align(Alignment.Center).size(200.dp).rotate(rotationAngle),
                onHide = { showZoomIndicator = false }
            )
        }

        // Shifts by half of 40 dp to centre the indicator on the tap; at density 2 that is 40 px,
        // so a tap at (300, 500) draws at (260, 460).
        focusIndicatorOffset?.let { offset ->
            val indicatorSizePx = with(density) { 40.dp.toPx() }
            FocusIndicator(
                modifier = Modifier.offset {
                    IntOffset(
                        x = (offset.x - indicatorSizePx / 2).toInt(),
                        y = (offset.y - indicatorSizePx / 2).toInt()
                    )
                }
            )
        }
    }
}

/**
 * Binds CameraX use cases to the provided LifecycleOwner and PreviewView.
 * This includes Preview (for display) and ImageAnalysis (for ML Kit processing).
 *
 * @param cameraProvider The ProcessCameraProvider instance to bind use cases to.
 * @param lifecycleOwner The LifecycleOwner for CameraX lifecycle management.
 * @param previewView The PreviewView for displaying the camera feed.
 * @param regexItems The array of RegexItem objects for text recognition.
 * @param onMatches Callback for handling recognized text matches.
 */
private fun bindCameraUseCases(
    cameraProvider: ProcessCameraProvider,
    lifecycleOwner: LifecycleOwner,
    previewView: PreviewView,
    regexItems: Array<RegexItem>,
    onMatches: (Array<Pair<String, String>>) -> Unit,
): Camera {
    // Unbind any existing use cases before rebinding
    cameraProvider.unbindAll()

    // Holds the "key:text" strings already reported, so a pair reaches onMatches at most once per
    // binding.
    val previouslyMatchedProcessedTexts = mutableSetOf<String>()
    // Counts each "key:text" across all frames, including repeats within one frame; a pair is
    // reported only when its count hits exactly 5, so text seen once in each of five frames is
    // reported on the fifth and never again.
    val matchCounts = mutableMapOf<String, Int>()
    // Preview Use Case
    val preview = Preview.Builder().build().also {
        it.setSurfaceProvider(previewView.surfaceProvider)
    }

    // ImageAnalysis Use Case
    val imageAnalysis = ImageAnalysis.Builder()
        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
        .build()
        .also {
            // The analyzer and the ML Kit success listener both run on the main thread, so these
            // two collections are not accessed concurrently.
            it.setAnalyzer(ContextCompat.getMainExecutor(previewView.context), object : ImageAnalysis.Analyzer {
                override fun analyze(imageProxy: ImageProxy) {
                    val mediaImage = imageProxy.image
                    if (mediaImage != null) {
                        // Passing the rotation lets ML Kit read the text upright whatever the
                        // sensor orientation.
                        val image = InputImage.fromMediaImage(
                            mediaImage,
                            imageProxy.imageInfo.rotationDegrees
                        )
                        val recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
                        recognizer.process(image)
                            .addOnSuccessListener { visionText ->
                                // Process matches
                                val processedMatches = mutableListOf<Pair<String, String>>()
                                // Each pattern is compiled for every frame and run over the whole
                                // recognized text; find walks non-overlapping matches and group()
                                // takes the full match.
                                regexItems.forEach { regexItem ->
                                    val pattern = Pattern.compile(regexItem.value)
                                    val matcher = pattern.matcher(visionText.text)
                                    while (matcher.find()) {
                                        val matchedString = matcher.group()
                                        val processedText = "${regexItem.key}:$matchedString"
                                        val count = matchCounts[processedText] ?: 0
                                        matchCounts[processedText] = count + 1

                                        if (count + 1 == 5) {
                                            processedMatches.add(regexItem.key to matchedString)
                                        }
                                    }
                                }

                                if (processedMatches.isNotEmpty()) {
                                    // add returns false for a string already present, so the
                                    // filter drops pairs reported earlier.
                                    val filteredMatches = processedMatches.filter { (key, value) ->
                                        previouslyMatchedProcessedTexts.add("$key:$value")
                                    }
                                    if (filteredMatches.isNotEmpty()) {
                                        onMatches(filteredMatches.toTypedArray())
                                    }
                                }
                            }
                            .addOnCompleteListener {
                                // Closing on completion frees the frame after success or failure;
                                // with KEEP_ONLY_LATEST no new frame is analyzed until this one is
                                // closed.
                                imageProxy.close() // Always close the proxy
                            }
                    } else {
                        imageProxy.close() // Close if mediaImage is null
                    }
                }

                // Returning null sets no default target resolution for the analysis stream.
                override fun getDefaultTargetResolution(): Size? {
                    return null
                }
            })
        }

    // Select back camera
    val cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA

    // Bind use cases to the lifecycle
    return cameraProvider.bindToLifecycle(lifecycleOwner, cameraSelector, preview, imageAnalysis)
}
