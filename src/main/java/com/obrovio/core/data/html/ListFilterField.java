package com.obrovio.core.data.html;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * List of row maps the page filters as the user types. Same data as ListField: the selection is a
 * string index into items and the chosen row's key comes back as "pkValue".
 */
public class ListFilterField extends BaseField {

    String template = "";

    /**
     * Gson reads and writes this field under the JSON key "pkValue", not "value".
     */
    @SerializedName("pkValue")
    String value;

    ArrayList<HashMap<String, String>> items = new ArrayList<>();

    String selected = "";

    public ArrayList<HashMap<String, String>> getItems() {
        return items;
    }

    public void setSelected(String selected) {
        this.selected = selected;
    }

    public String getValue() {
        return value;
    }

    public void addItem(HashMap<String, String> item) {
        // Items can be null when the JSON set them so.
        if (items == null)
            items = new ArrayList<HashMap<String, String>>();
        items.add(item);
    }

    /** The row at the selected index; null when nothing (valid) is selected. */
    public HashMap<String, String> getSelectedItem() {
        try {
            // A selection of "" or any non-number throws and is caught, giving null; e.g. "0"
            // gives the first row.
            int index = Integer.parseInt(selected);
            if (items != null && index >= 0 && index < items.size())
                return items.get(index);
        } catch (Exception ex) {
        }
        return null;
    }

    public void clearItems() {
        if (items != null)
            items.clear();
    }
}
