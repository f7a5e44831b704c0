package com.obrovio.core.data.html;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Flattens the fields of a screen's Components into one array and writes such an array back, one
 * kind per Components list. The fields are the same objects, so changes made through the array
 * reach the screen.
 */
public class Html {

    public static BaseField[] getAllFields(Components components) {
        ArrayList<BaseField> fields = new ArrayList<>();
        if (components != null) {
            // Kinds are read in the fixed order of kinds(): all list fields first, then text
            // fields, and so on.
            for (BaseField[] kind : kinds(components)) {
                // A kind or a field set to null by the JSON is skipped.
                if (kind != null)
                    for (BaseField field : kind)
                        if (field != null)
                            fields.add(field);
            }
        }
        return fields.toArray(new BaseField[0]);
    }

    /** The screen keeps exactly the given fields, each in the list of its kind. */
    public static void setAllFields(ScreenDefinition screen, BaseField[] fields) {
        Components components = new Components();
        components.listfield = of(fields, ListField.class);
        components.textfield = of(fields, TextField.class);
        components.password = of(fields, PasswordField.class);
        components.checkfield = of(fields, CheckField.class);
        components.textareafield = of(fields, TextAreaField.class);
        components.labelfield = of(fields, LabelField.class);
        components.combofield = of(fields, ComboField.class);
        components.listfilterfield = of(fields, ListFilterField.class);
        components.imagefield = of(fields, ImageField.class);
        components.datepickerfield = of(fields, DatePickerField.class);
        components.timepickerfield = of(fields, TimePickerField.class);
        components.datetimepickerfield = of(fields, DateTimePickerField.class);
        screen.setComponents(components);
    }

    private static ArrayList<BaseField[]> kinds(Components c) {
        return new ArrayList<>(Arrays.asList(c.listfield, c.textfield, c.password, c.checkfield, c.textareafield,
                c.labelfield, c.combofield, c.listfilterfield, c.imagefield, c.datepickerfield, c.timepickerfield,
                c.datetimepickerfield));
    }

    @SuppressWarnings("unchecked")
    private static <T extends BaseField> T[] of(BaseField[] fields, Class<T> kind) {
        ArrayList<T> result = new ArrayList<>();
        if (fields != null)
            for (BaseField field : fields)
                if (field != null && field.getClass() == kind)
                    result.add((T) field);
        // Array.newInstance makes an array of the real kind, so it can be assigned to e.g.
        // TextField[]; a BaseField[] would fail that assignment.
        return result.toArray((T[]) Array.newInstance(kind, 0));
    }
}
