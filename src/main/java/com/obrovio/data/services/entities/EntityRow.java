package com.obrovio.data.services.entities;

import com.obrovio.data.Configuration;
import com.obrovio.utils.DateTime;
import com.obrovio.utils.Regex;
import com.obrovio.utils.StringToHex;
import com.obrovio.utils.serializer.ISerializable;
import com.obrovio.utils.serializer.Serializer;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Domain model of a row entity. This entity contains {@link EntityColumn Columns} holding the
 * data of each column of the row.
 */
@SuppressWarnings({"SameParameterValue", "WeakerAccess", "unused"})
public class EntityRow implements ISerializable, Cloneable {
    static final String MILLIS_PART_REGEX = "\\.\\d{1,3}";
    static final String AMPLUS_DATETIME_REGEX =
            "^\\d{2}/\\d{2}/\\d{4} \\d{2}:\\d{2}:\\d{2}$";
    // Matches timestamps like "2020-01-31T10:20:30.123+01:00"; the millisecond part is optional
    // and the offset must carry a leading plus sign.
    static final String NET_DATETIME_REGEX =
            "\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}(" + MILLIS_PART_REGEX + "){0,1}\\+\\d{2}:\\d{2}";

    // These SimpleDateFormat instances are shared statics and are not thread safe, so concurrent
    // parsing needs outside synchronization.
    static final SimpleDateFormat dateFormatNetMs =
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.ENGLISH);
    static final SimpleDateFormat dateFormatNetMsTz =
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.ENGLISH);
    static final SimpleDateFormat dateFormatAmplusMs =
            new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS", Locale.ENGLISH);

    static final Pattern patternNetDatetime = Pattern.compile(NET_DATETIME_REGEX);
    // Matches escapes such as "_x0024_", which decode to "$".
    static final Pattern patternHexCode = Pattern.compile("_x([0-9a-fA-F]{4})_");

    ArrayList<EntityColumn> mColumns;
    String mTableName;
    int mRowId;

    public EntityRow() {
        mColumns = new ArrayList<>();
    }

    public EntityRow(String tableName) {
        mColumns = new ArrayList<>();
        this.mTableName = tableName;
        this.mRowId = 0;
    }

    public EntityRow(String tableName, int rowId) {
        mColumns = new ArrayList<>();
        this.mTableName = tableName;
        this.mRowId = rowId;
    }

    public EntityRow(String tableName, ArrayList<EntityColumn> columns, int rowId) {
        this.mTableName = tableName;
        this.mColumns = columns;
        this.mRowId = rowId;
    }

    public String getTableName() {
        return mTableName;
    }

    public void setTableName(String mTableName) {
        this.mTableName = mTableName;
    }

    public ArrayList<EntityColumn> getColumns() {
        return mColumns;
    }

    public void setColumns(ArrayList<EntityColumn> mColumns) {
        this.mColumns = mColumns;
    }

    public int getRowId() {
        return mRowId;
    }

    public void setRowId(int mRowId) {
        this.mRowId = mRowId;
    }

    /**
     * Method to add an {@link EntityColumn EntityColumn} to this row.
     * If the column already exists then it rewrites the values of the column instead of creating
     * duplicates.
     *
     * @param newColumn the column to add
     */
    public void addColumn(EntityColumn newColumn) {
        boolean alreadyExists = false;
        for (EntityColumn currentColumn : mColumns) {
            // Names are compared case-sensitively; on a match only the value is copied and the
            // existing column object is kept.
            if (currentColumn.getName().equals(newColumn.getName())) {
                alreadyExists = true;
                currentColumn.setValue(newColumn.getValue());
                break;
            }
        }

        if (!alreadyExists) {
            mColumns.add(newColumn);
        }
    }

    /**
     * Overload method to {@link #addColumn(EntityColumn)}
     *
     * @param columnName the column name to add
     * @param value      value of the column
     */
    public void addColumn(String columnName, Object value) {
        addColumn(new EntityColumn(columnName, value));
    }

    /**
     * Method to get the data value of the supplied column name.
     *
     * @param columnName the column name to be retrieved
     * @return the value of the column, or null if the column name does not exist.
     */
    public String getColumnValue(String columnName) {
        if (mColumns != null) {
            for (EntityColumn currentColumn : mColumns) {
                if (currentColumn.getName().equals(columnName)) {
                    return currentColumn.getValue();
                }
            }
        }
        return null;
    }

    /**
     * Method to assign a data value to the supplied column name.
     *
     * @param columnName   the column name to be assigned
     * @param columnsValue the value to assign
     */
    public void setColumnValue(String columnName, String columnsValue) {
        if (mColumns != null) {
            for (EntityColumn currentColumn : mColumns) {
                if (currentColumn.getName().equals(columnName)) {
                    currentColumn.setValue(columnsValue);
                    return;
                }
            }
        } else {
            mColumns = new ArrayList<>();
        }

        //if the column not found by now then add the column
        mColumns.add(new EntityColumn(columnName, columnsValue));
    }

    /**
     * Method to clear all the {@link EntityColumn columns} from this row.
     */
    public void clearColumns() {
        if (mColumns != null) {
            mColumns.clear();
        }
    }

    /**
     * Method to get an {@link EntityColumn} at the supplied index position.
     *
     * @param position index of the column
     * @return the column at that position, or null if there are no columns
     */
    public EntityColumn getColumnAt(int position) {
        if (mColumns != null) {
            // An out-of-range position still throws IndexOutOfBoundsException.
            return mColumns.get(position);
        }
        return null;
    }

    /**
     * Method to get the amount of {@link EntityColumn} that exist.
     *
     * @return the number of columns, 0 if there are none
     */
    public int getColumnsSize() {
        if (mColumns != null) {
            return mColumns.size();
        }
        return 0;
    }

    /**
     * Method to check if the supplied {@link EntityColumn} exists by name.
     *
     * @param name the column name to look for
     * @return true if a column with that name exists
     */
    public boolean containsColumn(String name) {
        if (mColumns != null) {
            for (EntityColumn currentColumn : mColumns) {
                if (currentColumn.getName().equals(name)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Method to delete a column by its object reference.
     *
     * @param column the column to delete
     */
    public void deleteColumn(EntityColumn column) {
        deleteColumn(column.getName());
    }

    /**
     * Method to delete a column by its name.
     *
     * @param columnName the column to delete
     */
    public void deleteColumn(String columnName) {
        // Only the first column with the name is removed; a null column list throws.
        for (int i = 0; i < mColumns.size(); i++) {
            EntityColumn currentColumn = mColumns.get(i);
            if (currentColumn.getName().equals(columnName)) {
                mColumns.remove(i);
                return;
            }
        }
    }

    // Only the first escape found is decoded, but every copy of that same escape is replaced; a
    // second different escape stays encoded.
    private String replaceHexCode(String text) {
        Matcher matcher = patternHexCode.matcher(text);
        if (matcher.find()) {
            String hexChars = matcher.group(1);
            if (hexChars != null && !hexChars.isEmpty()) {
                try {
                    char convertedHexCode = (char) Integer.parseInt(hexChars, 16);
                    String result = Character.toString(convertedHexCode);
                    text = text.replace("_x" + hexChars + "_", result);
                } catch (Exception ignored) {
                }
            }
        }
        return text;
    }

    private String putHexCode(String text, String hexCode) {
        // Each occurrence of hexCode is replaced by "_x00" plus its hex; with "$" this gives
        // "_x0024_", which replaceHexCode turns back into "$".
        return text.replace(hexCode, String.format("_x00%s_", StringToHex.convertStringToHex(hexCode)));
    }

    private boolean isNetDateTime(String text) {
        Matcher matcher = patternNetDatetime.matcher(text);
        return matcher.find();
    }

    /**
     * Converts the supplied {@code datetime} parameter from the format of {@code fromFormat} to
     * the format of {@code toFormat}.
     *
     * @param fromFormat current date time format of the {@code datetime}
     * @param toFormat   target date time format
     * @param datetime   the datetime to convert
     * @return the converted datetime; if parsing fails the original text is returned.
     */
    private String convertDateTime(SimpleDateFormat fromFormat, SimpleDateFormat toFormat, String datetime) {
        try {
            Date dateSet = fromFormat.parse(datetime);
            return toFormat.format(dateSet);
        } catch (ParseException e) {
            e.printStackTrace();
            return datetime;
        }
    }

    @Override
    public void serialize(Serializer serializer, boolean isRootElement) {
        serializer.initData(isRootElement ? mTableName : "", true);

        if (mColumns != null) {
            for (EntityColumn column : mColumns) {
                // Columns with null values are left out entirely, so they come back absent rather
                // than null after a round trip.
                if (column != null && column.getValue() != null) {
                    try {
                        String columnName = putHexCode(column.getName(), "$");
                        String value = column.getValue();
                        // Values in the "dd/MM/yyyy HH:mm:ss" form are rewritten in the .NET form
                        // before sending; other values go out unchanged.
                        if (Regex.validate(AMPLUS_DATETIME_REGEX, value)) {
                            value = DateTime.getNETDateTime(value,
                                    Configuration.isUseDatetimeOffset());
                        }
                        serializer.addProperty(columnName, String.valueOf(value), true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        serializer.endData(isRootElement);
    }

    @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> serializedData) {
        // Deserializing replaces all existing columns rather than merging.
        mColumns = new ArrayList<>();
        if (serializedData != null) {
            for (Serializer.SerializedNode node : serializedData) {
                String columnName = replaceHexCode(node.name);
                // A null node value is stored as an empty string.
                String columnValue = node.value == null ? "":node.value;

                if (isNetDateTime(columnValue)) {
                    // Both patterns need milliseconds, which the server leaves out when zero.
                    columnValue = columnValue.replaceFirst("(T\\d{2}:\\d{2}:\\d{2})(?![.\\d])", "$1.000");
                    // This column is always parsed without an offset pattern, whatever the offset
                    // setting.
                    if (columnName.equals("$HDN_DateTime")) {
                        columnValue = convertDateTime(dateFormatNetMs, dateFormatAmplusMs, columnValue);
                    } else {
                        // With the offset setting on, the pattern expects a zone like "+0100"; if
                        // parsing fails the original text is kept.
                        columnValue = Configuration.isUseDatetimeOffsetGet()
                                ? convertDateTime(dateFormatNetMsTz, dateFormatAmplusMs, columnValue)
                                : convertDateTime(dateFormatNetMs, dateFormatAmplusMs, columnValue);
                    }
                }

                mColumns.add(new EntityColumn(columnName, columnValue));
            }
        }
    }

    @Override
    public EntityRow clone() {
        EntityRow clonedObj = new EntityRow();

        try {
            // super.clone copies fields shallowly, so the column list is rebuilt with cloned
            // columns to avoid sharing them.
            clonedObj = (EntityRow) super.clone();
            ArrayList<EntityColumn> cloneColumns = new ArrayList<>();
            for (EntityColumn column : mColumns) {
                cloneColumns.add(column.clone());
            }
            clonedObj.setColumns(cloneColumns);
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            // If cloning is unsupported the same instance is returned, so callers may mutate the
            // original.
            return this;
        }
        return clonedObj;
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        for (EntityColumn column : mColumns) {
            stringBuilder.append(column.getName());
            stringBuilder.append("(");
            if (column.getValue() == null) {
                stringBuilder.append("null");
            } else {
                // Only the value length is printed, for example "Name(5), ", so values themselves
                // never appear in the output.
                stringBuilder.append(String.valueOf(column.getValue().length()));
            }
            stringBuilder.append("), ");
        }
        return stringBuilder.toString();
    }
}
