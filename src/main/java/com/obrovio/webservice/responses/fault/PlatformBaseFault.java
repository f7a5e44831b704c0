package com.obrovio.webservice.responses.fault;

/**
 * The platform's own error inside a fault detail: a numeric code (e.g. 100102 for an expired
 * token) and its description.
 */
public class PlatformBaseFault {

    private final int mFaultCode;

    private final String mFaultDescription;

    public PlatformBaseFault(int faultCode, String faultDescription) {
        mFaultCode = faultCode;
        mFaultDescription = faultDescription;
    }

    public int getFaultCode() {
        // The token errors use the same numbers as RestServiceErrorCode, for example 100102 for an
        // expired token.
        return mFaultCode;
    }

    public String getFaultDescription() {
        return mFaultDescription;
    }
}
