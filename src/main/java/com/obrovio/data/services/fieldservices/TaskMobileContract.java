package com.obrovio.data.services.fieldservices;

import com.google.gson.annotations.SerializedName;

/**
 * A task of a job template (JSON body of GetTemplateTaskAllMobile and of the task list of
 * {@link TemplateTaskMobileContract}). The template id and the corrective flag are set locally
 * before the task is stored.
 */
public class TaskMobileContract {

    @SerializedName("Id")
    long id;
    @SerializedName("Name")
    String name;
    /**
     * Stays 0 if the JSON has no IdTemplate, until setIdTemplate is called.
     */
    @SerializedName("IdTemplate")
    long idTemplate;
    @SerializedName("Corrective")
    int corrective;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setIdTemplate(long idTemplate) {
        this.idTemplate = idTemplate;
    }

    public int getCorrective() {
        return corrective;
    }

    /**
     * Replaces whatever value the JSON carried for Corrective.
     */
    public void setCorrective(int corrective) {
        this.corrective = corrective;
    }
}
