package com.obrovio.data.services.inspector;

import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

/**
 * Local synchronization state of an entity of an application; the server answers whether it has
 * changes to download ({@link #isUpdate()}).
 */
public class EntityInspector extends Serializable {

    /**
     * Both ids start at -1, the same value deserialize falls back to when the text is not a
     * number.
     */
    long mId = -1;
    long mVersionId = -1;
    long mAppId;
    String mSynchronizationDate;
    boolean mUpdate;

    public EntityInspector() {
    }

    /**
     * @param id                  entity id
     * @param versionId           entity version id
     * @param appId               application id
     * @param synchronizationDate date of the last synchronization
     * @param update              whether the entity has to be updated
     */
    public EntityInspector(long id, long versionId, long appId, String synchronizationDate, boolean update) {
        this.mId = id;
        this.mVersionId = versionId;
        this.mAppId = appId;
        this.mSynchronizationDate = synchronizationDate;
        this.mUpdate = update;
    }

    public long getId() {
        return mId;
    }

    public long getAppId() {
        return mAppId;
    }

    public void setAppId(long appId) {
        this.mAppId = appId;
    }

    public boolean isUpdate() {
        return mUpdate;
    }

    @Override
    public void serialize(Serializer serializer, boolean isRootElement) {
        // The element name is given only at the root; when nested, the caller opens the element
        // and names it.
        serializer.initData(isRootElement ? "EntityInspector" : "");
        serializer.addProperty(getProperty("AppId"), String.valueOf(mAppId));
        serializer.addProperty(getProperty("EntityID"), String.valueOf(mId));
        serializer.addProperty(getProperty("EntityVersionID"), String.valueOf(mVersionId));
        // A null date is left out, so on reading it back the field keeps whatever value it had.
        if (mSynchronizationDate != null)
            serializer.addProperty(getProperty("SynchronizationDate"), mSynchronizationDate);
        serializer.addProperty(getProperty("Update"), String.valueOf(mUpdate));
        serializer.endData(isRootElement);
    }

    @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> nodes) {
        if (nodes != null) {
            for (Serializer.SerializedNode node : nodes) {
                // Names are matched after clearProperty; unknown names are ignored.
                String property = clearProperty(node.name);
                if (property.equals("AppId")) {
                    // Unparsable input falls back to 0 here and to -1 for the ids, matching each
                    // field's starting value.
                    mAppId = parseLong(node.value, 0);
                } else if (property.equals("EntityID")) {
                    mId = parseLong(node.value, -1);
                } else if (property.equals("EntityVersionID")) {
                    mVersionId = parseLong(node.value, -1);
                } else if (property.equals("SynchronizationDate")) {
                    mSynchronizationDate = node.value;
                } else if (property.equals("Update")) {
                    // Only "true" in any letter case gives true; null or any other text gives
                    // false.
                    mUpdate = Boolean.parseBoolean(node.value);
                }
            }
        }
    }

    /**
     * Long.parseLong throws NumberFormatException on null too, so null also returns the default.
     */
    private static long parseLong(String value, long defaultValue) {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
