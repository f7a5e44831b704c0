package com.obrovio.data.services.fieldservices;

import com.google.gson.annotations.SerializedName;

/**
 * An element (the object a job is done on) of a template group.
 */
public class ElementContract {

    /**
     * Gson matches these names to JSON keys exactly. Renaming a Java field does not change the
     * JSON, but editing an annotation does.
     */
    @SerializedName("Id")
    long id;
    @SerializedName("Name")
    String name;

    public ElementContract(long id, String name) {
        this.id = id;
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
