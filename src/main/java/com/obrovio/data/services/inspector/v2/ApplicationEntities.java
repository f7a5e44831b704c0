package com.obrovio.data.services.inspector.v2;

import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The entities of one application with their local synchronization state.
 */
public class ApplicationEntities extends Serializable {

    long mAppId;
    /**
     * Read back as EntityUpdateInspectorBase items only, never as the EntityUpdateInspector
     * subclass.
     */
    EntityUpdateInspectorBase[] mEntities;

    public ApplicationEntities() {
    }

    public void setAppId(long appId) {
        this.mAppId = appId;
    }

    public void setEntities(EntityUpdateInspectorBase[] entities) {
        this.mEntities = entities;
    }

    @Override
    public void serialize(Serializer serializer, boolean isRootElement) {
        serializer.initData(isRootElement ? "ApplicationEntities" : "");
        serializer.addProperty(getProperty("AppId"), String.valueOf(mAppId));
        if (mEntities != null) {
            // Arrays.asList wraps the array without copying it.
            writeList(serializer, "Entities", Arrays.asList(mEntities));
        }
        serializer.endData(isRootElement);
    }

    @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> nodes) {
        if (nodes != null) {
            for (Serializer.SerializedNode node : nodes) {
                String property = clearProperty(node.name);
                if (property.equals("AppId")) {
                    try {
                        mAppId = Long.parseLong(node.value);
                    } catch (NumberFormatException e) {
                        mAppId = 0;
                    }
                } else if (property.equals("Entities")) {
                    // The empty array only fixes the element type; toArray allocates the result.
                    mEntities = readList(node, EntityUpdateInspectorBase::new).toArray(new EntityUpdateInspectorBase[0]);
                }
            }
        }
    }

    @Override
    public String toString() {
        // With no entities set this prints e.g. "5:null".
        return mAppId + ":" + Arrays.toString(mEntities);
    }
}
