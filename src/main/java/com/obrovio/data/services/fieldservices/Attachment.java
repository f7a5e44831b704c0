package com.obrovio.data.services.fieldservices;

import com.google.gson.annotations.SerializedName;

/**
 * A file attached to an element, as the server sends it (content in File). Once the content is
 * saved to disk, Path holds the local file and File is cleared; IdOwner is set locally.
 */
public class Attachment {

    @SerializedName("Id")
    long id;
    @SerializedName("Name")
    String name;
    @SerializedName("Mime")
    String mime;
    @SerializedName("Path")
    String path;
    /**
     * Gson maps a byte array to a JSON array of numbers unless a type adapter for it is
     * registered.
     */
    @SerializedName("File")
    byte[] file;
    /**
     * Not part of the server data. It stays 0 until setIdOwner is called.
     */
    @SerializedName("IdOwner")
    long idOwner;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getMime() {
        return mime;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public byte[] getFile() {
        return file;
    }

    /**
     * The array is stored, not copied. Pass null once the content is on disk.
     */
    public void setFile(byte[] file) {
        this.file = file;
    }

    public long getIdOwner() {
        return idOwner;
    }

    public void setIdOwner(long idOwner) {
        this.idOwner = idOwner;
    }
}
