package com.obrovio.data.services.inspector;

import com.obrovio.data.services.resources.UIResource;

import java.util.ArrayList;

/**
 * Client resources: the local date of their last
 * synchronization and, in the answer, the resources with their update flag.
 */
public class ClientResourcesInspector extends ResourcesInspector<UIResource> {

    /**
     * Has no ids of its own, so it overrides only the root name and the resource factory.
     */
    public ClientResourcesInspector() {
    }

    /**
     * @param resources           resources to send, null when only the date is sent
     * @param synchronizationDate date of the last synchronization
     */
    public ClientResourcesInspector(ArrayList<UIResource> resources, String synchronizationDate) {
        super(resources, synchronizationDate);
    }

    @Override
    String rootName() {
        // A fixed literal rather than the class name, so renaming the class does not change the
        // element name.
        return "ClientResourcesInspector";
    }

    @Override
    UIResource newResource() {
        return new UIResource();
    }
}
