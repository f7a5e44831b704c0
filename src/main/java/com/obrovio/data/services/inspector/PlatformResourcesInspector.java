package com.obrovio.data.services.inspector;

import com.obrovio.data.services.resources.UIResource;

import java.util.ArrayList;

/**
 * Platform resources: the local date of their last
 * synchronization and, in the answer, the resources with their update flag.
 */
public class PlatformResourcesInspector extends ResourcesInspector<UIResource> {

    public PlatformResourcesInspector() {
    }

    /**
     * @param resources           resources to send, null when only the date is sent
     * @param synchronizationDate date of the last synchronization
     */
    public PlatformResourcesInspector(ArrayList<UIResource> resources, String synchronizationDate) {
        super(resources, synchronizationDate);
    }

    /**
     * Used only when this inspector is written as the root element.
     */
    @Override
    String rootName() {
        return "PlatformResourcesInspector";
    }

    /**
     * Called once per item read from the "Resources" list, so every item becomes a UIResource.
     */
    @Override
    UIResource newResource() {
        return new UIResource();
    }
}
