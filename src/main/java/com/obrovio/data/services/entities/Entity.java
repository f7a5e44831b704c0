package com.obrovio.data.services.entities;

import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

/**
 * The rows of one table (a .NET DataTable). Serialized in the DataTable.WriteXml shape: the
 * enclosing element (DocumentElement) holds one element per row, named after the table, whose
 * children are the columns.
 */
public class Entity extends Serializable {

    String mName;
    ArrayList<EntityRow> mRows;

    public Entity() {
        mRows = new ArrayList<>();
    }

    public Entity(String name) {
        this.mName = name;
        this.mRows = new ArrayList<>();
    }

    /**
     * Keeps the given list itself, which may be null. addRow creates a list when needed.
     */
    public Entity(String name, ArrayList<EntityRow> rows) {
        this.mName = name;
        this.mRows = rows;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public ArrayList<EntityRow> getRows() {
        return mRows;
    }

    public void setRows(ArrayList<EntityRow> rows) {
        this.mRows = rows;
    }

    /**
     * Throws for a position outside 0..size-1.
     */
    public EntityRow getRowAt(int position) {
        return mRows.get(position);
    }

    public void addRow(EntityRow row) {
        if (mRows == null) {
            mRows = new ArrayList<>();
        }
        mRows.add(row);
    }

    /**
     * Keeps the same list, so holders of getRows see it empty.
     */
    public void clearRows() {
        if (mRows != null) {
            mRows.clear();
        }
    }

    @Override
    public void serialize(Serializer serializer, boolean isRootElement) {
        serializer.initData(isRootElement ? "DocumentElement" : "");
        if (mRows != null) {
            for (EntityRow row : mRows) {
                // Every row element is named after the table; a row of a nameless entity uses its
                // own table name.
                String tableName = mName != null ? mName : row.getTableName();
                serializer.initData(tableName, true);
                row.serialize(serializer, false);
                serializer.endData(true);
            }
        }
        serializer.endData(isRootElement);
    }

    /**
     * Reads the row elements; the entity takes its name from the first row when it has none.
     */
    @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> nodes) {
        // Any earlier rows are dropped. A name already set is kept even if the elements carry
        // another.
        mRows = new ArrayList<>();
        if (nodes != null) {
            for (Serializer.SerializedNode node : nodes) {
                String tableName = clearProperty(node.name);
                if (mName == null) {
                    mName = tableName;
                }
                // Each row keeps its own element name, so rows of different tables stay apart. For
                // Customer, Customer, Order the entity is named Customer and holds three rows.
                EntityRow row = new EntityRow(tableName);
                row.deserialize(node.children);
                mRows.add(row);
            }
        }
    }
}
