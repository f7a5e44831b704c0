package com.obrovio.data.services.applications;

import com.obrovio.utils.NameValuePair;
import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

/**
 * A method run by an action, with its parameters (may be null when it takes none).
 */
public class ActionMethod extends Serializable {

    String mName;
    ArrayList<NameValuePair> mParams;

    public ActionMethod() {
    }

    public String getName() {
        return mName;
    }

    public ArrayList<NameValuePair> getParams() {
        return mParams;
    }

    @Override
    public void serialize(Serializer serializer, boolean isRootElement) {
        serializer.initData(isRootElement ? "ActionMethod" : "");
        if (mName != null)
            serializer.addProperty(getProperty("Name"), mName);
        // A null list writes nothing. An empty list still opens and closes Params, so it reads
        // back as an empty list rather than null.
        if (mParams != null) {
            serializer.initData(getProperty("Params"));
            for (NameValuePair param : mParams) {
                serializer.initData(getProperty("NameValuePair"));
                // A null name or value is left out and reads back as null.
                if (param.getName() != null)
                    serializer.addProperty(getProperty("Name"), param.getName());
                if (param.getValue() != null)
                    serializer.addProperty(getProperty("Value"), param.getValue());
                serializer.endData(true);
            }
            serializer.endData(true);
        }
        serializer.endData(isRootElement);
    }

    @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> nodes) {
        if (nodes != null) {
            for (Serializer.SerializedNode node : nodes) {
                String property = clearProperty(node.name);
                if (property.equals("Name")) {
                    mName = node.value;
                } else if (property.equals("Params")) {
                    mParams = new ArrayList<>();
                    // Every child of Params counts as one pair, whatever its element name. Only
                    // its Name and Value members are read.
                    for (Serializer.SerializedNode item : node.children) {
                        String name = null;
                        String value = null;
                        for (Serializer.SerializedNode member : item.children) {
                            String memberName = clearProperty(member.name);
                            if (memberName.equals("Name")) {
                                name = member.value;
                            } else if (memberName.equals("Value")) {
                                value = member.value;
                            }
                        }
                        // A pair missing Name or Value is still added, with null in that place.
                        mParams.add(new NameValuePair(name, value));
                    }
                }
            }
        }
    }
}
