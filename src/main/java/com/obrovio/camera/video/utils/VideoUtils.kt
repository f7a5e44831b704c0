package com.obrovio.camera.video.utils

import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.camera.video.Quality
import java.io.File
import java.io.IOException

/**
 * Pairs of a stored name and a quality. Each appears once, so lookups both ways are unambiguous.
 * qualityToString throws NoSuchElementException for a quality not listed here.
 */
private val QUALITIES = listOf(
    "SD" to Quality.SD, "HD" to Quality.HD, "FHD" to Quality.FHD, "UHD" to Quality.UHD,
    "LOWEST" to Quality.LOWEST, "HIGHEST" to Quality.HIGHEST
)

/** The stored name of a quality ("HD", "FHD", ...). */
fun qualityToString(quality: Quality): String =
    QUALITIES.first { it.second == quality }.first

/** The quality of a stored name; throws IllegalArgumentException for an unknown one. */
fun stringToQuality(value: String): Quality =
    QUALITIES.firstOrNull { it.first == value }?.second ?: throw IllegalArgumentException("Unknown quality: $value")

object GalleryUtils {
    /** Copies the recorded video into the shared Movies collection and registers it with MediaStore. */
    @Throws(IOException::class)
    fun saveVideoToGallery(context: Context, file: File) {
        val values = ContentValues().apply {
            put(MediaStore.Video.Media.DISPLAY_NAME, file.name)
            put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
            // RELATIVE_PATH is only available from API 29. Below that, no Movies folder is set
            // here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES)
            }
        }
        val resolver = context.contentResolver
        // insert returns null when the row cannot be created. That, and a missing output stream,
        // become IOException. The source file is left in place.
        val uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)
            ?: throw IOException("MediaStore refused ${file.name}")
        (resolver.openOutputStream(uri) ?: throw IOException("Cannot write $uri")).use { out ->
            file.inputStream().use { it.copyTo(out) }
        }
    }
}
