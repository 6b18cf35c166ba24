/*
 * Launches the main activity twice. On the first launch the guide fragment is playing its video,
 * and back removes it and stops the video. The second launch shows no guide.
 */
package com.dalretro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;

import com.dalrelia.ui.fragment.GuildFragment;
import com.dalrelia.view.CustomVideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class GuideVideoTest {
    @Test
    public void firstStartPlaysTheGuideUntilClosedAndLaterStartsDoNot() {
        MainActivity first = AppStart.launch().get();
        Fragment guide = first.getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertEquals(GuildFragment.class, guide.getClass());
        assertEquals(0, guide.getArguments().getInt("index", -1));
        ShadowVideoView video = shadowOf((CustomVideoView) guide.getView());
        assertEquals("android.resource://com.dalretro/2131165204", video.getVideoURIString());
        assertEquals("guide", first.getResources().getResourceEntryName(2131165204));
        // START is the shadow's state once the video view has been told to start.
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

        first.onBackPressed();
        // Runs the main looper so the fragment removal triggered by back has taken effect before
        // the checks.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(first.getSupportFragmentManager().findFragmentById(android.R.id.content));
        assertEquals(ShadowVideoView.STOP, video.getCurrentVideoState());

        // A second launch within the same test finds the guide already seen and shows nothing.
        MainActivity second = AppStart.launch().get();
        assertNull(second.getSupportFragmentManager().findFragmentById(android.R.id.content));
    }
}
