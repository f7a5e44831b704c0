// Stand-in for org.sqlite.database.sqlite.SQLiteException of the sqlite.org Android bindings (not
// served by any registry): an error reported by SQLite itself.
package org.sqlite.database.sqlite;

import org.sqlite.database.SQLException;

public class SQLiteException extends SQLException {

    public SQLiteException(String message) {
        super(message);
    }

    public SQLiteException(String message, Throwable cause) {
        super(message, cause);
    }
}
