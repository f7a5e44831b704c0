package com.obrovio.data.services.sgf;

import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

/**
 * An alarm of a vehicle fired from the device: the alarm id, a text, its level, the vehicle, the
 * date ("dd/MM/yyyy HH:mm:ss") and where it was fired (X longitude, Y latitude).
 */
public class AlarmLog extends Serializable {

    int mAlarm;
    String mDetails;
    String mFireDate;
    int mLevel;
    long mUIDVehicle;
    double mXCoord;
    double mYCoord;

    public AlarmLog() {
    }

    public int getAlarm() {
        return mAlarm;
    }

    public void setAlarm(int alarm) {
        this.mAlarm = alarm;
    }

    public void setDetails(String details) {
        this.mDetails = details;
    }

    public void setLevel(int level) {
        this.mLevel = level;
    }

    public void setUIDVehicle(long uidVehicle) {
        this.mUIDVehicle = uidVehicle;
    }

    public void setFireDate(String fireDate) {
        this.mFireDate = fireDate;
    }

    public void setXCoord(double xCoord) {
        this.mXCoord = xCoord;
    }

    public void setYCoord(double yCoord) {
        this.mYCoord = yCoord;
    }

    @Override
    public void serialize(Serializer serializer, boolean isRootElement) {
        // Only a root element is named AlarmLog; AlarmLogList writes each item as a root.
        serializer.initData(isRootElement ? "AlarmLog" : "");
        // Alarm, Level, UIDVehicle and both coordinates are always written, zeros included;
        // Details and FireDate only when not null.
        serializer.addProperty(getProperty("Alarm"), String.valueOf(mAlarm));
        if (mDetails != null)
            serializer.addProperty(getProperty("Details"), mDetails);
        if (mFireDate != null)
            serializer.addProperty(getProperty("FireDate"), mFireDate);
        serializer.addProperty(getProperty("Level"), String.valueOf(mLevel));
        serializer.addProperty(getProperty("UIDVehicle"), String.valueOf(mUIDVehicle));
        // Doubles are written with String.valueOf, which switches to exponent form for small
        // values, e.g. 0.0005 gives "5.0E-4"; Double.parseDouble reads that form back.
        serializer.addProperty(getProperty("XCoord"), String.valueOf(mXCoord));
        serializer.addProperty(getProperty("YCoord"), String.valueOf(mYCoord));
        serializer.endData(isRootElement);
    }

    @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> nodes) {
        if (nodes != null) {
            for (Serializer.SerializedNode node : nodes) {
                // Names not matched below are skipped.
                String property = clearProperty(node.name);
                if (property.equals("Alarm")) {
                    // DevConfig.parseInt gives 0 for a missing or non-numeric value.
                    mAlarm = DevConfig.parseInt(node.value);
                } else if (property.equals("Details")) {
                    mDetails = node.value;
                } else if (property.equals("FireDate")) {
                    mFireDate = node.value;
                } else if (property.equals("Level")) {
                    mLevel = DevConfig.parseInt(node.value);
                } else if (property.equals("UIDVehicle")) {
                    mUIDVehicle = Vehicle.parseLong(node.value);
                } else if (property.equals("XCoord")) {
                    // X holds the longitude and Y the latitude; PositionInfo.parseDouble gives 0
                    // for a missing or bad value.
                    mXCoord = PositionInfo.parseDouble(node.value);
                } else if (property.equals("YCoord")) {
                    mYCoord = PositionInfo.parseDouble(node.value);
                }
            }
        }
    }
}
