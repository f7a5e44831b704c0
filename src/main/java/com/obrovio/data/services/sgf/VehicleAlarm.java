package com.obrovio.data.services.sgf;

import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

/**
 * An alarm of a vehicle: its id and name; Auto marks the alarms the system raises by itself
 * rather than the driver.
 */
public class VehicleAlarm extends Serializable {

    boolean mAuto;
    int mId;
    String mName;

    public VehicleAlarm() {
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
        serializer.initData(isRootElement ? "VehicleAlarm" : "");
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
