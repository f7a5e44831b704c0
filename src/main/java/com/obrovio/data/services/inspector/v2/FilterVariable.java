package com.obrovio.data.services.inspector.v2;

import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

/**
 * Local value of a system variable (such as "$_AppId") used by the default filters, so the
 * server can apply them.
 */
public class FilterVariable extends Serializable {

    String mName;
    String mValue;

    public FilterVariable() {
    }

    public FilterVariable(String name, String value) {
        this.mName = name;
        this.mValue = value;
    }

    @Override
    public void serialize(Serializer serializer, boolean isRootElement) {
        serializer.initData(isRootElement ? "FilterVariable" : "");
        // A null name or value is left out, so it reads back as null.
        if (mName != null)
            serializer.addProperty(getProperty("Name"), mName);
        if (mValue != null)
            serializer.addProperty(getProperty("Value"), mValue);
        serializer.endData(isRootElement);
    }

    @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> nodes) {
        if (nodes != null) {
            for (Serializer.SerializedNode node : nodes) {
                String property = clearProperty(node.name);
                if (property.equals("Name")) {
                    mName = node.value;
                } else if (property.equals("Value")) {
                    mValue = node.value;
                }
            }
        }
    }

    @Override
    public String toString() {
        // A null part prints as "null", e.g. "$_AppId=null".
        return mName + "=" + mValue;
    }
}
