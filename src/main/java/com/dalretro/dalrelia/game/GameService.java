package com.dalretro.dalrelia.game;

import com.dalretro.dalrelia.connector.LiteService;

public class GameService extends LiteService {
    private static GameService instance = null;

    public static GameService getInstance() {
        if (instance == null) {
            instance = new GameService();
        }
        return instance;
    }

    public void sendGameDataCommond() {
        throw new UnsupportedOperationException("issue 5: the car link");
    }

    @Override
    public void onPacket(int packetType, int data0, int data1, Object ext) {
    }

    @Override
    public void onConnectionConnected() {
    }

    @Override
    public void onConnectionDisConnected() {
    }
}
