package com.obrovio.data.services.entities;

import com.obrovio.data.services.Identifier;
import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

/**
 * Definition of one field (column) of an {@link EntityVersion}.
 */
public class FieldVersion extends Serializable {

    Identifier mIdField;
    String mName;
    String mTitle;
    /**
     * .NET type name of the field: STRING, STRING_INDEX, LONG, INTEGER, BOOLEAN, DATETIME, DOUBLE,
     * DECIMAL, BYTE or BINARY
     */
    String mFieldType;
    Identifier mIdFieldVersion;
    /**
     * Lowest network channel (1..6) on which the field is sent; 6 = on every channel
     */
    int mChannel;
    boolean mRequired;
    boolean mObligatory;
    boolean mPK;
    /**
     * Maximum text length, 0 = no limit
     */
    int mLongitud;
    /**
     * Non-zero when the server numbers the field itself
     */
    int mAutonumerico;
    boolean mMultiLanguage;
    String mFormat;
    String mDefaultValue;
    String mAccess;

    /**
     * Fields stay null, 0 or false until deserialize fills them.
     */
    public FieldVersion() {
    }

    public FieldVersion(Identifier idField, String name, String title, String fieldType,
                        Identifier idFieldVersion, int channel, boolean required, boolean obligatory,
                        boolean pk, int longitud, int autonumerico, boolean multiLanguage,
                        String format, String defaultValue, String access) {
        this.mIdField = idField;
        this.mName = name;
        this.mTitle = title;
        this.mFieldType = fieldType;
        this.mIdFieldVersion = idFieldVersion;
        this.mChannel = channel;
        this.mRequired = required;
        this.mObligatory = obligatory;
        this.mPK = pk;
        this.mLongitud = longitud;
        this.mAutonumerico = autonumerico;
        this.mMultiLanguage = multiLanguage;
        this.mFormat = format;
        this.mDefaultValue = defaultValue;
        this.mAccess = access;
    }

    public Identifier getIdField() {
        return mIdField;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getFieldType() {
        return mFieldType;
    }

    public void setFieldType(String fieldType) {
        this.mFieldType = fieldType;
    }

    public int getChannel() {
        return mChannel;
    }

    public boolean isRequired() {
        return mRequired;
    }

    public void setRequired(boolean required) {
        this.mRequired = required;
    }

    public boolean isObligatory() {
        return mObligatory;
    }

    public boolean isPK() {
        return mPK;
    }

    public void setPK(boolean pk) {
        this.mPK = pk;
    }

    public int getLongitud() {
        return mLongitud;
    }

    public int getAutonumerico() {
        return mAutonumerico;
    }

    public String getDefaultValue() {
        return mDefaultValue;
    }

    /**
     * Properties go out in alphabetical order of name. deserialize matches them by name in any
     * order, so the order can change without breaking reading.
     */
    @Override
    public void serialize(Serializer serializer, boolean isRootElement) {
        serializer.initData(isRootElement ? "FieldVersion" : "");
        // Null values are left out, so they read back as null.
        if (mAccess != null)
            serializer.addProperty(getProperty("Access"), mAccess);
        // Numbers and flags are always written because primitives cannot be null. When one is
        // missing on reading, it keeps its default of 0 or false.
        serializer.addProperty(getProperty("Autonumerico"), String.valueOf(mAutonumerico));
        serializer.addProperty(getProperty("Channel"), String.valueOf(mChannel));
        if (mDefaultValue != null)
            serializer.addProperty(getProperty("DefaultValue"), mDefaultValue);
        if (mFieldType != null)
            serializer.addProperty(getProperty("FieldType"), mFieldType);
        if (mFormat != null)
            serializer.addProperty(getProperty("Format"), mFormat);
        if (mIdField != null)
            serializer.addProperty(getProperty("IdField"), mIdField.getString());
        if (mIdFieldVersion != null)
            serializer.addProperty(getProperty("IdFieldVersion"), mIdFieldVersion.getString());
        serializer.addProperty(getProperty("Longitud"), String.valueOf(mLongitud));
        // String.valueOf gives "true" or "false", which Boolean.parseBoolean reads back to the
        // same value.
        serializer.addProperty(getProperty("MultiLanguage"), String.valueOf(mMultiLanguage));
        if (mName != null)
            serializer.addProperty(getProperty("Name"), mName);
        serializer.addProperty(getProperty("Obligatory"), String.valueOf(mObligatory));
        serializer.addProperty(getProperty("PK"), String.valueOf(mPK));
        serializer.addProperty(getProperty("Required"), String.valueOf(mRequired));
        if (mTitle != null)
            serializer.addProperty(getProperty("Title"), mTitle);
        serializer.endData(isRootElement);
    }

    @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> nodes) {
        if (nodes != null) {
            for (Serializer.SerializedNode node : nodes) {
                String property = clearProperty(node.name);
                if (property.equals("Access")) {
                    mAccess = node.value;
                } else if (property.equals("Autonumerico")) {
                    // Goes through the local parseInt, so a garbled number reads as 0 and does not
                    // abort the whole read.
                    mAutonumerico = parseInt(node.value);
                } else if (property.equals("Channel")) {
                    mChannel = parseInt(node.value);
                } else if (property.equals("DefaultValue")) {
                    mDefaultValue = node.value;
                } else if (property.equals("FieldType")) {
                    mFieldType = node.value;
                } else if (property.equals("Format")) {
                    mFormat = node.value;
                } else if (property.equals("IdField")) {
                    mIdField = Identifier.parse(node.value);
                } else if (property.equals("IdFieldVersion")) {
                    mIdFieldVersion = Identifier.parse(node.value);
                } else if (property.equals("Longitud")) {
                    mLongitud = parseInt(node.value);
                } else if (property.equals("MultiLanguage")) {
                    // Boolean.parseBoolean returns true only for "true" in any letter case.
                    // Anything else, null included, reads as false.
                    mMultiLanguage = Boolean.parseBoolean(node.value);
                } else if (property.equals("Name")) {
                    mName = node.value;
                } else if (property.equals("Obligatory")) {
                    mObligatory = Boolean.parseBoolean(node.value);
                } else if (property.equals("PK")) {
                    mPK = Boolean.parseBoolean(node.value);
                } else if (property.equals("Required")) {
                    mRequired = Boolean.parseBoolean(node.value);
                } else if (property.equals("Title")) {
                    mTitle = node.value;
                }
            }
        }
    }

    // A missing or non-numeric value reads as 0.
    private static int parseInt(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException | NullPointerException e) {
            return 0;
        }
    }
}
