package com.mt.app.spaces.services;

import static com.mt.app.spaces.services.Platform.until;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.TextView;

import com.mt.app.spaces.Const;
import com.mt.app.spaces.R;
import com.mt.app.spaces.SiteRule;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

/** J23: while the app is in front the shown users' online status is polled every 15 s. */
@RunWith(RobolectricTestRunner.class)
public class OnlineStatusTest {
    @Rule public SiteRule site = new SiteRule();

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<GCMService> channel;

    @Before
    public void signIn() throws Exception {
        Const.setHost(Const.SPACES.HOST);
        Platform.signIn("Alisa", "alisa123");
        channel = Platform.channel();
    }

    @After
    public void endProcess() {
        channel.destroy();
    }

    @Test
    public void theOpenConversationShowsWhenThePeerComesOnline() throws Exception {
        // the app comes to front on one screen, then shows the conversation
        Platform.openConversation(channel, 103).pause();
        TextView subtitle = Platform.openConversation(channel, 102).get().findViewById(R.id.subtitle);
        Platform.settle(500);
        assertNotEquals(app.getString(R.string.online), subtitle.getText().toString());
        Platform.login("Boris", "boris123");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        until(() -> subtitle.getText().toString().equals(app.getString(R.string.online)));
    }
}
