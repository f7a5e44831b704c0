package com.obrovio.core.data.html;

/**
 * Date and time field of a ScreenDefinition; the value is the text in the language's date-time mask.
 */
public class DateTimePickerField extends BaseField {
    /**
     * Starts as "", so an unset value reads empty, not null.
     */
    String value = "";

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
