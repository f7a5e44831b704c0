package com.obrovio.webservice.objects;

import com.obrovio.webservice.responses.fault.Fault;

/**
 * A SOAP fault returned by the server. The message is the fault string. Callers match this class
 * exactly (getClass() == SoapException.class), so faults are not told apart by subclasses.
 */
public class SoapException extends Exception {

    private final Fault mFault;

    public SoapException(Fault fault) {
        // A null fault gives a null message.
        super(fault != null ? fault.getFaultString() : null);
        // getFault returns null when the exception was built with a null fault.
        mFault = fault;
    }

    public Fault getFault() {
        return mFault;
    }
}
