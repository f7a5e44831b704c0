// Stand-in for org.sqlite.database.sqlite.SQLiteDatabase of the sqlite.org Android bindings (not
// served by any registry). It hands every call on to the platform's android.database.sqlite
// database and turns the platform's SQL errors into this package's exceptions, which is what the
// callers catch. The platform SQLite has no encryption: "PRAGMA key"/"PRAGMA rekey" are unknown
// pragmas there and SQLite ignores them, so a keyed database is a plain file.
package org.sqlite.database.sqlite;

import android.content.ContentValues;
import android.database.Cursor;

import org.sqlite.database.SQLException;

import java.io.File;

public final class SQLiteDatabase {

    public static final int CONFLICT_NONE = android.database.sqlite.SQLiteDatabase.CONFLICT_NONE;
    public static final int CONFLICT_ROLLBACK = android.database.sqlite.SQLiteDatabase.CONFLICT_ROLLBACK;
    public static final int CONFLICT_REPLACE = android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE;
    public static final int CONFLICT_IGNORE = android.database.sqlite.SQLiteDatabase.CONFLICT_IGNORE;
    public static final int OPEN_READONLY = android.database.sqlite.SQLiteDatabase.OPEN_READONLY;

    /** Callers only ever pass null: rows come back as plain cursors. */
    public interface CursorFactory {
    }

    private final android.database.sqlite.SQLiteDatabase db;

    private SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    public static SQLiteDatabase openOrCreateDatabase(File file, CursorFactory factory) {
        return openOrCreateDatabase(file.getPath(), factory);
    }

    public static SQLiteDatabase openOrCreateDatabase(String path, CursorFactory factory) {
        try {
            return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(path, null));
        } catch (android.database.SQLException e) {
            throw convert(e);
        }
    }

    public static SQLiteDatabase openDatabase(String path, CursorFactory factory, int flags) {
        try {
            return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openDatabase(path, null, flags));
        } catch (android.database.SQLException e) {
            throw convert(e);
        }
    }

    public String getPath() {
        return db.getPath();
    }

    public boolean isOpen() {
        return db.isOpen();
    }

    public void close() {
        db.close();
    }

    public void beginTransaction() {
        db.beginTransaction();
    }

    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    public void endTransaction() {
        try {
            db.endTransaction();
        } catch (android.database.SQLException e) {
            throw convert(e);
        }
    }

    public boolean inTransaction() {
        return db.inTransaction();
    }

    public void execSQL(String sql) {
        try {
            db.execSQL(sql);
        } catch (android.database.SQLException e) {
            throw convert(e);
        }
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        try {
            return db.rawQuery(sql, selectionArgs);
        } catch (android.database.SQLException e) {
            throw convert(e);
        }
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy) {
        try {
            return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
        } catch (android.database.SQLException e) {
            throw convert(e);
        }
    }

    /** Returns the new row id, or -1 when the row could not be inserted (the error is not thrown). */
    public long insert(String table, String nullColumnHack, ContentValues values) {
        return db.insert(table, nullColumnHack, values);
    }

    public long insertOrThrow(String table, String nullColumnHack, ContentValues values) {
        try {
            return db.insertOrThrow(table, nullColumnHack, values);
        } catch (android.database.SQLException e) {
            throw convert(e);
        }
    }

    public long replaceOrThrow(String table, String nullColumnHack, ContentValues values) {
        try {
            return db.replaceOrThrow(table, nullColumnHack, values);
        } catch (android.database.SQLException e) {
            throw convert(e);
        }
    }

    public long insertWithOnConflict(String table, String nullColumnHack, ContentValues values, int conflictAlgorithm) {
        try {
            return db.insertWithOnConflict(table, nullColumnHack, values, conflictAlgorithm);
        } catch (android.database.SQLException e) {
            throw convert(e);
        }
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        try {
            return db.update(table, values, whereClause, whereArgs);
        } catch (android.database.SQLException e) {
            throw convert(e);
        }
    }

    public int updateWithOnConflict(String table, ContentValues values, String whereClause, String[] whereArgs,
                                    int conflictAlgorithm) {
        try {
            return db.updateWithOnConflict(table, values, whereClause, whereArgs, conflictAlgorithm);
        } catch (android.database.SQLException e) {
            throw convert(e);
        }
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        try {
            return db.delete(table, whereClause, whereArgs);
        } catch (android.database.SQLException e) {
            throw convert(e);
        }
    }

    private static SQLException convert(android.database.SQLException e) {
        if (e instanceof android.database.sqlite.SQLiteException)
            return new SQLiteException(e.getMessage(), e);
        return new SQLException(e.getMessage(), e);
    }
}
