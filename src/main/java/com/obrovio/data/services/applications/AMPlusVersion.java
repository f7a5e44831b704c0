package com.obrovio.data.services.applications;

import com.obrovio.data.services.Identifier;

/**
 * A version of the client platform, as the server knows it.
 */
public class AMPlusVersion extends IdName {

    public AMPlusVersion() {
    }

    public AMPlusVersion(Identifier id, String name) {
        super(id, name);
    }

    /**
     * Root element name that this type gives to IdName.
     */
    @Override
    String rootName() {
        return "AMPlusVersion";
    }
}
