package com.obrovio.data.services.applications;

import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

/**
 * The entity fields bound to one control; the name is the control id.
 */
public class DataBindingControl extends Serializable {

    ArrayList<DataBindingField> mFields;
    String mName;

    public DataBindingControl() {
        mFields = new ArrayList<>();
    }

    public String getName() {
        return mName;
    }

    public ArrayList<DataBindingField> getFields() {
        return mFields;
    }

    @Override
    public void serialize(Serializer serializer, boolean isRootElement) {
        serializer.initData(isRootElement ? "DataBindingControl" : "");
        if (mFields != null) {
            // Elements are written in alphabetical order of their names. Keep that order when
            // adding a property.
            writeList(serializer, "Fields", mFields);
        }
        if (mName != null)
            serializer.addProperty(getProperty("Name"), mName);
        serializer.endData(isRootElement);
    }

    @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> nodes) {
        if (nodes != null) {
            for (Serializer.SerializedNode node : nodes) {
                String property = clearProperty(node.name);
                // Unknown elements are ignored. A missing Fields keeps the empty list from the
                // constructor, and a missing Name leaves null.
                if (property.equals("Fields")) {
                    mFields = readList(node, DataBindingField::new);
                } else if (property.equals("Name")) {
                    mName = node.value;
                }
            }
        }
    }
}
