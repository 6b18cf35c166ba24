/*
 * Holds one day's five driving stats as they arrive one packet at a time. The mask records which
 * values have come in, and hasChange records whether any value differed from the one already held.
 * Once all mask bits are set, checkStore writes the day to the stat database if something changed,
 * then clears the change flag.
 */
package com.dalretro.dalrelia.stat;

import android.util.Log;

import com.dalretro.database.StatStorage;
import com.dalretro.database.dao.StatStorageDao;

public class DateStat {

    // day as yyMMdd, as 180202 = 2018/02/02
    public int dayIdx;

    public int maxSpeed;
    public int avgSpeed;
    public int powerTime;
    public int runKm;
    public int workTime;
    public int mask;
    public int playTime;
    public boolean isSynced;
    public boolean hasChange;

    private static final String TAG = "DateStat";

    /**
     * Values start at -1, so the first received value other than -1 marks the day as changed; mask
     * 0 means nothing has been received yet.
     */
    public DateStat() {
        maxSpeed = -1;
        avgSpeed = -1;
        powerTime = -1;
        runKm = -1;
        workTime = -1;
        mask = 0;
        playTime = 0;
        isSynced = false;
        hasChange = false;
    }

    public void setPlayTime(int data) {
        if(playTime != data) {
            hasChange = true;
        }
        playTime = data;
        mask |= 0x4;
    }

    public void setMaxSpeed(int data) {
        if(maxSpeed != data) {
            hasChange = true;
        }
        maxSpeed = data;
        mask |= 0x1;
    }

    public void setAvgSpeed(int data) {
        if(avgSpeed != data) {
            hasChange = true;
        }
        avgSpeed = data;
        mask |= 0x2;
    }

    public void setPowerTime(int data) {
        if(powerTime != data) {
            hasChange = true;
        }
        powerTime = data;
        mask |= 0x4;
    }

    public void setRunKm(int data) {
        if(runKm != data) {
            hasChange = true;
        }
        runKm = data;
        mask |= 0x8;
    }

    public void setWorkTime(int data) {
        if(workTime != data) {
            hasChange = true;
        }
        workTime = data;
        mask |= 0x10;
    }

    public void setDayIdx(int dat) {
        dayIdx = dat;
    }

    // five values are read from the car, each setter sets one bit of mask
    // (0x1, 0x2, 0x4, 0x8, 0x10); all five bits set means all data received
    public boolean hasAllData() {
        return mask == 0x1F;
    }

    public void setIsSynced(boolean syned) {
        isSynced = syned;
    }

    /**
     * Does nothing until all five bits are set. It saves only when hasChange is true but clears
     * the flag either way, so a later repeat of identical values causes no further write.
     */
    public void checkStore(StatStorage storage) {

        if (hasAllData()) {
            Log.d(TAG, "store:" + dayIdx);
            if(hasChange)
                StatStorageDao.getInstance().saveOrUpdateStat(dayIdx, playTime, maxSpeed,avgSpeed,workTime,runKm);
            hasChange = false;
        }
    }
}
