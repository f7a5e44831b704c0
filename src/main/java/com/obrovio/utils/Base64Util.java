package com.obrovio.utils;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Base64 to and from streams.
 */
public class Base64Util {

    /**
     * Decodes Base64 text into a stream over the bytes (a {@link ByteArrayInputStream}, so it can
     * be reset and read again).
     */
    public static InputStream base64ToStream(String base64) {
        // Text with incorrect padding makes Base64.decode throw IllegalArgumentException.
        return new ByteArrayInputStream(Base64.decode(base64, Base64.DEFAULT));
    }

    /**
     * Reads the whole stream and encodes it with {@link Base64#DEFAULT} (lines of 76 characters).
     * The stream is not closed.
     */
    public static String streamToBase64(InputStream stream) throws IOException {
        // DEFAULT output contains line breaks. Use the flags overload with Base64.NO_WRAP for a
        // single line.
        return streamToBase64(stream, Base64.DEFAULT);
    }

    /**
     * Reads the whole stream and encodes it with the given {@link Base64} flags. The stream is
     * not closed.
     */
    public static String streamToBase64(InputStream stream, int flags) throws IOException {
        // The whole stream is held in memory, and then the encoded text as well.
        return Base64.encodeToString(IOUtil.streamToBytes(stream), flags);
    }
}
