package com.obrovio.data.services.applications;

import com.obrovio.data.services.Identifier;
import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

/**
 * Common part of {@link AMPlusVersion} and {@link Platform}: an id and a name; subclasses name the
 * root element.
 */
abstract class IdName extends Serializable {

    Identifier mId;
    String mName;

    IdName() {
    }

    IdName(Identifier id, String name) {
        this.mId = id;
        this.mName = name;
    }

    public Identifier getId() {
        return mId;
    }

    /**
     * The element name is used only when the object is the root. When nested, the caller names the
     * element.
     */
    abstract String rootName();

    @Override
    public void serialize(Serializer serializer, boolean isRootElement) {
        // Id before Name keeps the alphabetical order the other types follow. A null field is left
        // out and keeps its default when read back.
        serializer.initData(isRootElement ? rootName() : "");
        if (mId != null)
            serializer.addProperty(getProperty("Id"), mId.getString());
        if (mName != null)
            serializer.addProperty(getProperty("Name"), mName);
        serializer.endData(isRootElement);
    }

    @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> nodes) {
        if (nodes != null) {
            for (Serializer.SerializedNode node : nodes) {
                String property = clearProperty(node.name);
                if (property.equals("Id")) {
                    mId = Identifier.parse(node.value);
                } else if (property.equals("Name")) {
                    mName = node.value;
                }
            }
        }
    }
}
