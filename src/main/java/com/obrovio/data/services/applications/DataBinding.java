package com.obrovio.data.services.applications;

import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

/**
 * Data bindings of an application: per screen and control, the entity fields shown or stored.
 */
public class DataBinding extends Serializable {

    ArrayList<DataBindingScreen> mScreens;

    public DataBinding() {
        mScreens = new ArrayList<>();
    }

    public ArrayList<DataBindingScreen> getScreens() {
        return mScreens;
    }

    @Override
    public void serialize(Serializer serializer, boolean isRootElement) {
        serializer.initData(isRootElement ? "DataBinding" : "");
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
                    mScreens = readList(node, DataBindingScreen::new);
                }
            }
        }
    }
}
