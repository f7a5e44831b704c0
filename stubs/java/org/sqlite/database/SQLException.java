// Stand-in for org.sqlite.database.SQLException of the sqlite.org Android bindings (not served by any
// registry): the unchecked exception those bindings throw for a database error.
package org.sqlite.database;

public class SQLException extends RuntimeException {

    public SQLException(String message) {
        super(message);
    }

    public SQLException(String message, Throwable cause) {
        super(message, cause);
    }
}
