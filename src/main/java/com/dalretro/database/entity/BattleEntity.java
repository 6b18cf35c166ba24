/*
 * Public fields for one racing record, with no logic of their own.
 */
package com.dalretro.database.entity;

public class BattleEntity {
    public int racingid;
    public String racingname;
    public int roomid;
    public int racetype;
    public int distance;
    public String hadDown;
    public String hasSync;
}
