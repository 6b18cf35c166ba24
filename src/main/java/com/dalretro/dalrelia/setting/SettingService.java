/*
 * The two-state field records whether a settings push is still owed: a failed lock or send moves
 * it from idle to needing sync and starts repeating timer 7, whose ticks call flushSetting again
 * until one succeeds and resets it. The settings query uses repeating timer 8 the same way,
 * stopped once its send goes out. On connect the query is sent before the push; an answering
 * packet overwrites the stored config values.
 */
package com.dalretro.dalrelia.setting;

import android.util.Log;
import android.webkit.JavascriptInterface;

import com.dalretro.dalrelia.config.CarConfig;
import com.dalretro.dalrelia.connector.LiteService;
import com.dalretro.dalrelia.connector.PacketReader;

import java.util.Calendar;
import java.util.Locale;

/**
 * Singleton that pushes car settings as one frame and reads them back from packet type CARMSG_SETTING,
 * retrying through timers while the connection is busy or a send fails.
 */
public class SettingService extends LiteService {
    private static final String TAG = "CarSetting";
    private enum SettingState{
        STAT_IDLE,
        STAT_NEEDSYNC,
    }
    private static SettingService instance = null;
    private SettingState state = SettingState.STAT_IDLE;
    private SettingService(){
        registerPacketType(PacketReader.CARMSG_SETTING);
    }

    public static SettingService getInstance(){
        if(instance == null){
            instance =new SettingService();
        }
        return instance;
    }

    @Override
    public void onConnectionConnected() {
        getState();
        flushSetting();
    }

    @Override
    public void onConnectionDisConnected() {
        // State is not reset here; the flush run on the next connect sets it back to idle once a
        // send succeeds.
        killTimer(7);
        killTimer(8);
    }

    public boolean flushSetting(){
        boolean ret = false;
        if(!lockConnection()){
            // The timer starts only from idle, so repeated failures don't restart it while a sync
            // is already pending.
            if(this.state == SettingState.STAT_IDLE){
                startTimer(7,1900,true);
                state = SettingState.STAT_NEEDSYNC;
            }
            return ret;
        }


        byte fcolor = (byte)CarConfig.getInstance().getCfgInt("colorf",0);
        byte bcolor = (byte)CarConfig.getInstance().getCfgInt("colorb",0);
        byte sndpower = (byte)CarConfig.getInstance().getCfgInt("sndpower",0);
        byte sndhooter = (byte)CarConfig.getInstance().getCfgInt("sndhooter",0);

        byte level=(byte)CarConfig.getInstance().getCfgInt("level",4);
        Calendar calendar = Calendar.getInstance(Locale.CHINA);
        // Frame layout: start byte 0xAA, command 0x03, six date and time fields, colors, offset
        // sound values, level, end byte 0x55.
        byte[] buffer = new byte[14];
        buffer[0] = (byte)0xAA;
        buffer[1] = 0x03;//set cfg
        buffer[2] = (byte)(calendar.get(Calendar.YEAR)-2000);//year
        buffer[3] = (byte)(calendar.get(Calendar.MONTH)+1);//month
        buffer[4] = (byte)calendar.get(Calendar.DATE);//day
        buffer[5] = (byte)calendar.get(Calendar.HOUR_OF_DAY);//hour
        buffer[6] = (byte)calendar.get(Calendar.MINUTE);//minute
        buffer[7] = (byte)calendar.get(Calendar.SECOND);//seconds
        Log.d(TAG, "flush setting: "+buffer[2]+" "+buffer[3]+" "+buffer[4]+" "+buffer[5]+" "+buffer[6]+" "+buffer[7]);
        buffer[8] = fcolor;
        buffer[9] = bcolor;
        // Sound values are sent with fixed offsets that onPacket subtracts again: a stored
        // sndpower of 3 goes out as 5, a sndhooter of 1 as 11.
        buffer[10] = (byte)(sndpower+2);
        buffer[11] = (byte)(sndhooter+10);
        buffer[12]=level;
        buffer[13] = 0x55;

        if(sendBuffer(buffer)){
            ret = true;
            printBytes(TAG,buffer);
            state = SettingState.STAT_IDLE;
            killTimer(7);
        }else{
            if(this.state == SettingState.STAT_IDLE){
                startTimer(7,2130,true);
                state = SettingState.STAT_NEEDSYNC;
            }
        }

        unlockConnection();

        return ret;
    }

    @Override
    public void onTimer(int timer) {
        // Timer 8 retries the settings query; timer 7 ticks do nothing unless a sync is pending.
        if(timer == 8){
            getState();
        }else if(this.state == SettingState.STAT_NEEDSYNC){
            flushSetting();
        }
    }

    /**
     * The query is the three-byte frame 0xAA, 0x13, 0x55; either a busy lock or a failed send
     * keeps timer 8 retrying every 1900 ms.
     */
    public void getState(){
        if(!lockConnection()){
            startTimer(8,1900,true);
            return;
        }

        //query car settings
        byte[] buffer = new byte[]{(byte)0xAA,0x13,0x55};
        Log.d(TAG, "get setting: "+buffer[0]+" "+buffer[1]+" "+buffer[2]);
        if(sendBuffer(buffer)) {
            killTimer(8);
        }else{
            startTimer(8,1900,true);
        }


        unlockConnection();


    }

    @JavascriptInterface
    public void setSound(String soundk, int idx){
        CarConfig.getInstance().setCfgInt(soundk,idx);
        flushSetting();
    }

    /**
     * Unlike setColor, setSound ignores the push result; a failed push is still retried by timer
     * 7.
     */
    public int getSound(String soundk){
        return CarConfig.getInstance().getCfgInt(soundk,0);
    }

    public boolean setColor(String colork, int idx){
        CarConfig.getInstance().setCfgInt(colork, idx);
        return flushSetting();
    }

    public int getColor(String colork){
        return CarConfig.getInstance().getCfgInt(colork, 0);
    }

    /**
     * The default of 4 matches the one used when building the settings frame.
     */
    public int getLevel(){
        return CarConfig.getInstance().getCfgInt("level",4);
    }

    public void setLevel(int i){
        CarConfig.getInstance().setCfgInt("level",i);
        flushSetting();
    }

    @Override
    public void onPacket(int pkttype, int pktIdx, int pktLen, Object obj) {
        switch (pkttype){
            case PacketReader.CARMSG_SETTING:{
                      // Incoming fields sit one index earlier than in the sent frame: front color
                      // is read from index 7 here but written at index 8 there.
                      byte[] buffer = (byte[])obj;
                      CarConfig.getInstance().setCfgInt("colorf",buffer[7]);
                      CarConfig.getInstance().setCfgInt("colorb",buffer[8]);
                      CarConfig.getInstance().setCfgInt("sndpower",buffer[9]-2);
                      CarConfig.getInstance().setCfgInt("sndhooter",buffer[10]-10);
                      CarConfig.getInstance().setCfgInt("level",buffer[11]);
                CarConfig.getInstance().setCfgInt("version",byteToInt(buffer[12],buffer[13]));//版本
            }
        }
    }

    /**
     * Little-endian combine: b1 = 0x34 and b2 = 0x12 give 0x1234, which is 4660.
     */
    public int byteToInt(byte b1, byte b2){
        return getUnsignedByte(b1) | (getUnsignedByte(b2) << 8);
    }
    /**
     * Masking undoes sign extension, so byte -1 becomes 255.
     */
    public int getUnsignedByte(byte data){
        return data&0xFF;
    }
}
