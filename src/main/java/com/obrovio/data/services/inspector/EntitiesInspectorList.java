package com.obrovio.data.services.inspector;

import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

/**
 * List of {@link EntityInspector}, written as one EntityInspector element per item.
 */
public class EntitiesInspectorList extends Serializable {

    ArrayList<EntityInspector> mEntities;

    public EntitiesInspectorList() {
        mEntities = new ArrayList<>();
    }

    /**
     * Recreates the list after setEntities(null).
     */
    public void add(EntityInspector entity) {
        if (mEntities == null) {
            mEntities = new ArrayList<>();
        }
        mEntities.add(entity);
    }

    /**
     * Throws IndexOutOfBoundsException for an index outside 0..size()-1.
     */
    public EntityInspector get(int index) {
        return mEntities.get(index);
    }

    public int size() {
        return mEntities != null ? mEntities.size() : 0;
    }

    public ArrayList<EntityInspector> getEntities() {
        return mEntities;
    }

    public void setEntities(ArrayList<EntityInspector> entities) {
        this.mEntities = entities;
    }

    @Override
    public void serialize(Serializer serializer, boolean isRootElement) {
        serializer.initData(isRootElement ? "EntitiesInspectorList" : "");
        if (mEntities != null) {
            for (EntityInspector entity : mEntities) {
                // Each item is written as a root element, so it carries its own EntityInspector
                // name. The list adds no wrapper of its own.
                entity.serialize(serializer, true);
            }
        }
        serializer.endData(isRootElement);
    }

    @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> nodes) {
        // Starts from a new list, so every call replaces the previous items. Null nodes give an
        // empty list.
        mEntities = new ArrayList<>();
        if (nodes != null) {
            for (Serializer.SerializedNode node : nodes) {
                // Every child node becomes one item, whatever its name.
                EntityInspector entity = new EntityInspector();
                entity.deserialize(node.children);
                mEntities.add(entity);
            }
        }
    }
}
