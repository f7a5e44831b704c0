package com.obrovio.core.plugins.media;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Media helpers of the plugins.
 */
public class MediaHelper {

    /**
     * Registers a file copied to the gallery in MediaStore so that gallery apps list it. mediaType
     * is MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE (1) or MEDIA_TYPE_VIDEO (3). Returns the new
     * entry's Uri, or null when the media store refused it.
     */
    public static Uri insertMedia(ContentResolver cr, String path, String title, String description, int mediaType) throws IOException {
        File file = new File(path);
        String extension = MimeTypeMap.getFileExtensionFromUrl(file.getName());
        long now = System.currentTimeMillis();

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase()));
        values.put(MediaStore.MediaColumns.DATE_ADDED, now / 1000);
        values.put(MediaStore.MediaColumns.DATE_TAKEN, now);

        Uri collection;
        if (mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
            values.put(MediaStore.Video.VideoColumns.DESCRIPTION, description);
            collection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        } else {
            values.put(MediaStore.Images.ImageColumns.DESCRIPTION, description);
            collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.DATA, path);
            values.put(MediaStore.MediaColumns.SIZE, file.length());
            return cr.insert(collection, values);
        }

        // From Android 10 the media store takes no file paths: the entry is made in the same folder
        // of the shared storage and given the file's content.
        String root = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
        String folder = file.getParentFile().getAbsolutePath() + "/";
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder.startsWith(root) ? folder.substring(root.length()) : Environment.DIRECTORY_DCIM + "/");
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        Uri uri = cr.insert(collection, values);
        if (uri == null) {
            return null;
        }
        try (InputStream in = new FileInputStream(file); OutputStream out = cr.openOutputStream(uri)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        }
        ContentValues published = new ContentValues();
        published.put(MediaStore.MediaColumns.IS_PENDING, 0);
        cr.update(uri, published, null, null);
        return uri;
    }
}
