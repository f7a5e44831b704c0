package com.obrovio.webservice.objects;

/**
 * A header of a SOAP response: the element's local name and its text.
 */
public class WebServiceParam {

    private final String mName;

    private final String mValue;

    /**
     * The name is the local name, without a prefix, because getParamByName matches against it.
     */
    public WebServiceParam(String name, String value) {
        mName = name;
        mValue = value;
    }

    public String getName() {
        return mName;
    }

    public String getValue() {
        return mValue;
    }
}
