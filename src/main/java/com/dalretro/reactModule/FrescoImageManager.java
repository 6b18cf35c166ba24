/*
 * React Native view manager exposed as "MFresco" that creates FrescoView instances and maps two
 * props onto them. roundAsCircle is handed straight to the view. setUri parses the uri and, when
 * deleteCache is true, evicts that uri from Fresco's image pipeline caches so the image is fetched
 * again. It then installs a click listener and loads the image. Clicks reach JavaScript as a
 * topChange event with type "onClick" and an empty params map.
 */
package com.dalretro.reactModule;

import android.net.Uri;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;

import com.dalrelia.view.FrescoView;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.uimanager.events.RCTEventEmitter;

public class FrescoImageManager extends SimpleViewManager<FrescoView> {
    private final Object mCallerContext = null;
    public static final String REACT_CLASS = "MFresco";
    private ThemedReactContext mReactContext;
    Uri muri;

    private static final String TAG = "FrescoImageManager";

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    public Object getCallerContext() {
        return mCallerContext;
    }

    @Override
    protected FrescoView createViewInstance(ThemedReactContext reactContext) {
        // Only the context of the most recently created view is kept, and sendEvent uses it for
        // every view this manager handles.
        mReactContext = reactContext;
        return new FrescoView(reactContext);
    }

    @ReactProp(name = "roundAsCircle")
    public void setRoundAsCircle(FrescoView draweeView, Boolean property){
        Log.d(TAG, "setImageURI: " +property);
        draweeView.setRoundAsCircle(property);
    }

    @ReactProp(name = "setUri")
    public void setImageURI(FrescoView draweeView, ReadableMap property){
        Log.d(TAG, "setImageURI: " +property);
        muri = Uri.parse(property.getString("uri"));

        // Eviction runs before setImageURI, so the following load cannot be served from the memory
        // or disk cache.
        if(property.getBoolean("deleteCache")){
            ImagePipeline imagePipeline = Fresco.getImagePipeline();
            if(muri !=null){
                imagePipeline.evictFromCache(muri);
            }
        }

        // setOnClickListener replaces the previous listener on each uri change, so one click still
        // sends exactly one event.
        draweeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendEvent(v, "onClick", Arguments.createMap());

            }
        });
        draweeView.setImageURI(muri);//使用Fresco加载图片
    }


    private void sendEvent(View view, String eventName,@Nullable WritableMap params){
        WritableMap event = Arguments.createMap();
        event.putMap("params", params);//携带到js端的参数
        event.putString("type", eventName);//告知JS端事件的类型

        // The target is chosen by the view's React tag from getId(). JS handlers read type to tell
        // event kinds apart, since every event here uses the same topChange name.
        mReactContext.getJSModule(RCTEventEmitter.class).receiveEvent(view.getId(),
                "topChange",//与JS端约定好、事件的名字,这里对应着 onChange
                event);//将事件分发到js端
    }
}
