package com.obrovio.data.services.messages;

import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

/**
 * A message category of the client: its id, name and colour (hex RGB without '#').
 */
public class MessageCategory extends Serializable {

    String mColor;
    long mIdMessageCategory;
    String mName;

    public MessageCategory() {
    }

    public long getIdMessageCategory() {
        return mIdMessageCategory;
    }

    public String getName() {
        return mName;
    }

    public String getColor() {
        return mColor;
    }

    @Override
    public void serialize(Serializer serializer, boolean isRootElement) {
        // Only a root element is named MessageCategory; nested, an empty name is passed.
        serializer.initData(isRootElement ? "MessageCategory" : "");
        if (mColor != null)
            serializer.addProperty(getProperty("Color"), mColor);
        // The id is always written, even when it is 0; Color and Name only when not null.
        serializer.addProperty(getProperty("IdMessageCategory"), String.valueOf(mIdMessageCategory));
        if (mName != null)
            serializer.addProperty(getProperty("Name"), mName);
        serializer.endData(isRootElement);
    }

    @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> nodes) {
        if (nodes != null) {
            for (Serializer.SerializedNode node : nodes) {
                // Names not matched below are skipped.
                String property = clearProperty(node.name);
                if (property.equals("Color")) {
                    mColor = node.value;
                } else if (property.equals("IdMessageCategory")) {
                    // A missing or non-numeric id becomes 0, so it cannot be told apart from a
                    // real 0.
                    try {
                        mIdMessageCategory = Long.parseLong(node.value);
                    } catch (NumberFormatException e) {
                        mIdMessageCategory = 0;
                    }
                } else if (property.equals("Name")) {
                    mName = node.value;
                }
            }
        }
    }
}
