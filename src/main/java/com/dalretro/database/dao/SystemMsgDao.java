package com.dalretro.database.dao;

import java.util.ArrayList;

public class SystemMsgDao {
    private static volatile SystemMsgDao instance;

    public static SystemMsgDao getInstance() {
        if (instance == null) {
            instance = new SystemMsgDao();
        }
        return instance;
    }

    public boolean insertSingleMsg(String content, String uid) {
        throw new UnsupportedOperationException("issue 3: chat storage");
    }

    public ArrayList<Object> queryByLimit(String uid, int num, int pagesize) {
        throw new UnsupportedOperationException("issue 3: chat storage");
    }
}
