package com.obrovio.utils.serializer;

import java.util.ArrayList;

/**
 * Base of the objects that write their members under a namespace prefix. After
 * {@link #setNamespace(String, String)} the member names built with {@link #getProperty(String)}
 * carry the prefix ("s0:Name"); without a namespace they are written bare.
 */
public abstract class Serializable implements ISerializable {

    private Namespace mNamespace;

    public void setNamespace(String prefix, String uri) {
        mNamespace = new Namespace(prefix, uri);
    }

    public Namespace getNamespace() {
        return mNamespace;
    }

    /**
     * The member name qualified with this object's prefix, or the name itself when no namespace
     * (or an empty prefix) is set.
     */
    protected String getProperty(String name) {
        if (mNamespace == null || mNamespace.getPrefix() == null || mNamespace.getPrefix().isEmpty()) {
            return name;
        }
        return mNamespace.getPrefix() + ":" + name;
    }

    /**
     * The name without its "prefix:" part.
     */
    protected String clearProperty(String qualifiedName) {
        int colon = qualifiedName.indexOf(':');
        return colon >= 0 ? qualifiedName.substring(colon + 1) : qualifiedName;
    }

    /**
     * Adds to the element that is already open the declaration of this object's namespace, so the
     * prefixed member names that follow are bound. Writes nothing when no namespace is set.
     */
    @Override
    public void serialize(Serializer serializer, boolean isRootElement) {
        if (mNamespace != null && mNamespace.getPrefix() != null && !mNamespace.getPrefix().isEmpty()) {
            serializer.addAttribute("xmlns:" + mNamespace.getPrefix(), mNamespace.getUri());
        }
    }

    @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> nodes) {
    }
}
