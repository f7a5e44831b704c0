package com.obrovio.data.services.inspector;

/**
 * State of an update package requested by key, as returned in the Code of GetUpdateFileURL.
 */
public enum PackageUrlStatus {
    NotFound(0),
    Running(1),
    Success(2);

    /**
     * The code the server sends; compare against this field, not ordinal().
     */
    public final int value;

    PackageUrlStatus(int value) {
        this.value = value;
    }
}
