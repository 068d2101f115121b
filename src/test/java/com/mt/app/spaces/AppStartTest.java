/*
 * Runs the application's start and its runtime hooks under Robolectric, each test with the site
 * server up through SiteRule. restart() stores a domain, clears the host and the registered
 * receivers, and calls onCreate again, so the tests see what a fresh process makes of the last
 * run. The other tests check three things: a shown screen becomes current and broadcasts
 * foreground and background, the LOGOUT broadcast signs out and finishes screens, and an API
 * answer stores the server time.
 */
package com.mt.app.spaces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.loopj.android.http.RequestParams;
import com.mt.app.spaces.Api.ApiQuery;
import com.mt.app.spaces.User.Account.AppAccountManager;
import com.mt.app.spaces.activities.Main.MainActivity;
import com.mt.app.spaces.classes.SpacCookieManager;
import com.mt.app.spaces.classes.Toolkit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import cz.msebera.android.httpclient.cookie.Cookie;

/** The application's start, foreground tracking, the server's clock. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /**
     * Passed as the receiver permission of the LOGOUT broadcasts below, so only receivers that
     * hold it get them.
     */
    static final String PERMISSION = "com.mtgroup.app.spaces.permission.ACCESS_DATA";
    @Rule public SiteRule site = new SiteRule();

    /**
     * Tests change or null the host, and restoring it after each one keeps the next test from
     * starting with the value this one left.
     */
    @After
    public void hostBack() {
        Const.setHost(Const.SPACES.HOST);
    }

    /** The process starting again: the application's onCreate over what the last run stored. */
    static void restart(String storedDomain) {
        // Clearing the static host first means getHost afterwards shows only what onCreate
        // restored from the stored Domain.
        ReflectionHelpers.setStaticField(Const.class, "host", null);
        SpacesApp app = SpacesApp.getInstance();
        app.getSharedPreferences().edit().putString("Domain", storedDomain).commit();
        // Drops the receivers the first onCreate registered, so after the second call only the
        // newly registered ones hear broadcasts.
        shadowOf(app).clearRegisteredReceivers();
        app.onCreate();
    }

    @Test
    public void startRestoresTheDomainDropsSandboxCookiesListensAndOpensTheCache() throws Exception {
        Support.signIn("Alisa", "alisa123");
        // A cookie the restart must remove, while the json cookie stays.
        SpacCookieManager.getInstance().addCookie("sandbox", "1", Const.SPACES.HOST);
        restart(Const.SPACES.HOST);
        SpacesApp app = SpacesApp.getInstance();
        assertEquals(Const.SPACES.HOST, Const.getHost());
        List<String> cookies = new ArrayList<>();
        for (Cookie c : SpacCookieManager.getInstance().getCookies().getCookies()) cookies.add(c.getName());
        assertFalse(cookies.contains("sandbox"));
        assertTrue(cookies.contains("json"));

        try (Cursor tables = app.getSpacDbHelper().getReadableDatabase()
                .rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name IN ('message','contact')", null)) {
            // Both tables exist after start, so onCreate has opened the database and created them.
            assertEquals(2, tables.getCount());
        }
        // idle() then runs the main looper so the receiver's work has finished before the check.
        app.sendBroadcast(new Intent("com.mt.app.spaces.LOGOUT"), PERMISSION);
        Support.idle();
        assertFalse(AppAccountManager.getInstance().isAuth());
    }

    @Test
    public void aStoredDomainOfAnotherSiteIsNotTaken() {
        restart("webhost.example");
        // A domain that is not the site's is ignored, so the host stays null as restart left it.
        assertNull(Const.getHost());
    }

    @Test
    public void screensReportForegroundAndBackgroundAndCloseOnLogout() throws Exception {
        Support.signIn("Alisa", "alisa123");
        SpacesApp app = SpacesApp.getInstance();
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = screen.get();
        assertSame(a, app.getCurrentActivity());
        // setup() takes the activity through resume, which gives exactly one BECAME_ACTIVE
        // broadcast.
        assertEquals(1, sent(app, "com.mt.app.spaces.BECAME_ACTIVE"));
        Support.idle();
        assertFalse("active, online and signed in: the long-poll service is bound",
                shadowOf(app).getBoundServiceConnections().isEmpty());
        // Pausing the only screen leaves no current activity but keeps it as the last one, and
        // sends one BECAME_INACTIVE.
        screen.pause();
        assertNull(app.getCurrentActivity());
        assertSame(a, app.getLastActivity());
        assertEquals(1, sent(app, "com.mt.app.spaces.BECAME_INACTIVE"));

        app.sendBroadcast(new Intent("com.mt.app.spaces.LOGOUT"), PERMISSION);
        Support.idle();
        assertTrue(a.isFinishing());
    }

    /**
     * Counts the broadcasts with the given action that the application has sent so far in this
     * test.
     */
    static int sent(SpacesApp app, String action) {
        int n = 0;
        for (Intent i : shadowOf(app).getBroadcastIntents()) if (action.equals(i.getAction())) n++;
        return n;
    }

    @Test
    public void serverTimeOfAnAnswerSetsTheClockDifference() throws Exception {
        // The request needs a host to build its URL, and the check below shows no time is stored
        // before the call.
        Const.setHost(Const.SPACES.HOST);
        SpacesApp app = SpacesApp.getInstance();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("time"));
        RequestParams params = new RequestParams();
        params.put("method", "check");
        ApiQuery.post(ApiQuery.getAction("neoapi/session"), params).forceSync().execute();
        // The answer's server time is handled on the app's background thread, so its looper is
        // idled before the preference is read.
        shadowOf(SpacesApp.mBackgroundThread.getLooper()).idle();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).contains("time"));
        // The server runs on this machine's clock, so the difference is expected to be at most two
        // seconds.
        assertTrue(Math.abs(app.getServerTimeDiff()) <= 2);
        assertTrue(Math.abs(Toolkit.getServerTime() - System.currentTimeMillis() / 1000) <= 2);
    }
}
