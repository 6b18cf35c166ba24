/*
 * Routes car packets and connection changes to LiteService subclasses. dealPacket decodes the
 * numeric fields of some packet types and passes them to the sendMessage inherited from
 * EventLooper, using the packet type as the message code. onMessage hands codes below
 * PACKETMSG_CONNECTED to the single service registered for that type. The two codes at or above it
 * set the connection flag, clear any lock and notify every registered service in registration
 * order. lockConnection grants one service exclusive send rights while connected, and sendBuffer
 * forwards to BluetoothService only for that holder.
 */
package com.dalretro.dalrelia.connector;

import android.util.Log;

import com.dalretro.dalrelia.bluetooth.BluetoothService;
import com.dalretro.dalrelia.common.EventLooper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class PacketDispatcher extends EventLooper {
    
    /**
     * Connection codes start at 1000, above any packet type built from one unsigned byte (0 to
     * 255), so onMessage can tell them apart with a single comparison.
     */
    public static final int PACKETMSG_CONNECTED = 1000;
    public static final int PACKETMSG_DISCONNECT = PACKETMSG_CONNECTED + 1;

    private static final String TAG = "PacketDispatcher";
    private static PacketDispatcher instance = null;

    private boolean isConnected = false;
    private LiteService lockedService = null;
    /**
     * Each packet type maps to exactly one service, and a later registration replaces an earlier
     * one.
     */
    private HashMap<Integer, LiteService> typeMap = new HashMap<Integer, LiteService>();
    /**
     * The set rejects duplicate registrations, and the list keeps registration order for
     * notification.
     */
    private HashSet<LiteService> services = new HashSet<LiteService>();
    private List<LiteService> serviceList = new ArrayList<LiteService>();
    
    private PacketDispatcher() {
        isConnected = false;
    }
    
    public static PacketDispatcher getInstance() {
        if (instance == null) {
            instance = new PacketDispatcher();
        }
        return instance;
    }
    
    public void registerLiteService(LiteService service) {
        if (services.add(service)) {
            serviceList.add(service);
        }
    }
    
    public void registerPacketType(int packetType, LiteService service) {
        // A clash is only logged; the put below still replaces the previous owner.
        if (typeMap.get(packetType) != null) {
            Log.e(TAG, "bad packet type");
        }
        typeMap.put(packetType, service);
    }
    
    public boolean sendBuffer(LiteService service, byte[] buffer) {
        // With no lock held, lockedService is null, so any non-null caller is refused.
        if (service != lockedService) {
            return false;
        }
        return BluetoothService.getInstance().sendBuffer(buffer);
    }
    
    @Override
    public void onMessage(int msgType, int param0, int param1, Object obj) {
        LiteService service;
        if (msgType < PACKETMSG_CONNECTED) {
            // A packet whose type has no registered service is dropped without notice.
            service = typeMap.get(msgType);
            if (service != null) {
                service.onPacket(msgType, param0, param1, obj);
            }
        } else {
            switch (msgType) {
            case PACKETMSG_CONNECTED:
                isConnected = true;
                notifyServiceConnectionChange();
                break;
            case PACKETMSG_DISCONNECT:
                isConnected = false;
                notifyServiceConnectionChange();
                break;
            }
        }
    }
    
    private void notifyServiceConnectionChange() {
        int i;
        // Every connect or disconnect clears the lock, so a service must lock again after
        // reconnecting.
        if (lockedService != null) {
            lockedService = null;
        }
        int len = serviceList.size();
        LiteService service;
        for (i = 0; i < len; ++i) {
            service  = serviceList.get(i);
            if (isConnected) {
                service.onConnectionConnected();
            } else {
                service.onConnectionDisConnected();
            }
        }
    }
    
    /**
     * 锁定连接,这样就不会被其它的Service打扰.
     * 不过,Service有可能一直占用连接不放
     * @param service
     */
    public boolean lockConnection(LiteService service) {
        boolean bRet = false;
        // The lock is granted only while connected and unheld, so a second call from the current
        // holder also returns false.
        if (isConnected && lockedService == null) {
            lockedService = service;
            bRet = true;
        }
        return bRet;
    }
    
    public void unlockConnection(LiteService service) {
        // Only the holder can release the lock; calls from any other service have no effect.
        if (lockedService == service) {
            lockedService = null;
        }
    }
    
    @Override
    public void onTimer(int timerId) {
        
    }

    /**
     * With a buffer filled by readPacket, the payload starts at index 1. For dated types, indices
     * 1 to 3 hold the day bytes that the reader has already turned into reader.dayIdx, which is
     * passed as param1, so the values start at index 4.
     */
    public void dealPacket(int dataType, PacketReader reader, byte[] buffer) {
        int idata, idata2;
        switch (dataType) {
            case PacketReader.CARMSG_WORKTIME:
                // The value is a little-endian 16-bit number: bytes 0x2C and 0x01 give 44 + 1 *
                // 256 = 300.
                idata = PacketReader.getUnsignedByte(buffer[4]) + PacketReader.getUnsignedByte(buffer[5]) * 256;
                sendMessage(dataType, idata, reader.dayIdx, null);
                break;
            case PacketReader.CARMSG_MAXSPEED:
                idata = PacketReader.getUnsignedByte(buffer[4]);
                sendMessage(dataType, idata, reader.dayIdx, null);
                break;
            
            case PacketReader.CARMSG_POWERTIME:
                idata = PacketReader.getUnsignedByte(buffer[4]) + PacketReader.getUnsignedByte(buffer[5]) * 256;
                sendMessage(dataType, idata, reader.dayIdx, null);
                break;

            case PacketReader.CARMSG_RUNKM:
                // Two little-endian words are combined as the low word plus 1000 times the high
                // word: bytes F4 01 02 00 give 500 + 1000 * 2 = 2500.
                idata = PacketReader.getUnsignedByte(buffer[4]) + PacketReader.getUnsignedByte(buffer[5]) * 256;
                idata2 = PacketReader.getUnsignedByte(buffer[6]) + PacketReader.getUnsignedByte(buffer[7]) * 256;
                idata += (1000 * idata2);
                sendMessage(dataType, idata, reader.dayIdx, null);
                break;

            case PacketReader.CARMSG_AVGSPEED:
                idata = PacketReader.getUnsignedByte(buffer[4]);
                sendMessage(dataType, idata, reader.dayIdx, null);
                break;

            case PacketReader.CARMSG_POWER:
                // This type carries no day bytes, so its single value is the first payload byte,
                // and param1 is 0.
                sendMessage(dataType, PacketReader.getUnsignedByte(buffer[1]), 0, null);
                break;

            // These types carry the whole buffer as the message object, for the receiving service
            // to parse.
            case PacketReader.BLE_NAME:
                sendMessage(dataType, 0, 0, buffer);
                break;
            case PacketReader.GET_VOLUME:
                sendMessage(dataType, 0, 0, buffer);
                break;
            case PacketReader.CARMSG_SETTING:
                sendMessage(dataType, 0, 0, buffer);
                break;
            case PacketReader.SPEED_UP:
                sendMessage(dataType, 0, 0, buffer);
                break;
            case PacketReader.CLEAN_MAX_SPEED:
                sendMessage(dataType, 0, 0, buffer);
                break;
            case PacketReader.GAME_DATA:
                sendMessage(dataType, 0, 0, buffer);
                break;
            case PacketReader.GAME_OFFLINE:
                sendMessage(dataType, 0, 0, buffer);
                break;
            case PacketReader.GAME_ONLINE:
                sendMessage(dataType, 0, 0, buffer);
                break;
            case PacketReader.HEX_UPDATE:    // 车生产中（升级）数据
                sendMessage(dataType, 0, 0, buffer);
                break;
            default:
                // Types without a case here are still posted, with zero params and no buffer.
                sendMessage(dataType, 0, 0, null);
                break;
        }
    }
}
