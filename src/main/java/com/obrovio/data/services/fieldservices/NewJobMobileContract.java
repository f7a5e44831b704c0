package com.obrovio.data.services.fieldservices;

import com.google.gson.annotations.SerializedName;

/**
 * A job to create on the field-services server (JSON request body).
 */
public class NewJobMobileContract {

    @SerializedName("DateStartJob")
    String dateStartJob;
    @SerializedName("DescriptionTask")
    String descriptionTask;
    @SerializedName("DescriptionExtended")
    String descriptionExtended;
    @SerializedName("TaskId")
    long taskId;
    @SerializedName("TemplateId")
    long templateId;
    @SerializedName("ElementId")
    long elementId;
    @SerializedName("Responsible")
    int responsible;
    @SerializedName("RefIdJob")
    long refIdJob;

    /**
     * No getters exist. Gson reads the fields directly when it writes the body. Primitive fields
     * are always written, even when 0. Null strings are left out under Gson's default settings.
     */
    public NewJobMobileContract(String dateStartJob, String descriptionTask, String descriptionExtended,
                                long taskId, long templateId, long elementId, int responsible, long refIdJob) {
        this.dateStartJob = dateStartJob;
        this.descriptionTask = descriptionTask;
        this.descriptionExtended = descriptionExtended;
        this.taskId = taskId;
        this.templateId = templateId;
        this.elementId = elementId;
        this.responsible = responsible;
        this.refIdJob = refIdJob;
    }
}
