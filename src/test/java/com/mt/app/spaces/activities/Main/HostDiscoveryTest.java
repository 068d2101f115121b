/*
 * Starts the main screen with no host known and checks how it finds one. noHostYet clears both the
 * stored settings and the static host. hostBack puts the default host back, because the static
 * value outlives the test. When the server answers, the host is found, saved under "Domain" and
 * the site is loaded. When the server is stopped, the error page shows and nothing is loaded.
 */
package com.mt.app.spaces.activities.Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import com.mt.app.spaces.Const;
import com.mt.app.spaces.SiteRule;
import com.mt.app.spaces.SpacesApp;
import com.mt.app.spaces.Support;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** With no host known, the main screen looks for one through crossdomain.xml. */
@RunWith(RobolectricTestRunner.class)
public class HostDiscoveryTest {
    @Rule public SiteRule site = new SiteRule();

    @Before
    public void noHostYet() {
        Support.forget();
        // The static host is cleared by reflection, so it cannot supply a host either.
        ReflectionHelpers.setStaticField(Const.class, "host", null);
    }

    @After
    public void hostBack() {
        Const.setHost(Const.SPACES.HOST);
    }

    @Test
    public void firstStartFindsTheHostStoresItAndLoadsTheSite() throws Exception {
        MainActivity a = Support.launch(new Intent().putExtra("no_auth", true));
        Support.until(() -> Const.getHost() != null);
        assertEquals(Const.SPACES.HOST, Const.getHost());
        assertEquals(Const.SPACES.HOST, SpacesApp.getInstance().getSharedPreferences().getString("Domain", null));
        assertEquals(Const.getDomain(), a.webview.getUrl());
    }

    @Test
    public void noHostAnsweringShowsTheErrorPage() throws Exception {
        // With the server stopped, no host can be found.
        site.server.stop();
        MainActivity a = Support.launch(new Intent().putExtra("no_auth", true));
        // Child 1 of the flipper is the error page.
        Support.until(() -> a.flipper.getDisplayedChild() == 1);
        assertNull(Const.getHost());
        assertNull(a.webview.getUrl());
    }
}
