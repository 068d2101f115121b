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
import com.mt.app.spaces.SpacesApp;
import com.mt.app.spaces.activities.MailDialogActivity;
import com.mt.app.spaces.classes.ItemAction;

import org.json.JSONObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J30: "ban" on a received message opens BanFragment, which adds the sender to the black list (E39). */
@RunWith(RobolectricTestRunner.class)
public class BanTest {
    @Rule public Rig site = new Rig();

    static String s(int res) {
        return SpacesApp.getInstance().getString(res);
    }

    static void pick(AlertDialog menu, String label) {
        ListAdapter rows = menu.getListView().getAdapter();
        for (int k = 0; k < rows.getCount(); k++)
            if (label.equals(rows.getItem(k).toString())) {
                menu.getListView().performItemClick(null, k, 0);
                return;
            }
        fail(label);
    }

    @Test
    public void bannedSenderCanNoLongerBeWritten() throws Exception {
        Rig.signIn("Alisa", "alisa123");
        MailDialogActivity a = Rig.open(Rig.contact(102, "Boris"));
        Rig.until(() -> ComposeTest.find(a, "Привет! Как дела?") != null);
        a.getDialog().onListItemClick(null, ComposeTest.find(a, "Привет! Как дела?"));
        pick((AlertDialog) ShadowDialog.getLatestDialog(), s(R.string.ban));
        Rig.until(() -> ShadowDialog.getLatestDialog().findViewById(R.id.user_value) != null); // the fragment's dialog is up
        AlertDialog ban = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Boris", ((TextView) ban.findViewById(R.id.user_value)).getText().toString());
        ban.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Rig.until(() -> s(R.string.user_has_been_banned).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ban.isShowing());
        TextView cwe = a.getTextarea().getView().findViewById(R.id.cwe);
        assertEquals(View.VISIBLE, cwe.getVisibility());
        assertEquals(s(R.string.this_user_was_banned), cwe.getText().toString());
        // the server agrees: the conversation opened again carries its can't-write error
        MailDialogActivity again = Rig.open(Rig.contact(102, "Boris"));
        TextView cwe2 = again.getTextarea().getView().findViewById(R.id.cwe);
        Rig.until(() -> cwe2.getVisibility() == View.VISIBLE);
        assertTrue(cwe2.getText().toString().contains("чёрный список"));
    }

    static boolean offersBan(MessageModel m) {
        for (ItemAction action : m.getItemActions(0)) if (s(R.string.ban).equals(action.getName())) return true;
        return false;
    }

    @Test
    public void ownAndSystemMessagesOfferNoBanAndTheChosenTermGoesToTheSite() throws Exception {
        Rig.signIn("Alisa", "alisa123");
        MailDialogActivity boris = Rig.open(Rig.contact(102, "Boris"));
        Rig.until(() -> ComposeTest.find(boris, "Привет, Борис!") != null);
        assertFalse(offersBan(ComposeTest.find(boris, "Привет, Борис!")));
        MailDialogActivity spaces = Rig.open(new ContactModel(new JSONObject("{\"nid\":1,\"user_id\":1,\"name\":\"Spaces\",\"system\":true}")));
        Rig.until(() -> ComposeTest.find(spaces, "Добро пожаловать на Spaces!") != null);
        assertFalse(offersBan(ComposeTest.find(spaces, "Добро пожаловать на Spaces!")));

        MailDialogActivity vera = Rig.open(Rig.contact(103, "Vera"));
        Rig.until(() -> ComposeTest.find(vera, "Напиши, как сможешь") != null);
        vera.getDialog().onListItemClick(null, ComposeTest.find(vera, "Напиши, как сможешь"));
        pick((AlertDialog) ShadowDialog.getLatestDialog(), s(R.string.ban));
        Rig.until(() -> ShadowDialog.getLatestDialog().findViewById(R.id.user_value) != null);
        AlertDialog ban = (AlertDialog) ShadowDialog.getLatestDialog();
        ((Spinner) ban.findViewById(R.id.time_value)).setSelection(0); // one hour
        ban.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Rig.until(() -> !ban.isShowing());
        JSONObject row = Rig.call(ApiQuery.get(ApiQuery.getAction("blacklist"))).getJSONObject("list_widget").getJSONArray("items").getJSONObject(0).getJSONObject("text");
        assertTrue(row.getString("text").endsWith("Vera"));
        assertTrue(row.getString("right_text").startsWith("до "));
    }
}
