package com.dalretro.database.dao;

import com.dalretro.database.entity.GroupEntity;

import java.util.ArrayList;

public class PrivateMsgDao {
    private static volatile PrivateMsgDao instance;

    public static PrivateMsgDao getInstance() {
        if (instance == null) {
            instance = new PrivateMsgDao();
        }
        return instance;
    }

    public boolean insertSingleMsg(String content, String uid) {
        throw new UnsupportedOperationException("issue 3: chat storage");
    }

    public boolean updateMessageState(long seq, String state, String uid) {
        throw new UnsupportedOperationException("issue 3: chat storage");
    }

    public boolean deleteAllMsg(String uid, String targetid) {
        throw new UnsupportedOperationException("issue 3: chat storage");
    }

    public ArrayList<GroupEntity> queryByLimit(String uid, String targetId, int num, int pagesize) {
        throw new UnsupportedOperationException("issue 3: chat storage");
    }
}
