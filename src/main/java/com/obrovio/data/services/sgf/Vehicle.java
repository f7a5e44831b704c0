package com.obrovio.data.services.sgf;

import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

/**
 * A vehicle of the client's fleet: its unique id and registration (number plate).
 */
public class Vehicle extends Serializable {

    String mRegistration;
    long mVehicleUID;

    public Vehicle() {
    }

    public long getVehicleUID() {
        return mVehicleUID;
    }

    public String getRegistration() {
        return mRegistration;
    }

    @Override
    public void serialize(Serializer serializer, boolean isRootElement) {
        serializer.initData(isRootElement ? "Vehicle" : "");
        // A null registration is left out; the UID is always written, as 0 if never set.
        if (mRegistration != null)
            serializer.addProperty(getProperty("Registration"), mRegistration);
        serializer.addProperty(getProperty("VehicleUID"), String.valueOf(mVehicleUID));
        serializer.endData(isRootElement);
    }

    @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> nodes) {
        // Reads in place: members absent from the nodes keep their values, and unknown names are
        // ignored.
        if (nodes != null) {
            for (Serializer.SerializedNode node : nodes) {
                String property = clearProperty(node.name);
                if (property.equals("Registration")) {
                    mRegistration = node.value;
                } else if (property.equals("VehicleUID")) {
                    mVehicleUID = parseLong(node.value);
                }
            }
        }
    }

    /**
     * Returns 0 for a null or non-numeric value instead of throwing, so one bad field does not
     * stop the rest being read.
     */
    static long parseLong(String value) {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
