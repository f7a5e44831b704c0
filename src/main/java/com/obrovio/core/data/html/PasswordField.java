package com.obrovio.core.data.html;

/**
 * Field of a ScreenDefinition holding one text value.
 */
public class PasswordField extends BaseField {
    /**
     * Starts as "", so an unset password reads empty, not null.
     */
    String value = "";

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
