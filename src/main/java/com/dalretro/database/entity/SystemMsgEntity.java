package com.dalretro.database.entity;

/**
 * One system message, as JS sends it and as the system_message table holds it.
 */
public class SystemMsgEntity {
    public int msgType;
    public long seq;
    public String sender;
    public String recver;
    public String msg;
    public String action;
    public long timestamp;
}
