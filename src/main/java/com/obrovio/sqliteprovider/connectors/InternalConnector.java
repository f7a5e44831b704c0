package com.obrovio.sqliteprovider.connectors;

import android.content.ContentValues;
import android.database.Cursor;

import com.obrovio.data.services.entities.DeviceInfo;
import com.obrovio.data.services.fieldservices.Attachment;
import com.obrovio.data.services.fieldservices.ElementContract;
import com.obrovio.data.services.fieldservices.TaskMobileContract;
import com.obrovio.data.services.fieldservices.TemplateGroupElementContract;
import com.obrovio.data.services.fieldservices.TemplateMobileContract;
import com.obrovio.data.services.sgf.PositionInfo;
import com.obrovio.data.services.sgf.PositionInfoList;
import com.obrovio.data.services.sgf.TrackingInfo;
import com.obrovio.data.services.sgf.Vehicle;
import com.obrovio.data.services.sgf.VehicleAlarm;
import com.obrovio.data.services.sgf.VehicleState;
import com.obrovio.data.services.token.Credentials;
import com.obrovio.data.services.users.UserContract;
import com.obrovio.sqliteprovider.connectors.internal.ResourceRow;
import com.obrovio.utils.serializer.JsonHelper;

import java.util.ArrayList;

import org.sqlite.database.sqlite.SQLiteDatabase;

/**
 * The app's own tables (those whose names start with "_"): stored credentials, synchronisation
 * dates, device readings, users, downloaded resources, fleet tracking and field services.
 * Objects that come from the server are kept whole as JSON in a DATA column, next to the columns
 * they are looked up by; lists come in rowid order (insertion order, or the id where the id is the
 * integer primary key).
 */
public class InternalConnector extends BaseConnector {

    /**
     * Stored by name() in [TYPE], so renaming a constant orphans the dates already saved under it.
     */
    public enum LastSynchroType {
        ENTITY,
        RESOURCE,
        APPLICATION
    }

    public InternalConnector(String key) {
        super(key);
    }

    /**
     * Creates the tables that do not exist yet; existing tables and their rows are kept.
     */
    public void initDB() {
        // IF NOT EXISTS never alters a table that is already there, so a changed column list here
        // does not reach existing databases. _Login, _Last_Synchro_Date and _Resources_List have
        // no key; their writers delete before inserting to keep one row. The LOGIN key's NOCASE
        // collation makes user replacement and lookup ignore case.
        String[] tables = new String[]{
                "CREATE TABLE IF NOT EXISTS _Login ([LOGIN] TEXT, [PASSWORD] TEXT, [CLIENT] TEXT)",
                "CREATE TABLE IF NOT EXISTS _Last_Synchro_Date ([TYPE] TEXT NOT NULL, [APP_ID] TEXT, [NAME] TEXT, [DATE] TEXT)",
                "CREATE TABLE IF NOT EXISTS _DeviceInfo ([DATA] TEXT)",
                "CREATE TABLE IF NOT EXISTS _UserList ([LOGIN] TEXT PRIMARY KEY COLLATE NOCASE, [DATA] TEXT)",
                "CREATE TABLE IF NOT EXISTS _Resources_List ([ID] INTEGER, [PATH] TEXT, [TYPE] TEXT)",
                "CREATE TABLE IF NOT EXISTS _Tracking_Position ([DATA] TEXT)",
                "CREATE TABLE IF NOT EXISTS _Tracking_Info ([DATA] TEXT)",
                "CREATE TABLE IF NOT EXISTS _Vehicles ([UID] INTEGER PRIMARY KEY, [DATA] TEXT)",
                "CREATE TABLE IF NOT EXISTS _Vehicle_States ([ID] INTEGER PRIMARY KEY, [AUTO] TEXT, [DATA] TEXT)",
                "CREATE TABLE IF NOT EXISTS _Vehicle_Alarms ([ID] INTEGER PRIMARY KEY, [AUTO] TEXT, [DATA] TEXT)",
                "CREATE TABLE IF NOT EXISTS _Alarm_Logs ([DATA] TEXT)",
                "CREATE TABLE IF NOT EXISTS _FieldServicesTemplates ([ID] INTEGER PRIMARY KEY, [CORRECTIVE] INTEGER, [DATA] TEXT)",
                "CREATE TABLE IF NOT EXISTS _FieldServicesTasks ([ID] INTEGER PRIMARY KEY, [CORRECTIVE] INTEGER, [DATA] TEXT)",
                "CREATE TABLE IF NOT EXISTS _FieldServicesTemplateTask ([ID_TEMPLATE] INTEGER, [ID_TASK] INTEGER, PRIMARY KEY ([ID_TEMPLATE], [ID_TASK]))",
                "CREATE TABLE IF NOT EXISTS _FieldServicesElements ([ID] INTEGER PRIMARY KEY, [DATA] TEXT)",
                "CREATE TABLE IF NOT EXISTS _FieldServicesGroupElementTemplate ([ID_GROUP] INTEGER, [ID_TEMPLATE] INTEGER, [ID_ELEMENT] INTEGER, PRIMARY KEY ([ID_GROUP], [ID_TEMPLATE], [ID_ELEMENT]))",
                "CREATE TABLE IF NOT EXISTS _FieldServicesAttachments ([ID] INTEGER PRIMARY KEY, [ID_OWNER] INTEGER, [DATA] TEXT)"
        };
        for (String sql : tables)
            mDb.execSQL(sql);
    }

    /* _Login: the credentials of the last user who logged in online */

    public Credentials getCredentials() {
        Credentials credentials = null;
        // insertCredentials keeps at most one row. Returns null when no one has logged in online.
        Cursor cursor = mDb.rawQuery("SELECT [LOGIN], [PASSWORD], [CLIENT] FROM _Login LIMIT 1", null);
        if (cursor.moveToFirst())
            credentials = new Credentials(cursor.getString(0), cursor.getString(1), cursor.getString(2));
        cursor.close();
        return credentials;
    }

    /**
     * Replaces the stored credentials: only one user is kept.
     */
    public void insertCredentials(String login, String password, String client) {
        ContentValues values = new ContentValues();
        values.put("[LOGIN]", login);
        values.put("[PASSWORD]", password);
        values.put("[CLIENT]", client);
        // Delete and insert commit together, so a failed insert leaves the old credentials.
        beginTransaction();
        try {
            mDb.delete("_Login", null, null);
            mDb.insert("_Login", null, values);
            setTransactionSuccessful();
        } finally {
            endTransaction();
        }
    }

    /**
     * Offline login: true when they are the stored credentials. Login and client are compared
     * ignoring case, as they are when a user change is detected; the password must match exactly.
     */
    public boolean login(String login, String password, String client) {
        // COLLATE NOCASE folds only ASCII letters. The password uses the default, exact
        // comparison.
        return check("SELECT 1 FROM _Login WHERE [LOGIN]=? COLLATE NOCASE AND [PASSWORD]=? AND [CLIENT]=? COLLATE NOCASE",
                new String[]{login, password, client});
    }

    /* _Last_Synchro_Date: date of the last download of an entity, resources or the application list */

    /**
     * appId and name identify the date within its type (e.g. application id and entity name, or
     * application id and layout id for resources); either may be null.
     */
    public String getLastSynchroDate(LastSynchroType type, String appId, String name) {
        String date = null;
        ArrayList<String> args = new ArrayList<>();
        // Newest row first in case several match. saveLastSynchroDate normally keeps just one.
        Cursor cursor = mDb.query("_Last_Synchro_Date", new String[]{"[DATE]"}, synchroDateWhere(type, appId, name, args),
                args.toArray(new String[0]), null, null, "rowid DESC");
        if (cursor.moveToFirst())
            date = cursor.getString(0);
        cursor.close();
        return date;
    }

    public void saveLastSynchroDate(LastSynchroType type, String appId, String name, String date) {
        ContentValues values = new ContentValues();
        values.put("[TYPE]", type.name());
        values.put("[APP_ID]", appId);
        values.put("[NAME]", name);
        values.put("[DATE]", date);
        beginTransaction();
        try {
            // The table has no key, so the earlier date is removed in the same transaction to keep
            // one row per type, appId and name.
            deleteLastSynchroDate(type, appId, name);
            mDb.insert("_Last_Synchro_Date", null, values);
            setTransactionSuccessful();
        } finally {
            endTransaction();
        }
    }

    public void deleteLastSynchroDate(LastSynchroType type, String appId, String name) {
        ArrayList<String> args = new ArrayList<>();
        mDb.delete("_Last_Synchro_Date", synchroDateWhere(type, appId, name, args), args.toArray(new String[0]));
    }

    /**
     * Deletes every date except those of the entities named in excludedEntities.
     */
    public void deleteLastSynchroDate(String[] excludedEntities) {
        ArrayList<String> args = new ArrayList<>();
        // Example: {"A","B"} gives "NOT ([TYPE]=? AND [NAME] IN (?,?))" with arguments ENTITY, A,
        // B. With a null or empty array the list is "()", which SQLite treats as false, so every
        // date is deleted.
        String where = "NOT ([TYPE]=? AND [NAME] IN (" + placeholders(excludedEntities) + "))";
        args.add(LastSynchroType.ENTITY.name());
        addAll(args, excludedEntities);
        mDb.delete("_Last_Synchro_Date", where, args.toArray(new String[0]));
    }

    /**
     * Deletes the dates of one type, except those whose name is in excludedNames.
     */
    public void deleteLastSynchroDate(String[] excludedNames, LastSynchroType type) {
        ArrayList<String> args = new ArrayList<>();
        // The IS NULL branch is needed because NOT IN on a NULL name yields NULL and would not
        // match, so dates without a name are deleted too. An empty list deletes every date of the
        // type.
        String where = "[TYPE]=? AND ([NAME] IS NULL OR [NAME] NOT IN (" + placeholders(excludedNames) + "))";
        args.add(type.name());
        addAll(args, excludedNames);
        mDb.delete("_Last_Synchro_Date", where, args.toArray(new String[0]));
    }

    public void deleteLastSynchroDate(LastSynchroType type) {
        mDb.delete("_Last_Synchro_Date", "[TYPE]=?", new String[]{type.name()});
    }

    private String synchroDateWhere(LastSynchroType type, String appId, String name, ArrayList<String> args) {
        // Arguments are added in the same order as their placeholders.
        args.add(type.name());
        StringBuilder where = new StringBuilder("[TYPE]=?");
        // "=?" never matches NULL in SQL, so a null appId or name needs IS NULL to find its row.
        if (appId == null) {
            where.append(" AND [APP_ID] IS NULL");
        } else {
            where.append(" AND [APP_ID]=?");
            args.add(appId);
        }
        if (name == null) {
            where.append(" AND [NAME] IS NULL");
        } else {
            where.append(" AND [NAME]=?");
            args.add(name);
        }
        return where.toString();
    }

    /* _DeviceInfo: readings waiting to be sent, oldest first */

    public void insertDeviceInfo(DeviceInfo deviceInfo) {
        // Only DATA is stored, so every reading is a new row with a higher rowid.
        insertData("_DeviceInfo", new ContentValues(), deviceInfo);
    }

    public ArrayList<DeviceInfo> getDeviceInfoList() {
        return readData("SELECT [DATA] FROM _DeviceInfo ORDER BY rowid", null, DeviceInfo.class);
    }

    /**
     * Deletes the oldest reading, the one getDeviceInfoList gives first (it has just been sent).
     */
    public void deleteLastDeviceInfo() {
        // On an empty table the subquery gives NULL and nothing is deleted.
        mDb.execSQL("DELETE FROM _DeviceInfo WHERE rowid = (SELECT MIN(rowid) FROM _DeviceInfo)");
    }

    public void deleteDeviceInfo() {
        mDb.delete("_DeviceInfo", null, null);
    }

    /* _UserList: users of the client, by login (ignoring case) */

    public UserContract getUser(String login) {
        // The comparison uses the column's NOCASE collation, so the login's case does not matter.
        ArrayList<UserContract> users = readData("SELECT [DATA] FROM _UserList WHERE [LOGIN]=?", new String[]{login}, UserContract.class);
        return users.isEmpty() ? null : users.get(0);
    }

    public ArrayList<UserContract> getUserList() {
        return readData("SELECT [DATA] FROM _UserList ORDER BY rowid", null, UserContract.class);
    }

    /**
     * A user already stored under the same login is replaced.
     */
    public void insertUser(UserContract user) {
        ContentValues values = new ContentValues();
        // LOGIN is the key. The replaced row gets a new rowid and so moves to the end of
        // getUserList.
        values.put("[LOGIN]", user.getLogin());
        insertData("_UserList", values, user);
    }

    public void insertUsers(ArrayList<UserContract> users) {
        if (users == null)
            return;
        // One transaction for the whole list.
        beginTransaction();
        try {
            for (UserContract user : users)
                insertUser(user);
            setTransactionSuccessful();
        } finally {
            endTransaction();
        }
    }

    public void deleteAllUsers() {
        mDb.delete("_UserList", null, null);
    }

    /* _Resources_List: resource files saved on the device */

    public ArrayList<ResourceRow> getResourcesList(String type) {
        ArrayList<ResourceRow> rows = new ArrayList<>();
        Cursor cursor = mDb.rawQuery("SELECT [ID], [PATH], [TYPE] FROM _Resources_List WHERE [TYPE]=? ORDER BY rowid", new String[]{type});
        while (cursor.moveToNext())
            rows.add(new ResourceRow(cursor.getLong(0), cursor.getString(1), cursor.getString(2)));
        cursor.close();
        return rows;
    }

    /**
     * The row of the same resource (id and type) is replaced, so a downloaded again resource
     * keeps one row.
     */
    public void insertResource(ResourceRow row) {
        ContentValues values = new ContentValues();
        values.put("[ID]", row.getId());
        values.put("[PATH]", row.getPath());
        values.put("[TYPE]", row.getType());
        beginTransaction();
        try {
            // No key exists, so the old row is deleted first. The id is bound as text but still
            // matches, as the INTEGER column's affinity converts it.
            mDb.delete("_Resources_List", "[ID]=? AND [TYPE]=?", new String[]{String.valueOf(row.getId()), row.getType()});
            mDb.insert("_Resources_List", null, values);
            setTransactionSuccessful();
        } finally {
            endTransaction();
        }
    }

    public void deleteResourceByPath(String path) {
        // Deletes every row with that path, whatever its id or type.
        mDb.delete("_Resources_List", "[PATH]=?", new String[]{path});
    }

    /**
     * True when more than one row points to the file, so deleting one resource must keep it.
     */
    public boolean isResourceDuplicated(String path) {
        Cursor cursor = mDb.rawQuery("SELECT COUNT(*) FROM _Resources_List WHERE [PATH]=?", new String[]{path});
        // Checked before deleting the file: with a count above 1 another resource still uses it.
        boolean duplicated = cursor.moveToFirst() && cursor.getInt(0) > 1;
        cursor.close();
        return duplicated;
    }

    public void deleteResourcesList() {
        mDb.delete("_Resources_List", null, null);
    }

    /* _Tracking_Position: positions waiting to be sent, oldest first */

    public void insertPositionInfo(PositionInfo positionInfo) {
        insertData("_Tracking_Position", new ContentValues(), positionInfo);
    }

    /**
     * The oldest positions, at most count of them.
     */
    public PositionInfoList getPositionInfoList(int count) {
        PositionInfoList list = new PositionInfoList();
        // LIMIT takes the bound text as an integer. A negative count means no limit in SQLite, so
        // every position is returned.
        for (PositionInfo position : readData("SELECT [DATA] FROM _Tracking_Position ORDER BY rowid LIMIT ?",
                new String[]{String.valueOf(count)}, PositionInfo.class))
            list.add(position);
        return list;
    }

    /**
     * Deletes the oldest positions, at most count of them: those getPositionInfoList(count) gave.
     */
    public void deleteLastPositionInfo(int count) {
        // Same order and limit as getPositionInfoList. Positions inserted since then have higher
        // rowids, so exactly the ones read are removed.
        mDb.delete("_Tracking_Position", "rowid IN (SELECT rowid FROM _Tracking_Position ORDER BY rowid LIMIT ?)",
                new String[]{String.valueOf(count)});
    }

    public void deletePositionInfo() {
        mDb.delete("_Tracking_Position", null, null);
    }

    /* _Tracking_Info: the one record of the chosen vehicle and state */

    public TrackingInfo getTrackingInfo() {
        // insertTrackingInfo keeps at most one row.
        ArrayList<TrackingInfo> list = readData("SELECT [DATA] FROM _Tracking_Info LIMIT 1", null, TrackingInfo.class);
        return list.isEmpty() ? null : list.get(0);
    }

    public void insertTrackingInfo(TrackingInfo trackingInfo) {
        beginTransaction();
        try {
            // Delete and insert commit together, so a failure keeps the previous record.
            deleteTrackingInfo();
            insertData("_Tracking_Info", new ContentValues(), trackingInfo);
            setTransactionSuccessful();
        } finally {
            endTransaction();
        }
    }

    public void deleteTrackingInfo() {
        mDb.delete("_Tracking_Info", null, null);
    }

    /* _Vehicles, _Vehicle_States, _Vehicle_Alarms, _Alarm_Logs */

    public ArrayList<Vehicle> getVehicles() {
        return readData("SELECT [DATA] FROM _Vehicles ORDER BY rowid", null, Vehicle.class);
    }

    public Vehicle getVehicleByUID(long vehicleUID) {
        // UID is the INTEGER PRIMARY KEY, i.e. the rowid, so this is a direct key lookup.
        ArrayList<Vehicle> list = readData("SELECT [DATA] FROM _Vehicles WHERE [UID]=?", new String[]{String.valueOf(vehicleUID)}, Vehicle.class);
        return list.isEmpty() ? null : list.get(0);
    }

    public void insertVehicles(ArrayList<Vehicle> vehicles) {
        if (vehicles == null)
            return;
        beginTransaction();
        try {
            for (Vehicle vehicle : vehicles) {
                ContentValues values = new ContentValues();
                values.put("[UID]", vehicle.getVehicleUID());
                insertData("_Vehicles", values, vehicle);
            }
            setTransactionSuccessful();
        } finally {
            endTransaction();
        }
    }

    public void deleteVehicles() {
        mDb.delete("_Vehicles", null, null);
    }

    public VehicleState getVehicleStateById(int id) {
        ArrayList<VehicleState> list = readData("SELECT [DATA] FROM _Vehicle_States WHERE [ID]=?", new String[]{String.valueOf(id)}, VehicleState.class);
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * The states set automatically (auto true) or those a user chooses (auto false).
     */
    public ArrayList<VehicleState> getVehicleStatesAuto(boolean auto) {
        // [AUTO] holds "true" or "false" from String.valueOf, and the argument is built the same
        // way.
        return readData("SELECT [DATA] FROM _Vehicle_States WHERE [AUTO]=? ORDER BY rowid", new String[]{String.valueOf(auto)}, VehicleState.class);
    }

    public void insertVehicleStates(ArrayList<VehicleState> states) {
        if (states == null)
            return;
        beginTransaction();
        try {
            for (VehicleState state : states) {
                ContentValues values = new ContentValues();
                values.put("[ID]", state.getId());
                // Must stay the text form getVehicleStatesAuto queries with.
                values.put("[AUTO]", String.valueOf(state.isAuto()));
                insertData("_Vehicle_States", values, state);
            }
            setTransactionSuccessful();
        } finally {
            endTransaction();
        }
    }

    public void deleteVehicleStates() {
        mDb.delete("_Vehicle_States", null, null);
    }

    public VehicleAlarm getVehicleAlarmById(int id) {
        ArrayList<VehicleAlarm> list = readData("SELECT [DATA] FROM _Vehicle_Alarms WHERE [ID]=?", new String[]{String.valueOf(id)}, VehicleAlarm.class);
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * The alarms raised automatically (auto true) or those a user fires (auto false).
     */
    public ArrayList<VehicleAlarm> getVehicleAlarmsAuto(boolean auto) {
        return readData("SELECT [DATA] FROM _Vehicle_Alarms WHERE [AUTO]=? ORDER BY rowid", new String[]{String.valueOf(auto)}, VehicleAlarm.class);
    }

    public void insertVehicleAlarms(ArrayList<VehicleAlarm> alarms) {
        if (alarms == null)
            return;
        beginTransaction();
        try {
            for (VehicleAlarm alarm : alarms) {
                ContentValues values = new ContentValues();
                values.put("[ID]", alarm.getId());
                values.put("[AUTO]", String.valueOf(alarm.isAuto()));
                insertData("_Vehicle_Alarms", values, alarm);
            }
            setTransactionSuccessful();
        } finally {
            endTransaction();
        }
    }

    public void deleteVehicleAlarms() {
        mDb.delete("_Vehicle_Alarms", null, null);
    }

    public void deleteAlarmLogs() {
        mDb.delete("_Alarm_Logs", null, null);
    }

    /* _FieldServices*: templates, their tasks, the element groups a template applies to, attachments */

    /**
     * The templates downloaded for an element (whose group holds that element) with that
     * corrective flag.
     */
    public ArrayList<TemplateMobileContract> getTemplates(long idElement, int corrective) {
        // Only templates linked to the element through _FieldServicesGroupElementTemplate are
        // found. Templates without links never appear.
        return readData("SELECT [DATA] FROM _FieldServicesTemplates WHERE [CORRECTIVE]=? AND [ID] IN " +
                        "(SELECT [ID_TEMPLATE] FROM _FieldServicesGroupElementTemplate WHERE [ID_ELEMENT]=?) ORDER BY rowid",
                new String[]{String.valueOf(corrective), String.valueOf(idElement)}, TemplateMobileContract.class);
    }

    public void insertTemplates(ArrayList<TemplateMobileContract> templates) {
        if (templates == null)
            return;
        beginTransaction();
        try {
            for (TemplateMobileContract template : templates) {
                ContentValues values = new ContentValues();
                values.put("[ID]", template.getId());
                values.put("[CORRECTIVE]", template.getCorrective());
                insertData("_FieldServicesTemplates", values, template);
            }
            setTransactionSuccessful();
        } finally {
            endTransaction();
        }
    }

    public ArrayList<TaskMobileContract> getTasks(long idTemplate, int corrective) {
        return readData("SELECT [DATA] FROM _FieldServicesTasks WHERE [CORRECTIVE]=? AND [ID] IN " +
                        "(SELECT [ID_TASK] FROM _FieldServicesTemplateTask WHERE [ID_TEMPLATE]=?) ORDER BY rowid",
                new String[]{String.valueOf(corrective), String.valueOf(idTemplate)}, TaskMobileContract.class);
    }

    public void insertTasks(ArrayList<TaskMobileContract> tasks) {
        if (tasks == null)
            return;
        beginTransaction();
        try {
            for (TaskMobileContract task : tasks) {
                ContentValues values = new ContentValues();
                values.put("[ID]", task.getId());
                values.put("[CORRECTIVE]", task.getCorrective());
                insertData("_FieldServicesTasks", values, task);
            }
            setTransactionSuccessful();
        } finally {
            endTransaction();
        }
    }

    /**
     * Links the tasks to the template: the template's earlier links are replaced.
     */
    public void insertTemplateTask(long idTemplate, ArrayList<TaskMobileContract> tasks) {
        beginTransaction();
        try {
            // Earlier links are removed first, so tasks missing from the new list are unlinked. A
            // null list only clears. REPLACE absorbs a task id repeated in the list.
            mDb.delete("_FieldServicesTemplateTask", "[ID_TEMPLATE]=?", new String[]{String.valueOf(idTemplate)});
            if (tasks != null) {
                for (TaskMobileContract task : tasks) {
                    ContentValues values = new ContentValues();
                    values.put("[ID_TEMPLATE]", idTemplate);
                    values.put("[ID_TASK]", task.getId());
                    mDb.insertWithOnConflict("_FieldServicesTemplateTask", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                }
            }
            setTransactionSuccessful();
        } finally {
            endTransaction();
        }
    }

    /**
     * The id of the group of that template holding the element, or 0 when there is none yet.
     */
    public long getGroupId(long idElement, long idTemplate) {
        long id = 0;
        // The key allows several groups of one template to hold the element. Then the first row
        // SQLite returns is taken, with no set order.
        Cursor cursor = mDb.rawQuery("SELECT [ID_GROUP] FROM _FieldServicesGroupElementTemplate WHERE [ID_ELEMENT]=? AND [ID_TEMPLATE]=?",
                new String[]{String.valueOf(idElement), String.valueOf(idTemplate)});
        if (cursor.moveToFirst())
            id = cursor.getLong(0);
        cursor.close();
        return id;
    }

    /**
     * Stores which elements the group of the template holds.
     */
    public void insertGroupElements(TemplateGroupElementContract group) {
        // Links are only added. Elements taken out of a group keep their link until
        // deleteGroupElements.
        if (group == null || group.getElements() == null)
            return;
        beginTransaction();
        try {
            for (ElementContract element : group.getElements()) {
                ContentValues values = new ContentValues();
                values.put("[ID_GROUP]", group.getId());
                values.put("[ID_TEMPLATE]", group.getIdTemplate());
                values.put("[ID_ELEMENT]", element.getId());
                mDb.insertWithOnConflict("_FieldServicesGroupElementTemplate", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            setTransactionSuccessful();
        } finally {
            endTransaction();
        }
    }

    /**
     * The elements of the group of the template.
     */
    public ArrayList<ElementContract> getElements(long idGroup, long idTemplate) {
        return readData("SELECT [DATA] FROM _FieldServicesElements WHERE [ID] IN " +
                        "(SELECT [ID_ELEMENT] FROM _FieldServicesGroupElementTemplate WHERE [ID_GROUP]=? AND [ID_TEMPLATE]=?) ORDER BY rowid",
                new String[]{String.valueOf(idGroup), String.valueOf(idTemplate)}, ElementContract.class);
    }

    public void insertElements(ArrayList<ElementContract> elements) {
        if (elements == null)
            return;
        beginTransaction();
        try {
            for (ElementContract element : elements) {
                ContentValues values = new ContentValues();
                values.put("[ID]", element.getId());
                insertData("_FieldServicesElements", values, element);
            }
            setTransactionSuccessful();
        } finally {
            endTransaction();
        }
    }

    public void insertAttachments(ArrayList<Attachment> attachments) {
        if (attachments == null)
            return;
        beginTransaction();
        try {
            for (Attachment attachment : attachments) {
                ContentValues values = new ContentValues();
                values.put("[ID]", attachment.getId());
                values.put("[ID_OWNER]", attachment.getIdOwner());
                insertData("_FieldServicesAttachments", values, attachment);
            }
            setTransactionSuccessful();
        } finally {
            endTransaction();
        }
    }

    public Attachment getAttachmentById(long id) {
        ArrayList<Attachment> list = readData("SELECT [DATA] FROM _FieldServicesAttachments WHERE [ID]=?", new String[]{String.valueOf(id)}, Attachment.class);
        return list.isEmpty() ? null : list.get(0);
    }

    public ArrayList<Attachment> getAttachmentsByOwnerId(long idOwner) {
        return readData("SELECT [DATA] FROM _FieldServicesAttachments WHERE [ID_OWNER]=? ORDER BY rowid", new String[]{String.valueOf(idOwner)}, Attachment.class);
    }

    public void deleteAttachmentById(long id) {
        mDb.delete("_FieldServicesAttachments", "[ID]=?", new String[]{String.valueOf(id)});
    }

    public void deleteTemplates() {
        mDb.delete("_FieldServicesTemplates", null, null);
    }

    public void deleteTasks() {
        mDb.delete("_FieldServicesTasks", null, null);
    }

    public void deleteAttachments() {
        mDb.delete("_FieldServicesAttachments", null, null);
    }

    public void deleteElements() {
        mDb.delete("_FieldServicesElements", null, null);
    }

    public void deleteGroupElements() {
        mDb.delete("_FieldServicesGroupElementTemplate", null, null);
    }

    public void deleteTemplateTask() {
        mDb.delete("_FieldServicesTemplateTask", null, null);
    }

    /* helpers */

    /**
     * Writes the object as JSON into DATA beside the key columns already in values; a row with
     * the same primary key is replaced.
     */
    private void insertData(String table, ContentValues values, Object data) {
        // Callers put the key columns in values first. With none, as for _DeviceInfo, every call
        // adds a row.
        values.put("[DATA]", JsonHelper.toJson(data));
        // REPLACE deletes the clashing row and inserts anew. The rowid, and so the list order, is
        // kept only where the key is the INTEGER PRIMARY KEY.
        mDb.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    private <T> ArrayList<T> readData(String sql, String[] args, Class<T> type) {
        ArrayList<T> list = new ArrayList<>();
        Cursor cursor = mDb.rawQuery(sql, args);
        while (cursor.moveToNext())
            list.add(JsonHelper.fromJson(cursor.getString(0), type));
        cursor.close();
        return list;
    }

    /**
     * Example: three values give "?,?,?". Null or empty gives "", which makes the SQL "IN ()".
     */
    private static String placeholders(String[] values) {
        StringBuilder builder = new StringBuilder();
        int count = values == null ? 0 : values.length;
        for (int i = 0; i < count; i++)
            builder.append(i == 0 ? "?" : ",?");
        return builder.toString();
    }

    /**
     * Same order as the placeholders; null adds nothing.
     */
    private static void addAll(ArrayList<String> list, String[] values) {
        if (values != null) {
            for (String value : values)
                list.add(value);
        }
    }
}
