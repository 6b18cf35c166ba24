/*
 * Public fields that Gson fills from one push message's JSON in PushMessageDao.
 */
package com.dalretro.database.entity;

public class PushMessageEntity {
    public String photo;
    public String content;
    public int msgType;
    public String seq;
    public String title;
    public String url;
}
