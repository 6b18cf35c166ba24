/*
 * A VideoView whose playVideo sets the given URI as its source and starts playback in one call.
 */
package com.dalrelia.view;

import android.content.Context;
import android.net.Uri;
import android.widget.VideoView;

/**
 * The guide screen's video.
 */
public class CustomVideoView extends VideoView {
    public CustomVideoView(Context context) {
        super(context);
    }

    public void playVideo(Uri uri) {
        setVideoURI(uri);
        start();
    }
}
