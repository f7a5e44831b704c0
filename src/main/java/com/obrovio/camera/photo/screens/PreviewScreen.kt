package com.obrovio.camera.photo.screens

import android.app.Activity
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.rememberTransformableState
import androidx.compose.foundation.gestures.transformable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.exifinterface.media.ExifInterface
import com.obrovio.camera.photo.components.PhotoActionsBar
import com.obrovio.camera.photo.orientation.OrientationManager
import com.obrovio.camera.photo.utils.ImageUtils
import com.obrovio.camera.photo.utils.SaveImageTask
import com.yalantis.ucrop.UCrop
import java.io.File
import kotlinx.coroutines.launch

/**
 *
 * PreviewScreen
 *
 * A composable screen that allows the user to preview, crop, and save a captured photo.
 * It displays the image with rotation and zoom support, and provides action buttons for saving,
 * deleting, or cropping the image.
 *
 * Features:
 * - Rotates the displayed image based on EXIF metadata.
 * - Supports pinch-to-zoom and drag gestures for preview.
 * - Integrates with UCrop for image cropping if available.
 * - Saves the edited photo using a [SaveImageTask].
 * - Displays an action bar for saving, cancelling and cropping.
 * - Shows loading indicator while processing the image.
 *
 * Parameters:
 * @param photoPath The file path of the image to be previewed or edited.
 * @param cropEnabled Whether to enable cropping functionality (requires UCrop dependency).
 * @param onFinish Callback invoked when the user cancels or deletes the photo.
 * @param rotation Not used by this screen.
 * @param onSave Callback invoked when the image is saved or edited.
 *
 * Behavior:
 * - Rotates the displayed image based on EXIF metadata; the device orientation is used when saving.
 * - Uses [prepareEditedPhoto] to handle initial preparation of the edited photo.
 * - Applies zoom and pan gestures using compose state.
 * - Uses [rememberLauncherForActivityResult] to handle UCrop results.
 * - Manages deletion of original and temporary cropped files.
 *
 * Dependencies:
 * - Jetpack Compose
 * - AndroidX ExifInterface
 * - UCrop
 * - Coroutines
 *
 * Related Components:
 * @see PhotoActionsBar
 * @see prepareEditedPhoto()
 * @see saveEditedPhoto()
 * @see cropPhoto()
 */
@Composable
fun PreviewScreen(
    photoPath: String,
    cropEnabled: Boolean,
    onFinish: () -> Unit,
    rotation: Float,
    onSave: (File, Float) -> Unit,
) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    // One SaveImageTask instance is shared by preparation, saving and cropping, so all three work
    // on the same task state.
    val saveImageTask = remember { mutableStateOf(SaveImageTask()) }
    val isCropAvailable = remember {
        // Probes the classpath for UCrop by reflection. If the class is absent, `Class.forName`
        // throws and this yields false, so crop stays disabled instead of crashing. Evaluated once
        // per composition lifetime.
        runCatching {
            Class.forName("com.yalantis.ucrop.UCrop")
        }.isSuccess
    }

    var croppedUri by remember { mutableStateOf<Uri?>(null) }

    val cropLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        if (result.resultCode != Activity.RESULT_OK) return@rememberLauncherForActivityResult
        // Runs only on RESULT_OK, so a cancelled crop keeps the previous crop. The earlier crop
        // file is deleted before its URI is replaced, leaving at most one crop file on disk.
        croppedUri?.let { it.path?.let { File(it).delete() } } // <-- delete old cropped uri
        // Assumes a successful result always carries data; a null intent here throws.
        croppedUri = UCrop.getOutput(result.data!!)
    }

    // Initialize orientation manager
    val orientationManager = remember {
        OrientationManager(context)
    }

    // Listen for orientation changes while this screen is shown
    DisposableEffect(Unit) {
        // Paired with disable in onDispose so the sensor listener lives only while this screen is
        // composed.
        orientationManager.enable()
        onDispose {
            orientationManager.disable()
        }
    }

    // Collect rotation angle from orientation manager
    val sensorRotation by orientationManager.angle.collectAsState()

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
    ) {
        // Load and rotate the image based on its EXIF orientation
        val screenWidth = context.resources.displayMetrics.widthPixels
        val screenHeight = context.resources.displayMetrics.heightPixels
        // Decoded for the screen's pixel size, reading the latest crop when one exists and the
        // original otherwise.
        var bmp = ImageUtils.decodeFileForSize(
            croppedUri?.path ?: photoPath,
            screenWidth,
            screenHeight,
        )

        // Only apply EXIF rotation for non-cropped images
        if (croppedUri == null) {
            // EXIF is read only from the original file; a cropped file's orientation tag is never
            // consulted.
            val exif = ExifInterface(photoPath)
            val orientation = exif.getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_UNDEFINED,
            )

            // Get EXIF rotation angle
            val exifAngle = ImageUtils.getExifRotation(orientation)
            if (exifAngle.toFloat() != 0f) {
                bmp = ImageUtils.rotateImage(bmp, exifAngle.toInt())
            }
        }

        val imageBitmap = bmp.asImageBitmap()
        // For example, a 4000x3000 bitmap gives 1.333. This is compared with the box ratio to
        // choose width- or height-filling.
        val imageRatio = imageBitmap.width.toFloat() / imageBitmap.height.toFloat()

        BoxWithConstraints(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            // Converted to pixels because graphicsLayer translation is in pixels.
            val boxSize = with(LocalDensity.current) {
                DpSize(maxWidth, maxHeight).toSize()
            }
            // Dp divided by Dp yields a plain Float ratio.
            val boxRatio = maxWidth / maxHeight

            // Zoom & pan state
            var scale by remember { mutableStateOf(1f) }
            var offset by remember { mutableStateOf(Offset.Zero) }

            val transformState = rememberTransformableState { zoomChange, panChange, _ ->
                val newScale = (scale * zoomChange).coerceIn(1f, 5f)

                // Pan limit is half the extra size added by zooming. For example, a 1080 px box at
                // scale 2 allows ±540 px; at scale 1 the limit is 0, so panning is impossible.
                val maxX = (boxSize.width * (newScale - 1)) / 2
                val maxY = (boxSize.height * (newScale - 1)) / 2

                // Scale is updated first, so the pan below is multiplied by the new zoom and
                // clamped against the new bounds.
                scale = newScale
                val newOffset = offset + (panChange * scale)
                offset = Offset(
                    x = newOffset.x.coerceIn(-maxX, maxX),
                    y = newOffset.y.coerceIn(-maxY, maxY),
                )
            }

            // Image that fills as much space as possible while maintaining aspect ratio
            val imageModifier = if (imageRatio > boxRatio) {
                Modifier
                    .fillMaxWidth()
                    .aspectRatio(imageRatio)
            } else {
                Modifier
                    .fillMaxHeight()
                    .aspectRatio(imageRatio)
            }

            Image(
                bitmap = imageBitmap,
                contentDescription = null,
                modifier = imageModifier
                    .graphicsLayer {
                        scaleX = scale
                        scaleY = scale
                        translationX = offset.x
                        translationY = offset.y
                    }
                    .transformable(state = transformState)
                    .clipToBounds(),
                contentScale = ContentScale.Fit,
            )

            // Prepares the edited photo whenever the displayed bitmap changes
            var isProcessing by remember { mutableStateOf(false) }

            // Keyed on the bitmap instance, so any new decode, such as after a crop, restarts
            // preparation.
            LaunchedEffect(bmp) {
                prepareEditedPhoto(photoPath, isProcessing, { croppedUri = it }, saveImageTask)
            }
        }

        BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(maxHeight * 0.2f)
                    .align(Alignment.BottomCenter)
                    .background(Color.Black.copy(alpha = 0.5f)),
            ) {
                val isSavingProgress = remember { mutableStateOf(false) }
                // While saving, cancelling or cropping, the spinner replaces the action bar so its
                // buttons cannot be tapped again.
                if (!isSavingProgress.value) {
                    PhotoActionsBar(
                        photoPath = photoPath,
                        uri = croppedUri,
                        allowCrop = cropEnabled && isCropAvailable,
                        onSave = {
                            coroutineScope.launch {
                                // Passes the sensor angle current at tap time, not the `rotation`
                                // parameter.
                                saveEditedPhoto(
                                    photoPath,
                                    onSave,
                                    isSavingProgress,
                                    saveImageTask,
                                    { croppedUri = it },
                                    sensorRotation,
                                )
                            }
                        },
                        onDiscard = {
                            isSavingProgress.value = true
                            try {
                                // Cancelling deletes the original photo. Deletion failures are
                                // ignored so that onFinish always runs.
                                val originalFile = File(photoPath)
                                originalFile.delete()
                            } catch (e: Exception) {
                                // Ignore deletion errors
                            }
                            onFinish()
                            isSavingProgress.value = false
                        },
                        onCrop = {
                            if (isCropAvailable) {
                                // Guarded again because a click can still arrive when the class is
                                // absent; without it, UCrop references would fail.
                                coroutineScope.launch {
                                    cropPhoto(photoPath, context, cropLauncher, isSavingProgress, saveImageTask)
                                }
                            }
                        }
                    )
                } else {
                    Box(
                        modifier = Modifier.fillMaxWidth(),
                        contentAlignment = Alignment.Center
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier
                                .size(100.dp)
                                .padding(top = 8.dp),
                            color = Color(0xFFFFA200),
                            strokeWidth = 8.dp,
                        )
                    }
                }
            }
        }
    }
}
