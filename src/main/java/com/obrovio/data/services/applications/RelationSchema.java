package com.obrovio.data.services.applications;

import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

/**
 * Parent-child relation between two entities of a schema: the source (parent) field matches the
 * destination (child) field.
 */
public class RelationSchema extends Serializable {

    /**
     * Entity and field names are kept as plain strings. Nothing here checks that they exist in the
     * schema.
     */
    String mSourceEntity;
    String mSourceField;
    String mDestinationEntity;
    String mDestinationField;

    public RelationSchema() {
    }

    public String getSourceEntity() {
        return mSourceEntity;
    }

    public String getSourceField() {
        return mSourceField;
    }

    public String getDestinationEntity() {
        return mDestinationEntity;
    }

    public String getDestinationField() {
        return mDestinationField;
    }

    @Override
    public void serialize(Serializer serializer, boolean isRootElement) {
        // Written in alphabetical order, destination before source, not in field order. Keep that
        // order when adding a property. Null names are omitted and read back as null.
        serializer.initData(isRootElement ? "RelationSchema" : "");
        if (mDestinationEntity != null)
            serializer.addProperty(getProperty("DestinationEntity"), mDestinationEntity);
        if (mDestinationField != null)
            serializer.addProperty(getProperty("DestinationField"), mDestinationField);
        if (mSourceEntity != null)
            serializer.addProperty(getProperty("SourceEntity"), mSourceEntity);
        if (mSourceField != null)
            serializer.addProperty(getProperty("SourceField"), mSourceField);
        serializer.endData(isRootElement);
    }

    @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> nodes) {
        if (nodes != null) {
            for (Serializer.SerializedNode node : nodes) {
                String property = clearProperty(node.name);
                // Unknown elements are skipped, and a repeated one keeps the last value.
                if (property.equals("DestinationEntity")) {
                    mDestinationEntity = node.value;
                } else if (property.equals("DestinationField")) {
                    mDestinationField = node.value;
                } else if (property.equals("SourceEntity")) {
                    mSourceEntity = node.value;
                } else if (property.equals("SourceField")) {
                    mSourceField = node.value;
                }
            }
        }
    }
}
