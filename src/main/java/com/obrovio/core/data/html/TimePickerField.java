package com.obrovio.core.data.html;

/**
 * Time field of a ScreenDefinition; the value is the time text in the language's mask.
 */
public class TimePickerField extends BaseField {
    /**
     * Starts as "", so an unset time reads empty, not null.
     */
    String value = "";

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
