package com.obrovio.webservice.responses.fault;

/**
 * The detail element of a fault; the server puts a PlatformBaseFault in it.
 */
public class FaultDetail {

    private final PlatformBaseFault mPlatformBaseFault;

    /**
     * @param platformBaseFault null when the detail holds no PlatformBaseFault
     */
    public FaultDetail(PlatformBaseFault platformBaseFault) {
        mPlatformBaseFault = platformBaseFault;
    }

    /**
     * Null when the detail held no PlatformBaseFault, so check it before reading the code.
     */
    public PlatformBaseFault getPlatformBaseFault() {
        return mPlatformBaseFault;
    }
}
