package com.obrovio.core.data.html;

/**
 * The fields of a screen by kind, as the page sends them (JSON keys are the field names).
 */
public class Components {
    /**
     * Every kind starts as an empty array, so a kind missing from the JSON still holds a usable
     * array.
     */
    ListField[] listfield = new ListField[0];
    TextField[] textfield = new TextField[0];
    /**
     * The JSON key for passwords is "password", not "passwordfield".
     */
    PasswordField[] password = new PasswordField[0];
    CheckField[] checkfield = new CheckField[0];
    TextAreaField[] textareafield = new TextAreaField[0];
    LabelField[] labelfield = new LabelField[0];
    ComboField[] combofield = new ComboField[0];
    ListFilterField[] listfilterfield = new ListFilterField[0];
    ImageField[] imagefield = new ImageField[0];
    DatePickerField[] datepickerfield = new DatePickerField[0];
    TimePickerField[] timepickerfield = new TimePickerField[0];
    DateTimePickerField[] datetimepickerfield = new DateTimePickerField[0];

    public ListField[] getListfield() {
        return listfield;
    }

    public TextField[] getTextfield() {
        return textfield;
    }

    public PasswordField[] getPassword() {
        return password;
    }

    public CheckField[] getCheckfield() {
        return checkfield;
    }
}
