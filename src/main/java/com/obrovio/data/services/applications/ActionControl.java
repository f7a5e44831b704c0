package com.obrovio.data.services.applications;

import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

/**
 * The events of one control that run a method; the name is the control id.
 */
public class ActionControl extends Serializable {

    ArrayList<ActionEvent> mEvents;
    String mName;

    public ActionControl() {
        mEvents = new ArrayList<>();
    }

    public String getName() {
        return mName;
    }

    public ArrayList<ActionEvent> getEvents() {
        return mEvents;
    }

    @Override
    public void serialize(Serializer serializer, boolean isRootElement) {
        serializer.initData(isRootElement ? "ActionControl" : "");
        // Elements are written in alphabetical order of their names, as in every class here. Keep
        // that order when adding a property.
        if (mEvents != null) {
            writeList(serializer, "Events", mEvents);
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
                // Unknown elements are ignored. A missing Events keeps the empty list from the
                // constructor, and a missing Name leaves null.
                if (property.equals("Events")) {
                    mEvents = readList(node, ActionEvent::new);
                } else if (property.equals("Name")) {
                    mName = node.value;
                }
            }
        }
    }
}
