/*
 * Tests the new-contact dialog that ContactsActivity opens. A nick or mail address typed into it
 * either opens MailDialogActivity with the resolved ContactModel, or keeps the dialog open with an
 * error. The list field holds the activity, so further dialogs can be opened after one closes.
 * Private views of the dialog fragment are read by field name, and the write helper combines
 * typing, pressing the button and reading the started activity. One test also sends from the
 * resulting conversation to an outside address and checks what the site delivered there.
 */
package com.mt.app.spaces.activities.Contacts;

import static com.mt.app.spaces.Support.signIn;
import static com.mt.app.spaces.Support.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.support.v4.app.Fragment;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.mt.app.spaces.Contact.ContactModel;
import com.mt.app.spaces.R;
import com.mt.app.spaces.SiteRule;
import com.mt.app.spaces.Support;
import com.mt.app.spaces.activities.Contacts.fragments.NewContactFragment;
import com.mt.app.spaces.activities.ContactsActivity;
import com.mt.app.spaces.activities.MailDialogActivity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** A new contact found by nick or address, against the stand-in site (Boris has one contact, Alisa). */
@RunWith(RobolectricTestRunner.class)
public class NewContactTest {
    @Rule public SiteRule site = new SiteRule();

    @After
    public void close() throws Exception {
        Support.closeAll();
    }

    /**
     * Set by openDialog, or directly by a test, before any helper runs. The helpers read fragments
     * and started activities from it.
     */
    ContactsActivity list;

    AlertDialog openDialog() throws Exception {
        signIn("Boris", "boris123");
        // The contact list is shown with a null intent, so no folder or name extra is given.
        list = Support.show(ContactsActivity.class, null).get();
        return newContact();
    }

    AlertDialog newContact() throws Exception {
        list.findViewById(R.id.new_contact_btn).performClick();
        // Waits until the latest dialog is an AlertDialog that is showing, since the dialog
        // appears after the click and a closed one may still be the latest.
        until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** A view of the shown NewContactFragment: mContact (the field) or mError. */
    <T> T view(String name) {
        // Only an added NewContactFragment counts, so a fragment left from a closed dialog is
        // skipped. If none is found, the test fails.
        for (Fragment f : list.getSupportFragmentManager().getFragments())
            if (f instanceof NewContactFragment && f.isAdded()) return ReflectionHelpers.getField(f, name);
        throw new AssertionError("no dialog");
    }

    /** Types the text and presses "write": the contact the conversation opens with, or null. */
    ContactModel write(AlertDialog d, String text) throws Exception {
        this.<AutoCompleteTextView>view("mContact").setText(text);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The wait ends on either outcome of pressing write: the dialog closes, or its error view
        // becomes visible.
        until(() -> !d.isShowing() || this.<View>view("mError").getVisibility() == View.VISIBLE);
        Intent next = shadowOf(list).getNextStartedActivity();
        // No started activity means the entry was refused. Otherwise it must be MailDialogActivity
        // with the contact under data.
        if (next == null) return null;
        assertEquals(MailDialogActivity.class.getName(), next.getComponent().getClassName());
        return next.getParcelableExtra("data");
    }

    @Test
    public void nickFoundOnTheSiteOpensANewConversation() throws Exception {
        AlertDialog d = openDialog();
        // Vera is not among Boris's contacts, so the contact comes back marked new, with user id
        // 103.
        ContactModel vera = write(d, "Vera");
        assertEquals("Vera", vera.getName());
        assertEquals(103, vera.getUserId());
        assertTrue(vera.isNew());
        assertFalse(d.isShowing());
    }

    @Test
    public void suggestionsExistingContactsAndAddresses() throws Exception {
        AlertDialog d = openDialog();
        AutoCompleteTextView field = view("mContact");
        field.setText("Al");
        // Suggestions come from Boris's existing contacts, and only Alisa matches "Al".
        until(() -> field.getAdapter().getCount() == 1);
        assertEquals("Alisa", field.getAdapter().getItem(0));

        ContactModel alisa = write(d, "Alisa");
        // An existing contact comes back with outer id 101 and is not marked new.
        assertEquals(101, alisa.getOuterId());
        assertFalse(alisa.isNew());

        // A site mail address resolves to Vera's user id 103. newContact opens a fresh dialog
        // because the previous one has closed.
        ContactModel vera = write(newContact(), "vera@spaces.ru");
        assertEquals(103, vera.getUserId());

        // An outside address becomes a new external contact named by the address itself.
        ContactModel outside = write(newContact(), "drug@mail.example");
        assertEquals("drug@mail.example", outside.getName());
        assertTrue(outside.isExternal() && outside.isNew());
        // the conversation with it sends to the address
        MailDialogActivity talk = Support.show(MailDialogActivity.class, new Intent().putExtra("data", outside)).get();
        talk.getTextarea().getEditText().setText("Привет");
        talk.getTextarea().getView().findViewById(R.id.send).performClick();
        // Support.shown finds the message by its text. The wait ends once the message exists and
        // is no longer sending.
        until(() -> Support.shown("Привет") != null && !Support.shown("Привет").isSending());
        assertFalse(Support.shown("Привет").isError());
        // What the site delivered to the address is the text prefixed with the sender's name and a
        // colon.
        assertEquals("Boris: Привет", site.server.lastSent("drug@mail.example"));
    }

    @Test
    public void unknownNickEmptyFieldAndBadAddressKeepTheDialogWithAnError() throws Exception {
        AlertDialog d = openDialog();
        TextView error = view("mError");
        // Each bad entry returns null and puts its own text in the same error view: an unknown
        // nick, an empty field, and an address with the wrong format.
        assertNull(write(d, "Nikto"));
        assertEquals(list.getString(R.string.user_not_found), error.getText().toString());
        assertNull(write(d, ""));
        assertEquals(list.getString(R.string.need_contact_name), error.getText().toString());
        assertNull(write(d, "drug@mail"));
        assertEquals(list.getString(R.string.wrong_email_format), error.getText().toString());
        assertTrue(d.isShowing() && error.getVisibility() == View.VISIBLE);
    }

    @Test
    public void nameFromTheSitesPageOpensTheConversationAtOnce() throws Exception {
        signIn("Boris", "boris123");
        // A name extra makes the activity open the conversation with that user by itself, without
        // the dialog.
        list = Support.show(ContactsActivity.class, new Intent().putExtra("name", "Vera")).get();
        until(() -> shadowOf(list).peekNextStartedActivity() != null);
        assertEquals("Vera", ((ContactModel) shadowOf(list).getNextStartedActivity().getParcelableExtra("data")).getName());
    }
}
