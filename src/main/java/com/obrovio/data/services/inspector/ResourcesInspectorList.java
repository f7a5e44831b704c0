package com.obrovio.data.services.inspector;

import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

/**
 * Local synchronization state of every kind of resource; in the server's answer, the resources
 * to update. Any group may be null.
 */
public class ResourcesInspectorList extends Serializable {

    /**
     * A null group is not written, and after reading it stays null if the answer omits it.
     */
    ArrayList<AppLayoutResourcesInspectorWithDetail> mAppLayoutResources;
    ArrayList<AppVersionResourcesInspectorWithDetail> mAppVersionResources;
    ClientResourcesInspector mClientResources;
    LanguageResourcesInspector mLanguageResources;
    PlatformResourcesInspector mPlatformResources;

    public ResourcesInspectorList() {
    }

    public ArrayList<AppLayoutResourcesInspectorWithDetail> getAppLayoutResources() {
        return mAppLayoutResources;
    }

    public void setAppLayoutResources(ArrayList<AppLayoutResourcesInspectorWithDetail> appLayoutResources) {
        this.mAppLayoutResources = appLayoutResources;
    }

    public ArrayList<AppVersionResourcesInspectorWithDetail> getAppVersionResources() {
        return mAppVersionResources;
    }

    public void setAppVersionResources(ArrayList<AppVersionResourcesInspectorWithDetail> appVersionResources) {
        this.mAppVersionResources = appVersionResources;
    }

    public ClientResourcesInspector getClientResources() {
        return mClientResources;
    }

    public void setClientResources(ClientResourcesInspector clientResources) {
        this.mClientResources = clientResources;
    }

    public LanguageResourcesInspector getLanguageResources() {
        return mLanguageResources;
    }

    public void setLanguageResources(LanguageResourcesInspector languageResources) {
        this.mLanguageResources = languageResources;
    }

    public PlatformResourcesInspector getPlatformResources() {
        return mPlatformResources;
    }

    public void setPlatformResources(PlatformResourcesInspector platformResources) {
        this.mPlatformResources = platformResources;
    }

    @Override
    public void serialize(Serializer serializer, boolean isRootElement) {
        serializer.initData(isRootElement ? "ResourcesInspectorList" : "");
        // Groups are written in this fixed order: layout list, version list, client, language,
        // platform.
        if (mAppLayoutResources != null) {
            writeList(serializer, "AppLayoutResources", mAppLayoutResources);
        }
        if (mAppVersionResources != null) {
            writeList(serializer, "AppVersionResources", mAppVersionResources);
        }
        if (mClientResources != null) {
            // The inspector is wrapped in an element named here and written as non-root, so its
            // own root name is not used; endData(true) closes this wrapper.
            serializer.initData(getProperty("ClientResources"));
            mClientResources.serialize(serializer, false);
            serializer.endData(true);
        }
        if (mLanguageResources != null) {
            serializer.initData(getProperty("LanguageResources"));
            mLanguageResources.serialize(serializer, false);
            serializer.endData(true);
        }
        if (mPlatformResources != null) {
            serializer.initData(getProperty("PlatformResources"));
            mPlatformResources.serialize(serializer, false);
            serializer.endData(true);
        }
        serializer.endData(isRootElement);
    }

    @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> nodes) {
        // Groups missing from the nodes keep their current value, so reusing an instance mixes old
        // and new groups.
        if (nodes != null) {
            for (Serializer.SerializedNode node : nodes) {
                String property = clearProperty(node.name);
                if (property.equals("AppLayoutResources")) {
                    // readList builds each item with the given constructor; a repeated node
                    // replaces the earlier list.
                    mAppLayoutResources = readList(node, AppLayoutResourcesInspectorWithDetail::new);
                } else if (property.equals("AppVersionResources")) {
                    mAppVersionResources = readList(node, AppVersionResourcesInspectorWithDetail::new);
                } else if (property.equals("ClientResources")) {
                    // A fresh inspector per node, so a repeated node replaces the earlier one;
                    // null children leave it empty.
                    mClientResources = new ClientResourcesInspector();
                    mClientResources.deserialize(node.children);
                } else if (property.equals("LanguageResources")) {
                    mLanguageResources = new LanguageResourcesInspector();
                    mLanguageResources.deserialize(node.children);
                } else if (property.equals("PlatformResources")) {
                    mPlatformResources = new PlatformResourcesInspector();
                    mPlatformResources.deserialize(node.children);
                }
            }
        }
    }
}
