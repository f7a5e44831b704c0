/*
 * Static helpers that decode, rotate, crop, scale, recompress and write image files with Android's
 * BitmapFactory and Bitmap APIs. compressImage lowers the encoding quality in steps, then shrinks
 * the pixels, until the encoded bytes fit a size limit, and overwrites the source file.
 * getThumbnail reads only the file's bounds to choose between a video frame and an image. The
 * image route reads the EXIF orientation, decodes with a power-of-two sample size, crops to a
 * centered square, rotates and scales down to the requested edge. saveThumbnail writes that result
 * to the path Path derives from the source, in the format chosen from the source extension.
 */
package com.obrovio.core.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import androidx.exifinterface.media.ExifInterface;

import com.obrovio.core.globals.Path;
import com.obrovio.core.managers.LanguageManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageHelper {

    /**
     * Overwrites imagePath in place with a re-encoding of at most maxSizeKB kilobytes of 1024
     * bytes each. Quality starts at 100 and drops by qualityMinusStart on each pass. Once it would
     * fall below minQualityLimit, the bitmap is scaled down and quality resets. Every failure,
     * including the two checks below, reaches the caller as one exception carrying the
     * CompressImageError text.
     */
    public static void compressImage(String imagePath, int maxSizeKB, int qualityMinusStart, int minQualityLimit)
            throws Exception {
        try {
            // Check if file exists
            if (!FilesUtil.exists(imagePath)) {
                throw new Exception(LanguageManager.getText("FileNotExists"));
            }

            // Get compression format from file extension
            Bitmap.CompressFormat compressFormat = getCompressFormat(imagePath);

            // If compression format is not valid, throw
            if (compressFormat == null) {
                throw new Exception(LanguageManager.getText("ImageFormatNotSupported"));
            }

            // Get File Size
            long size = new File(imagePath).length();
            Log.d("Compressing", "Size: " + size);

            // Compare File Size with Parameter Size
            if (size <= maxSizeKB * 1024) {
                // A file already within the limit is left untouched, and the full pixel decode
                // below is skipped.
                return;
            }

            Bitmap bitmap = Bitmap.createBitmap(BitmapFactory.decodeFile(imagePath));

            int compressQuality = 100;
            int sizePercent = 90;
            ByteArrayOutputStream byteArrayOutputStream = null;

            // While the File Size is greater than parameter Size,
            // reduce Compression Quality
            while (size > maxSizeKB * 1024) {
                // With qualityMinusStart 10 and minQualityLimit 50, the passes encode at 90, 80,
                // 70, 60 and 50. The next step gives 40, which scales the bitmap to 90% and
                // encodes at 100, then 90, 80 and so on until the next scale.
                compressQuality -= qualityMinusStart;

                // if has reached minimum compress quality, reduce size
                if (compressQuality < minQualityLimit) {
                    // Calculate proportion for new size
                    int newWidth = bitmap.getWidth() * sizePercent / 100;
                    int newHeight = bitmap.getHeight() * sizePercent / 100;
                    Log.d("SizePercent", "Size %: " + sizePercent);
                    sizePercent -= 10;

                    bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);

                    // reset Compress Quality
                    compressQuality = 100;
                }

                // Create array of bytes
                byteArrayOutputStream = new ByteArrayOutputStream();

                // Compress to the new quality
                bitmap.compress(compressFormat, compressQuality, byteArrayOutputStream);

                // New File Size
                size = byteArrayOutputStream.size();
                Log.d("Compressing", "Size: " + size);

                // The stream from the pass that meets the limit stays open so its bytes can be
                // written below. Streams from failing passes are closed before the next pass
                // replaces them.
                if (size <= maxSizeKB * 1024) {
                    break;
                } else {
                    // Release byteArrayOutputStream
                    byteArrayOutputStream.flush();
                    byteArrayOutputStream.close();
                }
            }

            Log.d("Compressing", "Quality: " + compressQuality);

            // Create new file to replace existing
            if (byteArrayOutputStream != null) {
                // The file is written only after a pass has met the limit, and its old contents
                // are replaced through the try-with-resources stream.
                try (FileOutputStream fileOutputStream = new FileOutputStream(imagePath)) {
                    byte[] byteArray = byteArrayOutputStream.toByteArray();
                    fileOutputStream.write(byteArray);
                }
            }

            // Release memory
            bitmap.recycle();
            System.gc();
        } catch (Exception e) {
            throw new Exception(LanguageManager.getText("CompressImageError"));
        }
    }

    public static Bitmap.CompressFormat getCompressFormat(String imagePath) {
        Bitmap.CompressFormat compressFormat = null;
        // Only a case-insensitive .jpg ending maps to JPEG and a .png ending to PNG. Every other
        // name, including .jpeg or .webp, falls back to JPEG, so the result is never null.
        if (imagePath.toLowerCase().endsWith(".jpg")) {
            compressFormat = Bitmap.CompressFormat.JPEG;
        } else if (imagePath.toLowerCase().endsWith(".png")) {
            compressFormat = Bitmap.CompressFormat.PNG;
        } else {
            compressFormat = Bitmap.CompressFormat.JPEG;
        }
        return compressFormat;
    }

    public static String getExtensionByCompressFormat(Bitmap.CompressFormat compressFormat) {
        if (compressFormat == Bitmap.CompressFormat.JPEG) {
            return "jpg";
        } else if (compressFormat == Bitmap.CompressFormat.PNG) {
            return "png";
        } else if (compressFormat == Bitmap.CompressFormat.WEBP) {
            // WEBP_LOSSY and WEBP_LOSSLESS exist only from API 30 (R), so the SDK check runs
            // before those constants are compared. Unmatched formats give an empty string.
            return "webp";
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                && (compressFormat == Bitmap.CompressFormat.WEBP_LOSSY || compressFormat == Bitmap.CompressFormat.WEBP_LOSSLESS)) {
            return "webp";
        }
        return "";
    }

    public static void saveImage(String filePath, Bitmap bitmap, Bitmap.CompressFormat compressFormat, int quality)
            throws IOException {
        // A quality of zero or less writes nothing and leaves any existing file alone. Otherwise
        // filePath is created or overwritten; PNG output ignores the quality value.
        if (quality > 0) {
            FileOutputStream fileOutputStream = new FileOutputStream(filePath);
            bitmap.compress(compressFormat, quality, fileOutputStream);
            fileOutputStream.flush();
            fileOutputStream.close();
        }
    }

    /**
     * Returns the same instance when rotation is 0, otherwise a new bitmap. createBitmap sizes the
     * output to the matrix-transformed bounds, so 90 and 270 swap width and height.
     */
    public static Bitmap rotateImage(Bitmap bitmap, int rotation) throws IOException {
        if (rotation != 0) {
            Matrix matrix = new Matrix();

            if (rotation == 180) {
                matrix.setRotate(rotation);
            } else {
                matrix.setRotate(rotation, bitmap.getWidth() / 2f, bitmap.getHeight() / 2f);
            }

            Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            return rotatedBitmap;
        } else {
            return bitmap;
        }
    }

    /**
     * Maps an EXIF orientation given as text to degrees; for example "6" (ORIENTATION_ROTATE_90)
     * gives 90. Mirrored orientations and unknown numbers give 0, and non-numeric text makes
     * parseInt throw NumberFormatException.
     */
    public static int getRotation(String orientation) {
        int intOrientation = Integer.parseInt(orientation);
        int rotate;
        switch (intOrientation) {
            case ExifInterface.ORIENTATION_NORMAL:
                rotate = 0;
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                rotate = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                rotate = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                rotate = 270;
                break;
            default:
                rotate = 0;
        }
        return rotate;
    }

    /**
     * The bounds-only decode reads no pixels. A file BitmapFactory cannot parse is left with
     * non-positive dimensions and is treated as a video. A video frame comes back center-cropped
     * to a square at MINI_KIND size with no further scaling, and an image comes back at most 320
     * pixels square. Any failure yields null.
     */
    public static Bitmap getThumbnail(String filePath) {
        Bitmap bitmap = null;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        // Verify if file is image or video
        BitmapFactory.decodeFile(filePath, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            // Thumbnail of a video
            try {
                bitmap = ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Video.Thumbnails.MINI_KIND);
                if (bitmap != null) {
                    bitmap = cropImage(bitmap);
                }
            } catch (Exception e) {
                bitmap = null;
            }
        } else {
            // Thumbnail of an image
            try {
                bitmap = createImageThumbnail(filePath, 320);
            } catch (Exception e) {
                bitmap = null;
            }
        }

        return bitmap;
    }

    /**
     * Example: a 4000x3000 photo with size 320 decodes at sample 8 to 500x375, is cropped to a
     * 375x375 square, is rotated if EXIF asks for it, and is then scaled to 320x320. If decoding
     * returns null, getWidth throws, and getThumbnail turns that into a null thumbnail.
     */
    public static Bitmap createImageThumbnail(String filePath, int size) throws IOException {
        // Get image file orientation
        ExifInterface exifInterface = new ExifInterface(new File(filePath));
        // A missing tag and every orientation other than the three plain rotations, mirrored ones
        // included, leave the rotation at 0.
        int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
        int imageRotation = 0;
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                imageRotation = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                imageRotation = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                imageRotation = 270;
                break;
        }

        // Decode a downsampled bitmap close to the requested size
        Bitmap bitmap = decodeFileForSize(filePath, size, size);

        // Crop image for thumbnail
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        int cropX = 0;
        int cropY = 0;
        int cropWidth = 0;
        int cropHeight = 0;
        // The crop keeps the central square of the shorter side, and an odd difference rounds the
        // offset down: 500x375 gives cropX = (500 - 375) / 2 = 62.
        if (bitmapWidth > bitmapHeight) {
            cropX = (bitmapWidth - bitmapHeight) / 2;
            cropY = 0;
            cropWidth = bitmapHeight;
            cropHeight = bitmapHeight;
        } else {
            cropX = 0;
            cropY = (bitmapHeight - bitmapWidth) / 2;
            cropWidth = bitmapWidth;
            cropHeight = bitmapWidth;
        }
        if (imageRotation != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(imageRotation);
            // Cropping and rotating happen in one createBitmap call. Because the region is square,
            // the rotation does not change its dimensions.
            bitmap = Bitmap.createBitmap(bitmap, cropX, cropY, cropWidth, cropHeight, matrix, true);
        } else {
            bitmap = Bitmap.createBitmap(bitmap, cropX, cropY, cropWidth, cropHeight);
        }

        // Resize image when the final image is larger than the requested size
        if (bitmap.getWidth() > size || bitmap.getHeight() > size) {
            Size newSize = calculateMaxSize(size, bitmap.getWidth(), bitmap.getHeight());
            bitmap = Bitmap.createScaledBitmap(bitmap, newSize.getWidth(), newSize.getHeight(), false);
        }

        return bitmap;
    }

    /**
     * Returns filePath unchanged when no thumbnail can be made. Otherwise it writes the thumbnail
     * at quality 80 and returns the new path. The format comes from the source's extension, so a
     * video source gets a JPEG thumbnail unless its name ends in .png.
     */
    public static String saveThumbnail(String filePath) throws IOException {
        String newThumbnailPath = filePath;

        Bitmap thumbnail = getThumbnail(filePath);
        if (thumbnail != null) {
            // Create thumbnail folder when necessary
            String thumbnailDir = Path.getThumbnailDirByPath(filePath);
            if (!FilesUtil.exists(thumbnailDir)) {
                FilesUtil.createDirectory(thumbnailDir, false, true);
            }

            // Create thumbnail file
            newThumbnailPath = Path.getThumbnailPath(filePath);
            Bitmap.CompressFormat compressFormat = getCompressFormat(filePath);
            ImageHelper.saveImage(newThumbnailPath, thumbnail, compressFormat, 80);
            // The thumbnail is a local bitmap that is used only for this write, so it is recycled
            // right after.
            thumbnail.recycle();
        }

        return newThumbnailPath;
    }

    /**
     * Decodes the whole file at full resolution, fits its longer side within maxSize and
     * overwrites the file at quality 100. An image that already fits is still re-encoded at its
     * original dimensions.
     */
    public static void resizeImage(String filePath, int maxSize) throws IOException {
        // Get bitmap
        Bitmap bitmap = BitmapFactory.decodeFile(filePath);

        Size newSize = calculateMaxSize(maxSize, bitmap.getWidth(), bitmap.getHeight());
        bitmap = Bitmap.createScaledBitmap(bitmap, newSize.getWidth(), newSize.getHeight(), false);

        // Save resized file
        Bitmap.CompressFormat compressFormat = getCompressFormat(filePath);
        ImageHelper.saveImage(filePath, bitmap, compressFormat, 100);
    }

    /**
     * Caps the longer side at maxSize, keeps the aspect ratio and never enlarges. Example with
     * maxSize 1000: 4000x3000 gives 1000x750, 3000x4000 gives 750x1000, and a square 2000x2000
     * takes the height branch and gives 1000x1000.
     */
    private static Size calculateMaxSize(int maxSize, int width, int height) {
        int finalWidth = 0;
        int finalHeight = 0;

        if (width <= maxSize && height <= maxSize) {
            // Image already fits
            finalWidth = width;
            finalHeight = height;
        } else {
            // Image is larger than maxSize
            if (width > height) {
                // Scale by width
                finalWidth = maxSize;
                finalHeight = Math.round(maxSize / ((float) width / height));
            } else {
                // Scale by height
                finalWidth = Math.round(maxSize / ((float) height / width));
                finalHeight = maxSize;
            }
        }
        return new Size(finalWidth, finalHeight);
    }

    /**
     * Uses the same center-square crop as createImageThumbnail, without rotation: a 640x480 bitmap
     * becomes the 480x480 region starting at x=80.
     */
    public static Bitmap cropImage(Bitmap bitmap) {
        Bitmap croppedBitmap = null;

        // Crop image for thumbnail
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        int cropX = 0;
        int cropY = 0;
        int cropWidth = 0;
        int cropHeight = 0;
        if (bitmapWidth > bitmapHeight) {
            cropX = (bitmapWidth - bitmapHeight) / 2;
            cropY = 0;
            cropWidth = bitmapHeight;
            cropHeight = bitmapHeight;
        } else {
            cropX = 0;
            cropY = (bitmapHeight - bitmapWidth) / 2;
            cropWidth = bitmapWidth;
            cropHeight = bitmapWidth;
        }
        croppedBitmap = Bitmap.createBitmap(bitmap, cropX, cropY, cropWidth, cropHeight);
        return croppedBitmap;
    }

    /**
     * Reads only the header, so no pixel memory is allocated. For a file the decoder cannot parse,
     * the returned dimensions are not positive.
     */
    public static Size getImageSize(String filePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        return new Size(options.outWidth, options.outHeight);
    }

    /**
     * Reads the file twice: the first pass fills outWidth and outHeight without allocating pixels,
     * and the second decodes with the sample size derived from them. The result stays at or above
     * roughly the requested size and is not scaled to it exactly.
     */
    public static Bitmap decodeFileForSize(String filePath, int requestedWidth, int requestedHeight) {
        // First decode with inJustDecodeBounds=true to check dimensions
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, requestedWidth, requestedHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(filePath, options);
    }

    /**
     * Example: a 4000x3000 image with a 320x320 request gives halves of 2000 and 1500. The sample
     * size doubles to 2, 4 and 8 while both halves divided by it exceed 320. It stops at 8 because
     * 1500 / 8 = 187, so the image decodes to 500x375.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int requestedWidth,
            int requestedHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > requestedHeight || width > requestedWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > requestedHeight
                    && (halfWidth / inSampleSize) > requestedWidth) {
                inSampleSize *= 2;
            }

        }

        return inSampleSize;
    }

    /**
     * Mutable width and height pair returned by getImageSize and calculateMaxSize.
     */
    public static class Size {
        int width;
        int height;

        public Size(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public void setWidth(int width) {
            this.width = width;
        }

        public void setHeight(int height) {
            this.height = height;
        }
    }
}
