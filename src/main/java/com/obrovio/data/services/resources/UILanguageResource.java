package com.obrovio.data.services.resources;

import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

/**
 * A resource of a language (e.g. its language.xml), listed with the id of the language it belongs
 * to. The base members are written first, then LanguageId.
 */
public class UILanguageResource extends UIResource {

    long mLanguageId;

    public UILanguageResource() {
    }

    public long getLanguageId() {
        return mLanguageId;
    }

    @Override
    public void serialize(Serializer serializer, boolean isRootElement) {
        serializer.initData(isRootElement ? "UILanguageResource" : "");
        // The base writes with false so its members go into this element, not a separate root one;
        // LanguageId always follows them.
        super.serialize(serializer, false);
        serializer.addProperty(getProperty("LanguageId"), String.valueOf(mLanguageId));
        serializer.endData(isRootElement);
    }

    @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> nodes) {
        // The base reads its own members from the same nodes and skips LanguageId; this loop picks
        // up only LanguageId.
        super.deserialize(nodes);
        if (nodes != null) {
            for (Serializer.SerializedNode node : nodes) {
                if (clearProperty(node.name).equals("LanguageId")) {
                    // Uses UIResource.parseLong, so a missing or non-numeric id becomes 0.
                    mLanguageId = parseLong(node.value);
                }
            }
        }
    }
}
