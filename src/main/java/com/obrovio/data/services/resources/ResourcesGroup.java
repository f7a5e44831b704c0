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
        serializer.initData(isRootElement ? getElementName() : "");
        if (mResources != null) {
            serializer.initData(getProperty("Resources"));
            for (Resource resource : mResources) {
                resource.serialize(serializer, true);
            }
            serializer.endData(true);
        }
        serializer.endData(isRootElement);
    }

    @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> nodes) {
        if (nodes != null) {
            for (Serializer.SerializedNode node : nodes) {
                if (clearProperty(node.name).equals("Resources")) {
                    mResources = new ArrayList<>();
                    for (Serializer.SerializedNode item : node.children) {
                        Resource resource = new Resource();
                        resource.deserialize(item.children);
                        mResources.add(resource);
                    }
                }
            }
        }
    }
}
