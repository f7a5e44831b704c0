package com.obrovio.core.data.html;

/**
 * Multi-line text field of a ScreenDefinition.
 */
public class TextAreaField extends BaseField {
    /**
     * Starts as "", so an unset text reads empty, not null.
     */
    String value = "";

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
