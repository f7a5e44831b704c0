package com.obrovio.data.services.sgf;

import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

/**
 * A state a vehicle can be in (e.g. working, resting); Auto marks the states the system sets by
 * itself rather than the driver.
 */
public class VehicleState extends Serializable {

    boolean mAuto;
    int mId;
    String mName;

    public VehicleState() {
    }

    public VehicleState(int id, String name, boolean auto) {
        this.mId = id;
        this.mName = name;
        this.mAuto = auto;
    }

    public int getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public boolean isAuto() {
        return mAuto;
    }

    @Override
    public void serialize(Serializer serializer, boolean isRootElement) {
        serializer.initData(isRootElement ? "VehicleState" : "");
        serializer.addProperty(getProperty("Auto"), String.valueOf(mAuto));
        serializer.addProperty(getProperty("Id"), String.valueOf(mId));
        if (mName != null)
            serializer.addProperty(getProperty("Name"), mName);
        serializer.endData(isRootElement);
    }

    @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> nodes) {
        if (nodes != null) {
            for (Serializer.SerializedNode node : nodes) {
                String property = clearProperty(node.name);
                if (property.equals("Auto")) {
                    mAuto = Boolean.parseBoolean(node.value);
                } else if (property.equals("Id")) {
                    mId = DevConfig.parseInt(node.value);
                } else if (property.equals("Name")) {
                    mName = node.value;
                }
            }
        }
    }
}
