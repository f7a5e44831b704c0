package com.obrovio.core.data.pkg;

import com.google.gson.annotations.SerializedName;

/**
 * A changed resource: its file inside the package (Path), the name it is stored under (may hold
 * sub-folders) and its mime type.
 */
public class PkgResourceUpdate {
    @SerializedName("Id")
    long id;
    /**
     * Path locates the file inside the package, while Name is where it is stored, so the two may
     * differ.
     */
    @SerializedName("Path")
    String path;
    @SerializedName("Name")
    String name;
    @SerializedName("Mime")
    String mime;

    public long getId() {
        return id;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMime() {
        return mime;
    }
}
