/*
 * Taps a video attachment built from mail JSON and follows the activity it starts. A site video
 * opens VideoPlayerActivity, whose media players are watched through ShadowMediaPlayer. An
 * external one opens YoutubeVideoActivity, which passes a watch URL on and finishes. The second
 * test switches quality from the options menu and checks that the position carries over, then
 * raises a player error.
 */
package com.mt.app.spaces.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;

import com.mt.app.spaces.Attach.AttachModel;
import com.mt.app.spaces.SpacesApp;
import com.mt.app.spaces.activities.VideoPlayerActivity;
import com.mt.app.spaces.activities.YoutubeVideoActivity;
import com.mt.app.spaces.classes.Toolkit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** A video attachment opens the player for a site video, or YouTube for an external one. */
@RunWith(RobolectricTestRunner.class)
public class VideoAttachmentTest {
    static final String V360 = "http://spaces.example/f/4005/progulka.360.mp4", V720 = "http://spaces.example/f/4005/progulka.720.mp4";
    /**
     * Every media player the activity creates, in creation order; play registers the listener that
     * fills this list.
     */
    final List<ShadowMediaPlayer> players = new ArrayList<>();

    static JSONObject video(JSONArray resolutions) throws Exception {
        return new JSONObject().put("id", 4005).put("type", 25).put("link", "http://spaces.example/f/4005/progulka.mp4")
                .put("title", "Прогулка").put("durationValue", 95).put("videoRes", resolutions);
    }

    static JSONObject res(int height, String link) throws Exception {
        return new JSONObject().put("converted", true).put("link", link).put("res", height);
    }

    /** Taps the attachment's view as a message shows it; returns the activity it starts. */
    static Intent tap(JSONObject attachment) {
        // Turns the JSON into a model whose main view, when clicked, starts an activity on the app
        // context.
        AttachModel model = Toolkit.getAttachmentFromMail(attachment);
        model.getMainView(SpacesApp.getInstance()).performClick();
        return shadowOf(SpacesApp.getInstance()).getNextStartedActivity();
    }

    ActivityController<VideoPlayerActivity> play(Intent intent, String... links) {
        // ShadowMediaPlayer needs media info for each data source; each link gets 95000 ms and no
        // preparation delay.
        for (String link : links) ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(link), new ShadowMediaPlayer.MediaInfo(95000, 0));
        // Set before the activity is built so that the first player is caught too.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ActivityController<VideoPlayerActivity> controller = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup();
        // Lets the posted preparation and start run.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @Test
    public void aSiteVideoPlaysItsLowestResolutionAndAnExternalOneGoesToYoutube() throws Exception {
        // 720 is listed first, yet 360 plays, so order does not decide the resolution.
        Intent intent = tap(video(new JSONArray().put(res(720, V720)).put(res(360, V360))));
        assertEquals(VideoPlayerActivity.class.getName(), intent.getComponent().getClassName());
        VideoPlayerActivity activity = play(intent, V360).get();
        assertEquals("Прогулка", activity.getSupportActionBar().getTitle().toString());
        assertEquals(DataSource.toDataSource(V360), players.get(0).getDataSource());
        assertTrue(activity.isPlaying());

        // Type 82 with a video_id is handled as a YouTube video.
        intent = tap(new JSONObject().put("type", 82).put("video_id", "a1B2c3D4e5F").put("filename", "Клип").put("durationValue", 212));
        assertEquals(YoutubeVideoActivity.class.getName(), intent.getComponent().getClassName());
        YoutubeVideoActivity youtube = Robolectric.buildActivity(YoutubeVideoActivity.class, intent).setup().get();
        // The watch URL is built from video_id.
        assertEquals("https://www.youtube.com/watch?v=a1B2c3D4e5F", shadowOf(youtube).getNextStartedActivity().getDataString());
        assertTrue(youtube.isFinishing());
    }

    @Test
    public void theQualityMenuSwitchesResolutionAtThePositionAndAnErrorClosesThePlayer() throws Exception {
        // Both links get media info here because the switch opens the second one.
        VideoPlayerActivity activity = play(tap(video(new JSONArray().put(res(360, V360)).put(res(720, V720)))), V360, V720).get();
        // Three seconds of playback give a position to carry over.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        // The first menu item's submenu lists the resolutions; item 1 is 720p.
        MenuItem hd = menu.getItem(0).getSubMenu().getItem(1);
        assertEquals("720p", hd.getTitle().toString());
        int at = activity.getCurrentPosition();
        activity.onOptionsItemSelected(hd);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DataSource.toDataSource(V720), players.get(1).getDataSource());
        assertTrue(at >= 3000);
        // The new player resumes at the old position.
        assertEquals(at, activity.getCurrentPosition());

        // An error on the current player shows a toast and closes the activity.
        players.get(1).invokeErrorListener(android.media.MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertEquals("Не удалось воспроизвести видео", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
