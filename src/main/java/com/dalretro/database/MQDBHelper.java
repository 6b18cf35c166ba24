/*
 * Opens a per-user SQLCipher database and creates tables for system messages, private and group
 * chat, rooms, friends and battles. Later columns and tables are added by schema version.
 * getInstance hands out one helper per user id and builds a new one when the id changes; the file
 * name starts with that id. A fresh database gets the base tables and is then passed through
 * onUpgrade, so new and upgraded files end with the same schema.
 */
package com.dalretro.database;

import android.content.Context;
import android.util.Log;

import com.dalretro.MainApplication;

import net.sqlcipher.Cursor;
import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class MQDBHelper extends SQLiteOpenHelper implements MQDBHelperDB {

    public static final String DB_PWD = "YOUR_DB_PASSWORD";

    private static final String TAG = "MQDBHelper";

    private static volatile MQDBHelper helper = null;

    /**
     * User id of the cached helper, shared by all callers through the static getInstance.
     */
    public static String uid = "";

    /**
     * Synchronized so that two threads can't both build a helper. A different uid replaces the
     * cached helper, so switching back to an earlier uid builds another new one.
     */
    public static synchronized MQDBHelper getInstance(String uidTemp) {
        if (helper != null && uid.equals(uidTemp)) {
            return helper;
        } else {
            uid = uidTemp;
            helper = new MQDBHelper(uidTemp);
            return helper;
        }
    }

    private MQDBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    private MQDBHelper(String uid) {
        // Version 3 with no cursor factory, e.g. uid 42 opens the file 42database.db.
        this(MainApplication.getInstance(), uid + "database.db", null, 3);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTable(db);
        // Runs the upgrade steps from version 1, so a new file gets the state columns and the
        // push_message table without repeating them here.
        onUpgrade(db, 1, 3);
    }

    private void createTable(SQLiteDatabase db) {

        // 系统通知
        String createSystemMsgSql = "CREATE TABLE IF NOT EXISTS [system_message] (_id INTEGER PRIMARY KEY AUTOINCREMENT,msgType INTEGER NULL,seq INTEGER NULL,sender TEXT NULL,recver TEXT NULL,msg TEXT NULL,action  TEXT NULL,timestamp INTEGER NULL)";

        String createPrivate = "CREATE TABLE IF NOT EXISTS [private] (_id INTEGER PRIMARY KEY AUTOINCREMENT,fromName TEXT NULL,fromId TEXT NULL,seq INTEGER NULL,roomId TEXT NULL,roomName TEXT NULL,text TEXT NULL,headUrl TEXT NULL,contentType TEXT NULL,isread TEXT NULL,isFromMe TEXT NULL,timestamp INTEGER NULL)";

        String createGroupchat = "CREATE TABLE IF NOT EXISTS [groupchat] (_id INTEGER PRIMARY KEY AUTOINCREMENT,fromName TEXT NULL,fromId TEXT NULL,seq INTEGER NULL,roomId TEXT NULL,roomName TEXT NULL,text TEXT NULL,headUrl TEXT NULL,contentType TEXT NULL,isread TEXT NULL,isFromMe TEXT NULL,timestamp INTEGER NULL)";

        String createRoomList = "CREATE TABLE IF NOT EXISTS [room_list] (_id INTEGER PRIMARY KEY AUTOINCREMENT,lastMsgTime INTEGER NULL,roomId TEXT NULL,roomName TEXT NULL,isprivate TEXT NULL,admin TEXT NULL,adminUid TEXT NULL,number TEXT NULL,text TEXT NULL,headUrl TEXT NULL,isNewMessage TEXT NULL,battleId TEXT NULL)";

        String createFriendsSql = "CREATE TABLE IF NOT EXISTS [friends] (_id INTEGER PRIMARY KEY AUTOINCREMENT,uid INTEGER NULL,name TEXT NULL,nickname TEXT NULL)";

        String battlesSql = "CREATE TABLE IF NOT EXISTS [battles] (_id INTEGER PRIMARY KEY AUTOINCREMENT,racingid INTEGER NULL,racingname TEXT NULL,roomid INTEGER NULL,racetype INTEGER NULL,distance INTEGER NULL,hadDown TEXT NULL,hasSync TEXT NULL)";

        // Statements run in order, and one failure skips the rest; the error is only logged, so
        // onCreate still finishes.
        try {
            db.execSQL(createPrivate);
            db.execSQL(createGroupchat);
            db.execSQL(createRoomList);
            db.execSQL(createSystemMsgSql);
            db.execSQL(createFriendsSql);
            db.execSQL(battlesSql);
        } catch (SQLException e) {
            Log.e(TAG, "onCreate Error" + e.toString());

        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Branches test only newVersion, so they rerun on every upgrade; each step checks for its
        // column or uses IF NOT EXISTS, so a rerun changes nothing.
        if (newVersion > 1) {
            if (!checkColumnExists(db, "private", "state")) {
                db.execSQL("ALTER TABLE private ADD COLUMN state TEXT");
            }
            if (!checkColumnExists(db, "groupchat", "state")) {
                db.execSQL("ALTER TABLE groupchat ADD COLUMN state TEXT");
            }
            if (!checkColumnExists(db, "room_list", "state")) {
                db.execSQL("ALTER TABLE room_list ADD COLUMN state TEXT");
            }
        }
        if (newVersion > 2) {
            String createPushMsg = "CREATE TABLE IF NOT EXISTS [push_message] (_id INTEGER PRIMARY KEY AUTOINCREMENT,photo TEXT NULL,content TEXT NULL,msgType INTEGER NULL,seq TEXT NULL,title TEXT NULL,url TEXT NULL)";
            db.execSQL(createPushMsg);
        }
    }

    /**
     * Looks for the column name as a substring of the table's CREATE text in sqlite_master,
     * matched by LIKE without regard to ASCII case, so any occurrence of those letters in that
     * text counts. Errors are logged and reported as not found.
     */
    private boolean checkColumnExists(SQLiteDatabase db, String tableName, String columnName) {
        boolean result = false;
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("select * from sqlite_master where name = ? and sql like ?", new String[]{tableName, "%" + columnName + "%"});
            result = cursor != null && cursor.moveToFirst();
        } catch (Exception e) {
            Log.e(TAG, "checkColumnExists2..." + e.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return result;
    }
}
