package com.obrovio.core.util;

import androidx.exifinterface.media.ExifInterface;

import java.io.IOException;

/**
 * EXIF helpers for edited images: the tags of the original, its orientation too (a caller that
 * turned the pixels removes it from the original's reader first), are copied onto the edited file
 * and the edited file's own size is written (which saves the target).
 */
public class ExifUtil {

    /**
     * Orientation is set after the other tags. If the caller removed it from the original,
     * getAttribute returns null, and setting null removes the tag from the edited file.
     */
    public static void preserveAttributes(ExifInterface from, ExifInterface to) {
        com.obrovio.camera.photo.utils.ExifUtil.INSTANCE.preserveAttributes(from, to);
        to.setAttribute(ExifInterface.TAG_ORIENTATION, from.getAttribute(ExifInterface.TAG_ORIENTATION));
    }

    /**
     * Both tag pairs get the new size, since readers may take either pair. saveAttributes rewrites
     * the file and throws IOException when it cannot.
     */
    public static void setImageSize(ExifInterface exif, int width, int height) throws IOException {
        exif.setAttribute(ExifInterface.TAG_IMAGE_WIDTH, String.valueOf(width));
        exif.setAttribute(ExifInterface.TAG_IMAGE_LENGTH, String.valueOf(height));
        exif.setAttribute(ExifInterface.TAG_PIXEL_X_DIMENSION, String.valueOf(width));
        exif.setAttribute(ExifInterface.TAG_PIXEL_Y_DIMENSION, String.valueOf(height));
        exif.saveAttributes();
    }
}
