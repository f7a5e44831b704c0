package com.obrovio.core.managers;

import android.content.Context;

import com.obrovio.data.services.applications.RelationSchema;
import com.obrovio.data.services.entities.DeviceInfo;
import com.obrovio.data.services.entities.EntityRow;
import com.obrovio.data.services.entities.EntityVersion;
import com.obrovio.data.services.entities.FilterGroup;
import com.obrovio.data.services.fieldservices.Attachment;
import com.obrovio.data.services.fieldservices.ElementContract;
import com.obrovio.data.services.fieldservices.TaskMobileContract;
import com.obrovio.data.services.fieldservices.TemplateGroupElementContract;
import com.obrovio.data.services.fieldservices.TemplateMobileContract;
import com.obrovio.data.services.messages.Message;
import com.obrovio.data.services.messages.MessageCategory;
import com.obrovio.data.services.sgf.PositionInfo;
import com.obrovio.data.services.sgf.PositionInfoList;
import com.obrovio.data.services.sgf.TrackingInfo;
import com.obrovio.data.services.sgf.Vehicle;
import com.obrovio.data.services.sgf.VehicleAlarm;
import com.obrovio.data.services.sgf.VehicleState;
import com.obrovio.data.services.token.Credentials;
import com.obrovio.data.services.users.UserContract;
import com.obrovio.sqliteprovider.connectors.EntitiesConnector;
import com.obrovio.sqliteprovider.connectors.InternalConnector;
import com.obrovio.sqliteprovider.connectors.MessagingConnector;
import com.obrovio.sqliteprovider.connectors.entities.ColumnDefinition;
import com.obrovio.sqliteprovider.connectors.internal.ResourceRow;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.sqlite.database.sqlite.SQLiteDatabase;

/**
 * The app's database: the entity tables of the downloaded applications (EntitiesConnector) and the
 * app's own tables, "_Login", "_Last_Synchro_Date", "_Messages"... (InternalConnector,
 * MessagingConnector), all in one SQLite file.
 *
 * The file is opened on first use (the native library must be loaded by then); initDB also creates
 * the app's own tables that are missing. A non-empty key opens the file encrypted with it.
 */
public class DatabaseManager {

    /**
     * Told when rows of the entity tables are inserted, updated or deleted, so that e.g. the count
     * of data pending to send can be refreshed. It may be called from any thread.
     */
    public interface ActionListener {
        void onInsert();

        void onUpdate();

        void onDelete();
    }

    /**
     * Work done with a connection of its own; see {@link #inTransaction(TransactionCallback)}.
     */
    public interface TransactionCallback {
        void run(EntitiesConnector connector);
    }

    private final String mPath;
    private final String mKey;
    private final String mDeviceId;

    private final EntitiesConnector mEntitiesConnector;
    private final InternalConnector mInternalConnector;
    private final MessagingConnector mMessagingConnector;

    private final Object mTransactionLock = new Object();
    private volatile boolean mOpen = false;
    private ActionListener mActionListener;

    /**
     * @param path database file
     * @param key  encryption key; empty for a plain file
     */
    public DatabaseManager(String path, String key) {
        this(path, key, key);
    }

    /**
     * @param deviceId the key the file may have been encrypted with before; with an empty key an
     *                 encrypted file is decrypted with it when opened
     */
    public DatabaseManager(String path, String key, String deviceId) {
        mPath = path;
        mKey = key == null ? "" : key;
        mDeviceId = deviceId;
        mEntitiesConnector = new EntitiesConnector(mKey);
        mInternalConnector = new InternalConnector(mKey);
        mMessagingConnector = new MessagingConnector(mKey);
    }

    //region Database

    /**
     * Opens the database and creates the app's own tables that do not exist yet.
     */
    public synchronized void initDB(Context context) {
        open();
        mInternalConnector.initDB();
        mMessagingConnector.initDB();
    }

    public void setActionListener(ActionListener listener) {
        mActionListener = listener;
    }

    /**
     * Runs the work on a connection of its own to the database, opened with the same key and closed
     * afterwards, one piece of work at a time; whatever the work attaches or sets on the connection
     * ends with it.
     */
    public void inTransaction(TransactionCallback callback) {
        open();
        synchronized (mTransactionLock) {
            EntitiesConnector connector = new EntitiesConnector(mKey);
            connector.open(mPath);
            try {
                callback.run(connector);
            } finally {
                connector.close();
            }
        }
    }

    private void open() {
        if (mOpen)
            return;
        synchronized (this) {
            if (mOpen)
                return;
            checkDatabaseEncryption();
            mEntitiesConnector.open(mPath);
            mInternalConnector.open(mPath);
            mMessagingConnector.open(mPath);
            mOpen = true;
        }
    }

    private EntitiesConnector entities() {
        open();
        return mEntitiesConnector;
    }

    private InternalConnector internal() {
        open();
        return mInternalConnector;
    }

    private MessagingConnector messaging() {
        open();
        return mMessagingConnector;
    }

    /**
     * Brings an existing file in line with the key before it is opened: a plain file is encrypted
     * with the key, and with no key a file encrypted with the device id is decrypted.
     */
    private void checkDatabaseEncryption() {
        File file = new File(mPath);
        if (!file.exists() || file.length() == 0)
            return;

        boolean encrypted = isDatabaseEncrypted(file);
        if (mKey.length() > 0 && !encrypted) {
            SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(file, null);
            try {
                database.execSQL(String.format("PRAGMA rekey = '%s'", mKey.replace("'", "''")));
            } finally {
                database.close();
            }
        } else if (mKey.length() == 0 && encrypted && mDeviceId != null && mDeviceId.length() > 0) {
            SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(file, null);
            try {
                database.execSQL(String.format("PRAGMA key = '%s'", mDeviceId.replace("'", "''")));
                database.execSQL("PRAGMA rekey = ''");
            } finally {
                database.close();
            }
        }
    }

    /**
     * A file that does not start with the plain SQLite header counts as encrypted.
     */
    private static boolean isDatabaseEncrypted(File file) {
        byte[] plainHeader = "SQLite format 3\u0000".getBytes();
        byte[] header = new byte[plainHeader.length];
        try (FileInputStream fis = new FileInputStream(file)) {
            if (fis.read(header, 0, header.length) < header.length)
                return false;
        } catch (IOException e) {
            return false;
        }
        return !Arrays.equals(plainHeader, header);
    }

    private void notifyInsert() {
        ActionListener listener = mActionListener;
        if (listener != null)
            listener.onInsert();
    }

    private void notifyUpdate() {
        ActionListener listener = mActionListener;
        if (listener != null)
            listener.onUpdate();
    }

    private void notifyDelete() {
        ActionListener listener = mActionListener;
        if (listener != null)
            listener.onDelete();
    }

    //endregion

    //region Tables and SQL

    public HashMap<String, String>[] executeSelect(String sql) {
        return entities().executeSelect(sql);
    }

    /**
     * True when the query returns at least one row.
     */
    public boolean check(String sql) {
        return entities().check(sql);
    }

    public void execSQL(String sql) {
        entities().execSQL(sql);
    }

    public void insert(String tableName, HashMap<String, String>[] records, boolean setFields) {
        entities().insert(tableName, records, setFields);
        notifyInsert();
    }

    public int update(String tableName, HashMap<String, String> values, String whereClause, boolean force, boolean setFields) {
        int result = entities().update(tableName, values, whereClause, force, setFields);
        notifyUpdate();
        return result;
    }

    public int delete(String tableName, String whereClause) {
        int result = entities().delete(tableName, whereClause);
        notifyDelete();
        return result;
    }

    /**
     * Deletes the rows whose columns equal the values given.
     */
    public int delete(String tableName, HashMap<String, String> conditions) {
        int result = entities().delete(tableName, conditions);
        notifyDelete();
        return result;
    }

    /**
     * The columns given (all when null) of the rows whose columns equal the values given.
     */
    public HashMap<String, String>[] getData(String tableName, String[] columns, HashMap<String, String> conditions) {
        return entities().getData(tableName, columns, conditions);
    }

    public void dropTable(String tableName) {
        entities().dropTable(tableName);
    }

    public void copyTable(String oldTableName, String newTableName) {
        entities().copyTable(oldTableName, newTableName);
    }

    /**
     * Adds the columns the table does not have yet.
     */
    public void alterTable(String tableName, ColumnDefinition[] columns) {
        entities().alterTable(tableName, columns);
    }

    /**
     * Names of the entity tables; null when there are none.
     */
    public String[] getEntityNames() {
        return entities().getEntityNames();
    }

    public void dropEntities(String[] excludedTables) {
        entities().dropEntities(excludedTables);
    }

    /**
     * Drops the tables that are neither entities nor the app's own.
     */
    public void dropCustomTables() {
        entities().dropCustomTables();
    }

    //endregion

    //region Entities

    public void createEntity(EntityVersion entityVersion) {
        entities().createEntity(entityVersion);
    }

    /**
     * Stores the rows as they come from the server: not marked to send.
     */
    public void insertEntity(EntityVersion entityVersion) {
        entities().insertEntity(entityVersion, EntitiesConnector.ActionOperation.DEFAULT, null);
        notifyInsert();
    }

    public void insertEntity(EntityVersion entityVersion, EntitiesConnector.ActionOperation actionOperation, boolean readyToSend) {
        entities().insertEntity(entityVersion, actionOperation, readyToSend);
        if (actionOperation == EntitiesConnector.ActionOperation.UPDATE)
            notifyUpdate();
        else if (actionOperation == EntitiesConnector.ActionOperation.DELETE)
            notifyDelete();
        else
            notifyInsert();
    }

    /**
     * Reads into the entity the rows filtered by the group.
     */
    public void getDataEntity(EntityVersion entityVersion, FilterGroup group) {
        entities().getDataEntity(entityVersion, group);
    }

    /**
     * Reads into the entity the rows to show (downloaded, or saved and not pending to send), those
     * related to the parent value when a relation is given, ordered by the column named.
     */
    public void getDataToShow(EntityVersion entityVersion, RelationSchema relation, String parentValue, boolean withPK, String orderBy) {
        entities().getDataToShow(entityVersion, relation, parentValue, null, 0, 0, withPK, orderBy);
    }

    public void getDataToShow(EntityVersion entityVersion, String whereClause, boolean withPK) {
        entities().getDataToShow(entityVersion, null, null, whereClause, 0, 0, withPK, null);
    }

    /**
     * Reads into the entity the rows pending to send changed before the date; rowsNumber -1 reads
     * them all, otherwise the page given.
     */
    public void getDataToSend(EntityVersion entityVersion, int page, int rowsNumber, long date) {
        entities().getDataToSend(entityVersion, page, rowsNumber, date);
    }

    /**
     * Deletes the rows of the entity's data (by $PK) with their files.
     */
    public void deleteRows(EntityVersion entityVersion) {
        entities().deleteRows(entityVersion);
        notifyDelete();
    }

    public void deleteAllRows(EntityVersion entityVersion, boolean existRecords) {
        entities().deleteRows(entityVersion, 0, existRecords);
        notifyDelete();
    }

    /**
     * Marks the rows matching the conditions (all when null) as ready to send; readyToSend is
     * written to their $delete flag.
     */
    public void setRowsToSend(String tableName, HashMap<String, String> conditions, boolean readyToSend) {
        entities().setRowsToSend(tableName, conditions, readyToSend);
        notifyUpdate();
    }

    /**
     * Rows pending to send in the tables.
     */
    public int getRowsCount(String[] entityNames) {
        return entities().getRowsCount(entityNames);
    }

    /**
     * Rows of the entity pending to send, changed before the date.
     */
    public int getRowsCount(String entityName, long date) {
        return entities().getRowsCount(entityName, date);
    }

    /**
     * Takes the row's columns out of the fields changed since the last send.
     */
    public void clearUpdateFields(String tableName, EntityRow row) {
        entities().clearUpdateFields(tableName, row);
    }

    public String getPKValuesConcatenated(String tableName) {
        return entities().getPKValuesConcatenated(tableName);
    }

    public HashMap<String, String>[] getChildRowsWithoutParent(String tableChild, String fieldChild, String tableParent, String fieldParent) {
        return entities().getChildRowsWithoutParent(tableChild, fieldChild, tableParent, fieldParent);
    }

    //endregion

    //region Login

    public Credentials getCredentials() {
        return internal().getCredentials();
    }

    public void insertCredentials(String login, String password, String client) {
        internal().insertCredentials(login, password, client);
    }

    /**
     * Offline login against the stored credentials.
     */
    public boolean login(String login, String password, String client) {
        return internal().login(login, password, client);
    }

    //endregion

    //region Last synchro dates

    public String getLastSynchroDate(InternalConnector.LastSynchroType type, String appId, String name) {
        return internal().getLastSynchroDate(type, appId, name);
    }

    public void saveLastSynchroDate(InternalConnector.LastSynchroType type, String appId, String name, String date) {
        internal().saveLastSynchroDate(type, appId, name, date);
    }

    public void deleteLastSynchroDate(InternalConnector.LastSynchroType type, String appId, String name) {
        internal().deleteLastSynchroDate(type, appId, name);
    }

    /**
     * Deletes every date except those of the entities named.
     */
    public void deleteLastSynchroDate(String[] excludedEntities) {
        internal().deleteLastSynchroDate(excludedEntities);
    }

    public void deleteLastSynchroDate(String[] excludedNames, InternalConnector.LastSynchroType type) {
        internal().deleteLastSynchroDate(excludedNames, type);
    }

    public void deleteLastSynchroDate(InternalConnector.LastSynchroType type) {
        internal().deleteLastSynchroDate(type);
    }

    //endregion

    //region Device info

    public void insertDeviceInfo(DeviceInfo deviceInfo) {
        internal().insertDeviceInfo(deviceInfo);
    }

    public ArrayList<DeviceInfo> getDeviceInfoList() {
        return internal().getDeviceInfoList();
    }

    public void deleteLastDeviceInfo() {
        internal().deleteLastDeviceInfo();
    }

    public void deleteDeviceInfo() {
        internal().deleteDeviceInfo();
    }

    //endregion

    //region Users

    public UserContract getUser(String login) {
        return internal().getUser(login);
    }

    public ArrayList<UserContract> getUserList() {
        return internal().getUserList();
    }

    public void insertUser(UserContract user) {
        internal().insertUser(user);
    }

    public void insertUsers(ArrayList<UserContract> users) {
        internal().insertUsers(users);
    }

    public void deleteAllUsers() {
        internal().deleteAllUsers();
    }

    //endregion

    //region Resources

    public ArrayList<ResourceRow> getResourcesList(String type) {
        return internal().getResourcesList(type);
    }

    public void insertResource(ResourceRow row) {
        internal().insertResource(row);
    }

    public void deleteResourceByPath(String path) {
        internal().deleteResourceByPath(path);
    }

    public boolean isResourceDuplicated(String path) {
        return internal().isResourceDuplicated(path);
    }

    public void deleteResourcesList() {
        internal().deleteResourcesList();
    }

    //endregion

    //region Tracking

    public void insertPositionInfo(PositionInfo positionInfo) {
        internal().insertPositionInfo(positionInfo);
    }

    /**
     * The oldest positions, at most count.
     */
    public PositionInfoList getPositionInfoList(int count) {
        return internal().getPositionInfoList(count);
    }

    /**
     * Deletes the oldest positions, at most count.
     */
    public void deleteLastPositionInfo(int count) {
        internal().deleteLastPositionInfo(count);
    }

    public void deletePositionInfo() {
        internal().deletePositionInfo();
    }

    public TrackingInfo getTrackingInfo() {
        return internal().getTrackingInfo();
    }

    public void insertTrackingInfo(TrackingInfo trackingInfo) {
        internal().insertTrackingInfo(trackingInfo);
    }

    public void deleteTrackingInfo() {
        internal().deleteTrackingInfo();
    }

    public ArrayList<Vehicle> getVehicles() {
        return internal().getVehicles();
    }

    public Vehicle getVehicleByUID(long vehicleUID) {
        return internal().getVehicleByUID(vehicleUID);
    }

    public void insertVehicles(ArrayList<Vehicle> vehicles) {
        internal().insertVehicles(vehicles);
    }

    public void deleteVehicles() {
        internal().deleteVehicles();
    }

    public VehicleState getVehicleStateById(int id) {
        return internal().getVehicleStateById(id);
    }

    public ArrayList<VehicleState> getVehicleStatesAuto(boolean auto) {
        return internal().getVehicleStatesAuto(auto);
    }

    public void insertVehicleStates(ArrayList<VehicleState> states) {
        internal().insertVehicleStates(states);
    }

    public void deleteVehicleStates() {
        internal().deleteVehicleStates();
    }

    public VehicleAlarm getVehicleAlarmById(int id) {
        return internal().getVehicleAlarmById(id);
    }

    public ArrayList<VehicleAlarm> getVehicleAlarmsAuto(boolean auto) {
        return internal().getVehicleAlarmsAuto(auto);
    }

    public void insertVehicleAlarms(ArrayList<VehicleAlarm> alarms) {
        internal().insertVehicleAlarms(alarms);
    }

    public void deleteVehicleAlarms() {
        internal().deleteVehicleAlarms();
    }

    public void deleteAlarmLogs() {
        internal().deleteAlarmLogs();
    }

    //endregion

    //region Field services

    public ArrayList<TemplateMobileContract> getTemplates(long idElement, int corrective) {
        return internal().getTemplates(idElement, corrective);
    }

    public void insertTemplates(ArrayList<TemplateMobileContract> templates) {
        internal().insertTemplates(templates);
    }

    public ArrayList<TaskMobileContract> getTasks(long idTemplate, int corrective) {
        return internal().getTasks(idTemplate, corrective);
    }

    public void insertTasks(ArrayList<TaskMobileContract> tasks) {
        internal().insertTasks(tasks);
    }

    public void insertTemplateTask(long idTemplate, ArrayList<TaskMobileContract> tasks) {
        internal().insertTemplateTask(idTemplate, tasks);
    }

    public long getGroupId(long idElement, long idTemplate) {
        return internal().getGroupId(idElement, idTemplate);
    }

    public void insertGroupElements(TemplateGroupElementContract group) {
        internal().insertGroupElements(group);
    }

    public ArrayList<ElementContract> getElements(long idGroup, long idTemplate) {
        return internal().getElements(idGroup, idTemplate);
    }

    public void insertElements(ArrayList<ElementContract> elements) {
        internal().insertElements(elements);
    }

    public void insertAttachments(ArrayList<Attachment> attachments) {
        internal().insertAttachments(attachments);
    }

    public Attachment getAttachmentById(long id) {
        return internal().getAttachmentById(id);
    }

    public ArrayList<Attachment> getAttachmentsByOwnerId(long idOwner) {
        return internal().getAttachmentsByOwnerId(idOwner);
    }

    public void deleteAttachmentById(long id) {
        internal().deleteAttachmentById(id);
    }

    public void deleteTemplates() {
        internal().deleteTemplates();
    }

    public void deleteTasks() {
        internal().deleteTasks();
    }

    public void deleteAttachments() {
        internal().deleteAttachments();
    }

    public void deleteElements() {
        internal().deleteElements();
    }

    public void deleteGroupElements() {
        internal().deleteGroupElements();
    }

    public void deleteTemplateTask() {
        internal().deleteTemplateTask();
    }

    //endregion

    //region Messaging

    public void insertInboxMessages(ArrayList<Message> messages) {
        messaging().insertInboxMessages(messages);
    }

    public void insertSentboxMessages(ArrayList<Message> messages) {
        messaging().insertSentboxMessages(messages);
    }

    public void insertMessages(ArrayList<Message> messages, MessagingConnector.BoxType boxType) {
        messaging().insertMessages(messages, boxType);
    }

    public ArrayList<Message> getOutboxMessages() {
        return messaging().getOutboxMessages();
    }

    public Message getMessageById(String id) {
        return messaging().getMessageById(id);
    }

    public void deleteMessageById(String id) {
        messaging().deleteMessageById(id);
    }

    public void deleteMessages() {
        messaging().deleteMessages();
    }

    public int getMessagesCountByBoxType(MessagingConnector.BoxType boxType) {
        return messaging().getMessagesCountByBoxType(boxType);
    }

    public int getNotDownloadedMessagesCountByBoxType(MessagingConnector.BoxType boxType) {
        return messaging().getNotDownloadedMessagesCountByBoxType(boxType);
    }

    public int getMessagesCountByCategory(long idCategory) {
        return messaging().getMessagesCountByCategory(idCategory);
    }

    public ArrayList<Message> getInboxMessagesByRangeFiltered(int start, int count, Message filter) {
        return messaging().getInboxMessagesByRangeFiltered(start, count, filter);
    }

    public ArrayList<Message> getSentboxMessagesByRangeFiltered(int start, int count, Message filter) {
        return messaging().getSentboxMessagesByRangeFiltered(start, count, filter);
    }

    public ArrayList<Message> getOutboxMessagesByRangeFiltered(int start, int count, Message filter) {
        return messaging().getOutboxMessagesByRangeFiltered(start, count, filter);
    }

    public ArrayList<Message> getMessagesByCategoryAndBoxTypeRangeFiltered(long idCategory, MessagingConnector.BoxType boxType,
                                                                          int start, int count, Message filter) {
        return messaging().getMessagesByCategoryAndBoxTypeRangeFiltered(idCategory, boxType, start, count, filter);
    }

    public void insertMessageCategories(ArrayList<MessageCategory> categories) {
        messaging().insertMessageCategories(categories);
    }

    public ArrayList<MessageCategory> getMessageCategories() {
        return messaging().getMessageCategories();
    }

    public MessageCategory getMessageCategoryById(long id) {
        return messaging().getMessageCategoryById(id);
    }

    public void deleteMessageCategories() {
        messaging().deleteMessageCategories();
    }

    //endregion
}
