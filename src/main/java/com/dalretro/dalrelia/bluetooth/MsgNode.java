package com.dalretro.dalrelia.bluetooth;

/**
 * One frame waiting in the send queue.
 */
public class MsgNode {
    public byte[] buffer;
}
