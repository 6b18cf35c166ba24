package com.dalretro.dalrelia.game;

import com.dalretro.dalrelia.connector.LiteService;
import com.dalretro.dalrelia.connector.PacketReader;
import com.dalretro.database.dao.StatStorageDao;
import com.dalretro.utils.Constants;
import com.dalretro.utils.PreferenceUtil;

import java.util.Calendar;
import java.util.Locale;

/**
 * Singleton that asks the car for its game records and stores them in game_data.
 * The query is 0xAA, 0x02, 0x08, year-2000, month, day, 0x55, in the style of the offline (0x09)
 * and online (0x0A) queries, whose replies come as types 0xca and 0xcb; this one comes as 0xc9.
 * The reply's 150 data bytes are 10 records of 15 bytes each; in each record, with the widths,
 * little-endian order and time layout of the offline reply (202):
 * 0..3 deviceId, 4..7 round, 8..12 year-2000, month (1-based), day, hour, minute,
 * 13..14 achievement. An unused record is all zero and is known by its month byte 0.
 */
public class GameService extends LiteService {
    private static final int RECORD_LEN = 15;
    private static GameService instance = null;

    private GameService() {
        registerPacketType(PacketReader.GAME_DATA);
    }

    public static GameService getInstance() {
        if (instance == null) {
            instance = new GameService();
        }
        return instance;
    }

    public void sendGameDataCommond() {
        if (lockConnection()) {
            Calendar calendar = Calendar.getInstance(Locale.CHINA);
            byte[] bytes = new byte[7];
            bytes[0] = (byte) 0xAA;
            bytes[1] = 0x02;
            bytes[2] = 0x08;
            bytes[3] = (byte) (calendar.get(Calendar.YEAR) - 2000);
            bytes[4] = (byte) (calendar.get(Calendar.MONTH) + 1);
            bytes[5] = (byte) calendar.get(Calendar.DATE);
            bytes[6] = 0x55;
            printBytes("GameService", bytes);
            sendBuffer(bytes);
            unlockConnection();
        }
    }

    @Override
    public void onPacket(int packetType, int data0, int data1, Object ext) {
        byte[] packet = (byte[]) ext;
        String address = PreferenceUtil.getInstance().getShareData(Constants.CURRENTADDRESS);
        for (int at = 1; at + RECORD_LEN <= 151; at += RECORD_LEN) {
            if (packet[at + 9] == 0) {
                continue;
            }
            Calendar calendar = Calendar.getInstance(Locale.CHINA);
            calendar.set(packet[at + 8] + 2000, (packet[at + 9] & 0xFF) - 1, packet[at + 10] & 0xFF,
                    packet[at + 11] & 0xFF, packet[at + 12] & 0xFF);
            StatStorageDao.getInstance().saveOrUpdateGameData(String.valueOf(calendar.getTimeInMillis()),
                    littleEndian(packet, at, 4), littleEndian(packet, at + 4, 4), littleEndian(packet, at + 13, 2), address);
        }
    }

    private int littleEndian(byte[] packet, int at, int len) {
        int value = 0;
        for (int i = len - 1; i >= 0; i--) {
            value = (value << 8) | (packet[at + i] & 0xFF);
        }
        return value;
    }

    @Override
    public void onConnectionConnected() {
    }

    @Override
    public void onConnectionDisConnected() {
    }
}
