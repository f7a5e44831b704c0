package com.obrovio.data.services.applications;

import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

/**
 * The bound controls of one screen; the name is the screen id.
 */
public class DataBindingScreen extends Serializable {

    ArrayList<DataBindingControl> mControls;
    String mName;

    public DataBindingScreen() {
        mControls = new ArrayList<>();
    }

    public String getName() {
        return mName;
    }

    public ArrayList<DataBindingControl> getControls() {
        return mControls;
    }

    @Override
    public void serialize(Serializer serializer, boolean isRootElement) {
        serializer.initData(isRootElement ? "DataBindingScreen" : "");
        if (mControls != null) {
            // Elements are written in alphabetical order of their names. Keep that order when
            // adding a property.
            writeList(serializer, "Controls", mControls);
        }
        if (mName != null)
            serializer.addProperty(getProperty("Name"), mName);
        serializer.endData(isRootElement);
    }

    @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> nodes) {
        if (nodes != null) {
            for (Serializer.SerializedNode node : nodes) {
                String property = clearProperty(node.name);
                // Unknown elements are ignored. A missing Controls keeps the empty list from the
                // constructor, and a missing Name leaves null.
                if (property.equals("Controls")) {
                    mControls = readList(node, DataBindingControl::new);
                } else if (property.equals("Name")) {
                    mName = node.value;
                }
            }
        }
    }
}
