package com.obrovio.data.services.sgf;

import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

/**
 * Tracking configuration of the device: the mode and, in seconds, how often a position is taken
 * (trace) and how often the stored positions are sent (sent). Given by the server, kept in the
 * app configuration (config.xml).
 */
public class DevConfig extends Serializable {

    /**
     * Tracking modes. The web UI selects one by its position (0, 1, 2) and the settings file by its
     * name; None (no tracking) must stay first.
     */
    public enum DevConfigMode {
        None,
        Tracking,
        TrackingAndAlarms
    }

    String mMessage;
    /**
     * Defaults to None, so a configuration that is never read or set reports no tracking.
     */
    DevConfigMode mMode = DevConfigMode.None;
    int mSentFrequency;
    int mTraceFrequency;

    public DevConfig() {
    }

    /**
     * Argument order is sent frequency then trace frequency, the reverse of DeviceSGF's
     * constructor.
     */
    public DevConfig(int sentFrequency, int traceFrequency, DevConfigMode mode, String message) {
        this.mSentFrequency = sentFrequency;
        this.mTraceFrequency = traceFrequency;
        this.mMode = mode;
        this.mMessage = message;
    }

    public DevConfigMode getMode() {
        return mMode;
    }

    public int getTraceFrequency() {
        return mTraceFrequency;
    }

    public int getSentFrequency() {
        return mSentFrequency;
    }

    @Override
    public void serialize(Serializer serializer, boolean isRootElement) {
        serializer.initData(isRootElement ? "DevConfig" : "");
        if (mMessage != null)
            serializer.addProperty(getProperty("Message"), mMessage);
        // Mode is written by enum name, which is what deserialize matches against.
        if (mMode != null)
            serializer.addProperty(getProperty("Mode"), mMode.name());
        serializer.addProperty(getProperty("SentFrequency"), String.valueOf(mSentFrequency));
        serializer.addProperty(getProperty("TraceFrequency"), String.valueOf(mTraceFrequency));
        serializer.endData(isRootElement);
    }

    @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> nodes) {
        if (nodes != null) {
            for (Serializer.SerializedNode node : nodes) {
                String property = clearProperty(node.name);
                if (property.equals("Message")) {
                    mMessage = node.value;
                } else if (property.equals("Mode")) {
                    // A missing or unknown Mode value falls back to None; DeviceSGF leaves it null
                    // instead.
                    mMode = DevConfigMode.None;
                    for (DevConfigMode mode : DevConfigMode.values()) {
                        if (mode.name().equals(node.value)) {
                            mMode = mode;
                        }
                    }
                } else if (property.equals("SentFrequency")) {
                    // Frequencies are in seconds; a missing or non-numeric value becomes 0.
                    mSentFrequency = parseInt(node.value);
                } else if (property.equals("TraceFrequency")) {
                    mTraceFrequency = parseInt(node.value);
                }
            }
        }
    }

    /**
     * Package-private and reused by AlarmLog, DeviceSGF and PositionInfo. Null, empty, non-numeric
     * or out-of-range text gives 0, e.g. "2147483648" gives 0.
     */
    static int parseInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public String toString() {
        // For example "Mode: Tracking - Trace: 30 - Sent: 300".
        return "Mode: " + mMode + " - Trace: " + mTraceFrequency + " - Sent: " + mSentFrequency;
    }
}
