package com.obrovio.data.services.inspector;

import com.obrovio.data.services.resources.UIResource;
import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

/**
 * Common part of the resource inspectors: the local date of the last synchronization of a set of
 * resources and, in the answer, the resources with their update flag. Subclasses name the root
 * element, make the resource items and may write ids ahead of the resources.
 */
abstract class ResourcesInspector<R extends UIResource> extends Serializable {

    /**
     * When null, no "Resources" element is written; after reading it stays null if the answer has
     * none.
     */
    ArrayList<R> mResources;
    String mSynchronizationDate;

    ResourcesInspector() {
    }

    /**
     * @param resources           resources to send, null when only the date is sent
     * @param synchronizationDate date of the last synchronization
     */
    ResourcesInspector(ArrayList<R> resources, String synchronizationDate) {
        this.mResources = resources;
        this.mSynchronizationDate = synchronizationDate;
    }

    /**
     * @return the resources the server listed (null when it listed none)
     */
    public ArrayList<R> getResources() {
        return mResources;
    }

    public String getSynchronizationDate() {
        return mSynchronizationDate;
    }

    /**
     * Element name used only when serialize is called with isRootElement true.
     */
    abstract String rootName();

    /**
     * Called by readList once for each item of a "Resources" node.
     */
    abstract R newResource();

    /**
     * Writes the members that come before the resources (none here).
     */
    void serializeIds(Serializer serializer) {
    }

    /**
     * Reads a member written by {@link #serializeIds}; other names are ignored.
     */
    void deserializeId(String property, String value) {
    }

    @Override
    public void serialize(Serializer serializer, boolean isRootElement) {
        serializer.initData(isRootElement ? rootName() : "");
        // Ids always come first, then the resources, then the date.
        serializeIds(serializer);
        if (mResources != null) {
            writeList(serializer, "Resources", mResources);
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
                    // A repeated "Resources" node replaces the earlier list rather than adding to
                    // it.
                    mResources = readList(node, this::newResource);
                } else if (property.equals("SynchronizationDate")) {
                    mSynchronizationDate = node.value;
                } else {
                    // Every unmatched name lands here, so an override must ignore names it does
                    // not own.
                    deserializeId(property, node.value);
                }
            }
        }
    }

    /**
     * Null, empty, non-numeric and out-of-range text all give 0.
     */
    static long parseLong(String value) {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
