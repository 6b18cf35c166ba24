/*
 * Creates the React view manager's image view inside the launched activity and checks four things.
 * Setting a uri shows the image, and deleteCache evicts it from Fresco's memory cache. A tap
 * reaches JavaScript as a topChange event. Circle rounding uses the warn colour and the head icon,
 * for both FrescoView classes. The bitmap is cached under a key built from a request with the same
 * uri and auto-rotate-at-render-time, which is the lookup that lets hasImage come out true.
 */
package com.dalretro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.common.references.CloseableReference;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.bitmaps.SimpleBitmapReleaser;
import com.facebook.imagepipeline.cache.DefaultCacheKeyFactory;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.core.ImagePipelineFactory;
import com.facebook.imagepipeline.image.CloseableStaticBitmap;
import com.facebook.imagepipeline.image.ImmutableQualityInfo;
import com.facebook.imagepipeline.common.RotationOptions;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Fresco's decoders need its native library (built for Android devices), so an image is put in
 * Fresco's memory cache as a finished load would leave it; the uri's file does not exist.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageViewTest {
    /**
     * Both FrescoView classes keep their drawee under R.id.my_image_view.
     */
    private static SimpleDraweeView drawee(View frescoView) {
        return frescoView.findViewById(R.id.my_image_view);
    }

    /**
     * The shadow reports which resource the shown drawable was created from, here head_icon2.
     */
    private static void assertRoundedAndShowsHeadIcon(View frescoView) {
        RoundingParams rounding = drawee(frescoView).getHierarchy().getRoundingParams();
        assertTrue(rounding.getRoundAsCircle());
        assertEquals(frescoView.getResources().getColor(R.color.colorWarn), rounding.getBorderColor());
        assertEquals(R.mipmap.head_icon2, shadowOf(drawee(frescoView).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void managerViewLoadsEvictsRoundsAndSendsTaps() {
        Activity activity = AppStart.launch().get();
        ReactContext rc = AppStart.reactContext();
        // The first view manager listed is cast to the one that makes
        // com.dalrelia.view.FrescoView, and the cast fails if it is any other.
        ViewManager manager = MainApplication.getInstance().getReactNativeHost().getReactInstanceManager()
                .getOrCreateViewManagers((ReactApplicationContext) rc).get(0);
        com.dalrelia.view.FrescoView view = (com.dalrelia.view.FrescoView)
                manager.createView(new ThemedReactContext((ReactApplicationContext) rc, activity));
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(view, 100, 100);
        // The window manager's word that the window is shown: drawees load only when visible.
        activity.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        // Runs the posted work, so the view is attached and counted as visible before the uri is
        // set.
        shadowOf(Looper.getMainLooper()).idle();

        Uri uri = Uri.fromFile(activity.getFileStreamPath("head.png"));
        // The cache key comes from a request with no caller context, and the bitmap is wrapped at
        // full quality with rotation 0.
        ImagePipelineFactory.getInstance().getBitmapMemoryCache().cache(
                DefaultCacheKeyFactory.getInstance().getBitmapCacheKey(ImageRequestBuilder.newBuilderWithSource(uri)
                        .setRotationOptions(RotationOptions.autoRotateAtRenderTime()).build(), null),
                CloseableReference.of(new CloseableStaticBitmap(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888),
                        SimpleBitmapReleaser.getInstance(), ImmutableQualityInfo.FULL_QUALITY, 0)));
        ImagePipeline pipeline = ImagePipelineFactory.getInstance().getImagePipeline();
        GenericDraweeHierarchy hierarchy = drawee(view).getHierarchy();
        WritableMap props = Arguments.createMap();
        props.putString("uri", uri.toString());
        props.putBoolean("deleteCache", false);
        // With deleteCache false, the cached bitmap stays in place and the view shows it.
        manager.updateProperty(view, "setUri", props);
        assertTrue(hierarchy.hasImage());
        assertTrue(pipeline.isInBitmapMemoryCache(uri));

        props.putBoolean("deleteCache", true);
        // With deleteCache true, the uri is evicted from the memory cache. With no file behind the
        // uri, the view ends with no image.
        manager.updateProperty(view, "setUri", props);
        assertFalse(pipeline.isInBitmapMemoryCache(uri));
        assertFalse(hierarchy.hasImage());

        view.performClick();
        // The tap is the first JS call recorded on this context. Its arguments are the target, the
        // event name and the event map.
        ReactContext.JSCall tap = rc.getJSCalls().get(0);
        assertEquals("receiveEvent", tap.method);
        assertEquals("topChange", tap.args[1]);
        assertEquals("onClick", ((WritableMap) tap.args[2]).getString("type"));

        // The prop goes through the manager as JavaScript would set it, and setImage then applies
        // it.
        manager.updateProperty(view, "roundAsCircle", true);
        view.setImage();
        assertRoundedAndShowsHeadIcon(view);
        // The second FrescoView class is built directly, without the manager, and must act the
        // same.
        com.dalretro.view.FrescoView other = new com.dalretro.view.FrescoView(activity);
        other.setRoundAsCircle(true);
        other.setImage();
        assertRoundedAndShowsHeadIcon(other);
        // Turning rounding off takes effect at once, without another setImage.
        other.setRoundAsCircle(false);
        assertFalse(drawee(other).getHierarchy().getRoundingParams().getRoundAsCircle());
    }
}
