package com.obrovio.core.data.pkg;

import com.google.gson.annotations.SerializedName;

/**
 * A resource group of a package: its sync date, the ids of every resource the group has now (the
 * others are deleted) and the resources that changed, stored in the package at their Path.
 */
public class PkgResource {
    /**
     * No initializers: a key missing from metadata.json leaves its field null.
     */
    @SerializedName("Date")
    String date;
    /**
     * Every id not listed here is deleted, so an empty array deletes the whole group.
     */
    @SerializedName("AllIds")
    long[] allIds;
    @SerializedName("ResourceUpdates")
    PkgResourceUpdate[] resourceUpdates;

    public String getDate() {
        return date;
    }

    public long[] getAllIds() {
        return allIds;
    }

    public PkgResourceUpdate[] getResourceUpdates() {
        return resourceUpdates;
    }

    public void setResourceUpdates(PkgResourceUpdate[] resourceUpdates) {
        this.resourceUpdates = resourceUpdates;
    }
}
