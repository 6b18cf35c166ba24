/*
 * Builds command frames for a connected car and turns its reply packets into stored game records,
 * config values and JavaScript events. Every frame built here starts with 0xAA, carries a command
 * byte and ends with 0x55. Each send method first takes the connection lock from LiteService,
 * sends nothing when that fails, and releases the lock after sending. Timer 8 runs while the link
 * is up and triggers the offline and online record queries. Replies of the six registered packet
 * types arrive in onPacket, which decodes little-endian fields and timestamps before saving or
 * emitting them. One shared instance is created lazily by getInstance.
 */
package com.dalretro.dalrelia.additional;

import android.util.Log;

import com.dalretro.dalrelia.config.CarConfig;
import com.dalretro.dalrelia.connector.LiteService;
import com.dalretro.dalrelia.connector.PacketReader;
import com.dalretro.database.dao.StatStorageDao;
import com.dalretro.reactModule.BlueToothModule;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.Calendar;
import java.util.Locale;

public class AdditionalSetting extends LiteService {
    private enum SettingState {
        STAT_IDLE,STAT_NEEDSYNC
    }
    private static final String TAG = "AdditionalSetting";
    private SettingState state = SettingState.STAT_IDLE;
    private static AdditionalSetting instance = null;

    /**
     * Registers the six packet types that onPacket's switch handles. Being private, the
     * constructor leaves getInstance as the only way to obtain an object.
     */
    private AdditionalSetting()
    {
        registerPacketType(PacketReader.BLE_NAME);
        registerPacketType(PacketReader.GAME_OFFLINE);
        registerPacketType(PacketReader.GAME_ONLINE);
        registerPacketType(PacketReader.GET_VOLUME);
        registerPacketType(PacketReader.CLEAN_MAX_SPEED);
        registerPacketType(PacketReader.SPEED_UP);

    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static AdditionalSetting getInstance()
    {
        if(instance == null)
        {
            instance = new AdditionalSetting();
        }
        return instance;
    }

    @Override
    public void onConnectionConnected() {
        // Timer 8 drives the periodic queries in onTimer and is stopped with the same id in
        // onConnectionDisConnected.
        startTimer(8, 12000, true);
    }

    @Override
    public void onConnectionDisConnected() {
        killTimer(8);
    }

    /**
     * The frame is 24 bytes: header, 0x08, name byte count (at most 20), up to 20 name bytes at
     * indexes 3..22, and 0x55 at 23. Unused name slots stay zero. The byte count comes from the
     * platform default charset.
     */
    public void sendRenameCarCommond(String carname){
        // If lockConnection fails, nothing is sent, and the caller gets no signal because the
        // method returns void.
        if(lockConnection()){
            byte[] carname_From_RN  = carname.getBytes();
            byte[] bytes = new byte[24];
            bytes[0] = (byte)0xAA;
            bytes[1] = 0x08;
            // A 25-byte name stores 20 here, and only its first 20 bytes are copied, so the count
            // always matches the copied bytes.
            bytes[2] = (byte)Math.min(carname_From_RN.length, 20);
            for (int i = 0; i < carname_From_RN.length  && i < 20 ; i++) {
                bytes[i+3] = carname_From_RN[i];
            }
            Log.d(TAG,""+bytes);
            bytes[23] = 0x55;
            sendBuffer(bytes);
            printBytes(bytes, bytes.length);
            unlockConnection();
        }
    }

    public boolean sendoffline(int distance){
        boolean result = false;
        if(lockConnection()){
            byte[] bytes = new byte[8];
            // distance goes out little-endian at bytes 2..5. For example, 300 (0x12C) gives 2C 01
            // 00 00.
            int G = distance & 0xFF;
            int F = (distance >> 8) & 0xFF;
            int E = (distance >> 16) & 0xFF;
            int D = (distance >> 24) & 0xFF;

            bytes[0] = (byte)0xAA;
            bytes[1] = 0x06;
            bytes[2] = (byte)G;
            bytes[3] = (byte)F;
            bytes[4] = (byte)E;
            bytes[5] = (byte)D;
            bytes[6] = (byte)0;
            bytes[7] = 0x55;
            printBytes(bytes, bytes.length);
            result = sendBuffer(bytes);
            unlockConnection();
        }
        return result;
    }

    public boolean sendonline(int X, int Y){
        boolean result = false;
        if(lockConnection()){
            byte[] bytes = new byte[12];
            // X uses the same little-endian layout as sendoffline's distance.
            int G = X & 0xFF;
            int F = (X >> 8) & 0xFF;
            int E = (X >> 16) & 0xFF;
            int D = (X >> 24) & 0xFF;

            // Y is split in decimal and each part is sent as a little-endian 16-bit value. For Y =
            // 12345, min = 345 goes to bytes 7..8 as 59 01, and max = 12 goes to bytes 9..10 as 0C
            // 00.
            int min = Y%1000;
            int max = Y/1000;

            bytes[0] = (byte)0xAA;
            bytes[1] = 0x07;
            bytes[2] = (byte)G;
            bytes[3] = (byte)F;
            bytes[4] = (byte)E;
            bytes[5] = (byte)D;
            bytes[6] = (byte)0;
            bytes[7] = (byte)(min & 0xFF);
            bytes[8] = (byte)(min >> 8);
            bytes[9] = (byte)(max & 0xFF);
            bytes[10] = (byte)(max >> 8);
            bytes[11] = 0x55;
            printBytes(bytes, bytes.length);
            result =  sendBuffer(bytes);
            unlockConnection();
        }
        return result;
    }

    public boolean sendVolume() {

        boolean result = false;
        if(lockConnection()){
            byte[] bytes = new byte[3];

            bytes[0] = (byte)0xAA;
            bytes[1] = 0x0A;
            bytes[2] = (byte)0x55;
            printBytes(bytes, bytes.length);
            result =  sendBuffer(bytes);
            unlockConnection();
        }
        return result;
    }


    public boolean sendSpeedUp(String speedmode, int hour, int min, int sec) {

        boolean result = false;
        if(lockConnection()){
            byte[] bytes = new byte[11];
            bytes[0] = (byte)0xAA;
            bytes[1] = 0x0C;
            // speedmode must be non-null because equals is called on it. Only an exact match of
            // the literal sets mode 0x01; any other text sends 0x00.
            if(speedmode.equals("无限加速"))
                bytes[2] = (byte)0x01;
            else
                bytes[2] = (byte)0x00;

            // hour, min and sec are cast to byte, so only their low 8 bits are sent. Usual clock
            // values of 0..59 fit unchanged.
            bytes[3] = (byte)hour;
            bytes[4] = (byte)min;
            bytes[5] = (byte)sec;
            bytes[6] = (byte)0;
            bytes[7] = (byte)0;
            bytes[8] = (byte)0;
            bytes[9] = (byte)0;
            bytes[10] = (byte)0x55;
            printBytes(bytes, bytes.length);
            result =  sendBuffer(bytes);
            unlockConnection();
        }
        return result;
    }


    /**
     * Follows the same lock-and-send pattern as sendVolume, with command 0x0B. An incoming
     * CLEAN_MAX_SPEED packet makes onPacket emit CLEAN_MAX_SPEED to JavaScript.
     */
    public boolean cleanMaxSpeed() {
        byte[] bytes = new byte[3];
        boolean result = false;
        if(lockConnection()){
            bytes[0] = (byte)0xAA;
            bytes[1] = 0x0B;
            bytes[2] = (byte)0x55;
            printBytes(bytes, bytes.length);
            result =  sendBuffer(bytes);
            unlockConnection();
        }
        return result;
    }

    public boolean setVolume(int volume) {
        byte[] bytes = new byte[4];
        boolean result = false;
        if(lockConnection()){
            bytes[0] = (byte)0xAA;
            bytes[1] = 0x09;
            // Only the low 8 bits are sent, so 300 becomes 0x2C.
            bytes[2] = (byte)(volume & 0xFF);
            bytes[3] = (byte)0x55;
            printBytes(bytes, bytes.length);
            result =  sendBuffer(bytes);
            unlockConnection();
        }
        return result;
    }
    /**
     * Reuses sendSpeedUp's 0x0C command and 11-byte layout, with mode byte 0x02 and every time
     * field zero.
     */
    public boolean sendpeedUp() {
        byte[] bytes = new byte[11];
        boolean result = false;
        if(lockConnection()){
            bytes[0] = (byte)0xAA;
            bytes[1] = 0x0C;
            bytes[2] = 0x02;
            bytes[3] = 0x00;
            bytes[4] = 0x00;
            bytes[5] = 0x00;
            bytes[6] = 0x00;
            bytes[7] = 0x00;
            bytes[8] = 0x00;
            bytes[9] = 0x00;
            bytes[10] = 0x55;
            printBytes(bytes, bytes.length);
            result =  sendBuffer(bytes);
            unlockConnection();
        }
        return result;
    }


    /**
     * Builds AA 02 <queryvalue> yy mm dd 55. The date comes from getCurrentDay's packed number,
     * split back by division: /10000 gives the year offset, %10000/100 the month and %100 the day.
     */
    private boolean sendQuery(byte queryvalue) {
        boolean result = false;
        if(lockConnection()){
            int current_day = getCurrentDay();

            int day_year  = current_day/10000;
            int day_month = current_day%10000/100;
            int day_day   = current_day%100;
            byte[] bytes = new byte[7];
            bytes[0] = (byte)0xAA;
            bytes[1] = 0x02;
            bytes[2] = queryvalue;
            bytes[3] = (byte)day_year;
            bytes[4] = (byte)day_month;
            bytes[5] = (byte)day_day;
            bytes[6] = 0x55;
            printBytes(bytes, bytes.length);
            result =  sendBuffer(bytes);
            unlockConnection();
        }
        return result;
    }
    /**
     * Logs the first length bytes as two-digit uppercase hex, each followed by a space, for
     * example "AA 0A 55 ".
     */
    private void printBytes(byte[] bytes,int length){
        StringBuffer sb = new StringBuffer();
        for(int i=0;i<length;i++){
            sb.append(String.format("%02X ", bytes[i]));
        }
        Log.i(TAG, sb.toString());
    }
    /**
     * Both query codes, 0x09 here and 0x0A below, go through sendQuery with today's date.
     */
    public boolean queryOffline(){
        return sendQuery((byte)0x09);
    }
    public boolean queryOnline(){
        return sendQuery((byte) 0x0A);
    }


    @Override
    public void onPacket(int packetType, int flag, int contentLen, Object content) {
        // content is cast to byte[] without a check, and each case indexes fixed positions, so a
        // packet shorter than its layout throws ArrayIndexOutOfBoundsException.
        byte[] packet = (byte[]) content;
        Calendar calendar = Calendar.getInstance(Locale.CHINA);
        // clear() drops the current time that getInstance filled in, so only the fields set inside
        // a case make up the timestamp.
        calendar.clear();

        switch (packetType){
            case PacketReader.BLE_NAME:
            {
                // A byte 1 of 0x01 reports a successful rename; any other value emits false.
                if(packet[1]==0x01){
                    BlueToothModule.mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("RENAME_CAR", true);
                }  else{
                    BlueToothModule.mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("RENAME_CAR", false);
                }
            }
            break;
            case PacketReader.GAME_OFFLINE:{
                // Calendar months are zero-based, so the 1-based month byte is lowered by one. The
                // year byte is an offset from 2000, and the seconds and milliseconds are zero, so
                // the same record always gets the same time. Multi-byte fields are little-endian:
                // 4-byte fields at 1..4, 6..9 and 10..13, a 2-byte field at 19..20.
                calendar.set(packet[14]+2000, getUnsignedByte(packet[15])-1, getUnsignedByte(packet[16]), getUnsignedByte(packet[17]), getUnsignedByte(packet[18]));
                StatStorageDao.getInstance().saveOrUpdateOfflineGameData(String.valueOf(calendar.getTimeInMillis()), byteToInt(packet[1], packet[2], packet[3], packet[4]), byteToInt(packet[19],packet[20]), byteToInt(packet[6],packet[7],packet[8],packet[9]),byteToInt(packet[10],packet[11],packet[12],packet[13]));
            }
            break;
            case PacketReader.GAME_ONLINE:{
                // Same timestamp layout as GAME_OFFLINE, shifted to bytes 6..10, with a 4-byte field
                // at 1..4 and a 2-byte field at 11..12.
                calendar.set(packet[6] + 2000, getUnsignedByte(packet[7])-1, getUnsignedByte(packet[8]), getUnsignedByte(packet[9]), getUnsignedByte(packet[10]));
                StatStorageDao.getInstance().saveOrUpdateOnlineGameData(String.valueOf(calendar.getTimeInMillis()), byteToInt(packet[1], packet[2], packet[3], packet[4]), byteToInt(packet[11], packet[12]));
            }
            break;
            case PacketReader.GET_VOLUME:{
                // Volume and version category are taken from signed bytes 1 and 2. Byte 3 is not
                // read.
                CarConfig.getInstance().setCfgInt("volume", packet[1]);
                CarConfig.getInstance().setCfg("version_category",packet[2]+"");

                // The version number is zero-padded to two digits, so 7 is stored as "07" and 12
                // as "12".
                if( packet[4]<10)
                    CarConfig.getInstance().setCfg("version_number","0"+packet[4]);
                else
                    CarConfig.getInstance().setCfg("version_number",packet[4]+"");
                BlueToothModule.mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("GET_VOLUME", true);
            }
            break;
            case PacketReader.CLEAN_MAX_SPEED:{
                BlueToothModule.mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("CLEAN_MAX_SPEED", true);
            }
            break;
            case PacketReader.SPEED_UP:{
                // Stores bytes 1..4 as one comma-joined string, such as "1,0,30,0", before telling
                // JavaScript.
                CarConfig.getInstance().setCfg("speed_up",packet[1]+","+packet[2]+","+packet[3]+","+packet[4]);
                BlueToothModule.mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("SPEED_UP", true);
            }
        }
    }

    @Override
    public void onTimer(int timerid) {
        // timerid is not checked, so any timer firing on this service sends both queries, offline
        // first.
        queryOffline();
        queryOnline();
    }
    /**
     * Packs the local date as (year - 2000) * 10000 + month * 100 + day. The zero-based Calendar
     * month is raised by one so that sendQuery can split the value back with division.
     */
    private int getCurrentDay() {
        Calendar calendar = Calendar.getInstance(Locale.CHINA);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DATE);
        int ret = (year-2000)*10000+month*100+day;
        Log.d(TAG, "day:"+ret);
        return ret;
    }
    /**
     * Little-endian, with b1 as the lowest byte: 2C 01 00 00 gives 300. A top byte of 0x80 or more
     * yields a negative int.
     */
    public int byteToInt(byte b1, byte b2, byte b3, byte b4) {
        return (getUnsignedByte(b1)) | (getUnsignedByte(b2) << 8) | (getUnsignedByte(b3) << 16) | (getUnsignedByte(b4) << 24);
    }
    public int getUnsignedByte(byte data){
        //将data字节型数据转换为0~255 (0xFF) 即 0-255 位。
        return data&0xFF;
    }

    /**
     * Little-endian 16-bit value in the range 0..65535; for example, 0x59 then 0x01 gives 345.
     */
    public int byteToInt(byte b1, byte b2) {
        return (getUnsignedByte(b1)) | (getUnsignedByte(b2) << 8);
    }
    /**
     * Big-endian, the reverse byte order of byteToInt, so 300 gives 00 00 01 2C.
     */
    public byte[] intToByteArray(int int1) {
        byte[] byte1 = new byte[4];
        byte1[0] = (byte)((int1 >> 24) & 0xFF);
        byte1[1] = (byte)((int1 >> 16) & 0xFF);
        byte1[2] = (byte)((int1 >> 8) & 0xFF);
        byte1[3] = (byte)(int1 & 0xFF);
        return byte1;
    }
}
