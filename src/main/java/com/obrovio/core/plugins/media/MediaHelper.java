package com.obrovio.core.plugins.media;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * MediaStore access for the media screens and the plugin. Media types: 1 image, 2 audio, 3 video.
 */
public class MediaHelper {

    /**
     * Null when the file lacks the key. The retriever is released even when setDataSource throws;
     * the IOException release declares is dropped.
     */
    public static String extractMetadata(String path, int metadataKey) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            return retriever.extractMetadata(metadataKey);
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Registers a file already copied to the gallery directory, so gallery apps list it.
     */
    public static Uri insertMedia(ContentResolver cr, String path, String title, String description, int mediaType) throws IOException {
        File file = new File(path);
        String extension = MimeTypeMap.getFileExtensionFromUrl(file.getName());
        long now = System.currentTimeMillis();

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase()));
        // DATE_ADDED is in seconds, DATE_TAKEN in milliseconds: now = 1,234,567 ms stores 1234 and
        // 1234567.
        values.put(MediaStore.MediaColumns.DATE_ADDED, now / 1000);
        values.put(MediaStore.MediaColumns.DATE_TAKEN, now);

        Uri collection;
        // MEDIA_TYPE_VIDEO is 3, matching this class's numbering; any other type, audio included,
        // is registered as an image.
        if (mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
            values.put(MediaStore.Video.VideoColumns.DESCRIPTION, description);
            collection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        } else {
            values.put(MediaStore.Images.ImageColumns.DESCRIPTION, description);
            collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        }

        // Before Android 10 the row points at the existing file through DATA; no bytes are copied.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.DATA, path);
            values.put(MediaStore.MediaColumns.SIZE, file.length());
            return cr.insert(collection, values);
        }

        // From Android 10 the media store takes no file paths: the entry is made in the same folder
        // of the shared storage and given the file's content.
        String root = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
        String folder = file.getParentFile().getAbsolutePath() + "/";
        // A file in root + "Pictures/App/" gets RELATIVE_PATH "Pictures/App/"; a folder outside
        // shared storage falls back to DCIM/.
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder.startsWith(root) ? folder.substring(root.length()) : Environment.DIRECTORY_DCIM + "/");
        // Pending hides the entry from other apps until its content is written; cleared after the
        // copy.
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        Uri uri = cr.insert(collection, values);
        // The insert can return null; the caller then gets null and nothing is copied.
        if (uri == null) {
            return null;
        }
        // If copying throws, the exception reaches the caller and the entry stays pending.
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

    /**
     * Any type other than 2 or 3 reads images.
     */
    static Uri getContentUri(int mediaType) {
        if (mediaType == 2) return MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        if (mediaType == 3) return MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    }

    /** The albums (buckets) holding media of the type, in first-seen order (newest first). */
    static ArrayList<Album> getAlbums(Context context, int mediaType) {
        // Rows come newest first and the map keeps first-seen order, so the album with the newest
        // item leads.
        Map<Long, Album> albums = new LinkedHashMap<>();
        String[] projection = {MediaStore.MediaColumns.BUCKET_ID, MediaStore.MediaColumns.BUCKET_DISPLAY_NAME};
        try (Cursor c = context.getContentResolver().query(getContentUri(mediaType), projection, null, null,
                MediaStore.MediaColumns.DATE_ADDED + " DESC")) {
            // A null cursor yields an empty list; try-with-resources skips closing a null
            // resource.
            while (c != null && c.moveToNext()) {
                long id = c.getLong(0);
                Album album = albums.get(id);
                if (album == null) {
                    // The first row of a bucket creates the album with count 1; each later row
                    // adds one, so three rows give 3.
                    albums.put(id, new Album(id, c.getString(1), mediaType, 1));
                } else {
                    album.count++;
                }
            }
        }
        return new ArrayList<>(albums.values());
    }

    /** The files of one album, or of the whole type when albumId is -1. */
    static ArrayList<MediaFile> getMediaFiles(Context context, int mediaType, long albumId) {
        ArrayList<MediaFile> files = new ArrayList<>();
        String[] projection = mediaType == 2
                ? new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.TITLE, MediaStore.MediaColumns.MIME_TYPE, MediaStore.Audio.Media.DURATION}
                : new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.TITLE, MediaStore.MediaColumns.MIME_TYPE};
        // The bucket id is bound as an argument; -1 lists the whole type.
        String selection = albumId == -1 ? null : MediaStore.MediaColumns.BUCKET_ID + "=?";
        String[] selectionArgs = albumId == -1 ? null : new String[]{String.valueOf(albumId)};
        try (Cursor c = context.getContentResolver().query(getContentUri(mediaType), projection, selection, selectionArgs,
                MediaStore.MediaColumns.DATE_ADDED + " DESC")) {
            while (c != null && c.moveToNext()) {
                if (mediaType == 2) {
                    // Column indexes follow the projection; only audio has DURATION at index 4.
                    files.add(new AudioFile(c.getLong(0), c.getString(1), c.getString(2), c.getString(3), c.getLong(4)));
                } else {
                    files.add(new MediaFile(c.getLong(0), c.getString(1), c.getString(2), c.getString(3), mediaType));
                }
            }
        }
        return files;
    }

    public static class Album {
        private final long id;
        private final String name;
        private final int mediaType;
        /**
         * Not final: getAlbums counts rows into it.
         */
        int count;

        public Album(long id, String name, int mediaType, int count) {
            this.id = id;
            this.name = name;
            this.mediaType = mediaType;
            this.count = count;
        }

        public long getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public int getMediaType() {
            return mediaType;
        }

        public int getCount() {
            return count;
        }
    }

    public static class MediaFile implements Parcelable {
        private final long id;
        private final String data;
        private final String title;
        private final String mimeType;
        private final int mediaType;

        public MediaFile(long id, String data, String title, String mimeType, int mediaType) {
            this.id = id;
            this.data = data;
            this.title = title;
            this.mimeType = mimeType;
            this.mediaType = mediaType;
        }

        /**
         * Read order must match writeToParcel.
         */
        protected MediaFile(Parcel in) {
            id = in.readLong();
            data = in.readString();
            title = in.readString();
            mimeType = in.readString();
            mediaType = in.readInt();
        }

        public long getId() {
            return id;
        }

        public String getData() {
            return data;
        }

        public String getTitle() {
            return title;
        }

        public String getMimeType() {
            return mimeType;
        }

        public int getMediaType() {
            return mediaType;
        }

        /**
         * Matched by id and media type only, so the same item from a fresh query equals the
         * selected one; an image and a video sharing an id differ.
         */
        @Override
        public boolean equals(Object o) {
            return o instanceof MediaFile && ((MediaFile) o).id == id && ((MediaFile) o).mediaType == mediaType;
        }

        @Override
        public int hashCode() {
            // Uses the same fields as equals.
            return Long.hashCode(id) * 31 + mediaType;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(id);
            dest.writeString(data);
            dest.writeString(title);
            dest.writeString(mimeType);
            dest.writeInt(mediaType);
        }

        public static final Creator<MediaFile> CREATOR = new Creator<MediaFile>() {
            public MediaFile createFromParcel(Parcel in) {
                return new MediaFile(in);
            }

            public MediaFile[] newArray(int size) {
                return new MediaFile[size];
            }
        };
    }

    public static class AudioFile extends MediaFile {
        private final long duration;

        public AudioFile(long id, String data, String title, String mimeType, long duration) {
            // Media type is always 2.
            super(id, data, title, mimeType, 2);
            this.duration = duration;
        }

        /**
         * Base fields first, then duration, mirroring writeToParcel.
         */
        protected AudioFile(Parcel in) {
            super(in);
            duration = in.readLong();
        }

        /** Duration in milliseconds. */
        public long getDuration() {
            return duration;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeLong(duration);
        }

        /**
         * Its own CREATOR, so an unparcelled AudioFile comes back as one, with its duration.
         */
        public static final Creator<AudioFile> CREATOR = new Creator<AudioFile>() {
            public AudioFile createFromParcel(Parcel in) {
                return new AudioFile(in);
            }

            public AudioFile[] newArray(int size) {
                return new AudioFile[size];
            }
        };
    }
}
