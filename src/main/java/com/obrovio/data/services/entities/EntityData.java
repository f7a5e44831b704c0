package com.obrovio.data.services.entities;

import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

/**
 * Result of sending entity rows to the server: the rows as the server stored them.
 */
public class EntityData extends Serializable {

    DataSerialized mXmlDataSerialized;

    public EntityData() {
    }

    public DataSerialized getXmlDataSerialized() {
        return mXmlDataSerialized;
    }

    @Override
    public void serialize(Serializer serializer, boolean isRootElement) {
        serializer.initData(isRootElement ? "EntityData" : "");
        // The rows go under an XmlDataSerialized element. A null result is omitted and reads back
        // as null.
        if (mXmlDataSerialized != null) {
            serializer.initData(getProperty("XmlDataSerialized"));
            mXmlDataSerialized.serialize(serializer, false);
            serializer.endData(true);
        }
        serializer.endData(isRootElement);
    }

    @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> nodes) {
        if (nodes != null) {
            for (Serializer.SerializedNode node : nodes) {
                if (clearProperty(node.name).equals("XmlDataSerialized")) {
                    // A repeated XmlDataSerialized replaces the earlier one. Other elements are
                    // ignored.
                    mXmlDataSerialized = new DataSerialized();
                    mXmlDataSerialized.deserialize(node.children);
                }
            }
        }
    }
}
