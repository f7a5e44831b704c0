package com.obrovio.webservice.responses;

import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

/**
 * The user's applications changed since a date: AllAppIds (every application the user has),
 * UpdateAppIds (those updated since the date; each a list of {@code <long>} items) and
 * UtcSyncDate (the date to ask from next time).
 */
public class GetUpdateAppVersionListResponse extends Serializable {

    /**
     * Both arrays are empty rather than null when the response lacks the element.
     */
    long[] mAllAppIds = new long[0];

    long[] mUpdateAppIds = new long[0];

    String mUtcSyncDate;

    public long[] getAllAppIds() {
        return mAllAppIds;
    }

    public long[] getUpdateAppIds() {
        return mUpdateAppIds;
    }

    public String getUtcSyncDate() {
        return mUtcSyncDate;
    }

    @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> nodes) {
        if (nodes != null) {
            for (Serializer.SerializedNode node : nodes) {
                String property = clearProperty(node.name);
                if (property.equals("AllAppIds")) {
                    mAllAppIds = toLongs(node.children);
                } else if (property.equals("UpdateAppIds")) {
                    mUpdateAppIds = toLongs(node.children);
                } else if (property.equals("UtcSyncDate")) {
                    // Kept as sent, to be passed back as the date to ask from on the next call.
                    mUtcSyncDate = node.value;
                }
            }
        }
    }

    private static long[] toLongs(ArrayList<Serializer.SerializedNode> items) {
        // One id per child, in order; for example, <long>5</long><long>9</long> gives {5, 9}.
        long[] values = new long[items.size()];
        for (int i = 0; i < values.length; i++) {
            // A missing or non-numeric value throws NumberFormatException, and the fields already
            // read keep their new values.
            values[i] = Long.parseLong(items.get(i).value);
        }
        return values;
    }
}
