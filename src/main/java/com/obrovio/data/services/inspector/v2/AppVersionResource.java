package com.obrovio.data.services.inspector.v2;

import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

/**
 * Date of the last synchronization of the resources of an application version.
 */
public class AppVersionResource extends Serializable {

    /**
     * Starts at 0 and is always written, even when never set.
     */
    long mAppVersionId;
    String mSynchronizationDate;

    public AppVersionResource() {
    }

    /**
     * @param appVersionId         application version id
     * @param synchronizationDate date of the last synchronization ("yyyy-MM-ddTHH:mm:ss")
     */
    public AppVersionResource(long appVersionId, String synchronizationDate) {
        this.mAppVersionId = appVersionId;
        this.mSynchronizationDate = synchronizationDate;
    }

    @Override
    public void serialize(Serializer serializer, boolean isRootElement) {
        serializer.initData(isRootElement ? "AppVersionResource" : "");
        serializer.addProperty(getProperty("AppVersionId"), String.valueOf(mAppVersionId));
        // A null date is left out of the element.
        if (mSynchronizationDate != null)
            serializer.addProperty(getProperty("SynchronizationDate"), mSynchronizationDate);
        serializer.endData(isRootElement);
    }

    @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> nodes) {
        if (nodes != null) {
            for (Serializer.SerializedNode node : nodes) {
                String property = clearProperty(node.name);
                if (property.equals("AppVersionId")) {
                    try {
                        mAppVersionId = Long.parseLong(node.value);
                    } catch (NumberFormatException e) {
                        // An unparsable id becomes 0, while EntityInspector uses -1 for its ids.
                        mAppVersionId = 0;
                    }
                } else if (property.equals("SynchronizationDate")) {
                    // Kept as text; the format is not checked here.
                    mSynchronizationDate = node.value;
                }
            }
        }
    }
}
