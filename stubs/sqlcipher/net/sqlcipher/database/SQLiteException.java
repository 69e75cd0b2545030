/*
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteException: what the stand-in
 * SQLiteDatabase throws when Android's SQLite reports an error.
 */
package net.sqlcipher.database;

public class SQLiteException extends android.database.SQLException {
    public SQLiteException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
