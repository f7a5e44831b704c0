package com.obrovio.data.services.inspector;

import com.obrovio.data.services.resources.UIResource;
import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

/**
 * Client resources: the local date of their last
 * synchronization and, in the answer, the resources with their update flag.
 */
public class ClientResourcesInspector extends Serializable {

    ArrayList<UIResource> mResources;
    String mSynchronizationDate;

    public ClientResourcesInspector() {
    }

    /**
     * @param resources           resources to send, null when only the date is sent
     * @param synchronizationDate date of the last synchronization
     */
    public ClientResourcesInspector(ArrayList<UIResource> resources, String synchronizationDate) {
        this.mResources = resources;
        this.mSynchronizationDate = synchronizationDate;
    }

    /**
     * @return the resources the server listed (null when it listed none)
     */
    public ArrayList<UIResource> getResources() {
        return mResources;
    }

    public String getSynchronizationDate() {
        return mSynchronizationDate;
    }

    @Override
    public void serialize(Serializer serializer, boolean isRootElement) {
        serializer.initData(isRootElement ? "ClientResourcesInspector" : "");
        if (mResources != null) {
            serializer.initData(getProperty("Resources"));
            for (UIResource resource : mResources) {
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
                        UIResource resource = new UIResource();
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
