package com.dalretro.database.dao;

public class PushMessageDao {
    private static volatile PushMessageDao instance;

    public static PushMessageDao getInstance() {
        if (instance == null) {
            instance = new PushMessageDao();
        }
        return instance;
    }

    public boolean insertSingleMsg(String content, String uid) {
        throw new UnsupportedOperationException("issue 3: chat storage");
    }
}
