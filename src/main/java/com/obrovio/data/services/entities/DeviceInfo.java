package com.obrovio.data.services.entities;

import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

/**
 * State of the device at a moment (free disk, battery, used memory, position), sent to the server.
 */
public class DeviceInfo extends Serializable {

    /**
     * Free disk space in KB
     */
    int mDiskAvailable;
    /**
     * Battery level in percent
     */
    int mBatteryLevel;
    /**
     * Moment of the reading, "dd/MM/yyyy HH:mm:ss"
     */
    String mDateTime;
    String mDeviceId;
    String mPhoneNumber;
    /**
     * Used memory in bytes
     */
    long mUsedRam;
    double mLongitude;
    double mLatitude;
    double mAltitude;

    public DeviceInfo() {
    }

    /**
     * The position arguments come in the order longitude, latitude, altitude, not latitude first.
     */
    public DeviceInfo(int diskAvailable, int batteryLevel, String dateTime, String deviceId,
                      String phoneNumber, long usedRam, double longitude, double latitude,
                      double altitude) {
        this.mDiskAvailable = diskAvailable;
        this.mBatteryLevel = batteryLevel;
        this.mDateTime = dateTime;
        this.mDeviceId = deviceId;
        this.mPhoneNumber = phoneNumber;
        this.mUsedRam = usedRam;
        this.mLongitude = longitude;
        this.mLatitude = latitude;
        this.mAltitude = altitude;
    }

    @Override
    public void serialize(Serializer serializer, boolean isRootElement) {
        // Alphabetical order, Altitude to UsedRam. Numeric fields are always written, unset ones
        // as 0 or 0.0, because primitives cannot be null. Only the three strings can be omitted.
        serializer.initData(isRootElement ? "DeviceInfo" : "");
        serializer.addProperty(getProperty("Altitude"), String.valueOf(mAltitude));
        serializer.addProperty(getProperty("BatteryLevel"), String.valueOf(mBatteryLevel));
        if (mDateTime != null)
            serializer.addProperty(getProperty("DateTime"), mDateTime);
        if (mDeviceId != null)
            serializer.addProperty(getProperty("DeviceId"), mDeviceId);
        serializer.addProperty(getProperty("DiskAvailable"), String.valueOf(mDiskAvailable));
        serializer.addProperty(getProperty("Latitude"), String.valueOf(mLatitude));
        serializer.addProperty(getProperty("Longitude"), String.valueOf(mLongitude));
        if (mPhoneNumber != null)
            serializer.addProperty(getProperty("PhoneNumber"), mPhoneNumber);
        serializer.addProperty(getProperty("UsedRam"), String.valueOf(mUsedRam));
        serializer.endData(isRootElement);
    }

    @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> nodes) {
        if (nodes != null) {
            for (Serializer.SerializedNode node : nodes) {
                String property = clearProperty(node.name);
                // The try covers one element, so a bad number skips only that element and the rest
                // are still read.
                try {
                    if (property.equals("Altitude")) {
                        // Double.parseDouble also accepts "NaN" and "Infinity".
                        mAltitude = Double.parseDouble(node.value);
                    } else if (property.equals("BatteryLevel")) {
                        // Integer.parseInt rejects a decimal like "85.5" and anything above
                        // 2147483647. Both fall to the catch.
                        mBatteryLevel = Integer.parseInt(node.value);
                    } else if (property.equals("DateTime")) {
                        mDateTime = node.value;
                    } else if (property.equals("DeviceId")) {
                        mDeviceId = node.value;
                    } else if (property.equals("DiskAvailable")) {
                        // As an int of KB, the largest value is 2147483647 KB, about 2 TB.
                        mDiskAvailable = Integer.parseInt(node.value);
                    } else if (property.equals("Latitude")) {
                        mLatitude = Double.parseDouble(node.value);
                    } else if (property.equals("Longitude")) {
                        mLongitude = Double.parseDouble(node.value);
                    } else if (property.equals("PhoneNumber")) {
                        mPhoneNumber = node.value;
                    } else if (property.equals("UsedRam")) {
                        // A long, since byte counts of memory pass the int range: 4 GB is
                        // 4294967296.
                        mUsedRam = Long.parseLong(node.value);
                    }
                } catch (NumberFormatException | NullPointerException e) {
                    // A missing or non-numeric number keeps its current value.
                }
            }
        }
    }
}
