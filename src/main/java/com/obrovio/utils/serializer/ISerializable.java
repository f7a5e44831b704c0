package com.obrovio.utils.serializer;

import java.util.ArrayList;

/**
 * An object that writes itself to a {@link Serializer} and reads itself back from the nodes the
 * Serializer parsed.
 */
public interface ISerializable {

    /**
     * Writes the object. With {@code isRootElement} the object opens (and closes) its own element;
     * without it the caller has already opened the element and only the members are written.
     */
    void serialize(Serializer serializer, boolean isRootElement);

    /**
     * Reads the object from the child nodes of its element.
     */
    void deserialize(ArrayList<Serializer.SerializedNode> nodes);
}
