package com.obrovio.core.data.pkg;

import com.google.gson.annotations.SerializedName;

/**
 * A changed language resource, stored under its language's folder.
 */
public class PkgLanguageResourceUpdate extends PkgResourceUpdate {
    /**
     * Read from "LanguageId"; 0 when the key is missing.
     */
    @SerializedName("LanguageId")
    long languageId;

    public long getLanguageId() {
        return languageId;
    }
}
