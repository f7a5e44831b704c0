package com.obrovio.webservice.objects;

/**
 * A SOAP response envelope: its headers and the XML of the element inside its Body.
 */
public class EnvelopeResponse {

    /**
     * Never null; the list is empty when the envelope has no Header.
     */
    private final WebServiceParamList mHeaders;

    /**
     * Carries the namespace declarations it uses, so it parses as a document of its own.
     */
    private final String mResponse;

    /**
     * @param response XML of the Body's first element, with the namespace declarations it uses;
     *                 null when the Body is empty
     */
    public EnvelopeResponse(WebServiceParamList headers, String response) {
        mHeaders = headers;
        mResponse = response;
    }

    /**
     * Never null; empty when the envelope has no Header.
     */
    public WebServiceParamList getHeaders() {
        return mHeaders;
    }

    /**
     * The response element as an XML document, e.g. {@code <StringResponse xmlns="..."><value>x</value></StringResponse>},
     * ready for Serializer.fromXML.
     */
    public String getResponse() {
        // Null when the Body was empty; check for that before parsing.
        return mResponse;
    }
}
