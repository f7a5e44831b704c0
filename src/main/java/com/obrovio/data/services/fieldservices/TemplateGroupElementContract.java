package com.obrovio.data.services.fieldservices;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * The group of elements a template applies to (JSON body of
 * GetGroupElementbyID_GroupElementTemplate); also built locally to link a template to its owner.
 */
public class TemplateGroupElementContract {

    @SerializedName("Id")
    long id;
    @SerializedName("IdTemplate")
    long idTemplate;
    @SerializedName("Description")
    String description;
    /**
     * Null when the JSON has no Elements key. Gson does not create an empty list.
     */
    @SerializedName("Elements")
    ArrayList<ElementContract> elements;

    /**
     * Used when the group is built locally. Ids stay 0 and elements stay null until they are set.
     */
    public TemplateGroupElementContract() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getIdTemplate() {
        return idTemplate;
    }

    public void setIdTemplate(long idTemplate) {
        this.idTemplate = idTemplate;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public ArrayList<ElementContract> getElements() {
        return elements;
    }

    /**
     * The list is stored as given, not copied.
     */
    public void setElements(ArrayList<ElementContract> elements) {
        this.elements = elements;
    }
}
