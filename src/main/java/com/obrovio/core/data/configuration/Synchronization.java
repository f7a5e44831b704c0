package com.obrovio.core.data.configuration;

import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

/**
 * Synchronization settings of config.xml: the type by constant name and the frequency in minutes.
 */
public class Synchronization extends Serializable {

    public enum SyncronizationType {
        Manual,
        Automatic
    }

    SyncronizationType mType = SyncronizationType.Manual;
    /**
     * The frequency is in minutes and is 0 until a Frequency element is read.
     */
    int mFrequency;

    public Synchronization() {
    }

    public SyncronizationType getType() {
        return mType;
    }

    public int getFrequency() {
        return mFrequency;
    }

    @Override
    public void serialize(Serializer serializer, boolean b) {
        serializer.initData(b ? Synchronization.class.getSimpleName() : "");
        super.serialize(serializer, b);
        // The type is written by constant name so that valueOf in deserialize reads it back.
        serializer.addProperty("Type", mType.name());
        serializer.addProperty("Frequency", String.valueOf(mFrequency));
        serializer.endData(b);
    }

    /**
     * An unknown type keeps Manual and an unparsable frequency keeps 0.
     */
    @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> nodes) {
        if (nodes != null) {
            for (Serializer.SerializedNode sn : nodes) {
                if (sn.name.equals("Type")) {
                    try {
                        // valueOf is case-sensitive and throws on null or unknown names. Both
                        // cases are caught, so "automatic" gives Manual.
                        mType = SyncronizationType.valueOf(sn.value);
                    } catch (Exception e) {
                        mType = SyncronizationType.Manual;
                    }
                } else if (sn.name.equals("Frequency")) {
                    try {
                        // A null value also throws NumberFormatException and resets the frequency
                        // to 0.
                        mFrequency = Integer.parseInt(sn.value);
                    } catch (NumberFormatException e) {
                        mFrequency = 0;
                    }
                }
            }
        }
    }
}
