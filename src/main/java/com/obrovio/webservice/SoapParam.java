package com.obrovio.webservice;

import com.obrovio.utils.serializer.Namespace;

/**
 * A named text value of a SOAP request: a header, or a simple parameter of the body request.
 * Without a namespace of its own it takes the prefix of the element it is written in.
 */
public class SoapParam {

    private final String mName;

    private final String mValue;

    /**
     * Not final so it can be set after construction; null means the container's prefix is used.
     */
    private Namespace mNamespace;

    public SoapParam(String name, String value) {
        mName = name;
        mValue = value;
    }

    public void setNamespace(Namespace namespace) {
        mNamespace = namespace;
    }

    public String getName() {
        return mName;
    }

    public String getValue() {
        return mValue;
    }

    /**
     * Null when the param takes the prefix of its container.
     */
    public Namespace getNamespace() {
        return mNamespace;
    }
}
