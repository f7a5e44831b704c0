package com.obrovio.utils;

/**
 * A named value (e.g. a parameter of an action method).
 */
public class NameValuePair {
    private String name;
    private String value;

    /**
     * Both values are stored as given; a null name or value is accepted and returned unchanged.
     */
    public NameValuePair(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
