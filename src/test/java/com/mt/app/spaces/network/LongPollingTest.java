package com.mt.app.spaces.network;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.mt.app.spaces.Const;
import com.mt.app.spaces.SiteRule;
import com.mt.app.spaces.SpacesApp;
import com.mt.app.spaces.services.GCMService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Paths;
import java.util.concurrent.Executors;

import stubserver.StubServer;

/** The long-poll channel as GCMService builds and runs it, against the stand-in server's /lp/<channel>. */
@RunWith(RobolectricTestRunner.class)
public class LongPollingTest {
    @Rule public SiteRule site = new SiteRule();

    /** Queues counter events (act 21) on Alisa's channel until the service has handed one on; events before the first answer are not replayed. */
    void counterReaches(int cnt) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(300)) {
            if (SpacesApp.getInstance().getTopCount(2) == cnt) return;
            site.server.queueEvent(101, "{\"act\":21,\"type\":2,\"cnt\":" + cnt + "}");
        }
        throw new AssertionError("no message " + cnt + " on the channel");
    }

    @Test
    public void handsChannelMessagesOnAndReconnectsAfterTheServerWasGone() throws Exception {
        Const.setHost(Const.SPACES.HOST);
        assertTrue(Executors.newSingleThreadExecutor().submit(() -> SpacesApp.getInstance().userSignIn("Alisa", "alisa123")).get());
        GCMService service = Robolectric.buildService(GCMService.class, new Intent(GCMService.ACTION_START)).create().startCommand(0, 1).get();
        try {
            service.connect(); // as ActiveReceiver does once the app is active
            assertTrue(service.isListening());
            counterReaches(5);
            counterReaches(6);

            site.server.stop();
            Thread.sleep(500);
            site.server = StubServer.start(Paths.get("stubs/server/seed.json"), 80, 443, Paths.get("target/stub/server.p12"), "changeit".toCharArray());
            counterReaches(7);
        } finally {
            service.disconnect();
        }
        assertFalse(service.isListening());
    }
}
