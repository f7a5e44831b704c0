package com.obrovio.data.services.applications;

import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

/**
 * A screen of an application layout; its name is the base name of its HTML file.
 */
public class LayoutScreen extends Serializable {

    String mName;
    boolean mMain;

    public LayoutScreen() {
    }

    public String getName() {
        return mName;
    }

    /**
     * @return true for the screen the application opens on
     */
    public boolean isMain() {
        return mMain;
    }

    @Override
    public void serialize(Serializer serializer, boolean isRootElement) {
        serializer.initData(isRootElement ? "LayoutScreen" : "");
        // Main is always written, as "true" or "false", even when unset. It goes before Name to
        // keep the alphabetical order.
        serializer.addProperty(getProperty("Main"), String.valueOf(mMain));
        if (mName != null)
            serializer.addProperty(getProperty("Name"), mName);
        serializer.endData(isRootElement);
    }

    @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> nodes) {
        if (nodes != null) {
            for (Serializer.SerializedNode node : nodes) {
                String property = clearProperty(node.name);
                if (property.equals("Main")) {
                    // parseBoolean accepts "true" in any case. Anything else, including a missing
                    // value, gives false.
                    mMain = Boolean.parseBoolean(node.value);
                } else if (property.equals("Name")) {
                    mName = node.value;
                }
            }
        }
    }
}
