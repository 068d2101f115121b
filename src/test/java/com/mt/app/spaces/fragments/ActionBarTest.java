/*
 * Checks the native action bar shown to a signed-in user. The first test runs on the main screen:
 * it waits for the site's counters to load, reads them off the bar, and checks that each shortcut
 * either loads a page or opens the sidebar in the web view, or starts the contacts screen. The
 * second test taps a shortcut on the contacts screen and checks that it reopens the main screen
 * with a restore intent that carries the page URL.
 */
package com.mt.app.spaces.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.mt.app.spaces.R;
import com.mt.app.spaces.SiteRule;
import com.mt.app.spaces.SpacesApp;
import com.mt.app.spaces.Support;
import com.mt.app.spaces.activities.ContactsActivity;
import com.mt.app.spaces.activities.Main.MainActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The native action bar over the screens of a signed-in user. */
@RunWith(RobolectricTestRunner.class)
public class ActionBarTest {
    /**
     * Gives each test the site these tests run against, so the sign-in and the seeded counts come
     * from it.
     */
    @Rule public SiteRule site = new SiteRule();
    SpacesApp app;

    @Before
    public void signedIn() throws Exception {
        Support.signIn("Alisa", "alisa123");
        app = SpacesApp.getInstance();
    }

    /**
     * Returns 0 for a hidden counter whatever its stored value. A visible counter's number is read
     * by reflection from its private "mCount" field, so renaming that field breaks every count
     * assertion here.
     */
    static int shown(View bar, int counter) {
        View v = bar.findViewById(counter);
        return v.getVisibility() == View.VISIBLE ? ReflectionHelpers.<Integer>getField(v, "mCount") : 0;
    }

    @Test
    public void mainScreenBarCountsFromTheSiteAndItsShortcutsDriveThePage() throws Exception {
        MainActivity a = Support.launch(null);
        View bar = a.findViewById(R.id.action_bar);
        // Waits until counter 3 has a value from the site, so the bar's badges are filled before
        // they are read.
        Support.until(() -> app.getTopCount(3) > 0);
        // seed: two unread journal records, two feed items, one conversation with unread mail
        assertEquals(2, shown(bar, R.id.journal_count));
        assertEquals(2, shown(bar, R.id.lenta_count));
        assertEquals(1, shown(bar, R.id.mail_count));
        // Zeroing counter 3 hides the mail badge at once, which shows that this counter drives
        // mail_count.
        app.setTopCount(3, 0);
        assertEquals(0, shown(bar, R.id.mail_count));

        bar.findViewById(R.id.menu_lenta).performClick();
        // The expected script starts with "SpacesApp.loadPage&&", so the page script only calls
        // loadPage when it is defined.
        assertEquals("SpacesApp.loadPage&&SpacesApp.loadPage(\"http://spaces.example/lenta/\");", shadowOf(a.webview).getLastEvaluatedJavascript());
        bar.findViewById(R.id.menu_journal).performClick();
        assertEquals("SpacesApp.loadPage&&SpacesApp.loadPage(\"http://spaces.example/journal/?Ext=1&F=0&S=2\");", shadowOf(a.webview).getLastEvaluatedJavascript());
        bar.findViewById(R.id.menu_profile).performClick();
        assertEquals("SpacesApp.loadPage&&SpacesApp.loadPage(\"http://spaces.example/mysite/\");", shadowOf(a.webview).getLastEvaluatedJavascript());
        bar.findViewById(R.id.menu_menu).performClick();
        // Unlike the page shortcuts, the menu button calls toggleSidebar directly, with no guard.
        assertEquals("SpacesApp.toggleSidebar();", shadowOf(a.webview).getLastEvaluatedJavascript());
        bar.findViewById(R.id.menu_mail).performClick();
        // Mail is the only shortcut that leaves the web view: it starts ContactsActivity.
        assertEquals(ContactsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void shortcutOnAnotherScreenOpensTheMainScreenAtThePage() {
        ContactsActivity c = Robolectric.buildActivity(ContactsActivity.class).setup().get();
        // Lets the contacts screen finish its startup work before its bar is tapped.
        Support.idle();
        c.findViewById(R.id.action_bar).findViewById(R.id.menu_lenta).performClick();
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The intent has type RESTORE_INTENT and a "url" extra, so MainActivity opens at the page
        // instead of its default start.
        assertEquals(MainActivity.RESTORE_INTENT.intValue(), main.getIntExtra("type", 0));
        assertEquals("http://spaces.example/lenta/", main.getStringExtra("url"));
    }
}
