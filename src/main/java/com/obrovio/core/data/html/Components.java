package com.obrovio.core.data.html;

/**
 * The fields of a screen by kind, as the page sends them (JSON keys are the field names).
 */
public class Components {
    ListField[] listfield = new ListField[0];
    TextField[] textfield = new TextField[0];
    PasswordField[] password = new PasswordField[0];
    CheckField[] checkfield = new CheckField[0];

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
