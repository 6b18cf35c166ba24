/*
 * Holds the friend list that Gson fills from the friend/list reply; it is null when the field is
 * missing.
 */
package com.dalretro.bean;

import com.dalretro.database.entity.FriendEntity;

import java.util.List;

/**
 * The backend's friends list.
 */
public class FriendDaoBean {
    private List<FriendEntity> friends;

    public List<FriendEntity> getFriends() {
        return friends;
    }
}
