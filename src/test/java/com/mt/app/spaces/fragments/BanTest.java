/*
 * Covers the ban flow from a conversation. In the first test, a long tap on the peer's message
 * opens the action list, "Ban" brings up a dialog with the sender's name, and confirming it shows
 * a toast, closes the dialog and puts the can't-write banner under the text field. Reopening the
 * conversation checks that the site's own refusal shows in the same banner. The second test checks
 * which messages leave out the Ban action: one of the user's own and one in a system conversation.
 * It then bans with the first term in the spinner and reads the site's black list to confirm the
 * user and the term.
 */
package com.mt.app.spaces.fragments;

import static org.junit.Assert.*;

import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.mt.app.spaces.Api.ApiQuery;
import com.mt.app.spaces.Contact.ContactModel;
import com.mt.app.spaces.Contact.Message.MessageModel;
import com.mt.app.spaces.R;
import com.mt.app.spaces.SiteRule;
import com.mt.app.spaces.SpacesApp;
import com.mt.app.spaces.Support;
import com.mt.app.spaces.activities.MailDialogActivity;
import com.mt.app.spaces.classes.ItemAction;

import org.json.JSONObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** "Ban" on a received message opens BanFragment, which adds the sender to the black list. */
@RunWith(RobolectricTestRunner.class)
public class BanTest {
    /**
     * Provides the site server that stores the black list and the messages these tests read.
     */
    @Rule public SiteRule site = new SiteRule();

    /**
     * Resolves a string resource through the app, so that labels and toasts are compared in the
     * app's language.
     */
    static String s(int res) {
        return SpacesApp.getInstance().getString(res);
    }

    @Test
    public void bannedSenderCanNoLongerBeWritten() throws Exception {
        Support.signIn("Alisa", "alisa123");
        MailDialogActivity a = Support.open(Support.contact(102, "Boris"));
        // The message has to be in the list before it can be tapped, so the test waits for the
        // server's conversation to load.
        Support.until(() -> ComposeTest.find(a, "Привет! Как дела?") != null);
        // The click handler is given a null view, so the action list is built from the model
        // alone.
        a.getDialog().onListItemClick(null, ComposeTest.find(a, "Привет! Как дела?"));
        // Chooses the action by its localized label, not by its position, so other actions can be
        // added without breaking this step.
        Support.pick(s(R.string.ban));
        // The dialog counts as up only when it has the user_value view, so this does not grab an
        // earlier dialog.
        Support.until(() -> ShadowDialog.getLatestDialog().findViewById(R.id.user_value) != null); // the fragment's dialog is up
        AlertDialog ban = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Boris", ((TextView) ban.findViewById(R.id.user_value)).getText().toString());
        ban.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Support.until(() -> s(R.string.user_has_been_banned).equals(ShadowToast.getTextOfLatestToast()));
        // After the ban succeeds, the fragment's dialog is dismissed.
        assertFalse(ban.isShowing());
        TextView cwe = a.getTextarea().getView().findViewById(R.id.cwe);
        assertEquals(View.VISIBLE, cwe.getVisibility());
        // The banner text comes from a local string straight after the ban, before the site is
        // asked again.
        assertEquals(s(R.string.this_user_was_banned), cwe.getText().toString());
        // the server agrees: the conversation opened again carries its can't-write error
        MailDialogActivity again = Support.open(Support.contact(102, "Boris"));
        TextView cwe2 = again.getTextarea().getView().findViewById(R.id.cwe);
        Support.until(() -> cwe2.getVisibility() == View.VISIBLE);
        // When the conversation is reopened, the banner holds the server's error text, which names
        // the black list.
        assertTrue(cwe2.getText().toString().contains("чёрный список"));
    }

    /**
     * Checks the actions offered for item 0 by their localized names. Returns true only if one of
     * them is Ban.
     */
    static boolean offersBan(MessageModel m) {
        for (ItemAction action : m.getItemActions(0)) if (s(R.string.ban).equals(action.getName())) return true;
        return false;
    }

    @Test
    public void ownAndSystemMessagesOfferNoBanAndTheChosenTermGoesToTheSite() throws Exception {
        Support.signIn("Alisa", "alisa123");
        MailDialogActivity boris = Support.open(Support.contact(102, "Boris"));
        Support.until(() -> ComposeTest.find(boris, "Привет, Борис!") != null);
        assertFalse(offersBan(ComposeTest.find(boris, "Привет, Борис!")));
        // Builds a system contact straight from JSON (id 1, system true) instead of using the
        // Support helper.
        MailDialogActivity spaces = Support.open(new ContactModel(new JSONObject("{\"nid\":1,\"user_id\":1,\"name\":\"Spaces\",\"system\":true}")));
        Support.until(() -> ComposeTest.find(spaces, "Добро пожаловать на Spaces!") != null);
        assertFalse(offersBan(ComposeTest.find(spaces, "Добро пожаловать на Spaces!")));

        MailDialogActivity vera = Support.open(Support.contact(103, "Vera"));
        Support.until(() -> ComposeTest.find(vera, "Напиши, как сможешь") != null);
        vera.getDialog().onListItemClick(null, ComposeTest.find(vera, "Напиши, как сможешь"));
        Support.pick(s(R.string.ban));
        Support.until(() -> ShadowDialog.getLatestDialog().findViewById(R.id.user_value) != null);
        AlertDialog ban = (AlertDialog) ShadowDialog.getLatestDialog();
        ((Spinner) ban.findViewById(R.id.time_value)).setSelection(0); // one hour
        ban.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Support.until(() -> !ban.isShowing());
        // Queries the site's blacklist action and takes the text of the first row in its list
        // widget.
        JSONObject row = Support.call(ApiQuery.get(ApiQuery.getAction("blacklist"))).getJSONObject("list_widget").getJSONArray("items").getJSONObject(0).getJSONObject("text");
        assertTrue(row.getString("text").endsWith("Vera"));
        // The right text starts with "до ", meaning the chosen one-hour term reached the site as
        // an end time.
        assertTrue(row.getString("right_text").startsWith("до "));
    }
}
