package com.obrovio.utils.serializer;

/**
 * An XML namespace: the prefix used in element names and its URI.
 */
public class Namespace {
    private final String mPrefix;
    private final String mUri;

    /**
     * Fixed once built; a null prefix or URI is stored as it is, and Serializable treats a null
     * prefix as no prefix.
     */
    public Namespace(String prefix, String uri) {
        this.mPrefix = prefix;
        this.mUri = uri;
    }

    public String getPrefix() {
        return mPrefix;
    }

    public String getUri() {
        return mUri;
    }
}
