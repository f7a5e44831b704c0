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
        serializer.initData(isRootElement ? "LayoutDefinition" : "");
        if (mAlias != null)
            serializer.addProperty(getProperty("Alias"), mAlias);
        if (mScreens != null) {
            serializer.initData(getProperty("Screens"));
            for (LayoutScreen screen : mScreens) {
                screen.serialize(serializer, true);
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
                if (property.equals("Alias")) {
                    mAlias = node.value;
                } else if (property.equals("Screens")) {
                    mScreens = new ArrayList<>();
                    for (Serializer.SerializedNode item : node.children) {
                        LayoutScreen screen = new LayoutScreen();
                        screen.deserialize(item.children);
                        mScreens.add(screen);
                    }
                }
            }
        }
    }
}
