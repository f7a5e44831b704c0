package com.obrovio.data.services.applications;

import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

/**
 * A field of an entity bound to a control: SET stores the control value in the field, GET shows
 * the field in the control. For combos, order 0 binds the value and order 1 the label.
 */
public class DataBindingField extends Serializable {

    public enum DataBindingFieldType {
        SET, GET
    }

    String mEntityName;
    String mName;
    DataBindingFieldType mType;
    int mOrder;

    public DataBindingField() {
    }

    public String getEntityName() {
        return mEntityName;
    }

    public String getName() {
        return mName;
    }

    public DataBindingFieldType getType() {
        return mType;
    }

    public int getOrder() {
        return mOrder;
    }

    @Override
    public void serialize(Serializer serializer, boolean isRootElement) {
        serializer.initData(isRootElement ? "DataBindingField" : "");
        if (mEntityName != null)
            serializer.addProperty(getProperty("EntityName"), mEntityName);
        if (mName != null)
            serializer.addProperty(getProperty("Name"), mName);
        // Order is always written, as 0 when unset, so an unset order reads back as the value
        // binding of a combo.
        serializer.addProperty(getProperty("Order"), String.valueOf(mOrder));
        // Written as the enum name so that valueOf can read it back.
        if (mType != null)
            serializer.addProperty(getProperty("Type"), mType.name());
        serializer.endData(isRootElement);
    }

    @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> nodes) {
        if (nodes != null) {
            for (Serializer.SerializedNode node : nodes) {
                String property = clearProperty(node.name);
                if (property.equals("EntityName")) {
                    mEntityName = node.value;
                } else if (property.equals("Name")) {
                    mName = node.value;
                } else if (property.equals("Order")) {
                    try {
                        // A non-numeric or missing Order falls back to 0, the value binding for
                        // combos.
                        mOrder = Integer.parseInt(node.value);
                    } catch (NumberFormatException e) {
                        mOrder = 0;
                    }
                } else if (property.equals("Type")) {
                    try {
                        // valueOf is case-sensitive, so only "SET" or "GET" match. Any other text,
                        // or a missing value, gives null instead of failing the read.
                        mType = DataBindingFieldType.valueOf(node.value);
                    } catch (IllegalArgumentException | NullPointerException e) {
                        mType = null;
                    }
                }
            }
        }
    }
}
