package com.obrovio.data.services.inspector;

import com.obrovio.data.services.resources.UIResource;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

/**
 * Resources of an application layout: the local date of their last
 * synchronization and, in the answer, the resources with their update flag.
 */
public class AppLayoutResourcesInspectorWithDetail extends ResourcesInspector<UIResource> {

    /**
     * All ids stay 0 after the no-arg constructor until deserialization fills them.
     */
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
        // resources may be null when only the date is sent.
        super(resources, synchronizationDate);
        this.mAppId = appId;
        this.mAppVersionId = appVersionId;
        this.mLayoutId = layoutId;
    }

    public long getAppId() {
        return mAppId;
    }

    public long getLayoutId() {
        return mLayoutId;
    }

    @Override
    String rootName() {
        return "AppLayoutResourcesInspectorWithDetail";
    }

    @Override
    UIResource newResource() {
        return new UIResource();
    }

    @Override
    void serializeIds(Serializer serializer) {
        // All three ids are always written, 0 included, in the order AppId, AppVersionId,
        // LayoutId.
        serializer.addProperty(getProperty("AppId"), String.valueOf(mAppId));
        serializer.addProperty(getProperty("AppVersionId"), String.valueOf(mAppVersionId));
        serializer.addProperty(getProperty("LayoutId"), String.valueOf(mLayoutId));
    }

    @Override
    void deserializeId(String property, String value) {
        if (property.equals("AppId")) {
            mAppId = parseLong(value);
        } else if (property.equals("AppVersionId")) {
            mAppVersionId = parseLong(value);
        } else if (property.equals("LayoutId")) {
            mLayoutId = parseLong(value);
        }
    }
}
