/*
 * Calls the main screen's WebViewClient directly to check how it routes navigations and handles
 * page start, page finish and load errors. A true result from shouldOverrideUrlLoading means the
 * client handled the navigation itself, for example by starting another app, asking for a
 * permission or loading a rewritten URL. A false result lets the WebView load the URL. Error and
 * offline cases are checked through the page's stop count and the latest toast.
 */
package com.mt.app.spaces.activities.Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.webkit.WebViewClient;

import com.mt.app.spaces.Const;
import com.mt.app.spaces.SpacesApp;
import com.mt.app.spaces.Support;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** MainWebViewClient decides where each navigation goes and handles page start, finish and errors. */
@RunWith(RobolectricTestRunner.class)
public class LinkRoutingTest {
    MainActivity a;
    WebViewClient client;

    @Before
    public void mainScreen() {
        a = Support.launchSignedOut();
        // Taken from the shadow so its callbacks can be called without a real page load.
        client = shadowOf(a.webview).getWebViewClient();
    }

    boolean go(String url) {
        return client.shouldOverrideUrlLoading(a.webview, url);
    }

    @Test
    public void ownLinksStayPicturesDownloadOtherLinksGoToOtherApps() {
        // Links to the site, its m. subdomain, the picture CDN and the OAuth host all load in the
        // WebView and start no activity.
        assertFalse(go("http://spaces.example/mail/"));
        assertFalse(go("http://m.spaces.example/lenta/"));
        assertFalse(go("http://img1.pictures-cdn.example/a"));
        assertFalse(go("https://oauth.other.example/authorize"));
        assertNull(shadowOf(a).getNextStartedActivity());

        // A link to any other host is handed to other apps with ACTION_VIEW.
        assertTrue(go("http://other.example/page"));
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://other.example/page", view.getDataString());

        // A file link on the site's own host is a download, so it asks for storage permission
        // first.
        assertTrue(go("http://spaces.example/f/4001/kot.jpg"));
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void siteLogoutLinkIsReloadedWithThePushId() {
        // The push registration id is read from the "com.google.android.gcm" preferences under
        // "regId".
        SpacesApp.getInstance().getSharedPreferences("com.google.android.gcm", 0).edit().putString("regId", "R1").commit();
        assertTrue(go("http://spaces.example/?logout=1&CK=abc"));
        // The client appends the push id as rid and loads the URL itself.
        assertEquals("http://spaces.example/?logout=1&CK=abc&rid=R1", a.webview.getUrl());
        a.webview.loadUrl(Const.getDomain());
        // A logout link without CK is left to the WebView.
        assertFalse(go("http://spaces.example/?logout=1"));
        // A logout link that already carries rid is also left to the WebView, so the client does
        // not append rid a second time.
        assertFalse(go("http://spaces.example/?logout=1&CK=abc&rid=R1"));
        assertEquals(Const.getDomain(), a.webview.getUrl());
    }

    @Test
    public void aChangedHostRewritesTheNextNavigationOnce() {
        // When the old host is set, the next navigation to it is rewritten to the current host,
        // loaded, and oldHost is cleared.
        SpacesApp.getInstance().oldHost = "old.example";
        assertTrue(go("http://old.example/lenta/"));
        assertEquals("http://spaces.example/lenta/", a.webview.getUrl());
        assertNull(SpacesApp.getInstance().oldHost);
        // With oldHost cleared, navigation to the site behaves normally.
        assertFalse(go("http://spaces.example/mail/"));
    }

    @Test
    public void errorsStopTheLoadAndOnlyOwnPagesToast() {
        Support.PageView page = Support.pageView(a);
        // Every error stops the load. A failing API request under neoapi shows no toast.
        client.onReceivedError(page, WebViewClient.ERROR_CONNECT, "refused", "http://spaces.example/neoapi/mail/");
        assertEquals(1, page.stops);
        assertNull(ShadowToast.getTextOfLatestToast());
        client.onReceivedError(page, WebViewClient.ERROR_CONNECT, "refused", "http://spaces.example/lenta/");
        assertEquals(2, page.stops);
        // A failed page on the site shows the NOT_AVAIL message.
        assertEquals(Const.ERROR_DESCR.NOT_AVAIL, ShadowToast.getTextOfLatestToast());
        client.onReceivedError(page, WebViewClient.ERROR_TIMEOUT, "timeout", "http://spaces.example/mail/");
        // A timeout's toast includes the failing URL.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("http://spaces.example/mail/"));
    }

    @Test
    public void pageStartStopsOfflineAndPageFinishLeavesTheErrorPage() {
        Support.PageView page = Support.pageView(a);
        // Starts from the error page with errorRefresh set and pull-to-refresh disabled while
        // refreshing.
        a.showError("x");
        a.errorRefresh = true;
        a.swipeRefreshLayout.setEnabled(false);
        a.swipeRefreshLayout.setRefreshing(true);
        client.onPageStarted(page, "http://spaces.example/lenta/", null);
        // Starting a page turns pull-to-refresh back on.
        assertTrue(a.swipeRefreshLayout.isEnabled());
        client.onPageFinished(page, "http://spaces.example/lenta/");
        // Finishing the page switches the flipper back to the WebView, stops the refresh spinner
        // and records the URL as prevUrl.
        assertEquals(0, a.flipper.getDisplayedChild());
        assertFalse(a.swipeRefreshLayout.isRefreshing());
        assertEquals("http://spaces.example/lenta/", a.prevUrl);

        // A null active network counts as offline, so the next page start stops the load and shows
        // NOT_AVAIL.
        shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        client.onPageStarted(page, "http://spaces.example/mail/", null);
        assertEquals(1, page.stops);
        assertEquals(Const.ERROR_DESCR.NOT_AVAIL, ShadowToast.getTextOfLatestToast());
    }
}
