/*
 * Wraps a Fresco SimpleDraweeView in a LinearLayout. Both constructors inflate item_fresco_view
 * into this layout and keep the drawee found by id. The setters forward a URI, the head_icon2
 * mipmap or rounding settings to it.
 */
package com.dalretro.view;

import android.content.Context;
import android.graphics.Canvas;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.dalretro.R;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;

/**
 * 自定义fresco控件，处理一些公共逻辑
 */

public class FrescoView extends LinearLayout {
    private SimpleDraweeView mDraweeView; //fresco view
    public FrescoView(Context context) {
        // Chains to the two-argument constructor, so code-built and XML-inflated views share
        // initView.
        this(context,null);
    }

    public FrescoView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }
    private void initView(){
        View.inflate(getContext(), R.layout.item_fresco_view, this);
        // The inflate must come first, because my_image_view exists only once item_fresco_view has
        // been added to this layout.
        mDraweeView=(SimpleDraweeView) findViewById(R.id.my_image_view);
    }

    /**
     * 有其它加载图片需求，继续添加方法即可
     * @param uri
     */
    public void setImageURI(Uri uri){
        mDraweeView.setImageURI(uri);
    }
    /**
     * Replaces the hierarchy's rounding with a 1-pixel colorWarn border, cropped to a circle when
     * status is true; each call builds new params.
     */
    public void setRoundAsCircle(Boolean status){
        // The 5-pixel corner radius shapes the image only when circle rounding ends up off.
        RoundingParams roundingParams= RoundingParams.fromCornersRadius(5);
        roundingParams.setBorder(getResources().getColor(R.color.colorWarn),1);
        // Boolean.TRUE.equals treats a null status as false instead of throwing while unboxing.
        roundingParams.setRoundAsCircle(Boolean.TRUE.equals(status));
        mDraweeView.getHierarchy().setRoundingParams(roundingParams);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }
    public void setImage(){

        // Replaces whatever image the drawee shows with the bundled head_icon2 mipmap.
        mDraweeView.setImageResource(R.mipmap.head_icon2);
    }
}
