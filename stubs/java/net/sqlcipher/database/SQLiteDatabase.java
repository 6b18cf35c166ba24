// Stand-in for SQLCipher (net.sqlcipher): its native library runs only on Android devices, so this hands on to
// Android's own SQLite (android.database.sqlite). The password is taken and not used for encryption.
package net.sqlcipher.database;

import android.content.ContentValues;
import android.database.CursorWrapper;

import net.sqlcipher.Cursor;
import net.sqlcipher.SQLException;

/** Wraps an Android SQLite database. */
public class SQLiteDatabase {

    /** Not used by this stand-in; the app only passes null. */
    public interface CursorFactory {
    }

    private static class WrappedCursor extends CursorWrapper implements Cursor {
        WrappedCursor(android.database.Cursor cursor) {
            super(cursor);
        }
    }

    private final android.database.sqlite.SQLiteDatabase db;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    android.database.sqlite.SQLiteDatabase getAndroidDatabase() {
        return db;
    }

    public boolean isOpen() {
        return db.isOpen();
    }

    public Cursor rawQuery(String sql, String[] args) {
        return new WrappedCursor(db.rawQuery(sql, args));
    }

    public void execSQL(String sql) {
        try {
            db.execSQL(sql);
        } catch (android.database.SQLException e) {
            throw new SQLException(e.getMessage(), e);
        }
    }

    public void execSQL(String sql, Object[] bindArgs) {
        try {
            db.execSQL(sql, bindArgs);
        } catch (android.database.SQLException e) {
            throw new SQLException(e.getMessage(), e);
        }
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return db.update(table, values, whereClause, whereArgs);
    }

    public void close() {
        db.close();
    }
}
