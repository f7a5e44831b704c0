package com.obrovio.core.data.html;

import java.util.ArrayList;

/**
 * Drop-down of a ScreenDefinition: items of label and value; the selection is a string index into
 * items, as in ListField ("" when nothing is selected).
 */
public class ComboField extends BaseField {

    ArrayList<ComboItem> items = new ArrayList<>();

    /**
     * Index of the chosen item as text, e.g. "0" for the first item.
     */
    String selected = "";

    public ArrayList<ComboItem> getItems() {
        return items;
    }

    /**
     * No range check: an index outside items throws.
     */
    public String getValue(int index) {
        return items.get(index).value;
    }

    public void setSelected(String selected) {
        this.selected = selected;
    }

    public String getSelected() {
        return selected;
    }

    /** The value of the selected item, "" when nothing valid is selected. */
    public String getSelectedValue() {
        ComboItem item = getSelectedItem();
        return item != null ? item.value : "";
    }

    /** The label of the selected item, "" when nothing valid is selected. */
    public String getSelectedLabel() {
        ComboItem item = getSelectedItem();
        return item != null ? item.label : "";
    }

    public void addComboItem(String label, String value) {
        // Items can be null when the JSON set them so, hence the list is created before adding.
        if (items == null)
            items = new ArrayList<>();
        items.add(new ComboItem(label, value));
    }

    public void clearItems() {
        if (items != null)
            items.clear();
    }

    private ComboItem getSelectedItem() {
        try {
            // An empty or non-numeric selection throws here and is caught, so it reads as no
            // selection; e.g. "2" picks the third item.
            int index = Integer.parseInt(selected);
            if (items != null && index >= 0 && index < items.size())
                return items.get(index);
        } catch (Exception ex) {
        }
        return null;
    }

    public static class ComboItem {
        String label;
        String value;

        public ComboItem(String label, String value) {
            this.label = label;
            this.value = value;
        }

        public String getLabel() {
            return label;
        }
    }
}
