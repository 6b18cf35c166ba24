/*
 * Keeps one user's chat list. Each call opens that user's encrypted database through MQDBHelper,
 * keyed by uid and using the fixed key. JS sends rooms as JSON, which Gson turns into RoomEntity
 * for an update-or-insert; queryAll turns every row back into RoomEntity; deleteChat drops one
 * room. The write methods return false for a closed database or a caught SQL exception.
 */
package com.dalretro.database.dao;

import android.util.Log;

import com.dalretro.database.MQDBHelper;
import com.dalretro.database.entity.RoomEntity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Arrays;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * Singleton DAO for the room_list table (the chat list) in the per-user encrypted database.
 */
public class RoomListDao {
    /**
     * volatile lets the double-checked lock in getInstance hand other threads a fully built
     * instance.
     */
    private static volatile RoomListDao mRoomListDaoInstance;
    private static String TAG = "RoomListDao";
    // Key of the encrypted database
    private static final String PASSWORD = "YOUR_DB_PASSWORD";
    Gson gson = null;
    private RoomListDao() { gson =  new Gson();}
    public static RoomListDao getInstance() {
        if (mRoomListDaoInstance == null) {
            synchronized (RoomListDao.class) {
                if (mRoomListDaoInstance == null) {
                    mRoomListDaoInstance = new RoomListDao();
                }
            }
        }
        return mRoomListDaoInstance;
    }

    /**
     * Columns are read by position, in the table's order: 1 to 11 from CREATE TABLE, 12 the state
     * column that the upgrade adds.
     */
    public ArrayList<RoomEntity> queryAll(String uid) {
        // A closed database yields an empty list, and an error mid-read keeps the rooms already
        // read.
        ArrayList<RoomEntity> rooms = new ArrayList<RoomEntity>();
        Cursor cursor = null;
        SQLiteDatabase db = MQDBHelper.getInstance(uid).getWritableDatabase(PASSWORD);
        if (db.isOpen()) {
            try {
                // There is no ORDER BY, so rooms come back in whatever order SQLite returns them.
                cursor = db.rawQuery("SELECT * FROM room_list", new String[]{});
                while (cursor.moveToNext()) {
                    RoomEntity room = new RoomEntity();
                    room.lastMsgTime = cursor.getLong(1);
                    room.roomId = cursor.getString(2);
                    room.roomName = cursor.getString(3);
                    room.isprivate = cursor.getString(4);
                    room.admin = cursor.getString(5);
                    room.adminUid = cursor.getString(6);
                    room.number = cursor.getString(7);
                    room.text = cursor.getString(8);
                    room.headUrl = cursor.getString(9);
                    room.isNewMessage = cursor.getString(10);
                    room.battleId = cursor.getString(11);
                    room.state = cursor.getString(12);
                    rooms.add(room);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }
        return rooms;
    }

    /**
     * content is one JSON RoomEntity. The room whose roomId is targetId is updated with it, else it
     * is inserted.
     */
    public boolean updateOrInsertRoom(String uid, String targetId, String content) {
        boolean result = true;
        // Parsing runs before the try, so malformed JSON throws to the caller rather than
        // returning false.
        RoomEntity room = gson.fromJson(content, new TypeToken<RoomEntity>() {}.getType());
        SQLiteDatabase db = MQDBHelper.getInstance(uid).getWritableDatabase(PASSWORD);
        if (db.isOpen()) {
            Cursor cursor = null;
            try {
                cursor = db.rawQuery("SELECT * FROM room_list WHERE roomId=?", new String[]{targetId});
                // Thirteen values: the twelve columns in both SET and INSERT order, then targetId
                // for the UPDATE's WHERE. The UPDATE may also change the row's roomId to
                // room.roomId.
                Object[] values = {room.lastMsgTime, room.roomId, room.roomName, room.isprivate, room.admin, room.adminUid, room.number, room.text, room.headUrl, room.isNewMessage, room.battleId, room.state, targetId};
                if (cursor.moveToFirst()) {
                    String sql = "UPDATE room_list SET lastMsgTime=?,roomId=?,roomName=?,isprivate=?,admin=?,adminUid=?,number=?,text=?,headUrl=?,isNewMessage=?,battleId=?,state=? WHERE roomId=?";
                    db.execSQL(sql, values);
                } else {
                    String sql = "INSERT INTO room_list (lastMsgTime,roomId,roomName,isprivate,admin,adminUid,number,text,headUrl,isNewMessage,battleId,state) VALUES(?,?,?,?,?,?,?,?,?,?,?,?)";
                    // copyOf keeps the first twelve values and drops targetId, which the INSERT
                    // has no placeholder for. The new row's roomId is room.roomId, so later calls
                    // find it only under that id.
                    db.execSQL(sql, Arrays.copyOf(values, 12));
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
     * Only room_list rows are removed here; rows in other tables are untouched. A missing room
     * still returns true.
     */
    public boolean deleteChat(String uid, String targetId) {
        boolean result = true;
        SQLiteDatabase db = MQDBHelper.getInstance(uid).getWritableDatabase(PASSWORD);
        if (db.isOpen()) {
            try {
                db.execSQL("DELETE FROM room_list WHERE roomId=?", new Object[]{targetId});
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
