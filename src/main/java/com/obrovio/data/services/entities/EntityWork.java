package com.obrovio.data.services.entities;

import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

/**
 * An entity of an application schema as worked on by the app: the entity version, its default
 * filter and its child entities.
 */
public class EntityWork extends Serializable {

    EntityVersion mEntity;
    FilterGroup mDefaultFilter;
    ArrayList<EntityWork> mChildrens;

    public EntityWork() {
        mChildrens = new ArrayList<>();
    }

    public EntityVersion getEntity() {
        return mEntity;
    }

    public FilterGroup getDefaultFilter() {
        return mDefaultFilter;
    }

    public ArrayList<EntityWork> getChildrens() {
        return mChildrens;
    }

    /**
     * Members are written in alphabetical order of property name. deserialize accepts them in any
     * order. A null member is left out and stays null after reading back.
     */
    @Override
    public void serialize(Serializer serializer, boolean isRootElement) {
        serializer.initData(isRootElement ? "EntityWork" : "");
        if (mChildrens != null) {
            writeList(serializer, "Childrens", mChildrens);
        }
        if (mDefaultFilter != null) {
            serializer.initData(getProperty("DefaultFilter"));
            mDefaultFilter.serialize(serializer, false);
            serializer.endData(true);
        }
        if (mEntity != null) {
            serializer.initData(getProperty("Entity"));
            mEntity.serialize(serializer, false);
            serializer.endData(true);
        }
        serializer.endData(isRootElement);
    }

    @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> nodes) {
        if (nodes != null) {
            for (Serializer.SerializedNode node : nodes) {
                String property = clearProperty(node.name);
                if (property.equals("Childrens")) {
                    // Each child is read by this same method, so nesting goes as deep as the data.
                    mChildrens = readList(node, EntityWork::new);
                } else if (property.equals("DefaultFilter")) {
                    mDefaultFilter = new FilterGroup();
                    mDefaultFilter.deserialize(node.children);
                } else if (property.equals("Entity")) {
                    mEntity = new EntityVersion();
                    mEntity.deserialize(node.children);
                }
            }
        }
    }
}
