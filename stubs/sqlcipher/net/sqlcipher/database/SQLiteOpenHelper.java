/*
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteOpenHelper: only the members that
 * DBAdapterEx's helper class declares.
 */
package net.sqlcipher.database;

import android.content.Context;

public abstract class SQLiteOpenHelper {
    /**
     * Stores nothing, unlike SQLCipher's helper.
     */
    public SQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
}
