package com.obrovio.utils.serializer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/**
 * Base of the objects that write their members under a namespace prefix. After
 * {@link #setNamespace(String, String)} the member names built with {@link #getProperty(String)}
 * carry the prefix ("s0:Name"); without a namespace they are written bare.
 */
public abstract class Serializable implements ISerializable {

    /**
     * Null until setNamespace; until then names are written bare and no xmlns attribute is added.
     */
    private Namespace mNamespace;

    /**
     * Replaces any earlier namespace. Set it before serialize so the member prefixes and the
     * declaration agree.
     */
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
        // Only the first colon splits: "a:b:c" gives "b:c", and a name with no colon comes back
        // unchanged.
        int colon = qualifiedName.indexOf(':');
        return colon >= 0 ? qualifiedName.substring(colon + 1) : qualifiedName;
    }

    /**
     * Writes the list member {@code name} (qualified with {@link #getProperty(String)}): its element
     * holding one root element per item, in list order.
     */
    protected void writeList(Serializer serializer, String name, List<? extends ISerializable> items) {
        // Opened here and closed by endData(true) below; an empty list gives a self-closing
        // element.
        serializer.initData(getProperty(name));
        for (ISerializable item : items) {
            // Each item opens its own element, so the item names come from the items, not from
            // this list.
            item.serialize(serializer, true);
        }
        serializer.endData(true);
    }

    /**
     * Reads the items of a list member written by {@link #writeList}: one new object from
     * {@code factory} per child element, whatever its name, read from that element's children.
     */
    protected <T extends ISerializable> ArrayList<T> readList(Serializer.SerializedNode node, Supplier<T> factory) {
        ArrayList<T> items = new ArrayList<>();
        // Only child elements are nodes, so text between items adds nothing; a node with no
        // children gives an empty list.
        for (Serializer.SerializedNode item : node.children) {
            T t = factory.get();
            t.deserialize(item.children);
            items.add(t);
        }
        return items;
    }

    /**
     * Adds to the element that is already open the declaration of this object's namespace, so the
     * prefixed member names that follow are bound. Writes nothing when no namespace is set.
     */
    @Override
    public void serialize(Serializer serializer, boolean isRootElement) {
        // Same test as getProperty, so the prefix is declared exactly when the member names use
        // it. It must run before the first member is written, because addAttribute ignores an
        // element whose start tag is out.
        if (mNamespace != null && mNamespace.getPrefix() != null && !mNamespace.getPrefix().isEmpty()) {
            serializer.addAttribute("xmlns:" + mNamespace.getPrefix(), mNamespace.getUri());
        }
    }

    @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> nodes) {
    }
}
