/*
 * Plays audio attachments through their AudioPlayerView against a real AudioService instance under
 * Robolectric. Before each test the service is created, its binder is registered for bindService,
 * and MusicModel's static bound flag is cleared so the player binds to this test's service. Tracks
 * are built from mail attachment JSON, with ShadowMediaPlayer told each link's duration and
 * preparation delay. Time moves only when the main looper is idled. The notification's buttons are
 * pressed by inflating its RemoteViews and passing the service intent they start back to
 * onStartCommand.
 */
package com.mt.app.spaces.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mt.app.spaces.Attach.AttachModel;
import com.mt.app.spaces.Files.MusicModel;
import com.mt.app.spaces.R;
import com.mt.app.spaces.SiteRule;
import com.mt.app.spaces.SpacesApp;
import com.mt.app.spaces.classes.Toolkit;
import com.mt.app.spaces.widgets.AttachmentsWrapper;
import com.mt.app.spaces.widgets.AudioPlayerView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/** An audio attachment's player view plays through the bound AudioService. */
@RunWith(RobolectricTestRunner.class)
public class AudioTest {
    @Rule public SiteRule site = new SiteRule();
    SpacesApp app = SpacesApp.getInstance();
    AudioService service;

    /** The platform's part: the service the player binds to, fresh for each test (MusicModel keeps its binding in statics). */
    @Before
    public void bindable() throws Exception {
        service = Robolectric.setupService(AudioService.class);
        // Registering the binder for this ComponentName makes a bind to AudioService connect to
        // this instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
        Field bound = MusicModel.class.getDeclaredField("mAudioBound");
        bound.setAccessible(true);
        // Statics outlive the test instance, so without the reset the flag would stay set from an
        // earlier test.
        bound.set(null, false);
    }

    /** A music attachment of a message (its file is one the stand-in server stores), 185 s long. */
    static AttachModel track(int id, String title) throws Exception {
        String link = "http://spaces.example/f/" + id + "/" + id + ".mp3";
        // MediaInfo gives 185000 ms of duration and no preparation delay, matching the 185 s in
        // the JSON, which shows as 3:05.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(link), new ShadowMediaPlayer.MediaInfo(185000, 0));
        return Toolkit.getAttachmentFromMail(new JSONObject().put("id", id).put("type", 6).put("link", link).put("title", title)
                .put("artist", "Вера").put("duration", 185).put("thumbLink", "http://spaces.example/p/" + id + ".128.128.jpg")
                .put("tinyThumbLink", "http://spaces.example/p/" + id + ".41.41.jpg"));
    }

    static List<AudioPlayerView> message(AttachModel... tracks) {
        // Setting the list on one wrapper groups the tracks as one message; the third test relies
        // on forward moving from the first track to the second.
        new AttachmentsWrapper(SpacesApp.getInstance()).setList(new ArrayList<>(Arrays.asList(tracks)));
        List<AudioPlayerView> views = new ArrayList<>();
        for (AttachModel track : tracks) views.add((AudioPlayerView) track.getMainView(null));
        return views;
    }

    static void idle(long millis) {
        // Advances the main looper's clock and runs whatever falls due, which is how playback time
        // and preparation delays pass. idle(0) runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The notification's button, pressed: the service command its pending intent starts. */
    void press(int button) {
        while (shadowOf(app).getNextStartedService() != null) ;
        // Applying the notification's RemoteViews to a throwaway FrameLayout gives real views that
        // can be clicked.
        View shown = shadowOf(service).getLastForegroundNotification().contentView.apply(app, new FrameLayout(app));
        shown.findViewById(button).performClick();
        // The click only records the start in the shadow app, so the command is handed to the
        // service by hand.
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        idle(0);
    }

    @Test
    public void playShowsProgressSeeksAndPauses() throws Exception {
        AudioPlayerView view = message(track(4003, "Песня")).get(0);
        view.findViewById(R.id.play).performClick();
        idle(0);
        MusicModel audio = view.getAudio();
        assertEquals(MusicModel.STATE_PLAY, audio.getState());
        assertEquals("Песня", text(shadowOf(service).getLastForegroundNotification().contentView.apply(app, new FrameLayout(app)), R.id.title));

        idle(1000);
        // After 1000 ms of playback the label reads 0:01 of 3:05. The user seek to 90 s then shows
        // 1:30 at once, and one more second brings it to 1:31.
        assertEquals("0:01/3:05", text(view, R.id.duration));
        view.onProgressChanged((SeekBar) view.findViewById(R.id.seekBar), 90, true);
        assertEquals("1:30/3:05", text(view, R.id.duration));
        idle(1000);
        assertEquals("1:31/3:05", text(view, R.id.duration));

        // A second tap on play pauses the track and takes the service out of the foreground.
        view.findViewById(R.id.play).performClick();
        assertEquals(MusicModel.STATE_PAUSE, audio.getState());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void theNotificationsPlayOnATrackStillPreparingWaitsForIt() throws Exception {
        List<AudioPlayerView> views = message(track(4003, "Первая"), track(4010, "Вторая"));
        // The second link now needs 500 ms to prepare. Its tap is not followed by an idle, so it
        // is still preparing when the notification's play is pressed.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://spaces.example/f/4010/4010.mp3"), new ShadowMediaPlayer.MediaInfo(185000, 500));
        views.get(0).findViewById(R.id.play).performClick();
        idle(0);
        views.get(1).findViewById(R.id.play).performClick();
        MusicModel second = views.get(1).getAudio();
        press(R.id.btnPlay);
        // Pressing play leaves the track pending rather than starting it. After 1000 ms, past the
        // 500 ms delay, it plays and counts as prepared.
        assertEquals(MusicModel.STATE_PENDING, second.getState());
        assertFalse(service.isPrepared(second));
        idle(1000);
        assertEquals(MusicModel.STATE_PLAY, second.getState());
        assertTrue(service.isPrepared(second));
    }

    @Test
    public void theNotificationGoesToTheNextTrackAndAPauseThereStopsTheServiceLater() throws Exception {
        List<AudioPlayerView> views = message(track(4003, "Первая"), track(4010, "Вторая"));
        views.get(0).findViewById(R.id.play).performClick();
        idle(0);
        MusicModel first = views.get(0).getAudio(), second = views.get(1).getAudio();
        press(R.id.btnFwd);
        // Forward stops the first track and plays the second. A second forward on the last track
        // keeps it playing, and the notification still shows its title.
        assertEquals(MusicModel.STATE_STOP, first.getState());
        assertEquals(MusicModel.STATE_PLAY, second.getState());
        press(R.id.btnFwd);
        assertEquals(MusicModel.STATE_PLAY, second.getState());
        assertEquals("Вторая", text(shadowOf(service).getLastForegroundNotification().contentView.apply(app, new FrameLayout(app)), R.id.title));

        press(R.id.btnPlay);
        assertEquals(MusicModel.STATE_PAUSE, second.getState());
        // A pause from the notification keeps the foreground, because stopping is left to the
        // service's timer.
        assertFalse(shadowOf(service).isForegroundStopped());
        Field timer = AudioService.class.getDeclaredField("serviceStopTimer");
        timer.setAccessible(true);
        ((Timer) timer.get(service)).cancel(); // its task, run now instead of in 30 s:
        // StopService is an inner class, so its constructor takes the enclosing AudioService as
        // its only argument.
        Constructor<?> stop = Class.forName(AudioService.class.getName() + "$StopService").getDeclaredConstructor(AudioService.class);
        stop.setAccessible(true);
        ((TimerTask) stop.newInstance(service)).run();
        idle(0);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(service).isForegroundStopped());
        // Running the task stops the service, drops the foreground and leaves the paused track
        // stopped.
        assertEquals(MusicModel.STATE_STOP, second.getState());
    }
}
