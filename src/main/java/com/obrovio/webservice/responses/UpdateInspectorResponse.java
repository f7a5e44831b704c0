package com.obrovio.webservice.responses;

import com.obrovio.data.services.inspector.EntitiesInspectorList;
import com.obrovio.data.services.inspector.ResourcesInspectorList;
import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

/**
 * What must be synchronized: {@code <Entities>} (an EntitiesInspectorList) and
 * {@code <Resources>} (a ResourcesInspectorList). A part missing from the response stays null.
 */
public class UpdateInspectorResponse extends Serializable {

    EntitiesInspectorList mEntities;

    ResourcesInspectorList mResources;

    public EntitiesInspectorList getEntities() {
        return mEntities;
    }

    public ResourcesInspectorList getResources() {
        return mResources;
    }

    @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> nodes) {
        if (nodes != null) {
            for (Serializer.SerializedNode node : nodes) {
                String property = clearProperty(node.name);
                if (property.equals("Entities")) {
                    // A fresh list for each node, so a repeated Entities element replaces the
                    // earlier one instead of merging with it.
                    mEntities = new EntitiesInspectorList();
                    // The element's children are handed over, and the list reads its own items.
                    mEntities.deserialize(node.children);
                } else if (property.equals("Resources")) {
                    // Likewise, a repeated Resources element replaces the earlier one.
                    mResources = new ResourcesInspectorList();
                    mResources.deserialize(node.children);
                }
            }
        }
    }
}
