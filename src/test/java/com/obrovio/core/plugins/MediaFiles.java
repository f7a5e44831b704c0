package com.obrovio.core.plugins;

import android.graphics.Bitmap;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

/** Files the outside apps hand back in the media tests: noisy JPEGs (they compress badly). */
class MediaFiles {
    /**
     * The noise is seeded from the width and height, so the same size always gives the same
     * pixels.
     */
    static File jpeg(File file, int width, int height, int exifOrientation) throws IOException {
        int[] pixels = new int[width * height];
        // 31L keeps the seed in long arithmetic. For example, 640×480 seeds 640·31+480 = 20320.
        Random random = new Random(width * 31L + height);
        // Opaque alpha over 24 random RGB bits.
        for (int i = 0; i < pixels.length; i++) pixels[i] = 0xFF000000 | random.nextInt(0x1000000);
        Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        // 0 writes no EXIF at all.
        if (exifOrientation != 0) {
            ExifInterface exif = new ExifInterface(file.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(exifOrientation));
            exif.setAttribute(ExifInterface.TAG_MAKE, "TestCam");
            exif.saveAttributes();
        }
        return file;
    }

    /**
     * Closes both streams, even on failure.
     */
    static void copy(InputStream in, OutputStream out) throws IOException {
        try (InputStream i = in; OutputStream o = out) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = i.read(buffer)) > 0) o.write(buffer, 0, n);
        }
    }
}
