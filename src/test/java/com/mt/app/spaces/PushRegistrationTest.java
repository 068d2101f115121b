/*
 * Tests push registration through GCMIntentService and the id's path to the server.
 * runRegistration takes the service start that registration requested and runs it as the platform
 * would, then returns the id GCMRegistrar stored. Signed in, the id is sent to the server once
 * registered. Signed out, it stays local and is sent with the next sign-in.
 */
package com.mt.app.spaces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.android.gcm.GCMRegistrar;
import com.mt.app.spaces.activities.Main.MainActivity;
import com.mt.app.spaces.services.GCMIntentService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

/** Push registration through the GCM stand-in, then the key to the server. */
@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest {
    @Rule public SiteRule site = new SiteRule();

    @Before
    public void signedOut() {
        Support.signOut();
    }

    /** The platform's part: the REGISTRATION broadcast has started the app's intent service; run it. */
    static String runRegistration() {
        SpacesApp app = SpacesApp.getInstance();
        ShadowApplication shadow = shadowOf(app);
        // peek waits without taking the start, so the get below still finds it queued.
        Support.until(() -> shadow.peekNextStartedService() != null);
        Intent started = shadow.getNextStartedService();
        assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
        // startCommand(0, 1) passes flags 0 and start id 1, as a first start gets.
        Robolectric.buildService(GCMIntentService.class, started).create().startCommand(0, 1);
        Support.until(() -> GCMRegistrar.isRegistered(app));
        return GCMRegistrar.getRegistrationId(app);
    }

    @Test
    public void registersAndSendsTheKeyWhenSignedIn() throws Exception {
        SpacesApp app = SpacesApp.getInstance();
        Support.offMain(() -> app.userSignIn("Alisa", "alisa123"));
        Robolectric.buildActivity(MainActivity.class).setup();
        String id = runRegistration();
        // Registration on the server is recorded separately from the local registration, so the
        // test waits for it before reading user 101's keys.
        Support.until(() -> GCMRegistrar.isRegisteredOnServer(app));
        assertTrue(site.server.pushKeys(101).contains(id));
    }

    @Test
    public void signedOutRegistrationGoesWithTheNextSignIn() throws Exception {
        SpacesApp app = SpacesApp.getInstance();
        Robolectric.buildActivity(MainActivity.class).setup();
        String id = runRegistration();
        // Signed out, the id is held locally and not yet sent.
        assertFalse(GCMRegistrar.isRegisteredOnServer(app));
        Support.offMain(() -> app.userSignIn("Boris", "boris123"));
        // Set.of shows the key arrived and is the only one user 102 has.
        assertEquals(java.util.Set.of(id), site.server.pushKeys(102));
    }
}
