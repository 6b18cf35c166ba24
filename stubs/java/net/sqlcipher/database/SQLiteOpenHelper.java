// Stand-in for SQLCipher (net.sqlcipher): its native library runs only on Android devices, so this hands on to
// Android's own SQLite (android.database.sqlite). The password is taken and not used for encryption.
package net.sqlcipher.database;

import android.content.Context;

public abstract class SQLiteOpenHelper {

    /** Android's helper doing the real work; it calls back into the outer class. */
    private class AndroidHelper extends android.database.sqlite.SQLiteOpenHelper {
        AndroidHelper(Context context, String name, int version) {
            super(context, name, null, version);
        }

        @Override
        public void onCreate(android.database.sqlite.SQLiteDatabase db) {
            SQLiteOpenHelper.this.onCreate(wrap(db));
        }

        @Override
        public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
            SQLiteOpenHelper.this.onUpgrade(wrap(db), oldVersion, newVersion);
        }
    }

    private final AndroidHelper helper;
    private SQLiteDatabase wrapper;

    public SQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        this.helper = new AndroidHelper(context, name, version);
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    /** The password is ignored: nothing is encrypted. */
    public synchronized SQLiteDatabase getWritableDatabase(String password) {
        return wrap(helper.getWritableDatabase());
    }

    /** The password is ignored: nothing is encrypted. */
    public synchronized SQLiteDatabase getReadableDatabase(String password) {
        return wrap(helper.getReadableDatabase());
    }

    public synchronized void close() {
        helper.close();
        wrapper = null;
    }

    /** One wrapper per Android database object (Android reopens a closed one as a new object). */
    private synchronized SQLiteDatabase wrap(android.database.sqlite.SQLiteDatabase db) {
        if (wrapper == null || wrapper.getAndroidDatabase() != db) {
            wrapper = new SQLiteDatabase(db);
        }
        return wrapper;
    }
}
