package com.obrovio.data.services.entities;

import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

/**
 * One condition of a {@link GroupedFilter}. With {@link ClausureOperators#In} the value is a comma
 * separated list.
 */
public class Clause extends Serializable {

    /**
     * Operators are written and read by enum name, so renaming a constant changes the written
     * value. valueOf matches case exactly.
     */
    public enum ClausureOperators {
        Equal, NotEqual, Like, NotLike, Greater, GreaterOrEqual, Less, LessOrEqual, In
    }

    String mField;
    ClausureOperators mOperator;
    String mValue;

    public Clause() {
    }

    public Clause(String field, ClausureOperators operator, String value) {
        this.mField = field;
        this.mOperator = operator;
        this.mValue = value;
    }

    @Override
    public void serialize(Serializer serializer, boolean isRootElement) {
        serializer.initData(isRootElement ? "Clause" : "");
        if (mField != null)
            serializer.addProperty(getProperty("Field"), mField);
        if (mOperator != null)
            serializer.addProperty(getProperty("Operator"), mOperator.name());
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
                    // An unknown or missing operator name leaves the operator null instead of
                    // failing the whole read. A null operator is omitted on writing.
                    try {
                        mOperator = ClausureOperators.valueOf(node.value);
                    } catch (IllegalArgumentException | NullPointerException e) {
                        mOperator = null;
                    }
                } else if (property.equals("Value")) {
                    mValue = node.value;
                }
            }
        }
    }

    @Override
    public String toString() {
        // Missing parts print as "null". For example, Age, Greater, 30 gives "Age Greater 30".
        return mField + " " + mOperator + " " + mValue;
    }
}
