package com.obrovio.data.services.entities;

import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

/**
 * Serialized data of an entity (the .NET XmlDataSerialized): one {@link Entity} written as
 * {@code <DocumentElement><Table><Column>value</Column>...</Table>...</DocumentElement>}.
 */
public class DataSerialized extends Serializable {

    Entity mEntity;

    public DataSerialized() {
    }

    public DataSerialized(Entity entity) {
        this.mEntity = entity;
    }

    public Entity getEntity() {
        return mEntity;
    }

    public void setEntity(Entity entity) {
        this.mEntity = entity;
    }

    @Override
    public void serialize(Serializer serializer, boolean isRootElement) {
        serializer.initData(isRootElement ? "DataSerialized" : "");
        if (mEntity != null) {
            // The entity goes under a DocumentElement wrapper written directly, not through
            // getProperty. It is serialized as nested, so it opens no DocumentElement root of its
            // own.
            serializer.initData("DocumentElement");
            mEntity.serialize(serializer, false);
            serializer.endData(true);
        }
        serializer.endData(isRootElement);
    }

    @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> nodes) {
        if (nodes != null) {
            for (Serializer.SerializedNode node : nodes) {
                // Only DocumentElement is read, and a second one replaces the entity.
                if (clearProperty(node.name).equals("DocumentElement")) {
                    mEntity = new Entity();
                    mEntity.deserialize(node.children);
                }
            }
        }
    }

    /**
     * Copies the entity and every row, so rows of the copy can be changed or removed without
     * touching this one.
     */
    DataSerialized copy() {
        DataSerialized cloned = new DataSerialized();
        if (mEntity != null) {
            ArrayList<EntityRow> rows = null;
            if (mEntity.getRows() != null) {
                rows = new ArrayList<>();
                for (EntityRow row : mEntity.getRows()) {
                    // Null rows stay null and a null row list stays null, so the copy has the same
                    // shape. The name String is shared.
                    rows.add(row != null ? row.clone() : null);
                }
            }
            cloned.setEntity(new Entity(mEntity.getName(), rows));
        }
        return cloned;
    }
}
