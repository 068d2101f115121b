/*
 * Checks that an open conversation's subtitle changes to the online text once a peer appears and
 * the 15-second status poll runs.
 */
package com.mt.app.spaces.services;

import static com.mt.app.spaces.Support.serve;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.TextView;

import com.mt.app.spaces.R;
import com.mt.app.spaces.Support;
import com.mt.app.spaces.Support.Peer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** While the app is in front the shown users' online status is polled every 15 s. */
@RunWith(RobolectricTestRunner.class)
public class OnlineStatusTest {
    @Rule public Support.Realtime site = new Support.Realtime();

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theOpenConversationShowsWhenThePeerComesOnline() throws Exception {
        // the app comes to front on one screen, then shows the conversation
        Support.openConversation(site.channel, 103).pause();
        TextView subtitle = Support.openConversation(site.channel, 102).get().findViewById(R.id.subtitle);
        Support.settle(500);
        // Before the peer appears, the subtitle must not already read online, or the final wait
        // would prove nothing.
        assertNotEquals(app.getString(R.string.online), subtitle.getText().toString());
        // Building a Peer for Boris is the only change made before the poll is due.
        new Peer("Boris", "boris123");
        // Moves the main looper's clock forward by one polling period so the status check runs;
        // serve then waits for the subtitle to follow.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        serve(() -> subtitle.getText().toString().equals(app.getString(R.string.online)));
    }
}
