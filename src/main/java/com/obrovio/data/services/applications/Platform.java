package com.obrovio.data.services.applications;

import com.obrovio.data.services.Identifier;

/**
 * A device platform, as the server knows it.
 */
public class Platform extends IdName {

    public Platform() {
    }

    public Platform(Identifier id, String name) {
        super(id, name);
    }

    @Override
    String rootName() {
        // Root element name. When nested, the enclosing property names the element.
        return "Platform";
    }
}
