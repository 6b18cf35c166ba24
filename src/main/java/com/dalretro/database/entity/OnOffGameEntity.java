/*
 * Public fields for one game record, with gameId but no address.
 */
package com.dalretro.database.entity;

public class OnOffGameEntity {
    public String stime;
    public int deviceId;
    public int round;
    public int gameId;
    public int achievement;
}
