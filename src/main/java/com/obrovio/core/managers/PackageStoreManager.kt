/*
 * Keeps package records in four SQLite tables: per-app info (guid and code), per-package state
 * (entity, status, part count, path, timestamp), numbered parts with paths, and per-entity rows
 * keyed by operation. The constructor creates any missing tables, so an instance can be used as
 * soon as it is built. The drop methods remove tables that only a new instance recreates. Every
 * public method opens its own connection through InternalDatabaseHelper, runs one statement or
 * query, and closes the connection in finally, so no connection is held between calls. Reads use
 * SELECT * with fixed column indexes, which ties the index constants to the CREATE TABLE column
 * order.
 */
package com.obrovio.core.managers

import android.content.Context
import androidx.core.content.contentValuesOf
import com.obrovio.core.data.PackageInfo
import com.obrovio.core.data.PackagePart
import com.obrovio.core.data.PackageRow
import com.obrovio.core.data.PackageState
import com.obrovio.core.util.InternalDatabaseHelper
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.sqlite.database.sqlite.SQLiteDatabase
import org.sqlite.database.sqlite.SQLiteException

/**
 * Holds no state besides the context used to open connections; all data lives in the database.
 */
class PackageStoreManager(private val context: Context) {

    /**
     * Runs on every construction. CREATE TABLE IF NOT EXISTS means repeat runs leave existing
     * tables and data untouched, and each create opens and closes its own connection.
     */
    init {
        createPackageInfoTable()
        createPackageStateTable()
        createPackagePartsTable()
        createPackageRowsTable()
    }

    /**
     * Adds one info row per app id. APP is the primary key, so inserting an app id that already
     * exists makes insertOrThrow throw instead of overwriting the row.
     */
    fun insertPackageInfo(appId: Long, guid: String, code: Int) {
        val db = openDatabase()
        val values = contentValuesOf(
            PACKAGE_INFO_COLUMN_APP_ID to appId,
            PACKAGE_INFO_COLUMN_GUID to guid,
            PACKAGE_INFO_COLUMN_CODE to code
        )
        try {
            db.insertOrThrow(PACKAGE_INFO_TABLE_NAME, null, values)
        }
        catch (ex: SQLiteException) {
            throw ex
        }
        finally {
            db.close()
        }
    }

    /**
     * Changes only CODE of the row whose APP equals appId; GUID keeps its inserted value. When no
     * row matches, nothing is written and no error is raised, so the row must be inserted first.
     */
    fun updatePackageInfo(appId: Long, code: Int) {
        val db = openDatabase()

        val values = contentValuesOf(PACKAGE_INFO_COLUMN_CODE to code)
        try {
            db.updateWithOnConflict(PACKAGE_INFO_TABLE_NAME, values, "[${PACKAGE_INFO_COLUMN_APP_ID}]=?",
                arrayOf(appId.toString()), SQLiteDatabase.CONFLICT_REPLACE)
        }
        catch (ex: SQLiteException) {
            throw ex
        }
        finally {
            db.close()
        }
    }

    /**
     * Removes every row of PACKAGE_INFO, because a null where clause passed to delete matches all
     * rows.
     */
    fun deletePackageInfo() {
        val db = openDatabase()
        try {
            db.delete(PACKAGE_INFO_TABLE_NAME, null, null)
        }
        catch (ex: SQLiteException) {
            throw ex
        }
        finally {
            db.close()
        }
    }

    /**
     * Removes the info row for appId; an unknown id deletes nothing.
     */
    fun deletePackageInfo(appId: Long) {
        val db = openDatabase()
        try {
            db.delete(PACKAGE_INFO_TABLE_NAME, "[${PACKAGE_INFO_COLUMN_APP_ID}]=?",
                arrayOf(appId.toString()))
        }
        catch (ex: SQLiteException) {
            throw ex
        }
        finally {
            db.close()
        }
    }

    /**
     * Returns null when no row has this app id, and at most one row can match because APP is the
     * primary key. Columns are read by position 0 to 2 from SELECT *.
     */
    fun getPackageInfo(appId: Long): PackageInfo? {
        val db = openDatabase()
        var info: PackageInfo? = null
        try {
            val cursor = db.rawQuery("SELECT * FROM ${PACKAGE_INFO_TABLE_NAME} WHERE " +
                    "[${PACKAGE_INFO_COLUMN_APP_ID}]=?", arrayOf(appId.toString()))
            if (cursor.moveToFirst()) {
                info = PackageInfo(
                    cursor.getLong(PACKAGE_INFO_APP_ID),
                    cursor.getString(PACKAGE_INFO_GUID),
                    cursor.getInt(PACKAGE_INFO_CODE))
            }

            cursor.close()
        }
        catch (ex: SQLiteException) {
            throw ex
        }
        finally {
            db.close()
        }
        return info
    }

    /**
     * Inserts a new state row stamped with the current time. ID is the primary key, so reusing an
     * id throws. ENTITY is not unique, so one entity may hold several state rows.
     */
    fun insertPackageState(context: Context, id: String, entityId: Long, statusId: Int,
                           parts: Int, path: String) {
        val db: SQLiteDatabase = openDatabase()
        val statusValues = contentValuesOf(
            PACKAGE_STATE_COLUMN_ID to id,
            PACKAGE_STATE_COLUMN_ENTITY to entityId,
            PACKAGE_STATE_COLUMN_STATUS to statusId,
            PACKAGE_STATE_COLUMN_PARTS to parts,
            PACKAGE_STATE_COLUMN_PATH to path,
            PACKAGE_STATE_COLUMN_DATE to getCurrentDateTimeString(),
        )

        try {
            db.insertOrThrow(PACKAGE_STATE_TABLE_NAME, null, statusValues)
        }
        catch (ex: SQLiteException) {
            throw ex
        }
        finally {
            db.close()
        }
    }

    /**
     * Sets STATUS and DATE on the row with this id, while ENTITY, PARTS and PATH keep their
     * inserted values. ID is written back with the same value it is matched on, so the key does
     * not change. An unknown id updates nothing.
     */
    fun updatePackageState(context: Context, id: String, statusId: Int) {
        val db: SQLiteDatabase = openDatabase()
        val statusValues = contentValuesOf(
            PACKAGE_STATE_COLUMN_ID to id,
            PACKAGE_STATE_COLUMN_STATUS to statusId,
            PACKAGE_STATE_COLUMN_DATE to getCurrentDateTimeString(),
        )
        try {
            db.updateWithOnConflict(PACKAGE_STATE_TABLE_NAME, statusValues,
                "[${PACKAGE_STATE_COLUMN_ID}]=?", arrayOf(id), SQLiteDatabase.CONFLICT_REPLACE)
        }
        catch (ex: SQLiteException) {
            throw ex
        }
        finally {
            db.close()
        }
    }

    /**
     * Deletes every state row of the entity, whatever its id or status.
     */
    fun deletePackageState(context: Context, entityId: Long) {
        val db: SQLiteDatabase = openDatabase()
        try {
            db.delete(PACKAGE_STATE_TABLE_NAME, "[${PACKAGE_STATE_COLUMN_ENTITY}]=?",
                arrayOf(entityId.toString()))
        }
        catch (ex: SQLiteException) {
            throw ex
        }
        finally {
            db.close()
        }
    }

    /**
     * Adds one part under pkgId with the current timestamp. The primary key is the pair (ID,
     * PKG_ID), so part 1 of package A and part 1 of package B can coexist, but inserting part 1 of
     * A twice throws.
     */
    fun insertPackagePart(context: Context, id: Int, pkgId: String, path: String) {
        val db: SQLiteDatabase = openDatabase()
        val statusValues = contentValuesOf(
            PACKAGE_PARTS_COLUMN_ID to id,
            PACKAGE_PARTS_COLUMN_PKG_ID to pkgId,
            PACKAGE_PARTS_COLUMN_PATH to path,
            PACKAGE_PARTS_COLUMN_DATE to getCurrentDateTimeString()
        )

        try {
            db.insertOrThrow(PACKAGE_PARTS_TABLE_NAME, null, statusValues)
        }
        catch (ex: SQLiteException) {
            throw ex
        }
        finally {
            db.close()
        }
    }

    /**
     * Deletes exactly one part, matched on both its id and its package id; deletePackageParts
     * removes all parts of a package instead.
     */
    fun deletePackagePart(context: Context, id: Int, pkgId: String) {
        val db: SQLiteDatabase = openDatabase()
        try {
            db.delete(PACKAGE_PARTS_TABLE_NAME,
                "[${PACKAGE_PARTS_COLUMN_ID}]=? AND [${PACKAGE_PARTS_COLUMN_PKG_ID}]=?",
                arrayOf(id.toString(), pkgId))
        }
        catch (ex: SQLiteException) {
            throw ex
        }
        finally {
            db.close()
        }
    }

    /**
     * Removes all parts of pkgId; an unknown pkgId deletes nothing.
     */
    fun deletePackageParts(context: Context, pkgId: String) {
        val db: SQLiteDatabase = openDatabase()
        try {
            db.delete(PACKAGE_PARTS_TABLE_NAME, "[${PACKAGE_PARTS_COLUMN_PKG_ID}]=?",
                arrayOf(pkgId))
        }
        catch (ex: SQLiteException) {
            throw ex
        }
        finally {
            db.close()
        }
    }

    /**
     * Looks only at the first STATUS row the query returns for the entity. Statuses 1 through 12
     * inclusive count as pending, so a status of 0 or 13 gives false, as does an entity with no
     * state row.
     */
    fun isDataPending(context: Context, entityId: Long) : Boolean {
        val db: SQLiteDatabase = openDatabase()
        var pending = false

        try {
            val cursor = db.rawQuery("SELECT [${PACKAGE_STATE_COLUMN_STATUS}] FROM " +
                    "${PACKAGE_STATE_TABLE_NAME} " +
                    "WHERE [${PACKAGE_STATE_COLUMN_ENTITY}]=?", arrayOf(entityId.toString()))

            if (cursor.moveToFirst()){
                val status = cursor.getInt(0)
                pending = status in 1..12
            }
            cursor.close()
        }
        catch (ex: SQLiteException) {
            throw ex
        }
        finally {
            db.close()
        }
        return pending
    }

    /**
     * Builds a PackageState from the first row for the entity, reading columns 0 to 5 in table
     * order, with DATE returned as the stored text. Returns null if the entity has no state row.
     */
    fun getEntityPackageState(context: Context, entityId: Long) : PackageState? {
        val db: SQLiteDatabase = openDatabase()
        var state: com.obrovio.core.data.PackageState? = null

        try {

            val cursor = db.rawQuery("SELECT * FROM ${PACKAGE_STATE_TABLE_NAME} where " +
                    "[${PACKAGE_STATE_COLUMN_ENTITY}]=?", arrayOf(entityId.toString()))
            if (cursor.moveToFirst()){
                state = PackageState(
                    cursor.getString(PACKAGE_STATE_ID),
                    cursor.getLong(PACKAGE_STATE_ENTITY),
                    cursor.getInt(PACKAGE_STATE_STATUS),
                    cursor.getInt(PACKAGE_STATE_PARTS),
                    cursor.getString(PACKAGE_STATE_PATH),
                    cursor.getString(PACKAGE_STATE_DATE))
            }
            cursor.close()
        }
        catch (ex: SQLiteException) {
            throw ex
        }
        finally {
            db.close()
        }
        return state
    }

    /**
     * Collects every part of pkgId in the order the query returns them, and gives an empty array
     * when there are none. The array is built before finally closes the connection. DATE is not
     * read.
     */
    fun getPackageParts(context: Context, pkgId: String) : Array<PackagePart> {
        val db: SQLiteDatabase = openDatabase()
        var parts: ArrayList<PackagePart> = ArrayList<PackagePart>()
        try {
            val cursor = db.rawQuery("SELECT * FROM ${PACKAGE_PARTS_TABLE_NAME} where " +
                    "[${PACKAGE_PARTS_COLUMN_PKG_ID}]=?", arrayOf(pkgId))
            // moveToFirst guards the do-while, so an empty result never reads a row.
            if (cursor.moveToFirst()){
                do {
                    parts.add(
                        PackagePart(
                        cursor.getInt(PACKAGE_PARTS_ID),
                        cursor.getString(PACKAGE_PARTS_PKG_ID),
                        cursor.getString(PACKAGE_PARTS_PATH))
                    )
                }while (cursor.moveToNext())
            }
            cursor.close()
            return parts.toTypedArray()
        }
        catch (ex: SQLiteException) {
            throw ex
        }
        finally {
            db.close()
        }
    }

    /**
     * Writes the whole batch in one transaction: if any insert throws, setTransactionSuccessful is
     * skipped and none of the batch is kept. CONFLICT_IGNORE skips a row whose (ENTITY, PKG_ID,
     * OPERATION_ID) already exists. For example, inserting entity 5, package p, operation x twice
     * keeps the first row's ROWID and DELETE values.
     */
    fun insertPackageRows(packageRows: Array<com.obrovio.core.data.PackageRow>) {
        val db: SQLiteDatabase = openDatabase()
        try {
            db.beginTransaction()

            // Insert
            // Don't insert duplicates into the package rows table
            packageRows.forEach {
                // DELETE is an SQL keyword, so its ContentValues key carries the brackets itself,
                // while the other keys are plain names.
                db.insertWithOnConflict(PACKAGE_ROWS_TABLE_NAME, null,
                    contentValuesOf(
                    PACKAGE_ROWS_COLUMN_ENTITY_ID to it.entityId,
                    PACKAGE_ROWS_COLUMN_PKG_ID to it.pkgId,
                    PACKAGE_ROWS_COLUMN_OPERATION_ID to it.operationId,
                    PACKAGE_ROWS_COLUMN_ROW_ID to it.rowId,
                    "[$PACKAGE_ROWS_COLUMN_DELETE]" to it.delete
                ), SQLiteDatabase.CONFLICT_IGNORE)
            }

            db.setTransactionSuccessful()
        }
        catch (ex: SQLiteException) {
            throw ex
        }
        finally {
            // Ends the transaction, committing the changes only if it was marked successful.
            db.endTransaction()
            db.close()
        }
    }

    /**
     * Matches both entity and package, so rows of the same entity under other packages are left
     * out. The delete flag becomes true only when the stored integer is 1; 0 or any other value
     * gives false. An empty result gives an empty array.
     */
    fun getPackageRows(context: Context , entityId: Long,
                       pkgId: String) : Array<com.obrovio.core.data.PackageRow>{
        val db: SQLiteDatabase = openDatabase()
        var packageRows: ArrayList<com.obrovio.core.data.PackageRow> = ArrayList<PackageRow>()
        try {
            val cursor = db.rawQuery("SELECT * FROM ${PACKAGE_ROWS_TABLE_NAME} where " +
                    "[${PACKAGE_ROWS_COLUMN_ENTITY_ID}]=? AND " +
                    "[${PACKAGE_ROWS_COLUMN_PKG_ID}]=?", arrayOf(entityId.toString(), pkgId))
            if (cursor.moveToFirst()){
                do {
                    packageRows.add(com.obrovio.core.data.PackageRow(
                        cursor.getLong(PACKAGE_ROWS_ENTITY_ID),
                        cursor.getString(PACKAGE_ROWS_PKG_ID),
                        cursor.getString(PACKAGE_ROWS_OPERATION_ID),
                        cursor.getInt(PACKAGE_ROWS_ROW_ID),
                        (cursor.getInt(PACKAGE_ROWS_DELETE)==1))
                        )
                }while (cursor.moveToNext())
            }
            cursor.close()
            return packageRows.toTypedArray()
        }
        catch (ex: SQLiteException) {
            throw ex
        }
        finally {
            db.close()
        }
    }

    /**
     * Removes the entity's rows under every package, unlike getPackageRows, which also filters by
     * package id.
     */
    fun deletePackageRows(context: Context, entityId: Long) {
        val db: SQLiteDatabase = openDatabase()
        try {
            db.delete(PACKAGE_ROWS_TABLE_NAME, "[${PACKAGE_ROWS_COLUMN_ENTITY_ID}]=?",
                arrayOf(entityId.toString()))
        }
        catch (ex: SQLiteException) {
            throw ex
        }
        finally {
            db.close()
        }
    }

    /**
     * After any drop, the table stays missing until a new PackageStoreManager runs its init. Until
     * then, calls on this instance that touch the table fail with an SQLiteException.
     */
    fun dropPackageInfoTable() {
        dropTable(PACKAGE_INFO_TABLE_NAME)

    }

    fun dropPackageStateTable() {
        dropTable(PACKAGE_STATE_TABLE_NAME)
    }

    fun dropPackagePartsTable() {
        dropTable(PACKAGE_PARTS_TABLE_NAME)
    }

    fun dropPackageRowsTable() {
        dropTable(PACKAGE_ROWS_TABLE_NAME)
    }

    /**
     * SQLite cannot bind table names as parameters, so the name is placed in the statement text.
     * IF EXISTS turns dropping a missing table into a no-op.
     */
    fun dropTable(table: String) {
        val db = openDatabase()
        try {
            db.execSQL("DROP TABLE IF EXISTS $table")
        }
        catch (ex: SQLiteException) {
            throw ex
        }
        finally {
            db.close()
        }
    }

    // ************** PRIVATE FUNCTIONS **************

    private fun openDatabase() = InternalDatabaseHelper.openDatabase(context)

    /**
     * APP is an INTEGER PRIMARY KEY, which SQLite treats as an alias of the rowid, so each app id
     * appears once. CODE defaults to 0 when omitted, though insertPackageInfo always supplies it.
     */
    private fun createPackageInfoTable() {
        val db: SQLiteDatabase = openDatabase()

        val createTableQuery = "CREATE TABLE IF NOT EXISTS [$PACKAGE_INFO_TABLE_NAME] (" +
                "[$PACKAGE_INFO_COLUMN_APP_ID] INTEGER PRIMARY KEY," +
                //  Text (UUID) with 36 chars + 1 dash char
                "[$PACKAGE_INFO_COLUMN_GUID] TEXT NOT NULL," +
                "[$PACKAGE_INFO_COLUMN_CODE] INTEGER DEFAULT 0" +
                ");"

        try {
            db.execSQL(createTableQuery)
        }
        catch (ex: SQLiteException) {
            throw ex
        }
        finally {
            db.close()
        }
    }

    /**
     * ID is a text primary key, so there is one state row per package id. STATUS defaults to 0 and
     * PARTS to 1 when an insert leaves them out.
     */
    private fun createPackageStateTable() {
        val db: SQLiteDatabase = openDatabase()

        val createTableQuery = "CREATE TABLE IF NOT EXISTS [$PACKAGE_STATE_TABLE_NAME] (" +
                //  Text (UUID) with 36 chars + 1 dash char
                "[$PACKAGE_STATE_COLUMN_ID] TEXT NOT NULL PRIMARY KEY," +
                "[$PACKAGE_STATE_COLUMN_ENTITY] INTEGER DEFAULT 0," +
                "[$PACKAGE_STATE_COLUMN_STATUS] INTEGER DEFAULT 0," +
                "[$PACKAGE_STATE_COLUMN_PARTS] INTEGER DEFAULT 1," +
                "[$PACKAGE_STATE_COLUMN_PATH] TEXT," +
                // dd/MM/yyyy HH:mm:ss.SSS plus time zone
                "[$PACKAGE_STATE_COLUMN_DATE] TEXT" +
                ");"
        try {
            db.execSQL(createTableQuery)
        }
        catch (ex: SQLiteException) {
            throw ex
        }
        finally {
            db.close()
        }
    }

    /**
     * This column order fixes the PACKAGE_PARTS_* index constants 0 to 2 used by getPackageParts.
     * DATE is the fourth column and is never read back.
     */
    private fun createPackagePartsTable () {
        val db: SQLiteDatabase = openDatabase()

        val createTableQuery = "CREATE TABLE IF NOT EXISTS [$PACKAGE_PARTS_TABLE_NAME] (" +
                "[$PACKAGE_PARTS_COLUMN_ID] INTEGER," +
                "[$PACKAGE_PARTS_COLUMN_PKG_ID] INTEGER," +
                "[$PACKAGE_PARTS_COLUMN_PATH] TEXT," +
                // dd/MM/yyyy HH:mm:ss.SSS plus time zone
                "[$PACKAGE_PARTS_COLUMN_DATE] TEXT," +
                "PRIMARY KEY([$PACKAGE_PARTS_COLUMN_ID],[$PACKAGE_PARTS_COLUMN_PKG_ID])" +
                ");"

        try {
            db.execSQL(createTableQuery)
        }
        catch (ex: SQLiteException) {
            throw ex
        }
        finally {
            db.close()
        }
    }

    /**
     * The key (ENTITY, PKG_ID, OPERATION_ID) is what lets insertPackageRows ignore duplicates.
     * ROWID is an ordinary column here and not part of the key.
     */
    private fun createPackageRowsTable() {
        val db: SQLiteDatabase = openDatabase()

        val createTableQuery = "CREATE TABLE IF NOT EXISTS [$PACKAGE_ROWS_TABLE_NAME] (" +
                "[$PACKAGE_ROWS_COLUMN_ENTITY_ID] INTEGER," +
                "[$PACKAGE_ROWS_COLUMN_PKG_ID] INTEGER," +
                "[$PACKAGE_ROWS_COLUMN_OPERATION_ID] TEXT," +
                "[$PACKAGE_ROWS_COLUMN_ROW_ID] INTEGER," +
                "[$PACKAGE_ROWS_COLUMN_DELETE] INTEGER DEFAULT 0," +
                "PRIMARY KEY([$PACKAGE_ROWS_COLUMN_ENTITY_ID],[$PACKAGE_ROWS_COLUMN_PKG_ID],[$PACKAGE_ROWS_COLUMN_OPERATION_ID])" +
                ");"

        try {
            db.execSQL(createTableQuery)
        }
        catch (ex: SQLiteException) {
            throw ex
        }
        finally {
            db.close()
        }
    }

    /**
     * Formats the current local time as day/month/year with milliseconds and the zone name. A new
     * formatter is made on each call, so no SimpleDateFormat instance, which is not thread-safe,
     * is shared. Locale.ENGLISH keeps digits and zone names the same whatever the device locale.
     * Because the text is day-first, DATE values do not sort chronologically as strings.
     */
    private fun getCurrentDateTimeString(): String {
        val formatter = SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSSz", Locale.ENGLISH)
        return formatter.format(Calendar.getInstance().time)
    }
}

// Table Names
private const val PACKAGE_INFO_TABLE_NAME = "PACKAGE_INFO"
private const val PACKAGE_STATE_TABLE_NAME = "PACKAGE_STATE"
private const val PACKAGE_PARTS_TABLE_NAME = "PACKAGE_PARTS"
private const val PACKAGE_ROWS_TABLE_NAME = "PACKAGE_ROWS"

// Common Column Names
private const val PACKAGE_STATE_COLUMN_ID = "ID"

// PACKAGE_INFO Columns
private const val PACKAGE_INFO_COLUMN_APP_ID = "APP"
private const val PACKAGE_INFO_COLUMN_GUID    = "GUID"
private const val PACKAGE_INFO_COLUMN_CODE    = "CODE"

// PACKAGE_STATE Columns
private const val PACKAGE_STATE_COLUMN_ENTITY = "ENTITY"
private const val PACKAGE_STATE_COLUMN_STATUS = "STATUS"
private const val PACKAGE_STATE_COLUMN_PARTS = "PARTS"
private const val PACKAGE_STATE_COLUMN_PATH   = "PATH"
private const val PACKAGE_STATE_COLUMN_DATE   = "DATE"

// PACKAGE_PARTS Columns
private const val PACKAGE_PARTS_COLUMN_ID = "ID"
private const val PACKAGE_PARTS_COLUMN_PKG_ID = "PKG_ID"
private const val PACKAGE_PARTS_COLUMN_PATH = "PATH"
private const val PACKAGE_PARTS_COLUMN_DATE = "DATE"

// PACKAGE_ROWS Columns
private const val PACKAGE_ROWS_COLUMN_ENTITY_ID = "ENTITY"
private const val PACKAGE_ROWS_COLUMN_PKG_ID = "PKG_ID"
private const val PACKAGE_ROWS_COLUMN_OPERATION_ID = "OPERATION_ID"
/**
 * A declared column named ROWID makes that name refer to this column instead of SQLite's built-in
 * rowid.
 */
private const val PACKAGE_ROWS_COLUMN_ROW_ID   = "ROWID"
/**
 * DELETE is a reserved SQL word, so it is bracketed in the create statement and the insert key.
 */
private const val PACKAGE_ROWS_COLUMN_DELETE = "DELETE"

// Package Info table columns indexes
private const val PACKAGE_INFO_APP_ID   = 0
/**
 * Index constants must follow the CREATE TABLE column order because reads use SELECT *. Reordering
 * columns in a create statement without updating these constants makes reads return the wrong
 * fields.
 */
private const val PACKAGE_INFO_GUID     = 1
private const val PACKAGE_INFO_CODE     = 2

// Package State Info table columns indexes
private const val PACKAGE_STATE_ID   = 0
/**
 * PACKAGE_STATE reads use positions 0 to 5, matching ID, ENTITY, STATUS, PARTS, PATH, DATE.
 */
private const val PACKAGE_STATE_ENTITY     = 1
private const val PACKAGE_STATE_STATUS = 2
private const val PACKAGE_STATE_PARTS = 3
private const val PACKAGE_STATE_PATH   = 4
private const val PACKAGE_STATE_DATE   = 5

// Package Parts Info table columns indexes
private const val PACKAGE_PARTS_ID   = 0
/**
 * PACKAGE_PARTS reads stop at PATH (2); DATE at position 3 has no constant.
 */
private const val PACKAGE_PARTS_PKG_ID     = 1
private const val PACKAGE_PARTS_PATH = 2

// Package Rows Info table columns indexes
private const val PACKAGE_ROWS_ENTITY_ID   = 0
/**
 * PACKAGE_ROWS reads use positions 0 to 4, matching ENTITY, PKG_ID, OPERATION_ID, ROWID, DELETE.
 */
private const val PACKAGE_ROWS_PKG_ID     = 1
private const val PACKAGE_ROWS_OPERATION_ID = 2
private const val PACKAGE_ROWS_ROW_ID = 3
private const val PACKAGE_ROWS_DELETE   = 4
