/*
 * Stores and reads application entities in SQLite tables. Each entity table carries its own text
 * columns plus bookkeeping columns whose names start with $, such as $PK, $action_operation,
 * $ready_to_send, $update_date, $delay, $update_fields and $operation_id. insertEntity writes
 * incoming serialized entities row by row, and the getData readers load rows back into an
 * EntityVersion as a DataSerialized entity plus a parallel list of row states derived from
 * $action_operation. $update_fields holds a comma-terminated list of changed column names: inserts
 * and updates add to it, getDataToSend exports only the listed columns, and clearUpdateFields
 * removes names once sent. Map-based helpers (insert, update, delete, getData, executeSelect) and
 * table maintenance methods work on any table, and the nested Queries class builds every SQL
 * string; batch writes run between beginTransaction and endTransaction and count only when
 * setTransactionSuccessful is reached.
 */
package com.obrovio.sqliteprovider.connectors;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.obrovio.data.services.Identifier;
import com.obrovio.data.services.applications.RelationSchema;
import com.obrovio.data.services.entities.DataSerialized;
import com.obrovio.data.services.entities.Entity;
import com.obrovio.data.services.entities.EntityColumn;
import com.obrovio.data.services.entities.EntityRow;
import com.obrovio.data.services.entities.EntityVersion;
import com.obrovio.data.services.entities.FieldVersion;
import com.obrovio.data.services.entities.Filter;
import com.obrovio.data.services.entities.FilterGroup;
import com.obrovio.sqliteprovider.Globals;
import com.obrovio.sqliteprovider.connectors.entities.ColumnDefinition;
import com.obrovio.sqliteprovider.connectors.entities.SingleQuery;
import com.obrovio.sqliteprovider.connectors.entities.TableInfo;
import com.obrovio.utils.DateTime;
import com.obrovio.utils.Regex;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.UUID;

import org.sqlite.database.SQLException;
import org.sqlite.database.sqlite.SQLiteDatabase;
import org.sqlite.database.sqlite.SQLiteException;

/**
 * All state is the database handle mDb taken from BaseConnector. The entity methods quietly return
 * false, zero, null or nothing when it is null or closed, while the map-based helpers throw
 * SQLiteException instead.
 */
public class EntitiesConnector extends BaseConnector {

    public EntitiesConnector(String name){
        super(name);
    }

    public enum ActionOperation{
        INSERT,
        UPDATE,
        INSERT_UPDATE,
        DELETE,
        DEFAULT
    }

    /**
     * Delegates to BaseConnector; insertEntity passes it a full SELECT built by
     * Queries.isColumnInUpdateFields rather than an entity name.
     */
    @Override
    public boolean check(String entityName) {
        return super.check(entityName);
    }

    /**
     * Has an empty body, so calling it changes nothing.
     */
    public void init(String entityName) {
    }

    public void createEntity(EntityVersion entityVersion) {

        if (checkIfTableExists(entityVersion.getName())) { //entity exists

            Cursor fieldsCursor = mDb.rawQuery(Queries.getTableInfo(entityVersion.getName()), null);

            int count = fieldsCursor.getColumnCount();

            ArrayList<FieldVersion> fieldVersionList = new ArrayList<>();

            if (fieldsCursor.moveToFirst()) {
                do {
                    FieldVersion fieldVersion = new FieldVersion();
                    for (int i = 0; i < count; i++) {
                        String columnName = fieldsCursor.getColumnName(i);
                        String value = fieldsCursor.getString(i);

                        if (columnName.equals("name")) {
                            fieldVersion.setName(value);
                        } else if (columnName.equals("type")) {
                            boolean array;
                            array = columnName.toLowerCase().equals("blob");

                            fieldVersion.setFieldType(value);
                        } else if (columnName.equals("notnull")) {
                            fieldVersion.setRequired(Boolean.parseBoolean(value));
                        } else if (columnName.equals("dflt_value")) {
                            // default values are not read
                        } else if (columnName.equals("pk")) {
                            fieldVersion.setPK(Boolean.parseBoolean(value));
                        }
                    }
                    fieldVersionList.add(fieldVersion);
                } while (fieldsCursor.moveToNext());
            }
            fieldsCursor.close();

            // Wrapping the read columns in an EntityVersion lets the comparison loop below use the
            // same accessors as the requested definition.
            EntityVersion dbEntityVersion = new EntityVersion();
            dbEntityVersion.setName(entityVersion.getName());
            dbEntityVersion.setColumns(fieldVersionList);

            ArrayList<FieldVersion>  fieldVersions;

            // add the columns that are missing in the sqlite table
            for (FieldVersion column : entityVersion.getColumns()) {
                boolean exists = false;
                for (FieldVersion dbColumn : dbEntityVersion.getColumns()) {
                    if (column.getName().equals(dbColumn.getName())) {
                        exists = true;
                        break;
                    }
                }

                if (!exists) {
                    fieldVersions = new ArrayList<>();
                    fieldVersions.add(column);

                    // A one-column EntityVersion is built for each missing column because SQLite's
                    // ALTER TABLE accepts a single ADD COLUMN per statement, while
                    // Queries.alterTable(EntityVersion) emits one clause per column it is given.
                    EntityVersion entityVersion1 = new EntityVersion();
                    entityVersion1.setName(entityVersion.getName());
                    entityVersion1.setColumns(fieldVersions);

                    mDb.execSQL(Queries.alterTable(entityVersion1));
                }
            }
            // An existing table must not reach the CREATE TABLE below, which has no IF NOT EXISTS
            // and would fail because the name is taken.
            return;
        }
        mDb.execSQL(Queries.createEntity(entityVersion));
    }

    /**
     * Writes the rows of entityVersion's serialized entity in one transaction, updating rows whose
     * $PK is already stored and inserting the rest; it returns true only after the whole batch
     * commits. It returns false without writing when the database is closed, there is no
     * serialized data or entity, or the table is missing, and returns false part-way when a write
     * reports -1. The row-state list from getXmlRowState must hold an entry for every row index,
     * since Deleted entries are looked up by position.
     */
    public boolean insertEntity(EntityVersion entityVersion, ActionOperation actionOperation,
                                Boolean readyToSend) {

        if (mDb != null && mDb.isOpen()) {

            if (entityVersion.getXmlDataSerialized() != null) {

                // Only a plain INSERT call records changed columns in $update_fields when an
                // existing row is updated; the other operations update without touching that list.
                boolean isInsert = actionOperation == ActionOperation.INSERT;

                Entity entity = entityVersion.getXmlDataSerialized().getEntity();

                ArrayList<String> rowState = entityVersion.getXmlRowState();

                if (entity != null) {
                    /*
                        just for know which rows are in database and which no
                        validates through a pk field
                    */
                    HashMap<String, Integer> existingRowsIdMap = getExistingRowIds
                            (entityVersion.getName(), entity.getRows());

                    if (checkIfTableExists(entityVersion.getName())) {

                        int size = entity.getRows().size();

                        try {
                            beginTransaction();//begin transaction

                            boolean update;
                            // rowId only carries a running value into savedRowId for new rows and
                            // is advanced after each written row; inserts never use it, since
                            // SQLite assigns their rowid.
                            int rowId = 0;
                            ActionOperation localActionOperation;

                            for (int i = 0; i < size; i++) {
                                int savedRowId;

                                EntityRow row = entity.getRowAt(i);
                                ContentValues recordDataForTable = new ContentValues();
                                update = false; //reset update in false state
                                localActionOperation = actionOperation;

                                // In UPDATE mode the row's own rowid is trusted: no $PK lookup
                                // happens, Deleted states are not acted on, and the row is always
                                // updated by rowid.
                                if (localActionOperation == ActionOperation.UPDATE) {
                                    update = true;
                                    savedRowId = row.getRowId();
                                } else {
                                    String row_pk = row.getColumnValue("$PK");
                                    Integer rowIdTemp = existingRowsIdMap.get(row_pk);

                                    if (rowIdTemp != null) {
                                        update = true;
                                        // A stored row marked Deleted is removed with deleteRow,
                                        // which also deletes its binary files, and nothing else is
                                        // written for it.
                                        if (rowState.get(i).equals("Deleted")) {
                                            deleteRow(entityVersion, row);
                                            continue; //omits the insertion and goes to the following record
                                        }
                                        // A stored row switches to UPDATE so its $action_operation
                                        // becomes U, unless the call used DEFAULT, which leaves
                                        // the stored code as it is.
                                        if (localActionOperation != ActionOperation.DEFAULT) {
                                            localActionOperation = ActionOperation.UPDATE;
                                        }
                                        savedRowId = rowIdTemp;
                                    } else {
                                        // A Deleted row that was never stored needs no work.
                                        if (rowState.get(i).equals("Deleted")) {
                                            continue; //omits the insertion and goes to the following record
                                        }
                                        savedRowId = rowId;
                                    }
                                }

                                // Example: a new row written with INSERT gets I; the same row
                                // written again later with INSERT finds its $PK and gets U.
                                if (localActionOperation == ActionOperation.INSERT) {
                                    recordDataForTable.put("'$action_operation'", "I");
                                } else if (localActionOperation == ActionOperation.UPDATE) {
                                    recordDataForTable.put("'$action_operation'", "U");
                                } else if (localActionOperation == ActionOperation.DELETE) {
                                    recordDataForTable.put("'$action_operation'", "D");
                                }

                                // A null readyToSend leaves $ready_to_send untouched on update and
                                // at the column default on insert. Otherwise the text true or
                                // false is stored, which the send queries compare against 'true'.
                                if (readyToSend != null) {
                                    recordDataForTable.put("'$ready_to_send'", String.valueOf(readyToSend));
                                }

                                // Epoch milliseconds; getDataToSend adds $delay to this value and
                                // compares the sum with the send cut-off date.
                                recordDataForTable.put("'$update_date'", System.currentTimeMillis());

                                // The names carry single quotes because every ContentValues key in
                                // this class is written that way, so the lookup below must compare
                                // against the quoted form built for each column.
                                ArrayList<String> hiddenColumns = new ArrayList<>();
                                hiddenColumns.add("'$HDN_DateTime'");
                                hiddenColumns.add("'$HDN_XCoord'");
                                hiddenColumns.add("'$HDN_YCoord'");
                                hiddenColumns.add("'$PK'");

                                // A row column that is neither hidden nor defined in entityVersion
                                // is not written at all.
                                for (EntityColumn column : row.getColumns()) {
                                    if (column != null) { //an entity column

                                        String columnName = "'" + column.getName() + "'";

                                        if (!hiddenColumns.contains(columnName)) {
                                            for (FieldVersion field : entityVersion.getColumns()) {
                                                if (column.getName().equals(field.getName())) {
                                                    boolean saveColumn = false;

                                                    String value = column.getValue();

                                                    // Null and empty values are both stored as the empty
                                                    // string.
                                                    if (value != null && !value.equals("")) {
                                                        saveColumn = true;
                                                    }

                                                    // An emptied BINARY column holds a file path in the
                                                    // table. When check is false for the query asking
                                                    // whether the row's $update_fields lists this
                                                    // column, the stored file is removed through
                                                    // deleteBlobPath. When check is true, the break
                                                    // leaves the column out of this write, so the stored
                                                    // path stays unchanged.
                                                    if (field.getFieldType().equals("BINARY")) {
                                                        if (value == null || value.length() == 0) {

                                                            if (!check(Queries.isColumnInUpdateFields(entityVersion.getName(), row.getColumnValue("$PK"), column.getName()))) {
                                                                deleteBlobPath(entityVersion.getName(), column.getName(), row.getColumnValue("$PK"));
                                                            } else {
                                                                break;
                                                            }
                                                        }
                                                    }

                                                    value = saveColumn ? value : "";
                                                    try {
                                                        recordDataForTable.put(columnName, value);
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                    break;
                                                }
                                            }
                                        } else { //hidden field
                                            // Hidden columns fall back to 0 for the coordinates
                                            // and to the empty string otherwise, unless the row
                                            // brings a non-empty value.
                                            String value = getHiddenFieldDefaultValue(column.getName());

                                            if (column.getValue() != null && !column.getValue().equals("")) {
                                                value = column.getValue();
                                            }

                                            recordDataForTable.put(columnName, value);
                                        }
                                    }
                                }

                                // setUpdateFields must run before the update, because it compares
                                // the incoming values with the ones still stored to find which
                                // columns changed.
                                if (update) {
                                    String[] args = {String.valueOf(savedRowId)};

                                    if (isInsert) setUpdateFields(entityVersion.getName(), recordDataForTable, "rowid=?", args);
                                    if (mDb.update(entityVersion.getName(), recordDataForTable,
                                            "rowid=?", args) == -1) {
                                        return false;
                                    }
                                } else {
                                    if (localActionOperation == ActionOperation.INSERT) {
                                        // A fresh insert lists every non-$ column of the table as
                                        // changed, so the whole row is sent.
                                        setAllUpdateFields(entityVersion.getName(), recordDataForTable);
                                    }
                                    // Each inserted row gets its own random operation id; updates
                                    // keep the stored one.
                                    UUID operationId = UUID.randomUUID();
                                    recordDataForTable.put("'$operation_id'", operationId.toString());
                                    if (mDb.insert(entityVersion.getName(),
                                            null, recordDataForTable) == -1) {
                                        return false;
                                    }
                                }
                                recordDataForTable.clear();
                                rowId = savedRowId + 1;
                            }
                            // Reached only after every row is written. An early false return or an
                            // exception goes straight to endTransaction without the transaction
                            // being marked successful.
                            setTransactionSuccessful(); // commit transaction
                            return true;
                        } catch (Exception e) {
                            throw e;
                        } finally {
                            endTransaction(); //finish transaction
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Reads one page of rows whose $action_operation matches actionOperation into entityVersion,
     * as a DataSerialized entity and a parallel row-state list. A non-empty whereClause selects
     * rows directly; otherwise relation and pk restrict the rows to the children of one parent.
     * The coordinate and date hidden columns are always returned, and $PK only with withPK.
     * Nothing is set when the database is closed or the table is missing.
     */
    public void getDataEntity(EntityVersion entityVersion, RelationSchema relation,
                              String pk, ActionOperation actionOperation, String whereClause,
                              int page, int rowsNumber, boolean withPK) {

        if (mDb != null && mDb.isOpen()) {
            Entity entity = new Entity();

            entity.setName(entityVersion.getName());

            if (checkIfTableExists(entity.getName())) {
                String query = Queries.getDataEntity(entityVersion.getName(), relation,
                        actionOperation, whereClause, page, rowsNumber);

                // getParentKeyArgs supplies pk only when the query text contains its single ?
                // placeholder, that is, with a relation and no where clause.
                Cursor cursor = mDb.rawQuery(query, Queries.getParentKeyArgs(relation, whereClause, pk));

                ArrayList<EntityRow> entityRows = new ArrayList<>();
                ArrayList<String> xmlRowState = new ArrayList<>();

                entity.setRows(entityRows);

                if (cursor.moveToFirst()) {
                    // Declared outside the row loop with X as the starting code, and replaced by
                    // each row's $action_operation value when the result has that column.
                    String operation = "X";

                    do {
                        EntityRow entityRow = new EntityRow();

                        entityRow.setTableName(entity.getName());
                        // Column 0 is always the rowid, because every query built for this method
                        // selects rowid first; the column loop therefore starts at 1.
                        entityRow.setRowId(cursor.getInt(0));

                        int count = cursor.getColumnCount();

                        String[] columnNames = cursor.getColumnNames();

                        ArrayList<EntityColumn> columns = new ArrayList<>();

                        ArrayList<String> hiddenColumns = new ArrayList<>();
                        hiddenColumns.add("$HDN_DateTime");
                        hiddenColumns.add("$HDN_XCoord");
                        hiddenColumns.add("$HDN_YCoord");
                        if (withPK) hiddenColumns.add("$PK");

                        // A result column is kept when its exact name is a defined entity column
                        // or one of the hidden names above, with NULL values becoming the empty
                        // string. $action_operation is read for the row state but never returned
                        // as a column.
                        for (int i = 1; i < count; i++) {
                            String columnName = columnNames[i];

                            for (FieldVersion column : entityVersion.getColumns()) {
                                if (columnName.equals(column.getName())) {
                                    EntityColumn entityColumn = new EntityColumn();

                                    entityColumn.setName(columnName);
                                    entityColumn.setValue(cursor.getString(i) != null ?
                                            cursor.getString(i) : "");

                                    columns.add(entityColumn);
                                    break;
                                }
                            }

                            for (String hiddenColumn : hiddenColumns) {

                                if (columnName.equals(hiddenColumn)) {
                                    EntityColumn entityColumn = new EntityColumn(); //add hidden columns to df entity

                                    entityColumn.setName(columnName);
                                    entityColumn.setValue(cursor.getString(i) != null ?
                                            cursor.getString(i) : "");

                                    columns.add(entityColumn);
                                    break;
                                }
                            }

                            if (columnName.equals("$action_operation"))
                                operation = cursor.getString(i);
                        }
                        entityRow.setColumns(columns);
                        entityRows.add(entityRow);

                        // Example: codes I, U, D and X give Added, Modified, Deleted and
                        // Unchanged; any other code also gives Unchanged.
                        if (operation.equals("I")) xmlRowState.add("Added");
                        else if (operation.equals("U")) xmlRowState.add("Modified");
                        else if (operation.equals("D")) xmlRowState.add("Deleted");
                        else xmlRowState.add("Unchanged");
                    } while (cursor.moveToNext());

                    // The row states are replaced only when at least one row came back. With an
                    // empty result the entity still gets an empty row list, but the previous state
                    // list on entityVersion stays.
                    entity.setRows(entityRows);
                    entityVersion.setXmlRowState(xmlRowState);
                }
                // Set even when no row matched, so callers always find a serialized entity after a
                // successful table check.
                entityVersion.setXmlDataSerialized(new DataSerialized(entity));
                cursor.close();
            }
        }
    }

    /**
     * Works like getDataEntity, but selects rows that are unchanged or not yet ready to send,
     * accepts an ORDER BY clause, and returns no hidden column except $PK when withPK is set.
     */
    public void getDataToShow(EntityVersion entityVersion, RelationSchema relation,
                              String pkValue, String whereClause, int page, int rowsNumber,
                              boolean withPK, String orderBy) {

        if (mDb != null && mDb.isOpen()) {
            Entity entity = new Entity();

            entity.setName(entityVersion.getName());

            if (checkIfTableExists(entity.getName())) {
                String query = Queries.getDataToShow(entityVersion.getName(), relation,
                        whereClause, page, rowsNumber, orderBy);

                Cursor cursor = mDb.rawQuery(query, Queries.getParentKeyArgs(relation, whereClause, pkValue));

                ArrayList<EntityRow> entityRows = new ArrayList<>();
                ArrayList<String> xmlRowState = new ArrayList<>();

                entity.setRows(entityRows);

                if (cursor.moveToFirst()) {
                    String operation = "X";

                    do {
                        EntityRow entityRow = new EntityRow();

                        entityRow.setTableName(entity.getName());
                        entityRow.setRowId(cursor.getInt(0));

                        int count = cursor.getColumnCount();

                        String[] columnNames = cursor.getColumnNames();

                        ArrayList<EntityColumn> columns = new ArrayList<>();

                        ArrayList<String> hiddenColumns = new ArrayList<>();
                        if (withPK) hiddenColumns.add("$PK");

                        for (int i = 1; i < count; i++) {
                            String columnName = columnNames[i];

                            for (FieldVersion column : entityVersion.getColumns()) {
                                if (columnName.equals(column.getName())) {
                                    EntityColumn entityColumn = new EntityColumn();

                                    entityColumn.setName(columnName);
                                    entityColumn.setValue(cursor.getString(i) != null ?
                                            cursor.getString(i) : "");

                                    columns.add(entityColumn);
                                    break;
                                }
                            }

                            for (String hiddenColumn : hiddenColumns) {

                                if (columnName.equals(hiddenColumn)) {
                                    EntityColumn entityColumn = new EntityColumn(); //add hidden columns to df entity

                                    entityColumn.setName(columnName);
                                    entityColumn.setValue(cursor.getString(i) != null ?
                                            cursor.getString(i) : "");

                                    columns.add(entityColumn);
                                    break;
                                }
                            }

                            if (columnName.equals("$action_operation"))
                                operation = cursor.getString(i);
                        }
                        entityRow.setColumns(columns);
                        entityRows.add(entityRow);

                        if (operation.equals("I")) xmlRowState.add("Added");
                        else if (operation.equals("U")) xmlRowState.add("Modified");
                        else if (operation.equals("D")) xmlRowState.add("Deleted");
                        else xmlRowState.add("Unchanged");
                    } while (cursor.moveToNext());

                    entity.setRows(entityRows);
                    entityVersion.setXmlRowState(xmlRowState);
                }
                entityVersion.setXmlDataSerialized(new DataSerialized(entity));
                cursor.close();
            }
        }
    }

    public void getDataToSend(EntityVersion entityVersion, int page, int rowsNumber, long date) {

        if (mDb != null && mDb.isOpen()) {

            Entity entity = new Entity();

            entity.setName(entityVersion.getName());

            if (checkIfTableExists(entity.getName())) { //the entity must exist en the db for can send it

                String query = Queries.getDataToSend(entityVersion.getName(), date,
                        page, rowsNumber);

                Cursor cursor = mDb.rawQuery(query, null);

                ArrayList<EntityRow> entityRows = new ArrayList<>();
                ArrayList<String> xmlRowState = new ArrayList<>();

                entity.setRows(entityRows);

                ArrayList<String> hiddenFields = getHiddenColumnsGetData();

                if (cursor.moveToFirst()) {
                    String operation = "X";

                    do {
                        int pkIndex = 0;
                        EntityRow entityRow = new EntityRow();

                        entityRow.setTableName(entity.getName());
                        entityRow.setRowId(cursor.getInt(pkIndex)); //id field

                        int count = cursor.getColumnCount();

                        String[] columnNames = cursor.getColumnNames();

                        // $update_fields is comma-terminated, so for example Name,Qty, splits into
                        // Name and Qty, because String.split drops the trailing empty piece.
                        String fieldsUpdateString = cursor.getString(Arrays.asList(columnNames).indexOf("$update_fields"));
                        String[] fieldsUpdateArray = null;

                        if (fieldsUpdateString != null && fieldsUpdateString.length() > 0) fieldsUpdateArray = fieldsUpdateString.split(",");

                        for (int i = 1; i < count; i++) {

                            FieldVersion fieldVersion = entityVersion.getColumnByName(columnNames[i]);

                            if(fieldVersion != null){

                                boolean importColumn = false;
                                // Primary key columns are always exported so the receiver can
                                // identify the row; any other column goes out only when listed.
                                // Example: with Code as key and $update_fields Qty, a row holding
                                // Code, Name and Qty exports Code and Qty.
                                if(fieldVersion.isPK()) {
                                    importColumn = true;
                                }else if(fieldsUpdateArray != null){
                                    importColumn = Arrays.asList(fieldsUpdateArray).contains(columnNames[i]);
                                }

                                if(importColumn) {
                                    EntityColumn entityColumn = new EntityColumn();

                                    entityColumn.setName(columnNames[i]);
                                    entityColumn.setValue(cursor.getString(i) != null ?
                                            cursor.getString(i) : "");

                                    entityRow.addColumn(entityColumn);
                                }

                            }else if (hiddenFields.contains(columnNames[i])){

                                String value = getHiddenFieldDefaultValue(columnNames[i]);

                                EntityColumn entityColumn = new EntityColumn(); //add hidden columns to df entity

                                entityColumn.setName(columnNames[i]);
                                entityColumn.setValue(cursor.getString(i) != null ?
                                        cursor.getString(i) : value);

                                entityRow.addColumn(entityColumn);
                            }else if(columnNames[i].equals("$action_operation")){
                                operation = cursor.getString(i);
                            }
                        }

                        entityRows.add(entityRow);

                        if (operation.equals("I")) xmlRowState.add("Added");
                        else if (operation.equals("U")) xmlRowState.add("Modified");
                        else if (operation.equals("D")) xmlRowState.add("Deleted");
                        else xmlRowState.add("Unchanged");

                    } while (cursor.moveToNext());

                    entity.setRows(entityRows);
                    entityVersion.setXmlRowState(xmlRowState);
                }
                entityVersion.setXmlDataSerialized(new DataSerialized(entity));
                cursor.close();
            }
        }
    }

    /**
     * Reads every row matching the AND-joined filters of group into entityVersion, converting each
     * filter with getRealFilter first. Unlike the paged readers, it sets no row states and returns
     * all columns defined by the entity plus the bookkeeping columns in getHiddenColumns; $PK and
     * $operation_id come back only if the entity defines them. A closed database or a missing
     * table throws SQLException.
     */
    public void getDataEntity(EntityVersion entityVersion, FilterGroup group) throws SQLException{

        if (mDb != null && mDb.isOpen()) {
            Entity entity = new Entity();

            entity.setName(entityVersion.getName());

            if (checkIfTableExists(entity.getName())) {
                // getRealFilter rewrites the Filter objects in place, so after this call group
                // holds SQL fragments instead of plain column names and values.
                getRealFilter(entityVersion, group);

                String query = Queries.getDataWithFilter(entityVersion.getName(), group);

                Cursor cursor = mDb.rawQuery(query, null);

                if (cursor.moveToFirst()) {

                    ArrayList<String> hiddenColumns = getHiddenColumns();

                    do {
                        EntityRow entityRow = new EntityRow(entityVersion.getName());

                        int count = cursor.getColumnCount();
                        for (int i = 0; i < count; i++) {
                            String columnName = cursor.getColumnName(i);
                            boolean importColumn = entityVersion.hasColumn(columnName) || hiddenColumns.contains(columnName);

                            if (importColumn) {
                                String fColumnValue = cursor.getString(i);
                                fColumnValue = fColumnValue == null ? "" : fColumnValue;
                                entityRow.addColumn(new EntityColumn(columnName, fColumnValue));
                            }
                        }
                        entity.addRow(entityRow);
                    } while (cursor.moveToNext());
                }
                cursor.close();
                entityVersion.setXmlDataSerialized(new DataSerialized(entity));
            }
            else{
                throw new SQLException("tableNotFound");
            }
        }
        else{
            throw new SQLException("tableNotFound");
        }
    }

    /**
     * Deletes rows in one statement built by Queries.deleteRows; unlike deleteRow, the binary
     * files the rows refer to are left on disk.
     */
    public void deleteRows(EntityVersion entityVersion, int rowsNumber, boolean existRecords) {

        if (mDb != null && mDb.isOpen()) {
            String query = Queries.deleteRows(entityVersion.getName(), rowsNumber, existRecords);
            mDb.execSQL(query);
        }
    }


    /**
     * Deletes the stored row that has the same $PK as row, then removes each file named by the
     * row's BINARY columns together with its thumbnail. A row without $PK deletes nothing. Unlike
     * deleteBlobPath, files are removed without checking whether another row still refers to the
     * same path.
     */
    public void deleteRow(EntityVersion entityVersion, EntityRow row) {

        if (mDb != null && mDb.isOpen()) {
            if (row != null) {
                ArrayList<String> columns = getBinaryFields(entityVersion);
                String[] fields = new String[columns.size()];
                columns.toArray(fields);
                HashMap<String, String>[] recordsWithBlobInfo = null;
                String pk = row.getColumnValue("$PK");
                if (pk != null) {
                    if (columns.size() > 0) {
                        HashMap<String, String> condition = new HashMap<>();
                        condition.put("$PK", pk);
                        // The file paths must be read before the delete, because afterwards the
                        // row holding them is gone.
                        recordsWithBlobInfo = getData(entityVersion.getName(), fields, condition);

                    }
                    if (mDb.delete(entityVersion.getName(), "[$PK]=?", new String[]{row.getColumnValue("$PK")}) != -1) {
                        if (recordsWithBlobInfo != null && recordsWithBlobInfo.length > 0) {
                            // Only the first record returned supplies the paths.
                            HashMap<String, String> recordWithBlobInfo = recordsWithBlobInfo[0];
                            for (Map.Entry<String, String> entry : recordWithBlobInfo.entrySet()) {
                                if (entry.getValue() != null && entry.getValue().length() > 0) {
                                    File file = new File(entry.getValue());
                                    if (file.exists()) {
                                        file.delete();
                                    }
                                    // The thumbnail sits in a thumbnails folder beside the file
                                    // and is named after it plus .jpg, so a path dir/img1 gives
                                    // dir/thumbnails/img1.jpg.
                                    File parent = file.getParentFile();
                                    File thumbnailsDir = new File(parent, "thumbnails");
                                    String thumbnailFileName = file.getName() + ".jpg";
                                    File thumbnail = new File(thumbnailsDir, thumbnailFileName);
                                    if (thumbnail.exists()) {
                                        thumbnail.delete();
                                    }
                                }
                            }
                        }
                    }

                }
            }
        }
    }

    /**
     * Calls deleteRow for each row of the serialized entity; no transaction is opened around the
     * loop here.
     */
    public void deleteRows(EntityVersion entityVersion) {
        if (mDb != null && mDb.isOpen()) {
            if (entityVersion.getXmlDataSerialized() != null) {
                Entity entity = entityVersion.getXmlDataSerialized().getEntity();
                if(entity.getRows() != null && entity.getRows().size() > 0){
                    for(EntityRow row : entity.getRows()){
                        deleteRow(entityVersion, row);
                    }
                }
            }
        }
    }

    public int getRowsCount(String entityName) {

        int total = 0;
        if (mDb != null && mDb.isOpen() && checkIfTableExists(entityName)) {

            Cursor count = mDb.rawQuery(Queries.getRowsCount(entityName), null);

            if (count.moveToFirst()) {
                total = count.getInt(0);
            }
            count.close();
        }
        return total;
    }

    /**
     * Same count, restricted to rows with $update_date strictly before date; $delay is not added
     * here, unlike in getDataToSend.
     */
    public int getRowsCount(String entityName, long date) {

        int total = 0;
        if (mDb != null && mDb.isOpen() && checkIfTableExists(entityName)) {

            Cursor count = mDb.rawQuery(Queries.getRowsCount(entityName, date), null);

            if (count.moveToFirst()) {
                total = count.getInt(0);
            }
            count.close();
        }
        return total;
    }

    /**
     * Sums the pending-send counts of all listed tables in one statement; a null or empty array
     * returns 0 without querying.
     */
    public int getRowsCount(String[] entityNames) {
        if (mDb != null && mDb.isOpen() && entityNames != null && entityNames.length > 0) {
            String query = Queries.getRowsCount(entityNames);
            int count = 0;
            try {
                Cursor cursor = mDb.rawQuery(query, null);
                if (cursor.moveToFirst()) {
                    count = cursor.getInt(0);
                }
                cursor.close();
            }catch (Exception e){
                throw e;
            }
            return count;
        }
        return 0;
    }

    /**
     * Drops every entity table, meaning every table whose CREATE statement mentions $HDN_DateTime,
     * except the names in excludeTables; a null array excludes nothing.
     */
    public void dropEntities(String[] excludeTables){
        if (mDb != null && mDb.isOpen()) {
            String query = Queries.getEntityNames(excludeTables);
            Cursor cursor = mDb.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                do {
                    String tableName = cursor.getString(0);
                    mDb.execSQL(Queries.dropEntity(tableName));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
    }

    /**
     * Returns null rather than an empty array when no entity table exists or the database is
     * closed.
     */
    public String[] getEntityNames(){
        if (mDb != null && mDb.isOpen()) {
            String query = Queries.getEntityNames(null);
            Cursor cursor = mDb.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                ArrayList<String> tables = new ArrayList<>();
                do {
                    String tableName = cursor.getString(0);
                    tables.add(tableName);
                } while (cursor.moveToNext());

                String[] actualTables = new String[tables.size()];
                tables.toArray(actualTables);
                cursor.close();
                return actualTables;
            }
            cursor.close();
        }
        return null;
    }

    /**
     * Drops every table that is neither an entity table nor on the native list in
     * Queries.getCustomTableNames.
     */
    public void dropCustomTables(){
        if (mDb != null && mDb.isOpen()) {
            String query = Queries.getCustomTableNames();
            Cursor cursor = mDb.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                do {
                    String tableName = cursor.getString(0);
                    dropTable(tableName);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
    }

    /**
     * Gets the names of the custom tables, excluding entities and native tables
     * @return An array of string with the names
     */
    public String[] getCustomTableNames(){
        // Returns null rather than an empty array when nothing matches or the database is closed.
        if (mDb != null && mDb.isOpen()) {
            String query = Queries.getCustomTableNames();
            Cursor cursor = mDb.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                ArrayList<String> tables = new ArrayList<>();
                do {
                    String tableName = cursor.getString(0);
                    tables.add(tableName);
                } while (cursor.moveToNext());

                String[] actualTables = new String[tables.size()];
                tables.toArray(actualTables);
                cursor.close();
                return actualTables;
            }
            cursor.close();
        }
        return null;
    }

    /**
     * Plain inserts: with CONFLICT_NONE no temporary index is built and no stored row is looked
     * up.
     */
    public void insert(String tableName, HashMap<String, String>[] records, boolean setFields) {
        insert(tableName, records, setFields, SQLiteDatabase.CONFLICT_NONE, null);
    }

    public void insert(String tableName, HashMap<String, String>[] records, boolean setFields, int conflictAlgorithm, String[] conflictColumns) {

        if(!isOpen()) throw new SQLiteException("La conexi\u00f3n de la base de datos no est\u00e1 abierta");
        if(records == null) throw new NullPointerException("Null rows");

        // Started before the try, so a failure here never reaches endTransaction.
        beginTransaction();

        boolean isUnique;
        Map<String, String>[] existingRows = null;

        // Validación de algoritmo de conflicto
        if (conflictAlgorithm >= SQLiteDatabase.CONFLICT_ROLLBACK && conflictAlgorithm <= SQLiteDatabase.CONFLICT_REPLACE) {
            // Without conflict columns the chosen algorithm still applies, but only to constraints
            // the table already has.
            isUnique = (conflictColumns != null && conflictColumns.length > 0);
        } else {
            conflictAlgorithm = SQLiteDatabase.CONFLICT_NONE;
            isUnique = false;
        }

        try {
            if (isUnique) {
                // Crear un índice temporal para conflictos de inserción
                mDb.execSQL("DROP INDEX IF EXISTS temp_unique_index");

                String columnsForIndex = TextUtils.join(",", conflictColumns);
                String indexQuery = String.format(
                        "CREATE UNIQUE INDEX IF NOT EXISTS temp_unique_index ON %s(%s)",
                        tableName, columnsForIndex
                );

                // Creating a unique index fails when stored rows already repeat those values, and
                // then conflict handling is turned off for the whole call.
                try {
                    mDb.execSQL(indexQuery);
                } catch (SQLException e) {
                    // Si falla, desactivar manejo de conflictos
                    conflictAlgorithm = SQLiteDatabase.CONFLICT_NONE;
                    isUnique = false;
                }

                // REPLACE removes the conflicting row before inserting, so that row's bookkeeping
                // values are read here first to be copied onto the replacement.
                if (conflictAlgorithm == SQLiteDatabase.CONFLICT_REPLACE) {
                    existingRows = getExistingRowsByPk(tableName, records, conflictColumns);
                }
            }

            // Computed once per call, so every inserted record gets the same comma-terminated list
            // of non-$ columns.
            String fieldsUpdate = setFields ? getAllUpdateFields(tableName) : "";
            for (HashMap<String, String> record : records) {
                // A null or empty record yields null and is skipped.
                ContentValues contentValues = convertMapToContentValues(record);

                if (contentValues != null) {
                    if (setFields) {
                        // Buscar si ya existe por clave primaria
                        Map<String, String> existingRecord = null;
                        if (existingRows != null && existingRows.length > 0) {
                            existingRecord = getRowReplaced(record, conflictColumns, existingRows);
                        }

                        // Example: a record whose key matches a stored row keeps that row's $PK,
                        // $action_operation, $operation_id, $delay and $HDN_DateTime, so a row
                        // already coded U stays U after the replace.
                        if (existingRecord != null) {
                            // Mantener campos internos si ya existía
                            for (String field : getReplaceFields()) {
                                contentValues.put("'" + field + "'", existingRecord.get(field));
                            }
                        } else {
                            contentValues.put("'$action_operation'", "I");
                            contentValues.put("'$operation_id'", UUID.randomUUID().toString());
                        }

                        contentValues.put("'$update_date'", String.valueOf(System.currentTimeMillis()));
                        contentValues.put("'$update_fields'", fieldsUpdate);
                    }

                    // With IGNORE a conflicting record is skipped; with REPLACE the stored row is
                    // removed and this one inserted.
                    mDb.insertWithOnConflict(tableName, null, contentValues, conflictAlgorithm);
                }
            }

            // Dropped again so the unique index does not outlive this call and constrain later
            // writes.
            if (isUnique) {
                // Eliminar índice temporal
                mDb.execSQL("DROP INDEX IF EXISTS temp_unique_index");
            }

            setTransactionSuccessful();

        } catch (SQLException e) {
            throw e;
        } finally {
            endTransaction();
        }
    }

    /**
     * Fetches the stored rows whose key columns match any record, selecting the getReplaceFields
     * columns plus the keys. One key gives k IN ('a','b'); several keys give (k1,k2) IN (SELECT
     * 'a','1' UNION ALL SELECT 'b','2'), with one SELECT per record.
     */
    private Map<String, String>[] getExistingRowsByPk(String tableName, HashMap<String, String>[] records, String[] primaryKeys) {

        // getReplaceFields builds a new array on each call, so bracketing these names in place
        // leaves the plain names used elsewhere untouched.
        String[] fields = getReplaceFields();

        for (int i = 0; i < fields.length; i++) {
            fields[i] = "[" + fields[i] + "]";
        }

        String selectedFields = String.join(",", fields) + "," + String.join(",", primaryKeys);

        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("SELECT ").append(selectedFields)
                .append(" FROM ").append(tableName)
                .append(" WHERE ");

        // Caso simple: una sola clave primaria
        if (primaryKeys.length == 1) {
            String pk = primaryKeys[0];
            String values = getSimpleInPkValues(records, pk); // 'Lista','de','valores'
            sqlBuilder.append(pk).append(" IN (").append(values).append(")");
        } else {
            // Compuesta: emular UNION ALL SELECT 'a','b'
            String[] rows = getMultipleInPkValues(records, primaryKeys);
            sqlBuilder.append("(").append(String.join(",", primaryKeys)).append(") IN (");

            for (int i = 0; i < rows.length; i++) {
                if (i > 0) sqlBuilder.append(" UNION ALL ");
                sqlBuilder.append("SELECT ").append(rows[i]);
            }
            sqlBuilder.append(")");
        }

        return executeSelect(sqlBuilder.toString());
    }

    /**
     * Builds a comma-separated list of quoted key values, skipping records whose key is null or
     * empty and doubling single quotes, so a'b becomes 'a''b'.
     */
    private String getSimpleInPkValues(HashMap<String, String>[] records, String pk) {
        ArrayList<String> quoted = new ArrayList<>();
        for (HashMap<String, String> record : records) {
            String value = record.get(pk);
            if (value != null && !value.isEmpty()) {
                quoted.add("'" + value.replace("'", "''") + "'");
            }
        }
        return String.join(",", quoted);
    }

    /**
     * Builds one comma-separated value list per record, in key order; a null or empty key value is
     * left out of that record's list.
     */
    private String[] getMultipleInPkValues(HashMap<String, String>[] records, String[] primaryKeys) {
        ArrayList<String> rows = new ArrayList<>();

        for (Map<String, String> record : records) {
            ArrayList<String> rowValues = new ArrayList<>();
            for (String pk : primaryKeys) {
                String value = record.get(pk);
                if (value != null && !value.isEmpty()) {
                    rowValues.add("'" + value.replace("'", "''") + "'");
                }
            }
            rows.add(String.join(",", rowValues));
        }

        return rows.toArray(new String[0]);
    }

    /**
     * Returns the first stored row whose every key column equals the record's value, or null; a
     * record with a null key value never matches.
     */
    private Map<String, String> getRowReplaced(Map<String, String> currentMap, String[] primaryKeys, Map<String, String>[] maps) {

        for (Map<String, String> map : maps) {

            boolean match = true;

            for (String field : primaryKeys) {

                String a = currentMap.get(field);
                String b = map.get(field);

                if (a == null || !a.equals(b)) {
                    match = false;
                    break;
                }
            }

            if (match) return map;
        }

        return null;
    }

    /**
     * The bookkeeping columns that a REPLACE carries over from the stored row and that
     * getExistingRowsByPk selects.
     */
    private String[] getReplaceFields() {
        return new String[]{"$HDN_DateTime", "$PK", "$action_operation", "$operation_id", "$delay"};
    }

    /*Methods for update*/

    private int update(String tableName, HashMap<String, String> data, String whereClause, String[] whereArgs, boolean force, boolean setFields) {
        // Runs the update and returns the number of rows it changed, or 0 when data is null or
        // empty. With setFields it first stamps $update_date and adds the changed columns to
        // $update_fields, doing this before the update so the stored values can be compared; force
        // lists every given column instead. It then moves matching rows that are unchanged (X) and
        // ready to send to code U.
        if(!isOpen()) throw new SQLiteException("La conexi\u00f3n de la base de datos no est\u00e1 abierta");
        int retorno;

        ContentValues contentValues = convertMapToContentValues(data);
        if (contentValues != null) {
            if(setFields) {
                contentValues.put("'$update_date'", String.valueOf(System.currentTimeMillis()));
                setUpdateFields(tableName, contentValues, whereClause, whereArgs, force);
            }
            retorno = mDb.update(tableName, contentValues, whereClause, whereArgs);
            if(setFields) {
                whereClause = (TextUtils.isEmpty(whereClause) ? "" : whereClause + " AND ") + "[$action_operation]=? AND [$ready_to_send]=?";
                contentValues = new ContentValues();
                contentValues.put("'$action_operation'", "U");
                String[] newArgs;
                // Arrays.copyOf pads the copy with two null slots, which then receive X and true.
                if(whereArgs != null && whereArgs.length > 0){
                    newArgs = Arrays.copyOf(whereArgs,whereArgs.length+2);
                    newArgs[newArgs.length-2] = "X";
                    newArgs[newArgs.length-1] = "true";
                }else{
                    newArgs = new String[]{"X", "true"};
                }
                mDb.update(tableName, contentValues, whereClause, newArgs);
            }
        } else {
            retorno = 0;
        }
        return retorno;
    }

    /**
     * Builds the where clause and its arguments from the same map, so their orders agree. force is
     * false, so only columns whose value differs are recorded.
     */
    public int update(String tableName, HashMap<String, String> values,
                      HashMap<String, String> conditions, boolean setFields) {
        String whereClause = getUpdateWhereClause(conditions);
        String[] whereArgs = getUpdateWhereArgs(conditions);
        return update(tableName, values, whereClause, whereArgs, false, setFields);
    }

    /**
     * The where clause is used as raw SQL with no bound arguments.
     */
    public int update(String tableName, HashMap<String, String> values, String whereClause, boolean force,
                      boolean setFields) {
        return update(tableName, values, whereClause, null, force, setFields);
    }

    /**
     * Runs all updates in one transaction and returns their changed-row counts in input order.
     * Each condition is raw SQL, isEntity turns bookkeeping on, and forceUpdate lists every given
     * column. An exception stops the loop and leaves the transaction unmarked.
     */
    public int[] multiUpdate(MultiUpdate[] updates){
        int index = 0;
        int[] result = new int[updates.length];
        beginTransaction();
        try {
            for (MultiUpdate update : updates){
                result[index] = update(update.getTableName(), update.getColumns(), update.getCondition(), null, update.isForceUpdate(), update.isEntity());
                index++;
            }
            setTransactionSuccessful();
        } finally {
            endTransaction();
        }
        return result;
    }

    /**
     * Applies values[i] with conditions[i] for each i in one transaction and returns the total
     * number of rows changed; bookkeeping columns are not touched. conditions needs at least as
     * many entries as values. An empty value map is skipped but still consumes its condition, so
     * the pairs stay aligned.
     */
    public int massiveUpdate(String tableName, ArrayList<HashMap<String, String>> values,
                             ArrayList<HashMap<String, String>> conditions){
        if(!isOpen()) throw new SQLiteException("La conexi\u00f3n de la base de datos no est\u00e1 abierta");
        int affected = 0;
        try {
            mDb.beginTransaction();
            int i = 0;
            for(HashMap<String, String> map : values){
                ContentValues contentValues = convertMapToContentValues(map);
                if (contentValues != null) {
                    String whereClause = getUpdateWhereClause(conditions.get(i));
                    String[] whereArgs = getUpdateWhereArgs(conditions.get(i));
                    affected += mDb.update(tableName, contentValues, whereClause, whereArgs);
                }
                i++;
            }
            mDb.setTransactionSuccessful();
        } catch (org.sqlite.database.SQLException e) {
            throw e;
        } finally {
            mDb.endTransaction();
        }
        return affected;
    }
    /*End methods for update*/
    /*Method for delete*/

    private int delete(String tableName, String whereClause, String[] whereArgs){
        // A null whereClause deletes every row of the table.
        if(!isOpen()) throw new SQLiteException("La conexi\u00f3n de la base de datos no est\u00e1 abierta");
        int result = mDb.delete(tableName, whereClause, whereArgs);
        return result;
    }

    /**
     * Runs arbitrary SQL that returns no result, after the open check.
     */
    public void execSQL(String sql){
        if(!isOpen()) throw new SQLiteException("La conexi\u00f3n de la base de datos no est\u00e1 abierta");
        mDb.execSQL(sql);
    }

    /**
     * A null or empty conditions map gives a null where clause, which deletes every row.
     */
    public int delete(String tableName, HashMap<String, String> conditions) {
        String whereClause = getUpdateWhereClause(conditions);
        String[] whereArgs = getUpdateWhereArgs(conditions);
        return delete(tableName, whereClause, whereArgs);
    }

    /**
     * The condition is raw SQL without arguments; null deletes all rows.
     */
    public int delete(String tableName, String whereClause){
        return delete(tableName, whereClause, null);
    }
    /*End method for delete*/

    public HashMap<String, String>[] getData(String tableName, String[] columns,
                                             HashMap<String, String> conditions){
        // Selects the given columns (all columns for a null or empty array) from rows whose
        // columns equal the condition values, and returns one map per row keyed by column name.
        // Columns in getHiddenColumns are removed, while $PK and $operation_id remain. A missing
        // table throws, and no match returns an empty array.
        if(!isOpen()) throw new SQLiteException("La conexi\u00f3n de la base de datos no est\u00e1 abierta");
        if (!checkIfTableExists(tableName))
            throw new SQLiteException(String.format("%s no existe en la base de datos", tableName));
        String query = Queries.getDataTable(tableName, columns, conditions);
        Cursor cursor = mDb.rawQuery(query, null);
        ArrayList<HashMap<String, String>> list = new ArrayList<>();
        if (cursor.moveToFirst()){
            do {
                HashMap<String, String> data = new HashMap<>();
                int total = cursor.getColumnCount();
                for (int i = 0; i < total; i++){
                    if (!isHiddenColumn(cursor.getColumnName(i))){
                        String value = cursor.getString(i);
                        data.put(cursor.getColumnName(i), value);
                    }
                }
                list.add(data);
            } while (cursor.moveToNext());
        }
        cursor.close();
        // An array of a generic type cannot be created directly, so a raw HashMap array is filled
        // from the list.
        HashMap<String, String>[] result = new HashMap[list.size()];
        list.toArray(result);
        return result;
    }

    /**
     * Like getData, but the statement comes from SingleQuery, which can add operators, logic
     * joins, grouping, ordering and limits.
     */
    public HashMap<String, String>[] getDataEx(SingleQuery query){
        if(!isOpen()) throw new SQLiteException("La conexi\u00f3n de la base de datos no est\u00e1 abierta");
        if (!checkIfTableExists(query.getTableName()))
            throw new SQLiteException(String.format("%s no existe en la base de datos", query.getTableName()));
        String q = Queries.getDataTableEx(query);
        Cursor cursor = mDb.rawQuery(q, null);
        ArrayList<HashMap<String, String>> list = new ArrayList<>();
        if (cursor.moveToFirst()){
            do {
                HashMap<String, String> data = new HashMap<>();
                int total = cursor.getColumnCount();
                for (int i = 0; i < total; i++){
                    if (!isHiddenColumn(cursor.getColumnName(i))){
                        String value = cursor.getString(i);
                        data.put(cursor.getColumnName(i), value);
                    }
                }
                list.add(data);
            } while (cursor.moveToNext());
        }
        cursor.close();
        HashMap<String, String>[] result = new HashMap[list.size()];
        list.toArray(result);
        return result;
    }

    /**
     * Runs any SELECT and returns every column as a string, hidden ones included. Column names are
     * read once from the first row, since they are the same for all rows.
     */
    public HashMap<String, String>[] executeSelect(String sql){
        if(!isOpen()) throw new SQLiteException("La conexi\u00f3n de la base de datos no est\u00e1 abierta");
        Cursor cursor = mDb.rawQuery(sql, null);
        ArrayList<HashMap<String, String>> list = new ArrayList<>();
        if (cursor.moveToFirst()){
            int total = cursor.getColumnCount();
            String[] columns = new String[total];
            for (int i = 0; i < total; i++) {
                columns[i] = cursor.getColumnName(i);
            }
            do {
                HashMap<String, String> data = new HashMap<>(total);
                for (int i = 0; i < total; i++) {
                    data.put(columns[i], cursor.getString(i));
                }
                list.add(data);
            } while (cursor.moveToNext());
        }
        cursor.close();
        HashMap<String, String>[] result = new HashMap[list.size()];
        list.toArray(result);
        return result;
    }

    /* Methods necessary fos the maintenance in the entities table*/

    public void createTable(String tableName, ColumnDefinition[] columns){
        // Creates the table only when it does not exist, so an existing table with different
        // columns is left as it is.
        if (!isOpen()) throw new SQLiteException("La conexi\u00f3n de la base de datos no est\u00e1 abierta");
        if (columns == null || columns.length <= 0) throw new SQLiteException("Las columnas no pueden estar vac\u00edas");
        String sql = Queries.createTable(tableName, columns);
        mDb.execSQL(sql);
    }

    /**
     * Succeeds even when the table is absent, because the statement uses IF EXISTS.
     */
    public void dropTable(String tableName){
        if (!isOpen()) throw new SQLiteException("La conexi\u00f3n de la base de datos no est\u00e1 abierta");
        String sql = Queries.dropTable(tableName);
        mDb.execSQL(sql);
    }

    /**
     * Adds only the columns not yet present, one statement each; a null table info adds nothing.
     */
    public void alterTable(String tableName, ColumnDefinition[] columns){
        if (!isOpen()) throw new SQLiteException("La conexi\u00f3n de la base de datos no est\u00e1 abierta");
        if (!checkIfTableExists(tableName)) throw new SQLiteException("No existe la tabla: " + tableName);
        if (columns == null || columns.length <= 0) throw new SQLiteException("Las columnas no pueden estar vac\u00edas");
        TableInfo tableInfo = getTableInfo(tableName);
        for (ColumnDefinition column : columns) {
            if (tableInfo == null || tableInfo.containsColumnName(column.getName())) continue;
            String sql = Queries.alterTable(tableName, column);
            mDb.execSQL(sql);
        }
    }

    /**
     * Renames the table in place.
     */
    public void alterTable(String oldTableName, String newTableName){
        if (!isOpen()) throw new SQLiteException("La conexi\u00f3n de la base de datos no est\u00e1 abierta");
        String sql = Queries.alterTable(oldTableName, newTableName);
        mDb.execSQL(sql);
    }

    /**
     * Creates the new table with the old one's columns but no rows; CREATE TABLE AS SELECT carries
     * over no constraints or keys.
     */
    public void copyTable(String oldTableName, String newTableName){
        if (!isOpen()) throw new SQLiteException("La conexi\u00f3n de la base de datos no est\u00e1 abierta");
        String sql = Queries.copyTable(oldTableName, newTableName);
        mDb.execSQL(sql);
    }

    /**
     * Marks the matching rows ready to send and stores readyToSend in $delete, through update with
     * bookkeeping on. Only $ columns are written, so no name is added to $update_fields, but
     * matching rows still coded X become U and so reach getDataToSend. Returns the number of rows
     * changed.
     */
    public long setRowsToSend(String tableName, HashMap<String, String> conditions, boolean readyToSend){
        if (!isOpen()) throw new SQLiteException("La conexi\u00f3n de la base de datos no est\u00e1 abierta");
        if (!checkIfTableExists(tableName)) throw new SQLiteException(String.format("La entidad %s no existe en la base de datos", tableName));
        HashMap<String, String> values = new HashMap<>();
        values.put("$ready_to_send", "true");
        values.put("$delete", readyToSend ? "true" : "false");
        return update(tableName, values, conditions, true);
    }

    /*End methods for entities maintenance*/

    public String getEntityFieldValuesConcatenated(String entityName, String fieldName){
        // Returns the distinct non-empty values of one field among rows coded X or U, joined with
        // commas in first-seen order; a closed database gives the empty string.
        if (mDb != null && mDb.isOpen()) {
            ArrayList<String> values = new ArrayList<>();
            String query = Queries.getEntityFieldValues(entityName, fieldName);
            Cursor cursor = mDb.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                do {
                    if(!values.contains(cursor.getString(0))){
                        values.add(cursor.getString(0));
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
            return TextUtils.join(",", values.toArray());
        }
        return "";
    }

    /**
     * Same as above, limited to rows whose $update_date is greater than afterDate.
     */
    public String getEntityFieldValuesConcatenatedFromDate(String entityName, String fieldName, long afterDate){
        if (mDb != null && mDb.isOpen()) {
            ArrayList<String> values = new ArrayList<>();
            String query = Queries.getEntityFieldValuesFromDate(entityName, fieldName, afterDate);
            Cursor cursor = mDb.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                do {
                    if(!values.contains(cursor.getString(0))){
                        values.add(cursor.getString(0));
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
            return TextUtils.join(",", values.toArray());
        }
        return "";
    }

    /**
     * Returns the distinct $PK values of relationEntity rows whose relationField matches an
     * entityField value among entityName rows coded X or U and updated after afterDate.
     */
    public String getPKValuesConcatenatedFromDate(String entityName, String entityField, String relationEntity, String relationField, long afterDate){
        if (mDb != null && mDb.isOpen()) {
            ArrayList<String> values = new ArrayList<>();
            String query = Queries.getPKValuesFromDate(entityName, entityField, relationEntity, relationField, afterDate);
            Cursor cursor = mDb.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                do {
                    if(!values.contains(cursor.getString(0))){
                        values.add(cursor.getString(0));
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
            return TextUtils.join(",", values.toArray());
        }
        return "";
    }

    /**
     * Tries one group_concat of every $PK first. When reading it throws IllegalStateException, it
     * retries in chunks of 2000000 characters, halving after each failure while the size stays
     * above 100000: 2000000, 1000000, 500000, 250000 and 125000 are tried, then 62500 ends the
     * loop and the empty string is returned.
     */
    public String getPKValuesConcatenated(String tableName){
        int limit = 2000000;
        try {
            return getPKValuesConcatenated(tableName, 0);
        } catch (IllegalStateException e) {
            while (limit > 100000){
                try {
                    return getPKValuesConcatenated(tableName, limit);
                } catch (IllegalStateException e1) {
                    limit = limit / 2;
                }
            }
        }
        return "";
    }

    /**
     * A zero limit reads everything in one query. Otherwise it reads pieces of at most limit
     * characters, advancing start by limit until an empty piece comes back, and appends them in
     * order.
     */
    private String getPKValuesConcatenated(String tableName, int limit){
        if(limit == 0){
            return getPKValuesConcatenated(tableName, 0, 0);
        }

        int i = 0;
        boolean next = true;
        StringBuilder builder = new StringBuilder();
        while (next) {
            String pkValue = getPKValuesConcatenated(tableName, i, limit);
            if(pkValue.isEmpty()){
                next = false;
            }else{
                builder.append(pkValue);
                i += limit;
            }
        }
        return builder.toString();
    }

    /**
     * Single quotes in the result are doubled so the list can be placed inside quoted SQL.
     */
    private String getPKValuesConcatenated(String tableName, int start, int limit){
        if (mDb != null && mDb.isOpen()) {
            String query = start == 0 && limit == 0 ? Queries.getPKValuesConcatenated(tableName) : Queries.getPKValuesConcatenatedSplitted(tableName, start, limit);
            Cursor cursor = mDb.rawQuery(query, null);
            String pk = "";
            if (cursor.moveToFirst()) {
                pk = cursor.getString(0);
                if (pk != null && pk.contains("'")) pk = pk.replace("'", "''");
            }
            cursor.close();
            return pk;
        }
        return "";
    }

    /**
     * Returns fieldChild and $PK of each child row whose fieldChild is absent among the non-null
     * fieldParent values of the parent table, or null when the database is closed.
     */
    public HashMap<String, String>[] getChildRowsWithoutParent(String tableChild, String fieldChild, String tableParent, String fieldParent){
        if (mDb != null && mDb.isOpen()) {
            String query = Queries.getChildRowsWithoutParent(tableChild, fieldChild, tableParent, fieldParent);
            return executeSelect(query);
        }
        return null;
    }

    /**
     * Clears all rows in one transaction; each row names its own table through getTableName.
     */
    public void clearUpdateFields(EntityRow[] rows){
        try {
            beginTransaction();
            for (EntityRow row : rows){
                clearUpdateFields(row.getTableName(), row);
            }
            setTransactionSuccessful();
        } catch (Exception e) {
            throw e;
        } finally {
            endTransaction();
        }
    }

    /**
     * Removes from a row's $update_fields every name the given row carries, that is, the columns
     * just sent. Example: a stored list Name,Qty,Code, and a row containing Qty and Code leave
     * Name,. An empty or missing list is left as it is.
     */
    public void clearUpdateFields(String tableName, EntityRow rows){
        if(mDb != null && mDb.isOpen()){
            String query = String.format("SELECT [$update_fields] FROM %s WHERE rowid=?", tableName);
            Cursor cursor = mDb.rawQuery(query, new String[]{String.valueOf(rows.getRowId())});
            String fields = "";
            if(cursor.moveToFirst()){
                fields = cursor.getString(0);
            }
            cursor.close();
            if(!TextUtils.isEmpty(fields)) {
                String[] arr = fields.split(",");
                StringBuilder newFields = new StringBuilder();
                for (String f : arr) {
                    if (!rows.containsColumn(f)) {
                        newFields.append(f + ",");
                    }
                }
                ContentValues contentValues = new ContentValues();
                contentValues.put("'$update_fields'", newFields.toString());
                mDb.update(tableName, contentValues, "rowid=?", new String[]{String.valueOf(rows.getRowId())});
            }
        }
    }

    // Maps the $PK value of the rows already stored to their rowid
    private HashMap<String, Integer> getExistingRowIds(String tableName, ArrayList<EntityRow> rows) {

        HashMap<String, Integer> result = new HashMap<>();

        if (rows != null && rows.size() > 0) {
            String inPkValues = getInPkValues(rows);
            if(!TextUtils.isEmpty(inPkValues)) {
                // rowid is selected with each $PK so updates can address the exact stored row; if
                // a $PK is stored twice, the rowid read last wins.
                String query = "SELECT [$PK],rowid from " + tableName + " WHERE [$PK] in (" + inPkValues + ")";
                Cursor cursor = mDb.rawQuery(query, null);
                if (cursor.moveToFirst()) {
                    do {
                        result.put(cursor.getString(0), cursor.getInt(1));
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Get 'pk' values from rows as in clause values
     * @param rows
     * @return string with format 'value1','value2', etc
     */
    private String getInPkValues(ArrayList<EntityRow> rows) {

        // Rows without a $PK value are skipped; the counter places a comma before every value
        // after the first.
        StringBuilder queryBuilder = new StringBuilder();

        if (rows != null && rows.size() > 0) {
            int total = rows.size();
            int count = 0;
            for(int index = 0; index < total; index++){
                String value = rows.get(index).getColumnValue("$PK");
                if(!TextUtils.isEmpty(value)) {
                    if (count > 0) {
                        queryBuilder.append(",");
                    }
                    count++;
                    value = "'" + value.replace("'", "''") + "'";
                    queryBuilder.append(value);
                }
            }
        }
        return queryBuilder.toString();
    }

    /**
     * True when a row with the same $PK exists; without $PK the query ends in WHERE 0 and finds
     * nothing.
     */
    private boolean checkIfRowExists(String tableName, EntityRow row, ArrayList<FieldVersion> fields) {
        boolean exists = false;

        String query = Queries.checkRowExists(tableName, row);

        Cursor cursor = mDb.rawQuery(query, null);

        if (cursor.moveToFirst()) exists = true;

        cursor.close();

        return exists;
    }

    /**
     * Returns the rowid of the row with the same $PK, or 0 when none is found.
     */
    private int getRowId(String tableName, EntityRow row, ArrayList<FieldVersion> fields) {
        int id = 0; //0 is the default id (if the row does't exists)

        String query = Queries.getRowId(tableName, row);

        Cursor cursor = mDb.rawQuery(query, null);

        if (cursor.moveToFirst()) id = cursor.getInt(0);

        cursor.close();

        return id;
    }

    /**
     * Gets the hidden columns
     * @return the list of the hidden columns (those columns begins with '$' in the name)
     */
    private ArrayList<String> getHiddenColumns(){
        // $PK and $operation_id are not listed, so getData and getDataEx keep them.
        ArrayList<String> hiddenColumns = new ArrayList<>();
        hiddenColumns.add("$HDN_DateTime");
        hiddenColumns.add("$HDN_XCoord");
        hiddenColumns.add("$HDN_YCoord");
        hiddenColumns.add("$action_operation");
        hiddenColumns.add("$ready_to_send");
        hiddenColumns.add("$update_date");
        hiddenColumns.add("$delay");
        hiddenColumns.add("$delete");
        hiddenColumns.add("$update_fields");
        hiddenColumns.trimToSize();
        return hiddenColumns;
    }

    /**
     * Checks if a column is into the hidden columns list
     * @param columnName the column name to look for
     * @return true or false
     */
    private boolean isHiddenColumn(String columnName){
        // Builds new lists on each call; getData and getDataEx call it for every column of every
        // row.
        ArrayList<String> hiddenColumns = new ArrayList<>(getHiddenColumns());
        return hiddenColumns.contains(columnName);
    }

    /**
     * The hidden fields that getDataToSend exports; $HDN_DateTime, $action_operation,
     * $ready_to_send and $update_fields are not among them.
     */
    private ArrayList<String> getHiddenColumnsGetData(){
        ArrayList<String> hiddenFields = new ArrayList<>();

        hiddenFields.add("$HDN_XCoord");
        hiddenFields.add("$HDN_YCoord");
        hiddenFields.add("$delete");
        hiddenFields.add("$PK");
        hiddenFields.add("$operation_id");
        hiddenFields.trimToSize();

        return hiddenFields;
    }

    /**
     * The coordinates default to 0 and every other hidden field to the empty string.
     */
    private String getHiddenFieldDefaultValue(String fieldName){
        String defaultValue = "";
        if ((fieldName.equals("$HDN_XCoord") || fieldName.equals("$HDN_YCoord"))){
            defaultValue = String.valueOf(0);
        }
        return defaultValue;
    }

    /**
     * Every key is wrapped in single quotes, and String.valueOf turns a null value into the text
     * null. A null or empty map gives null, which callers treat as nothing to write.
     */
    private ContentValues convertMapToContentValues(HashMap<String, String> values){
        if (values != null && values.size() > 0){
            ContentValues contentValues = new ContentValues();
            for (Map.Entry<String, String> entry : values.entrySet())
                contentValues.put("'" + entry.getKey() + "'", String.valueOf(entry.getValue()));
            return contentValues;
        }
        return null;
    }

    /**
     * Joins the conditions with AND, and a null or empty value matches both the empty string and
     * NULL. Example: Code 7 and Note empty give [Code]=? AND ([Note]=? OR [Note] IS NULL), in
     * HashMap order. A null or empty map gives null.
     */
    private String getUpdateWhereClause(HashMap<String, String> conditions){
        if (conditions != null && conditions.size() > 0){

            StringBuilder builder = new StringBuilder();
            int total = conditions.size();
            int i = 0;
            for (Map.Entry<String, String> cond : conditions.entrySet()){
                if(cond.getValue() == null || cond.getValue().length() == 0) {
                    builder.append("([" + cond.getKey() + "]=?" + " OR " + "[" + cond.getKey() + "] IS NULL)" + (++i == total ? "" : " AND "));
                }else{
                    builder.append("[" + cond.getKey() + "]=?" + (++i == total ? "" : " AND "));
                }
            }
            return builder.toString();
        }
        return null;
    }

    /**
     * Each condition has exactly one placeholder, so the values come out in the same map order as
     * the clause; an empty map gives an empty array.
     */
    private String[] getUpdateWhereArgs(HashMap<String, String> conditions){
        if (conditions != null && conditions.size() > 0){
            String[] result = new String[conditions.size()];
            int i = 0;
            for (Map.Entry<String, String> cond : conditions.entrySet()){
                result[i++] = cond.getValue();
            }
            return result;
        }
        return new String[0];
    }

    /**
     * Describes one update for multiUpdate: the columns to write, a raw SQL condition, isEntity to
     * turn bookkeeping on, and forceUpdate to list every given column in $update_fields.
     */
    public static class MultiUpdate {
        String tableName;
        HashMap<String, String> columns;
        String condition;
        boolean isEntity;
        boolean forceUpdate;

        public MultiUpdate(String tableName, HashMap<String, String> columns, String condition, boolean isEntity, boolean forceUpdate) {
            this.tableName = tableName;
            this.columns = columns;
            this.condition = condition;
            this.isEntity = isEntity;
            this.forceUpdate = forceUpdate;
        }

        public String getTableName() {
            return tableName;
        }

        public void setTableName(String tableName) {
            this.tableName = tableName;
        }

        public HashMap<String, String> getColumns() {
            return columns;
        }

        public void setColumns(HashMap<String, String> columns) {
            this.columns = columns;
        }

        public String getCondition() {
            return condition;
        }

        public void setCondition(String condition) {
            this.condition = condition;
        }

        public boolean isEntity() {
            return isEntity;
        }

        public void setEntity(boolean entity) {
            isEntity = entity;
        }

        public boolean isForceUpdate() {
            return forceUpdate;
        }

        public void setForceUpdate(boolean forceUpdate) {
            this.forceUpdate = forceUpdate;
        }
    }

    /**
     * BINARY columns hold file paths, which deleteRow reads in order to remove the files.
     */
    private static ArrayList<String> getBinaryFields(EntityVersion entityVersion) {
        ArrayList<String> result = new ArrayList<>();
        for (FieldVersion field : entityVersion.getColumns()) {
            if (field.getFieldType().equals("BINARY")) {
                result.add(field.getName());
            }
        }
        return result;
    }

    /**
     * Throws when the database is closed instead of writing an empty list.
     */
    private void setAllUpdateFields(String tableName, ContentValues columns) {
        if(mDb != null && mDb.isOpen()) {
            columns.put("'$update_fields'", getAllUpdateFields(tableName));
        }else{
            throw new org.sqlite.database.SQLException("La base de datos no est\u00e1 abierta.");
        }
    }

    /**
     * Returns every non-$ column name, each followed by a comma, for example Name,Qty,.
     */
    private String getAllUpdateFields(String tableName){
        if(mDb != null && mDb.isOpen()) {
            String query = Queries.getTableInfo(tableName);
            Cursor cursor = mDb.rawQuery(query, null);
            StringBuilder update_fields = new StringBuilder();
            if (cursor.moveToFirst()) {
                int cNameIndex = cursor.getColumnIndex("name");
                do {
                    String columnName = cursor.getString(cNameIndex);
                    if(!columnName.startsWith("$")) {
                        update_fields.append(columnName).append(",");
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
            return update_fields.toString();
        }else{
            throw new org.sqlite.database.SQLException("La base de datos no est\u00e1 abierta.");
        }
    }

    /**
     * Lists only the columns whose value differs from the stored one.
     */
    private void setUpdateFields(String tableName, ContentValues columns, String whereClause, String[] whereArgs) {
        setUpdateFields(tableName, columns, whereClause, whereArgs, false);
    }

    /**
     * Merges the columns that an upcoming update changes into $update_fields of every row matching
     * the where clause. For each row it keeps the stored $ values and each given column whose new
     * text differs from the stored one, or every given column with force. The names are appended
     * to the stored list without duplicates and written back by $PK. Example: a stored list Name,
     * and Qty going from 1 to 2 give Name,Qty,.
     */
    private void setUpdateFields(String tableName, ContentValues columns, String whereClause,
                                 String[] whereArgs, boolean force) {
        Cursor cursor = mDb.query(tableName, null, whereClause, whereArgs, null, null, null);
        ArrayList<HashMap<String, String>> fields = new ArrayList<>();
        if (cursor.moveToFirst()) {
            int total = cursor.getColumnCount();
            do {
                HashMap<String, String> field = new HashMap<>();
                for (int i = 0; i < total; i++) {
                    String key = cursor.getColumnName(i);
                    String value = cursor.getString(i) != null ? cursor.getString(i) : "";
                    // $ columns keep their stored values so $update_fields and $PK are at hand
                    // below; their names are filtered out of the list.
                    if(key.startsWith("$")){
                        field.put(key, value);
                    }else {
                        String quotedKey = "'" + key + "'";
                        if (columns.containsKey(quotedKey)) {
                            if (force) {
                                field.put(key, columns.get(quotedKey).toString());
                            } else {
                                // The comparison is textual, with a null new value counting as the
                                // empty string.
                                if (!value.equals(columns.get(quotedKey) != null ? columns.get(quotedKey).toString() : "")) {
                                    field.put(key, columns.get(quotedKey).toString());
                                }
                            }
                        }
                    }
                }
                fields.add(field);
            } while (cursor.moveToNext());
        }
        cursor.close();
        for(HashMap<String, String> field : fields){
            String fieldsUpdate = field.get("$update_fields") == null ? "" : field.get("$update_fields");
            String[] arrFields = fieldsUpdate.length() > 0 ? fieldsUpdate.split(",") : new String[0];
            // The LinkedHashSet keeps the earlier names first and drops a name already listed.
            LinkedHashSet<String> hashSet = new LinkedHashSet<>(Arrays.asList(arrFields));

            for(Map.Entry<String,String> entry : field.entrySet()){
                String entryField = entry.getKey();
                if(!TextUtils.isEmpty(entryField)) {
                    if(!entryField.startsWith("$")) {
                        hashSet.add(entryField);
                    }
                }
            }

            StringBuilder strBuild = new StringBuilder();

            for(String ss : hashSet){
                strBuild.append(ss).append(",");
            }

            fieldsUpdate = strBuild.toString();

            String[] pkValue = new String[]{field.get("$PK")};

            ContentValues contentValues = new ContentValues();
            contentValues.put("'$update_fields'", fieldsUpdate);

            // Written by $PK rather than rowid, so every row sharing that $PK gets the same list.
            mDb.update(tableName, contentValues, "[$PK]=?", pkValue);
        }
    }

    /**
     * Rewrites each filter that names an entity column into SQL fragments for
     * Queries.getDataWithFilter. Numeric types compare through CAST AS NUMERIC, DATETIME columns
     * are rebuilt from their dd/MM/yyyy HH:mm:ss text into datetime() order, and other types get a
     * bracketed name and a quoted value. Filters on unknown fields are left unchanged.
     */
    private void getRealFilter(EntityVersion version, FilterGroup filter) {

        if (filter != null && filter.getFilters() != null && filter.getFilters().size() > 0) {
            for (Filter f : filter.getFilters()) {

                FieldVersion columnField = version.getColumnByName(f.getField());

                if (columnField != null) {
                    String columnName = f.getField();
                    String value = f.getValue();


                    if ((columnField.getFieldType().equals("INTEGER"))
                            || columnField.getFieldType().equals("LONG")
                            || (columnField.getFieldType().equals("DECIMAL"))
                            || (columnField.getFieldType().equals("BYTE"))) {

                        // The cast makes numbers stored as text compare by value, so 10 is greater
                        // than 9, instead of by text.
                        f.setField("CAST([" + columnName + "] AS NUMERIC)");
                    } else if (columnField.getFieldType().equals("DATETIME")) {

                        // Takes the year from characters 7 to 10, the month from 4 to 5, the day
                        // from 1 to 2 and the rest from character 11 on, giving yyyy-MM-dd
                        // HH:mm:ss text that datetime() can read.
                        f.setField(String.format("datetime(substr([%1$s],7,4)||'-'||substr([%1$s],4,2)||'-'||substr([%1$s],1,2)||substr([%1$s],11,9))", columnName));

                        // A value in either day-first format is turned into year-first order to
                        // match the rebuilt column; any other value goes into datetime()
                        // unchanged.
                        if (Regex.validate("^\\d{2}/\\d{2}/\\d{4} \\d{2}:\\d{2}:\\d{2}$", value)) { // dd/MM/yyyy HH:mm:ss
                            value = DateTime.convertDateTime(value, "dd/MM/yyyy HH:mm:ss", "yyyy-MM-dd HH:mm:ss");
                        } else if (Regex.validate("^\\d{2}/\\d{2}/\\d{4}$", value)) { // dd/MM/yyyy
                            value = DateTime.convertDateTime(value, "dd/MM/yyyy", "yyyy-MM-dd");
                        }

                        // Single quotes are doubled so the value stays one string literal.
                        f.setValue("datetime('" + value.replace("'", "''") + "')");

                    } else {
                        f.setField("[" + columnName + "]");
                        f.setValue("'" + value.replace("'", "''") + "'");
                    }
                }
            }
        }
    }

    /**
     * Deletes the file and thumbnail named by one row's stored path, unless another row still
     * refers to it. A null or empty pk, no stored row, or an empty path does nothing.
     */
    private void deleteBlobPath(String entityName, String columnName, String pkValue){
        if(pkValue != null && !pkValue.isEmpty()){
            HashMap<String, String> condition = new HashMap<>();
            condition.put("$PK", pkValue);
            HashMap<String, String>[] result = getData(entityName, new String[]{columnName}, condition);
            if(result != null && result.length > 0) {
                String path = result[0].get(columnName);
                if(!TextUtils.isEmpty(path)) {
                    int count = getRowsCountWithSameFieldValue(entityName, columnName, path);
                    // The count includes this row, so more than one means another row shares the
                    // file and it must stay.
                    if (count > 1) return;
                    if (path != null && path.length() > 0) {
                        File file = new File(path);
                        if (file.exists()) {
                            file.delete();
                        }
                        File parent = file.getParentFile();
                        File thumbnailsDir = new File(parent, "thumbnails");
                        String thumbnailFileName = file.getName() + ".jpg";
                        File thumbnail = new File(thumbnailsDir, thumbnailFileName);
                        if (thumbnail.exists()) {
                            thumbnail.delete();
                        }
                    }
                }
            }
        }
    }

    /**
     * Counts rows whose column equals fieldValue, bound as a parameter, with 0 passed to
     * getInteger as the fallback. A closed database throws.
     */
    private int getRowsCountWithSameFieldValue(String entityName, String columnName, String fieldValue){
        if(mDb != null && mDb.isOpen()){
            int rowsCount = 0;
            String query = "SELECT COUNT(0) AS [COUNT] FROM " + entityName + " WHERE [" + columnName + "]=?";
            Cursor cursor = mDb.rawQuery(query, new String[]{fieldValue});
            if(cursor.moveToFirst()){
                rowsCount = getInteger(cursor.getString(0), 0);
            }
            cursor.close();
            return rowsCount;
        }else{
            throw new SQLException("databaseClosed");
        }
    }

    /**
     * Prints its elements joined by commas, with no brackets or spaces; it prints the empty string
     * when empty and skips the list itself if it contains itself.
     */
    class CustomArrayList<E> extends ArrayList<E> {
        @Override
        public String toString() {
            if (isEmpty())
                return "";

            StringBuilder sb = new StringBuilder(size() * 16);
            Iterator<E> it = iterator();

            while (it.hasNext()) {
                E element = it.next();
                if (element != this)
                    sb.append(String.valueOf(element));
                if (it.hasNext())
                    sb.append(",");
            }

            return sb.toString();
        }
    }

    /**
     * Static SQL builders. Table and column names go into the text as given, and values are either
     * bound as ? or inlined in quotes, depending on the method.
     */
    static class Queries {

        /**
         * The operators getDataTableEx accepts as given; anything else becomes =. LOGIC_OPERATORS
         * likewise limits how conditions are joined, with AND used otherwise.
         */
        static final String[] FILTER_OPERATORS = new String[]{"<", ">", "<=", ">=", "=", "!=", "LIKE"};

        static final String[] LOGIC_OPERATORS = new String[]{"AND", "OR"};

        /**
         * Builds the CREATE TABLE for a new entity: each defined column as TEXT NULL, then the
         * hidden columns, whose defaults make a new row code X, not ready to send, with delay 0
         * and $delete true. Example: columns A and B give CREATE TABLE T ("A" TEXT NULL ,"B" TEXT
         * NULL ,"$HDN_DateTime" ... NULL ) once the last comma is removed.
         */
        public static String createEntity(EntityVersion entity) {

            StringBuilder query = new StringBuilder();

            query.append(String.format("CREATE TABLE %s (", entity.getName())); //table name

            for (FieldVersion row : entity.getColumns()) {
                String name = row.getName(); //field name

                query.append(String.format("\"%s\" TEXT ", name)); //field

                query.append("NULL ,");
            }

            ArrayList<FieldVersion> hiddenFields = new ArrayList<>();

            hiddenFields.add(newExtraColumn("$HDN_DateTime", ""));
            hiddenFields.add(newExtraColumn("$HDN_XCoord", ""));
            hiddenFields.add(newExtraColumn("$HDN_YCoord", ""));
            hiddenFields.add(newExtraColumn("$PK", ""));
            hiddenFields.add(newExtraColumn("$action_operation", "X"));
            hiddenFields.add(newExtraColumn("$ready_to_send", "false"));
            hiddenFields.add(newExtraColumn("$update_date", ""));
            hiddenFields.add(newExtraColumn("$delay", "0"));
            hiddenFields.add(newExtraColumn("$delete", "true"));
            hiddenFields.add(newExtraColumn("$update_fields", ""));
            hiddenFields.add(newExtraColumn("$operation_id", ""));

            for (FieldVersion fieldVersion : hiddenFields) {

                String name = fieldVersion.getName();
                String type = Globals.NetToSqlite(fieldVersion.getFieldType());

                query.append(String.format("\"%s\" %s ", name, type));

                String defaultValue = fieldVersion.getDefaultValue();

                if (defaultValue != null && !defaultValue.equals(""))
                    query.append(String.format("DEFAULT '%s' ", defaultValue));

                query.append("NULL ,");
            }

            // Removes the comma after the last column before closing the list.
            query.deleteCharAt(query.length() - 1).append(")");

            return query.toString();
        }

        /**
         * Describes a hidden column of field type STRING with the given default;
         * Globals.NetToSqlite later turns that type into the SQL type.
         */
        private static FieldVersion newExtraColumn(String file, String defaultValue){
            return new FieldVersion(Identifier.Int(0),
                    file, file, "STRING",
                    Identifier.Int(0),
                    1, true, true, false, 5, 0, false, "", defaultValue,
                    "ReadWrite");
        }

        public static String getTableInfo(String tableName) {
            return String.format("PRAGMA table_info(%s)", tableName);
        }

        /**
         * Matches the row on every key column of fields, then requires code X. Without key columns
         * the clause is only the X test; when there are key columns but the row carries none of
         * them, it becomes WHERE 0 and finds nothing.
         */
        public static String checkRowExists(String tableName, EntityRow row, ArrayList<FieldVersion> fields) {

            ArrayList<String> keyColumns = new ArrayList<>();
            for (FieldVersion fieldVersion : fields) {
                if (fieldVersion.isPK()) keyColumns.add(fieldVersion.getName());
            }

            StringBuilder query = new StringBuilder(String.format("SELECT * FROM %s", tableName));

            query.append(" WHERE ");

            boolean equalityFalse = true;

            if (keyColumns.size() > 0) {
                for (EntityColumn column : row.getColumns()) {

                    if (column != null) {
                        String value = column.getValue() != null
                                ? String.valueOf(column.getValue()) : "";

                        for (String k : keyColumns) {
                            if (column.getName().equals(k)) {
                                query.append(String.format("%s = '%s' AND", k, value));
                                equalityFalse = false;
                            }
                        }
                    }
                }
                if (equalityFalse) return query.append(" 0").toString();
            }

            query.append(" $action_operation = 'X'");

            return query.toString();
        }

        /**
         * Matches by $PK only, with single quotes doubled; a row without $PK gives WHERE 0.
         */
        public static String checkRowExists(String tableName, EntityRow row){

            StringBuilder query = new StringBuilder(String.format("SELECT * FROM %s WHERE", tableName));

            String pkColumnValue = row.getColumnValue("$PK");

            if(pkColumnValue != null && pkColumnValue.length() > 0){
                query.append(String.format(" [$PK] = '%s'", pkColumnValue.replace("'", "''")));
            }else{
                query.append(" 0");
            }

            return query.toString();
        }

        /**
         * The arguments of a query built by getDataEntity or getDataToShow: with a relation and no
         * where clause, the parent key is its one parameter.
         */
        public static String[] getParentKeyArgs(RelationSchema relationSchema, String whereClause, String pk) {
            // String.valueOf turns a null pk into the text null, which is then bound as the key.
            return TextUtils.isEmpty(whereClause) && relationSchema != null ? new String[]{String.valueOf(pk)} : null;
        }

        // The parent key is bound with getParentKeyArgs.
        public static String getDataEntity(String tableName, RelationSchema relationSchema,
                                           ActionOperation actionOperation,
                                           String whereClause, int page, int rowsNumber) {
            // %1$s is filled with the table name so the test names the right table in joins.
            String field;
            if(actionOperation == ActionOperation.INSERT){
                field = "%1$s.[$action_operation] = 'I'";
            }else if(actionOperation == ActionOperation.UPDATE){
                field = "%1$s.[$action_operation] = 'U'";
            }else if(actionOperation == ActionOperation.DELETE){
                field = "%1$s.[$action_operation] = 'D'";
            }else if(actionOperation == ActionOperation.INSERT_UPDATE){
                field = "(%1$s.[$action_operation] = 'I' OR %1$s.[$action_operation] = 'U')";
            }else{
                field = "%1$s.[$action_operation] = 'X'";
            }

            String query;

            // A where clause takes precedence; the relation and the parent key are then ignored.
            if(whereClause != null && !whereClause.equals("")){
                query = String.format("SELECT rowid,* FROM %s WHERE %s AND %s", tableName, String.format(field, tableName), whereClause);
            }else {
                if (relationSchema != null) {
                    // A relation from an entity to itself needs no join.
                    if (relationSchema.getDestinationEntity().equals(relationSchema.getSourceEntity())) {
                        query = String.format("SELECT rowid,* FROM %s WHERE %s = ? AND %s", relationSchema.getDestinationEntity(), relationSchema.getDestinationField(), String.format(field, relationSchema.getDestinationEntity()));
                    } else {
                        // Joins the destination to the source and filters on the destination
                        // field, so only destination rows whose field equals the bound parent key
                        // are returned.
                        query = String.format("SELECT %s.rowid,* FROM %s INNER JOIN %s ON %s.%s = %s.%s WHERE %s.%s = ? AND %s", relationSchema.getDestinationEntity(), relationSchema.getDestinationEntity(), relationSchema.getSourceEntity(), relationSchema.getDestinationEntity(), relationSchema.getDestinationField(), relationSchema.getSourceEntity(), relationSchema.getSourceField(), relationSchema.getDestinationEntity(), relationSchema.getDestinationField(), String.format(field, relationSchema.getDestinationEntity()));
                    }
                } else {
                    query = String.format("SELECT rowid,* FROM %s WHERE %s", tableName, String.format(field, tableName));
                }
            }

            // page counts from 0, so page 2 with 50 rows gives LIMIT 100,50; a rowsNumber of 0 or
            // less returns everything.
            if(rowsNumber > 0){
                query += String.format(" LIMIT %s,%s", rowsNumber * page, rowsNumber);
            }
            return query;
        }

        // The parent key is bound with getParentKeyArgs.
        public static String getDataToShow(String tableName, RelationSchema relationSchema, String whereClause,
                                           int page, int rowsNumber, String orderBy) {
            // The rows shown are unchanged ones and local edits not yet marked ready to send.
            String fieldsToShow = "(%1$s.[$action_operation] = 'X' OR %1$s.[$ready_to_send] = 'false')";

            String query;

            if(whereClause != null && !whereClause.equals("")){
                query = String.format("SELECT rowid,* FROM %s WHERE %s AND %s", tableName, String.format(fieldsToShow, tableName), whereClause);
            }else {
                if (relationSchema != null) {
                    if (relationSchema.getDestinationEntity().equals(relationSchema.getSourceEntity())) {
                        query = String.format("SELECT rowid,* FROM %s WHERE %s = ? AND %s", relationSchema.getDestinationEntity(), relationSchema.getDestinationField(), String.format(fieldsToShow, relationSchema.getDestinationEntity()));
                    } else {
                        query = String.format("SELECT %s.rowid,* FROM %s INNER JOIN %s ON %s.%s = %s.%s WHERE %s.%s = ? AND %s", relationSchema.getDestinationEntity(), relationSchema.getDestinationEntity(), relationSchema.getSourceEntity(), relationSchema.getDestinationEntity(), relationSchema.getDestinationField(), relationSchema.getSourceEntity(), relationSchema.getSourceField(), relationSchema.getDestinationEntity(), relationSchema.getDestinationField(), String.format(fieldsToShow, relationSchema.getDestinationEntity()));
                    }
                } else {
                    query = String.format("SELECT rowid,* FROM %s WHERE %s", tableName, String.format(fieldsToShow, tableName));
                }
            }

            if(orderBy != null && orderBy.length() > 0){
                query += String.format(" ORDER BY %s", orderBy);
            }

            if(rowsNumber > 0){
                query += String.format(" LIMIT %s,%s", rowsNumber * page, rowsNumber);
            }
            return query;
        }

        public static String getDataToSend(String tableName, long date, int page, int rowsNumber) {
            // SQLite converts the numeric text in $update_date and $delay for the addition, and
            // date is inlined as a number; rows come oldest first.
            String query = String.format("SELECT rowid,* FROM %s WHERE ([$action_operation] = 'I' OR [$action_operation] = 'U') AND [$ready_to_send] = 'true' AND ([$update_date] + [$delay]) <= %s ORDER BY CAST([$update_date] as NUMBER)", tableName, date);

            if(rowsNumber > 0){
                query += String.format(" LIMIT %s,%s", rowsNumber * page, rowsNumber);
            }

            return query;
        }

        /**
         * Joins all filters with AND, using fields and values already rewritten by getRealFilter;
         * with no filters every row is returned.
         */
        public static String getDataWithFilter(String tableName, FilterGroup filter) {
            StringBuilder query = new StringBuilder("SELECT * FROM " + tableName);

            if (filter != null && filter.getFilters() != null && filter.getFilters().size() > 0) {
                query.append(" WHERE ");

                int size = filter.getFilters().size();
                int total = size - 1;

                for (int i = 0; i <= total; i++) {
                    Filter f = filter.getFilters().get(i);

                    query.append(f.getField() + " "); //add the column

                    query.append(getOperatorSymbol(f.getOperator()) + " "); //add the comparison operator

                    query.append(f.getValue());

                    if (i < total) {
                        query.append(" AND ");
                    }
                }
            }
            return query.toString();
        }

        /**
         * Maps operator names to SQL, and any unknown name falls back to =.
         */
        private static String getOperatorSymbol(String operator) {
            if (operator.equals("Igual")) {
                return "=";
            } else if (operator.equals("Mayor")) {
                return ">";
            } else if (operator.equals("Menor")) {
                return "<";
            } else if (operator.equals("Mayor_Igual")) {
                return ">=";
            } else if (operator.equals("Menor_Igual")) {
                return "<=";
            } else if (operator.equals("Distinto")) {
                return "<>";
            } else if (operator.equals("LIKE")) {
                return "LIKE";
            } else {
                return "=";
            }
        }

        /**
         * Builds a SELECT rowid matching the key columns of fields; without key columns every
         * rowid is selected. The final four characters are removed to drop the trailing connector.
         */
        public static String getRowId(String tableName, EntityRow row, ArrayList<FieldVersion> fields) {

            ArrayList<String> keyColumns = new ArrayList<>();

            for (FieldVersion fieldVersion : fields) {
                if (fieldVersion.isPK()) keyColumns.add(fieldVersion.getName());
            }

            StringBuilder query = new StringBuilder(String.format("SELECT rowid FROM %s", tableName));

            if (keyColumns.size() > 0) {
                query.append(" WHERE ");

                for (EntityColumn column : row.getColumns()) {
                    String value = column.getValue() != null
                            ? String.valueOf(column.getValue()) : "";

                    for (String k : keyColumns) {
                        if (column.getName().equals(k)) {
                            value = value.replace("'", "''");
                            query.append(String.format("%s = '%s' AND", k, value));
                        }
                    }
                }
                query.delete(query.length() - 4, query.length()); //clean the last 'AND'
            }

            return query.toString();
        }

        /**
         * Matches the first $PK column only; a row without one gives WHERE 0.
         */
        public static String getRowId(String tableName, EntityRow row) {

            StringBuilder query = new StringBuilder(String.format("SELECT rowid FROM %s", tableName));

            query.append(" WHERE ");


            boolean filtered = false;

            for (EntityColumn column : row.getColumns()) {
                if (column != null && column.getName().equals("$PK")) {
                    String value = column.getValue();
                    value = value.replace("'", "''");
                    query.append(String.format("[%s] = '%s'", "$PK", value));

                    filtered = true;
                    break;
                }
            }

            if(!filtered) {
                query.append(" 0");
            }

            return query.toString();
        }

        public static String getRowsCount(String tableName) {
            return String.format("SELECT COUNT(*) FROM %s WHERE [$ready_to_send] = 'true' AND ([$action_operation] = 'I' OR [$action_operation] = 'U')", tableName);
        }

        /**
         * Adds a strict upper bound on $update_date.
         */
        public static String getRowsCount(String tableName, long date) {
            return String.format("SELECT COUNT(*) FROM %s WHERE [$ready_to_send] = 'true' AND ([$action_operation] = 'I' OR [$action_operation] = 'U') AND [$update_date] < %d", tableName, date);
        }

        /**
         * Example with tables A and B: SELECT (CAST((SELECT COUNT(0) FROM A WHERE ...) AS INTEGER)
         * +CAST((SELECT COUNT(0) FROM B WHERE ...) AS INTEGER) ) AS TOTAL, once the final plus
         * sign is removed.
         */
        public static String getRowsCount(String[] tableNames) {
            StringBuilder query = new StringBuilder("SELECT (");
            for (String table : tableNames) {
                query.append("CAST(")
                    .append("(SELECT COUNT(0) FROM ")
                    .append(table)
                    .append(" WHERE [$ready_to_send] = 'true' AND ([$action_operation] = 'I' OR [$action_operation] = 'U')) AS INTEGER)")
                    .append(" +");
            }
            query.deleteCharAt(query.length() - 1).append(") AS TOTAL");
            return query.toString();
        }

        public static String deleteRows(String tableName, int rowsNumber, boolean existRecords) {

            String query = String.format("DELETE FROM %s ", tableName);

            if (!existRecords) {
                query = query.concat("WHERE [$action_operation]  <> 'X'");
            }else {
                query = query.concat("WHERE 1 ");
            }

            if (rowsNumber > 0)
                return query.concat(String.format(" AND rowid IN (SELECT rowid FROM %s WHERE [$action_operation] = 'I' OR [$action_operation] = 'U' LIMIT %s)", tableName, String.valueOf(rowsNumber)));

            return query;
        }

        /**
         * Builds a DELETE that matches $PK to the given value.
         */
        public static String deleteRowByPK(String tableName, String pkValue) {
            return String.format("DELETE FROM %s WHERE [$PK] = '%s'", tableName, pkValue);
        }

        /**
         * DROP TABLE without IF EXISTS, so the table must exist.
         */
        public static String dropEntity(String tableName) {
            return "DROP TABLE " + tableName;
        }

        /**
         * Entity tables are recognized by $HDN_DateTime in their CREATE statement; each excluded
         * name adds an AND name <> condition.
         */
        public static String getEntityNames(String[] excludedTables){
            StringBuilder tblNames = new StringBuilder("");
            if(excludedTables != null && excludedTables.length > 0){
                for (String table : excludedTables){
                    tblNames.append(" AND name <> ");
                    tblNames.append("'" + table + "'");
                }
            }
            return "SELECT name FROM sqlite_master WHERE type='table' and sql like '%$HDN_DateTime%'" + tblNames.toString();
        }

        /**
         * Custom tables are those without the entity marker and outside the native list, which
         * also names the system tables android_metadata and sqlite_sequence.
         */
        public static String getCustomTableNames(){
            StringBuilder customTblNames = new StringBuilder("");
            String[] nativeTblNames = new String[]{
                    "_Login",
                    "_Last_Synchro_Date",
                    "_DeviceInfo",
                    "_UserList",
                    "_Resources_List",
                    "_MessageCategories",
                    "_Messages",
                    "_Tracking_Position",
                    "_Tracking_Info",
                    "_Vehicles",
                    "_Vehicle_States",
                    "_Vehicle_Alarms",
                    "_Alarm_Logs",
                    "_FieldServicesTemplates",
                    "_FieldServicesTasks",
                    "_FieldServicesAttachments",
                    "_FieldServicesElements",
                    "_FieldServicesGroupElementTemplate",
                    "_FieldServicesTemplateTask",
                    "android_metadata",
                    "sqlite_sequence"
            };
            for (String n : nativeTblNames){
                if(customTblNames.length() > 0){
                    customTblNames.append(",");
                }
                customTblNames.append("'" + n + "'");
            }
            return "SELECT name FROM sqlite_master WHERE type='table' AND sql NOT LIKE '%$HDN_DateTime%' AND name NOT IN (" + customTblNames + ")";
        }

        /**
         * Returns one group_concat value of the field over rows coded X or U with a non-empty
         * value.
         */
        public static String getEntityFieldValuesConcatenated(String entityName, String fieldName){
            String group_concat = "group_concat";
            return String.format("SELECT %1$s(%2$s) AS %2$s FROM %3$s WHERE ([$action_operation]='X' OR [$action_operation]='U') AND %2$s IS NOT NULL AND %2$s <> ''", group_concat, fieldName, entityName);
        }

        /**
         * Returns one result row per qualifying value; the caller removes duplicates.
         */
        public static String getEntityFieldValues(String entityName, String fieldName){
            return String.format("SELECT %1$s FROM %2$s WHERE ([$action_operation]='X' OR [$action_operation]='U') AND %1$s IS NOT NULL AND %1$s <> ''", fieldName, entityName);
        }

        public static String getEntityFieldValuesConcatenatedFromDate(String entityName, String fieldName, long fromDate){
            return String.format("SELECT group_concat(%1$s) AS %1$s FROM %2$s WHERE ([$action_operation]='X' OR [$action_operation]='U') AND %1$s IS NOT NULL AND %1$s <> ''AND [$update_date] > %3$s", fieldName, entityName, fromDate);
        }

        /**
         * Adds $update_date greater than fromDate to the filter of getEntityFieldValues.
         */
        public static String getEntityFieldValuesFromDate(String entityName, String fieldName, long fromDate){
            return String.format("SELECT %1$s FROM %2$s WHERE ([$action_operation]='X' OR [$action_operation]='U') AND %1$s IS NOT NULL AND %1$s <> ''AND [$update_date] > %3$s", fieldName, entityName, fromDate);
        }

        public static String getPKValuesConcatenatedFromDate(String entityName, String entityField, String relationEntity, String relationField, long fromDate){
            return String.format("SELECT group_concat([$PK]) AS PK FROM %1$s WHERE %2$s IN ( SELECT %3$s FROM %4$s WHERE ([$action_operation]='X' OR [$action_operation]='U') AND %3$s IS NOT NULL AND %3$s <> ''AND CAST([$update_date] AS LONG) > %5$s)", relationEntity, relationField, entityField, entityName, fromDate);
        }

        /**
         * Selects $PK from relationEntity rows whose relationField is among the entityField values
         * of entityName rows coded X or U and updated after fromDate.
         */
        public static String getPKValuesFromDate(String entityName, String entityField, String relationEntity, String relationField, long fromDate){
            return String.format("SELECT [$PK] AS PK FROM %1$s WHERE %2$s IN ( SELECT %3$s FROM %4$s WHERE ([$action_operation]='X' OR [$action_operation]='U') AND %3$s IS NOT NULL AND %3$s <> ''AND CAST([$update_date] AS LONG) > %5$s)", relationEntity, relationField, entityField, entityName, fromDate);
        }

        /**
         * Gives NULL when the table has no rows, since group_concat over nothing is NULL.
         */
        public static String getPKValuesConcatenated(String entityName){
            return String.format("SELECT group_concat([$PK]) AS PK FROM %1$s ", entityName);
        }

        /**
         * Returns one piece of the concatenated $PK list, using SQLite substr with start and limit
         * as given.
         */
        public static String getPKValuesConcatenatedSplitted(String entityName, int start, int limit){
            return String.format("SELECT substr(group_concat([$PK]),%1$d,%2$d) AS PK FROM %3$s ", start, limit, entityName);
        }

        public static String getChildRowsWithoutParent(String childEntity, String childField, String parentEntity, String parentField){
            return String.format("SELECT %1$s,[$PK] FROM %2$s WHERE %1$s NOT IN (SELECT %3$s FROM %4$s WHERE %3$s IS NOT NULL)", childField, childEntity, parentField, parentEntity);
        }

        /**
         * Example: fields A and B with filter Code 7 give SELECT A,B FROM T  WHERE [Code]='7'.
         * Filter values are inlined with single quotes doubled, and a null or empty fields array
         * selects *.
         */
        public static String getDataTable(String tableName, String[] fields, HashMap<String, String> filter) {
            StringBuilder query = new StringBuilder();
            StringBuilder newFields = new StringBuilder();
            if(fields != null && fields.length > 0){
                for (int i = 0; i < fields.length; i++) {
                    newFields.append(fields[i] + ",");
                }
                newFields.delete(newFields.length() - 1, newFields.length());
            }else{
                newFields.append("*");
            }
            query.append(String.format("SELECT %s FROM %s ", newFields.toString(), tableName));
            if (filter != null && filter.size() > 0){
                query.append(" WHERE ");
                int total = filter.size();
                int current = 0;
                for (Map.Entry<String, String> fil : filter.entrySet()){
                    query.append(String.format("[%s]='%s' %s ", fil.getKey(), fil.getValue().replace("'", "''"), ++current == total ? "" : "AND"));
                }
            }
            return query.toString();
        }

        /**
         * A whereClause array takes precedence over the filter object. Each condition with a field
         * is bracketed, a null value becomes IS NULL, and its logic operator joins it to the next
         * condition. LIMIT is added only when there are two entries, offset then count.
         */
        public static String getDataTableEx(SingleQuery singleQuery){
            StringBuilder query = new StringBuilder("SELECT ");
            if (singleQuery.getFields() != null && singleQuery.getFields().length > 0){
                for (int i = 0; i < singleQuery.getFields().length; i++) {
                    query.append(singleQuery.getFields()[i] + ",");
                }
                query.delete(query.length() - 1, query.length());
            }else{
                query.append("*");
            }
            query.append(" FROM " + singleQuery.getTableName());
            if (singleQuery.getWhereClause() != null && singleQuery.getWhereClause().length > 0){
                query.append(" WHERE ");
                for (int i = 0; i < singleQuery.getWhereClause().length; i++) {
                    String value = singleQuery.getWhereClause()[i].getValue();
                    if (singleQuery.getWhereClause()[i].getField() != null && singleQuery.getWhereClause()[i].getField().length() > 0){
                        query.append(" [" + singleQuery.getWhereClause()[i].getField() + "] ");
                        if (value == null){
                            query.append(" IS NULL ");
                        }else{
                            if (Arrays.asList(FILTER_OPERATORS).contains(singleQuery.getWhereClause()[i].getOperator())){
                                query.append(singleQuery.getWhereClause()[i].getOperator());
                            }else {
                                query.append(" = ");
                            }
                            query.append(" '" + value.replace("'", "''") + "' ");
                        }
                        if (i < singleQuery.getWhereClause().length - 1){
                            if (Arrays.asList(LOGIC_OPERATORS).contains(singleQuery.getWhereClause()[i].getLogicOperator())){
                                query.append(singleQuery.getWhereClause()[i].getLogicOperator());
                            }else {
                                query.append(" AND ");
                            }
                        }
                    }
                }
            }else if (singleQuery.getFilter() != null){
                    query.append(" WHERE ");
                    query.append(singleQuery.getFilter().toString());
            }
            if (singleQuery.getGroupBy() != null && singleQuery.getGroupBy().length > 0) {
                query.append(" GROUP BY ");
                for (int i = 0; i < singleQuery.getGroupBy().length; i++) {
                    if (singleQuery.getGroupBy()[i] != null) {
                        query.append(singleQuery.getGroupBy()[i] + ",");
                    }
                }
                query.delete(query.length() - 1, query.length());
            }
            if (singleQuery.getOrderBy() != null && singleQuery.getOrderBy().length > 0) {
                query.append(" ORDER BY ");
                for (int i = 0; i < singleQuery.getOrderBy().length; i++) {
                    if (singleQuery.getOrderBy()[i] != null) {
                        query.append(singleQuery.getOrderBy()[i] + ",");
                    }
                }
                query.delete(query.length() - 1, query.length());
            }
            if (singleQuery.getLimit() != null && singleQuery.getLimit().length > 1){
                query.append(" LIMIT " + String.valueOf(singleQuery.getLimit()[0]) + "," + String.valueOf(singleQuery.getLimit()[1]));
            }
            return query.toString();
        }

        /**
         * A single primary key column is declared inline; two or more go into a table-level
         * PRIMARY KEY list. Example: keys A and B give [A] ... ,[B] ... ,PRIMARY KEY ([A],[B]).
         */
        public static String createTable(String tableName, ColumnDefinition[] columns){
            StringBuilder query = new StringBuilder(String.format("CREATE TABLE IF NOT EXISTS %s (", tableName));
            if (columns != null && columns.length > 0){
                boolean definePKInline = true;
                int countPk = 0;
                for (ColumnDefinition column : columns){
                    // Counting stops at the second key, which is enough to decide.
                    countPk += (column.isPrimaryKey() == true) ? 1 : 0;
                    if (countPk > 1){
                        definePKInline = false;
                        break;
                    }
                }
                ArrayList<String> pkColumns = null;
                if (definePKInline == false){
                    pkColumns = new ArrayList<>();
                }
                for (ColumnDefinition column : columns){
                    query.append("[" + column.getName() + "] ");
                    query.append(column.getType() + " ");
                    if (column.getLength() > 0){
                        query.append("(" + String.valueOf(column.getLength()) + ") ");
                    }
                    if (column.isPrimaryKey()){
                        if (definePKInline){
                            query.append("PRIMARY KEY ");
                        }else{
                            pkColumns.add(column.getName());
                        }
                    }
                    if (column.isAutoIncrement()){
                        query.append("AUTOINCREMENT ");
                    }
                    if (column.isRequired()){
                        query.append("NOT NULL ");
                    }else {
                        query.append("NULL ");
                    }
                    if (column.isUnique()){
                        query.append("UNIQUE ");
                    }
                    if (column.getDefaultValue() != null){
                        query.append("DEFAULT \"" + column.getDefaultValue() + "\" ");
                    }
                    query.append(",");
                }
                if (definePKInline == false){
                    query.append("PRIMARY KEY (");
                    for (String column : pkColumns){
                        query.append("[" + column + "],");
                    }
                    query.delete(query.length() - 1, query.length());
                    query.append(")");
                }else {
                    query.delete(query.length() - 1, query.length());
                }
            }
            query.append(")");
            return query.toString();
        }

        public static String dropTable(String tableName){
            return String.format("DROP TABLE IF EXISTS %s", tableName);
        }

        /**
         * Emits one ADD COLUMN clause per column, separated by commas; SQLite takes a single
         * clause per statement, so createEntity passes one column at a time. Each new column is
         * TEXT with the empty string as its default.
         */
        public static String alterTable(EntityVersion entity) {

            StringBuilder query = new StringBuilder();

            query.append(String.format("ALTER TABLE %s ", entity.getName())); //table name

            String defValue = "\"\"";

            for (FieldVersion row : entity.getColumns()) {
                String name = row.getName(); //field name

                query.append(String.format(" ADD COLUMN [%s] TEXT DEFAULT %s", name, defValue)); //field

                query.append(",");
            }

            query.deleteCharAt(query.length() - 1).append("");

            return query.toString();
        }

        /**
         * Uses the same column clauses as createTable, for one added column.
         */
        public static String alterTable(String tableName, ColumnDefinition column){
            StringBuilder query = new StringBuilder(String.format("ALTER TABLE %s ADD COLUMN ", tableName));

            query.append("[" + column.getName() + "] ");
                query.append(column.getType() + " ");
                if (column.getLength() > 0){
                    query.append("(" + String.valueOf(column.getLength()) + ") ");
                }
                if (column.isPrimaryKey()){
                    query.append("PRIMARY KEY ");
                }
                if (column.isAutoIncrement()){
                    query.append("AUTOINCREMENT ");
                }
                if (column.isRequired()){
                    query.append("NOT NULL ");
                }else {
                    query.append("NULL ");
                }
                if (column.isUnique()){
                    query.append("UNIQUE ");
                }
                if (column.getDefaultValue() != null){
                    query.append("DEFAULT \"" + column.getDefaultValue() + "\" ");
                }

            return query.toString();
        }

        public static String alterTable(String oldTableName, String newTableName){
            return String.format("ALTER TABLE %s RENAME TO %s", oldTableName, newTableName);
        }

        /**
         * LIMIT 0 copies the column list without any rows.
         */
        public static String copyTable(String oldTableName, String newTableName){
            return String.format("CREATE TABLE IF NOT EXISTS %s AS SELECT * FROM %s LIMIT 0", newTableName, oldTableName);
        }

        /**
         * Reads $update_fields of one row by rowid, inlined as a number.
         */
        public static String getUpdateFields(String tableName, int rowId){
            return String.format("SELECT [$update_fields] FROM %s WHERE rowid = %d", tableName, rowId);
        }

        /**
         * %% gives a literal %, so column Qty yields LIKE '%Qty,%', which matches a list holding
         * Qty followed by a comma.
         */
        public static String isColumnInUpdateFields(String tableName, String pk, String columnName){
            return String.format("SELECT [$update_fields] FROM %1$s WHERE [$PK] = '%2$s' AND [$update_fields] LIKE '%%%3$s,%%'", tableName, pk == null ? "" : pk.replace("'", "''"), columnName);
        }
    }
}
