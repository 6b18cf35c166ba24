/*
 * Keeps the stored sounds and pushes each unsynced one to the connected device through a
 * step-by-step packet exchange. It also serves a web page through JavaScript-callable methods for
 * recording, playing, progress and downloads. Stored records are loaded once a context is
 * attached. On connection, timer 1 scans them round-robin and starts one transfer at a time with
 * sendPcm; device packets in onPacket advance pcmState, and timer 2 acts as both watchdog and
 * chunk pump. The exit packet settles the record and posts a message that starts the next scan,
 * while downloaded engine sounds are posted back, written to a file and split into records that
 * join the same queue.
 */
package com.dalretro.dalrelia.sound;

import android.content.Context;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.dalretro.dalrelia.connector.LiteService;
import com.dalretro.dalrelia.connector.PacketReader;
import com.dalretro.database.dao.StatStorageDao;
import com.orhanobut.logger.Logger;

import io.github.lizhangqu.coreprogress.ProgressHelper;
import io.github.lizhangqu.coreprogress.ProgressListener;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * One shared instance from getInstance; all the state below belongs to that single object.
 */
public class SoundService extends LiteService {
    /**
     * Values of recordState, set by startRecord and by the recording messages handled in
     * onMessage; queryRecordState hands them to the page as they are.
     */
    public static final int RECORDSTATE_IDLE=0;
    public static final int RECORDSTATE_WAITSTART=1;
    public static final int RECORDSTATE_RECORDING=2;
    public static final int RECORDSTATE_OK=3;
    public static final int RECORDSTATE_ERR=4;

    /**
     * Message codes this service posts to itself through sendMessage and then handles in
     * onMessage.
     */
    public static final int CARMSG_STARTSYNC=200;
    public static final int CARMSG_ENGINESOUND=201;

    private static final String TAG = "SoundSync";
    private static SoundService instance = null;
    private Context context;
    private AudioRecordThread recordThread;
    /**
     * soundRecs and soundRecList hold the same records: the map answers lookups by id, and the
     * list gives the fixed order that checkSoundSync walks. Every add and remove below touches
     * both.
     */
    private HashMap<Integer, SoundRec> soundRecs = new HashMap<>();
    private List<SoundRec> soundRecList = new ArrayList<>();
    private boolean isSendingPcm = false;
    /**
     * Position in soundRecList where the next scan resumes, so that one record cannot starve the
     * ones after it.
     */
    private int soundRecCheckIdx=0;
    /**
     * Record whose data is being sent now; while it is non-null, checkSoundSync starts nothing
     * new.
     */
    private SoundRec thisSyncSoundRec=null;
    /**
     * Version of that record when its transfer began, compared again when the exit packet arrives.
     */
    private int thisSyncVersion=0;
    private int pcmDataSize=0;
    private byte[] pcmData=null;
    /**
     * Step of the current transfer, one of the REC_ values below; REC_IDLE means no transfer is
     * under way.
     */
    private int pcmState=REC_IDLE;
    /**
     * Bytes of pcmData already handed to sendBuffer.
     */
    private int pcmDataSendLen=0;
    private int recordState=RECORDSTATE_IDLE;
    private boolean isConnected = false;
    private EngineSound enginSound = new EngineSound();
    private String downloadName = null;
    /**
     * Pending engine-sound download, cancelled when a new one starts.
     */
    private Call handle = null;


    public static SoundService getInstance() {
        if (instance == null) {
            instance = new SoundService();
        }
        return instance;
    }

    /**
     * Must run before any sync: loadSound reads sound data through this context and fills both
     * record collections.
     */
    public void attachContext(Context context) {
        this.context = context;
        this.enginSound.setContext(context);
        loadSound();
    }

    public Context getContext() {
        return context;
    }

    @Override
    public void onConnectionConnected() {
        // Scans at once, then timer 1 repeats the scan with the 5000 setting until the disconnect
        // handler kills it.
        this.isConnected = true;
        checkSoundSync();
        startTimer(1,5000,true);
    }

    private SoundService() {
        // Registers the six device packet types that onPacket handles.
        registerPacketType(PacketReader.CARMSG_STARTERASE);
        registerPacketType(PacketReader.CARMSG_ERASEOK);
        registerPacketType(PacketReader.CARMSG_STARTREC);
        registerPacketType(PacketReader.CARMSG_GETEDDATA);
        registerPacketType(PacketReader.CARMSG_CFGREG);
        registerPacketType(PacketReader.CARMSG_EXITREC);
    }


    /**
     * Values of pcmState; the shown transitions go from IDLE to SENDHEADER, STARTERASE and
     * ERASEOK, then to STARTREC or WRITEREG as the device reports, and back to IDLE.
     */
    public static final int REC_IDLE = 0;
    public static final int REC_SENDHEADER = 1;
    public static final int REC_STARTERASE = 2;
    public static final int REC_ERASEOK = 3;
    public static final int REC_STARTREC = 4;
    public static final int REC_RECVDATA = 5;
    public static final int REC_WRITEREG = 6;
    public static final int REC_EXIT = 7;


    private void loadSound() {
        SoundRec soundList[] = StatStorageDao.getInstance().getAllSound();
        if(soundList!=null) {
            for(int i=0;i<soundList.length;i++) {
                SoundRec rec = soundList[i];
                // Only records that had data load it; a failed load drops the record back to
                // SOUNDREC_NONE before checkPendingSync runs on it.
                if(rec.state!=SoundRec.SOUNDREC_NONE) {
                    if(!rec.loadSoundData(context)) {
                        rec.state = SoundRec.SOUNDREC_NONE;
                        rec.checkPendingSync();
                    }
                }
                soundRecs.put(rec.id,rec);
                soundRecList.add(rec);
                // Engine-sound records that still need sending are handed to enginSound, which
                // getEngineSoundPercent reports on.
                if(rec.id>=EngineSound.ES_BEGIN_IDX&&rec.state!=SoundRec.SOUNDREC_SYNCED&&rec.state!=SoundRec.SOUNDREC_NONE) {
                    enginSound.addSoundRec(rec);
                }
            }
        }
    }
    private void checkSoundSync() {
        long time;
        if(thisSyncSoundRec!=null)
            return;
        time = System.currentTimeMillis();
        // Tries each record at most once per call, starting at soundRecCheckIdx and wrapping to 0.
        for(int i = 0; i< soundRecs.size(); i++) {
            if(soundRecCheckIdx>=soundRecs.size()) soundRecCheckIdx = 0;
            SoundRec rec = soundRecList.get(soundRecCheckIdx);
            // A record is eligible when it is unsent or was left mid-sync, and its last attempt
            // was more than 30000 ago by the clock; e.g. an attempt started at t becomes eligible
            // again only after t+30000. The index is not advanced, so the next scan looks at this
            // record first.
            if((rec.state==SoundRec.SOUNDREC_NOSYNC||rec.state==SoundRec.SOUNDREC_SYNCING)&&time-rec.lastSyncTime>30000) {
                thisSyncSoundRec = rec;
                rec.state = SoundRec.SOUNDREC_SYNCING;
                rec.lastSyncTime = time;
                thisSyncVersion = rec.version;
                // If sendPcm cannot lock or send, it arms timer 2, and the REC_IDLE branch of
                // onTimer retries with thisSyncSoundRec.
                sendPcm(rec.data,(byte)rec.id);
                return;
            }
            soundRecCheckIdx++;
        }

    }
    @Override
    public void onConnectionDisConnected() {
        // Stops both the scan and the watchdog, and cancelSendPcm returns the current record to
        // SOUNDREC_NOSYNC so a later scan can pick it again.
        this.isConnected = false;
        killTimer(1);
        killTimer(2);
        cancelSendPcm(true);
    }
    //1 record start
    //2 start erase
    //47 erase ok
    //29 pcm data
    //30 write reg
    //31 pcm exit
    @Override
    public void onPacket(int packetType,int start,int end,Object param) {
        switch(packetType) {
            // Unlike the erase packets, this one is not gated on pcmState; timer 2 is rearmed as
            // the watchdog for the next step.
            case PacketReader.CARMSG_STARTREC:
                Log.d(TAG,"==rec start");
                pcmState=REC_STARTREC;
                startTimer(2,8000,false);
                break;
            case PacketReader.CARMSG_STARTERASE:
                // Ignored unless the header was just sent; the erase step gets the longer 15000
                // watchdog.
                if(pcmState==REC_SENDHEADER) {
                    Log.d(TAG,"==start erase");
                    pcmState=REC_STARTERASE;
                    startTimer(2,15000,false);

                }
                break;
            case PacketReader.CARMSG_ERASEOK:
                if(pcmState==REC_STARTERASE) {
                    Log.d(TAG,"==erase ok");
                    pcmState=REC_ERASEOK;
                    // The first chunk of up to 256 bytes goes out as soon as erasing finishes.
                    sendPcmData();
                    startTimer(2,8000,false);
                }
                break;
            case PacketReader.CARMSG_GETEDDATA:
                Log.d(TAG,"==recv pcm data");
                break;
            case PacketReader.CARMSG_CFGREG:
                Log.d(TAG,"==write reg");
                // From here timer 2 repeats with the 40 setting, and each tick in REC_WRITEREG
                // sends the next chunk; sendPcmData kills the timer once every byte is out.
                pcmState=REC_WRITEREG;
                sendPcmData();
                startTimer(2,40,true);
                break;
            case PacketReader.CARMSG_EXITREC:
                // Settles the transfer: it counts as a success only when every byte of pcmData
                // went out, e.g. 1000 of 1000 after chunks of 256, 256, 256 and 232.
                if(pcmState!=REC_IDLE) {
                    isSendingPcm = false;
                    pcmState=REC_IDLE;
                    killTimer(2);
                    unlockConnection();
                    if(pcmDataSendLen==pcmData.length) {
                        Log.d(TAG,"");
                        // A changed version means the record was replaced during sending, so its
                        // state is left untouched.
                        if(thisSyncSoundRec!=null&&thisSyncVersion==thisSyncSoundRec.version) {
                            thisSyncSoundRec.state=SoundRec.SOUNDREC_SYNCED;
                            thisSyncSoundRec.checkPendingSync();
                            StatStorageDao.getInstance().saveOrUpdateSound(thisSyncSoundRec.id,thisSyncSoundRec.state,thisSyncSoundRec.version);
                            // Engine-sound records also report completion to enginSound.
                            if(thisSyncSoundRec.id>=EngineSound.ES_BEGIN_IDX) {
                                enginSound.setPcmFinished(thisSyncSoundRec.id);
                            }
                        }
                    } else {
                        if(thisSyncSoundRec!=null&&thisSyncVersion==thisSyncSoundRec.version) {
                            thisSyncSoundRec.state=SoundRec.SOUNDREC_NOSYNC;
                            thisSyncSoundRec.checkPendingSync();
                        }
                    }
                    thisSyncSoundRec = null;
                    Log.d(TAG,"==send pcm exit:"+pcmDataSendLen+" of "+pcmData.length);
                    // Posts a message rather than calling checkSoundSync directly; onMessage
                    // rescans only while connected.
                    sendMessage(CARMSG_STARTSYNC,0,0,null);
                }
                break;
            default:;
        }
    }
    @Override
    public void onMessage(int what,int args1,int args2,Object param) {
        switch(what) {
            // recording stopped
            case AudioRecordThread.CARMSG_RECORDSTATE:
                // An args1 of 1 means the recording ended well; any other value is treated as an
                // error.
                if(args1==1) {
                    recordState = RECORDSTATE_OK;
                } else {
                    recordState = RECORDSTATE_ERR;
                }
                break;
            // recording started
            case AudioRecordThread.CARMSG_RECORDSTART:
                recordState = RECORDSTATE_RECORDING;
                break;
            case CARMSG_STARTSYNC:
                if(isConnected)
                    checkSoundSync();
                break;
            // engine sound downloaded: stored here, on the thread of the timers that walk the sounds
            case CARMSG_ENGINESOUND:
                doWriteEngineSound2Car((byte[])param);
                break;

        }
    }
    @Override
    public void onTimer(int timerId) {
        switch(timerId) {
            case 1:
                checkSoundSync();
                break;
            case 2:
                // Timer 2 is the watchdog here: if it fires during any waiting step, the device
                // did not answer in time and the transfer is cancelled.
                switch(pcmState) {
                    // Reached after sendPcm failed to lock or send: retry the pending record, or
                    // stop the timer if there is none.
                    case REC_IDLE:
                        if(thisSyncSoundRec==null) {
                            killTimer(2);
                        } else  {
                            sendPcm(thisSyncSoundRec.data,(byte)thisSyncSoundRec.id);
                        }
                        break;
                    case REC_SENDHEADER:
                        Log.d(TAG,"pcm to 1");
                        cancelSendPcm(false);
                        break;
                    case REC_STARTERASE:
                        Log.d(TAG,"pcm to 2");
                        cancelSendPcm(false);
                        break;
                    case REC_ERASEOK:
                        Log.d(TAG,"pcm to 3");
                        cancelSendPcm(false);
                        break;
                    case REC_STARTREC:
                        Log.d(TAG,"pcm to 4");
                        cancelSendPcm(false);
                        break;
                    case REC_WRITEREG:
                        // In this step the timer is the chunk pump, not a timeout.
                        sendPcmData();
                        break;
                    default:;
                }
                break;
            default:;
        }
    }
    public boolean sendPcm(byte [] data,byte soundId) {
        // On failure, timer 2 is armed repeating with the 3000 setting so that onTimer retries;
        // pcmState stays at REC_IDLE.
        if(!lockConnection()) {
            startTimer(2,3000,true);
            return false;
        }
        this.pcmDataSize = data.length;
        // Count of full 256-byte packets; integer division drops a partial tail, e.g. 1000 bytes
        // gives 3, while sendPcmData sends the remaining 232 bytes as a fourth chunk.
        int packetNum = pcmDataSize/256;
        Log.d(TAG,"==send pcm packetCnt:"+packetNum+" soundIdx:"+soundId);
        // Header: the constants 0xAA and 4, the sound id, the four count bytes lowest first, and a
        // closing 0x55.
        byte [] buff = {(byte)0xAA,4,soundId,(byte)(packetNum&0xFF),(byte)((packetNum>>8)&0xFF),(byte)((packetNum>>16)&0xFF),(byte)((packetNum>>24)&0xFF),(byte)0x55};
        if(!sendBuffer(buff)) {
            unlockConnection();
            startTimer(2,3000,true);
            return false;
        }
        // Transfer state is set only after the header went out, so a failed send leaves nothing
        // half started.
        pcmData = data;
        isSendingPcm = true;
        pcmState = REC_SENDHEADER;
        pcmDataSendLen = 0;
        startTimer(2,8000,false);
        return true;
    }
    private boolean sendPcmData() {
        int sendLen;
        // All bytes are sent, so the pump stops and success is reported.
        if(pcmDataSendLen>=pcmDataSize) {
            killTimer(2);
            return true;
        }
        // The last chunk carries the remainder: with size 1000 and 768 sent, 768 >= 744 gives 232
        // bytes; with 512 sent, the chunk is 256.
        if(pcmDataSendLen>=pcmDataSize-256) {
            sendLen = pcmDataSize-pcmDataSendLen;
        } else {
            sendLen = 256;
        }
        Log.d(TAG,"==send pcm data:"+pcmDataSendLen);

        byte sendBuff [] = new byte[sendLen];
        System.arraycopy(pcmData,pcmDataSendLen,sendBuff,0,sendLen);
        // A failed write aborts the whole transfer and frees the connection.
        if(!sendBuffer(sendBuff)) {
            cancelSendPcm(false);
            return false;
        }
        pcmDataSendLen += sendLen;
        return true;

    }

    /**
     * Shared abort path for timeouts, send failures and disconnect. The record goes back to
     * SOUNDREC_NOSYNC and keeps its lastSyncTime, so checkSoundSync waits 30000 from the failed
     * attempt.
     */
    public void cancelSendPcm(boolean stopSyncTimer) {
        isSendingPcm = false;
        if(thisSyncSoundRec!=null) {
            thisSyncSoundRec.state=SoundRec.SOUNDREC_NOSYNC;
            thisSyncSoundRec.checkPendingSync();
        }
        thisSyncSoundRec = null;
        killTimer(2);
        if(stopSyncTimer)
            killTimer(1);

        pcmState = REC_IDLE;
        unlockConnection();
    }

    @JavascriptInterface
    public int getWriteRecPercent() {
        // 101 tells the page that no transfer is running; otherwise, e.g. 512 of 1000 bytes gives
        // 51.
        if(isSendingPcm == false) {
            return 101;
        }
        Log.e(TAG+"pcmDataSendLen",pcmDataSendLen+"");
        Log.e(TAG+"pcmDataSize",pcmDataSize+"");
        return (pcmDataSendLen*100)/pcmDataSize;
    }

    @JavascriptInterface
    public int getSoundSyncStat(int id) {
        SoundRec rec = soundRecs.get(id);
        // Returns 0 for an unknown id, 2 for the record being sent now, 1 for a record marked
        // syncing that waits for a retry, and otherwise its stored state.
        if(rec==null) return 0;

        if(rec!=thisSyncSoundRec) {
            if(rec.state==SoundRec.SOUNDREC_SYNCING)
                return 1;
            return rec.state;
        }
        return 2;
    }



    @JavascriptInterface
    public boolean tryPlaySound(int id) {
        if(!lockConnection())
            return false;
        if(isSendingPcm||isSendingPcm)
            return false;
        Log.d(TAG,"play sound:"+id);
        // Play command with the low byte of id in the fifth position; the other bytes are fixed.
        byte [] buff = {(byte)0xAA,16,16,3,(byte)(id&0xff),6,0,0,0,0x55};
        boolean ret = sendBuffer(buff);
        unlockConnection();
        return ret;
    }

    @JavascriptInterface
    public int startRecord(int option) {
        // Starts only when no recording is pending or running, returning 0 when started and 1 when
        // busy. Options 0 and 1 cap the size at 76800 or 102400; any other option sets no cap
        // here.
        if(recordState==RECORDSTATE_IDLE||recordState==RECORDSTATE_OK||recordState==RECORDSTATE_ERR) {
            recordThread = new AudioRecordThread();
            switch(option) {
                case 0: recordThread.setMaxSize(76800); break;
                case 1: recordThread.setMaxSize(102400); break;
                default:;
            }
            recordThread.start();
            recordState = RECORDSTATE_WAITSTART;
            return 0;
        }
        return 1;
    }

    public void startRecordWithSave(int option, String path,String fileName) {
        // Unlike startRecord, this neither checks nor updates recordState.
        recordThread = new AudioRecordThread();
        recordThread.setSaveFile(path,fileName);
        switch(option) {
            case 0: recordThread.setMaxSize(76800); break;
            case 1: recordThread.setMaxSize(102400); break;
            default:;
        }
        recordThread.start();
    }

    @JavascriptInterface
    public int queryRecordState() {
        return recordState;
    }
    @JavascriptInterface
    public void resetRecordState() {
        // Drops the finished recording, so getRecordTime returns 0 and writeRecord refuses until a
        // new recording starts.
        recordThread = null;
        recordState = RECORDSTATE_IDLE;
    }
    @JavascriptInterface
    public void stopRecord() {
        if(recordThread!=null) {
            recordThread.stopRecord();
        }
    }

    @JavascriptInterface
    public long getRecordTime() {
        return (recordThread==null)?0:recordThread.getRecordTime();
    }
    @JavascriptInterface
    public boolean writeRecord(int idx) {
        Log.d(TAG,"write pcm idx:"+idx);
        // Needs a recording; the record for idx is created on first use and added to both
        // collections.
        if(recordThread==null)
            return false;

        SoundRec rec = soundRecs.get(idx);
        if(rec==null) {
            rec = new SoundRec();
            rec.id = idx;
            soundRecList.add(rec);
            soundRecs.put(idx,rec);
        }
        rec.clearPending();
        rec.writeRecord(recordThread.getRecordBuffer());
        return true;
    }

    @JavascriptInterface
    public void downloadSound(final int idx,final String soundName, String url, final ProgressListener listener){
        // Creates the record on first use; the download and its progress reports are left to
        // SoundRec.startDownload.
        SoundRec rec = soundRecs.get(idx);
        if(rec==null) {
            rec = new SoundRec();
            rec.id = idx;
            soundRecList.add(rec);
            soundRecs.put(idx,rec);
        }
        rec.startDownload(soundName,url,listener);
    }

    @JavascriptInterface
    public void downloadEngineSound(String name, String url, final ProgressListener listener) {
        // Drops every engine-sound record before downloading; i-- keeps the loop from skipping the
        // element that slid into the removed slot. A transfer already under way is not stopped,
        // only forgotten.
        for(int i = 0;i<soundRecList.size();i++) {
            SoundRec rec = soundRecList.get(i);
            if(rec.id>=EngineSound.ES_BEGIN_IDX) {
                soundRecList.remove(i);
                soundRecs.remove(rec.id);
                i--;
                if(thisSyncSoundRec==rec)
                    thisSyncSoundRec=null;
            }
        }
        enginSound.clear();
        // Only the latest download may deliver its bytes.
        if (handle != null) {
            handle.cancel();
            handle = null;
        }
        downloadName = name;
        OkHttpClient okHttpClient = new OkHttpClient();
        Request.Builder builder = new Request.Builder();
        builder.url(url);
        builder.get();
        Call call = okHttpClient.newCall(builder.build());
        handle = call;
        // These callbacks run on the HTTP client's worker thread.
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("TAG", "=============onFailure===============");
                e.printStackTrace();
            }
            @Override
            public void onResponse(Call call, Response response)throws IOException {
                if (response!= null) {
                    // An error answer (404, 500...) is no engine sound.
                    if (!response.isSuccessful()) {
                        response.close();
                        return;
                    }

                    ResponseBody body = response.body();
                    // Wraps the body so that listener sees read progress while bytes() pulls the
                    // whole file into memory.
                    ResponseBody responseBody = ProgressHelper.withProgress(body, listener );
                    responseBody.source();
                    byte [] bytes = responseBody.bytes();
                    handle = null;
                    // Hands the bytes to onMessage instead of touching the record collections from
                    // this thread.
                    sendMessage(CARMSG_ENGINESOUND,0,0,bytes);
                }

            }
        });
    }
    private void doWriteEngineSound2Car(byte [] data) {
        // Input shorter than 1024 bytes is ignored.
        if(data==null||data.length<1024)
            return;
        RandomAccessFile fileWriter=null;
        try {
            File derectory = new File(context.getFilesDir(), "snd");
            if (!derectory.exists())
            {
                derectory.mkdirs();
            }
            File file = new File(context.getFilesDir(), "snd/enginesound.pcm");
            if(!file.exists()) {
                file.createNewFile();
            }
            // setLength(0) truncates the old file, so a shorter download leaves no old tail
            // behind.
            fileWriter = new RandomAccessFile(file, "rw");
            fileWriter.setLength(0);
            fileWriter.write(data);
        } catch(Exception e) {
            Logger.e(TAG,e);
            return;
        } finally {
            if(fileWriter!=null) {
                try {
                    fileWriter.close();
                } catch(Exception ef) {}
            }
        }


        // splitPcm2File works from that file; each piece becomes a new unsynced record, versioned
        // with the current time in seconds, saved, and left for the timer-1 scan to send.
        List<SoundRec> arraySoundRec = enginSound.splitPcm2File();
        if(arraySoundRec!=null) {
            int len = arraySoundRec.size();
            for(int i=0;i<len;i++) {
                SoundRec rec = arraySoundRec.get(i);
                rec.state = SoundRec.SOUNDREC_NOSYNC;
                rec.version=(int)(System.currentTimeMillis()/1000);
                soundRecList.add(rec);
                soundRecs.put(rec.id,rec);
                StatStorageDao.getInstance().saveOrUpdateSound(rec.id,rec.state,rec.version);
            }
        }

    }

    /**
     * Same as the byte-array form, but writes the last recording instead; engine records are
     * dropped even when there is no recording.
     */
    public void doWriteEngineSound2Car() {
        for(int i = 0;i<soundRecList.size();i++) {
            SoundRec rec = soundRecList.get(i);
            if(rec.id>=EngineSound.ES_BEGIN_IDX) {
                soundRecList.remove(i);
                soundRecs.remove(rec.id);
                i--;
                if(thisSyncSoundRec==rec)
                    thisSyncSoundRec=null;
            }
        }
        enginSound.clear();

        if(recordThread==null)
            return;

        RandomAccessFile fileWriter=null;
        try {

            File derectory = new File(context.getFilesDir(), "snd");
            if (!derectory.exists())
            {
                derectory.mkdirs();
            }

            File file = new File(context.getFilesDir(), "snd/enginesound.pcm");
            if(!file.exists()) {
                file.createNewFile();
            }
            fileWriter = new RandomAccessFile(file, "rw");
            fileWriter.setLength(0);
            fileWriter.write(recordThread.getRecordBuffer());
        } catch(Exception e) {
            Logger.e(TAG,e);
            return;
        } finally {
            if(fileWriter!=null) {
                try {
                    fileWriter.close();
                } catch(Exception ef) {}
            }
        }

        List<SoundRec> arraySoundRec = enginSound.splitPcm2File();
        if(arraySoundRec!=null) {
            int len = arraySoundRec.size();
            for(int i=0;i<len;i++) {
                SoundRec rec = arraySoundRec.get(i);
                rec.state = SoundRec.SOUNDREC_NOSYNC;
                rec.version=(int)(System.currentTimeMillis()/1000);
                soundRecList.add(rec);
                soundRecs.put(rec.id,rec);
                StatStorageDao.getInstance().saveOrUpdateSound(rec.id,rec.state,rec.version);
            }
        }
    }
    @JavascriptInterface
    public int getEngineSoundPercent() {
        // Progress of the engine-sound records, as computed by enginSound.
        return enginSound.getWritingPercents();
    }

}
