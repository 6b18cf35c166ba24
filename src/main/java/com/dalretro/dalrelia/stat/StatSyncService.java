/*
 * Polls the connected car for the driving stats of the last seven days and keeps them in DateStat
 * objects that the web page reads through the script-facing getters. A repeating 300 ms timer
 * drives doSyncDate, which sends one query packet per tick: it walks the query types for one day,
 * then moves to the next day that still lacks data. Replies arrive in onPacket, which finds the
 * day by its dayIdx and stores the value. After two full passes over the days it waits 30 seconds,
 * then re-queries only today with 3-minute pauses, unless a new day has begun. A disconnect stops
 * the timer and returns to idle.
 */
package com.dalretro.dalrelia.stat;

import android.util.Log;
import android.webkit.JavascriptInterface;

import com.dalretro.dalrelia.connector.LiteService;
import com.dalretro.dalrelia.connector.PacketReader;
import com.dalretro.database.StatStorage;
import com.google.gson.Gson;
import com.loopj.android.http.RequestHandle;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class StatSyncService extends LiteService {
    private static final String TAG = "StatSync";

    // how many days to sync, today included
    private int syncDay = 7;

    // stats of every synced day, index 0 is today
    private DateStat stats[] = null;

    // stats by dayIdx, to find the day of a received packet fast
    private HashMap<Integer, DateStat> statMap;

    // idle: no sync running
    // sync date: querying the stats of the days
    // sync today: waiting to sync again after the day sync finished
    private enum StatState {
        STAT_IDLE,
        STAT_SYNC_DATE,
        STAT_SYNC_TODAY,
    }

    // query types sent in turn for every day:
    // query packet is 0xAA 2 type year month day 0x55
    private static final byte QUERY_ARRAY[] = {
            0, // stat start
            1, // play time
            2, // max speed
            3, // avg speed
            4, // work time
            5, // run km
            6, // power
    };

    public static final byte QUERY_PLAYTIME = 0x1;
    public static final byte QUERY_MAXSPEED = 0x2;
    public static final byte QUERY_AVGSPEED = 0x3;
    public static final byte QUERY_WORKTIME = 0x4;
    public static final byte QUERY_RUNKM = 0x5;
    public static final byte QUERY_POWER = 0x6;

    /**
     * yyMMdd of the day the stats were built for; it is 0 until the first sync, so the first
     * startDateSync always builds the stats.
     */
    private int todayIdx;
    /**
     * Position in stats of the day being queried, 0 being today.
     */
    private int queryDayIdx;
    /**
     * Position in QUERY_ARRAY of the last query sent; doSyncDate increments it before sending.
     */
    private int queryIdx;
    /**
     * Full passes over the days finished since the last reset; reaching SYNC_TRY_TIME switches to
     * the today-only rounds.
     */
    private int syncTimes;
    private boolean statUploaded;
    /**
     * Last percent carried by a CARMSG_POWER packet; 0 until one arrives.
     */
    private int powerPercent;
    private static StatSyncService instance = null;
    private RequestHandle uploadRequest;

    private static final int SYNC_TRY_TIME = 2;

    private StatSyncService() {
        uploadRequest = null;
        queryIdx = queryDayIdx = 0;
        todayIdx = 0;
        syncTimes = 0;
        statUploaded = false;
        powerPercent = 0;
        state = StatState.STAT_IDLE;
        statMap = new HashMap<>();
        // Entries stay null until resetAllStat fills them on the first sync, which is why the
        // getters check stats[0] for null.
        stats = new DateStat[syncDay];

        // Packet types handled in onPacket: CARMSG_POWER carries the power percent, and the others each
        // carry one stat value in dataInt with its dayIdx in dataInt2.
        registerPacketType(PacketReader.CARMSG_POWER);
        registerPacketType(PacketReader.CARMSG_WORKTIME);
        registerPacketType(PacketReader.CARMSG_MAXSPEED);
        registerPacketType(PacketReader.CARMSG_AVGSPEED);
        registerPacketType(PacketReader.CARMSG_POWERTIME);
        registerPacketType(PacketReader.CARMSG_RUNKM);
    }

    public static StatSyncService getInstance() {
        if(instance == null)
            instance = new StatSyncService();
        return instance;
    }

    private StatState state;

    @Override
    public void onConnectionConnected() {
        // A connect during a running sync is ignored. Otherwise syncTimes is cleared, so both full
        // passes run again even when the same day's stats are kept.
        if (state == StatState.STAT_IDLE) {
            syncTimes = 0;
            startDateSync();
        }
    }

    @Override
    public void onConnectionDisConnected() {
        // Timer 4 is the only timer this class uses. The stats are kept, so a reconnect on the
        // same day reuses what was already received.
        killTimer(4);
        state = StatState.STAT_IDLE;
    }

    // start date sync, used by other class
    public void startDateSync() {
        state = StatState.STAT_SYNC_DATE;
        // query every 300 ms while syncing
        startTimer(4, 300, true);
        int idx = getCurrentDay();
        // a new day began, so drop the old stats and sync again
        if (idx > todayIdx) {
            resetAllStat();
            statUploaded = false;
            syncTimes = 0;
            todayIdx = idx;
        }
        // With queryIdx 0 the first tick sends QUERY_ARRAY[1], because doSyncDate increments
        // before sending; type 0 is sent only after queryIdx wraps, for the day picked next.
        queryDayIdx = 0;
        queryIdx = 0;
        doSyncDate();
    }

    // send to the next query
    private void doSyncDate() {
        DateStat stat;
        // If the connection can't be locked, this tick sends nothing and the next 300 ms tick
        // retries with the same counters.
        if (lockConnection()) {
            queryIdx++;
            // All types for this day were sent: queryIdx 6 is followed by 7, which wraps to 0
            // here.
            if (queryIdx == QUERY_ARRAY.length) {
                queryIdx = 0;
                // Both passes are already done, so this round covered only today; wait three
                // minutes as a one-shot before the next round.
                if(syncTimes >= SYNC_TRY_TIME) {
                    state = StatState.STAT_SYNC_TODAY;
                    startTimer(4, 3 * 60 * 1000, false);
                    unlockConnection();
                    return;
                }

                // find the stat that not sync
                while (true) {
                    queryDayIdx++;
                    // Wrapping past the last day ends one full pass. Days holding all data are
                    // skipped, and because each wrap raises syncTimes, the loop ends even when
                    // every day is complete.
                    if (queryDayIdx == syncDay) {
                        queryDayIdx = 0;
                        syncTimes ++;
                        if(syncTimes >= SYNC_TRY_TIME) {
                            Log.d(TAG, "sync finish, only sync today");

                            // start today sync
                            state = StatState.STAT_SYNC_TODAY;
                            startTimer(4, 30 * 1000, false);
                            unlockConnection();
                            return;
                        }
                    }
                    stat = stats[queryDayIdx];
                    if (!stat.hasAllData()) {
                        break;
                    }
                }
            }

            stat = stats[queryDayIdx];
            int idx = stat.dayIdx;
            // Decodes yyMMdd into bytes, e.g. 180202 gives year 18, month 2, day 2.
            byte year = (byte) (idx / 10000);
            byte month = (byte) ((idx % 10000) / 100);
            byte day = (byte) (idx % 100);

            Log.d(TAG, "query stat:" + year + " " + month + " " + day + " " + queryIdx);

            // The reply comes back later through onPacket, not from this call.
            sendQuery(QUERY_ARRAY[queryIdx], year, month, day);
            unlockConnection();
        }
    }

    @Override
    public void onPacket(int type, int dataInt, int dataInt2, Object dataObject) {
        DateStat stat;
        switch (type) {
            case PacketReader.CARMSG_POWER:
                powerPercent = dataInt;
                Log.d(TAG, "power:" + powerPercent);
                break;
            case PacketReader.CARMSG_WORKTIME:
                stat = statMap.get(dataInt2);
                if (stat != null) {
                    stat.setWorkTime(dataInt);
                    stat.checkStore(StatStorage.getInstance());
                    if(dataInt2 == todayIdx) {
                    }
                    Log.d(TAG, "playtime:" + dataInt + " dayIdx:" + dataInt2);
                }
                break;
            case PacketReader.CARMSG_MAXSPEED:
                stat = statMap.get(dataInt2);
                if (stat != null) {
                    stat.setMaxSpeed(dataInt);
                    stat.checkStore(StatStorage.getInstance());
                    Log.d(TAG, "maxspeed:" + dataInt + " dayIdx:" + dataInt2);
                }
                break;
            case PacketReader.CARMSG_AVGSPEED:
                stat = statMap.get(dataInt2);
                if (stat != null) {
                    stat.setAvgSpeed(dataInt);
                    stat.checkStore(StatStorage.getInstance());
                    if(dataInt2 == todayIdx) {
                    }
                    Log.d(TAG, "avgspeed:" + dataInt + " dayIdx:" + dataInt2);
                }
                break;
            case PacketReader.CARMSG_POWERTIME:
                stat = statMap.get(dataInt2);
                if (stat != null) {
                    // Power time packets fill playTime.
                    stat.setPlayTime(dataInt);
                    stat.checkStore(StatStorage.getInstance());
                    Log.d(TAG, "powertime:" + dataInt + " dayIdx:" + dataInt2);
                }
                break;
            case PacketReader.CARMSG_RUNKM:
                stat = statMap.get(dataInt2);
                if (stat != null) {
                    stat.setRunKm(dataInt);
                    stat.checkStore(StatStorage.getInstance());
                    if(dataInt2 == todayIdx) {
                    }
                    Log.d(TAG, "runkm:" + dataInt + " dayIdx:" + dataInt2);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Builds yyMMdd from the device clock, e.g. 2 Feb 2018 gives (2018 - 2000) * 10000 + (1 + 1) *
     * 100 + 2 = 180202; MONTH is zero-based, hence the +1.
     */
    private int getCurrentDay() {

        Calendar calendar = Calendar.getInstance(Locale.CHINA);
        int day = calendar.get(Calendar.YEAR) - 2000;
        day *= 10000;
        day += (calendar.get(Calendar.MONTH) + 1) * 100;
        day += calendar.get(Calendar.DATE);
        Log.d(TAG, "day:" + day);
        return day;
    }

    private int getDayBefore(int days) {
        Calendar calendar = Calendar.getInstance(Locale.CHINA);

        // Calendar.add rolls over months and years, so one day before 180301 gives 180228.
        if(days != 0) calendar.add(Calendar.DATE, -days);

        int day = calendar.get(Calendar.YEAR) - 2000;
        day *= 10000;
        day += (calendar.get(Calendar.MONTH) + 1) * 100;
        day += calendar.get(Calendar.DATE);
        return day;
    }

    /**
     * Rebuilds each day's DateStat with nothing received; stats[i] is i days before today, and
     * statMap is keyed by the same yyMMdd values that onPacket looks up.
     */
    private void resetAllStat() {
        statMap.clear();
        for (int i = 0; i < syncDay; i++) {
            stats[i] = new DateStat();

            int idx = getDayBefore(i);
            stats[i].setDayIdx(idx);
            statMap.put(idx, stats[i]);
        }
    }

    /**
     * Frames one 7-byte query, e.g. a max speed query for 180202 is AA 02 02 12 02 02 55 in hex;
     * returns whatever sendBuffer reports.
     */
    private boolean sendQuery(byte action, byte year, byte mon, byte date) {
        byte[] buf = new byte[7];

        buf[0] = (byte) 0xAA;
        buf[1] = 2;
        buf[2] = action;
        buf[3] = year;
        buf[4] = mon;
        buf[5] = date;
        buf[6] = (byte) 0x55;

        printBytes(TAG, buf);
        return sendBuffer(buf);
    }

    @Override
    public void onTimer(int timer) {

        // In idle state timer ticks are ignored.
        if (state == StatState.STAT_SYNC_DATE) {
            doSyncDate();
        } else if(state == StatState.STAT_SYNC_TODAY) {
            // The one-shot wait is over, so polling goes back to every 300 ms for another round,
            // from the days again if a new day began meanwhile.
            startDateSync();
        }
    }

    /**
     * Days are taken from stats[0] onward, so the list runs from today backwards. With sync true,
     * incomplete days are left out; otherwise values not yet received appear as -1.
     */
    private String getStatsJson(int count, boolean sync) {
        List<Map<String, Integer>> list = new ArrayList<>();
        DateStat stat;

        for (int i = 0; i < count; i++) {
            stat = stats[i];
            if (sync && !stat.hasAllData()) continue;

            Map<String, Integer> map = new HashMap<>();

            map.put("statdate", stat.dayIdx);
            map.put("runkm", stat.runKm);
            map.put("maxspeed", stat.maxSpeed);
            map.put("avgspeed", stat.avgSpeed);
            map.put("playtime", stat.workTime);
            list.add(map);
        }

        Gson gson = new Gson();
        String json = gson.toJson(list);
        return json;
    }

    @JavascriptInterface
    public int getPowerPercent() {
        return powerPercent;
    }

    @JavascriptInterface
    public boolean isTodaySynced() {
        // False until the stats are built and all five of today's values have arrived.
        return stats[0] != null ? stats[0].hasAllData() : false;
    }

    @JavascriptInterface
    public int getRunKm() {
        // Today's value is 0 before the first sync and -1 after it until the value arrives; the
        // same holds for the getters below.
        return stats[0] != null ? stats[0].runKm : 0;
    }

    @JavascriptInterface
    public int getAvgSpeed() {
        return stats[0] != null ? stats[0].avgSpeed : 0;
    }

    @JavascriptInterface
    public int getWorkTime() {
        return stats[0] != null ? stats[0].workTime : 0;
    }

    public int getMaxSpeed() {
        return stats[0] != null ? stats[0].maxSpeed : 0;
    }
    public int getPlayTime() {
        return stats[0] != null ? stats[0].playTime : 0;
    }

    @JavascriptInterface
    public String getStats() {
        // Until one full pass over the days has finished this returns an empty list; after that it
        // returns every day, complete or not.
        if(stats == null || syncTimes == 0) return "[]";
        return getStatsJson(syncDay, false);
    }

    @JavascriptInterface
    public boolean isSynced() {
        // True once a full pass has finished and at least one day holds all five values.
        if(stats == null || syncTimes == 0) return false;

        for(int i = 0; i < syncDay; i++) {
            if(stats[i] != null && stats[i].hasAllData())
                return true;
        }

        return false;
    }
}
