/*
 * Feeds stat and game-record replies from a connected simulated car into the app, then checks what
 * StatStorageDao stores and what BlueToothModule answers. A day is three bytes (years since 2000,
 * month, day) and is stored under the index yymmdd as one int. A power reply, 0xc6, serves as a
 * barrier: replies are handled in order, so once its percent shows up, every earlier reply has
 * been processed. The game-record test checks the frames that ask for records, their repetition
 * over time, and how each record's bytes map to stored fields.
 */
package com.dalretro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalretro.dalrelia.stat.DateStat;
import com.dalretro.dalrelia.stat.StatSyncService;
import com.dalretro.database.dao.StatStorageDao;
import com.dalretro.database.entity.GameEntity;
import com.dalretro.database.entity.OnOffGameEntity;
import com.dalretro.database.entity.Stat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/** Jobs 5 and 8: the car's daily stats and game records. */
@RunWith(RobolectricTestRunner.class)
public class CarRecordsTest extends ConnectedCar {
    static final StatStorageDao DAO = StatStorageDao.getInstance();

    /** The day n days ago as the car's day bytes yy mm dd. */
    static int[] day(int n) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -n);
        // Calendar.MONTH starts at 0, so one is added; the year becomes its offset from 2000.
        return new int[]{c.get(Calendar.YEAR) - 2000, c.get(Calendar.MONTH) + 1, c.get(Calendar.DATE)};
    }

    /**
     * Packs the three bytes as decimal digits, so 1, 2, 3 gives 10203.
     */
    static int idx(int[] d) {
        return d[0] * 10000 + d[1] * 100 + d[2];
    }

    /**
     * Sends one reply in three writes (type and day, then the data, then the 0x55 tail), so the
     * reader must join a frame that arrives in pieces.
     */
    void stat(int type, int[] d, int... data) throws Exception {
        car.say(type, d[0], d[1], d[2]);
        car.say(data);
        car.say(0x55);
    }

    /** Work time 308, max speed as given, avg 20, power time 600, run 3 km + 500 = 3500. */
    void fiveValues(int[] d, int maxSpeed) throws Exception {
        // 0x34, 0x01 is read low byte first: 0x0134 = 308.
        stat(0xc1, d, 0x34, 0x01);
        stat(0xc2, d, maxSpeed);
        stat(0xc3, d, 20);
        // 0x58, 0x02 is read low byte first: 0x0258 = 600.
        stat(0xc4, d, 0x58, 0x02);
        // The 500 arrives as 0xF4, 0x01, low byte first, followed by 3, 0 for the 3 km.
        stat(0xc5, d, 0xF4, 0x01, 3, 0);
    }

    /** The power reply is handled in turn with the others: once seen, all before it were. */
    void power(int percent) throws Exception {
        car.say(0xc6, percent, 0x55);
        // Waits up to 3000 of idling for the percent to arrive.
        assertTrue(CarSide.idleUntil(() -> StatSyncService.getInstance().getPowerPercent() == percent, 3000));
    }

    @Test
    public void dailyStatsAreAskedStoredAndAnswered() throws Exception {
        connect();
        int[] today = day(0), yesterday = day(1);
        // The first query carries 1 before today's date bytes.
        assertTrue(car.waitForSent(0xAA, 2, 1, today[0], today[1], today[2], 0x55));
        CarSide.advance(7 * 300);
        // Advancing 7 × 300 brings the next query, which carries 0 and yesterday's date.
        assertTrue(car.waitForSent(0xAA, 2, 0, yesterday[0], yesterday[1], yesterday[2], 0x55));

        fiveValues(today, 45);
        // a max speed whose tail is not 0x55, and zeros for the reader to skip past it
        car.say(0xc2, today[0], today[1], today[2], 99, 0x00);
        car.say(new int[16]);
        fiveValues(yesterday, 30);
        power(80);

        List<Object> answers = new ArrayList<>();
        bt.isTodaySynced(args -> answers.add(args[0]));
        bt.getRunKm(args -> answers.add(args[0]));
        bt.getMaxSpeed(args -> answers.add(args[0]));
        bt.getAvgSpeed(args -> answers.add(args[0]));
        bt.getPlayTime(args -> answers.add(args[0]));
        bt.getPowerPercent(args -> answers.add(args[0]));
        // Today's values are expected: run 3500, max 45 (not the rejected 99), avg 20, play time
        // 600 and power 80.
        assertEquals(List.of(true, 3500, 45, 20, 600, 80), answers);

        Stat[] stored = DAO.getStat(idx(yesterday));
        // The array starts with yesterday's row (max 30) followed by today's (45).
        assertEquals(List.of(30, 45), List.of(stored[0].maxSpeed, stored[1].maxSpeed));
        DateStat s = DAO.getStatByDate(idx(today));
        // playTime holds the 0xc4 value 600, and workTime holds the 0xc1 value 308.
        assertEquals(List.of(600, 45, 20, 308, 3500), List.of(s.playTime, s.maxSpeed, s.avgSpeed, s.workTime, s.runKm));
        assertEquals(idx(today), DAO.getLastSyncedDate());

        // After a further 7 × 7 × 300, syncing counts as done and the stats JSON includes today's
        // run of 3500.
        CarSide.advance(7 * 7 * 300);
        assertTrue(StatSyncService.getInstance().isSynced());
        assertTrue(StatSyncService.getInstance().getStats().contains("\"runkm\":3500"));
    }

    @Test
    public void aDayIsStoredOnceAllFiveValuesCameAndAgainWhenOneChanges() throws Exception {
        connect();
        int[] twoDaysAgo = day(2), notSynced = day(9);
        fiveValues(notSynced, 40);
        stat(0xc1, twoDaysAgo, 1, 0);
        stat(0xc2, twoDaysAgo, 50);
        stat(0xc3, twoDaysAgo, 25);
        stat(0xc4, twoDaysAgo, 2, 0);
        power(61);
        // Nine days back nothing is stored, even with all five values sent.
        assertNull(DAO.getStatByDate(idx(notSynced)));
        // With only four of the five values, the day two days back has no row yet.
        assertNull(DAO.getStatByDate(idx(twoDaysAgo)));

        // The fifth value, a run of 7, completes the day, so its row is written.
        stat(0xc5, twoDaysAgo, 7, 0, 0, 0);
        power(62);
        assertEquals(50, DAO.getStatByDate(idx(twoDaysAgo)).maxSpeed);
        // A changed max speed makes the day be stored again, now with 51.
        stat(0xc2, twoDaysAgo, 51);
        power(63);
        assertEquals(51, DAO.getStatByDate(idx(twoDaysAgo)).maxSpeed);
    }

    static String time(String stime) {
        // Formats epoch milliseconds as yyMMddHHmm in the default time zone, for comparison with a
        // record's date bytes.
        return new SimpleDateFormat("yyMMddHHmm").format(new Date(Long.parseLong(stime)));
    }

    @Test
    public void gameRecordsAreAskedPolledStoredAndReadBack() throws Exception {
        connect();
        int[] d = day(0);
        // Query 9 (offline) and query 10 (online) both carry today's date bytes.
        int[] queries = {0xAA, 2, 9, d[0], d[1], d[2], 0x55, 0xAA, 2, 10, d[0], d[1], d[2], 0x55};
        car.clearSent();
        bt.getOfflineData();
        bt.getOnlineData();
        assertTrue(car.waitForSent(queries));
        car.clearSent();
        // After advancing 12000, both queries are sent again, so the app polls for records.
        CarSide.advance(12000);
        assertTrue(car.waitForSent(queries));

        // offline: game 263, device 770, round 4, 25-03-09 10:30, achievement 400
        car.say(0xca, 7, 1, 0, 0, 0, 2, 3, 0, 0, 4, 0, 0, 0, 25, 3, 9, 10, 30, 0x90, 1, 0x55);
        // The game 7, 1 is read low byte first as 0x0107 = 263, the device 2, 3 as 0x0302 = 770,
        // and 0x90, 1 as 0x190 = 400.
        assertTrue(CarSide.idleUntil(() -> DAO.getOfflineGameData(263).achievement == 400, 3000));
        OnOffGameEntity off = DAO.getOfflineGameData(263);
        // the record's own minute, no seconds or milliseconds of the time it came
        assertEquals(List.of(770, 4, "2503091030", 0L), List.of(off.deviceId, off.round, time(off.stime), Long.parseLong(off.stime) % 60000));
        // online: game 8, 25-03-10 11:05, achievement 300
        car.say(0xcb, 8, 0, 0, 0, 0, 25, 3, 10, 11, 5, 0x2C, 1, 0x55);
        // The achievement 0x2C, 1 is read low byte first as 0x12C = 300.
        assertTrue(CarSide.idleUntil(() -> DAO.getOnlineGameData(8).achievement == 300, 3000));
        String on = DAO.getOnlineGameData(8).stime;
        assertEquals(List.of("2503101105", 0L), List.of(time(on), Long.parseLong(on) % 60000));
        // Offline and online records both count in getAllGameData.
        assertEquals(2, DAO.getAllGameData(0, 10).size());

        car.clearSent();
        bt.getGameData();
        assertTrue(car.waitForSent(0xAA, 2, 8, d[0], d[1], d[2], 0x55));
        // records 1 and 3: device 5, rounds 258 and 259, 25-03-11 12:00, achievement 1000; the rest unused
        int[] reply = new int[152];
        // Round 2, 1 is 0x0102 = 258, and achievement 0xE8, 3 is 0x3E8 = 1000.
        int[] record = {5, 0, 0, 0, 2, 1, 0, 0, 25, 3, 11, 12, 0, 0xE8, 3};
        // Each record takes 15 bytes after the type byte, so offsets 1 and 31 are the first and
        // third of ten slots in the 150 bytes between type and tail.
        System.arraycopy(record, 0, reply, 1, 15);
        System.arraycopy(record, 0, reply, 31, 15);
        // Sets the third slot's low round byte to 3, so that record's round is 259.
        reply[35] = 3;
        reply[0] = 0xc9;
        reply[151] = 0x55;
        car.say(reply);
        // Only the two filled slots become rows; the zeroed slots are skipped.
        assertTrue(CarSide.idleUntil(() -> DAO.getGameData(0, 10).size() == 2, 3000));
        GameEntity game = DAO.getGameData(0, 10).get(0);
        // The stored address is the connected car's MAC.
        assertEquals(List.of(5, 258, 1000, MAC, "2503111200"),
                List.of(game.deviceId, game.round, game.achievement, game.address, time(game.stime)));
        assertEquals(259, DAO.getGameData(0, 10).get(1).round);
    }
}
