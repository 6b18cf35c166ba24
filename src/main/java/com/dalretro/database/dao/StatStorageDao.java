/*
 * Stores and reads per-day statistics, sound records, drawn-road entries and game results in an
 * encrypted SQLite database, using the net.sqlcipher classes and the helper returned by
 * StatStorage.getInstance(). Callers reach it through a lazily built singleton. Each method asks
 * that helper for the writable database with the same password, runs its own queries, and closes
 * its cursor in a finally block. The saveOrUpdate methods first look for a row by its key, then
 * either update that row or insert a new one. Every boolean method returns false, rather than
 * throwing, when a statement throws or the database is not open, while readers return null, an
 * empty list, a blank entity or 0 in those cases.
 */
package com.dalretro.database.dao;

import android.content.ContentValues;
import android.util.Log;

import com.dalretro.dalrelia.road.DrawRoadCfg;
import com.dalretro.dalrelia.sound.SoundRec;
import com.dalretro.dalrelia.stat.DateStat;
import com.dalretro.database.StatStorage;
import com.dalretro.database.entity.GameEntity;
import com.dalretro.database.entity.OnOffGameEntity;
import com.dalretro.database.entity.Stat;
import com.dalretro.utils.Constants;
import com.dalretro.utils.PreferenceUtil;
import com.google.gson.Gson;

import java.util.ArrayList;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * Caches no database handle: every method fetches the writable database from StatStorage on each
 * call, so no open or close order is required of callers.
 */
public class StatStorageDao{


    private static final String TAG = "StatStorageDao";
    /**
     * This key is handed to getWritableDatabase by every method, so all reads and writes go
     * through the same key.
     */
    private static final String DB_PASSWORD = "YOUR_DB_PASSWORD";
    /**
     * Declared volatile so that the double-checked null test in getInstance cannot observe a
     * partly constructed instance published by another thread.
     */
    private static volatile StatStorageDao mStatStorageDaoInstance;

    Gson gson = null;

    private StatStorageDao() {
        gson = new Gson();
    }

    /**
     * Uses double-checked locking. The unsynchronized first test skips the lock once the instance
     * exists. The second test, inside the lock, stops two threads that both saw null from each
     * building their own instance.
     */
    public static StatStorageDao getInstance() {
        if( mStatStorageDaoInstance == null ){
            synchronized (StatStorageDao.class){
                if( mStatStorageDaoInstance == null ){
                    mStatStorageDaoInstance = new StatStorageDao();
                }
            }
        }
        return mStatStorageDaoInstance;
    }

    /**
     * 获取最后已同步的日期
     */
    public int getLastSyncedDate() {
        Cursor  cursor = null;
        int dayidx = 0;
        SQLiteDatabase database = StatStorage.getInstance().getWritableDatabase(DB_PASSWORD);
        if (database.isOpen()){
            try{
                // MAX over the whole table yields exactly one row, so the loop reads that row and
                // breaks. dayidx stays 0 when the database is closed or the query throws.
                cursor = database.rawQuery("SELECT MAX(dayidx) FROM stat_data", null);
                while (cursor.moveToNext()) {
                    dayidx = cursor.getInt(0);
                    break;
                }
            }catch (Exception e){
                e.printStackTrace();
            }finally {
                if (cursor != null){
                    cursor.close();
                }
            }
        }
        return dayidx;
    }

    /**
     * Upserts the row keyed on dayidx: a probing SELECT decides between update and insert. For
     * example, two calls with dayidx 100 leave one row holding the second call's five values.
     * Returns false if the database is not open or either statement throws.
     */
    public boolean saveOrUpdateStat(int dayidx, int playtime, int maxspeed, int avgspeed, int worktime, int runkm) {
        boolean result = true;
        Cursor  cursor = null;
        SQLiteDatabase database = StatStorage.getInstance().getWritableDatabase(DB_PASSWORD);
        if (database.isOpen()){
            try{
                cursor = database.rawQuery("SELECT dayidx FROM stat_data WHERE dayidx=?",
                        new String[]{String.valueOf(dayidx)});
                if (cursor.moveToFirst()) {
                    // The probe cursor is closed and set to null before writing, so the finally
                    // block does not close it a second time. Every saveOrUpdate method below
                    // repeats this step.
                    cursor.close();
                    cursor = null;
                    ContentValues values = new ContentValues();
                    values.put("playtime", playtime);
                    values.put("maxspeed", maxspeed);
                    values.put("avgspeed", avgspeed);
                    values.put("worktime", worktime);
                    values.put("runkm", runkm);
                    int cnt = database.update("stat_data", values,
                            "dayidx=?", new String[] {String.valueOf(dayidx)});
                    // cnt is the number of rows the update changed. It is only logged, and the
                    // method returns true even if cnt is 0.
                    Log.d(TAG, "updatecnt:"+ cnt);
                } else {
                    cursor.close();
                    cursor = null;
                    // The six Integer values are bound positionally, so their order must follow
                    // the column list in the INSERT.
                    database.execSQL("INSERT INTO stat_data(dayidx, playtime, maxspeed, avgspeed, worktime, runkm) VALUES(?,?,?,?,?,?)",
                            new Integer[]{dayidx, playtime, maxspeed, avgspeed, worktime, runkm});
                }
            }catch (Exception e){
                Log.e(TAG, e.toString());
                result = false;
            }finally {
                if (cursor != null){
                    cursor.close();
                }
            }
        }else {
            result = false;
        }
        return result;
    }

    /**
     * Returns the rows whose dayidx is at or above startDayIdx, in ascending dayidx order. Gives
     * an empty array when nothing matches, and null when the database is not open or the query
     * throws.
     */
    public Stat[] getStat(int startDayIdx) {
        Cursor  cursor = null;
        Stat[] store = null;
        SQLiteDatabase database = StatStorage.getInstance().getWritableDatabase(DB_PASSWORD);
        if (database.isOpen()){
            try{
                // The SELECT lists columns in a different order from the insert, so the getInt
                // indices below follow this SELECT list, not the table layout.
                cursor = database.rawQuery("SELECT dayidx,avgspeed,playtime,worktime,runkm,maxspeed FROM stat_data WHERE dayidx>=? ORDER BY dayidx",
                        new String[]{String.valueOf(startDayIdx)});
                int size = cursor.getCount();
                Log.d(TAG, "get store size:" + size);
                // The array is sized from getCount before iterating, so each moveToNext fills the
                // next slot; with 3 matching rows, idx runs 0, 1, 2 and ends at 3.
                store = new Stat[size];
                int idx = 0;
                while (cursor.moveToNext()) {
                    store[idx] = new Stat();
                    store[idx].dayIdx = cursor.getInt(0);
                    store[idx].avgSpeed = cursor.getInt(1);
                    store[idx].playTime = cursor.getInt(2);
                    store[idx].workTime = cursor.getInt(3);
                    store[idx].runKm = cursor.getInt(4);
                    store[idx].maxSpeed = cursor.getInt(5);
                    idx++;
                }
            }catch (Exception e){
                e.printStackTrace();
                store = null;
            }finally {
                if (cursor != null){
                    cursor.close();
                }
            }
        }
        return store;
    }

    /**
     * Returns null both when no row has this dateIdx and when the database is closed or the query
     * fails. If several rows match, only the first one is read.
     */
    public DateStat getStatByDate(int dateIdx) {
        Cursor  cursor = null;
        DateStat store = null;
        SQLiteDatabase database = StatStorage.getInstance().getWritableDatabase(DB_PASSWORD);
        if (database.isOpen()){
            try{
                cursor = database.rawQuery("SELECT playtime, maxspeed, avgspeed, worktime, runkm FROM stat_data WHERE dayidx=?",
                        new String[]{String.valueOf(dateIdx)});
                int size = cursor.getCount();
                if (size == 0) {
                    // Returning from inside the try still runs the finally block, so the cursor is
                    // closed on this path as well.
                    return null;
                }
                cursor.moveToFirst();
                store = new DateStat();
                store.setPlayTime(cursor.getInt(0));
                store.setMaxSpeed(cursor.getInt(1));
                store.setAvgSpeed(cursor.getInt(2));
                store.setWorkTime(cursor.getInt(3));
                store.setRunKm(cursor.getInt(4));
                // dayIdx is taken from the argument because the SELECT does not return that
                // column.
                store.setDayIdx(dateIdx);
            }catch (Exception e){
                e.printStackTrace();
                store = null;
            }finally {
                if (cursor != null){
                    cursor.close();
                }
            }
        }
        return store;
    }

    /**
     * Reads every sound_rec row with no ORDER BY, so the array order is whatever the query yields.
     * The ver column lands in the version field. Returns null if the database is not open or the
     * query throws.
     */
    public SoundRec[] getAllSound() {
        Cursor  cursor = null;
        SoundRec[] store = null;
        SQLiteDatabase database = StatStorage.getInstance().getWritableDatabase(DB_PASSWORD);
        if (database.isOpen()){
            try{
                cursor = database.rawQuery("SELECT id,state,ver FROM sound_rec", new String[]{});
                int size = cursor.getCount();
                store = new SoundRec[size];
                int idx = 0;
                while (cursor.moveToNext()) {
                    store[idx] = new SoundRec();
                    store[idx].id = cursor.getInt(0);
                    store[idx].state = cursor.getInt(1);
                    store[idx].version = cursor.getInt(2);
                    idx++;
                }
            }catch (Exception e){
                e.printStackTrace();
                store = null;
            }finally {
                if (cursor != null){
                    cursor.close();
                }
            }
        }
        return store;
    }

    /**
     * Upserts the row keyed on id. The existence probe only needs some column of the row, and
     * state serves that purpose here.
     */
    public boolean saveOrUpdateSound(int id, int state, int ver) {
        boolean result = true;
        Cursor  cursor = null;
        SQLiteDatabase database = StatStorage.getInstance().getWritableDatabase(DB_PASSWORD);
        if (database.isOpen()){
            try{
                cursor = database.rawQuery("SELECT state FROM sound_rec WHERE id=?",
                        new String[]{String.valueOf(id)});
                if (cursor.moveToFirst()) {
                    cursor.close();
                    cursor = null;
                    // The bound values must match the placeholders in order: state and ver for
                    // SET, then id for the WHERE clause.
                    database.execSQL("UPDATE sound_rec SET state=?, ver=? WHERE id=?",
                            new Integer[]{state, ver, id});
                } else {
                    cursor.close();
                    cursor = null;
                    database.execSQL("INSERT INTO sound_rec(id, state, ver) VALUES(?,?,?)",
                            new Integer[]{id, state, ver});
                }
            }catch (Exception e){
                e.printStackTrace();
                result = false;
            }finally {
                if (cursor != null){
                    cursor.close();
                }
            }
        }else {
            result = false;
        }
        return result;
    }

    /**
     * Lists id, name and fname for every draw_road row. The image column is not loaded here;
     * getDrawRoad returns it for a single id.
     */
    public DrawRoadCfg[] getAllDrawRoad() {
        Cursor  cursor = null;
        DrawRoadCfg[] store = null;
        SQLiteDatabase database = StatStorage.getInstance().getWritableDatabase(DB_PASSWORD);
        if (database.isOpen()){
            try{
                cursor = database.rawQuery("SELECT id,name,fname FROM draw_road", new String[]{});
                int size = cursor.getCount();
                store = new DrawRoadCfg[size];
                int idx = 0;
                while (cursor.moveToNext()) {
                    store[idx] = new DrawRoadCfg();
                    store[idx].id = cursor.getInt(0);
                    store[idx].name = cursor.getString(1);
                    store[idx].fname = cursor.getString(2);
                    idx++;
                }
            }catch (Exception e){
                e.printStackTrace();
                store = null;
            }finally {
                if (cursor != null){
                    cursor.close();
                }
            }
        }
        return store;
    }

    /**
     * Inserts name, fname and image as strings, leaving the id column out of the insert. There is
     * no existence check, so calling this twice with the same values adds two rows.
     */
    public boolean addDrawRoad(DrawRoadCfg dr) {
        boolean result = true;
        SQLiteDatabase database = StatStorage.getInstance().getWritableDatabase(DB_PASSWORD);
        if (database.isOpen()){
            try{
                database.execSQL("INSERT INTO draw_road(name,fname,image) VALUES(?,?,?)",
                        new String[]{dr.name, dr.fname, dr.image});
            }catch (Exception e){
                e.printStackTrace();
                result = false;
            }
        }else {
            result = false;
        }
        return result;
    }

    /**
     * execSQL reports no row count, so deleting an id that has no row still returns true.
     */
    public boolean deleteDrawRoad(int roadid) {
        boolean result = true;
        SQLiteDatabase database = StatStorage.getInstance().getWritableDatabase(DB_PASSWORD);
        if (database.isOpen()){
            try{
                database.execSQL("DELETE FROM draw_road WHERE id=?",
                        new Integer[]{roadid});
            }catch (Exception e){
                e.printStackTrace();
                result = false;
            }
        }else {
            result = false;
        }
        return result;
    }

    /**
     * Loads one road including its image, with id copied from the argument. Returns null when no
     * row matches, the database is closed, or the query fails. The early return inside the try
     * still closes the cursor through the finally block.
     */
    public DrawRoadCfg getDrawRoad(Integer rid) {
        Cursor  cursor = null;
        SQLiteDatabase database = StatStorage.getInstance().getWritableDatabase(DB_PASSWORD);
        if (database.isOpen()){
            DrawRoadCfg store = null;
            try{
                 cursor = database.rawQuery("SELECT name,fname,image FROM draw_road WHERE id=?",
                         new String[]{String.valueOf(rid)});
                int size = cursor.getCount();
                if (size == 0) {
                    return null;
                }
                cursor.moveToFirst();
                store = new DrawRoadCfg();
                store.id = rid;
                store.name = cursor.getString(0);
                store.fname = cursor.getString(1);
                store.image = cursor.getString(2);
            }catch (Exception e){
                e.printStackTrace();
                store = null;
            }finally {
                if (cursor != null){
                    cursor.close();
                }
            }
            return store;
        }
        return null;
    }

    /**
     * Changes only the name column. Like deleteDrawRoad, it returns true even when no row has this
     * id.
     */
    public boolean updateDrawRoad(int rid, String name) {
        boolean result = true;
        SQLiteDatabase database = StatStorage.getInstance().getWritableDatabase(DB_PASSWORD);
        if (database.isOpen()){
            try{
                database.execSQL("UPDATE draw_road SET name=? WHERE id=?",
                        new String[]{name, String.valueOf(rid)});
            }catch (Exception e){
                e.printStackTrace();
                result = false;
            }
        }else {
            result = false;
        }
        return result;
    }


    /**
     * 保存游戏数据
     */
    public boolean saveOrUpdateGameData(String stime,int deviceId,int round,int achievement,String address) {
        boolean result = true;
        SQLiteDatabase database = StatStorage.getInstance().getWritableDatabase(DB_PASSWORD);
        if (database.isOpen()){
            Cursor  cursor = null;
            try{
                // Rows are keyed on round, not on stime or deviceId. A second save with round 5
                // overwrites the earlier round-5 row, including its stime and address.
                cursor = database.rawQuery("SELECT stime FROM game_data WHERE round=?",
                        new String[]{String.valueOf(round)});
                if (cursor.moveToFirst()) {
                    cursor.close();
                    cursor = null;
                    // round is set to its own value and bound twice, once for SET and once for
                    // WHERE. The Object array lets strings and ints share one bind list.
                    database.execSQL("UPDATE game_data SET deviceId=?, round=?, achievement=? , address=? ,stime=? WHERE round=?",
                            new Object[]{deviceId,round,achievement,address,stime,round});
                } else {
                    cursor.close();
                    cursor = null;
                    database.execSQL("INSERT INTO game_data(stime, deviceId, round ,achievement,address) VALUES(?,?,?,?,?)",
                            new Object[]{stime,deviceId,round,achievement,address});
                }
            }catch (Exception e){
                e.printStackTrace();
                result = false;
            }finally {
                if (cursor != null){
                    cursor.close();
                }
            }
        }else {
            result = false;
        }
        return result;
    }

    /**
     * 离线游戏数据
     */
    public boolean saveOrUpdateOfflineGameData(String stime,int gameId,int achievement,int deviceId,int round) {
        boolean result = true;
        Cursor  cursor = null;
        SQLiteDatabase database = StatStorage.getInstance().getWritableDatabase(DB_PASSWORD);
        // The address is read from shared preferences at call time, before the database check, and
        // is stored on both the insert and the update paths.
        String address = PreferenceUtil.getInstance().getShareData(Constants.CURRENTADDRESS);
        if (database.isOpen()){
            try{
                // off_game_data rows are keyed on gameId. The update rewrites every other column,
                // including deviceId and round.
                cursor = database.rawQuery("SELECT stime FROM off_game_data WHERE gameId=?",
                        new String[]{String.valueOf(gameId)});
                if (cursor.moveToFirst()) {
                    cursor.close();
                    cursor = null;
                    database.execSQL("UPDATE off_game_data SET stime=?, achievement=? ,deviceId=? ,round=? ,address=? WHERE gameId=?",
                            new Object[]{stime,achievement,deviceId,round,address,gameId});
                } else {
                    cursor.close();
                    cursor = null;
                    database.execSQL("INSERT INTO off_game_data(stime, gameId ,achievement,deviceId,round,address) VALUES(?,?,?,?,?,?)",
                            new Object[]{stime,gameId,achievement,deviceId,round,address});
                }
            }catch (Exception e){
                e.printStackTrace();
                result = false;
            }finally {
                if (cursor != null){
                    cursor.close();
                }
            }
        }else {
            result = false;
        }
        return result;
    }

    /**
     * 保存在线的游戏数据
     */
    public boolean saveOrUpdateOnlineGameData(String stime,int gameId,int achievement) {
        boolean result = true;
        // Follows the same upsert as the offline variant, but on_game_data receives only stime,
        // gameId, achievement and the preference address.
        String address = PreferenceUtil.getInstance().getShareData(Constants.CURRENTADDRESS);
        Cursor  cursor = null;
        SQLiteDatabase database = StatStorage.getInstance().getWritableDatabase(DB_PASSWORD);
        if (database.isOpen()){
            try{
                cursor = database.rawQuery("SELECT stime FROM on_game_data WHERE gameId=?",
                        new String[]{String.valueOf(gameId)});
                if (cursor.moveToFirst()) {
                    cursor.close();
                    cursor = null;
                    database.execSQL("UPDATE on_game_data SET stime=?, achievement=? ,address=? WHERE gameId=?",
                            new Object[]{stime,achievement,address,gameId});
                } else {
                    cursor.close();
                    cursor = null;
                    database.execSQL("INSERT INTO on_game_data(stime, gameId ,achievement,address) VALUES(?,?,?,?)",
                            new Object[]{stime,gameId,achievement,address});
                }
            }catch (Exception e){
                e.printStackTrace();
                result = false;
            }finally {
                if (cursor != null){
                    cursor.close();
                }
            }
        }else {
            result = false;
        }
        return result;
    }



    /**
     * 获取离线游戏数据
     */
    public OnOffGameEntity getOfflineGameData(int gameId) {
        Cursor  cursor = null;
        // A new entity is created up front and returned even when no row matches or the query
        // fails, so callers get default field values rather than null.
        OnOffGameEntity onOffGameEntity = new OnOffGameEntity();
        SQLiteDatabase database = StatStorage.getInstance().getWritableDatabase(DB_PASSWORD);
        if (database.isOpen()){
            try{
                // SELECT * is read by position: index 0 is skipped, and indices 1 to 5 depend on
                // the table's column order. The INSERT in saveOrUpdateOfflineGameData names its
                // columns, so its order says nothing about these indices.
                cursor = database.rawQuery("SELECT * FROM off_game_data WHERE gameId=?",
                        new String[]{String.valueOf(gameId)});
                // If several rows share this gameId, each pass overwrites the fields, so the last
                // row read wins. The address column is never copied into the entity.
                while (cursor.moveToNext()) {
                    onOffGameEntity.stime = cursor.getString(1);
                    onOffGameEntity.deviceId = cursor.getInt(2);
                    onOffGameEntity.round = cursor.getInt(3);
                    onOffGameEntity.gameId = cursor.getInt(4);
                    onOffGameEntity.achievement = cursor.getInt(5);

                }
            }catch (Exception e){
                e.printStackTrace();
            }finally {
                if (cursor != null){
                    cursor.close();
                }
            }
        }
        return onOffGameEntity;
    }

    /**
     * 获取在线游戏数据
     */
    public OnOffGameEntity getOnlineGameData(int gameId) {
        Cursor  cursor = null;
        // As in getOfflineGameData, a blank entity comes back when nothing matches, the database
        // is closed, or the query throws.
        OnOffGameEntity onOffGameEntity = new OnOffGameEntity();
        SQLiteDatabase database = StatStorage.getInstance().getWritableDatabase(DB_PASSWORD);
        if (database.isOpen()){
            try{
                // Positions 1 to 3 are read as stime, gameId and achievement. The stored address
                // is not copied, and deviceId and round keep their defaults.
                cursor = database.rawQuery("SELECT * FROM on_game_data WHERE gameId=?",
                        new String[]{String.valueOf(gameId)});
                while (cursor.moveToNext()) {
                    onOffGameEntity.stime = cursor.getString(1);
                    onOffGameEntity.gameId = cursor.getInt(2);
                    onOffGameEntity.achievement = cursor.getInt(3);
                }
            }catch (Exception e){
                e.printStackTrace();
            }finally {
                if (cursor != null){
                    cursor.close();
                }
            }
        }
        return onOffGameEntity;
    }

    /**
     * 获取所有在线和离线的游戏数据
     */
    public ArrayList<OnOffGameEntity> getAllGameData(int pageNum, int pageCount) {
        ArrayList<OnOffGameEntity> onOffGameEntities = new ArrayList<>();
        // pageNum is zero-based. With pageNum 2 and pageCount 10, stop is 30 and start is 20, so
        // each table returns at most 10 rows after skipping its first 20 by stime.
        int stop = (pageNum + 1) * pageCount;
        int start = stop - pageCount;
        Cursor  cursor = null;
        SQLiteDatabase database = StatStorage.getInstance().getWritableDatabase(DB_PASSWORD);
        if (database.isOpen()){
            try{
                // Online rows are added first. The same LIMIT and OFFSET are then applied to
                // off_game_data separately, so one page holds up to twice pageCount entries,
                // online ones followed by offline ones.
                cursor = database.rawQuery("SELECT * FROM on_game_data ORDER BY stime LIMIT  ? OFFSET ?",
                        new String[]{String.valueOf(pageCount),String.valueOf(start)});
                int size = cursor.getCount();
                if(size > 0 ){
                    while (cursor.moveToNext()) {
                        OnOffGameEntity onOffGameEntity = new OnOffGameEntity();
                        onOffGameEntity.stime = cursor.getString(1);
                        onOffGameEntity.gameId = cursor.getInt(2);
                        onOffGameEntity.achievement = cursor.getInt(3);
                        onOffGameEntities.add(onOffGameEntity);
                    }
                }
                // The first cursor is closed here because the variable is reused; the finally
                // block only sees the second cursor.
                cursor.close();
                cursor = database.rawQuery("SELECT * FROM off_game_data ORDER BY stime LIMIT  ? OFFSET ?",
                        new String[]{String.valueOf(pageCount),String.valueOf(start)});
                size = cursor.getCount();
                if(size == 0 ){
                    // Online rows already gathered are still returned when the offline page is
                    // empty, and the finally block closes this cursor.
                    return onOffGameEntities;
                }
                while (cursor.moveToNext()) {
                    OnOffGameEntity onOffGameEntity = new OnOffGameEntity();
                    onOffGameEntity.stime = cursor.getString(1);
                    onOffGameEntity.deviceId = cursor.getInt(2);
                    onOffGameEntity.round = cursor.getInt(3);
                    onOffGameEntity.gameId = cursor.getInt(4);
                    onOffGameEntity.achievement = cursor.getInt(5);
                    onOffGameEntities.add(onOffGameEntity);
                }
            }catch (Exception e){
                // Errors are swallowed here, so on failure the list keeps whatever rows were added
                // before the exception.
                e.printStackTrace();
            }finally {
                if (cursor != null){
                    cursor.close();
                }
            }
        }
        return onOffGameEntities;
    }

    /**
     * 保存或者更新在线游戏数据
     */
    public boolean saveOrUpdateOnGameData(String stime, int gameId, int achievement) {
        boolean result = true;
        Cursor  cursor = null;
        SQLiteDatabase database = StatStorage.getInstance().getWritableDatabase(DB_PASSWORD);
        if (database.isOpen()){
            try{
                // Works like saveOrUpdateOnlineGameData but never writes address. An update leaves
                // the stored address unchanged, and an insert omits that column.
                cursor = database.rawQuery("SELECT stime FROM on_game_data WHERE gameId=?",
                        new String[]{String.valueOf(gameId)});
                if (cursor.moveToFirst()) {
                    cursor.close();
                    cursor = null;
                    database.execSQL("UPDATE on_game_data SET  stime=?, achievement=?  WHERE gameId=?",
                            new Object[]{stime,achievement,gameId});
                } else {
                    cursor.close();
                    cursor = null;
                    database.execSQL("INSERT INTO on_game_data(stime, gameId ,achievement) VALUES(?,?,?)",
                            new Object[]{stime,gameId,achievement});
                }
            }catch (Exception e){
                e.printStackTrace();
                result = false;
            }finally {
                if (cursor != null){
                    cursor.close();
                }
            }
        }else {
            result = false;
        }
        return result;
    }

    /**
     * Pages game_data by stime using the same offset arithmetic as getAllGameData. Returns an
     * empty list when the page is empty or the database is closed, and whatever rows were already
     * read if the query fails partway.
     */
    public ArrayList<GameEntity> getGameData(int pageNum, int pageCount) {
        ArrayList<GameEntity> gameEntities = new ArrayList<>();
        int stop = (pageNum + 1) * pageCount;
        int start = stop - pageCount;
        SQLiteDatabase database = StatStorage.getInstance().getWritableDatabase(DB_PASSWORD);
        if (database.isOpen()){
            Cursor  cursor = null;
            try{
                cursor = database.rawQuery("SELECT * FROM game_data ORDER BY stime LIMIT  ? OFFSET ?",
                        new String[]{String.valueOf(pageCount),String.valueOf(start)});
                int size = cursor.getCount();
                if(size == 0 ){
                    return gameEntities;
                }
                while (cursor.moveToNext()) {
                    GameEntity gameEntity = new GameEntity();
                    // SELECT * is read by position: index 0 is skipped, and indices 1 to 5 map to
                    // stime, deviceId, round, achievement and address only if the table's columns
                    // are in that order.
                    gameEntity.stime = cursor.getString(1);
                    gameEntity.deviceId = cursor.getInt(2);
                    gameEntity.round = cursor.getInt(3);
                    gameEntity.achievement = cursor.getInt(4);
                    gameEntity.address = cursor.getString(5);
                    gameEntities.add(gameEntity);
                }
            }catch (Exception e){
                e.printStackTrace();
            }finally {
                if (cursor != null){
                    cursor.close();
                }
            }
        }
        return gameEntities;
    }
}
