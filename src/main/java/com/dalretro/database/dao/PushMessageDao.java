/*
 * Stores push messages for one user. The JSON is parsed into a PushMessageEntity and written as
 * one new row in that user's encrypted database, opened through MQDBHelper with the fixed key. The
 * result is false if the database is closed or the insert throws.
 */
package com.dalretro.database.dao;

import android.util.Log;

import com.dalretro.database.MQDBHelper;
import com.dalretro.database.entity.PushMessageEntity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Singleton DAO for the push_message table in the per-user encrypted database.
 */
public class PushMessageDao {
    /**
     * volatile lets the double-checked lock in getInstance hand other threads a fully built
     * instance.
     */
    private static volatile PushMessageDao mPushMessageDaoInstance;
    private static String TAG = "PushMessageDao";
    // Key of the encrypted database
    private static final String PASSWORD = "YOUR_DB_PASSWORD";
    Gson gson = null;
    private PushMessageDao() { gson =  new Gson();}
    public static PushMessageDao getInstance() {
        if (mPushMessageDaoInstance == null) {
            synchronized (PushMessageDao.class) {
                if (mPushMessageDaoInstance == null) {
                    mPushMessageDaoInstance = new PushMessageDao();
                }
            }
        }
        return mPushMessageDaoInstance;
    }

    /**
     * content is one JSON PushMessageEntity.
     */
    public boolean insertSingleMsg(String content, String uid) {
        boolean result = true;
        // Parsing runs before the try, so malformed JSON throws to the caller rather than
        // returning false.
        PushMessageEntity msg = gson.fromJson(content, new TypeToken<PushMessageEntity>() {}.getType());
        SQLiteDatabase db = MQDBHelper.getInstance(uid).getWritableDatabase(PASSWORD);
        if (db.isOpen()) {
            try {
                // There is no duplicate check, so the same message passed twice is stored as two
                // rows.
                String sql = "INSERT INTO push_message (photo, content, msgType, seq, title, url) VALUES(?,?,?,?,?,?)";
                db.execSQL(sql, new Object[]{msg.photo, msg.content, msg.msgType, msg.seq, msg.title, msg.url});
            } catch (Exception e) {
                Log.e(TAG, e.toString());
                result = false;
            }
        } else {
            result = false;
        }
        return result;
    }
}
