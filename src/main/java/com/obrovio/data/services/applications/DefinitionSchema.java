package com.obrovio.data.services.applications;

import com.obrovio.data.services.entities.EntityVersion;
import com.obrovio.data.services.entities.EntityWork;
import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

/**
 * The entities of an application: the principal one (with its children), the masters and the
 * relations between them.
 */
public class DefinitionSchema extends Serializable {

    EntityWork mPrincipal;
    ArrayList<EntityVersion> mMasters;
    ArrayList<RelationSchema> mRelations;

    /**
     * Both lists start empty, so a schema read from input without a Masters or Relations element
     * still returns a list.
     */
    public DefinitionSchema() {
        mMasters = new ArrayList<>();
        mRelations = new ArrayList<>();
    }

    public EntityWork getPrincipal() {
        return mPrincipal;
    }

    public ArrayList<EntityVersion> getMasters() {
        return mMasters;
    }

    public ArrayList<RelationSchema> getRelations() {
        return mRelations;
    }

    @Override
    public void serialize(Serializer serializer, boolean isRootElement) {
        // Elements go out in alphabetical order: Masters, Principal, Relations. A new one keeps
        // that order. When nested, the caller has already opened the property element.
        serializer.initData(isRootElement ? "DefinitionSchema" : "");
        if (mMasters != null) {
            writeList(serializer, "Masters", mMasters);
        }
        if (mPrincipal != null) {
            serializer.initData(getProperty("Principal"));
            mPrincipal.serialize(serializer, false);
            serializer.endData(true);
        }
        if (mRelations != null) {
            writeList(serializer, "Relations", mRelations);
        }
        serializer.endData(isRootElement);
    }

    @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> nodes) {
        if (nodes != null) {
            for (Serializer.SerializedNode node : nodes) {
                String property = clearProperty(node.name);
                if (property.equals("Masters")) {
                    mMasters = readList(node, EntityVersion::new);
                } else if (property.equals("Principal")) {
                    // Each Principal element gets a fresh principal, so a repeated one replaces
                    // the earlier one instead of merging with it.
                    mPrincipal = new EntityWork();
                    mPrincipal.deserialize(node.children);
                } else if (property.equals("Relations")) {
                    mRelations = readList(node, RelationSchema::new);
                }
            }
        }
    }
}
