package com.obrovio.core.data.html;

/**
 * Date field of a ScreenDefinition; the value is the date text in the language's mask.
 */
public class DatePickerField extends BaseField {
    /**
     * Starts as "", so an unset date reads empty, not null.
     */
    String value = "";

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
