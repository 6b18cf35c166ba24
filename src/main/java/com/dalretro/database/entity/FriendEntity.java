/*
 * Public fields for one friend; FriendDaoBean holds a list of these.
 */
package com.dalretro.database.entity;

public class FriendEntity {
    public long uid;
    public String name;
    public String nickname;
}
