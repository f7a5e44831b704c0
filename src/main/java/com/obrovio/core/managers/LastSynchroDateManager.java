package com.obrovio.core.managers;

import com.obrovio.core.globals.Global;
import com.obrovio.sqliteprovider.connectors.InternalConnector.LastSynchroType;

import java.util.HashMap;

/**
 * Dates of the last download of each thing kept in step with the server (table
 * _Last_Synchro_Date), as the server gave them; the next download asks only for what changed after
 * them. Every getter returns null when that thing was never downloaded.
 *
 * Entity dates are kept per application and entity name; resource dates per application and
 * layout (the client's resources have neither, an application's own resources no layout); the
 * platform and language resources and the application list have one date each.
 */
public class LastSynchroDateManager {

    /**
     * Read directly, by its TYPE, NAME and APP_ID columns, only where a lookup spans more than one
     * key: the master entity date and the cleanup of layout dates.
     */
    private static final String SYNCHRO_DATE_TABLE = "_Last_Synchro_Date";
    /**
     * Stored in the layout slot of a resource row with no application, so
     * getLastSynchroDateForResources(null, "AMPlus") reads this same date.
     */
    private static final String AMPLUS_RESOURCES = "AMPlus";
    /**
     * Same slot as above: getLastSynchroDateForResources(null, "Language") reads the language
     * resources date.
     */
    private static final String LANGUAGE_RESOURCES = "Language";

    //region Applications

    public static String getLastSynchroDateForApplications() {
        // Both keys null: a single date for the whole application list.
        return Global.getDatabaseManager().getLastSynchroDate(LastSynchroType.APPLICATION, null, null);
    }

    public static void saveLastSynchroDateForApplications(String date) {
        Global.getDatabaseManager().saveLastSynchroDate(LastSynchroType.APPLICATION, null, null, date);
    }

    public static void deleteLastSynchroDateForApplications() {
        Global.getDatabaseManager().deleteLastSynchroDate(LastSynchroType.APPLICATION, null, null);
    }

    //endregion

    //region Entities

    public static String getLastSynchroDateForEntity(String appId, String entityName) {
        return Global.getDatabaseManager().getLastSynchroDate(LastSynchroType.ENTITY, appId, entityName);
    }

    public static void saveLastSynchroDateForEntity(String appId, String entityName, String date) {
        Global.getDatabaseManager().saveLastSynchroDate(LastSynchroType.ENTITY, appId, entityName, date);
    }

    public static void deleteLastSynchroDateForEntity(String appId, String entityName) {
        Global.getDatabaseManager().deleteLastSynchroDate(LastSynchroType.ENTITY, appId, entityName);
    }

    /**
     * A master entity's table is shared by the applications that use it: the date of its latest
     * download, by any application.
     */
    public static String getLastSynchroDateForMasterEntity(String entityName) {
        HashMap<String, String> conditions = new HashMap<>();
        // Matched on type and name only, so the rows of every application that downloaded this
        // entity come back.
        conditions.put("TYPE", LastSynchroType.ENTITY.name());
        conditions.put("NAME", entityName);
        // The brackets quote DATE in the SQL; the row map is read under the bare name.
        HashMap<String, String>[] rows = Global.getDatabaseManager().getData(SYNCHRO_DATE_TABLE, new String[]{"rowid", "[DATE]"}, conditions);
        String date = null;
        // The highest rowid is taken as the row saved last; with no rows the result stays null.
        long lastRowId = -1;
        for (HashMap<String, String> row : rows) {
            long rowId = Long.parseLong(row.get("rowid"));
            if (rowId > lastRowId) {
                lastRowId = rowId;
                date = row.get("DATE");
            }
        }
        return date;
    }

    //endregion

    //region Resources

    public static String getLastSynchroDateForAMPlusResources() {
        return Global.getDatabaseManager().getLastSynchroDate(LastSynchroType.RESOURCE, null, AMPLUS_RESOURCES);
    }

    public static void saveLastSynchroDateForAMPlusResources(String date) {
        Global.getDatabaseManager().saveLastSynchroDate(LastSynchroType.RESOURCE, null, AMPLUS_RESOURCES, date);
    }

    public static String getLastSynchroDateForLanguageResources() {
        return Global.getDatabaseManager().getLastSynchroDate(LastSynchroType.RESOURCE, null, LANGUAGE_RESOURCES);
    }

    public static void saveLastSynchroDateForLanguageResources(String date) {
        Global.getDatabaseManager().saveLastSynchroDate(LastSynchroType.RESOURCE, null, LANGUAGE_RESOURCES, date);
    }

    /**
     * @param appId    null for the client's resources
     * @param layoutId null for the application's own resources
     */
    public static String getLastSynchroDateForResources(String appId, String layoutId) {
        return Global.getDatabaseManager().getLastSynchroDate(LastSynchroType.RESOURCE, appId, layoutId);
    }

    public static void saveLastSynchroDateForResources(String appId, String layoutId, String date) {
        Global.getDatabaseManager().saveLastSynchroDate(LastSynchroType.RESOURCE, appId, layoutId, date);
    }

    public static void deleteLastSynchroDateForResources(String appId, String layoutId) {
        Global.getDatabaseManager().deleteLastSynchroDate(LastSynchroType.RESOURCE, appId, layoutId);
    }

    /**
     * Of the application's resource dates keeps its own and the layout's: those of other layouts
     * (e.g. the one it had before) are deleted.
     */
    public static void keepOnlyLayoutSynchroDate(String appId, String layoutId) {
        DatabaseManager databaseManager = Global.getDatabaseManager();
        // Both dates are read before the delete, which removes every resource row of the
        // application, these two included.
        String appDate = getLastSynchroDateForResources(appId, null);
        String layoutDate = getLastSynchroDateForResources(appId, layoutId);
        HashMap<String, String> conditions = new HashMap<>();
        conditions.put("TYPE", LastSynchroType.RESOURCE.name());
        conditions.put("APP_ID", appId);
        databaseManager.delete(SYNCHRO_DATE_TABLE, conditions);
        // Only dates that existed are written back, so no date appears for a layout never
        // downloaded.
        if (appDate != null)
            saveLastSynchroDateForResources(appId, null, appDate);
        if (layoutDate != null)
            saveLastSynchroDateForResources(appId, layoutId, layoutDate);
    }

    //endregion
}
