/*
 * Plays one short bundled sound on demand. getInstance lazily creates a single PlaySound whose
 * SoundPool loads the mp3 asset once. play sounds it only while the playSound preference is true,
 * which is also the default.
 */
package com.dalretro.playsound;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.SoundPool;

import com.dalretro.MainApplication;
import com.dalretro.utils.PreferenceUtil;

import java.io.IOException;

public class PlaySound {
    private SoundPool pool;
    static PlaySound instance;
    private int sourceid=-1;
    public PlaySound(){
        pool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
        try {
            AssetFileDescriptor assetFileDescriptor = MainApplication.getInstance().getAssets().openFd("sound/8400.mp3");
            // SoundPool loads asynchronously, so a play before loading finishes may be silent. If
            // opening the asset throws, sourceid stays -1.
            sourceid =pool.load(assetFileDescriptor, 1);
        } catch (IOException e) {
        }
    }

    public static PlaySound getInstance(){
        if(PlaySound.instance == null){
            PlaySound.instance = new PlaySound();
        }
        return PlaySound.instance;
    }

    public void play(){
        boolean playSound = PreferenceUtil.getInstance().getBooleanShareData("playSound",true);
        // Plays at left and right volume 1 with priority 0, no loop and normal rate 1.
        if(playSound) pool.play(sourceid, 1, 1, 0, 0, 1);
    }
}
