package com.obrovio.core.managers;

import com.obrovio.core.data.html.BaseField;
import com.obrovio.core.data.html.ComboField;
import com.obrovio.core.data.html.Html;
import com.obrovio.core.data.html.ListField;
import com.obrovio.core.data.html.ListFilterField;
import com.obrovio.core.data.html.ScreenDefinition;
import com.obrovio.core.globals.Global;
import com.obrovio.data.services.applications.DataBindingControl;
import com.obrovio.data.services.applications.DataBindingField;
import com.obrovio.data.services.applications.DataBindingScreen;
import com.obrovio.data.services.applications.RelationSchema;
import com.obrovio.data.services.entities.EntityColumn;
import com.obrovio.data.services.entities.EntityRow;
import com.obrovio.data.services.entities.EntityVersion;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Keeps the dependent fields of a screen in step with a selection: when the user picks a row of a
 * master in one field, the field bound to the master related to it (relation source = the picked
 * master) is emptied and refilled with the rows of that master whose relation field holds the
 * picked value.
 */
public class ScreenDataManager {

    /**
     * Key of the primary key in a list item; lists report their selection by it.
     */
    static final String PK = "$PK";

    /**
     * @param screen the screen as the page sends it, with the new selection in it
     * @param value  id of the field whose selection changed
     */
    public static void selectionChange(ScreenDefinition screen, String value) {
        // Without a screen, an application or its bindings nothing is refilled.
        if (screen == null || Global._App == null || Global._App.getDataBinding() == null)
            return;

        BaseField[] fields = Html.getAllFields(screen.getComponents());
        BaseField source = findField(fields, value);
        if (source == null)
            return;

        DataBindingScreen bindingScreen = null;
        // No break: if two binding screens share the name, the last one is used.
        for (DataBindingScreen s : Global._App.getDataBinding().getScreens())
            if (s.getName().equals(screen.getId()))
                bindingScreen = s;
        if (bindingScreen == null)
            return;

        // A changed field without a GET binding has no master, so nothing depends on it.
        String sourceMaster = getMasterName(findControl(bindingScreen, source.getId()));
        if (sourceMaster == null)
            return;

        // Read once: the changed field's value filters every dependent field.
        String sourceValue = getSelectedValue(source);
        for (RelationSchema relation : Global._App.getSchemaVersion().getDefinitionSchema().getRelations()) {
            if (!relation.getSourceEntity().equals(sourceMaster))
                continue;
            // A control bound to the destination master through several relations is refilled once
            // per relation, the last fill winning.
            for (DataBindingControl control : bindingScreen.getControls()) {
                if (!relation.getDestinationEntity().equals(getMasterName(control)))
                    continue;
                BaseField target = findField(fields, control.getName());
                if (target != null)
                    fill(target, control, relation, sourceValue);
            }
        }
    }

    private static void fill(BaseField target, DataBindingControl control, RelationSchema relation, String parentValue) {
        ArrayList<String> names = new ArrayList<>();
        // Distinct GET field names in binding order; the first two give the combo item's arguments
        // and the last argument of getDataToShow.
        for (DataBindingField field : control.getFields())
            if (field.getType() == DataBindingField.DataBindingFieldType.GET && !names.contains(field.getName()))
                names.add(field.getName());
        // Lists always carry $PK in their items so that getSelectedValue can read their selection
        // back.
        if ((target instanceof ListField || target instanceof ListFilterField) && !names.contains(PK))
            names.add(PK);

        // Emptied before any lookup, so an empty selection or an unknown master leaves the field
        // blank.
        if (target instanceof ComboField) {
            ((ComboField) target).clearItems();
            ((ComboField) target).setSelected("");
        } else if (target instanceof ListField) {
            ((ListField) target).clearItems();
            ((ListField) target).setSelected("");
        } else if (target instanceof ListFilterField) {
            ((ListFilterField) target).clearItems();
            ((ListFilterField) target).setSelected("");
        }

        EntityVersion master = null;
        // Loaded into a clone, not the schema's own master; with no break the last master of that
        // name is used.
        for (EntityVersion m : Global._App.getSchemaVersion().getDefinitionSchema().getMasters())
            if (m.getName().equals(relation.getDestinationEntity()))
                master = m.clone();
        // A null or empty selection only clears the dependent field.
        if (master == null || parentValue == null || parentValue.length() == 0)
            return;

        Global.getDatabaseManager().getDataToShow(master, relation, parentValue, true, names.size() > 1 ? names.get(1) : null);
        if (master.getXmlDataSerialized() == null || master.getXmlDataSerialized().getEntity() == null)
            return;

        for (EntityRow row : master.getXmlDataSerialized().getEntity().getRows()) {
            HashMap<String, String> item = new HashMap<>();
            // The first column of each name wins; names the row lacks stay out of the item, so get
            // returns null for them.
            for (String name : names)
                for (EntityColumn column : row.getColumns())
                    if (column.getName().equals(name) && !item.containsKey(name))
                        item.put(name, column.getValue());
            // With a single GET name the combo item's first argument is "" and its second the one
            // name's value.
            if (target instanceof ComboField)
                ((ComboField) target).addComboItem(names.size() > 1 ? item.get(names.get(1)) : "", item.get(names.get(0)));
            else if (target instanceof ListField)
                ((ListField) target).addItem(item);
            else if (target instanceof ListFilterField)
                ((ListFilterField) target).addItem(item);
        }
    }

    private static String getSelectedValue(BaseField field) {
        if (field instanceof ComboField)
            return ((ComboField) field).getSelectedValue();
        HashMap<String, String> item = null;
        if (field instanceof ListField)
            item = ((ListField) field).getSelectedItem();
        else if (field instanceof ListFilterField)
            item = ((ListFilterField) field).getSelectedItem();
        // No selected item gives "", which fill treats as no selection.
        return item != null ? item.get(PK) : "";
    }

    private static BaseField findField(BaseField[] fields, String id) {
        for (BaseField field : fields)
            if (field.getId() != null && field.getId().equals(id))
                return field;
        return null;
    }

    private static DataBindingControl findControl(DataBindingScreen screen, String name) {
        for (DataBindingControl control : screen.getControls())
            if (control.getName().equals(name))
                return control;
        return null;
    }

    /** The master a control reads its rows from: the entity of its first GET binding. */
    private static String getMasterName(DataBindingControl control) {
        if (control != null)
            for (DataBindingField field : control.getFields())
                if (field.getType() == DataBindingField.DataBindingFieldType.GET)
                    return field.getEntityName();
        return null;
    }
}
