/*
 * Drives AuthenticatorActivity, the sign-in screen, against the site that SiteRule provides. It
 * covers a successful sign-in, empty-field errors, the limit on wrong passwords, the OAuth
 * provider buttons and the platform's add-account flow. Tests fill the login and password fields
 * and click the login button through small helpers. Anything that depends on the server's answer
 * is awaited with Support.until rather than asserted right after the click. Each test starts
 * signed out, so the accounts store is empty at the start.
 */
package com.mt.app.spaces.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.EditText;

import com.mt.app.spaces.Api.ApiConst;
import com.mt.app.spaces.Api.ApiQuery;
import com.mt.app.spaces.Const;
import com.mt.app.spaces.R;
import com.mt.app.spaces.SiteRule;
import com.mt.app.spaces.SpacesApp;
import com.mt.app.spaces.Support;
import com.mt.app.spaces.User.Account.AppAccountManager;
import com.mt.app.spaces.User.Account.AuthenticatorService;
import com.mt.app.spaces.activities.Main.MainActivity;
import com.mt.app.spaces.oauth.OAuthConst;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The sign-in screen against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AuthenticatorTest {
    @Rule public SiteRule site = new SiteRule();

    @Before
    public void signedOut() {
        Support.signOut();
    }

    /**
     * Runs the activity through Robolectric's setup sequence with the given intent. The
     * add-account test passes the intent returned by the authenticator so the activity receives
     * its extras.
     */
    static AuthenticatorActivity open(Intent intent) {
        return Robolectric.buildActivity(AuthenticatorActivity.class, intent).setup().get();
    }

    static EditText field(AuthenticatorActivity a, int id) {
        return (EditText) a.findViewById(id);
    }

    /**
     * Both fields are set before the click because the login handler reads them at click time.
     */
    static void signIn(AuthenticatorActivity a, String login, String password) {
        field(a, R.id.editLogin).setText(login);
        field(a, R.id.editPassword).setText(password);
        a.findViewById(R.id.btnLogin).performClick();
    }

    @Test
    public void signsInAndOpensTheSite() {
        AuthenticatorActivity a = open(new Intent());
        signIn(a, "Alisa", "alisa123");
        // The activity finishing is the sign-in signal. The next activity it started must then be
        // MainActivity.
        Support.until(a::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        AppAccountManager accounts = AppAccountManager.getInstance();
        assertEquals("Alisa", accounts.getAccountUserName());
        assertEquals("Alisa", SpacesApp.getInstance().getUserModel().getName());
        // The app's current sid must equal the sid stored with the account. The WebView cookies
        // for the site's domain must carry both that sid and user_id=101, the seeded user's id.
        assertEquals(accounts.getUserSid(), SpacesApp.getInstance().getSid());
        String cookies = android.webkit.CookieManager.getInstance().getCookie(Const.getDomain());
        assertTrue(cookies, cookies.contains("sid=" + accounts.getUserSid()) && cookies.contains("user_id=101"));
    }

    @Test
    public void emptyFieldsShowTheirErrors() {
        AuthenticatorActivity a = open(new Intent());
        // With both fields empty, each field shows its own error string and the activity stays
        // open.
        signIn(a, "", "");
        assertEquals(a.getString(R.string.empty_login), field(a, R.id.editLogin).getError().toString());
        assertEquals(a.getString(R.string.empty_password), field(a, R.id.editPassword).getError().toString());
        assertFalse(a.isFinishing());
    }

    @Test
    public void wrongPasswordShowsTheCodeThenTooOften() {
        AuthenticatorActivity a = open(new Intent());
        // The expected alert is the text ApiQuery derives from the API's wrong-login-or-password
        // code.
        String wrong = ApiQuery.getCodeString(ApiConst.API_CODE.AUTH.ERR_WRONG_LOGIN_OR_PASSWORD);
        // Five wrong passwords each show that alert. The sixth attempt, with the right password,
        // is expected to be refused with too_often_auth and to leave no account.
        for (int i = 0; i < 5; i++) {
            // The dialog showing before this attempt is handed to Support.alert, so the alert read
            // is the one raised by this click.
            Dialog before = ShadowDialog.getLatestDialog();
            signIn(a, "Alisa", "wrong" + i);
            assertEquals(wrong, Support.alert(before));
        }
        Dialog before = ShadowDialog.getLatestDialog();
        signIn(a, "Alisa", "alisa123");
        assertEquals(a.getString(R.string.too_often_auth), Support.alert(before));
        assertFalse(a.isFinishing() || AppAccountManager.getInstance().isAuth());
    }

    @Test
    public void oauthButtonsOpenTheServersLinks() {
        // mProvidersLinks is static, so it is cleared first. Otherwise, links loaded by an earlier
        // test would satisfy the wait below at once.
        AuthenticatorActivity.mProvidersLinks.clear();
        AuthenticatorActivity a = open(new Intent());
        // Waits until there is one link for each entry in OAuthConst.PROVIDER_TO_LINK_NAME.
        Support.until(() -> AuthenticatorActivity.mProvidersLinks.size() == OAuthConst.PROVIDER_TO_LINK_NAME.size());
        a.findViewById(R.id.odnk).performClick();
        // The started activity is read from the application, not the sign-in activity. It must
        // carry the provider's url and no_auth set to true.
        Intent main = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("http://spaces.example/oauth/ok/", main.getStringExtra("url"));
        assertTrue(main.getBooleanExtra("no_auth", false));
    }

    @Test
    public void addAccountFlowGetsTheSignedInAccount() throws Exception {
        // The platform's part: bind the authenticator service, ask it to add an account, start its intent.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCOUNT_MANAGER");
        // Binding with the AccountAuthenticator action returns the binder that the account
        // framework uses to reach the authenticator.
        IBinder binder = Robolectric.buildService(AuthenticatorService.class).create().get()
                .onBind(new Intent("android.accounts.AccountAuthenticator"));
        // A one-slot array lets the anonymous response record what comes back. onError stores an
        // empty Bundle, so a waiting check still ends and the name assertions then fail.
        Bundle[] result = new Bundle[1];
        IAccountAuthenticatorResponse response = new IAccountAuthenticatorResponse.Stub() {
            @Override public void onResult(Bundle value) { result[0] = value; }
            @Override public void onRequestContinued() { }
            @Override public void onError(int code, String message) { result[0] = new Bundle(); }
        };
        // Asking to add an account of the app's type returns a Bundle with the login intent under
        // KEY_INTENT rather than an account.
        IAccountAuthenticator.Stub.asInterface(binder).addAccount(response, "com.mt.app.spaces", null, null, new Bundle());
        Intent login = result[0].getParcelable(AccountManager.KEY_INTENT);
        // Clearing the slot means the wait below only ends on the second result, which is
        // delivered through the same response after sign-in.
        result[0] = null;
        signIn(open(login), "Boris", "boris123");
        Support.until(() -> result[0] != null);
        assertEquals("Boris", result[0].getString(AccountManager.KEY_ACCOUNT_NAME));
        assertEquals("com.mt.app.spaces", result[0].getString(AccountManager.KEY_ACCOUNT_TYPE));
    }
}
