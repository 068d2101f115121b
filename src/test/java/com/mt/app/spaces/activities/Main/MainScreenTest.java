/*
 * Runs the main screen against the site. It checks the first load for a signed-in user,
 * notification and restore intents, the error page when offline, pull-to-refresh, the back key and
 * stopping a load when the connection drops. Page state is read from the flipper, where child 0 is
 * the WebView and child 1 is the error page, and from the WebView's URL. The refresh listener is
 * taken by reflection from the SwipeRefreshLayout and called as if the user had pulled down.
 */
package com.mt.app.spaces.activities.Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.mt.app.spaces.Const;
import com.mt.app.spaces.SiteRule;
import com.mt.app.spaces.SpacesApp;
import com.mt.app.spaces.Support;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/** The site in the main screen, and connection loss. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @Rule public SiteRule site = new SiteRule();

    @Test
    public void launcherShowsTheSiteForASignedInUser() throws Exception {
        Support.signIn("Alisa", "alisa123");
        MainActivity a = Support.launch(null);
        assertEquals(Const.getDomain(), a.webview.getUrl());
        assertEquals(0, a.flipper.getDisplayedChild());
        // The app adds its own marker to the end of the WebView's user agent.
        assertTrue(a.webview.getSettings().getUserAgentString().endsWith(" SpacesApp/1.4"));
        // After sign-in, the WebView's cookies carry the user id.
        assertTrue(android.webkit.CookieManager.getInstance().getCookie(Const.getDomain()).contains("user_id=101"));
    }

    @Test
    public void notificationConfirmsItselfAndOpensItsPageAndRestoreOpensAPage() throws Exception {
        Support.signIn("Alisa", "alisa123");
        // A notification intent loads its URL and reports the click for notification 77 to the
        // server.
        MainActivity a = Support.launch(new Intent().putExtra("type", MainActivity.NOTIFY_INTENT)
                .putExtra("id", 77).putExtra("url", "http://spaces.example/mail/"));
        assertEquals("http://spaces.example/mail/", a.webview.getUrl());
        // The click report is sent asynchronously, so the test waits for the server to record it.
        Support.until(() -> !site.server.clicks().isEmpty());
        Map<String, Object> click = site.server.clicks().get(0);
        assertEquals(77, ((Number) click.get("nid")).intValue());
        assertEquals(101, ((Number) click.get("user")).intValue());

        // A restore intent delivered to the running activity loads its URL.
        a.onNewIntent(new Intent().putExtra("type", MainActivity.RESTORE_INTENT).putExtra("url", "http://spaces.example/lenta/"));
        assertEquals("http://spaces.example/lenta/", a.webview.getUrl());
        // A javascript: URL in a restore intent is ignored, so the page stays on the previous URL.
        a.onNewIntent(new Intent().putExtra("type", MainActivity.RESTORE_INTENT).putExtra("url", "javascript:alert(1)"));
        assertEquals("http://spaces.example/lenta/", a.webview.getUrl());
    }

    @Test
    public void offlineStartShowsTheErrorPageWhoseButtonLoadsTheSite() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) SpacesApp.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The original network info is kept so the connection can be restored later in the test.
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity a = Support.launchSignedOut();
        assertEquals(1, a.flipper.getDisplayedChild());

        shadowOf(cm).setActiveNetworkInfo(network);
        // Runs the WebView's page-load callbacks once before the error page's button is clicked.
        shadowOf(a.webview).performSuccessfulPageLoadClientCallbacks();
        ((ViewGroup) a.errorView).getChildAt(1).performClick();
        // Lets the load the button posted run before the URL is checked.
        Support.idle();
        assertEquals(Const.getDomain(), a.webview.getUrl());
        assertEquals(0, a.flipper.getDisplayedChild());
    }

    @Test
    public void pullToRefreshReloadsAndBackWalksTheHistory() throws Exception {
        MainActivity a = Support.launchSignedOut();
        shadowOf(a.webview).performSuccessfulPageLoadClientCallbacks();
        // The history holds the home page and then the feed, with the feed loaded as the current
        // page.
        shadowOf(a.webview).pushEntryToHistory(Const.getDomain());
        shadowOf(a.webview).pushEntryToHistory("http://spaces.example/lenta/");
        a.webview.loadUrl("http://spaces.example/lenta/");
        Support.idle();

        SwipeRefreshLayout swipe = a.swipeRefreshLayout;
        swipe.setRefreshing(true);
        // SwipeRefreshLayout has no getter for its listener, so it is read by reflection and
        // called as if the user had pulled down.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        Support.idle();
        // A refresh reloads the same URL and turns the spinner off.
        assertEquals("http://spaces.example/lenta/", a.webview.getUrl());
        assertFalse(swipe.isRefreshing());

        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // With history to go back to, the back key goes back once, returns true and leaves the
        // activity open.
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowOf(a.webview).getGoBackInvocations());
        assertFalse(a.isFinishing());
        a.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        // The next back press finishes the activity.
        assertTrue(a.isFinishing());
    }

    @Test
    public void pullToRefreshOfflineOnlyWarns() throws Exception {
        MainActivity a = Support.launchSignedOut();
        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        a.swipeRefreshLayout.setRefreshing(true);
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(a.swipeRefreshLayout, "mListener").onRefresh();
        // Offline, a refresh only stops the spinner and warns with NOT_AVAIL.
        assertFalse(a.swipeRefreshLayout.isRefreshing());
        assertEquals(Const.ERROR_DESCR.NOT_AVAIL, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void connectionLossStopsThePageLoad() throws Exception {
        MainActivity a = Support.launchSignedOut();
        Support.PageView page = Support.pageView(a);
        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        // the platform's sticky delivery on registration comes first and is skipped
        a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Support.idle();
        // The second broadcast comes while a network is still active, so the load is not stopped.
        a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Support.idle();
        assertEquals(0, page.stops);
        shadowOf(cm).setActiveNetworkInfo(null);
        // Once the active network is null, the broadcast stops the page load once.
        a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Support.idle();
        assertEquals(1, page.stops);
    }
}
