/*
 * Drives RestoreNickActivity through its stages. A nick or contact is typed, the test server sends
 * a code that the test reads back, and entering that code either finishes with an account or shows
 * the nick lists. Each stage is reached by pressing the same restore button and polling with
 * Support.until for the next stage's view, because requests answer off the main thread. When the
 * sign-in screen launched the restore, its result goes back there through receiveResult.
 */
package com.mt.app.spaces.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.mt.app.spaces.Api.ApiConst;
import com.mt.app.spaces.Api.ApiQuery;
import com.mt.app.spaces.Const;
import com.mt.app.spaces.R;
import com.mt.app.spaces.SiteRule;
import com.mt.app.spaces.Support;
import com.mt.app.spaces.User.Account.AppAccountManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Nick restore by a code sent to the contact, the result back to the sign-in screen. */
@RunWith(RobolectricTestRunner.class)
public class RestoreNickTest {
    @Rule public SiteRule site = new SiteRule();

    @Before
    public void signedOut() {
        Support.signOut();
    }

    /**
     * An empty Intent opens the screen on its own rather than from the sign-in screen; setup()
     * brings it to a resumed state.
     */
    static RestoreNickActivity open(Intent intent) {
        return Robolectric.buildActivity(RestoreNickActivity.class, intent).setup().get();
    }

    static EditText field(Activity a, int id) {
        return (EditText) a.findViewById(id);
    }

    /** Types into a field, presses the restore button and waits for the next stage's view. */
    static void step(Activity a, int fieldId, String text, int nextId) {
        field(a, fieldId).setText(text);
        a.findViewById(R.id.btnRestore).performClick();
        Support.until(() -> a.findViewById(nextId).isShown());
    }

    /**
     * The code is the last text the test server sent to that address, with its "Kod: " prefix
     * removed.
     */
    static String code(SiteRule site, String address) {
        return site.server.lastSent(address).replace("Kod: ", "");
    }

    /**
     * Depth-first search, root included, returning the first view whose text equals text exactly,
     * or null when none does.
     */
    static View withText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = withText(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Asks for a nick with a phone and an e-mail (3007), then picks the e-mail tab once it shows. */
    static void chooseEmail(RestoreNickActivity r) {
        field(r, R.id.restoreNickEdit).setText("Alisa");
        r.findViewById(R.id.btnRestore).performClick();
        View container = r.findViewById(R.id.container);
        // The e-mail label can exist before it is visible, so the wait checks both that it is
        // found and that it is shown.
        Support.until(() -> withText(container, r.getString(R.string.email)) != null && withText(container, r.getString(R.string.email)).isShown());
        ((View) withText(container, r.getString(R.string.email)).getParent()).performClick();
    }

    @Test
    public void nickWithPhoneAndEmailChoosesTheWayThenSignsIn() {
        AuthenticatorActivity auth = AuthenticatorTest.open(new Intent());
        auth.findViewById(R.id.restore_nick).performClick();
        ShadowActivity.IntentForResult request = shadowOf(auth).getNextStartedActivityForResult();
        RestoreNickActivity r = open(request.intent);
        chooseEmail(r);
        // With e-mail chosen, pressing restore again asks for the code to be sent to the account's
        // e-mail address.
        r.findViewById(R.id.btnRestore).performClick();
        Support.until(() -> r.findViewById(R.id.codeEdit).isShown());
        assertEquals(r.getString(R.string.send_code_on_email), ((TextView) r.findViewById(R.id.code_text_view)).getText().toString());
        field(r, R.id.codeEdit).setText(code(site, "alisa@mail.example"));
        r.findViewById(R.id.btnRestore).performClick();
        Support.until(r::isFinishing);
        assertEquals("Alisa", shadowOf(r).getResultIntent().getStringExtra("ACCOUNT_NAME"));

        // The restore screen's own result code and intent go back to the sign-in screen, which
        // then signs in under the returned name and opens the password settings page.
        shadowOf(auth).receiveResult(request.intent, shadowOf(r).getResultCode(), shadowOf(r).getResultIntent());
        Support.until(auth::isFinishing);
        assertEquals("Alisa", AppAccountManager.getInstance().getAccountUserName());
        assertEquals(Const.getDomain() + "settings/password/?daopv=1", shadowOf(auth).getNextStartedActivity().getStringExtra("url"));
    }

    @Test
    public void sharedPhoneListsItsNicksAndTheBlockedOnes() {
        RestoreNickActivity r = open(new Intent());
        step(r, R.id.restoreNickEdit, "+7 900 000-01-02", R.id.codeEdit);
        assertEquals(r.getString(R.string.send_code_on_phone), ((TextView) r.findViewById(R.id.code_text_view)).getText().toString());
        // A code sent to a phone that several nicks share leads to the list stage instead of
        // finishing.
        step(r, R.id.codeEdit, code(site, "79000000102"), R.id.users_list);
        ViewGroup users = (ViewGroup) r.findViewById(R.id.users_list);
        assertEquals(2, users.getChildCount());
        assertEquals(r.getString(R.string.nick_list_title_phone), ((TextView) r.findViewById(R.id.users_list_title)).getText().toString());
        ViewGroup blocked = (ViewGroup) r.findViewById(R.id.blocked_users_list);
        assertEquals(1, blocked.getChildCount());
        assertEquals("Zloy", ((TextView) blocked.getChildAt(0)).getText().toString());
        withText(users, "Gleb").performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(r).getResultCode());
        Intent result = shadowOf(r).getResultIntent();
        assertEquals("Gleb", result.getStringExtra("ACCOUNT_NAME"));
        assertEquals(8, result.getStringExtra("ACCOUNT_PASS").length());
    }

    @Test
    public void unknownContactAndWrongCodeShowTheirErrors() {
        RestoreNickActivity r = open(new Intent());
        EditText contact = field(r, R.id.restoreNickEdit);
        contact.setText("nobody@mail.example");
        r.findViewById(R.id.btnRestore).performClick();
        Support.until(() -> contact.getError() != null);
        assertEquals(ApiQuery.getCodeString(ApiConst.API_CODE.REG.ERR_WRONG_CONTACT), contact.getError().toString());
        // After the unknown contact, the same field takes a nick, and step waits for the code
        // stage.
        step(r, R.id.restoreNickEdit, "Vera", R.id.codeEdit);
        EditText code = field(r, R.id.codeEdit);
        code.setText("000000");
        r.findViewById(R.id.btnRestore).performClick();
        Support.until(() -> code.getError() != null);
        assertEquals(ApiQuery.getCodeString(ApiConst.API_CODE.REG.ERR_WRONG_CODE), code.getError().toString());
        // left at the code stage: the next restore screen starts over with the contact and offers the choice
        chooseEmail(open(new Intent()));
    }
}
