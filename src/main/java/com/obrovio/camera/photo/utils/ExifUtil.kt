package com.obrovio.camera.photo.utils

import androidx.exifinterface.media.ExifInterface

/**
 * Copies the EXIF tags of a photo onto its re-encoded copy (not the orientation: the copy holds the
 * pixels as they were decoded or rotated); the caller saves the target.
 */
object ExifUtil {
    /**
     * Each GPS value is listed with its _REF tag, since a coordinate or altitude without its
     * reference is ambiguous.
     */
    private val TAGS = arrayOf(
        ExifInterface.TAG_DATETIME, ExifInterface.TAG_DATETIME_ORIGINAL, ExifInterface.TAG_DATETIME_DIGITIZED,
        ExifInterface.TAG_MAKE, ExifInterface.TAG_MODEL,
        ExifInterface.TAG_EXPOSURE_TIME, ExifInterface.TAG_F_NUMBER, ExifInterface.TAG_ISO_SPEED_RATINGS,
        ExifInterface.TAG_FLASH, ExifInterface.TAG_FOCAL_LENGTH, ExifInterface.TAG_WHITE_BALANCE,
        ExifInterface.TAG_GPS_LATITUDE, ExifInterface.TAG_GPS_LATITUDE_REF, ExifInterface.TAG_GPS_LONGITUDE,
        ExifInterface.TAG_GPS_LONGITUDE_REF, ExifInterface.TAG_GPS_ALTITUDE, ExifInterface.TAG_GPS_ALTITUDE_REF,
        ExifInterface.TAG_GPS_TIMESTAMP, ExifInterface.TAG_GPS_DATESTAMP, ExifInterface.TAG_GPS_PROCESSING_METHOD
    )

    fun preserveAttributes(source: ExifInterface, target: ExifInterface) {
        for (tag in TAGS) {
            // Tags absent from the source are skipped, not cleared, so the target keeps any value
            // it already had for them.
            source.getAttribute(tag)?.let { target.setAttribute(tag, it) }
        }
    }
}
