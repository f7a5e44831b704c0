/*
 * Rotates a saved JPEG's pixels upright according to its EXIF orientation, and lets callers poll
 * or await the most recent save. saveImage reads the orientation tag, rotates the image and
 * re-encodes it over the same file. It then copies the original tags onto the new file and resets
 * the orientation.
 */
package com.obrovio.camera.photo.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.exifinterface.media.ExifInterface
import java.io.File
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SaveImageTask {
    /**
     * A fresh deferred replaces this one each time an existing file is saved, so isCompleted and
     * awaitCompletion follow the latest such save.
     */
    private var completion = CompletableDeferred<Unit>()

    suspend fun saveImage(imagePath: String) {
        if (File(imagePath).exists()) {
            completion = CompletableDeferred()
            withContext(Dispatchers.IO) {
                try {
                    val ei = ExifInterface(imagePath)
                    val orientation: Int = ei.getAttributeInt(
                        ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_UNDEFINED
                    )
                    // For example, ORIENTATION_ROTATE_90 or TRANSPOSE give 90, while NORMAL or
                    // UNDEFINED give 0, and then the file is left untouched.
                    val rotation: Float = ImageUtils.getExifRotation(orientation)
                    if (rotation != 0f) {
                        val photo = BitmapFactory.decodeFile(imagePath)
                        if (photo != null) {
                            ImageUtils.saveImage(
                                imagePath,
                                ImageUtils.rotateImage(photo, rotation.toInt()),
                                Bitmap.CompressFormat.JPEG
                            )

                            // Copy the original EXIF tags and reset the orientation
                            val newEi = ExifInterface(imagePath)
                            // ei was read before the file was overwritten, so it still holds the
                            // original tags. Resetting the orientation keeps viewers from applying
                            // the rotation a second time.
                            ExifUtil.preserveAttributes(ei, newEi)
                            newEi.resetOrientation()
                            newEi.saveAttributes()
                        }
                    }
                } catch (ex: java.lang.Exception) {
                } finally {
                    // The deferred completes even when decoding or writing throws, so awaiting
                    // callers are released.
                    completion.complete(Unit)
                }
            }
        }
    }

    fun isCompleted(): Boolean {
        return completion.isCompleted
    }

    suspend fun awaitCompletion() {
        completion.await()
    }
}
