/*
 * Exercises the app's broadcast receivers under Robolectric, with no server involved. One test
 * walks the binding of GCMService through being in front, signed in or not, and offline or online.
 * The other delivers the boot broadcast. Every step goes through deliver, so work posted to the
 * main looper has run before the shadow app's bound and unbound service connections are checked.
 */
package com.mt.app.spaces.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;

import com.mt.app.spaces.SpacesApp;
import com.mt.app.spaces.Support;
import com.mt.app.spaces.User.Account.AppAccountManager;
import com.mt.app.spaces.services.GCMService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowConnectivityManager;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Broadcasts and posted tasks wait on the main looper, so without the idle the assertions
     * would see the state before delivery.
     */
    private void deliver(Runnable send) {
        send.run();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The long-poll channel's start: ActiveReceiver binds the channel only while in front, online and signed in. */
    @Test
    public void channelIsBoundOnlyWhileInFrontOnlineAndSignedIn() {
        Support.reset();
        ServiceController<GCMService> channel = Support.channel();
        AppCompatActivity screen = Robolectric.buildActivity(AppCompatActivity.class).get();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager net = shadowOf(cm);
        // The default active network is kept so it can be put back after going offline.
        NetworkInfo online = cm.getActiveNetworkInfo();
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);

        deliver(() -> SpacesApp.getInstance().onActivityResumed(screen));
        // The app is in front but no account exists yet, so nothing is bound.
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        AppAccountManager.getInstance().addAccount("Alisa", "alisa123", "{\"nid\":101}", Bundle.EMPTY);
        net.setActiveNetworkInfo(null);
        deliver(() -> app.sendBroadcast(change));
        // Signed in but offline still binds nothing; each network change is announced with
        // CONNECTIVITY_ACTION.
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());

        net.setActiveNetworkInfo(online);
        deliver(() -> app.sendBroadcast(change));
        // Online, in front and signed in, exactly one connection is bound.
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        // going offline lets the service go at once
        net.setActiveNetworkInfo(null);
        deliver(() -> app.sendBroadcast(change));
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        // Ends the channel service that Support.channel set up at the start.
        channel.destroy();
    }

    /** The boot broadcast reaches BootUpReceiver, which starts nothing. */
    @Test
    public void bootReachesTheBootReceiverWhichStartsNothing() {
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        // Passes only if the manifest registers BootUpReceiver for the boot action, since the
        // shadow app lists the receivers matching the intent.
        assertTrue(shadowOf(app).getReceiversForIntent(boot).stream().anyMatch(r -> r instanceof BootUpReceiver));
        deliver(() -> app.sendBroadcast(boot));
        // After delivery, no service start has been recorded.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
