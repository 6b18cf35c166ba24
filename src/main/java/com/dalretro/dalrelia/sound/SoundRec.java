/*
 * Holds one sound slot, identified by id, with its bytes, version and sync state, stored as the
 * file sound_<id> in the app files directory. A sound can be loaded or saved locally, or replaced
 * by an HTTP download made with OkHttp. A finished download goes through writeRecord, which trims
 * and saves it, marks it unsynced, records it with StatStorageDao and asks SoundService to start
 * syncing. A download that finishes while state is SOUNDREC_SYNCING is held back and applied later
 * by checkPendingSync.
 */
package com.dalretro.dalrelia.sound;

import android.content.Context;
import android.util.Log;

import com.dalretro.database.dao.StatStorageDao;

import io.github.lizhangqu.coreprogress.ProgressHelper;
import io.github.lizhangqu.coreprogress.ProgressListener;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class SoundRec {

    public byte[] data;
	public int id;
	public int version;
    public static final int SOUNDREC_NONE = 0;
    public static final int SOUNDREC_NOSYNC = 1;
    public static final int SOUNDREC_SYNCING = 2;
    public static final int SOUNDREC_SYNCED = 3;
    public static final int SOUNDREC_ERR = 4;
    /**
     * writeRecord sets SOUNDREC_NOSYNC after a successful save; while the value is
     * SOUNDREC_SYNCING, finished downloads wait in pendingData.
     */
    public int state = SOUNDREC_NONE;
    public String name = null;
    public long lastSyncTime = 0;
    public int syncPercent;

	public boolean loadSoundData(Context context ){
		boolean rc = false;
		RandomAccessFile rfile=null;
		try {
			File file=new File(context.getFilesDir(), "sound_"+id);
			rfile = new RandomAccessFile(file, "r");
            // Accepts only a non-zero multiple of 256 bytes up to 800*256 = 204800; any exception,
            // such as a missing file, also returns false.
            if ( rfile.length()%256 != 0 ){
                return false;
            }
			if ( rfile.length() == 0 || rfile.length() > 800*256 ){
				return false;
			}
			data = new byte[(int)rfile.length()];
			int size = rfile.read(data);
			if (size != data.length)
				return false;
			rc = true;
		} catch (Exception e2) {
		} finally {
			if ( rfile!=null)
				try {rfile.close();rfile=null;}catch(Exception e){}
		}
		return rc;
	}

    public boolean saveSoundData( Context context ){
        RandomAccessFile rfile=null;
        boolean rc = false;
        try {
            File file=new File(context.getFilesDir(), "sound_" + id);
            rfile = new RandomAccessFile(file, "rw");
            // Truncating first means a shorter array leaves no old bytes at the end; any exception
            // returns false.
            rfile.setLength(0);
            rfile.write(data);
            rc = true;
        }catch (Exception e2){
        } finally {
            if ( rfile!=null)
                try {rfile.close();rfile=null;}catch(Exception e){}
        }
        return rc;
    }

    /**
     * handle is the call in flight, cleared once its body is read; a new download cancels the
     * previous one first.
     */
    private Call handle = null;
    private String downloadName = null;
    private boolean hasPendingSync = false;
    private byte[] pendingData = null;
    public void startDownload(String name, String url, ProgressListener listener) {
        if (handle != null) {
            handle.cancel();
            handle = null;
        }
        downloadName = name;

        OkHttpClient okHttpClient = new OkHttpClient();
        final Request.Builder builder = new Request.Builder();
        builder.url(url);
        builder.get();
        final Call call = okHttpClient.newCall(builder.build());
        handle = call;
        // Callbacks run on an OkHttp background thread; a network failure is only logged and
        // leaves data and state as they were.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("TAG", "=============onFailure===============");
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response != null) {
                    // An error answer (404, 500...) keeps the stored sound.
                    if (!response.isSuccessful()) {
                        response.close();
                        return;
                    }

                    ResponseBody body = response.body();
                    ResponseBody progressBody = ProgressHelper.withProgress(body, listener);
                    progressBody.source();
                    // The whole body is read into memory through the progress wrapper, which
                    // reports to listener as bytes arrive.
                    byte[] bytes = progressBody.bytes();
                    handle = null;

                    // 同步进行中时先缓存，待同步结束后再写入
                    if ( state == SOUNDREC_SYNCING ){
                        hasPendingSync = true;
                        pendingData = bytes;
                    }else {
                        writeRecord( bytes );
                    }
                }
            }
        });
    }

    public void writeRecord( byte[] bytes ){
        if ( bytes == null )
            return;
        // Anything beyond 300*256 = 76800 bytes is cut off; e.g. a 100000-byte download keeps its
        // first 76800 bytes.
        if ( bytes.length > 300*256 ){
            data = new byte[300*256];
            System.arraycopy( bytes, 0, data, 0, 300*256 );
        }else{
            data = bytes;
        }
        // Only a successful save changes state: the record becomes unsynced, version becomes the
        // current time in seconds, the change is stored, and SoundService is told to start
        // syncing.
        if ( saveSoundData( SoundService.getInstance().getContext() )) {
            state = SOUNDREC_NOSYNC;
            lastSyncTime = 0;
            version = (int)(System.currentTimeMillis()/1000);
            StatStorageDao.getInstance().saveOrUpdateSound( id, state, version);
            SoundService.getInstance().sendMessage( SoundService.CARMSG_STARTSYNC, 0, 0, null );
        }
    }

    public void checkPendingSync(){
        // hasPendingSync is not reset here, so later calls pass null, which writeRecord ignores,
        // until clearPending runs.
        if (hasPendingSync && state != SOUNDREC_SYNCING) {
            writeRecord( pendingData );
            pendingData = null;
        }
    }

    public void clearPending(){
        // Drops any held download so a later checkPendingSync writes nothing.
        hasPendingSync = false;
        pendingData = null;
    }
}
