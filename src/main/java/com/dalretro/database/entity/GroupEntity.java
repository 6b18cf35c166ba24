package com.dalretro.database.entity;

/**
 * One chat message, as JS sends it and as the groupchat and private tables hold it.
 */
public class GroupEntity {
    public String fromName;
    public String fromId;
    public long seq;
    public String roomId;
    public String roomName;
    public String text;
    public String headUrl;
    public String contentType;
    public String isread;
    public String isFromMe;
    public long timestamp;
    public String state;
}
