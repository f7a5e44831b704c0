package com.obrovio.core.data.html;

/**
 * Read-only text of a ScreenDefinition (shows a bound value).
 */
public class LabelField extends BaseField {
    /**
     * Starts as "", so an unset label reads empty, not null.
     */
    String value = "";

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
