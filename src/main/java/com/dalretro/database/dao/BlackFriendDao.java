/*
 * Keeps blocked users in the friends table of the per-user encrypted database, the same table
 * FriendDao reads and writes, so entries added here also show up there. One shared instance parses
 * a JSON array into BlackFriendEntity objects and inserts only uids not yet stored, deletes by
 * target uid, and reports whether a target uid is present. The uid argument of each method selects
 * which user's database is opened.
 */
package com.dalretro.database.dao;

import android.util.Log;

import com.dalretro.database.MQDBHelper;
import com.dalretro.database.entity.BlackFriendEntity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

public class BlackFriendDao {
    private static volatile BlackFriendDao mBlackFriendDaoInstance;
    private static String TAG = "FriendDao";
    // Key of the encrypted database
    private static final String PASSWORD = "YOUR_DB_PASSWORD";
    Gson gson = null;
    private BlackFriendDao() { gson =  new Gson();}
    public static BlackFriendDao getInstance() {
        if (mBlackFriendDaoInstance == null) {
            synchronized (BlackFriendDao.class) {
                if (mBlackFriendDaoInstance == null) {
                    mBlackFriendDaoInstance = new BlackFriendDao();
                }
            }
        }
        return mBlackFriendDaoInstance;
    }

    /**
     * Takes content first, then uid. Returns false when the database is not open or any step
     * throws, including the null list Gson gives for empty content; inserts already made stay.
     */
    public boolean insertBlackFriend(String content,String uid) {
        boolean result = true;
        ArrayList<BlackFriendEntity> list = gson.fromJson(content, new TypeToken<ArrayList<BlackFriendEntity>>() {}.getType());
        SQLiteDatabase db = MQDBHelper.getInstance(uid).getWritableDatabase(PASSWORD);
        if (db.isOpen()) {
            Cursor cursor = null;
            try {
                for (BlackFriendEntity friend :list) {
                    // A uid already in the table is skipped, so duplicates in content or from
                    // earlier calls add no rows.
                    cursor = db.rawQuery("SELECT * FROM friends WHERE uid=?", new String[]{friend.uid + ""});
                    if (cursor.moveToFirst()) {
                        cursor.close();
                        cursor = null;
                    } else {
                        String sql = "INSERT INTO friends (uid, name, nickname) VALUES(?,?,?)";
                        db.execSQL(sql, new Object[]{friend.uid, friend.name, friend.nickname});
                        cursor.close();
                        cursor = null;
                    }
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
     * uid picks the database and targetid the row removed; deleting an absent uid still returns
     * true.
     */
    public boolean deleteBlackFriend(String uid,String targetid) {
        boolean result = true;
        SQLiteDatabase db = MQDBHelper.getInstance(uid).getWritableDatabase(PASSWORD);
        if (db.isOpen()) {
            try {
                String sql = "DELETE FROM friends WHERE uid=?";
                db.execSQL(sql, new Object[]{targetid});
            } catch (Exception e) {
                e.printStackTrace();
                result = false;
                Log.e(TAG, e.toString());
            }
        } else {
            result = false;
        }
        return result;
    }

    /**
     * True when at least one row has the target uid; false on no match, a database that is not
     * open, or an exception.
     */
    public boolean queryBlackFriendSingle(String uid,String targetId) {
        boolean result = false;
        Cursor cursor = null;
        SQLiteDatabase db = MQDBHelper.getInstance(uid).getWritableDatabase(PASSWORD);
        if (db.isOpen()) {
            try {
                String sql = "SELECT * FROM friends  WHERE uid=?";
                cursor = db.rawQuery(sql, new String[]{String.valueOf(targetId)});
                int count = cursor.getCount();
                if (count == 0){
                    // Returning from inside the try still closes the cursor in finally.
                    return false;
                }else {
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }
        return result;
    }

}
