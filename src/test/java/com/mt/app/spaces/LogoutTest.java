/*
 * Tests SpacesApp.logout against the site server, each test starting signed out. The full test
 * registers for push and signs in, so the key reaches the server. It then opens the main screen
 * and adds a contact row. It checks that logout removes the key, clears the session, counters and
 * contacts, finishes the screen and restarts MainActivity in a cleared new task. The other two
 * tests show the auth-required error with no session: as an alert when a screen is open, and as a
 * toast when none is.
 */
package com.mt.app.spaces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.mt.app.spaces.Api.ApiConst;
import com.mt.app.spaces.Api.ApiQuery;
import com.mt.app.spaces.User.Account.AppAccountManager;
import com.mt.app.spaces.activities.Main.MainActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Logout with the push registration id, then the app's account state cleared. */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {
    @Rule public SiteRule site = new SiteRule();

    @Before
    public void signedOut() {
        Support.signOut();
    }

    @Test
    public void logoutEndsTheSessionAndClearsTheApp() throws Exception {
        SpacesApp app = SpacesApp.getInstance();
        // Registration comes before sign-in, so sign-in sends the id and user 101 has a key for
        // logout to remove.
        SpacesApp.registerGCM(app);
        PushRegistrationTest.runRegistration();
        Support.offMain(() -> app.userSignIn("Alisa", "alisa123"));
        assertFalse(site.server.pushKeys(101).isEmpty());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits until counter 3 reads 1, so the reset of all counters to 0 after logout can be
        // seen.
        Support.until(() -> app.getTopCount(3) == 1);
        SQLiteDatabase db = app.getSpacDbHelper().getWritableDatabase();
        // A contact row, so the later check that the table empties has something to remove.
        db.execSQL("INSERT INTO contact (_id, table_number, data) VALUES (102, 11, x'00')");
        // Drops earlier starts, so the next started activity read after logout is the restart.
        shadowOf(app).clearNextStartedActivities();

        app.logout(null);
        Support.until(() -> !AppAccountManager.getInstance().isAuth());
        assertTrue(site.server.pushKeys(101).isEmpty());
        assertEquals("", app.getSid());
        assertEquals(0, app.getTopCount(1) + app.getTopCount(2) + app.getTopCount(3));
        Support.until(main::isFinishing);
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // Exactly these two flags: a new task that clears the old one, leaving only the restarted
        // screen.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());
        Support.until(() -> DatabaseUtils.queryNumEntries(db, "contact") == 0);
    }

    @Test
    public void logoutWithoutSessionShowsTheError() {
        // A main screen without sign-in, so logout has a screen for its alert and no session to
        // end.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("no_auth", true)).setup().get();
        SpacesApp.getInstance().logout(null);
        assertEquals(ApiQuery.getCodeString(ApiConst.API_CODE.AUTH.ERR_AUTH_REQUIRED), Support.alert(null));
        assertFalse(main.isFinishing());
    }

    @Test
    public void logoutWithoutSessionOrScreenShowsTheErrorAsAToast() {
        SpacesApp.getInstance().logout(null); // as a push may start it while no screen is current
        Support.until(() -> ShadowToast.getLatestToast() != null);
        assertEquals(ApiQuery.getCodeString(ApiConst.API_CODE.AUTH.ERR_AUTH_REQUIRED), ShadowToast.getTextOfLatestToast());
    }
}
