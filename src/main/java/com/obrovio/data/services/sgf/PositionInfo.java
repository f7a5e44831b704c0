package com.obrovio.data.services.sgf;

import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

/**
 * A position of the device: X is the longitude, Y the latitude, Z the altitude; speed in m/s,
 * course in degrees; both dates in "dd/MM/yyyy HH:mm:ss". PositionOk tells whether the fix was
 * accurate enough.
 */
public class PositionInfo extends Serializable {

    int mCourse;
    String mDatetimeDevice;
    String mDatetimeGPS;
    String mIdDevice;
    boolean mPositionOk;
    float mSpeed;
    double mXCoord;
    double mYCoord;
    double mZCoord;

    public PositionInfo() {
    }

    public String getIdDevice() {
        return mIdDevice;
    }

    public void setIdDevice(String idDevice) {
        this.mIdDevice = idDevice;
    }

    public String getDatetimeGPS() {
        return mDatetimeGPS;
    }

    public void setDatetimeGPS(String datetimeGPS) {
        this.mDatetimeGPS = datetimeGPS;
    }

    public String getDatetimeDevice() {
        return mDatetimeDevice;
    }

    public void setDatetimeDevice(String datetimeDevice) {
        this.mDatetimeDevice = datetimeDevice;
    }

    public boolean isPositionOk() {
        return mPositionOk;
    }

    public void setPositionOk(boolean positionOk) {
        this.mPositionOk = positionOk;
    }

    public double getXCoord() {
        return mXCoord;
    }

    public void setXCoord(double xCoord) {
        this.mXCoord = xCoord;
    }

    public double getYCoord() {
        return mYCoord;
    }

    public void setYCoord(double yCoord) {
        this.mYCoord = yCoord;
    }

    public void setZCoord(double zCoord) {
        this.mZCoord = zCoord;
    }

    public void setSpeed(float speed) {
        this.mSpeed = speed;
    }

    public void setCourse(int course) {
        this.mCourse = course;
    }

    @Override
    public void serialize(Serializer serializer, boolean isRootElement) {
        // Only a root element is named PositionInfo; nested, an empty name is passed.
        serializer.initData(isRootElement ? "PositionInfo" : "");
        // Course, PositionOk, Speed and the three coordinates are always written, zeros included;
        // the dates and IdDevice only when not null.
        serializer.addProperty(getProperty("Course"), String.valueOf(mCourse));
        if (mDatetimeDevice != null)
            serializer.addProperty(getProperty("DatetimeDevice"), mDatetimeDevice);
        if (mDatetimeGPS != null)
            serializer.addProperty(getProperty("DatetimeGPS"), mDatetimeGPS);
        if (mIdDevice != null)
            serializer.addProperty(getProperty("IdDevice"), mIdDevice);
        serializer.addProperty(getProperty("PositionOk"), String.valueOf(mPositionOk));
        // Speed is written as a float, e.g. 12.5f gives "12.5", and read back as a double, then
        // narrowed to float.
        serializer.addProperty(getProperty("Speed"), String.valueOf(mSpeed));
        // Doubles are written with String.valueOf, which uses exponent form for small values, e.g.
        // 0.0005 gives "5.0E-4"; parseDouble accepts that form.
        serializer.addProperty(getProperty("XCoord"), String.valueOf(mXCoord));
        serializer.addProperty(getProperty("YCoord"), String.valueOf(mYCoord));
        serializer.addProperty(getProperty("ZCoord"), String.valueOf(mZCoord));
        serializer.endData(isRootElement);
    }

    @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> nodes) {
        if (nodes != null) {
            for (Serializer.SerializedNode node : nodes) {
                // Names not matched below are skipped.
                String property = clearProperty(node.name);
                if (property.equals("Course")) {
                    // Course is in degrees; a missing or non-numeric value becomes 0.
                    mCourse = DevConfig.parseInt(node.value);
                } else if (property.equals("DatetimeDevice")) {
                    mDatetimeDevice = node.value;
                } else if (property.equals("DatetimeGPS")) {
                    mDatetimeGPS = node.value;
                } else if (property.equals("IdDevice")) {
                    mIdDevice = node.value;
                } else if (property.equals("PositionOk")) {
                    // Only "true", in any case, gives true; any other text or null gives false.
                    mPositionOk = Boolean.parseBoolean(node.value);
                } else if (property.equals("Speed")) {
                    // Parsed as a double and then narrowed to float, so digits beyond float
                    // precision are lost.
                    mSpeed = (float) parseDouble(node.value);
                } else if (property.equals("XCoord")) {
                    mXCoord = parseDouble(node.value);
                } else if (property.equals("YCoord")) {
                    mYCoord = parseDouble(node.value);
                } else if (property.equals("ZCoord")) {
                    mZCoord = parseDouble(node.value);
                }
            }
        }
    }

    /**
     * Package-private and reused by AlarmLog. NullPointerException is caught too, because
     * Double.parseDouble throws it for null where the int and long parsers throw
     * NumberFormatException; so a missing or bad value gives 0.
     */
    static double parseDouble(String value) {
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException | NullPointerException e) {
            return 0;
        }
    }
}
