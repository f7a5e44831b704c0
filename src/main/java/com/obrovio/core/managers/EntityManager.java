package com.obrovio.core.managers;

import android.text.TextUtils;

import com.obrovio.core.exceptions.TokenException;
import com.obrovio.core.globals.Global;
import com.obrovio.data.services.applications.ApplicationVersion;
import com.obrovio.data.services.applications.DefinitionSchema;
import com.obrovio.data.services.applications.SchemaVersion;
import com.obrovio.data.services.entities.EntityRow;
import com.obrovio.data.services.entities.EntityVersion;
import com.obrovio.data.services.entities.EntityWork;
import com.obrovio.data.services.entities.FieldVersion;
import com.obrovio.data.services.entities.FilterGroup;
import com.obrovio.sqliteprovider.connectors.entities.ColumnDefinition;
import com.obrovio.webservice.objects.SoapException;

import java.io.IOException;
import java.util.ArrayList;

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

    //region Pending data

    /**
     * Rows of all the entity tables pending to send.
     */
    public static int getDataPendingCount() {
        DatabaseManager databaseManager = Global.getDatabaseManager();
        String[] entityNames = databaseManager.getEntityNames();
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
                ApplicationVersion appDisk = ApplicationManager.loadAppFromDisk(app.getIdApplication().getString());
                for (EntityVersion entity : getAllEntities(appDisk)) {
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
        if (principal != null && principal.getEntity() != null && entityName.equals(principal.getEntity().getName()))
            return EntityType.Principal;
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

    //region Entity data download

    static final int DOWNLOAD_PAGE_ROWS = 100;

    /**
     * Downloads the server's rows of the entity that match the filter, page after page, and stores
     * them in its table as received rows (not to send). The entity keeps the last page.
     *
     * @return the number of rows downloaded
     */
    public static int saveEntityData(String appId, EntityVersion entity, FilterGroup filter)
            throws SoapException, IOException, TokenException {
        DatabaseManager dbm = Global.getDatabaseManager();
        dbm.createEntity(entity);
        int total = 0;
        int rows;
        do {
            ServiceManager.getDataEntity(entity, filter, total, DOWNLOAD_PAGE_ROWS);
            rows = entity.getXmlDataSerialized() != null && entity.getXmlDataSerialized().getEntity() != null
                    ? entity.getXmlDataSerialized().getEntity().getRows().size() : 0;
            if (rows > 0)
                dbm.insertEntity(entity);
            total += rows;
        } while (rows == DOWNLOAD_PAGE_ROWS);
        return total;
    }

    //endregion

    //region Rows

    /**
     * True when the row is marked to be deleted locally once sent ($delete = "true"); false for a
     * null row.
     */
    public static boolean checkIfRowDelete(EntityRow row) {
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
        return String.format("%s_%s_%s_%s", entityId, fieldId, pk, fileName);
    }

    //endregion
}
