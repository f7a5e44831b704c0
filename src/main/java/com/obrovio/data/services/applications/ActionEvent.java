package com.obrovio.data.services.applications;

import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

/**
 * An event of a control (e.g. "click") and the method it runs.
 */
public class ActionEvent extends Serializable {

    String mName;
    ActionMethod mMethod;

    public ActionEvent() {
    }

    public String getName() {
        return mName;
    }

    public ActionMethod getMethod() {
        return mMethod;
    }

    @Override
    public void serialize(Serializer serializer, boolean isRootElement) {
        serializer.initData(isRootElement ? "ActionEvent" : "");
        if (mMethod != null) {
            // The method is written as a non-root child inside the Method element opened here, and
            // endData(true) closes that element.
            serializer.initData(getProperty("Method"));
            mMethod.serialize(serializer, false);
            serializer.endData(true);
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
                // A fresh ActionMethod is built from the children of each Method element. A
                // missing Method leaves null, so callers must check getMethod.
                if (property.equals("Method")) {
                    mMethod = new ActionMethod();
                    mMethod.deserialize(node.children);
                } else if (property.equals("Name")) {
                    mName = node.value;
                }
            }
        }
    }
}
