package com.obrovio.core.data.configuration;

import com.obrovio.core.managers.FilesManager;
import com.obrovio.data.services.sgf.DevConfig;
import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Contents of config.xml (assets copy, then the private copy in files/):
 * <pre>
 * &lt;Configuration&gt;
 *   &lt;URLServices&gt;URL of the URLs service&lt;/URLServices&gt;
 *   &lt;Urls&gt;&lt;UrlConfig&gt;&lt;Name/&gt;&lt;Url/&gt;&lt;/UrlConfig&gt;...&lt;/Urls&gt;
 *   &lt;Language&gt;language id, -1 = device language&lt;/Language&gt;
 *   &lt;SmartSynchro&gt;bool&lt;/SmartSynchro&gt;  &lt;SmartDownload&gt;bool&lt;/SmartDownload&gt;
 *   &lt;Synchronization&gt;&lt;Type&gt;Manual|Automatic&lt;/Type&gt;&lt;Frequency&gt;minutes&lt;/Frequency&gt;&lt;/Synchronization&gt;
 *   &lt;TrackingConfig&gt;&lt;Mode/&gt;&lt;TraceFrequency/&gt;&lt;SentFrequency/&gt;&lt;/TrackingConfig&gt;
 *   &lt;AskForVehicle&gt;bool&lt;/AskForVehicle&gt;
 *   &lt;SendDeviceInfoFrequency&gt;minutes&lt;/SendDeviceInfoFrequency&gt;
 * &lt;/Configuration&gt;
 * </pre>
 */
public class Configuration extends Serializable {

    /**
     * These defaults hold when config.xml lacks an element: no services URL, the device language
     * (-1), Manual sync, tracking None with -1 frequencies, and device info every 60 minutes.
     */
    String mURLServices = "";
    ArrayList<UrlConfig> mUrls = new ArrayList<>();
    String mConfigLanguage = "-1";
    boolean mSmartSynchro;
    boolean mSmartDownload;
    Synchronization mSynchronization = new Synchronization();
    DevConfig mTrackingConfig = new DevConfig(-1, -1, DevConfig.DevConfigMode.None, "");
    boolean mAskForVehicle;
    int mSendDeviceInfoFrequency = 60;

    public Configuration() {
    }

    /**
     * Reads the XML of the stream into this object and closes the stream.
     */
    public void loadData(InputStream in) throws IOException {
        FilesManager.loadObjectFromStream(in, this);
        in.close();
    }

    public String getURLServices() {
        return mURLServices;
    }

    public void setURLSevices(String url) {
        mURLServices = url;
    }

    public ArrayList<UrlConfig> getUrls() {
        return mUrls;
    }

    public void setUrls(ArrayList<UrlConfig> urls) {
        mUrls = urls;
    }

    public String getConfigLanguage() {
        return mConfigLanguage;
    }

    public boolean isSmartSynchro() {
        return mSmartSynchro;
    }

    public void setSmartSynchro(boolean smartSynchro) {
        mSmartSynchro = smartSynchro;
    }

    public boolean isSmartDownload() {
        return mSmartDownload;
    }

    public Synchronization getSynchronization() {
        return mSynchronization;
    }

    public DevConfig getTrackingConfig() {
        return mTrackingConfig;
    }

    public void setTrackingConfig(DevConfig trackingConfig) {
        mTrackingConfig = trackingConfig;
    }

    public boolean isAskForVehicle() {
        return mAskForVehicle;
    }

    public void setAskForVehicle(boolean askForVehicle) {
        mAskForVehicle = askForVehicle;
    }

    public int getSendDeviceInfoFrequency() {
        return mSendDeviceInfoFrequency;
    }

    @Override
    public void serialize(Serializer serializer, boolean b) {
        // With b true the output is wrapped in a Configuration element. Nested objects are always
        // written with true, so each gets its own named element.
        serializer.initData(b ? Configuration.class.getSimpleName() : "");
        super.serialize(serializer, b);
        serializer.addProperty("URLServices", mURLServices);
        serializer.initData("Urls");
        if (mUrls != null) {
            for (UrlConfig url : mUrls) {
                url.serialize(serializer, true);
            }
        }
        // Urls and TrackingConfig are always opened by name, so they are always closed with true.
        serializer.endData(true);
        serializer.addProperty("Language", mConfigLanguage);
        serializer.addProperty("SmartSynchro", String.valueOf(mSmartSynchro));
        serializer.addProperty("SmartDownload", String.valueOf(mSmartDownload));
        mSynchronization.serialize(serializer, true);
        serializer.initData("TrackingConfig");
        // A null tracking config still writes an empty TrackingConfig element.
        if (mTrackingConfig != null) {
            // These element names must stay the same as the ones getDevConfig reads: Mode,
            // TraceFrequency and SentFrequency.
            serializer.addProperty("Mode", mTrackingConfig.getMode().name());
            serializer.addProperty("TraceFrequency", String.valueOf(mTrackingConfig.getTraceFrequency()));
            serializer.addProperty("SentFrequency", String.valueOf(mTrackingConfig.getSentFrequency()));
        }
        serializer.endData(true);
        serializer.addProperty("AskForVehicle", String.valueOf(mAskForVehicle));
        serializer.addProperty("SendDeviceInfoFrequency", String.valueOf(mSendDeviceInfoFrequency));
        serializer.endData(b);
    }

    /**
     * Elements that are missing or unreadable keep their defaults.
     */
    @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> nodes) {
        if (nodes != null) {
            for (Serializer.SerializedNode sn : nodes) {
                if (sn.name.equals("URLServices")) {
                    // A present but valueless element gives "" instead of null.
                    mURLServices = sn.value != null ? sn.value : "";
                } else if (sn.name.equals("Urls")) {
                    // The list is replaced, not merged. Each item's children describe one
                    // UrlConfig.
                    mUrls = new ArrayList<>();
                    for (Serializer.SerializedNode item : sn.children) {
                        UrlConfig url = new UrlConfig();
                        url.deserialize(item.children);
                        mUrls.add(url);
                    }
                } else if (sn.name.equals("Language")) {
                    // An empty Language element keeps the previous value, which is "-1" (device
                    // language) by default.
                    if (sn.value != null && sn.value.length() > 0) mConfigLanguage = sn.value;
                } else if (sn.name.equals("SmartSynchro")) {
                    // Only "true", in any case, gives true. A null or misspelt value turns the
                    // flag off.
                    mSmartSynchro = Boolean.parseBoolean(sn.value);
                } else if (sn.name.equals("SmartDownload")) {
                    mSmartDownload = Boolean.parseBoolean(sn.value);
                } else if (sn.name.equals("Synchronization")) {
                    // A fresh object is used, so an element that is missing here falls back to
                    // Manual and 0 rather than keeping values from an earlier read.
                    mSynchronization = new Synchronization();
                    mSynchronization.deserialize(sn.children);
                } else if (sn.name.equals("TrackingConfig")) {
                    mTrackingConfig = getDevConfig(sn.children);
                } else if (sn.name.equals("AskForVehicle")) {
                    mAskForVehicle = Boolean.parseBoolean(sn.value);
                } else if (sn.name.equals("SendDeviceInfoFrequency")) {
                    try {
                        // A null or non-numeric value keeps the previous frequency, which is 60 by
                        // default.
                        mSendDeviceInfoFrequency = Integer.parseInt(sn.value);
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
        }
    }

    private static DevConfig getDevConfig(ArrayList<Serializer.SerializedNode> nodes) {
        DevConfig.DevConfigMode mode = DevConfig.DevConfigMode.None;
        int trace = -1;
        int sent = -1;
        // Each element is parsed on its own, so one bad value does not lose the others. Missing or
        // bad ones stay None and -1.
        for (Serializer.SerializedNode sn : nodes) {
            try {
                if (sn.name.equals("Mode")) {
                    mode = DevConfig.DevConfigMode.valueOf(sn.value);
                } else if (sn.name.equals("TraceFrequency")) {
                    trace = Integer.parseInt(sn.value);
                } else if (sn.name.equals("SentFrequency")) {
                    sent = Integer.parseInt(sn.value);
                }
            } catch (Exception ignored) {
            }
        }
        // The sent frequency comes first, then the trace frequency, the same order as the field
        // default (-1, -1, None, "").
        return new DevConfig(sent, trace, mode, "");
    }
}
