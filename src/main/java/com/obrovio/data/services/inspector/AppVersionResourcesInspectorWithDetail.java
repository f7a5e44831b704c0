package com.obrovio.data.services.inspector;

import com.obrovio.data.services.resources.UIResource;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

/**
 * Resources of an application version: the local date of their last
 * synchronization and, in the answer, the resources with their update flag.
 */
public class AppVersionResourcesInspectorWithDetail extends ResourcesInspector<UIResource> {

    /**
     * Both ids stay 0 after the no-arg constructor until deserialization fills them.
     */
    long mAppId;
    long mAppVersionId;

    public AppVersionResourcesInspectorWithDetail() {
    }

    /**
     * @param resources           resources to send, null when only the date is sent
     * @param synchronizationDate date of the last synchronization
     * @param appId application id
     * @param appVersionId application version id
     */
    public AppVersionResourcesInspectorWithDetail(ArrayList<UIResource> resources, String synchronizationDate, long appId, long appVersionId) {
        // resources may be null when only the date is sent.
        super(resources, synchronizationDate);
        this.mAppId = appId;
        this.mAppVersionId = appVersionId;
    }

    public long getAppId() {
        return mAppId;
    }

    @Override
    String rootName() {
        return "AppVersionResourcesInspectorWithDetail";
    }

    @Override
    UIResource newResource() {
        return new UIResource();
    }

    @Override
    void serializeIds(Serializer serializer) {
        // Both ids are always written, 0 included.
        serializer.addProperty(getProperty("AppId"), String.valueOf(mAppId));
        serializer.addProperty(getProperty("AppVersionId"), String.valueOf(mAppVersionId));
    }

    @Override
    void deserializeId(String property, String value) {
        if (property.equals("AppId")) {
            mAppId = parseLong(value);
        } else if (property.equals("AppVersionId")) {
            mAppVersionId = parseLong(value);
        }
    }
}
