/*
 * Keeps one user's system messages. insertSingleMsg parses the caller's JSON into a
 * SystemMsgEntity and appends a row; queryByLimit reads a page back, newest first. Each call opens
 * that user's encrypted database through MQDBHelper, keyed by uid and using the fixed key.
 */
package com.dalretro.database.dao;

import android.util.Log;

import com.dalretro.database.MQDBHelper;
import com.dalretro.database.entity.SystemMsgEntity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * Singleton DAO for the system_message table in the per-user encrypted database.
 */
public class SystemMsgDao {
    /**
     * volatile lets the double-checked lock in getInstance hand other threads a fully built
     * instance.
     */
    private static volatile SystemMsgDao mSystemMsgDaoInstance;
    private static String TAG = "SystemMsgDao";
    // Key of the encrypted database
    private static final String PASSWORD = "YOUR_DB_PASSWORD";
    Gson gson = null;
    private SystemMsgDao() { gson =  new Gson();}
    public static SystemMsgDao getInstance() {
        if (mSystemMsgDaoInstance == null) {
            synchronized (SystemMsgDao.class) {
                if (mSystemMsgDaoInstance == null) {
                    mSystemMsgDaoInstance = new SystemMsgDao();
                }
            }
        }
        return mSystemMsgDaoInstance;
    }

    /**
     * content is one JSON SystemMsgEntity, not an array.
     */
    public boolean insertSingleMsg(String content, String uid) {
        boolean result = true;
        // Parsing runs before the try, so malformed JSON throws to the caller rather than
        // returning false.
        SystemMsgEntity msg = gson.fromJson(content, new TypeToken<SystemMsgEntity>() {}.getType());
        SQLiteDatabase db = MQDBHelper.getInstance(uid).getWritableDatabase(PASSWORD);
        if (db.isOpen()) {
            try {
                // There is no duplicate check, so the same message passed twice gives two rows.
                String sql = "INSERT INTO system_message (msgType, seq, sender, recver, msg, action, timestamp) VALUES(?,?,?,?,?,?,?)";
                db.execSQL(sql, new Object[]{msg.msgType, msg.seq, msg.sender, msg.recver, msg.msg, msg.action, msg.timestamp});
            } catch (Exception e) {
                Log.e(TAG, e.toString());
                result = false;
            }
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Paging works as in FriendDao.queryFriend: page num of pagesize messages, newest _id first.
     */
    public ArrayList<SystemMsgEntity> queryByLimit(String uid, int num, int pagesize) {
        ArrayList<SystemMsgEntity> msgs = new ArrayList<SystemMsgEntity>();
        // num is 0-based. Example: num 1 with pagesize 10 gives offset 10, so the 11th to 20th
        // newest rows. A page past the end gives an empty list.
        int start = num * pagesize;
        Cursor cursor = null;
        SQLiteDatabase db = MQDBHelper.getInstance(uid).getWritableDatabase(PASSWORD);
        if (db.isOpen()) {
            try {
                String sql = "SELECT * FROM system_message ORDER BY _id DESC LIMIT ? OFFSET ?";
                cursor = db.rawQuery(sql, new String[]{String.valueOf(pagesize), String.valueOf(start)});
                // Columns are read by position starting at 1, so this holds only while the table
                // keeps this order; msgType is read as an int.
                while (cursor.moveToNext()) {
                    SystemMsgEntity msg = new SystemMsgEntity();
                    msg.msgType = cursor.getInt(1);
                    msg.seq = cursor.getLong(2);
                    msg.sender = cursor.getString(3);
                    msg.recver = cursor.getString(4);
                    msg.msg = cursor.getString(5);
                    msg.action = cursor.getString(6);
                    msg.timestamp = cursor.getLong(7);
                    msgs.add(msg);
                }
            } catch (Exception e) {
                // An error mid-read still returns the rows already added; a closed database gives
                // an empty list.
                e.printStackTrace();
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }
        return msgs;
    }
}
