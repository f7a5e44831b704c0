package com.obrovio.core.managers;

import android.text.TextUtils;

import com.obrovio.core.data.pkg.PkgEntityResponse;
import com.obrovio.core.exceptions.TokenException;
import com.obrovio.core.globals.Global;
import com.obrovio.core.globals.Path;
import com.obrovio.core.util.FilesUtil;
import com.obrovio.data.services.applications.ApplicationVersion;
import com.obrovio.data.services.applications.DefinitionSchema;
import com.obrovio.data.services.applications.SchemaVersion;
import com.obrovio.data.services.entities.DataSerialized;
import com.obrovio.data.services.entities.Entity;
import com.obrovio.data.services.entities.EntityRow;
import com.obrovio.data.services.entities.EntityVersion;
import com.obrovio.data.services.entities.EntityWork;
import com.obrovio.data.services.entities.FieldVersion;
import com.obrovio.data.services.entities.FilterGroup;
import com.obrovio.data.services.entities.GroupedFilter;
import com.obrovio.sqliteprovider.connectors.entities.ColumnDefinition;
import com.obrovio.webservice.objects.SoapException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

/**
 * The entities of the applications: their definitions in the schemas and the rows they hold in the
 * database.
 */
public class EntityManager {

    /**
     * Place of an entity in its application's schema.
     */
    public enum EntityType {
        Principal,
        Child,
        Master
    }

    /**
     * Told of each entity (and blob) whose data is being saved, to show the progress.
     */
    public interface OnSaveEntityDataListener {
        void onBeginSaveData(String entityName);

        void onFinishSaveData(String entityName);

        void onBeginSaveBlobData(String blobName);

        void onSaveBlob(String blobName);

        void onFinishSaveBlobData(String blobName);
    }

    /**
     * Rows asked of the server in each call.
     */
    static final int PAGE_SIZE = 100;

    private static OnSaveEntityDataListener sOnSaveEntityDataListener;

    public static void setOnSaveEntityDataListener(OnSaveEntityDataListener listener) {
        sOnSaveEntityDataListener = listener;
    }

    //region Data download

    /**
     * Downloads from the server, page by page, the entity's rows that match the filter and stores
     * them (rows the server marks deleted are removed). The entity keeps the server's date of the
     * download (getFechaHora).
     *
     * @return rows read
     */
    public static int saveEntityData(String appId, EntityVersion entity, FilterGroup filter)
            throws SoapException, IOException, TokenException {
        return saveEntityData(entity, false, (e, first) -> ServiceManager.getDataEntity(e, filter, first, PAGE_SIZE));
    }

    public static int saveEntityData(String appId, EntityVersion entity, GroupedFilter filter)
            throws SoapException, IOException, TokenException {
        return saveEntityData(appId, entity, filter, false);
    }

    /**
     * @param deleteNotMatching the filter selects rows that no longer match the entity's filter:
     *                          they are deleted locally instead of stored
     */
    public static int saveEntityData(String appId, EntityVersion entity, GroupedFilter filter, boolean deleteNotMatching)
            throws SoapException, IOException, TokenException {
        return saveEntityData(entity, deleteNotMatching,
                (e, first) -> ServiceManager.getDataEntityWithGroupedFilter(e, filter, first, PAGE_SIZE));
    }

    private interface PageReader {
        void read(EntityVersion entity, int firstRow) throws SoapException, IOException, TokenException;
    }

    private static int saveEntityData(EntityVersion entity, boolean delete, PageReader reader)
            throws SoapException, IOException, TokenException {
        // The listener is read once, so the begin and finish calls go to the same listener even if
        // another one is set during the download.
        OnSaveEntityDataListener listener = sOnSaveEntityDataListener;
        if (listener != null) listener.onBeginSaveData(entity.getName());
        DatabaseManager databaseManager = Global.getDatabaseManager();
        int total = 0;
        int count;
        // Pages are read until one comes back shorter than PAGE_SIZE, and the running total is the
        // next page's first row. For example, 250 rows are read as 100 at 0, 100 at 100 and 50 at
        // 200, giving a total of 250. When the count is an exact multiple of PAGE_SIZE, one more
        // call returns an empty page that ends the loop.
        do {
            // The reader fills this same entity, so it is emptied before each page. Otherwise the
            // count and the insert or delete would also cover the rows of earlier pages.
            entity.clearRows();
            reader.read(entity, total);
            count = entity.getRowsCount();
            // An empty page touches no table.
            if (count > 0) {
                if (delete) {
                    databaseManager.deleteRows(entity);
                } else {
                    databaseManager.insertEntity(entity);
                }
            }
            total += count;
        } while (count >= PAGE_SIZE);
        // The entity is left without rows once its data is stored.
        entity.clearRows();
        if (listener != null) listener.onFinishSaveData(entity.getName());
        return total;
    }

    /**
     * Stores one page of an update package's entity data. Each row maps column names to values
     * ("TipoOperacion" "D" marks a deleted row); a BINARY value names a file of the package
     * (under tempDir), which is moved to the application's blobs folder.
     *
     * @return rows stored or deleted
     */
    public static int savePkgEntityData(File tempDir, long appId, EntityVersion entity, PkgEntityResponse response)
            throws IOException {
        // The rows are set on a clone, so the entity passed in keeps its own data.
        EntityVersion page = entity.clone();
        ArrayList<String> states = new ArrayList<>();
        Entity rows = new Entity(entity.getName());
        for (Map<String, Object> data : response.getData().getData()) {
            EntityRow row = new EntityRow(entity.getName());
            for (Map.Entry<String, Object> column : data.entrySet()) {
                Object value = column.getValue();
                FieldVersion field = entity.getColumnByName(column.getKey());
                // A whole Double is written without its fraction: 7.0 becomes "7", while 7.5 stays
                // "7.5".
                String text = value == null ? null : value instanceof Double && (Double) value % 1 == 0
                        ? String.valueOf(((Double) value).longValue()) : String.valueOf(value);
                // Only a non-empty BINARY value that names an existing file of the package is
                // replaced. Otherwise the name is stored as it came.
                if (field != null && "BINARY".equals(field.getFieldType()) && !TextUtils.isEmpty(text)) {
                    File blob = new File(tempDir, text);
                    if (blob.exists()) {
                        // The file keeps its own name under the application's blobs folder, and
                        // the stored value becomes its full path there.
                        File target = new File(Path.getBlobsDir(String.valueOf(appId)), blob.getName());
                        FilesUtil.copyFile(blob, target);
                        text = target.getAbsolutePath();
                    }
                }
                row.addColumn(column.getKey(), text);
            }
            // $PK is built from the PK fields only when the package did not send one.
            if (row.getColumnValue("$PK") == null) {
                row.addColumn("$PK", getPKValue(entity, row));
            }
            // There is one state per row, in the same order as the rows.
            states.add("D".equals(row.getColumnValue("TipoOperacion")) ? "Deleted" : "Added");
            rows.addRow(row);
        }
        page.setXmlDataSerialized(new DataSerialized(rows));
        page.setXmlRowState(states);
        Global.getDatabaseManager().insertEntity(page);
        // Deleted rows are counted too.
        return rows.getRows().size();
    }

    //endregion

    //region Pending data

    /**
     * Rows of all the entity tables pending to send.
     */
    public static int getDataPendingCount() {
        DatabaseManager databaseManager = Global.getDatabaseManager();
        String[] entityNames = databaseManager.getEntityNames();
        // No entity tables means nothing is pending.
        return entityNames == null ? 0 : databaseManager.getRowsCount(entityNames);
    }

    /**
     * Rows of the entity pending to send, changed before the date (milliseconds).
     */
    public static int getDataPendingCount(String entityName, long date) {
        return Global.getDatabaseManager().getRowsCount(entityName, date);
    }

    /**
     * Adds the columns to every entity table that lacks them.
     */
    public static void addNewEntityColumns(ColumnDefinition[] columns) {
        DatabaseManager databaseManager = Global.getDatabaseManager();
        String[] entityNames = databaseManager.getEntityNames();
        if (entityNames != null) {
            for (String entityName : entityNames) {
                databaseManager.alterTable(entityName, columns);
            }
        }
    }

    //endregion

    //region Entity definitions

    /**
     * Entities of every application on disk, each name once: for each application its principal
     * entity, then its children (parents before their children), then its masters.
     */
    public static ArrayList<EntityVersion> getEntities() {
        ArrayList<EntityVersion> entities = new ArrayList<>();
        ArrayList<String> names = new ArrayList<>();
        ArrayList<ApplicationVersion> apps = ApplicationManager.getApplicationsListFromDisk();
        if (apps != null) {
            for (ApplicationVersion app : apps) {
                // Each application is loaded again from disk by its identity, to get its schema.
                ApplicationVersion appDisk = ApplicationManager.loadAppFromDisk(app.getIdApplication().getString());
                for (EntityVersion entity : getAllEntities(appDisk)) {
                    // When two applications share an entity name, the first application's entity
                    // is kept.
                    if (!names.contains(entity.getName())) {
                        names.add(entity.getName());
                        entities.add(entity);
                    }
                }
            }
        }
        return entities;
    }

    /**
     * Entities of the application's schema: principal, children (parents first), masters.
     */
    public static ArrayList<EntityVersion> getAllEntities(ApplicationVersion app) {
        // A null application yields an empty list.
        return getAllEntities(app != null ? app.getSchemaVersion() : null);
    }

    public static ArrayList<String> getApplicationEntityNames(SchemaVersion schemaVersion) {
        ArrayList<String> names = new ArrayList<>();
        for (EntityVersion entity : getAllEntities(schemaVersion)) {
            if (!names.contains(entity.getName()))
                names.add(entity.getName());
        }
        return names;
    }

    public static boolean checkIfEntityExists(String entityName, SchemaVersion schemaVersion) {
        return getEntity(entityName, schemaVersion) != null;
    }

    /**
     * Null when the schema has no entity with that name.
     */
    public static EntityType getEntityType(String entityName, SchemaVersion schemaVersion) {
        DefinitionSchema schema = getDefinitionSchema(schemaVersion);
        if (schema == null)
            return null;
        EntityWork principal = schema.getPrincipal();
        // The name must not be null. A principal match wins over a child, and a child over a
        // master, when names repeat.
        if (principal != null && principal.getEntity() != null && entityName.equals(principal.getEntity().getName()))
            return EntityType.Principal;
        // Children are searched at any depth.
        if (principal != null && findEntity(principal.getChildrens(), entityName) != null)
            return EntityType.Child;
        if (schema.getMasters() != null) {
            for (EntityVersion master : schema.getMasters()) {
                if (entityName.equals(master.getName()))
                    return EntityType.Master;
            }
        }
        return null;
    }

    public static EntityVersion getEntity(String entityName, SchemaVersion schemaVersion) {
        for (EntityVersion entity : getAllEntities(schemaVersion)) {
            // This returns the first match in principal, children, masters order. A null schema
            // yields null.
            if (entity.getName().equals(entityName))
                return entity;
        }
        return null;
    }

    /**
     * The entity of the schema with that identity; null if there is none.
     */
    public static EntityVersion getEntity(long entityId, SchemaVersion schemaVersion) {
        for (EntityVersion entity : getAllEntities(schemaVersion)) {
            // Entities without an identity never match.
            if (entity.getIdentity() != null && entity.getIdentity().getLong() == entityId)
                return entity;
        }
        return null;
    }

    private static ArrayList<EntityVersion> getAllEntities(SchemaVersion schemaVersion) {
        ArrayList<EntityVersion> entities = new ArrayList<>();
        DefinitionSchema schema = getDefinitionSchema(schemaVersion);
        if (schema != null) {
            EntityWork principal = schema.getPrincipal();
            // Without a principal entity, its children are skipped as well, and only the masters
            // are listed.
            if (principal != null && principal.getEntity() != null) {
                entities.add(principal.getEntity());
                addChildren(entities, principal.getChildrens());
            }
            if (schema.getMasters() != null)
                entities.addAll(schema.getMasters());
        }
        return entities;
    }

    private static DefinitionSchema getDefinitionSchema(SchemaVersion schemaVersion) {
        return schemaVersion != null ? schemaVersion.getDefinitionSchema() : null;
    }

    private static void addChildren(ArrayList<EntityVersion> entities, ArrayList<EntityWork> children) {
        if (children == null)
            return;
        for (EntityWork child : children) {
            if (child.getEntity() != null)
                entities.add(child.getEntity());
            // Depth-first, so each parent comes before its own children. A child without an entity
            // is skipped, but its children are still added.
            addChildren(entities, child.getChildrens());
        }
    }

    private static EntityVersion findEntity(ArrayList<EntityWork> children, String entityName) {
        if (children == null)
            return null;
        for (EntityWork child : children) {
            if (child.getEntity() != null && entityName.equals(child.getEntity().getName()))
                return child.getEntity();
            EntityVersion entity = findEntity(child.getChildrens(), entityName);
            if (entity != null)
                return entity;
        }
        return null;
    }

    //endregion

    //region Rows

    /**
     * True when the row is marked to be deleted locally once sent ($delete = "true"); false for a
     * null row.
     */
    public static boolean checkIfRowDelete(EntityRow row) {
        // The value must be exactly "true"; any other value, or none, is false.
        return row != null && "true".equals(row.getColumnValue("$delete"));
    }

    public static void removeDeleteField(EntityRow row) {
        row.deleteColumn("$delete");
    }

    public static void removePKField(EntityRow row) {
        row.deleteColumn("$PK");
    }

    public static void removeOperationId(EntityRow row) {
        row.deleteColumn("$operation_id");
    }

    /**
     * The row's $PK: the values of the entity's PK fields in column order, joined by "|" (a
     * missing value counts as empty).
     */
    public static String getPKValue(EntityVersion entityVersion, EntityRow row) {
        ArrayList<String> values = new ArrayList<>();
        for (FieldVersion field : entityVersion.getColumns()) {
            // PK fields are taken in the entity's column order. For example, a row with A = "x"
            // and no B gives "x|".
            if (field.isPK()) {
                String value = row.getColumnValue(field.getName());
                values.add(value != null ? value : "");
            }
        }
        return TextUtils.join("|", values);
    }

    /**
     * Takes the row's columns out of the fields it has pending to send.
     */
    public static void clearUpdateFields(EntityRow row) {
        Global.getDatabaseManager().clearUpdateFields(row.getTableName(), row);
    }

    /**
     * Name a blob file travels under: the entity and field identities and the row's $PK before the
     * file's own name, e.g. "12_40_A|7_photo.jpg".
     */
    public static String getBlobFileName(String entityId, String fieldId, String fileName, String pk) {
        // The $PK goes before the file name.
        return String.format("%s_%s_%s_%s", entityId, fieldId, pk, fileName);
    }

    //endregion
}
