package com.obrovio.webservice.responses;

import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

/**
 * A response holding one string: {@code <StringResponse><value>...</value></StringResponse>}.
 */
public class StringResponse extends Serializable {

    String mValue;

    public String getValue() {
        return mValue;
    }

    @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> nodes) {
        if (nodes != null) {
            for (Serializer.SerializedNode node : nodes) {
                // Matches lowercase "value" exactly, so a "Value" element is ignored.
                if (clearProperty(node.name).equals("value")) {
                    // Stays null when the node is missing.
                    mValue = node.value;
                }
            }
        }
    }
}
