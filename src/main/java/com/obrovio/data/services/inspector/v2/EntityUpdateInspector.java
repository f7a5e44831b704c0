package com.obrovio.data.services.inspector.v2;

import com.obrovio.utils.serializer.Serializer;

/**
 * Changes of an entity as sent in an entity list of an update-file request; the same data as
 * {@link EntityUpdateInspectorBase}, written under its own element name.
 */
public class EntityUpdateInspector extends EntityUpdateInspectorBase {

    public EntityUpdateInspector() {
    }

    @Override
    public void serialize(Serializer serializer, boolean isRootElement) {
        // As root, this class's name wraps the base members.
        serializer.initData(isRootElement ? "EntityUpdateInspector" : "");
        // Passing false keeps the base from naming its own element.
        super.serialize(serializer, false);
        serializer.endData(isRootElement);
    }
}
