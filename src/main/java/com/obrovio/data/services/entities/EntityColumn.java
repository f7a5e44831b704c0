package com.obrovio.data.services.entities;

/**
 * One column (name and text value) of an {@link EntityRow}.
 */
public class EntityColumn implements Cloneable {

    String mName;
    String mValue;

    public EntityColumn() {
    }

    /**
     * @param name  column name
     * @param value any value; it is kept as its text ({@code String.valueOf}), null stays null
     */
    public EntityColumn(String name, Object value) {
        this.mName = name;
        // For example, 3 is kept as "3" and true as "true".
        this.mValue = value != null ? String.valueOf(value) : null;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public String getValue() {
        return mValue;
    }

    public void setValue(String value) {
        this.mValue = value;
    }

    @Override
    public EntityColumn clone() {
        // Both fields are Strings, so a new column with the same values is a full copy.
        return new EntityColumn(mName, mValue);
    }
}
