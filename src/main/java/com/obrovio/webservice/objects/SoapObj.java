package com.obrovio.webservice.objects;

import com.obrovio.utils.serializer.Namespace;
import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;

/**
 * Base of the parts of a SOAP request envelope.
 */
public abstract class SoapObj extends Serializable {

    /**
     * How an object added to the envelope gets its namespace.
     */
    public enum NamespaceType {
    }

    /**
     * Declares the namespace (xmlns:prefix="uri") on the element just opened in the serializer.
     */
    static void declareNamespace(Serializer serializer, Namespace namespace) {
        // Must run while the element's start tag is still open, before any child is written.
        serializer.addAttribute("xmlns:" + namespace.getPrefix(), namespace.getUri());
    }

    /**
     * The name with the prefix of the namespace.
     */
    static String qualify(Namespace namespace, String name) {
        // For example, prefix "e" and name "Body" give "e:Body".
        return namespace.getPrefix() + ":" + name;
    }
}
