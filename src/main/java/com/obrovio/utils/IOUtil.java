package com.obrovio.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stream helpers.
 */
public class IOUtil {

    /**
     * Reads the whole stream as UTF-8 text. The stream is not closed.
     */
    public static String streamToString(InputStream stream) throws IOException {
        // Byte sequences that are not valid UTF-8 become replacement characters rather than an
        // error.
        return new String(streamToBytes(stream), StandardCharsets.UTF_8);
    }

    static byte[] streamToBytes(InputStream stream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        // Blocks until the stream ends. The buffer size only sets the chunk size.
        while ((read = stream.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }
}
