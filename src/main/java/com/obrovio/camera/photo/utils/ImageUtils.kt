package com.obrovio.camera.photo.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import androidx.exifinterface.media.ExifInterface
import java.io.FileOutputStream
import java.io.IOException

object ImageUtils {
    /**
     * Rotates an image.
     *
     * @param image  the image to rotate
     * @param rotate the rotation to apply to the image (in degrees)
     */
    @Throws(IOException::class)
    fun rotateImage(image: Bitmap, rotate: Int): Bitmap {
        // A rotation of 0 returns the same instance, not a copy, so the caller still owns the
        // input bitmap.
        if (rotate == 0) {
            return image
        }
        val matrix = Matrix()
        if (rotate == 180) {
            matrix.setRotate(rotate.toFloat())
        } else {
            // Pivots on the centre. createBitmap recomputes the bounds, so at 90 or 270 degrees
            // the result's width and height are swapped.
            matrix.setRotate(rotate.toFloat(), image.width / 2f, image.height / 2f)
        }
        return Bitmap.createBitmap(image, 0, 0, image.width, image.height, matrix, true)
    }

    /**
     * Gets the number of degrees a file should be rotated.
     *
     * @param orientation the orientation of the file as reported by the device
     */
    fun getRotation(orientation: String?): Int {
        if (orientation == null) {
            return 0
        }
        // Values that are not numbers become null here and fall through to 0.
        return when (orientation.toIntOrNull()) {
            1 -> 0
            6 -> 90
            3 -> 180
            8 -> 270
            else -> 0
        }
    }

    /**
     * Persists a [Bitmap] to disk with the given compression.
     *
     * @param path   the path to write the image to
     * @param image  the [Bitmap] to write to disk
     * @param format the compression format to use
     */
    @Throws(IOException::class)
    fun saveImage(
        path: String,
        image: Bitmap,
        format: Bitmap.CompressFormat
    ) {
        // Quality 100 is the maximum. `use` closes the stream even if compress throws.
        FileOutputStream(path).use { out -> image.compress(format, 100, out) }
    }

    fun decodeFileForSize(path: String?, reqWidth: Int, reqHeight: Int): Bitmap {
        // First decode with inJustDecodeBounds=true to check dimensions
        val options = BitmapFactory.Options()
        // This bounds-only pass fills outWidth and outHeight without allocating pixels.
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(path, options)

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight)

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false
        return BitmapFactory.decodeFile(path, options)
    }

    fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
        // Raw height and width of image
        val height = options.outHeight
        val width = options.outWidth
        var inSampleSize = 1

        // For example, a 4000x3000 image with a 1000x750 request has halves of 2000x1500. A factor
        // of 2 gives 1000x750, which is not greater than the request, so the loop stops at 2 and
        // the image decodes at 2000x1500.
        if (height > reqHeight || width > reqWidth) {
            val halfHeight = height / 2
            val halfWidth = width / 2

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while (halfHeight / inSampleSize > reqHeight && halfWidth / inSampleSize > reqWidth) {
                inSampleSize *= 2
            }
        }
        return inSampleSize
    }

    fun getExifRotation(exifOrientation: Int): Float {
        return when (exifOrientation) {
            ExifInterface.ORIENTATION_ROTATE_90, ExifInterface.ORIENTATION_TRANSPOSE -> 90f
            ExifInterface.ORIENTATION_ROTATE_180, ExifInterface.ORIENTATION_FLIP_VERTICAL -> 180f
            ExifInterface.ORIENTATION_ROTATE_270, ExifInterface.ORIENTATION_TRANSVERSE -> 270f
            else -> 0f
        }
    }
}
