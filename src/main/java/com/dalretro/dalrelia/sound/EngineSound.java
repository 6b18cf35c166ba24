/*
 * Splits snd/enginesound.pcm from the app files directory into at most 100 blocks of 1024 bytes,
 * saving each as a SoundRec with ids 16 to 115. recMaps holds every block not yet reported done
 * through setPcmFinished, so getWritingPercents reads progress from its size. A new split is
 * refused while any block remains. setContext must be called before splitPcm2File.
 */
package com.dalretro.dalrelia.sound;

import android.content.Context;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EngineSound {

    public static final int ES_BEGIN_IDX = 16;
    private HashMap<Integer, SoundRec> recMaps = new HashMap<Integer, SoundRec>();
    private Context context;

    public void addSoundRec( SoundRec rec ){
        recMaps.put( rec.id, rec );
    }

    public void setContext( Context context ){
        this.context = context;
    }

    public void setPcmFinished( int id ){
        recMaps.remove( id );
    }

    public int getWritingPercents(){
        // Assumes at most 100 pending entries: 100 pending gives 0, none pending gives 100.
        return 100 - recMaps.size();
    }

    public void clear(){
        recMaps.clear();
    }

    public List<SoundRec> splitPcm2File(){
        // A split still in progress blocks a new one until clear() drops it.
        if ( recMaps.size() != 0 ){
            return null;
        }
        byte[] prbuf = null;
        List<SoundRec> recList = new ArrayList<>();
        RandomAccessFile rfile=null;
        try {
            int i;
            File file=new File(context.getFilesDir(), "snd/enginesound.pcm");
            rfile = new RandomAccessFile(file, "r");
            // Only full 1024-byte reads become blocks; a shorter trailing piece is dropped, and a
            // short first block makes the whole call return null.
            for ( i = ES_BEGIN_IDX; i < (ES_BEGIN_IDX + 100); i ++)
            {
                byte[] buffer = new byte[1024];
                if ( rfile.read( buffer ) == 1024 ) {
                    for( int j=0; j<1024; j++ ){
                        // -128 becomes -127 so no block holds the value that
                        // AudioRecordThread.getRecordBuffer reserves as its end marker.
                        if ( buffer[j] == -128 ){
                            buffer[j] = -127;
                        }
                    }
                    SoundRec rec = new SoundRec();
                    rec.id = i;
                    rec.data = buffer;
                    rec.saveSoundData( context );
                    recList.add( rec );
                    recMaps.put( i, rec );
                    prbuf = buffer;
                }else{
                    if ( i == ES_BEGIN_IDX ){
                        return null;
                    }
                    break;
                }
            }
            // 文件不足时用最后一块数据补齐
            for ( ; i < (ES_BEGIN_IDX + 100); i ++) {
                SoundRec rec = new SoundRec();
                rec.id = i;
                rec.data = prbuf;
                rec.saveSoundData( context );
                recList.add( rec );
                recMaps.put( i, rec );
            }

        }catch (Exception e){
            // Entries already put into recMaps stay there, so later calls return null until
            // clear() or setPcmFinished empties it.
            return null;

        }finally {
            if ( rfile != null ){
                try {
                    rfile.close();
                }catch (Exception e){}
            }
        }
        return recList;
    }
}
