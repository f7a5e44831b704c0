package com.obrovio.webservice.responses;

import com.obrovio.data.services.entities.EntityVersion;
import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

/**
 * An entity definition: {@code <GetEntityResponse><Entity>...</Entity></GetEntityResponse>}.
 */
public class GetEntityResponse extends Serializable {

    EntityVersion mEntity;

    /**
     * Null when the response holds no Entity.
     */
    public EntityVersion getEntity() {
        return mEntity;
    }

    @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> nodes) {
        // With no nodes, or none named Entity, mEntity stays null.
        if (nodes != null) {
            for (Serializer.SerializedNode node : nodes) {
                if (clearProperty(node.name).equals("Entity")) {
                    // A fresh object for each node, so a later Entity replaces an earlier one.
                    mEntity = new EntityVersion();
                    mEntity.deserialize(node.children);
                }
            }
        }
    }
}
