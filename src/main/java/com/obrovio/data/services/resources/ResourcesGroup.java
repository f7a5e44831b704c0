package com.obrovio.data.services.resources;

import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

/**
 * The resources (with content) of a client, an application version or a layout, as answered by
 * the server's resource queries: {@code <Resources><Resource>...</Resource>...</Resources>}.
 */
public class ResourcesGroup extends Serializable {

    ArrayList<Resource> mResources;

    public ResourcesGroup() {
        // A new group starts with an empty list, not null.
        mResources = new ArrayList<>();
    }

    /**
     * Element name of the group when written as root; subclasses give their own.
     */
    protected String getElementName() {
        return "ResourcesGroup";
    }

    @Override
    public void serialize(Serializer serializer, boolean isRootElement) {
        // The root name comes from getElementName, so LanguageResourcesGroup reuses this method
        // unchanged.
        serializer.initData(isRootElement ? getElementName() : "");
        if (mResources != null) {
            writeList(serializer, "Resources", mResources);
        }
        serializer.endData(isRootElement);
    }

    @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> nodes) {
        if (nodes != null) {
            for (Serializer.SerializedNode node : nodes) {
                if (clearProperty(node.name).equals("Resources")) {
                    // The list is replaced by what readList builds; if Resources appears twice the
                    // last one wins, and other elements are skipped.
                    mResources = readList(node, Resource::new);
                }
            }
        }
    }
}
