/*
 * Drives the conversation screen under Robolectric. The app signs in one user and opens a
 * conversation by tapping its row in the contact list. Other users act through HTTP calls made by
 * Peer objects, and each test waits with until for the screen or the server to show the result.
 * Static helpers read the screen's recycler adapter: they join the rendered message texts, find a
 * message by its rendered text, or tap it to open its action menu. lastNotRead and lp read the
 * server's state directly, without going through the screen. close() runs after every test and
 * shuts whatever Support opened, so screens and connections do not carry into the next test.
 */
package com.mt.app.spaces.activities;

import static com.mt.app.spaces.Support.items;
import static com.mt.app.spaces.Support.pick;
import static com.mt.app.spaces.Support.row;
import static com.mt.app.spaces.Support.signIn;
import static com.mt.app.spaces.Support.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.EditText;

import com.mt.app.spaces.Contact.Message.MessageModel;
import com.mt.app.spaces.R;
import com.mt.app.spaces.SiteRule;
import com.mt.app.spaces.SpacesApp;
import com.mt.app.spaces.Support;
import com.mt.app.spaces.Support.Peer;
import com.mt.app.spaces.User.Account.AppAccountManager;
import com.mt.app.spaces.adapters.BaseRecyclerAdapter;
import com.mt.app.spaces.fragments.BanFragment;
import com.mt.app.spaces.html.spans.SpacesQuoteSpan;
import com.mt.app.spaces.html.spans.TagImageSpan;
import com.mt.app.spaces.services.GCMService;

import stubserver.StubServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;

/** A conversation, against the stand-in site; Alisa in the app, Boris and the others over HTTP. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class ConversationTest {
    /**
     * Must be public for JUnit to apply the rule. aMessageFailedOnALostSessionIsSentAgainByRetry
     * assigns a new server to site.server partway through, so the field is not final.
     */
    @Rule public SiteRule site = new SiteRule();

    @After
    public void close() throws Exception {
        // Runs after each test, whether it passed or failed.
        Support.closeAll();
    }

    /** The conversation as the contact list opens it: the folder's row tapped. */
    static ActivityController<MailDialogActivity> open(int list, String name) throws Exception {
        // The folder index goes in the "list" extra. These tests use 0 for the normal folder and 4
        // for the folder where deleted messages show up, as favouriteBanDeleteAndRestore shows.
        ActivityController<ContactsActivity> c = Support.show(ContactsActivity.class, new Intent().putExtra("list", list));
        // The list fills asynchronously, so clicking before the row exists would call performClick
        // on null.
        until(() -> row(c.get().getFragment().getListView(), name) != null);
        row(c.get().getFragment().getListView(), name).performClick();
        // Robolectric records the started intent instead of launching it. peek waits without
        // taking the intent, then getNextStartedActivity takes it and Support.show builds the real
        // MailDialogActivity from it.
        until(() -> shadowOf(c.get()).peekNextStartedActivity() != null);
        return Support.show(MailDialogActivity.class, shadowOf(c.get()).getNextStartedActivity());
    }

    static BaseRecyclerAdapter<?, ?> adapter(MailDialogActivity a) {
        // The adapter's type parameters are not known here, so callers cast each item to
        // MessageModel.
        return (BaseRecyclerAdapter<?, ?>) a.getDialog().getListView().getAdapter();
    }

    static String texts(MailDialogActivity a) {
        BaseRecyclerAdapter<?, ?> ad = adapter(a);
        StringBuilder s = new StringBuilder();
        // Prepared (rendered) texts are joined with " | " and no leading separator, so three
        // messages A, B and C give "A | B | C". The assertEquals checks compare against this form.
        for (int i = 0; i < ad.size(); i++) s.append(i == 0 ? "" : " | ").append(((MessageModel) ad.get(i)).getPreparedText());
        return s.toString();
    }

    static MessageModel message(MailDialogActivity a, String text) {
        BaseRecyclerAdapter<?, ?> ad = adapter(a);
        for (int i = 0; i < ad.size(); i++)
            if (String.valueOf(((MessageModel) ad.get(i)).getPreparedText()).equals(text)) return (MessageModel) ad.get(i);
        // The failure message includes every text on screen, so a mismatch shows what was there.
        throw new AssertionError("no message " + text + " in " + texts(a));
    }

    static void tap(MailDialogActivity a, String text) {
        // The view argument is null. The dialog's click handler opens the message's action menu,
        // which items() and pick() then read.
        a.getDialog().onListItemClick(null, message(a, text));
    }

    /** Whether the last message of the user's conversation with the contact is still unread. */
    static boolean lastNotRead(Peer user, int contact) {
        try {
            // Asks the server, as the given peer, for the conversation with contact id contact,
            // with "L" set to "1". The not_read flag of the first message returned is the result.
            return user.call("mail", "getMessages", "Contact", "" + contact, "L", "1", "Inv", "1")
                    .getJSONArray("messages").getJSONObject(0).getBoolean("not_read");
        } catch (Exception e) {
            // Network and JSON errors fail the test here instead of producing a boolean.
            throw new AssertionError(e);
        }
    }

    @Test
    public void alisaSeesBorisTypeAndWriteInTheOpenConversation() throws Exception {
        // the app's sound setting off: this host has no notification ringtone to play
        PreferenceManager.getDefaultSharedPreferences(SpacesApp.getInstance()).edit().putBoolean("notifySound", false).commit();
        signIn("Alisa", "alisa123");
        // The long-poll service is created and connected by hand. The finally block disconnects it
        // even when an assertion fails.
        GCMService lp = Robolectric.buildService(GCMService.class).create().get();
        lp.connect();
        try {
            // The seeded conversation in folder 0 holds three messages.
            MailDialogActivity a = open(0, "Boris").get();
            until(() -> adapter(a).size() == 3);
            assertEquals("Привет, Борис! | Привет! Как дела? | Смотри, какой кот", texts(a));
            assertEquals("Boris", a.mTitleView.getText().toString());
            // Only the "was online" prefix is checked; the rest of the subtitle is not asserted.
            assertTrue(a.mSubtitleView.getText().toString().startsWith(a.getString(R.string.was_online)));

            Peer boris = new Peer("Boris", "boris123");
            Thread.sleep(300); // the long poll has its first answer
            // 101 is the app user's id seen from the peer's side. The same id is used in
            // lastNotRead(boris, 101).
            boris.call("mail", "typing", "contact", "101");
            until(() -> a.mSubtitleView.getText().toString().equals(a.getString(R.string.typing)));
            assertEquals(a.getString(R.string.typing), a.mSubtitleView.getText().toString());

            boris.call("mail", "sendMessage", "user", "Alisa", "texttT", "Ты тут?");
            // The new message reaches the open screen through the long poll, so the list grows
            // from 3 to 4.
            until(() -> adapter(a).size() == 4);
            assertEquals("Привет, Борис! | Привет! Как дела? | Смотри, какой кот | Ты тут?", texts(a));
            // A message arriving from the peer clears the typing subtitle.
            assertFalse(a.mSubtitleView.getText().toString().equals(a.getString(R.string.typing)));
            // With the conversation open, the screen marks the incoming message read on the
            // server.
            until(() -> !lastNotRead(boris, 101));
            assertFalse(lastNotRead(boris, 101));
        } finally {
            lp.disconnect();
        }
    }

    @Test
    public void pagesOfFifteenThenThirtyAndTheCacheFirst() throws Exception {
        Peer boris = new Peer("Boris", "boris123");
        // Together with the three seeded messages, this makes 23 in the conversation.
        for (int i = 1; i <= 20; i++) boris.call("mail", "sendMessage", "user", "Alisa", "texttT", "n" + i);
        signIn("Alisa", "alisa123");
        ActivityController<MailDialogActivity> c = open(0, "Boris");
        BaseRecyclerAdapter<?, ?> ad = adapter(c.get());
        // The first page holds the 15 newest messages, n6 to n20 (20 − 15 + 1 = 6). Waiting for
        // isFirstLoaded as well makes sure the first load has finished, not just that 15 items are
        // shown.
        until(() -> ad.size() == 15 && ad.isFirstLoaded());
        assertEquals("n6", message(c.get(), "n6").getText());
        // The list runs oldest first, so index 14, the last of 15, is the newest message.
        assertEquals("n20", ((MessageModel) ad.get(14)).getText());
        ad.loadMoreClicked();
        // Loading more brings the 8 older messages (n1 to n5 and the three seeded ones), giving
        // 23. Index 0 becomes the oldest seeded greeting.
        until(() -> ad.size() == 23);
        assertEquals("Привет, Борис!", ((MessageModel) ad.get(0)).getText());
        assertTrue(ad.isNoMoreData());
        // The same intent is kept so the same conversation can be reopened after this screen is
        // destroyed.
        Intent again = c.getIntent();
        c.pause().stop().destroy();
        // n21 arrives while no conversation screen is open.
        boris.call("mail", "sendMessage", "user", "Alisa", "texttT", "n21");

        // With the network paused, the reopened screen can only show what was stored locally: the
        // first page of 15, starting at n6. It shows neither the 8 older messages nor n21.
        Support.pauseNetwork(true);
        try {
            MailDialogActivity a = Support.show(MailDialogActivity.class, again).get();
            until(() -> adapter(a).size() == 15);
            assertEquals("n6", ((MessageModel) adapter(a).get(0)).getText());
            Support.pauseNetwork(false);
            // Once the network resumes, the fetch adds n21 at index 15.
            until(() -> adapter(a).size() == 16);
            assertEquals("n21", ((MessageModel) adapter(a).get(15)).getText());
        } finally {
            // Resumes the network even when an assertion fails, so later tests are not left
            // offline.
            Support.pauseNetwork(false);
        }
    }

    /** The peer's long-poll channel read over plain HTTP: GET /lp/<channel>[?id=since]. */
    static JSONObject lp(String channel, long since) throws Exception {
        // A negative since omits the id query and returns the channel's current state, whose "id"
        // the caller uses as a cursor.
        java.net.URL url = new java.net.URL("http://lp03.messenger.example/lp/" + channel + (since < 0 ? "" : "?id=" + since));
        // The stream is closed by try-with-resources, and the body is decoded as UTF-8 before it
        // is parsed as one JSON object.
        try (java.io.InputStream in = url.openStream()) {
            return new JSONObject(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8));
        }
    }

    @Test
    public void openingMarksReadShowsOnlineAndSendsOwnTyping() throws Exception {
        signIn("Alisa", "alisa123");
        MailDialogActivity a = open(0, "Vera").get();
        Peer vera = new Peer("Vera", "vera123");
        // Opening the conversation marks the peer's last message read, as the peer sees it on the
        // server.
        until(() -> !lastNotRead(vera, 101));
        assertFalse(lastNotRead(vera, 101));
        assertEquals(a.getString(R.string.online), a.mSubtitleView.getText().toString());

        // The cursor is taken before typing, so the later read returns only events after it.
        long since = lp("c103v3", -1).getLong("id");
        ((EditText) a.getTextarea().getView().findViewById(R.id.textarea)).setText("Д");
        // Runs the main looper's pending tasks so the screen acts on the text change before the
        // channel is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The check looks for this exact JSON text, so key order and spacing in the server's
        // output matter.
        assertTrue(lp("c103v3", since).getJSONArray("messages").toString().contains("\"act\":24,\"contact_id\":101"));
    }

    @Test
    public void theSitesMarkupRendersAndCopyGivesTheRawText() throws Exception {
        // One message carries bold, a quote, code with a language, a link and ":)". The copy at
        // the end must give back exactly this string.
        String raw = "[b]жирно[/b] [quote]цитата[/quote] [code=java]int x = 1;[/code] http://spaces.example/lenta/ :)";
        new Peer("Boris", "boris123").call("mail", "sendMessage", "user", "Alisa", "texttT", raw);
        signIn("Alisa", "alisa123");
        MailDialogActivity a = open(0, "Boris").get();
        // The new message comes after the three seeded ones, at index 3.
        until(() -> adapter(a).size() == 4);
        MessageModel m = (MessageModel) adapter(a).get(3);
        Spanned text = (Spanned) m.getPreparedText();
        String s = text.toString();
        // Takes the first StyleSpan in the text and expects it to be the bold one.
        StyleSpan bold = text.getSpans(0, s.length(), StyleSpan.class)[0];
        assertEquals(Typeface.BOLD, bold.getStyle());
        assertEquals("жирно", s.substring(text.getSpanStart(bold), text.getSpanEnd(bold)));
        SpacesQuoteSpan quote = text.getSpans(0, s.length(), SpacesQuoteSpan.class)[0];
        assertEquals("цитата", s.substring(text.getSpanStart(quote), text.getSpanEnd(quote)));
        // The code is found by its rendered text, and 10 is the length of "int x = 1;". Only
        // colour spans inside that range are collected.
        int code = s.indexOf("int x = 1;");
        Set<Integer> colours = new HashSet<>();
        for (ForegroundColorSpan f : text.getSpans(code, code + 10, ForegroundColorSpan.class)) colours.add(f.getForegroundColor());
        // Finding more than one distinct colour shows that syntax highlighting was applied, not
        // one plain colour.
        assertTrue(colours.size() > 1);
        assertEquals("http://spaces.example/lenta/", text.getSpans(0, s.length(), URLSpan.class)[0].getURL());
        // The message holds exactly one image span.
        assertEquals(1, text.getSpans(0, s.length(), TagImageSpan.class).length);

        a.getDialog().onListItemClick(null, m);
        pick(a.getString(R.string.copy));
        ClipboardManager clip = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        until(clip::hasPrimaryClip);
        // Copy puts the raw markup on the clipboard, not the rendered text.
        assertEquals(raw, clip.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void favouriteBanDeleteAndRestore() throws Exception {
        signIn("Alisa", "alisa123");
        // A second HTTP session as the same user, used to read the server's state alongside the
        // app.
        Peer alisa = new Peer("Alisa", "alisa123");
        MailDialogActivity a = open(0, "Boris").get();
        until(() -> adapter(a).size() == 3);
        tap(a, "Привет, Борис!");
        // The app user's own message offers no ban entry.
        assertEquals("В избранное, Удалить, Копировать", items());
        tap(a, "Привет! Как дела?");
        // The peer's message is a favourite in the seed, so its menu offers removal from
        // favourites and the ban entry.
        assertEquals("Из избранного, Удалить, В чёрный список, Копировать", items());
        pick(a.getString(R.string.remove_from_favorite));
        until(() -> !message(a, "Привет! Как дела?").isFavorite());
        // Once the favourite is removed, the server's contact list 1 is empty.
        assertEquals(0, alisa.call("mail", "getContacts", "List", "1").getJSONArray("contacts").length());

        tap(a, "Привет! Как дела?");
        pick(a.getString(R.string.ban));
        until(() -> a.getSupportFragmentManager().findFragmentByTag(BanFragment.class.getName()) != null);
        BanFragment ban = (BanFragment) a.getSupportFragmentManager().findFragmentByTag(BanFragment.class.getName());
        assertEquals("Boris", ban.getArguments().getString("name"));
        // The ban dialog gets the peer's name and the id 1005, which is not the contact id 102
        // used in the mail calls.
        assertEquals(1005, ban.getArguments().getInt("id"));
        // Dismissed without banning, so the next steps work on the same message.
        ban.dismiss();

        tap(a, "Привет! Как дела?");
        pick(a.getString(R.string.delete));
        // Deleting removes the message from the open list at once, leaving 2.
        until(() -> adapter(a).size() == 2);
        assertEquals("Привет, Борис! | Смотри, какой кот", texts(a));
        // The server's folder 4 for contact 102 now holds 2 messages: one already there in the
        // seed and the one just deleted.
        assertEquals(2, alisa.call("mail", "getMessages", "Contact", "102", "List", "4").getJSONArray("messages").length());

        // A second screen, on folder 4, opens while the first stays open.
        MailDialogActivity g = open(4, "Boris").get();
        until(() -> adapter(g).size() == 2);
        tap(g, "Привет! Как дела?");
        // In folder 4 the menu offers Restore instead of Delete and ban.
        assertEquals("В избранное, Восстановить, Копировать", items());
        pick(g.getString(R.string.restore));
        // Restoring updates both open screens: folder 4 drops to 1 message and the first screen
        // goes back to 3.
        until(() -> adapter(g).size() == 1 && adapter(a).size() == 3);
        assertEquals("Старое сообщение", texts(g));
        assertEquals("Привет, Борис! | Привет! Как дела? | Смотри, какой кот", texts(a));
        tap(a, "Привет! Как дела?");
        // The restored message is no longer a favourite, so the menu offers adding it back.
        assertEquals("В избранное, Удалить, В чёрный список, Копировать", items());
        assertEquals(1, alisa.call("mail", "getMessages", "Contact", "102", "List", "4").getJSONArray("messages").length());
    }

    @Test
    public void closesWhenItsContactLeavesTheFolderOrIsErased() throws Exception {
        signIn("Alisa", "alisa123");
        MailDialogActivity a = open(0, "Vera").get();
        // The action-bar menu of a conversation in folder 0 offers only archive and delete.
        a.mActionBarMenuButton.performClick();
        assertEquals("В архив, Удалить", items());
        pick(a.getString(R.string.to_archive));
        // Moving the contact out of the folder closes the screen.
        until(a::isFinishing);
        assertTrue(a.isFinishing());

        MailDialogActivity g = open(4, "Boris").get();
        // A conversation in folder 4 has no text box.
        assertEquals(View.GONE, g.findViewById(R.id.textarea).getVisibility());
        g.mActionBarMenuButton.performClick();
        // Full delete erases the contact, which also closes the screen.
        pick(g.getString(R.string.full_delete));
        until(g::isFinishing);
        assertTrue(g.isFinishing());
    }

    @Test
    public void aMessageFailedOnALostSessionIsSentAgainByRetry() throws Exception {
        signIn("Alisa", "alisa123");
        MailDialogActivity a = open(0, "Boris").get();
        until(() -> adapter(a).size() == 3);
        // Stopping the server and starting a fresh one from the same seed drops every session, so
        // the app's session is no longer valid.
        site.server.stop(); // the site restarts: its sessions are gone
        // The new server listens on the same ports and is assigned back to site.server, so later
        // calls in this test reach it.
        site.server = StubServer.start(Paths.get("stubs/server/seed.json"), 80, 443, Paths.get("target/stub/server.p12"), "changeit".toCharArray());
        a.sendMessage("Ты тут?", null);
        // Sending with the lost session leaves the message in the list, marked as failed.
        until(() -> adapter(a).size() == 4 && message(a, "Ты тут?").isError());
        assertTrue(message(a, "Ты тут?").isError());

        // The old account is removed before signing in again, so the app gets a session the
        // restarted server knows.
        AppAccountManager.getInstance().removeAccount();
        signIn("Alisa", "alisa123");
        tap(a, "Ты тут?");
        pick(a.getString(R.string.retry_send));
        // The wait needs both conditions, because a retried message passes through the sending
        // state before it settles.
        until(() -> !message(a, "Ты тут?").isError() && !message(a, "Ты тут?").isSending());
        assertFalse(message(a, "Ты тут?").isError());
        // The server's record for ids 102 and 101 holds the text, so the retry reached the server.
        assertTrue(site.server.lastMessage(102, 101).contains("Ты тут?"));
    }
}
