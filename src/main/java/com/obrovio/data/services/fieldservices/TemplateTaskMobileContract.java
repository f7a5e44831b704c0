package com.obrovio.data.services.fieldservices;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * A template with its tasks (JSON body of GetTemplateListTaskbyID_Template).
 */
public class TemplateTaskMobileContract {

    @SerializedName("Id")
    long id;
    /**
     * Null when the JSON has no Tasks key. Gson does not create an empty list.
     */
    @SerializedName("Tasks")
    ArrayList<TaskMobileContract> tasks;

    public long getId() {
        return id;
    }

    public ArrayList<TaskMobileContract> getTasks() {
        return tasks;
    }
}
