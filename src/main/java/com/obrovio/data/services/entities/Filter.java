package com.obrovio.data.services.entities;

import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

/**
 * One condition of a {@link FilterGroup}: field, operator and value. Operators are "Igual",
 * "Distinto", "Mayor", "Mayor_Igual", "Menor", "Menor_Igual" and "LIKE".
 */
public class Filter extends Serializable {

    String mField;
    String mValue;
    String mOperator;

    public Filter() {
    }

    /**
     * Arguments come in the order field, value, operator. The serialized form and toString put the
     * operator between field and value instead.
     */
    public Filter(String field, String value, String operator) {
        this.mField = field;
        this.mValue = value;
        this.mOperator = operator;
    }

    public String getField() {
        return mField;
    }

    public void setField(String field) {
        this.mField = field;
    }

    public String getValue() {
        return mValue;
    }

    public void setValue(String value) {
        this.mValue = value;
    }

    public String getOperator() {
        return mOperator;
    }

    @Override
    public void serialize(Serializer serializer, boolean isRootElement) {
        // Null parts are left out, so they read back as null.
        serializer.initData(isRootElement ? "Filter" : "");
        if (mField != null)
            serializer.addProperty(getProperty("Field"), mField);
        if (mOperator != null)
            serializer.addProperty(getProperty("Operator"), mOperator);
        if (mValue != null)
            serializer.addProperty(getProperty("Value"), mValue);
        serializer.endData(isRootElement);
    }

    @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> nodes) {
        if (nodes != null) {
            for (Serializer.SerializedNode node : nodes) {
                String property = clearProperty(node.name);
                if (property.equals("Field")) {
                    mField = node.value;
                } else if (property.equals("Operator")) {
                    mOperator = node.value;
                } else if (property.equals("Value")) {
                    mValue = node.value;
                }
            }
        }
    }

    @Override
    public String toString() {
        // For example, "Estado Igual 3". A null part shows as "null" because of string
        // concatenation.
        return mField + " " + mOperator + " " + mValue;
    }
}
