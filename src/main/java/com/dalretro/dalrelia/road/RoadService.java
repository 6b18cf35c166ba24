/*
 * Keeps drawn roads as raw byte files in the app's files directory, with a companion text file
 * holding an encoded picture of each, and indexes them through StatStorageDao records that carry a
 * display name, an id, the data file name and the image file name. A page script lists, renames,
 * deletes and reads back roads through the JavaScript-exposed methods, and saving or any change
 * raises a flag the page polls to know it should reload the list. Sending a road reads its file,
 * patches two header bytes and pushes the frame over the shared connection while holding its lock.
 * attachContext must run before any file-touching method, since each resolves paths from the
 * stored context.
 */
package com.dalretro.dalrelia.road;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.dalretro.dalrelia.connector.LiteService;
import com.dalretro.database.dao.StatStorageDao;
import com.dalretro.utils.ImageUtils;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Single shared instance; the context and the refresh flag live on it, so every caller sees the
 * same state.
 */
public class RoadService extends LiteService {
    private static final String TAG = "RoadService";
    private static RoadService instance = null;
    private Context context;
    private boolean needRefreshRoad = false;
    private RoadService(){
    }

    public void attachContext(Context context){
        this.context = context;
    }

    public static RoadService getInstance(){
        if(instance == null){
            instance = new RoadService();
        }
        return instance;
    }

    @Override
    public void onConnectionConnected() {
    }

    @Override
    public void onConnectionDisConnected() {

    }

    @Override
    public void onPacket(int pkttype, int arg1, int arg2, Object obj) {

    }

    /**
     * Read-and-clear: only the first poll after a change returns true, so the page reloads once
     * per batch of changes.
     */
    @JavascriptInterface
    public boolean getNeedRefreshRoad(){
        boolean ret = needRefreshRoad;
        needRefreshRoad = false;
        return ret;
    }

    /*
    [
    {
        "name":"roadName",
        "id":100
    },
    ]
     */
    @JavascriptInterface
    public String getDrawRoads(){
        // Any failure, including a null result from the DAO, falls through to return the empty
        // JSON array "[]".
        try {
            DrawRoadCfg[] cfgs = StatStorageDao.getInstance().getAllDrawRoad();
            List  roads = new ArrayList<Map<String,Object>>();

            for(int i=0;i<cfgs.length; ++i){
                DrawRoadCfg cfg = cfgs[i];
                Map<String,Object> roadMap = new HashMap<>();
                roadMap.put("name",cfg.name);
                roadMap.put("id",cfg.id);
                roads.add(roadMap);
            }
            Gson gson = new Gson();
            return gson.toJson(roads);
        }catch (Exception e){
            e.printStackTrace();
        }
        return "[]";
    }

    /**
     * The raw buffer goes to a file named from the current time in milliseconds, and the bitmap's
     * string form goes to a second file with "image" prefixed to that name. Returns true only when
     * both writes get through and the DAO accepts the record.
     */
    public boolean saveDrawRoad(String name, byte[] buffer,Bitmap bitmap) {
        Log.d(TAG, "saveDrawRoad: "+bitmap);
        String s = ImageUtils.bitmaptoString(bitmap);
        RandomAccessFile f = null;

        String fname = "dr_"+System.currentTimeMillis();
        // A missing or empty name is replaced by the current local date and time, so every saved
        // road has a visible label.
        if(name == null || name.length() == 0){
             Calendar calendar = Calendar.getInstance(Locale.CHINA);
            SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            name = sd.format(calendar.getTime());
        }

        try {
            File file = new File(context.getFilesDir(), fname);
            f = new RandomAccessFile(file,"rw");
            // Truncating first makes sure nothing from an earlier file of the same name remains
            // past the new data.
            f.setLength(0);
            f.write(buffer);
            f.close();
            f = null;


            saveImage(fname, s);
            DrawRoadCfg cfg = new DrawRoadCfg();
            cfg.fname = fname;
            cfg.name = name;
            cfg.image = "image"+fname;


            // If the DAO rejects the record, only the data file is removed; the image file written
            // just above stays on disk.
            if(!StatStorageDao.getInstance().addDrawRoad(cfg)){
                file.delete();
                return false;
            }
            needRefreshRoad = true;
            return true;
        }catch (Exception e){
            return false;
        }finally {
            try {
                if(f != null){
                    f.close();
                }
            }catch (Exception e){
            }

        }
    }

    private  void saveImage(String fname, String s) {
        Log.d(TAG, "saveImage: __" + s);
        File file = new File(context.getFilesDir(), "image" + fname);
        FileWriter f = null;
        try {
            f = new FileWriter(file);
            f.write(s);
            f.close();
            f = null;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public boolean updateRoadName(int id, String name){
           needRefreshRoad = true;
        return StatStorageDao.getInstance().updateDrawRoad(id, name);
    }

    /**
     * Returns false without touching the DAO when no record matches. File-delete errors are
     * swallowed, and the DAO delete still runs, so its result decides the return value.
     */
    @JavascriptInterface
    public boolean deleteRoad(int id){
        try {
            DrawRoadCfg cfg = StatStorageDao.getInstance().getDrawRoad(id);
            if(cfg == null){
                return false;
            }
            File file = new File(context.getFilesDir(),cfg.fname);
            file.delete();
            if(cfg.image!=null) {
                File file1 = new File(context.getFilesDir(), cfg.image);
                file1.delete();
            }
            needRefreshRoad =true;
        }catch (Exception e){
        }
        return StatStorageDao.getInstance().deleteDrawRoad(id);
    }

    /**
     * Needs a stored file of at least five bytes; a shorter one throws inside the try and the
     * method returns false.
     */
    @JavascriptInterface
    public boolean sendRoad(int id, int idx, int level) {
        RandomAccessFile reader = null;
        try {
            DrawRoadCfg cfg = StatStorageDao.getInstance().getDrawRoad(id);
            if(cfg == null){
                return false;
            }

            File file = new File(context.getFilesDir(),cfg.fname);
            reader = new RandomAccessFile(file,"r");
            byte[] directions = new byte[(int)reader.length()];
            reader.read(directions);
            reader.close();
            reader = null;

            directions[2] = (byte)idx;
            // Level maps linearly onto the byte: level 3 gives 3*5+25 = 40. Values beyond 255 wrap
            // on the cast to byte.
            directions[4] = (byte)(level*5+25);

            return sendDrawRoad(directions);
        }catch (Exception e){}
        finally {
            try{
                if(reader!=null){
                    reader.close();
                }
            }catch(Exception e){}

        }
        return false;
    }

    // Returns the stored directions after the 5-byte header as a JSON array
    @JavascriptInterface
    public String  getRoadDir(int id){
        RandomAccessFile reader = null;
         getimage(id);
        try {
            DrawRoadCfg cfg = StatStorageDao.getInstance().getDrawRoad(id);
            if(cfg == null){
                return "[]";
            }

            File file = new File(context.getFilesDir(),cfg.fname);
            reader = new RandomAccessFile(file,"r");
            byte[] directions = new byte[(int)reader.length()];
            reader.read(directions);
            reader.close();
            reader = null;


            StringBuilder sb = new StringBuilder();
            sb.append("[");
            // Bytes are printed signed, so a stored 0xFF appears as -1; a file of five bytes or
            // fewer yields "[]".
            for(int i=5;i<directions.length; ++i){
                if(i>5){
                    sb.append(",");
                }
                sb.append(directions[i]);
            }
            sb.append("]");
            return sb.toString();
        }catch (Exception e){}
        finally {
            try{
                if(reader!=null){
                    reader.close();
                }
            }catch(Exception e){}
        }
        return "[]";
    }
    /**
     * Returns the image text with every space character dropped, or "" when there is no record, no
     * image name, or the read fails.
     */
    public String getimage(int id){
        DrawRoadCfg cfg=StatStorageDao.getInstance().getDrawRoad(id);
        if(cfg == null || cfg.image == null){
            return "";
        }
        File file = new File(context.getFilesDir(), cfg.image);
        FileReader reader = null;
        try {
            reader = new FileReader(file);
           StringBuilder sb=new StringBuilder();
            while (true){
                int i = reader.read();
              if(i==-1)break;
              if(i==' '){
                  Log.d(TAG, "跳过空格");
                  continue;
              }
              sb.append((char) i);

            }
            return sb.toString();
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            try{
                if(reader!=null){
                    reader.close();
                }
            }catch(Exception e){}
        }
        return "";
    }

    /**
     * Returns false right away when the connection lock can't be taken; otherwise the lock is
     * released whether or not the send succeeds.
     */
    public boolean sendDrawRoad(byte[] buffer){
         if(!lockConnection()){
             return false;
         }
         boolean ret = false;
         if(sendBuffer(buffer)){
             ret = true;
         }

         unlockConnection();

         return ret;
    }


}
