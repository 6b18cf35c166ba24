/*
 * Records microphone audio on its own thread as 44100 Hz stereo 16-bit PCM into an in-memory
 * buffer, and can convert the captured bytes to 8000 Hz unsigned 8-bit samples that end with a
 * marker byte. Callers set the size with setMaxSize, and optionally a target file with
 * setSaveFile, before start(), because run() calls init(), which sizes buffer from maxSize. run()
 * reads until buffer is full or a read yields nothing. When saving was requested it writes the
 * converted data to the file. It reports through SoundService: CARMSG_RECORDSTART once capture
 * begins, then CARMSG_RECORDSTATE with 1 for success or 0 for failure. stopRecord stops the
 * recorder from another thread.
 */
package com.dalretro.dalrelia.sound;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder.AudioSource;
import android.util.Log;

import com.orhanobut.logger.Logger;

import java.io.File;
import java.io.RandomAccessFile;

public class AudioRecordThread extends Thread {

    private static String TAG = "CarRecord";
	/**
	 * Message codes sent to SoundService; CARMSG_RECORDSTATE carries 1 in its first argument on
	 * success and 0 on failure, while CARMSG_RECORDSTART carries only zeros.
	 */
	public static final int CARMSG_RECORDSTATE = 100;
	public static final int CARMSG_RECORDSTART = 101;

    private AudioRecord audioRecord = null;
    public byte buffer[];
    /**
     * Count of bytes stored in buffer so far; nothing in this class resets it, so getRecordBuffer
     * can still use it after run() has ended.
     */
    public int readedBytes = 0;
    /**
     * Wall-clock milliseconds taken when capture starts and when run() ends; zero means not yet
     * set, which getRecordTime relies on.
     */
    private long startJiffies = 0;
    private long endJiffies = 0;
    private int sampleRate = 44100;
    /**
     * Capture limit in bytes, set by setMaxSize; it stays 0 if that is never called, and then
     * run() reads nothing.
     */
    private int maxSize;
    private boolean isSave = false;
    private String mpath="";
    private String mfileName="";
    /**
     * Computed once at construction for stereo 16-bit 44100 Hz; init uses it as the AudioRecord
     * buffer size and setMaxSize rounds down to a multiple of it.
     */
    private int minBufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_STEREO,AudioFormat.ENCODING_PCM_16BIT);

    /**
     * Only marks the next run() to write its converted output to mpath/mfileName, so it must be
     * called before start().
     */
    public void setSaveFile(String path,String filename){
        isSave = true;
        mpath = path;
        mfileName = filename;
    }

    /**
     * 设置录音最大长度
     * @param ms  转换为8000采样率后的样点数
     */
    public void setMaxSize(int ms){
        // Bytes are 4 per stereo 16-bit frame times ms scaled from 8000 to 44100 Hz; the long cast
        // keeps 4*ms*44100 from overflowing int when ms is above 12173. Example: ms 8000 gives
        // 176400 bytes.
        maxSize = (int)(4 * (long)ms * sampleRate / 8000);
        // Rounding down means any value smaller than minBufferSize becomes 0.
        maxSize = maxSize/minBufferSize*minBufferSize;      //向下取整
    }

	/**
	 * Stops the recorder without releasing it and swallows any exception; once run() has finished,
	 * audioRecord is null and this does nothing.
	 */
	public void stopRecord() {
		try{
            if (audioRecord!=null)
                audioRecord.stop();
        }catch(Exception e){}
    }

    @Override
    public void run() {
        Log.d(TAG, "start record");
        // On init failure only the failure state is sent, never CARMSG_RECORDSTART.
        if (!init()) {
            notifyRecordState(false);
            Log.e(TAG, "init err");
        }
        else{
            if ( isSave ){
                RandomAccessFile rfile=null;
                try {
                    // Timing starts just before capture begins, so getRecordTime measures from
                    // here.
                    startJiffies = System.currentTimeMillis();
                    audioRecord.startRecording();
                    SoundService.getInstance().sendMessage(CARMSG_RECORDSTART,0,0,null);
                    int fds = 0;
                    int readByte=0;

                    File path = new File(mpath);
                    if (!path.exists()) {
                        path.mkdirs();
                    }
                    // An existing file is deleted and recreated so no earlier content survives.
                    File file=new File(mpath, mfileName);
                    if (!file.exists()) {
                        file.createNewFile();
                    } else {
                        file.delete();
                        file.createNewFile();
                    }
                    rfile=new RandomAccessFile(file, "rw");
                    rfile.setLength(0);
                    while ( true) {
                        fds = maxSize - readedBytes;
                        if (fds<=0)
                            break;
                        // Reads at the current fill offset and asks only for the space left, so
                        // buffer cannot overrun; the loop ends when buffer is full or a read
                        // returns zero or a negative error code.
                        readByte = audioRecord.read(buffer, readedBytes, fds);
                        if (readByte > 0)
                            readedBytes += readByte;
                        Log.d(TAG, "readbyte:" + readByte+" readedBytes:"+readedBytes);
                        if ( readByte <= 0 || readedBytes>=maxSize ){
                            break;
                        }
                    }
                    // Output is written in one piece after capture; if nothing was read,
                    // getRecordBuffer returns null, the write throws, and the catch reports
                    // failure.
                    byte[] tmpbuf = getRecordBuffer();
                    rfile.write(tmpbuf);
                    notifyRecordState(true);
                }
                catch (Exception e) {
                    Log.e(TAG, e.toString());
                    e.printStackTrace();
                    notifyRecordState(false);
                }
                finally {
                    Log.d(TAG, "end record");
                    endJiffies = System.currentTimeMillis();
                    try {
                        // The recorder is released on every path and nulled, which also turns
                        // later stopRecord calls into no-ops.
                        audioRecord.release();
                        audioRecord = null;
                    }
                    catch (Exception e) {
                    }

                    try{
                        if (rfile!=null) {
                            rfile.close();
                            rfile = null;
                        }
                    }
                    catch (Exception e) {}
                }

            }
            else {
                // Same capture loop without a file: the raw PCM stays in buffer for the caller to
                // take through buffer, readedBytes or getRecordBuffer.
                try {
                    startJiffies = System.currentTimeMillis();
                    audioRecord.startRecording();
                    SoundService.getInstance().sendMessage(CARMSG_RECORDSTART,0,0,null);
                    int fds = 0;
                    int readByte = 0;
                    while (true) {
                        fds = maxSize - readedBytes;
                        if (fds <= 0)
                            break;
                        readByte = audioRecord.read(buffer, readedBytes, fds);
                        if (readByte > 0)
                            readedBytes += readByte;
                        Log.d(TAG, "readbyte:" + readByte + " readedBytes:" + readedBytes);
                        if (readByte <= 0 || readedBytes >= maxSize) {
                            break;
                        }
                    }
                    notifyRecordState(true);

                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                    e.printStackTrace();
                    notifyRecordState(false);
                } finally {
                    Log.d(TAG, "end record");
                    endJiffies = System.currentTimeMillis();
                    try {
                        audioRecord.release();
                        audioRecord = null;
                    } catch (Exception e) {
                    }
                }
            }
        }
    }
 
   
    /**
     * Returns false only when construction throws; buffer gets maxSize bytes, so setMaxSize must
     * come first.
     */
    public boolean init() {
        boolean rc = false;
        try {
            Log.d(TAG, "minBufferSize: " + minBufferSize+"  maxSize:"+maxSize);
            audioRecord = new AudioRecord(
                    AudioSource.MIC, 
                    sampleRate, 
                    AudioFormat.CHANNEL_IN_STEREO, 
                    AudioFormat.ENCODING_PCM_16BIT, 
                    minBufferSize);
            audioRecord.setPositionNotificationPeriod(minBufferSize);
            buffer = new byte[maxSize];
            rc = true;
        }
        catch (Exception e) {
            Log.e(TAG, e.toString());
            audioRecord = null;
        }
        return rc;
    }
 
 
    public void notifyRecordState(boolean ok) {
        SoundService.getInstance().sendMessage(CARMSG_RECORDSTATE, ok ? 1 : 0, 0, null);
    }

    /**
     * Elapsed milliseconds: 0 before capture starts, the live elapsed time while recording, and
     * the fixed total once run() has ended.
     */
    public long getRecordTime() {
        if (startJiffies != 0) {
            if (endJiffies != 0) {
                return endJiffies-startJiffies;
            } 
            else {
                return System.currentTimeMillis()-startJiffies;
            }
        }
        return 0;
    }

    /**
     * 转换成8000采样率的8位无符号PCM数据，最后一个字节为结束标记
     */
    public byte[] getRecordBuffer(){
        byte[] buffer8k;
        // With no data, or too little for one 256-sample block (under 5645 bytes read), the
        // result is null, not an empty array.
        if (readedBytes==0){
            return null;
        }else{
            // Output sample count is bytes/4 frames scaled by 8000/44100, floored to a multiple of
            // 256. Example: 176400 bytes give 8000, stored as 7936.
            long sz = ((long)readedBytes)*8000/sampleRate/4;
            sz = sz/256*256;
            if (sz==0)
                return null;
            Log.d(TAG,"size:"+sz);
            buffer8k = new byte[(int)sz];
            int pos = 0;
            // Integer arithmetic gives 176400/8000 = 22 before the float conversion, so each
            // output sample advances 22 input bytes.
            float step = 4*sampleRate/8000;
            int i=0;
            for (float m=0;i<sz;m+=step, i++){
                m = Math.round(m);
                int d = getShort(buffer, (int)m);
                // Adding 0x8000 turns the signed sample into 0..65535, and its high byte is the
                // unsigned 8-bit sample; e.g. 0 maps to 0x80, which as a signed byte is -128 and
                // is bumped to -127 because -128 is reserved.
                pos = d+0x8000;
                buffer8k[i] = (byte)((pos>>8)&0xFF);
                if (buffer8k[i]==-128)
                    buffer8k[i]=-127;
            }
            // The last sample is overwritten with the end marker, so -128 appears exactly once, at
            // the end.
            buffer8k[(int)sz-1]=-128;
        }
        return buffer8k;
    }
    /**
     * Reads a little-endian signed 16-bit value with b[index] as the low byte and b[index+1] as
     * the high byte; e.g. 0x34, 0x12 gives 0x1234. index+1 must lie inside b.
     */
    public static short getShort(byte[] b,  int index) {              
        return (short) (((b[index+1] << 8) | b[index+0] & 0xff));              
    } 

    /**
     * 将数据写入 mpath/mfileName 文件
     */
    private void saveFile( byte[] b ){
        RandomAccessFile rafile = null;
        try {
            File file = new File(mpath);
            if (!file.exists()) {
                file.mkdirs();
            }
            file = new File(mpath, mfileName);
            if (!file.exists()) {
                file.createNewFile();
            }
            rafile = new RandomAccessFile(file,"rw");
            rafile.setLength(0);
            rafile.write(b);
        }catch (Exception e){
            Logger.e( TAG,e );
        }finally {
            try{
                if ( rafile != null){
                    rafile.close();
                    rafile = null;
                }
            }catch (Exception ee){}
        }

    }
}
