package com.obrovio.webservice.responses;

import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

/**
 * State of an update package being prepared: Code (a PackageUrlStatus value), Message (the
 * package URL on Success, the error text otherwise), Step and Total (progress).
 */
public class GetUpdateFileUrlResponse extends Serializable {

    /**
     * Code, Step and Total are all zero until their nodes are read.
     */
    int mCode;

    String mMessage;

    int mStep;

    int mTotal;

    public int getCode() {
        return mCode;
    }

    public String getMessage() {
        return mMessage;
    }

    public int getStep() {
        return mStep;
    }

    public int getTotal() {
        return mTotal;
    }

    @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> nodes) {
        if (nodes != null) {
            for (Serializer.SerializedNode node : nodes) {
                String property = clearProperty(node.name);
                if (property.equals("Code")) {
                    // Integer.parseInt throws NumberFormatException on an empty or non-numeric
                    // value, and fields read before it stay set.
                    mCode = Integer.parseInt(node.value);
                } else if (property.equals("Message")) {
                    mMessage = node.value;
                } else if (property.equals("Step")) {
                    // Progress is Step out of Total; for example, Step 3 with Total 10 is 30%.
                    mStep = Integer.parseInt(node.value);
                } else if (property.equals("Total")) {
                    mTotal = Integer.parseInt(node.value);
                }
            }
        }
    }
}
