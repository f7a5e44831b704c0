package com.obrovio.webservice.responses.fault;

/**
 * A SOAP 1.1 fault: faultcode (e.g. "s:30004"), faultstring and the optional detail.
 */
public class Fault {

    /**
     * Holds the code as sent, prefix included, for example "s:30004".
     */
    private final String mFaultCode;

    /**
     * This string becomes the message of SoapException.
     */
    private final String mFaultString;

    private final FaultDetail mDetail;

    /**
     * @param detail null when the fault carries no detail
     */
    public Fault(String faultCode, String faultString, FaultDetail detail) {
        mFaultCode = faultCode;
        mFaultString = faultString;
        mDetail = detail;
    }

    public String getFaultCode() {
        return mFaultCode;
    }

    public String getFaultString() {
        return mFaultString;
    }

    public FaultDetail getDetail() {
        return mDetail;
    }
}
