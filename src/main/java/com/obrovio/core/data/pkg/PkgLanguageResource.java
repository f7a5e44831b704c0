package com.obrovio.core.data.pkg;

import com.google.gson.annotations.SerializedName;

/**
 * The language resources of a package, as PkgResource; each update names its language.
 */
public class PkgLanguageResource {
    @SerializedName("Date")
    String date;
    /**
     * No initializers: a key missing from metadata.json leaves its field null.
     */
    @SerializedName("AllIds")
    long[] allIds;
    /**
     * Typed so that Gson also reads each update's LanguageId, which PkgResource's updates lack.
     */
    @SerializedName("ResourceUpdates")
    PkgLanguageResourceUpdate[] resourceUpdates;

    public String getDate() {
        return date;
    }

    public long[] getAllIds() {
        return allIds;
    }

    public PkgLanguageResourceUpdate[] getResourceUpdates() {
        return resourceUpdates;
    }

    public void setResourceUpdates(PkgLanguageResourceUpdate[] resourceUpdates) {
        this.resourceUpdates = resourceUpdates;
    }
}
