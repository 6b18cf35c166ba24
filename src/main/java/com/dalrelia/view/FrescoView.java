/*
 * Wraps a Fresco SimpleDraweeView in a LinearLayout. Both constructors inflate item_fresco_view
 * into this layout and keep the drawee found by id. The public setters then forward a URI, a fixed
 * mipmap image or rounding settings to that drawee.
 */
package com.dalrelia.view;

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

public class FrescoView extends LinearLayout {
    private SimpleDraweeView mDraweeView;
    public FrescoView(Context context) {
        // Chains to the two-argument constructor, so instances built in code and from XML share
        // one init path.
        this(context,null);
    }

    public FrescoView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }
    private void initView(){
        View.inflate(getContext(), R.layout.item_fresco_view, this);
        // Must run before any setter, since each setter dereferences this field without a null
        // check.
        mDraweeView=(SimpleDraweeView) findViewById(R.id.my_image_view);
    }
    public void setImageURI(Uri uri){
        mDraweeView.setImageURI(uri);
    }
    public void setRoundAsCircle(Boolean status){
        // Each call builds fresh params: 5-pixel corner radius, a 1-pixel colorWarn border and
        // circle rounding. They then replace whatever rounding the hierarchy had.
        RoundingParams roundingParams=RoundingParams.fromCornersRadius(5);
        roundingParams.setBorder( getResources().getColor(R.color.colorWarn),1);
        roundingParams.setRoundAsCircle(true);
        mDraweeView.getHierarchy().setRoundingParams(roundingParams);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }
    public void setImage(){

        mDraweeView.setImageResource(R.mipmap.head_icon2);
    }
}
