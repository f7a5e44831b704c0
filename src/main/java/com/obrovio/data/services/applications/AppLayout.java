package com.obrovio.data.services.applications;

import com.obrovio.data.services.Identifier;
import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

/**
 * The layout (screens) of an application version and the date it last changed.
 */
public class AppLayout extends Serializable {

    Identifier mId;
    /**
     * Date of the last change of the layout
     */
    String mFechaHora;
    LayoutDefinition mLayouDefinition;

    public AppLayout() {
    }

    public Identifier getId() {
        return mId;
    }

    public String getFechaHora() {
        return mFechaHora;
    }

    public LayoutDefinition getLayouDefinition() {
        return mLayouDefinition;
    }

    @Override
    public void serialize(Serializer serializer, boolean isRootElement) {
        serializer.initData(isRootElement ? "AppLayout" : "");
        // Elements are written in alphabetical order: FechaHora, Id, LayouDefinition. The spelling
        // LayouDefinition must match in both methods, or the layout is lost on reading.
        if (mFechaHora != null)
            serializer.addProperty(getProperty("FechaHora"), mFechaHora);
        if (mId != null)
            serializer.addProperty(getProperty("Id"), mId.getString());
        if (mLayouDefinition != null) {
            serializer.initData(getProperty("LayouDefinition"));
            mLayouDefinition.serialize(serializer, false);
            serializer.endData(true);
        }
        serializer.endData(isRootElement);
    }

    @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> nodes) {
        if (nodes != null) {
            for (Serializer.SerializedNode node : nodes) {
                String property = clearProperty(node.name);
                if (property.equals("FechaHora")) {
                    mFechaHora = node.value;
                } else if (property.equals("Id")) {
                    mId = Identifier.parse(node.value);
                } else if (property.equals("LayouDefinition")) {
                    // A missing LayouDefinition leaves null, so callers must check
                    // getLayouDefinition.
                    mLayouDefinition = new LayoutDefinition();
                    mLayouDefinition.deserialize(node.children);
                }
            }
        }
    }
}
