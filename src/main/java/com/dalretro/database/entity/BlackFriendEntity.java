/*
 * Public fields uid, name and nickname, the same shape as FriendEntity.
 */
package com.dalretro.database.entity;

public class BlackFriendEntity {
    public long uid;
    public String name;
    public String nickname;
}
