package com.obrovio.data.services.inspector.v2;

import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

/**
 * Date of the last synchronization of a group of resources.
 */
public class ResourceInspector extends Serializable {

    String mSynchronizationDate;

    public ResourceInspector() {
    }

    public ResourceInspector(String synchronizationDate) {
        this.mSynchronizationDate = synchronizationDate;
    }

    @Override
    public void serialize(Serializer serializer, boolean isRootElement) {
        serializer.initData(isRootElement ? "ResourceInspector" : "");
        // With a null date the element has no members.
        if (mSynchronizationDate != null)
            serializer.addProperty(getProperty("SynchronizationDate"), mSynchronizationDate);
        serializer.endData(isRootElement);
    }

    @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> nodes) {
        if (nodes != null) {
            for (Serializer.SerializedNode node : nodes) {
                // Any other name is ignored.
                if (clearProperty(node.name).equals("SynchronizationDate")) {
                    mSynchronizationDate = node.value;
                }
            }
        }
    }
}
