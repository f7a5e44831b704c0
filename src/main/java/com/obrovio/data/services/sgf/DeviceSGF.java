package com.obrovio.data.services.sgf;

import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

/**
 * A device to register in the fleet system (SGF) for the given user and client, with its tracking
 * mode and frequencies.
 */
public class DeviceSGF extends Serializable {

    /**
     * Answer of the device registration.
     */
    public enum RegisterDeviceResult {
        Success,
        None1
    }

    int mClientId;
    String mDeviceId;
    String mLogin;
    DevConfig.DevConfigMode mMode;
    int mSentFrequency;
    int mTraceFrequency;

    public DeviceSGF() {
    }

    /**
     * Argument order is trace frequency then sent frequency, the reverse of DevConfig's
     * constructor; swapping them compiles without error.
     */
    public DeviceSGF(String deviceId, String login, DevConfig.DevConfigMode mode, int traceFrequency,
                     int sentFrequency, int clientId) {
        this.mDeviceId = deviceId;
        this.mLogin = login;
        this.mMode = mode;
        this.mTraceFrequency = traceFrequency;
        this.mSentFrequency = sentFrequency;
        this.mClientId = clientId;
    }

    @Override
    public void serialize(Serializer serializer, boolean isRootElement) {
        serializer.initData(isRootElement ? "DeviceSGF" : "");
        // ClientId and both frequencies are always written, zeros included; DeviceId, Login and
        // Mode only when not null.
        serializer.addProperty(getProperty("ClientId"), String.valueOf(mClientId));
        if (mDeviceId != null)
            serializer.addProperty(getProperty("DeviceId"), mDeviceId);
        if (mLogin != null)
            serializer.addProperty(getProperty("Login"), mLogin);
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
                // Names not matched below are skipped.
                String property = clearProperty(node.name);
                if (property.equals("ClientId")) {
                    // A missing or non-numeric value becomes 0 through DevConfig.parseInt.
                    mClientId = DevConfig.parseInt(node.value);
                } else if (property.equals("DeviceId")) {
                    mDeviceId = node.value;
                } else if (property.equals("Login")) {
                    mLogin = node.value;
                } else if (property.equals("Mode")) {
                    // An unknown or missing Mode value leaves null here, so Mode is then left out
                    // when written again; DevConfig falls back to None instead.
                    mMode = null;
                    for (DevConfig.DevConfigMode mode : DevConfig.DevConfigMode.values()) {
                        if (mode.name().equals(node.value)) {
                            mMode = mode;
                        }
                    }
                } else if (property.equals("SentFrequency")) {
                    mSentFrequency = DevConfig.parseInt(node.value);
                } else if (property.equals("TraceFrequency")) {
                    mTraceFrequency = DevConfig.parseInt(node.value);
                }
            }
        }
    }
}
