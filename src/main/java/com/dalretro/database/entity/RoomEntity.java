package com.dalretro.database.entity;

/**
 * One chat room, as JS sends it and as the room_list table holds it.
 */
public class RoomEntity {
    public long lastMsgTime;
    public String roomId;
    public String roomName;
    public String isprivate;
    public String admin;
    public String adminUid;
    public String number;
    public String text;
    public String headUrl;
    public String isNewMessage;
    public String battleId;
    public String state;
}
