package com.dalretro.dalrelia.road;

/**
 * One drawn track: its draw_road row, with the names of its track file and image file.
 */
public class DrawRoadCfg {
    public int id;
    public String name;
    public String fname;
    public String image;
}
