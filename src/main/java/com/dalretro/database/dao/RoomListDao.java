package com.dalretro.database.dao;

import java.util.ArrayList;

public class RoomListDao {
    private static volatile RoomListDao instance;

    public static RoomListDao getInstance() {
        if (instance == null) {
            instance = new RoomListDao();
        }
        return instance;
    }

    public ArrayList<Object> queryAll(String uid) {
        throw new UnsupportedOperationException("issue 3: chat storage");
    }

    public boolean updateOrInsertRoom(String uid, String targetId, String content) {
        throw new UnsupportedOperationException("issue 3: chat storage");
    }

    public boolean deleteChat(String uid, String targetId) {
        throw new UnsupportedOperationException("issue 3: chat storage");
    }
}
