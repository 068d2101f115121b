/*
 * Sends the page's prompt() calls to the main screen's bridge through Support.prompt and checks
 * the reply, the JavaScript the screen evaluates, the activities it starts and the account state.
 * signedIn signs in, launches the main screen and waits until the top counter for 1 is above zero,
 * which shows the signed-in load has run. It then resets that counter to 0, so a test can wait on
 * it again. lastStarted clears Robolectric's record of started activities, so each check sees only
 * what its own prompt started.
 */
package com.mt.app.spaces.activities.Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.mt.app.spaces.Const;
import com.mt.app.spaces.Contact.ContactModel;
import com.mt.app.spaces.SiteRule;
import com.mt.app.spaces.SpacesApp;
import com.mt.app.spaces.Support;
import com.mt.app.spaces.User.Account.AppAccountManager;
import com.mt.app.spaces.activities.AuthenticatorActivity;
import com.mt.app.spaces.activities.ContactsActivity;
import com.mt.app.spaces.activities.MailDialogActivity;
import com.mt.app.spaces.classes.SpacCookieManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The page's prompt() bridge, MainWebChromeClient.onJsPrompt. */
@RunWith(RobolectricTestRunner.class)
public class PageBridgeTest {
    static final String SITE = "http://spaces.example/";
    @Rule public SiteRule site = new SiteRule();
    MainActivity a;
    SpacesApp app;

    @Before
    public void signedIn() throws Exception {
        Support.signIn("Alisa", "alisa123");
        a = Support.launch(null);
        app = SpacesApp.getInstance();
        Support.until(() -> app.getTopCount(1) > 0);
        app.setTopCount(1, 0);
    }

    /** The last activity started through the app, skipping the earlier ones. */
    Intent lastStarted() {
        Intent last = null;
        // Drains every recorded start, so none is left for the next call, and returns the first
        // one the shadow hands back. It returns null when nothing was started.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) if (last == null) last = i;
        return last;
    }

    @Test
    public void initOfThePageUserSignsTheAppInAndAnswersParams() throws Exception {
        AppAccountManager.getInstance().clearUserAuth(); // signed in on the site only: the page keeps its sid
        Support.idle();
        // init answers "", and while the app is not yet signed in it tells the page hideHeader is
        // false.
        assertEquals("", Support.prompt(a, SITE, "init", "{\"nid\":101}"));
        assertEquals("SpacesApp.onParams({\"hideHeader\":false});void(0);", shadowOf(a.webview).getLastEvaluatedJavascript());
        Support.until(() -> app.getTopCount(1) > 0);
        // The app signs in from the page's session, as user 101.
        assertEquals(101, (int) AppAccountManager.getInstance().getUserId());
        assertEquals("", Support.prompt(a, SITE, "init", "{\"nid\":101}"));
        // Once the app is signed in, a second init tells the page to hide its header.
        assertEquals("SpacesApp.onParams({\"hideHeader\":true});void(0);", shadowOf(a.webview).getLastEvaluatedJavascript());
    }

    @Test
    public void initWithAGoneSessionSignsOutHere() throws Exception {
        // The sid cookie is replaced with an unknown session and synced into the WebView's cookie
        // store before init runs.
        SpacCookieManager.getInstance().addCookie("sid", "gone", Const.getHost());
        SpacCookieManager.getInstance().syncDefaultCookieManager();
        Support.prompt(a, SITE, "init", "{\"nid\":101}");
        Support.until(() -> !AppAccountManager.getInstance().isAuth());
    }

    @Test
    public void goOpensNativeScreensAndTellsThePage() throws Exception {
        // go answers "1" when it opens a native screen. contact_list passes List 2 as the "list"
        // extra and closes the main screen.
        assertEquals("1", Support.prompt(a, SITE, "go", "{\"name\":\"Mail\",\"action\":\"contact_list\",\"List\":2}"));
        Intent contacts = lastStarted();
        assertEquals(ContactsActivity.class.getName(), contacts.getComponent().getClassName());
        assertEquals(2, contacts.getIntExtra("list", -1));
        assertTrue(a.isFinishing());

        // message_list with a user passes the user's name to the started screen.
        assertEquals("1", Support.prompt(a, SITE, "go", "{\"name\":\"Mail\",\"action\":\"message_list\",\"user\":\"Vera\"}"));
        assertEquals("Vera", lastStarted().getStringExtra("name"));

        // message_list with a Contact id first loads the contact in a task, so the conversation
        // screen starts later, with the contact in the "data" extra.
        assertEquals("1", Support.prompt(a, SITE, "go", "{\"name\":\"Mail\",\"action\":\"message_list\",\"Contact\":102}"));
        assertNull(lastStarted()); // only the task opens it, with the contact; its result waits for the main looper, not run yet
        Support.until(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent dialog = shadowOf(app).getNextStartedActivity();
        assertEquals(MailDialogActivity.class.getName(), dialog.getComponent().getClassName());
        assertEquals("Boris", ((ContactModel) dialog.getParcelableExtra("data")).getName());

        assertEquals("1", Support.prompt(a, SITE, "go", "{\"name\":\"Reg\",\"action\":\"authorization\"}"));
        // The authorization action opens the sign-in screen.
        assertEquals(AuthenticatorActivity.class.getName(), lastStarted().getComponent().getClassName());

        // An action the bridge does not handle answers "" and starts nothing.
        assertEquals("", Support.prompt(a, SITE, "go", "{\"name\":\"Lenta\",\"action\":\"index\"}"));
        assertNull(lastStarted());
    }

    @Test
    public void goLogoutEndsTheSessionAndRestartsTheMainScreen() throws Exception {
        // logout signs the app out, starts a new main screen and closes this one.
        assertEquals("1", Support.prompt(a, SITE, "go", "{\"name\":\"Index\",\"action\":\"logout\"}"));
        Support.until(() -> !AppAccountManager.getInstance().isAuth());
        Intent main = lastStarted();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void pageSwitchesFullscreenPullToRefreshAndClosesTheApp() {
        View bar = a.findViewById(com.mt.app.spaces.R.id.action_bar);
        Support.prompt(a, SITE, "fullscreen", "{\"enable\":true}");
        // Fullscreen sets the decor view's fullscreen flag and hides the action bar's menu button;
        // turning it off shows the button again.
        assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN, a.getWindow().getDecorView().getSystemUiVisibility());
        assertFalse(bar.findViewById(com.mt.app.spaces.R.id.menu_menu).isShown());
        Support.prompt(a, SITE, "fullscreen", "{\"enable\":false}");
        assertTrue(bar.findViewById(com.mt.app.spaces.R.id.menu_menu).isShown());

        Support.prompt(a, SITE, "pullToRefresh", "{\"enable\":false}");
        // The page can turn pull-to-refresh off.
        assertFalse(a.swipeRefreshLayout.isEnabled());
        Support.prompt(a, SITE, "log", "текст");
        // closeApp finishes the main screen.
        Support.prompt(a, SITE, "closeApp", "");
        assertTrue(a.isFinishing());
    }

    @Test
    public void aPageOfAnotherHostGetsNoBridge() {
        // A page on another host gets "" and no action.
        assertEquals("", Support.prompt(a, "http://other.example/", "go", "{\"name\":\"Reg\",\"action\":\"authorization\"}"));
        // A host that only begins with the site's name is refused too.
        Support.prompt(a, "http://spaces.example.other.example/", "closeApp", "");
        assertNull(lastStarted());
        assertFalse(a.isFinishing());
    }
}
