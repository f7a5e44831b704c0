package com.obrovio.data.services.inspector;

import com.obrovio.data.services.resources.UIResource;
import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

/**
 * Resources of an application layout: the local date of their last
 * synchronization and, in the answer, the resources with their update flag.
 */
public class AppLayoutResourcesInspectorWithDetail extends Serializable {

    ArrayList<UIResource> mResources;
    String mSynchronizationDate;
    long mAppId;
    long mAppVersionId;
    long mLayoutId;

    public AppLayoutResourcesInspectorWithDetail() {
    }

    /**
     * @param resources           resources to send, null when only the date is sent
     * @param synchronizationDate date of the last synchronization
     * @param appId application id
     * @param appVersionId application version id
     * @param layoutId layout id
     */
    public AppLayoutResourcesInspectorWithDetail(ArrayList<UIResource> resources, String synchronizationDate, long appId, long appVersionId, long layoutId) {
        this.mResources = resources;
        this.mSynchronizationDate = synchronizationDate;
        this.mAppId = appId;
        this.mAppVersionId = appVersionId;
        this.mLayoutId = layoutId;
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

    public long getAppId() {
        return mAppId;
    }

    public long getLayoutId() {
        return mLayoutId;
    }

    @Override
    public void serialize(Serializer serializer, boolean isRootElement) {
        serializer.initData(isRootElement ? "AppLayoutResourcesInspectorWithDetail" : "");
        serializer.addProperty(getProperty("AppId"), String.valueOf(mAppId));
        serializer.addProperty(getProperty("AppVersionId"), String.valueOf(mAppVersionId));
        serializer.addProperty(getProperty("LayoutId"), String.valueOf(mLayoutId));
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
                if (property.equals("AppId")) {
                    mAppId = parseLong(node.value);
                } else if (property.equals("AppVersionId")) {
                    mAppVersionId = parseLong(node.value);
                } else if (property.equals("LayoutId")) {
                    mLayoutId = parseLong(node.value);
                } else if (property.equals("Resources")) {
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

    private static long parseLong(String value) {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
