/*
 * Holds one day's usage figures and exposes two of them to WebView JavaScript through
 * @JavascriptInterface getters.
 */
package com.dalretro.database.entity;

import android.webkit.JavascriptInterface;

public class Stat {
    public int dayIdx; //日期yyyymmdd格式
    public int playTime = 0; //游戏时间
    public int avgSpeed = 0; //平均速度
    public int workTime = 0; //工作时间
    public int maxSpeed = 0; //最大速度
    public int runKm = 0; // 公里数

    @JavascriptInterface
    public int getAvgSpeed(){
        return avgSpeed;
    }

    /**
     * Drops the year and any zero padding: last four digits 0305 give 305/100 = 3 and 305%100 = 5,
     * so "3/5".
     */
    @JavascriptInterface public String getDayIdx(){
        int month = dayIdx%10000/100;
        return month+"/"+dayIdx%100;
    }
}
