/*
 * Plays a bundled guide video. Each time the view is created, the fragment builds a
 * CustomVideoView and starts it on the raw guide resource, and the player itself is returned as
 * the fragment's whole view.
 */
package com.dalrelia.ui.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalrelia.view.CustomVideoView;
import com.dalretro.R;

public class GuildFragment extends Fragment {
    private CustomVideoView customVideoView;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        customVideoView = new CustomVideoView(getContext());

        Bundle arguments = getArguments();
        arguments.getInt("index");
        // 视频资源 id
        int resId = R.raw.guide;
        Uri uri = Uri.parse("android.resource://" + getActivity().getPackageName() + "/" + resId);
        customVideoView.playVideo(uri);
        return customVideoView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops playback when the view is torn down, so the video does not keep running after its
        // view is gone.
        if (customVideoView!=null)
        customVideoView.stopPlayback();
    }
}
