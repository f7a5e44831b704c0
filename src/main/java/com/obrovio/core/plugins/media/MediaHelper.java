package com.obrovio.core.plugins.media;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;

/**
 * Media helpers of the plugins.
 */
public class MediaHelper {

    /**
     * Registers a file copied to the gallery in MediaStore so that gallery apps list it. mediaType
     * is MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE (1) or MEDIA_TYPE_VIDEO (3). Returns the new
     * entry's Uri, or null when the media store refused it.
     */
    public static Uri insertMedia(ContentResolver cr, String path, String title, String description, int mediaType) {
        File file = new File(path);
        String extension = MimeTypeMap.getFileExtensionFromUrl(file.getName());
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        long now = System.currentTimeMillis();

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.SIZE, file.length());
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
        return cr.insert(collection, values);
    }
}
