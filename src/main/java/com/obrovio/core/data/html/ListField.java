/*
 * Holds one list-type form field: its option rows as string maps, a selected position kept as
 * text, and a value that is serialized under the JSON name pkValue. getSelectedIndex turns that
 * text into an index, and getSelectedItem uses the index to pick a row from items.
 */
package com.obrovio.core.data.html;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;

public class ListField extends BaseField {

    String template = "";

    @SerializedName("pkValue")
    String value;

    ArrayList<HashMap<String, String>> items = new ArrayList<>();

    String selected = "";

    public ListField() {
    }

    public ListField(String id, String name, String label, String type, String style, String hint, String template, String selected, String value, ArrayList<HashMap<String, String>> items) {
        super(id, name, label, type, style, hint);
        this.template = template;
        this.selected = selected;
        this.value = value;
        this.items = items;
    }

    public String getTemplate() {
        return template;
    }

    public void setTemplate(String template) {
        this.template = template;
    }

    public String getSelected() {
        return selected;
    }

    public void setSelected(String selected) {
        this.selected = selected;
    }

    public ArrayList<HashMap<String, String>> getItems() {
        return items;
    }

    public void setItems(ArrayList<HashMap<String, String>> items) {
        this.items = items;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Recreates the list when setItems was given null, so adding never fails on a null list.
     */
    public void addItem(HashMap<String, String> item) {
        if (items == null) {
            items = new ArrayList<HashMap<String, String>>();
        }
        items.add(item);
    }

    /**
     * Parses selected as a decimal index: "2" gives 2, while "", "abc" or null all throw and come
     * back as -1.
     */
    public int getSelectedIndex() {
        try {
            return Integer.parseInt(selected);
        } catch (Exception ex) {
            return -1;
        }
    }

    public HashMap<String, String> getSelectedItem() {
        if (items != null && items.size() > 0) {
            int index = getSelectedIndex();
            // Only negative results are filtered here; a non-negative index goes straight to get,
            // so selected must stay below items.size().
            if (index >= 0) {
                return this.items.get(index);
            }
        }
        return null;
    }

    /**
     * Empties the current list in place instead of replacing it, so anyone holding the list from
     * getItems sees it empty too.
     */
    public void clearItems() {
        if (items != null) {
            items.clear();
        }
    }

}
