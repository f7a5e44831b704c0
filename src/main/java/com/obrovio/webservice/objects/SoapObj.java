package com.obrovio.webservice.objects;

import com.obrovio.utils.serializer.Namespace;
import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;

/**
 * Base of the parts of a SOAP request envelope. It keeps the namespace set on the part so that the
 * part can hand it on to the elements it contains.
 */
public abstract class SoapObj extends Serializable {

    /**
     * How an object added to the envelope gets its namespace.
     */
    public enum NamespaceType {
    }

    Namespace mNamespace;

    @Override
    public void setNamespace(String prefix, String uri) {
        super.setNamespace(prefix, uri);
        mNamespace = new Namespace(prefix, uri);
    }

    /**
     * Declares the namespace (xmlns:prefix="uri") on the element open in the serializer.
     */
    static void declareNamespace(Serializer serializer, Namespace namespace) {
        Serializable declaration = new Serializable() {
        };
        declaration.setNamespace(namespace.getPrefix(), namespace.getUri());
        declaration.serialize(serializer, false);
    }

    /**
     * The name with the prefix of the namespace, or as it is when there is none.
     */
    static String qualify(Namespace namespace, String name) {
        return namespace != null ? namespace.getPrefix() + ":" + name : name;
    }
}
