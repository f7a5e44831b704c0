package com.obrovio.camera.photo.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import com.obrovio.camera.photo.utils.SaveImageTask
import com.yalantis.ucrop.UCrop
import java.io.File

// A crop is written beside the photo as "<photo name>.crop<millis>.jpg"; the preview deletes the
// previous crop when a new one arrives, so at most one exists when the photo is saved.
private fun cropFiles(photoPath: String): List<File> {
    val photo = File(photoPath)
    // Matches only names starting with the photo's name plus ".crop". With no parent directory or
    // a failed listing, the result is an empty list.
    return photo.parentFile?.listFiles { f -> f.name.startsWith(photo.name + ".crop") }?.toList() ?: emptyList()
}

/**
 * Bakes the EXIF rotation of the captured photo into its pixels in the background, so saving and
 * cropping start from an upright image. Skipped while a save or crop is running.
 */
internal suspend fun prepareEditedPhoto(
    photoPath: String,
    isProcessing: Boolean,
    setCroppedUri: (Uri?) -> Unit,
    saveImageTask: MutableState<SaveImageTask>
) {
    if (isProcessing) return
    saveImageTask.value.saveImage(photoPath)
}

/**
 * Waits for the preparation, puts the latest crop (if any) in place of the photo, so the result
 * is always at photoPath, and hands it on with the device rotation taken when save was tapped.
 */
internal suspend fun saveEditedPhoto(
    photoPath: String,
    onSave: (File, Float) -> Unit,
    isSavingProgress: MutableState<Boolean>,
    saveImageTask: MutableState<SaveImageTask>,
    setCroppedUri: (Uri?) -> Unit,
    rotation: Int
) {
    isSavingProgress.value = true
    // Waiting first keeps the crop copy and the caller from reading the photo while it is still
    // being rewritten.
    if (File(photoPath).exists()) saveImageTask.value.awaitCompletion()
    // The newest crop wins. It replaces the photo, is deleted, and the preview is told there is no
    // crop any more.
    cropFiles(photoPath).maxByOrNull { it.lastModified() }?.let { crop ->
        crop.copyTo(File(photoPath), overwrite = true)
        crop.delete()
        setCroppedUri(null)
    }
    isSavingProgress.value = false
    // Progress is cleared before onSave, which gets the rotation as a float, e.g. 90 becomes 90.0.
    onSave(File(photoPath), rotation.toFloat())
}

/** Opens UCrop on the prepared photo; the result comes back through the screen's launcher. */
internal suspend fun cropPhoto(
    photoPath: String,
    context: Context,
    launcher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    isSavingProgress: MutableState<Boolean>,
    saveImageTask: MutableState<SaveImageTask>
) {
    isSavingProgress.value = true
    if (File(photoPath).exists()) saveImageTask.value.awaitCompletion()
    // The name is "<photo name>.crop<millis>.jpg", which cropFiles finds by its ".crop" prefix.
    val destination = File(photoPath + ".crop" + System.currentTimeMillis() + ".jpg")
    isSavingProgress.value = false
    launcher.launch(UCrop.of(Uri.fromFile(File(photoPath)), Uri.fromFile(destination)).getIntent(context))
}
