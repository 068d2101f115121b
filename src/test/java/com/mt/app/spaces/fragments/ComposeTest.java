/*
 * Covers the text field and send button of a conversation. The static helpers open a view into the
 * message list and send text, and the other test classes reuse them. The tests check four
 * outcomes: a successful send that takes the server's id, a refusal with code 2009 that removes
 * the message and shows a banner linking to the black list, any other error code marking the
 * message as failed, and the limits of 20000 characters and 10 attachments.
 */
package com.mt.app.spaces.fragments;

import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.mt.app.spaces.Api.ApiQuery;
import com.mt.app.spaces.Contact.Message.MessageModel;
import com.mt.app.spaces.Files.FilePickModel;
import com.mt.app.spaces.R;
import com.mt.app.spaces.SiteRule;
import com.mt.app.spaces.Support;
import com.mt.app.spaces.activities.MailDialogActivity;
import com.mt.app.spaces.adapters.BaseRecyclerAdapter;
import com.mt.app.spaces.base.Model.SortedModel;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

/** The conversation's text field and send button, MessagesController.sendMessage. */
@RunWith(RobolectricTestRunner.class)
public class ComposeTest {
    @Rule public SiteRule site = new SiteRule();

    /**
     * Gets the adapter of the conversation's list, which the other helpers and tests read items
     * from.
     */
    static BaseRecyclerAdapter<?, ?> list(MailDialogActivity a) {
        return (BaseRecyclerAdapter<?, ?>) a.getDialog().getListView().getAdapter();
    }

    /**
     * Scans the adapter items in order and returns the first message whose text matches exactly,
     * or null. Null items are skipped, and every other item is cast to MessageModel.
     */
    static MessageModel find(MailDialogActivity a, String text) {
        for (SortedModel m : list(a).getItems().toArray())
            if (m != null && text.equals(((MessageModel) m).getText())) return (MessageModel) m;
        return null;
    }

    /**
     * Sets the text and then clicks send, the same path a user's tap takes.
     */
    static void send(MailDialogActivity a, String text) {
        a.getTextarea().getEditText().setText(text);
        a.getTextarea().getView().findViewById(R.id.send).performClick();
    }

    @Test
    public void sentTextReachesThePeerAndTakesTheServersId() throws Exception {
        Support.signIn("Alisa", "alisa123");
        MailDialogActivity a = Support.open(Support.contact(102, "Boris"));
        send(a, "Как дела?");
        // the server's message and then its contact are taken after the sending mark is dropped
        Support.until(() -> find(a, "Как дела?") != null && !find(a, "Как дела?").isSending() && a.getData().getOutCnt() == 3);
        MessageModel m = find(a, "Как дела?");
        // Reads the message the server stored for peer 102 from user 101 to check what it
        // received.
        JSONObject got = new JSONObject(site.server.lastMessage(102, 101));
        assertEquals("Как дела?", got.getString("text"));
        // After the server confirms, the local model has the nid the server gave it as its outer
        // id.
        assertEquals(got.getInt("nid"), m.getOuterId());
        assertFalse(m.isError());
        // A successful send clears the field.
        assertEquals("", a.getTextarea().getEditText().getText().toString());
        assertEquals(3, a.getData().getOutCnt());
    }

    @Test
    public void cantWriteDropsTheMessageAndTheBannerLinksToTheBlackList() throws Exception {
        Support.signIn("Vera", "vera123"); // Vera has Zloy in her black list
        MailDialogActivity a = Support.open(Support.contact(105, "Zloy"));
        send(a, "Эй");
        // Waits for the toast that matches API code 2009, the refusal code this case gets.
        Support.until(() -> ApiQuery.getCodeString(2009).equals(ShadowToast.getTextOfLatestToast()));
        // A refused message is removed from the list instead of being marked failed.
        Support.until(() -> find(a, "Эй") == null);
        assertNull(site.server.lastMessage(103, 105));
        TextView cwe = a.getTextarea().getView().findViewById(R.id.cwe);
        assertEquals(View.VISIBLE, cwe.getVisibility());
        Spanned banner = (Spanned) cwe.getText();
        ClickableSpan[] link = banner.getSpans(0, banner.length(), ClickableSpan.class);
        // The banner's single clickable span covers exactly the words "чёрный список".
        assertEquals("чёрный список", banner.subSequence(banner.getSpanStart(link[0]), banner.getSpanEnd(link[0])).toString());
        link[0].onClick(cwe);
        Intent next = shadowOf(a).getNextStartedActivity();
        // The link opens the host activity with BlackListFragment named in its "fragment" extra.
        assertEquals(BlackListFragment.class.getName(), next.getStringExtra("fragment"));
    }

    @Test
    public void otherCodesMarkTheMessageFailed() throws Exception {
        Support.signIn("Alisa", "alisa123");
        // Contact 999 is not among the server's users, so the send fails with a code other than
        // 2009.
        MailDialogActivity a = Support.open(Support.contact(999, "Nikto"));
        send(a, "Ау");
        // Unlike a refusal, this failure keeps the message, sets its error flag and clears its
        // sending flag.
        Support.until(() -> find(a, "Ау") != null && find(a, "Ау").isError());
        assertFalse(find(a, "Ау").isSending());
        assertEquals(ApiQuery.getCodeString(3), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void textStopsAt20000CharsAndAttachmentsAt10() throws Exception {
        Support.signIn("Alisa", "alisa123");
        MailDialogActivity a = Support.open(Support.contact(102, "Boris"));
        // Five characters over the limit. The field keeps the first 20000.
        char[] text = new char[20005];
        Arrays.fill(text, 'я');
        a.getTextarea().getEditText().setText(new String(text));
        assertEquals(20000, a.getTextarea().getEditText().length());
        ArrayList<FilePickModel> picked = new ArrayList<>();
        // Eleven picked files, one over the limit, all passed back through request code 1006 as
        // one "list" extra.
        for (int k = 0; k < 11; k++) {
            FilePickModel f = new FilePickModel();
            f.setOuterId(4001 + k);
            f.setPreviewUrl("http://spaces.example/p/" + (4001 + k) + ".128.128.jpg");
            picked.add(f);
        }
        a.getTextarea().onActivityResult(1006, Activity.RESULT_OK, new Intent().putExtra("list", picked));
        assertEquals(10, a.getTextarea().getAttachmentEditView().size());
        // Once the tenth attachment is added, the attach button is hidden.
        assertEquals(View.GONE, a.getTextarea().getAttachButton().getVisibility());
    }
}
