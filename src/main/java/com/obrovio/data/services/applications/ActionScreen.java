package com.obrovio.data.services.applications;

import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

/**
 * The controls of one screen that have actions; the name is the screen id.
 */
public class ActionScreen extends Serializable {

    ArrayList<ActionControl> mControls;
    String mName;

    public ActionScreen() {
        mControls = new ArrayList<>();
    }

    public String getName() {
        return mName;
    }

    public ArrayList<ActionControl> getControls() {
        return mControls;
    }

    @Override
    public void serialize(Serializer serializer, boolean isRootElement) {
        serializer.initData(isRootElement ? "ActionScreen" : "");
        if (mControls != null) {
            // Elements are written in alphabetical order of their names. Keep that order when
            // adding a property.
            writeList(serializer, "Controls", mControls);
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
                // Unknown elements are ignored. A missing Controls keeps the empty list from the
                // constructor, and a missing Name leaves null.
                if (property.equals("Controls")) {
                    mControls = readList(node, ActionControl::new);
                } else if (property.equals("Name")) {
                    mName = node.value;
                }
            }
        }
    }
}
