package com.obrovio.data.services.sgf;

import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

/**
 * Common part of {@link VehicleAlarm} and {@link VehicleState}: an id and a name; Auto marks the
 * ones the system sets by itself rather than the driver. Subclasses name the root element.
 */
abstract class VehicleItem extends Serializable {

    boolean mAuto;
    int mId;
    String mName;

    VehicleItem() {
    }

    VehicleItem(int id, String name, boolean auto) {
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

    /**
     * Element name the subclass writes when serialized as a root element.
     */
    abstract String rootName();

    @Override
    public void serialize(Serializer serializer, boolean isRootElement) {
        // Auto and Id are always written, Name only when set, so a null name stays null when read
        // back.
        serializer.initData(isRootElement ? rootName() : "");
        serializer.addProperty(getProperty("Auto"), String.valueOf(mAuto));
        serializer.addProperty(getProperty("Id"), String.valueOf(mId));
        if (mName != null)
            serializer.addProperty(getProperty("Name"), mName);
        serializer.endData(isRootElement);
    }

    @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> nodes) {
        // Reads in place: members absent from the nodes keep their values, and unknown names are
        // skipped.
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
