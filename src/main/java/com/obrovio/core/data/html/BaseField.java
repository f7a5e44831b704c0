package com.obrovio.core.data.html;

/**
 * Data common to every field of a ScreenDefinition (Gson model of the page's components).
 */
public class BaseField {
    String id = "";
    String name = "";
    String label = "";
    String type = "";
    String style = "";
    String hint = "";

    /**
     * Gson uses this constructor, so keys missing from the JSON keep the "" defaults.
     */
    public BaseField() {
    }

    public BaseField(String id, String name, String label, String type, String style, String hint) {
        this.id = id;
        this.name = name;
        this.label = label;
        this.type = type;
        this.style = style;
        this.hint = hint;
    }

    public String getId() {
        return id;
    }
}
