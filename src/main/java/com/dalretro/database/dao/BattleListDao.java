/*
 * Stores and reads battle records in the battles table of a per-user encrypted database that
 * MQDBHelper opens for the given uid. One shared instance parses incoming JSON with a single Gson
 * object, inserts only battles whose racingid is not yet stored, sets two status columns by
 * racingid, and maps rows back to BattleEntity objects. Each method opens the writable database
 * with PASSWORD and closes it in its finally block, so calls never share an open connection.
 */
package com.dalretro.database.dao;

import android.database.Cursor;
import android.util.Log;

import com.dalretro.database.MQDBHelper;
import com.dalretro.database.entity.BattleEntity;
import com.dalretro.utils.IOUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import net.sqlcipher.database.SQLiteDatabase;

public class BattleListDao {
    /**
     * Volatile so a thread that skips the lock in getInstance sees a fully built instance once
     * another thread has assigned it.
     */
    private static volatile BattleListDao mBattleListDaoInstance;
    private static String TAG = "BattleListDao";
    // Key of the encrypted database
    private static final String PASSWORD = "YOUR_DB_PASSWORD";
    Gson gson =null;
    private BattleListDao(){gson =  new Gson();};
    /**
     * Checks twice, outside and inside the class lock, so racing first callers create only one
     * instance and later calls skip locking.
     */
    public static BattleListDao getInstance() {
        if (mBattleListDaoInstance == null) {
            synchronized (BattleListDao.class) {
                if (mBattleListDaoInstance == null) {
                    mBattleListDaoInstance = new BattleListDao();
                }
            }
        }
        return mBattleListDaoInstance;
    }

    /**
     * content must be a JSON array of battles; rows go in one at a time with no transaction, so an
     * exception partway leaves earlier inserts in place and returns false.
     */
    public boolean insertBattle(String uid,String content) {
        boolean result = true;
        // Empty content gives a null list, which makes the loop below throw inside the try, so the
        // method returns false.
        ArrayList<BattleEntity> list = gson.fromJson(content, new TypeToken<ArrayList<BattleEntity>>() {}.getType());
        SQLiteDatabase db = MQDBHelper.getInstance(uid).getWritableDatabase(PASSWORD);
        if (db.isOpen()) {
            Cursor cursor = null;
            try {
                for (BattleEntity battle :list) {
                    // The lookup by racingid turns a repeated insert of the same battle into a
                    // no-op; the int becomes a string because selection arguments are strings.
                    cursor = db.rawQuery("SELECT * FROM battles WHERE racingid=?", new String[]{battle.racingid + ""});
                    if (cursor.moveToFirst()) {
                        cursor.close();
                        // Nulling after each close leaves the finally block only a cursor that an
                        // exception left open.
                        cursor = null;
                    } else {
                        String sql = "INSERT INTO battles (racingid, racingname, roomid,racetype,distance) VALUES(?,?,?,?,?)";
                        db.execSQL(sql, new Object[]{battle.racingid, battle.racingname, battle.roomid,battle.racetype,battle.distance});
                        cursor.close();
                        cursor = null;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, e.toString());
                result = false;
            } finally {
                IOUtils.close(cursor);
                if (db != null)
                    db.close();
            }
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Failures are only logged and the caller gets no result; a racingid with no row changes
     * nothing.
     */
    public void updateHasDown(String uid,int racingId, String hasDown) {
        SQLiteDatabase db = MQDBHelper.getInstance(uid).getWritableDatabase(PASSWORD);
        if (db.isOpen()) {
            try {
                String sql = "UPDATE battles SET hadDown=? WHERE racingid=?";
                db.execSQL(sql, new Object[]{hasDown, racingId});
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            } finally {
                if (db != null) {
                    db.close();
                }
            }
        }
    }
    public void updateHasSync(String uid,int racingId, String hasSync) {
        SQLiteDatabase db = MQDBHelper.getInstance(uid).getWritableDatabase(PASSWORD);
        if (db.isOpen()) {
            try {
                String sql = "UPDATE battles SET hasSync=? WHERE racingid=?";
                db.execSQL(sql, new Object[]{hasSync, racingId});
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            } finally {
                if (db != null) {
                    db.close();
                }
            }
        }
    }

    /**
     * Returns every stored battle, or an empty list when the table is empty, the database is not
     * open or the query throws; rows read before an exception stay in the list.
     */
    public ArrayList<BattleEntity> queryBattles(String uid) {
        ArrayList<BattleEntity> battles = new ArrayList<BattleEntity>();
        Cursor cursor = null;
        SQLiteDatabase db = MQDBHelper.getInstance(uid).getWritableDatabase(PASSWORD);
        if (db.isOpen()) {
            try {
                String sql = "SELECT * FROM battles  ";
                cursor = db.rawQuery(sql, new String[]{});
                int count = cursor.getCount();
                if (count == 0){
                    // Returning here still runs the finally block, so cursor and database are
                    // closed.
                    return battles;
                }
                while (cursor.moveToNext()) {
                    BattleEntity battle = new BattleEntity();
                    // Fields are read by column position from 1, so they rely on the table's
                    // column order; position 0 is not read.
                    battle.racingid = cursor.getInt(1);
                    battle.racingname =cursor.getString(2);
                    battle.roomid =cursor.getInt(3);
                    battle.racetype =cursor.getInt(4);
                    battle.distance = cursor.getInt(5);
                    battle.hadDown = cursor.getString(6);
                    battle.hasSync = cursor.getString(7);
                    battles.add(battle);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null)
                    cursor.close();
                if (db != null)
                    db.close();
            }
        }
        return battles;
    }
    /**
     * The result is never null: on no match it keeps the default fields of a new BattleEntity, so
     * a null check cannot detect a miss.
     */
    public BattleEntity queryBattleById(String uid,int  racingid) {
        BattleEntity battle = new BattleEntity();
        Cursor cursor = null;
        SQLiteDatabase db = MQDBHelper.getInstance(uid).getWritableDatabase(PASSWORD);
        if (db.isOpen()) {
            try {
                String sql = "SELECT * FROM battles  WHERE racingid=?";
                cursor = db.rawQuery(sql, new String[]{racingid+""});
                int count = cursor.getCount();
                if (count == 0){
                    return battle;
                }
                // If several rows share the racingid, each pass overwrites the same object and the
                // last row wins.
                while (cursor.moveToNext()) {
                    battle.racingid = cursor.getInt(1);
                    battle.racingname =cursor.getString(2);
                    battle.roomid =cursor.getInt(3);
                    battle.racetype =cursor.getInt(4);
                    battle.distance = cursor.getInt(5);
                    battle.hadDown = cursor.getString(6);
                    battle.hasSync = cursor.getString(7);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null)
                    cursor.close();
                if (db != null)
                    db.close();
            }
        }
        return battle;
    }
}
