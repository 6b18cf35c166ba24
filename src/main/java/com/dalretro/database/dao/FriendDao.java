/*
 * Manages the friend list in the friends table of a per-user encrypted database chosen by uid
 * through MQDBHelper. Entries arrive as JSON arrays, either from callers or from
 * refreshFriendFromNetWork, which fetches friends through RetrofitHelper and feeds the serialized
 * result back into insertFriend. Only uids not already stored are inserted, so a refresh adds new
 * friends but never changes existing rows. Reads return pages ordered newest row first, or a
 * yes-or-no lookup by uid.
 */
package com.dalretro.database.dao;

import android.util.Log;

import com.dalretro.MainActivity;
import com.dalretro.bean.FriendDaoBean;
import com.dalretro.database.MQDBHelper;
import com.dalretro.database.entity.FriendEntity;
import com.dalretro.network.RetrofitHelper;
import com.dalretro.network.common.DefaultObserver;
import com.dalretro.network.common.ProgressUtils;
import com.dalretro.utils.Constants;
import com.dalretro.utils.PreferenceUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

public class FriendDao {
    private static volatile FriendDao mFriendDaoInstance;
    private static String TAG = "FriendDao";
    // Key of the encrypted database
    private static final String PASSWORD = "YOUR_DB_PASSWORD";
    /**
     * One Gson object serves both parsing in insertFriend and serializing in the network callback.
     */
    Gson gson = null;

    private FriendDao() {
        gson = new Gson();
    }

    public static FriendDao getInstance() {
        if (mFriendDaoInstance == null) {
            synchronized (FriendDao.class) {
                if (mFriendDaoInstance == null) {
                    mFriendDaoInstance = new FriendDao();
                }
            }
        }
        return mFriendDaoInstance;
    }

    /**
     * Returns false when the database is not open or anything throws, such as the null list Gson
     * gives for empty content; rows inserted before the failure remain, since no transaction wraps
     * the loop.
     */
    public boolean insertFriend(String content, String uid) {
        boolean result = true;
        ArrayList<FriendEntity> list = gson.fromJson(content, new TypeToken<ArrayList<FriendEntity>>() {
        }.getType());
        SQLiteDatabase db = MQDBHelper.getInstance(uid).getWritableDatabase(PASSWORD);
        if (db.isOpen()) {
            Cursor cursor = null;
            try {
                for (FriendEntity friend : list) {
                    // Skipping uids already present keeps one row per uid for everything that is
                    // inserted through this check.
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
                if (db != null) {
                    db.close();
                }
            }
        } else {
            result = false;
        }
        return result;
    }

    /**
     * uid selects the database and targetid the row; true is returned even when no row matched.
     */
    public boolean deleteFriend(String uid, String targetid) {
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
            } finally {
                if (db != null)
                    db.close();
            }
        } else {
            result = false;
        }
        return result;
    }

    /**
     * num is a zero-based page index: with num 2 and pagesize 20, end is 60 and start is 40, so
     * the query skips the 40 newest rows by _id and returns up to the next 20. The list is empty
     * when the page is past the end, the database is not open or the query throws.
     */
    public ArrayList<FriendEntity> queryFriend(String uid, int num, int pagesize) {
        ArrayList<FriendEntity> friends = new ArrayList<FriendEntity>();
        int end = (num + 1) * pagesize;
        int start = end - pagesize;
        Cursor cursor = null;
        SQLiteDatabase db = MQDBHelper.getInstance(uid).getWritableDatabase(PASSWORD);
        if (db.isOpen()) {
            try {
                String sql = "SELECT * FROM friends  ORDER BY _id DESC  LIMIT  ? OFFSET ?";
                cursor = db.rawQuery(sql, new String[]{String.valueOf(pagesize), String.valueOf(start)});
                int count = cursor.getCount();
                if (count == 0) {
                    return friends;
                }
                while (cursor.moveToNext()) {
                    FriendEntity friend = new FriendEntity();
                    // Columns are read by position from 1, so the table must keep uid, name and
                    // nickname in that order after column 0.
                    friend.uid = cursor.getLong(1);
                    friend.name = cursor.getString(2);
                    friend.nickname = cursor.getString(3);
                    friends.add(friend);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }
        return friends;
    }

    /**
     * True when any row carries targetId as its uid; false on no match, a database that is not
     * open, or an exception.
     */
    public boolean queryFriendSingle(String uid, String targetId) {
        boolean result = false;
        Cursor cursor = null;
        SQLiteDatabase db = MQDBHelper.getInstance(uid).getWritableDatabase(PASSWORD);
        if (db.isOpen()) {
            try {
                String sql = "SELECT * FROM friends  WHERE uid=?";
                cursor = db.rawQuery(sql, new String[]{String.valueOf(targetId)});
                int count = cursor.getCount();
                if (count == 0) {
                    return false;
                } else {
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null)
                    cursor.close();
                if (db != null) {
                    db.close();
                }
            }
        }
        return result;
    }

    /**
     * The token is written to preferences before the request is built. The response is observed on
     * the main thread, so insertFriend and its database work run there, and its boolean result is
     * discarded.
     */
    public void refreshFriendFromNetWork(String token, String uid) {
        PreferenceUtil.getInstance().putShareData(Constants.TOKEN, token);
        RetrofitHelper.getApi().getNews(1000, 0).subscribeOn(Schedulers.io())
                .compose(ProgressUtils.applyProgressBar(MainActivity.activity))
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new DefaultObserver<FriendDaoBean>() {
            @Override
            public void onSuccess(FriendDaoBean response) {
                // Serializing the friend list back to JSON lets the network path reuse the parsing
                // and duplicate check in insertFriend.
                String json = gson.toJson(response.getFriends());
                insertFriend(json, uid);
            }
        });
    }
}
