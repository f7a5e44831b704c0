package com.obrovio.data.services.fieldservices;

import com.google.gson.annotations.SerializedName;

/**
 * A job template of the field-services server (JSON body of GetTemplateAllMobile). Corrective is
 * set locally to the kind of templates that were asked for before they are stored.
 */
public class TemplateMobileContract {

    @SerializedName("Id")
    long id;
    @SerializedName("Name")
    String name;
    @SerializedName("Corrective")
    int corrective;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getCorrective() {
        return corrective;
    }

    /**
     * Replaces the value read from the JSON. A missing Corrective key reads as 0.
     */
    public void setCorrective(int corrective) {
        this.corrective = corrective;
    }
}
