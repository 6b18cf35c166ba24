/*
 * Keeps one user's private chat messages. Each call opens that user's encrypted database through
 * MQDBHelper, keyed by uid and using the fixed key, then runs one SQL step. JSON from the caller
 * becomes a GroupEntity through Gson before it is written, and reads build GroupEntity objects
 * back by column position. Write methods return false for a closed database or a caught SQL
 * exception; the page read returns whatever rows it collected.
 */
package com.dalretro.database.dao;

import android.util.Log;

import com.dalretro.database.MQDBHelper;
import com.dalretro.database.entity.GroupEntity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * Singleton DAO for the private table in the per-user encrypted database. The table has the
 * columns of groupchat, and every method works as its GroupMsgDao namesake.
 */
public class PrivateMsgDao {
    /**
     * volatile lets the double-checked lock in getInstance hand other threads a fully built
     * instance.
     */
    private static volatile PrivateMsgDao mPrivateMsgDaoInstance;
    private static String TAG = "PrivateMsgDao";
    // Key of the encrypted database
    private static final String PASSWORD = "YOUR_DB_PASSWORD";
    /**
     * One Gson is shared by every call.
     */
    Gson gson = null;
    private PrivateMsgDao() { gson =  new Gson();}
    public static PrivateMsgDao getInstance() {
        if (mPrivateMsgDaoInstance == null) {
            synchronized (PrivateMsgDao.class) {
                if (mPrivateMsgDaoInstance == null) {
                    mPrivateMsgDaoInstance = new PrivateMsgDao();
                }
            }
        }
        return mPrivateMsgDaoInstance;
    }
    /**
     * Parsing runs before the try, so malformed JSON throws to the caller instead of returning
     * false.
     */
    public boolean insertSingleMsg(String content,String uid) {
        boolean result = true;
        GroupEntity msg = gson.fromJson(content, new TypeToken<GroupEntity>() {}.getType());
        SQLiteDatabase db = MQDBHelper.getInstance(uid).getWritableDatabase(PASSWORD);
        if (db.isOpen()) {
            Cursor cursor = null;
            try {
                // seq plus timestamp is the duplicate key. When a match exists nothing is
                // inserted, and the method still returns true.
                cursor = db.rawQuery("SELECT * FROM private WHERE seq=? AND timestamp=?", new String[]{msg.seq + "",msg.timestamp+""});
                if (cursor.moveToFirst()) {
                    // Closed and nulled here so the finally block does not close it a second time.
                    cursor.close();
                    cursor = null;
                } else {
                    String sql = "INSERT INTO private (seq, contentType, fromId, fromName, headUrl,isread,roomName,text,roomId,isFromMe,timestamp,state) VALUES(?,?,?,?,?,?,?,?,?,?,?,?)";
                    db.execSQL(sql, new Object[]{msg.seq, msg.contentType, msg.fromId, msg.fromName,msg.headUrl,msg.isread,msg.roomName,msg.text,msg.roomId,msg.isFromMe,msg.timestamp,msg.state});
                }
            } catch (Exception e) {
                Log.e(TAG, e.toString());
                result = false;
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        } else {
            result = false;
        }
        return result;
    }

    /**
     * The check needs a row with this seq whose isFromMe is "true", but the UPDATE then matches on
     * seq alone. If no row matches, the method still returns true.
     */
    public boolean updateMessageState(long seq,String state,String uid) {
        boolean result = true;
        Cursor cursor = null;
        SQLiteDatabase db = MQDBHelper.getInstance(uid).getWritableDatabase(PASSWORD);
        if (db.isOpen()) {
            try {
                // isFromMe is stored as text, so it is compared with the string "true".
                cursor = db.rawQuery("SELECT * FROM private WHERE seq=? AND isFromMe=? ", new String[]{seq + "","true"});
                if (cursor.moveToFirst()) {
                    String sql = "UPDATE private SET state=? WHERE seq=?";
                    db.execSQL(sql, new Object[]{state,seq});
                    cursor.close();
                    cursor = null;
                }
            } catch (Exception e) {
                Log.e(TAG, e.toString());
                result = false;
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        } else {
            result = false;
        }
        return result;
    }
    /**
     * Removes every message whose roomId is targetid. Deleting zero rows still returns true.
     */
    public boolean deleteAllMsg(String uid,String targetid) {
        boolean result = true;
        SQLiteDatabase db = MQDBHelper.getInstance(uid).getWritableDatabase(PASSWORD);
        if (db.isOpen()) {
            try {
                String sql = "DELETE FROM private WHERE roomId=?";
                db.execSQL(sql, new Object[]{targetid});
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
     * num is the 0-based page and the offset works out to num times pagesize. Example: num 2 with
     * pagesize 20 gives end 60 and start 40, so rows 41 to 60 counted from the newest _id.
     */
    public ArrayList<GroupEntity> queryByLimit(String uid, String targetId, int num, int pagesize) {
        ArrayList<GroupEntity> msgs = new ArrayList<GroupEntity>();
        int end = (num + 1) * pagesize;
        int start = end - pagesize;
        Cursor cursor = null;
        SQLiteDatabase db = MQDBHelper.getInstance(uid).getWritableDatabase(PASSWORD);
        if (db.isOpen()) {
            try {
                String sql = "SELECT * FROM private WHERE roomId=?  ORDER BY _id DESC LIMIT  ? OFFSET ?";
                cursor = db.rawQuery(sql, new String[]{String.valueOf(targetId),String.valueOf(pagesize), String.valueOf(start)});
                int count = cursor.getCount();
                // This early return still runs the finally block, which closes the cursor.
                if (count == 0){
                    return msgs;
                }
                while (cursor.moveToNext()) {
                    GroupEntity msg = new GroupEntity();
                    // Columns are read by position, so this mapping holds only while the table
                    // keeps its column order.
                    msg.fromName = cursor.getString(1);
                    msg.fromId =cursor.getString(2);
                    msg.seq =cursor.getLong(3);
                    msg.roomId =cursor.getString(4);
                    msg.roomName = cursor.getString(5);
                    msg.text = cursor.getString(6);
                    msg.headUrl = cursor.getString(7);
                    msg.contentType = cursor.getString(8);
                    msg.isread = cursor.getString(9);
                    msg.isFromMe = cursor.getString(10);
                    msg.timestamp = cursor.getLong(11);
                    msg.state = cursor.getString(12);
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
