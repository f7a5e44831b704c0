package com.obrovio.data.services.applications;

import com.obrovio.data.services.Identifier;
import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

/**
 * A version of the data schema of an application.
 */
public class SchemaVersion extends Serializable {

    Identifier mIdSchemaVersion;
    DefinitionSchema mDefinitionSchema;

    public SchemaVersion() {
    }

    public Identifier getIdSchemaVersion() {
        return mIdSchemaVersion;
    }

    public DefinitionSchema getDefinitionSchema() {
        return mDefinitionSchema;
    }

    @Override
    public void serialize(Serializer serializer, boolean isRootElement) {
        // DefinitionSchema precedes IdSchemaVersion for alphabetical order. The schema is wrapped
        // in its own property element and serialized as nested, so it does not open a
        // DefinitionSchema root of its own.
        serializer.initData(isRootElement ? "SchemaVersion" : "");
        if (mDefinitionSchema != null) {
            serializer.initData(getProperty("DefinitionSchema"));
            mDefinitionSchema.serialize(serializer, false);
            serializer.endData(true);
        }
        if (mIdSchemaVersion != null)
            serializer.addProperty(getProperty("IdSchemaVersion"), mIdSchemaVersion.getString());
        serializer.endData(isRootElement);
    }

    @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> nodes) {
        if (nodes != null) {
            for (Serializer.SerializedNode node : nodes) {
                String property = clearProperty(node.name);
                if (property.equals("DefinitionSchema")) {
                    // Each DefinitionSchema element gives a fresh schema with empty lists, which
                    // is then filled from its children.
                    mDefinitionSchema = new DefinitionSchema();
                    mDefinitionSchema.deserialize(node.children);
                } else if (property.equals("IdSchemaVersion")) {
                    mIdSchemaVersion = Identifier.parse(node.value);
                }
            }
        }
    }
}
