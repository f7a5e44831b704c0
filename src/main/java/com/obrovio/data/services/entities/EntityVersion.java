package com.obrovio.data.services.entities;

import com.obrovio.data.services.Identifier;
import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

/**
 * A version of an entity: its definition (fields, default filter, ids) plus, when loaded, its rows
 * ({@link #getXmlDataSerialized()}) with one .NET DataRowState name per row in
 * {@link #getXmlRowState()} ("Added", "Modified", "Deleted", "Unchanged").
 */
public class EntityVersion extends Serializable implements Cloneable {

    Identifier mIdentity;
    Identifier mIdEntityVersion;
    String mName;
    ArrayList<FieldVersion> mColumns;
    FilterGroup mDefaultFilter;
    /**
     * Server date of the last data download
     */
    String mFechaHora;
    DataSerialized mXmlDataSerialized;
    ArrayList<String> mXmlRowState;

    /**
     * Columns and row states start empty, so both are always written unless set to null.
     */
    public EntityVersion() {
        mColumns = new ArrayList<>();
        mXmlRowState = new ArrayList<>();
    }

    public Identifier getIdentity() {
        return mIdentity;
    }

    public Identifier getIdEntityVersion() {
        return mIdEntityVersion;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public ArrayList<FieldVersion> getColumns() {
        return mColumns;
    }

    public void setColumns(ArrayList<FieldVersion> columns) {
        this.mColumns = columns;
    }

    /**
     * @return the field with that exact name, or null
     */
    public FieldVersion getColumnByName(String name) {
        if (mColumns != null) {
            for (FieldVersion column : mColumns) {
                // Exact, case-sensitive match. The first of equal names wins, and a null name
                // finds nothing.
                if (column.getName() != null && column.getName().equals(name)) {
                    return column;
                }
            }
        }
        return null;
    }

    public boolean hasColumn(String name) {
        return getColumnByName(name) != null;
    }

    public FilterGroup getDefaultFilter() {
        return mDefaultFilter;
    }

    public String getFechaHora() {
        return mFechaHora;
    }

    public void setFechaHora(String fechaHora) {
        mFechaHora = fechaHora;
    }

    public DataSerialized getXmlDataSerialized() {
        return mXmlDataSerialized;
    }

    public void setXmlDataSerialized(DataSerialized xmlDataSerialized) {
        this.mXmlDataSerialized = xmlDataSerialized;
    }

    public ArrayList<String> getXmlRowState() {
        return mXmlRowState;
    }

    public void setXmlRowState(ArrayList<String> xmlRowState) {
        this.mXmlRowState = xmlRowState;
    }

    /**
     * @return the rows of the serialized data, or null when no data is loaded
     */
    public ArrayList<EntityRow> getRows() {
        // Returns null, not an empty list, when nothing is loaded. getRowsCount reports 0 for
        // both.
        if (mXmlDataSerialized != null && mXmlDataSerialized.getEntity() != null) {
            return mXmlDataSerialized.getEntity().getRows();
        }
        return null;
    }

    public int getRowsCount() {
        ArrayList<EntityRow> rows = getRows();
        return rows != null ? rows.size() : 0;
    }

    /**
     * Empties the rows of the serialized data, keeping its entity; the row states are left as
     * they are.
     */
    public void clearRows() {
        if (mXmlDataSerialized != null && mXmlDataSerialized.getEntity() != null) {
            mXmlDataSerialized.getEntity().clearRows();
        }
    }

    /**
     * Copies the rows (with their columns) and the row states, so the copy can be filled, emptied
     * or edited without touching this version. Definition objects (fields, default filter) are
     * shared.
     */
    @Override
    public EntityVersion clone() {
        EntityVersion cloned;
        try {
            // Shallow copy first: ids, name, date and default filter are shared with this version.
            cloned = (EntityVersion) super.clone();
        } catch (CloneNotSupportedException e) {
            // The class implements Cloneable, so this branch is treated as unreachable.
            throw new AssertionError(e);
        }
        // A new list of the same FieldVersion objects. Adding or removing columns is independent
        // of this version, but editing a column is not.
        cloned.mColumns = mColumns != null ? new ArrayList<>(mColumns) : null;
        cloned.mXmlDataSerialized = mXmlDataSerialized != null ? mXmlDataSerialized.copy() : null;
        // A null state list becomes empty in the copy.
        cloned.mXmlRowState = mXmlRowState != null ? new ArrayList<>(mXmlRowState) : new ArrayList<String>();
        return cloned;
    }

    @Override
    public void serialize(Serializer serializer, boolean isRootElement) {
        // Elements go out in alphabetical order, Columns to XmlRowState. Keep that order when
        // adding one. Rows and states are written separately, so their counts are not checked
        // against each other.
        serializer.initData(isRootElement ? "EntityVersion" : "");
        if (mColumns != null) {
            writeList(serializer, "Columns", mColumns);
        }
        if (mDefaultFilter != null) {
            serializer.initData(getProperty("DefaultFilter"));
            mDefaultFilter.serialize(serializer, false);
            serializer.endData(true);
        }
        if (mFechaHora != null)
            serializer.addProperty(getProperty("FechaHora"), mFechaHora);
        if (mIdEntityVersion != null)
            serializer.addProperty(getProperty("IdEntityVersion"), mIdEntityVersion.getString());
        if (mIdentity != null)
            serializer.addProperty(getProperty("Identity"), mIdentity.getString());
        if (mName != null)
            serializer.addProperty(getProperty("Name"), mName);
        if (mXmlDataSerialized != null) {
            serializer.initData(getProperty("XmlDataSerialized"));
            mXmlDataSerialized.serialize(serializer, false);
            serializer.endData(true);
        }
        if (mXmlRowState != null) {
            serializer.initData(getProperty("XmlRowState"));
            for (String state : mXmlRowState) {
                // Each state goes out as a "string" item under XmlRowState, for example "Added".
                // The item name is fixed and not passed through getProperty.
                serializer.addProperty("string", state);
            }
            serializer.endData(true);
        }
        serializer.endData(isRootElement);
    }

    @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> nodes) {
        if (nodes != null) {
            for (Serializer.SerializedNode node : nodes) {
                String property = clearProperty(node.name);
                if (property.equals("Columns")) {
                    mColumns = readList(node, FieldVersion::new);
                } else if (property.equals("DefaultFilter")) {
                    mDefaultFilter = new FilterGroup();
                    mDefaultFilter.deserialize(node.children);
                } else if (property.equals("FechaHora")) {
                    mFechaHora = node.value;
                } else if (property.equals("IdEntityVersion")) {
                    mIdEntityVersion = Identifier.parse(node.value);
                } else if (property.equals("Identity")) {
                    mIdentity = Identifier.parse(node.value);
                } else if (property.equals("Name")) {
                    mName = node.value;
                } else if (property.equals("XmlDataSerialized")) {
                    // Rows read here replace any loaded data. The row states come from their own
                    // element.
                    mXmlDataSerialized = new DataSerialized();
                    mXmlDataSerialized.deserialize(node.children);
                } else if (property.equals("XmlRowState")) {
                    // A new list, so a repeated XmlRowState replaces the states instead of adding
                    // to them.
                    mXmlRowState = new ArrayList<>();
                    // Every child counts as a state whatever its name, in document order, so state
                    // i stays matched to row i.
                    for (Serializer.SerializedNode item : node.children) {
                        mXmlRowState.add(item.value);
                    }
                }
            }
        }
    }
}
