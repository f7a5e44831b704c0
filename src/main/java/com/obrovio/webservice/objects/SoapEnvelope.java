package com.obrovio.webservice.objects;

import com.obrovio.utils.serializer.Namespace;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

/**
 * The Envelope element with its Header and Body. Its namespace (prefix "e", SOAP 1.1) names the
 * Envelope, Header and Body elements; the extra namespaces are declared on the Envelope.
 */
public class SoapEnvelope extends SoapObj {

    SoapHeader mHeader;

    SoapBody mBody;

    final ArrayList<Namespace> mExtraNamespaces = new ArrayList<>();

    public SoapHeader getHeader() {
        return mHeader;
    }

    public void setHeader(SoapHeader header) {
        mHeader = header;
    }

    public SoapBody getBody() {
        return mBody;
    }

    public void setBody(SoapBody body) {
        mBody = body;
    }

    public void addExtraNamespace(String prefix, String uri) {
        mExtraNamespaces.add(new Namespace(prefix, uri));
    }

    @Override
    public void serialize(Serializer serializer, boolean isRootElement) {
        // Only as root does this open the Envelope element; endData below uses the same flag to
        // close it.
        serializer.initData(isRootElement ? getProperty("Envelope") : "");
        super.serialize(serializer, isRootElement);
        // Declarations must come after initData and before the first child, while the Envelope
        // start tag is still open.
        for (Namespace namespace : mExtraNamespaces) {
            declareNamespace(serializer, namespace);
        }
        // Header and Body are both optional; a missing one writes no element at all.
        if (mHeader != null) {
            serializer.initData(getProperty("Header"));
            mHeader.serialize(serializer, false);
            serializer.endData(true);
        }
        if (mBody != null) {
            serializer.initData(getProperty("Body"));
            mBody.serialize(serializer, false);
            serializer.endData(true);
        }
        serializer.endData(isRootElement);
    }
}
