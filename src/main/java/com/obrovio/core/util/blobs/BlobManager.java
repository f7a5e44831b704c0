package com.obrovio.core.util.blobs;

import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Packs a file for sending in a blob column: the value is the Base64 (no line breaks) of the UTF-8
 * JSON {"Name": file name, "Data": Base64 of the file content}.
 */
public class BlobManager {

    /**
     * Returns "" instead of throwing when the JSON cannot be built, so callers must treat an empty
     * result as a failure.
     */
    public static String getBase64FromBlob(DataBlob blob) {
        try {
            JSONObject json = new JSONObject();
            json.put("Name", blob.getName());
            json.put("Data", blob.getData());
            // NO_WRAP keeps the value on one line. Data is already Base64, so the file content
            // ends up encoded twice.
            return Base64.encodeToString(json.toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * @param filePath local file to pack
     * @param fileName name the file is sent under
     */
    public static String getBase64FromFile(String filePath, String fileName) throws IOException {
        DataBlob blob = new DataBlob();
        blob.make(filePath);
        blob.setName(fileName);
        return getBase64FromBlob(blob);
    }
}
