package com.obrovio.data.services.sgf;

import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

/**
 * A batch of stored positions to send, written as one PositionInfo element per item.
 */
public class PositionInfoList extends Serializable {

    ArrayList<PositionInfo> mPositions = new ArrayList<>();

    public PositionInfoList() {
    }

    public void add(PositionInfo positionInfo) {
        mPositions.add(positionInfo);
    }

    public int size() {
        return mPositions.size();
    }

    @Override
    public void serialize(Serializer serializer, boolean isRootElement) {
        serializer.initData(isRootElement ? "PositionInfoList" : "");
        for (PositionInfo positionInfo : mPositions) {
            // Passes true, so each item is written as a root element of its own.
            positionInfo.serialize(serializer, true);
        }
        serializer.endData(isRootElement);
    }

    /**
     * Replaces any earlier contents rather than appending; null nodes leave an empty list. Each
     * node's children hold the members of one position.
     */
    @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> nodes) {
        mPositions = new ArrayList<>();
        if (nodes != null) {
            for (Serializer.SerializedNode node : nodes) {
                PositionInfo positionInfo = new PositionInfo();
                positionInfo.deserialize(node.children);
                mPositions.add(positionInfo);
            }
        }
    }
}
