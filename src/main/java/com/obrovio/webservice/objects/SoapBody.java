package com.obrovio.webservice.objects;

import com.obrovio.utils.serializer.Serializer;

/**
 * Content of the Body element: the request element, named and prefixed with the body's
 * namespace.
 */
public class SoapBody extends SoapObj {

    SoapRequest mRequest;

    /**
     * Null when the envelope was made without a method name.
     */
    public SoapRequest getRequest() {
        return mRequest;
    }

    public void setRequest(SoapRequest request) {
        mRequest = request;
    }

    /**
     * Writes into the Body element the envelope opened; isRootElement is not used.
     */
    @Override
    public void serialize(Serializer serializer, boolean isRootElement) {
        super.serialize(serializer, false);
        if (mRequest != null) {
            if (getNamespace() != null) {
                // Copied on every call, so the request and its members always use the body's
                // current prefix rather than one set earlier.
                mRequest.setNamespace(getNamespace().getPrefix(), getNamespace().getUri());
            }
            // true makes the request open its own element named after the operation; false would
            // pass it an empty name.
            mRequest.serialize(serializer, true);
        }
    }
}
