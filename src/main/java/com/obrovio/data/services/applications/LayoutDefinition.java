package com.obrovio.data.services.applications;

import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

/**
 * The screens of an application layout and the alias the application is reached by.
 */
public class LayoutDefinition extends Serializable {

    String mAlias;
    ArrayList<LayoutScreen> mScreens;

    /**
     * Starts empty, so getScreens returns a list when the input has no Screens element.
     */
    public LayoutDefinition() {
        mScreens = new ArrayList<>();
    }

    public String getAlias() {
        return mAlias;
    }

    public ArrayList<LayoutScreen> getScreens() {
        return mScreens;
    }

    @Override
    public void serialize(Serializer serializer, boolean isRootElement) {
        // Alias before Screens, alphabetical like the other types. A null alias is omitted and
        // stays null when read back.
        serializer.initData(isRootElement ? "LayoutDefinition" : "");
        if (mAlias != null)
            serializer.addProperty(getProperty("Alias"), mAlias);
        if (mScreens != null) {
            writeList(serializer, "Screens", mScreens);
        }
        serializer.endData(isRootElement);
    }

    @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> nodes) {
        if (nodes != null) {
            for (Serializer.SerializedNode node : nodes) {
                String property = clearProperty(node.name);
                if (property.equals("Alias")) {
                    mAlias = node.value;
                } else if (property.equals("Screens")) {
                    // A second Screens element replaces the first list.
                    mScreens = readList(node, LayoutScreen::new);
                }
            }
        }
    }
}
