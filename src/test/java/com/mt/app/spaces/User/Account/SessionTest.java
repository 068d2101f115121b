/*
 * Tests how a stored account drives the session check that runs when MainActivity starts, and what
 * AppAccountManager keeps for that account, under Robolectric with the site served by SiteRule.
 * Each test starts signed out through Support.signOut, so an account from an earlier test cannot
 * affect the result. The first two tests create the account before building MainActivity because
 * the check happens during activity setup. They then poll with Support.until, because the counters
 * and the sign-out only arrive asynchronously.
 */
package com.mt.app.spaces.User.Account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.content.ContentResolver;
import android.os.Bundle;

import com.mt.app.spaces.SiteRule;
import com.mt.app.spaces.SpacesApp;
import com.mt.app.spaces.Support;
import com.mt.app.spaces.activities.Main.MainActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The session check with a stored account, and the account store. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    @Rule public SiteRule site = new SiteRule();

    @Before
    public void signedOut() {
        Support.signOut();
    }

    @Test
    public void storedSessionIsCheckedThenCountersRead() throws Exception {
        SpacesApp app = SpacesApp.getInstance();
        // Sign-in runs through Support.offMain and happens before MainActivity is built, so the
        // activity starts with an account already stored.
        Support.offMain(() -> app.userSignIn("Alisa", "alisa123"));
        Robolectric.buildActivity(MainActivity.class).setup();
        // Alisa's seed: 2 unread journal records, 2 feed items, 1 conversation with new mail
        Support.until(() -> app.getTopCount(1) == 2);
        assertEquals(2, app.getTopCount(2));
        assertEquals(1, app.getTopCount(3));
        assertTrue(AppAccountManager.getInstance().isAuth());
    }

    @Test
    public void goneSessionClearsTheAccount() throws Exception {
        // The account is stored directly with the session id "gone" and no sign-in request. The
        // wait below expects the session check started by MainActivity to remove it.
        SpacesApp.getInstance().signAccount("Alisa", "alisa123", new JSONObject("{\"nid\":101,\"sid\":\"gone\",\"mailTbNm\":11}"));
        Robolectric.buildActivity(MainActivity.class).setup();
        Support.until(() -> !AppAccountManager.getInstance().isAuth());
    }

    @Test
    public void storeKeepsOneAccountAndReadsItsUser() {
        AppAccountManager store = AppAccountManager.getInstance();
        // The first addAccount returns true. A second one under another name returns false, so the
        // store holds a single account and the first one stays.
        assertTrue(store.addAccount("Vera", "vera123", "{\"nid\":103,\"sid\":\"s103\",\"mailTbNm\":13}", Bundle.EMPTY));
        assertFalse(store.addAccount("Boris", "boris123", "{\"nid\":102}", Bundle.EMPTY));
        Account account = store.getAccount();
        assertEquals("com.mt.app.spaces", account.type);
        assertEquals("Vera", account.name);
        assertEquals("vera123", store.getAccountPassword());
        // User id, sid and mail table are read back from the JSON passed as the third argument of
        // addAccount: 103, s103 and 13.
        assertEquals(103, (int) store.getUserId());
        assertEquals("s103", store.getUserSid());
        assertEquals(13, store.getUserMailTable());
        // Adding the account also turns on automatic contacts sync, with a periodic sync of 4 *
        // 3600 = 14400 seconds.
        assertTrue(ContentResolver.getSyncAutomatically(account, "com.android.contacts"));
        assertEquals(4 * 3600, ContentResolver.getPeriodicSyncs(account, "com.android.contacts").get(0).period);
    }
}
