/*
 * Opens a per-user SQLCipher database that holds daily driving stats plus tables for sound
 * records, drawn roads and game data. getInstance reads the user id stored under Constants.USERID
 * on every call and opens a new file when that id changes, so callers get the storage matching the
 * current id. Tables are created on first open, and onUpgrade adds the image column to draw_road
 * where it is missing.
 */
package com.dalretro.database;

import android.content.Context;
import android.util.Log;

import com.dalretro.MainApplication;
import com.dalretro.utils.Constants;
import com.dalretro.utils.PreferenceUtil;

import net.sqlcipher.Cursor;
import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * 数据库可以并存，多个User 生成的唯一 DB
 */
public class StatStorage extends SQLiteOpenHelper implements StatStorageDB {

    private static final String TAG = "StatStorage";

    private static volatile StatStorage sStatStorage = null;

    /**
     * User id the cached instance was built for; a different id read from preferences replaces the
     * instance.
     */
    public static String uid = "";

    public static synchronized StatStorage getInstance() {
        String uidTemp = PreferenceUtil.getInstance().getShareData(Constants.USERID);
        if (sStatStorage != null && uid.equals(uidTemp)) {
            return sStatStorage;
        } else {
            uid = uidTemp;
            sStatStorage = new StatStorage(uidTemp);
            return sStatStorage;
        }
    }

    private StatStorage(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    private StatStorage(String uid) {
        // Version 2, e.g. user id 42 gives the file 42car.db.
        this(MainApplication.getInstance(), uid + "car.db", null, 2);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTable(db);
    }

    private void createTable(SQLiteDatabase db) {
        // dayidx is the primary key, so the table keeps one row per yyMMdd day.
        String createStatSql = "CREATE TABLE IF NOT EXISTS [stat_data] ([dayidx] INTEGER DEFAULT '0' NOT NULL PRIMARY KEY,[playtime] INTEGER  NULL,[maxspeed] INTEGER  NULL,[avgspeed] INTEGER  NULL,[worktime] INTEGER  NULL,[runkm] INTEGER  NULL)";
        String createRecSQL = "CREATE TABLE IF NOT EXISTS [sound_rec] ([id] INTEGER DEFAULT '0' NOT NULL PRIMARY KEY,[ver] INTEGER  NULL,[state] INTEGER  NULL)";
        String createDrawRoad = "CREATE TABLE IF NOT EXISTS [draw_road] ([id] INTEGER DEFAULT '0' NOT NULL PRIMARY KEY AUTOINCREMENT,[name] TEXT NULL,[fname] TEXT NULL,[image] TEXT NULL)";
        String createGameData = "CREATE TABLE IF NOT EXISTS [game_data] ([_id] INTEGER  PRIMARY KEY AUTOINCREMENT,[stime] TEXT NULL,[deviceId] INTEGER NULL,[round] INTEGER NULL,[achievement] INTEGER NULL,[address] TEXT NULL)";
        String createOffGame = "CREATE TABLE IF NOT EXISTS [off_game_data] ([_id] INTEGER  PRIMARY KEY AUTOINCREMENT,[stime] TEXT NULL,[deviceId] INTEGER NULL,[round] INTEGER NULL,[gameId] INTEGER NULL,[achievement] INTEGER NULL,[address] TEXT NULL)";
        String createOnGame = "CREATE TABLE IF NOT EXISTS [on_game_data] ([_id] INTEGER  PRIMARY KEY AUTOINCREMENT,[stime] TEXT NULL,[gameId] INTEGER NULL,[achievement] INTEGER NULL,[address] TEXT NULL)";
        // A failing statement skips the remaining ones and is only logged.
        try {
            db.execSQL(createStatSql);
            db.execSQL(createRecSQL);
            db.execSQL(createDrawRoad);
            db.execSQL(createGameData);
            db.execSQL(createOffGame);
            db.execSQL(createOnGame);
        } catch (SQLException e) {
            Log.e(TAG, "onCreate Error" + e.toString());
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version rise runs the check. draw_road as created above already has image, so the
        // ALTER runs only on a file whose draw_road lacks it.
        if (newVersion > oldVersion) {
            if (!checkColumnExists(db, "draw_road", "image")) {
                db.execSQL("ALTER TABLE draw_road ADD COLUMN image TEXT");
            }
        }
    }

    /**
     * Same substring test against the CREATE text in sqlite_master as
     * MQDBHelper.checkColumnExists; errors count as not found.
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
