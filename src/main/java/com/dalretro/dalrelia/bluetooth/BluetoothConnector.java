/*
 * Keeps one RFCOMM link to a Bluetooth device using two worker threads. A connect thread opens the
 * socket, retries failures and reads packets into the shared PacketDispatcher. A send thread
 * writes queued frames one at a time. The socket, streams, state and thread references are shared
 * fields, and state changes and teardown happen under one ReentrantLock. The dispatcher learns of
 * each connect and disconnect through PACKETMSG_CONNECTED and PACKETMSG_DISCONNECT. connect tears
 * down any earlier link before starting a new connect thread, and sendBuffer can queue only while
 * a send thread exists.
 */
package com.dalretro.dalrelia.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.dalretro.dalrelia.common.EventLooper;
import com.dalretro.dalrelia.connector.PacketDispatcher;
import com.dalretro.dalrelia.connector.PacketReader;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.ReentrantLock;

public class BluetoothConnector extends EventLooper {
    private static final String TAG = "BTCNT";
    public static final int IDLE = 0;
    public static final int CONNECTING = 1;
    public static final int CONNECTED = 2;
    public static final int RETRYING = 3;
    private BluetoothDevice device = null;
    private BluetoothSocket socket = null;
    private int state = IDLE;
    private BluetoothConnectThread connectThread = null;
    private BluetoothSendThread sendThread = null;
    private InputStream ins = null;
    private OutputStream ous = null;
    private boolean firmwareupdate = false;

    @Override
    public void onTimer(int timerid) {

    }
    /**
     * The standard Serial Port Profile UUID, which doConnect uses to open the RFCOMM socket.
     */
    private static final String BT_UUID = "00001101-0000-1000-8000-00805F9B34FB";
    private ReentrantLock lock = new ReentrantLock();
    public class BluetoothConnectThread extends Thread
    {
        /**
         * Counts failed connects over the thread's whole life and is never reset after a
         * successful connect, so five failures in total end the thread.
         */
        private int retryTimes = 0;
        private PacketReader reader = null;
        private boolean needExit = false;

        private boolean isFirstCnt = true;
        @Override
        public void run() {
            while(!isInterrupted() && !needExit && retryTimes < 5)
            {
                try
                {
                    // Every attempt except the first waits 3000 ms. An interrupted sleep clears
                    // the interrupt flag, so leaving the loop then depends on needExit, which
                    // disconnect sets before interrupting.
                    if(!isFirstCnt)
                        Thread.sleep(3000);
                }
                catch(Exception e){ continue; }

                if(!doConnect())
                {
                    // The first failure moves CONNECTING (or IDLE, after a dropped link) to
                    // RETRYING, and that same failure is counted.
                    isFirstCnt = false;
                    lock.lock();
                    if(state == CONNECTING || state == IDLE)
                    {
                        state = RETRYING;
                    }

                    if(state == RETRYING)
                    {
                        retryTimes++;
                    }
                    lock.unlock();
                }
                else
                {
                    // The send thread starts before PACKETMSG_CONNECTED is posted, so frames sent in
                    // response already find a sender.
                    startSendThread();
                    lock.lock();
                    if(state == CONNECTING || state == RETRYING || state == IDLE)
                    {
                        state = CONNECTED;
                    }
                    // The message is posted while the lock is held, so it cannot interleave with
                    // onExit's PACKETMSG_DISCONNECT, which is posted under the same lock.
                    PacketDispatcher.getInstance().sendMessage(PacketDispatcher.PACKETMSG_CONNECTED,0,0,null);
                    lock.unlock();
                    // Each connection gets a fresh reader bound to the new input stream.
                    reader = new PacketReader();
                    reader.setThread(this);
                    reader.setInputStream(ins);
                    byte[] buffer = new byte[4096];
                    while(!isInterrupted() && !needExit)
                    {
                        // A negative result ends this connection: onExit closes the streams and
                        // sets state to IDLE. The outer loop then pauses 3000 ms and tries again,
                        // so a dropped link is reconnected while retries remain.
                        int ret = reader.readPacket(buffer);
                        if(ret < 0)
                        {
                            Log.e(TAG,"read error");
                            onExit();
                            break;
                        }
                        // Any non-negative result is handed, together with the reader and buffer,
                        // to the dispatcher on this thread.
                        PacketDispatcher.getInstance().dealPacket(ret,reader,buffer);
                    }
                }
                isFirstCnt = false;
            }
            // Runs whenever the loop ends, including after a read error has already called onExit.
            onExit();
        }
        private void onExit()
        {
            // Each close is null-guarded, so a repeat call closes nothing but still resets state
            // to IDLE and posts PACKETMSG_DISCONNECT again.
            lock.lock();
            try{
                if(ins != null)
                {
                    ins.close();
                    ins = null;
                }
            }catch(Exception e){}

            try{
                if(socket != null)
                {
                    socket.close();
                    socket = null;
                }
            }catch(Exception e){}

            try{
                if(ous != null)
                {
                    ous.close();
                    ous = null;
                }
            }catch(Exception e){}

            try{
                // sendThread may be null here; the exception lands in the catch, and teardown goes
                // on to reset state.
                sendThread.stopMe();
            }catch(Exception e){}

            state = IDLE;
            PacketDispatcher.getInstance().sendMessage(PacketDispatcher.PACKETMSG_DISCONNECT,0,0,null);
            lock.unlock();
        }
        /**
         * Fills the shared socket, ins and ous fields. socket.connect() blocks until the link
         * opens or fails, and on failure the socket is closed so that the next attempt creates a
         * new one.
         */
        private boolean doConnect()
        {
            boolean result = false;
            try
            {
                socket = device.createRfcommSocketToServiceRecord(UUID.fromString(BT_UUID));
                socket.connect();
                ins = socket.getInputStream();
                ous = socket.getOutputStream();
                result = true;
            }
            catch(Exception e)
            {
                e.printStackTrace();
                try{ socket.close(); }catch(Exception e1){}
            }
            return result;
        }

        /**
         * Setting needExit before interrupt lets both loops stop even when a sleep consumes the
         * interrupt. reader.stopMe falls into the catch if no reader exists yet. Closing the
         * socket makes a blocked connect or read fail, so the thread reaches its exit checks.
         */
        public void disconnect()
        {
            needExit = true;
            interrupt();
            try
            {
                reader.stopMe();
            }catch(Exception e){}


            try
            {
                socket.close();
            }catch(Exception e){}
        }
    }


    public void setFirmwareupdate(boolean firmwareupdate) {
        this.firmwareupdate = firmwareupdate;
    }


    public class BluetoothSendThread extends Thread
    {
        private boolean needExit = false;
        private OutputStream outs = null;
        /**
         * Filled by callers of sendBuffer on any thread and drained only by run.
         */
        private ConcurrentLinkedQueue<MsgNode> msgQueue = new ConcurrentLinkedQueue<MsgNode>();

        public void setOutputer(OutputStream outs)
        {
            this.outs = outs;
        }

        /**
         * Sets needExit, interrupts the thread, and notifies under the monitor, so run leaves
         * wait() by either path.
         */
        public void stopMe()
        {
            needExit = true;
            interrupt();
            synchronized(this)
            {
                notify();
            }
        }

        /**
         * The node is queued before notify, so a waiting run loop either sees the node through
         * isEmpty or is woken after it is added.
         */
        public void sendBuffer(byte[] buffer)
        {
            MsgNode node = new MsgNode();
            node.buffer = buffer;
            msgQueue.add(node);
            synchronized(this)
            {
                notify();
            }
        }
        @Override
        public void run() {
            while(!isInterrupted() && !needExit)
            {
                try
                {
                    MsgNode node = msgQueue.poll();
                    if(node == null)
                    {
                        try
                        {
                            synchronized(this)
                            {
                                // Checking isEmpty again inside the monitor means a frame queued
                                // after poll is not missed. sendBuffer can notify only once this
                                // thread has released the monitor inside wait().
                                if(msgQueue.isEmpty())
                                    wait();
                            }
                        }
                        catch(Exception e){}
                        continue;
                    }
                    outs.write(node.buffer);
                    outs.flush();
                    // The 40 ms pause spaces successive frames on the link. A write error is
                    // printed, and the loop moves on to the next frame.
                    Thread.sleep(40);
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    public BluetoothConnector()
    {
    }

    /**
     * Called only after doConnect has succeeded, so ous is the new link's output stream. Any
     * previous send thread is only interrupted here.
     */
    private void startSendThread()
    {
        if(sendThread != null)
            sendThread.interrupt();
        sendThread = new BluetoothSendThread();
        sendThread.setOutputer(ous);
        sendThread.start();
    }
    /**
     * Tears down earlier threads first and waits for the old connect thread to end, so its exit
     * does not close the new link. state becomes CONNECTING only after the new thread has started.
     */
    public void connect(BluetoothDevice device)
    {
        BluetoothConnectThread oldThread = connectThread;
        disconnect();
        try{ if(oldThread != null) oldThread.join(); }catch(Exception e){}
        this.device = device;
        if(connectThread != null)
            connectThread.interrupt();
        connectThread = new BluetoothConnectThread();
        connectThread.start();
        lock.lock();
        state = CONNECTING;
        lock.unlock();
    }

    /**
     * Stops the send thread first, then signals the connect thread, and waits for neither.
     * Clearing both fields makes sendBuffer return false until a connect thread connects again.
     */
    public void disconnect()
    {
        lock.lock();
        if(sendThread != null)
        {
            sendThread.stopMe();
            sendThread = null;
        }

        if(connectThread != null)
        {
            connectThread.disconnect();
            connectThread = null;
        }

        lock.unlock();
    }

    /**
     * true means the frame was queued, not that it was written. The result is false when no send
     * thread exists, as before the first successful connect or after disconnect.
     */
    public boolean sendBuffer(byte[] buffer)
    {
        boolean ret = false;
        try
        {
            if(sendThread != null)
            {
                sendThread.sendBuffer(buffer);
                ret = true;
            }
        }catch(Exception e){}
        return ret;
    }

    /**
     * state is only ever assigned IDLE, CONNECTING, CONNECTED or RETRYING.
     */
    public int getState()
    {
        return state;
    }
}
