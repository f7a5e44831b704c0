package com.obrovio.data.services.inspector.v2;

import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Local synchronization dates of every kind of resource, sent with an update-file request.
 */
public class ResourcesInspectorGroup extends Serializable {

    /**
     * A null array or inspector is not written.
     */
    LayoutResource[] mAppLayoutResources;
    AppVersionResource[] mAppVersionResources;
    ResourceInspector mClientResources;
    ResourceInspector mLanguageResources;
    ResourceInspector mPlatformResources;

    public ResourcesInspectorGroup() {
    }

    public void setAppLayoutResources(LayoutResource[] appLayoutResources) {
        this.mAppLayoutResources = appLayoutResources;
    }

    public void setAppVersionResources(AppVersionResource[] appVersionResources) {
        this.mAppVersionResources = appVersionResources;
    }

    public void setClientResources(ResourceInspector clientResources) {
        this.mClientResources = clientResources;
    }

    public void setLanguageResources(ResourceInspector languageResources) {
        this.mLanguageResources = languageResources;
    }

    public void setPlatformResources(ResourceInspector platformResources) {
        this.mPlatformResources = platformResources;
    }

    @Override
    public void serialize(Serializer serializer, boolean isRootElement) {
        serializer.initData(isRootElement ? "ResourcesInspectorGroup" : "");
        // Written in this order: layout list, version list, then client, language and platform.
        if (mAppLayoutResources != null) {
            writeList(serializer, "AppLayoutResources", Arrays.asList(mAppLayoutResources));
        }
        if (mAppVersionResources != null) {
            writeList(serializer, "AppVersionResources", Arrays.asList(mAppVersionResources));
        }
        serializeInspector(serializer, "ClientResources", mClientResources);
        serializeInspector(serializer, "LanguageResources", mLanguageResources);
        serializeInspector(serializer, "PlatformResources", mPlatformResources);
        serializer.endData(isRootElement);
    }

    /**
     * All three groups share one type and differ only by the element name given here.
     */
    private void serializeInspector(Serializer serializer, String name, ResourceInspector inspector) {
        if (inspector != null) {
            // The inspector is written as non-root, so "ResourceInspector" is not used;
            // endData(true) closes the element opened here.
            serializer.initData(getProperty(name));
            inspector.serialize(serializer, false);
            serializer.endData(true);
        }
    }

    @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> nodes) {
        // Groups missing from the nodes keep their current value.
        if (nodes != null) {
            for (Serializer.SerializedNode node : nodes) {
                String property = clearProperty(node.name);
                if (property.equals("AppLayoutResources")) {
                    // A repeated node replaces the earlier array rather than extending it.
                    mAppLayoutResources = readList(node, LayoutResource::new).toArray(new LayoutResource[0]);
                } else if (property.equals("AppVersionResources")) {
                    mAppVersionResources = readList(node, AppVersionResource::new).toArray(new AppVersionResource[0]);
                } else if (property.equals("ClientResources")) {
                    // A fresh inspector per node, so a repeated node replaces the earlier one;
                    // null children leave it empty.
                    mClientResources = new ResourceInspector();
                    mClientResources.deserialize(node.children);
                } else if (property.equals("LanguageResources")) {
                    mLanguageResources = new ResourceInspector();
                    mLanguageResources.deserialize(node.children);
                } else if (property.equals("PlatformResources")) {
                    mPlatformResources = new ResourceInspector();
                    mPlatformResources.deserialize(node.children);
                }
            }
        }
    }
}
