package com.obrovio.data.services.inspector;

import com.obrovio.data.services.resources.UILanguageResource;
import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

/**
 * Language resources: the local date of their last
 * synchronization and, in the answer, the resources with their update flag.
 */
public class LanguageResourcesInspector extends Serializable {

    ArrayList<UILanguageResource> mResources;
    String mSynchronizationDate;

    public LanguageResourcesInspector() {
    }

    /**
     * @param resources           resources to send, null when only the date is sent
     * @param synchronizationDate date of the last synchronization
     */
    public LanguageResourcesInspector(ArrayList<UILanguageResource> resources, String synchronizationDate) {
        this.mResources = resources;
        this.mSynchronizationDate = synchronizationDate;
    }

    /**
     * @return the resources the server listed (null when it listed none)
     */
    public ArrayList<UILanguageResource> getResources() {
        return mResources;
    }

    public String getSynchronizationDate() {
        return mSynchronizationDate;
    }

    @Override
    public void serialize(Serializer serializer, boolean isRootElement) {
        serializer.initData(isRootElement ? "LanguageResourcesInspector" : "");
        if (mResources != null) {
            serializer.initData(getProperty("Resources"));
            for (UILanguageResource resource : mResources) {
                resource.serialize(serializer, true);
            }
            serializer.endData(true);
        }
        if (mSynchronizationDate != null)
            serializer.addProperty(getProperty("SynchronizationDate"), mSynchronizationDate);
        serializer.endData(isRootElement);
    }

    @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> nodes) {
        if (nodes != null) {
            for (Serializer.SerializedNode node : nodes) {
                String property = clearProperty(node.name);
                if (property.equals("Resources")) {
                    mResources = new ArrayList<>();
                    for (Serializer.SerializedNode item : node.children) {
                        UILanguageResource resource = new UILanguageResource();
                        resource.deserialize(item.children);
                        mResources.add(resource);
                    }
                } else if (property.equals("SynchronizationDate")) {
                    mSynchronizationDate = node.value;
                }
            }
        }
    }
}
