/*
 * Exercises the contact list in ContactsActivity against the SiteRule site. It covers folder
 * contents and counters, pull-to-refresh, cached rows shown before the server answers, paging,
 * search, and moving contacts between folders with long-press actions. The folder is chosen by the
 * list extra passed to open. Most checks compare the adapter's contact names joined by spaces,
 * polled with until because loading is asynchronous. Other users act directly on the site through
 * Support.Peer, and every activity is closed after each test through Support.closeAll. The h2000dp
 * qualifier gives a tall screen, so more rows are laid out and can be found by their text.
 */
package com.mt.app.spaces.activities.Contacts;

import static com.mt.app.spaces.Support.items;
import static com.mt.app.spaces.Support.pick;
import static com.mt.app.spaces.Support.row;
import static com.mt.app.spaces.Support.signIn;
import static com.mt.app.spaces.Support.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.TextView;

import com.mt.app.spaces.Contact.ContactModel;
import com.mt.app.spaces.R;
import com.mt.app.spaces.SiteRule;
import com.mt.app.spaces.SpacesApp;
import com.mt.app.spaces.Support;
import com.mt.app.spaces.Support.Peer;
import com.mt.app.spaces.User.Account.AppAccountManager;
import com.mt.app.spaces.activities.ContactsActivity;
import com.mt.app.spaces.adapters.BaseRecyclerAdapter;
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;

/** The contact list in its five folders, against the stand-in site. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class ContactListTest {
    @Rule public SiteRule site = new SiteRule();

    @After
    public void close() throws Exception {
        Support.closeAll();
    }

    /**
     * Tests use folder numbers 0, 2, 3 and 4 as the list extra.
     */
    static ActivityController<ContactsActivity> open(int list) {
        return Support.show(ContactsActivity.class, new Intent().putExtra("list", list));
    }

    static BaseRecyclerAdapter<?, ?> adapter(ContactsActivity a) {
        // The adapter is typed with wildcards because only size, get and its loading flags are
        // used.
        return (BaseRecyclerAdapter<?, ?>) a.getFragment().getListView().getAdapter();
    }

    /**
     * Joins each item's name in adapter order with single spaces. An empty adapter gives "", which
     * is how tests check for an empty folder.
     */
    static String names(ContactsActivity a) {
        BaseRecyclerAdapter<?, ?> ad = adapter(a);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < ad.size(); i++) s.append(i == 0 ? "" : " ").append(((ContactModel) ad.get(i)).getName());
        return s.toString();
    }

    /**
     * Waits for the exact joined string and returns it, so the assertEquals around the call
     * reports the awaited value.
     */
    static String showing(ContactsActivity a, String names) throws InterruptedException {
        until(() -> names(a).equals(names));
        return names(a);
    }

    /** The text of a row's view by id, the row found by the text it shows. */
    static String text(ContactsActivity a, String rowText, int id) {
        return ((TextView) row(a.getFragment().getListView(), rowText).findViewById(id)).getText().toString();
    }

    /**
     * Long-presses the row showing the name, then picks the menu entry whose text is the given
     * string resource.
     */
    static void longPress(ContactsActivity a, String name, int action) {
        row(a.getFragment().getListView(), name).performLongClick();
        pick(SpacesApp.getInstance().getString(action));
    }

    @Test
    public void folderShowsItsContactsAndCountersAndPullRefreshes() throws Exception {
        signIn("Alisa", "alisa123");
        ContactsActivity a = open(0).get();
        // In the seed, folder 0 lists Vera, Boris and Spaces in that order.
        assertEquals("Vera Boris Spaces", showing(a, "Vera Boris Spaces"));
        // Only the first folder counter is awaited. The other counters, each " 1 " with spaces
        // around the digit, are then expected to be set already.
        until(() -> text(a, "Корзина", R.id.counter).equals(" 1 "));
        assertEquals(" 1 ", text(a, "Избранное", R.id.counter));
        assertEquals(" 1 ", text(a, "Архив", R.id.counter));
        assertEquals(" 1 ", text(a, "Спам", R.id.counter));

        // A message from Boris is sent straight on the site, so the open list only learns of it on
        // refresh.
        new Peer("Boris", "boris123").call("mail", "sendMessage", "user", "Alisa", "texttT", "Ты где?");
        SwipyRefreshLayout pull = a.findViewById(R.id.contactsRefresh);
        ((SwipyRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(pull, "mListener")).onRefresh(SwipyRefreshLayoutDirection.TOP);
        assertEquals("Boris Vera Spaces", showing(a, "Boris Vera Spaces"));
        // The row found by Boris's name is the same view as the row showing the new message text,
        // so the row now shows his latest message.
        assertEquals(row(a.getFragment().getListView(), "Boris"), row(a.getFragment().getListView(), "Ты где?"));
    }

    @Test
    public void anEmptyFolderStillPullRefreshes() throws Exception {
        // Registers a new user through the reg API. The password is taken from the last message
        // the site sent to that address, from index 7 on.
        Peer.post(null, "reg", "method", "new", "contact", "novy@mail.example");
        signIn("novy@mail.example", site.server.lastSent("novy@mail.example").substring(7));
        ContactsActivity a = open(0).get();
        // Both the first load and the no-more-data flag are awaited, so the empty list is the
        // final result rather than one still loading.
        until(() -> adapter(a).isFirstLoaded() && adapter(a).isNoMoreData());
        assertEquals("", names(a));

        // The new user is addressed by numeric id through the Contact parameter, not by name.
        new Peer("Boris", "boris123").call("mail", "sendMessage", "Contact", String.valueOf(AppAccountManager.getInstance().getUserId()), "texttT", "Привет!");
        SwipyRefreshLayout pull = a.findViewById(R.id.contactsRefresh);
        ((SwipyRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(pull, "mListener")).onRefresh(SwipyRefreshLayoutDirection.TOP);
        assertEquals("Boris", showing(a, "Boris"));
    }

    @Test
    public void cachedRowsComeFirstThenTheServersPage() throws Exception {
        signIn("Alisa", "alisa123");
        ActivityController<ContactsActivity> c = open(0);
        showing(c.get(), "Vera Boris Spaces");
        until(() -> adapter(c.get()).isFirstLoaded());
        // The first page has loaded before the activity is destroyed, so the next opening can
        // start from the cache.
        c.pause().stop().destroy();
        new Peer("Boris", "boris123").call("mail", "sendMessage", "user", "Alisa", "texttT", "Ты где?");

        // With the network paused, the new activity can only show cached rows. These keep the old
        // order, and Boris's row still shows his earlier message.
        Support.pauseNetwork(true);
        try {
            ContactsActivity a = open(0).get();
            assertEquals("Vera Boris Spaces", showing(a, "Vera Boris Spaces"));
            assertEquals(row(a.getFragment().getListView(), "Boris"), row(a.getFragment().getListView(), "Смотри, какой кот"));
            Support.pauseNetwork(false);
            // Once the network resumes, the server's page replaces the cached rows with the new
            // order.
            assertEquals("Boris Vera Spaces", showing(a, "Boris Vera Spaces"));
        } finally {
            // Unpausing again in finally keeps a failed assertion from leaving the network paused
            // for later tests.
            Support.pauseNetwork(false);
        }
    }

    @Test
    public void pagesOfThirty() throws Exception {
        // 31 new users each send Alisa one message, giving 34 contacts together with the three
        // seeded ones.
        for (int i = 0; i < 31; i++) {
            String mail = "u" + i + "@mail.example";
            Peer.post(null, "reg", "method", "new", "contact", mail);
            new Peer(mail, site.server.lastSent(mail).substring(7)).call("mail", "sendMessage", "user", "Alisa", "texttT", "Привет");
        }
        signIn("Alisa", "alisa123");
        ContactsActivity a = open(0).get();
        BaseRecyclerAdapter<?, ?> ad = adapter(a);
        // The first page holds 30 contacts. loadMoreClicked fetches the last 4, with Spaces at
        // index 33, and the adapter then reports no more data.
        until(() -> ad.size() == 30 && ad.isFirstLoaded());
        assertEquals(30, ad.size());
        ad.loadMoreClicked();
        until(() -> ad.size() == 34);
        assertEquals("Spaces", ((ContactModel) ad.get(33)).getName());
        assertTrue(ad.isNoMoreData());
    }

    @Test
    public void contactGoneFromTheFolderDropsOutOnReturn() throws Exception {
        signIn("Alisa", "alisa123");
        // In the seed, folder 3 holds only Gleb. After a new message from Gleb, pausing and
        // resuming the activity reloads the folder, and Gleb no longer appears in it.
        ActivityController<ContactsActivity> c = open(3);
        showing(c.get(), "Gleb");
        new Peer("Gleb", "gleb123").call("mail", "sendMessage", "user", "Alisa", "texttT", "Книгу вернул");
        c.pause().resume();
        assertEquals("", showing(c.get(), ""));
    }

    @Test
    public void searchAsksTheServerAndClearingRestoresTheFolder() throws Exception {
        signIn("Alisa", "alisa123");
        ContactsActivity a = open(0).get();
        showing(a, "Vera Boris Spaces");
        // The SearchView is read from the fragment's private mSearchView. setQuery without
        // submitting still narrows the list to Boris for "bo".
        SearchView search = ReflectionHelpers.getField(a.getFragment(), "mSearchView");
        search.setQuery("bo", false);
        assertEquals("Boris", showing(a, "Boris"));
        search.setQuery("", false);
        assertEquals("Vera Boris Spaces", showing(a, "Vera Boris Spaces"));
    }

    @Test
    public void archiveDeleteAndRestoreMoveContactsBetweenFolders() throws Exception {
        signIn("Alisa", "alisa123");
        ContactsActivity a = open(0).get();
        showing(a, "Vera Boris Spaces");
        // Archiving Vera removes her from folder 0 and raises that counter from " 1 " to " 2 ".
        longPress(a, "Vera", R.string.to_archive);
        assertEquals("Boris Spaces", showing(a, "Boris Spaces"));
        until(() -> text(a, "Архив", R.id.counter).equals(" 2 "));
        assertEquals(" 2 ", text(a, "Архив", R.id.counter));
        longPress(a, "Boris", R.string.delete);
        assertEquals("Spaces", showing(a, "Spaces"));
        Peer alisa = new Peer("Alisa", "alisa123");
        // A separate Peer session for Alisa checks the site itself: list 3 now reports 2 contacts.
        assertEquals(2, alisa.call("mail", "getContacts", "List", "3").getJSONArray("contacts").length());

        // Folder 4 shows Boris after the delete. Restoring him empties it, and the first activity,
        // still open, shows him again before Spaces.
        ContactsActivity g = open(4).get();
        showing(g, "Boris");
        longPress(g, "Boris", R.string.restore);
        assertEquals("", showing(g, ""));
        until(() -> names(a).equals("Boris Spaces"));
        assertEquals("Boris Spaces", names(a));
        assertEquals(0, alisa.call("mail", "getContacts", "List", "4").getJSONArray("contacts").length());
    }

    @Test
    public void eraseAndClearGarbage() throws Exception {
        signIn("Alisa", "alisa123");
        Peer alisa = new Peer("Alisa", "alisa123");
        // swapContacts is called on the site before opening, and folder 4 is then expected to hold
        // Boris and Spaces.
        alisa.call("mail", "swapContacts", "CoNtacts", "1", "Garbage", "1");
        ContactsActivity g = open(4).get();
        showing(g, "Boris Spaces");
        // A full delete leaves no messages with contact 102 in list 4, while his 3 messages in
        // list 0 remain.
        longPress(g, "Boris", R.string.full_delete);
        assertEquals("Spaces", showing(g, "Spaces"));
        assertEquals(0, alisa.call("mail", "getMessages", "Contact", "102", "List", "4").getJSONArray("messages").length());
        assertEquals(3, alisa.call("mail", "getMessages", "Contact", "102", "List", "0").getJSONArray("messages").length());

        ArrayList<View> clear = new ArrayList<>();
        // The clear button is found by its text inside the list view. The confirmation dialog's
        // positive button then has to be pressed before anything is cleared.
        g.getFragment().getListView().findViewsWithText(clear, g.getString(R.string.clear_garbage), View.FIND_VIEWS_WITH_TEXT);
        clear.get(0).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("", showing(g, ""));
        assertEquals(0, alisa.call("mail", "getContacts", "List", "4").getJSONArray("contacts").length());
    }

    @Test
    public void spamIsOfferedForOutsideAddressesAndUndone() throws Exception {
        signIn("Alisa", "alisa123");
        new Peer("Alisa", "alisa123").call("mail", "sendMessage", "user", "drug@mail.example", "texttT", "Привет");
        ContactsActivity a = open(0).get();
        showing(a, "drug@mail.example Vera Boris Spaces");
        row(a.getFragment().getListView(), "Vera").performLongClick();
        // items() joins the entries of the menu being shown. For a contact known by nick, the spam
        // action is not offered.
        assertEquals("В архив, Удалить", items());
        longPress(a, "drug@mail.example", R.string.to_spam);
        assertEquals("Vera Boris Spaces", showing(a, "Vera Boris Spaces"));
        ContactsActivity spam = open(2).get();
        // Folder 2 holds the seeded Zloy plus the address just moved there. from_spam sends the
        // address back to the front of folder 0.
        showing(spam, "drug@mail.example Zloy");
        longPress(spam, "drug@mail.example", R.string.from_spam);
        assertEquals("Zloy", showing(spam, "Zloy"));
        assertEquals("drug@mail.example Vera Boris Spaces", showing(a, "drug@mail.example Vera Boris Spaces"));
    }
}
