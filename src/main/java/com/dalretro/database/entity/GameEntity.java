/*
 * Public fields for one game record, including the car's address.
 */
package com.dalretro.database.entity;

public class GameEntity {
    public String stime;
    public int deviceId;
    public int round;
    public int achievement;
    public String address;
}
