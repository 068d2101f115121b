/*
 * Sends the page's "playVideo" prompt and checks the whole round trip. The page first hears
 * through JavaScript that playback began. A view intent for the video's URL and MIME type is then
 * started for result with request code 2. Answering that request code makes the activity call the
 * page's pause hook.
 */
package com.mt.app.spaces.activities.Main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.mt.app.spaces.Support;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The page hands its video to a player app and hears when it plays and when it is back. */
@RunWith(RobolectricTestRunner.class)
public class PageVideoTest {
    @Test
    public void playVideoOpensAPlayerAndTellsThePagePlayAndPause() {
        MainActivity a = Support.launchSignedOut();
        Support.PageView page = Support.pageView(a);
        Support.prompt(a, "http://spaces.example/", "playVideo", "{\"src\":\"http://spaces.example/f/4005/progulka.mp4\"}");
        assertEquals("SpacesApp.onVideoPlay();void(0);", page.js.get(0));
        ShadowActivity.IntentForResult player = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(2, player.requestCode);
        assertEquals(Intent.ACTION_VIEW, player.intent.getAction());
        assertEquals("video/mp4", player.intent.getType());
        assertEquals("http://spaces.example/f/4005/progulka.mp4", player.intent.getDataString());

        // The player is answered with only its request code and an OK status with no data, so the
        // pause call follows from the return itself.
        a.onActivityResult(2, Activity.RESULT_OK, null);
        assertEquals("SpacesApp.onVideoPause();void(0);", page.js.get(1));
    }
}
