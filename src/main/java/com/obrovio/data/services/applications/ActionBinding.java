package com.obrovio.data.services.applications;

import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

/**
 * Actions of an application: per screen, the methods its controls run on their events.
 */
public class ActionBinding extends Serializable {

    ArrayList<ActionScreen> mScreens;

    public ActionBinding() {
        mScreens = new ArrayList<>();
    }

    public ArrayList<ActionScreen> getScreens() {
        return mScreens;
    }

    @Override
    public void serialize(Serializer serializer, boolean isRootElement) {
        serializer.initData(isRootElement ? "ActionBinding" : "");
        if (mScreens != null) {
            writeList(serializer, "Screens", mScreens);
        }
        serializer.endData(isRootElement);
    }

    @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> nodes) {
        if (nodes != null) {
            for (Serializer.SerializedNode node : nodes) {
                // Only Screens is read and other elements are ignored. A missing Screens keeps the
                // empty list from the constructor, and a repeated Screens replaces the earlier
                // list.
                if (clearProperty(node.name).equals("Screens")) {
                    mScreens = readList(node, ActionScreen::new);
                }
            }
        }
    }
}
