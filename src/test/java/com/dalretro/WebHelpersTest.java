/*
 * Starts the app under Robolectric, then checks that WebAppDebuger logs its message under the tag
 * WebApp and that two days saved through StatStorageDao come back from getStat, earliest first,
 * with the fourth saveOrUpdateStat argument read back as average speed.
 */
package com.dalretro;

import static org.junit.Assert.assertEquals;

import com.dalretro.database.dao.StatStorageDao;
import com.dalretro.database.entity.Stat;
import com.dalretro.webapp.WebAppDebuger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class WebHelpersTest {
    @Test
    public void debugLogsUnderWebAppAndStatsGiveMonthDayAndSpeed() {
        AppStart.launch();
        new WebAppDebuger().debug("page loaded");
        assertEquals("page loaded", ShadowLog.getLogsForTag("WebApp").get(0).msg);

        StatStorageDao.getInstance().saveOrUpdateStat(20241105, 30, 25, 12, 40, 3);
        StatStorageDao.getInstance().saveOrUpdateStat(20241231, 10, 20, 7, 15, 1);
        Stat[] stats = StatStorageDao.getInstance().getStat(20241101);
        // 20241105 is labelled 11/5: month and day, with no year and no leading zeros.
        assertEquals("11/5", stats[0].getDayIdx());
        assertEquals(12, stats[0].getAvgSpeed());
        assertEquals("12/31", stats[1].getDayIdx());
        assertEquals(7, stats[1].getAvgSpeed());
    }
}
