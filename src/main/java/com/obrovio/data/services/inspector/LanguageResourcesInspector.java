package com.obrovio.data.services.inspector;

import com.obrovio.data.services.resources.UILanguageResource;

import java.util.ArrayList;

/**
 * Language resources: the local date of their last
 * synchronization and, in the answer, the resources with their update flag.
 */
public class LanguageResourcesInspector extends ResourcesInspector<UILanguageResource> {

    public LanguageResourcesInspector() {
    }

    /**
     * @param resources           resources to send, null when only the date is sent
     * @param synchronizationDate date of the last synchronization
     */
    public LanguageResourcesInspector(ArrayList<UILanguageResource> resources, String synchronizationDate) {
        super(resources, synchronizationDate);
    }

    /**
     * Used only when this inspector is written as the root element.
     */
    @Override
    String rootName() {
        return "LanguageResourcesInspector";
    }

    /**
     * Called once per item read from the "Resources" list, so every item becomes a
     * UILanguageResource.
     */
    @Override
    UILanguageResource newResource() {
        return new UILanguageResource();
    }
}
