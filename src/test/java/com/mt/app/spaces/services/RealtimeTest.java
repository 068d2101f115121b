/*
 * Checks the long-poll channel that keeps an open conversation, the top counters, the session and
 * the contact list in step with what other peers and sessions do. Each test opens a screen and
 * causes changes through Peer calls or by queueing events straight on the server. It then waits
 * with serve until the screen or the app state shows them. The first test also follows the
 * channel's teardown after the activity pauses.
 */
package com.mt.app.spaces.services;

import static com.mt.app.spaces.Support.serve;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.mt.app.spaces.Contact.ContactModel;
import com.mt.app.spaces.R;
import com.mt.app.spaces.SpacesApp;
import com.mt.app.spaces.Support;
import com.mt.app.spaces.Support.Peer;
import com.mt.app.spaces.User.Account.AppAccountManager;
import com.mt.app.spaces.activities.Contacts.fragments.ContactsFragment;
import com.mt.app.spaces.activities.ContactsActivity;
import com.mt.app.spaces.activities.MailDialogActivity;
import com.mt.app.spaces.adapters.BaseRecyclerAdapter;
import com.mt.app.spaces.classes.OnlineStatusDetector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** The long-poll channel while the app is in front, fed by the stand-in server's event queue. */
@RunWith(RobolectricTestRunner.class)
public class RealtimeTest {
    @Rule public Support.Realtime site = new Support.Realtime();

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void mailFromAnotherUserReachesTheOpenConversation() throws Exception {
        ActivityController<MailDialogActivity> conversation = Support.openConversation(site.channel, 102);
        TextView subtitle = conversation.get().findViewById(R.id.subtitle);
        Peer boris = new Peer("Boris", "boris123");
        boris.call("mail", "typing", "contact", "101");
        serve(() -> subtitle.getText().toString().equals(app.getString(R.string.typing)));
        boris.call("mail", "sendMessage", "user", "Alisa", "texttT", "Как дела?");
        // Reads the server's unread count under key 3 right after the send; the app's top count 3
        // must reach the same value.
        int unread = Peer.app().call("common", "getTopCounts").getInt("3");
        // the typing line is cleared by a message queued after the new one shows
        serve(() -> Support.shown("Как дела?") != null && SpacesApp.getInstance().getTopCount(3) == unread
                && !subtitle.getText().toString().equals(app.getString(R.string.typing)));

        // in the background the app lets the service go, and the platform ends it
        conversation.pause();
        // the unbind comes first, the status polling stops after it on the same timer thread
        serve(() -> !shadowOf(app).getUnboundServiceConnections().isEmpty() && !OnlineStatusDetector.isActive());
        // Ends the service as the platform would once it is unbound; after that the channel must
        // no longer listen.
        site.channel.destroy();
        assertFalse(site.channel.get().isListening());
    }

    @Test
    public void changesMadeElsewhereReachTheOpenConversation() throws Exception {
        Support.openConversation(site.channel, 102);
        Peer web = new Peer("Alisa", "alisa123"), boris = new Peer("Boris", "boris123");
        web.call("mail", "sendMessage", "user", "Boris", "texttT", "Ты тут?");
        // Alisa's own message from the web must show unread and not received, since Boris has not
        // read it yet.
        serve(() -> Support.shown("Ты тут?") != null && Support.shown("Ты тут?").isUnread() && !Support.shown("Ты тут?").isReceived());
        // Boris reads it, the web session unfavourites 1005 and moves 1004 to garbage; the
        // conversation must reflect all three.
        boris.call("mail", "markContactsAsRead", "contacts", "101");
        web.call("mail", "favMessages", "Fav", "0", "MeSsages", "1005", "Contact", "102");
        web.call("mail", "swapMessages", "Garbage", "1", "MeSsages", "1004", "Contact", "102");
        serve(() -> !Support.shown("Ты тут?").isUnread() && !Support.shown("Привет! Как дела?").isFavorite() && Support.shown("Привет, Борис!") == null);
    }

    @Test
    public void eachEventIsHandledOnceByItsTagAndLogoutEndsTheSession() throws Exception {
        Support.openConversation(site.channel, 102);
        // Both events carry tag 5, so only the first counts: type 2 must stay at 7, not 8.
        site.server.queueEvent(101, "{\"act\":21,\"type\":2,\"cnt\":7,\"_e_tag\":5}");
        site.server.queueEvent(101, "{\"act\":21,\"type\":2,\"cnt\":8,\"_e_tag\":5}");
        // another session's logout leaves this one
        site.server.queueEvent(101, "{\"act\":30,\"data\":{\"current\":1,\"sid\":\"other\"}}");
        // serve waits on this last event's count, and the earlier events are checked only after it
        // has landed.
        site.server.queueEvent(101, "{\"act\":21,\"type\":1,\"cnt\":3}");
        serve(() -> SpacesApp.getInstance().getTopCount(1) == 3);
        assertEquals(7, SpacesApp.getInstance().getTopCount(2));
        assertTrue(AppAccountManager.getInstance().isAuth());
        // A logout with all set ends this session as well.
        site.server.queueEvent(101, "{\"act\":30,\"data\":{\"all\":1}}");
        serve(() -> !AppAccountManager.getInstance().isAuth());
    }

    /**
     * Finds a contact by outer id among the items of the last created contacts fragment's adapter.
     * Returns null when there is no fragment or the id is not listed.
     */
    private static ContactModel listed(int nid) {
        if (ContactsFragment.lastInstance == null) return null;
        BaseRecyclerAdapter<?, ?> adapter = (BaseRecyclerAdapter<?, ?>) ContactsFragment.lastInstance.getListView().getAdapter();
        for (Object c : adapter.getItems().toArray()) if (((ContactModel) c).getOuterId() == nid) return (ContactModel) c;
        return null;
    }

    @Test
    public void folderMovesElsewhereUpdateTheOpenList() throws Exception {
        Robolectric.buildActivity(ContactsActivity.class, new Intent(app, ContactsActivity.class).putExtra("list", (byte) 0)).setup();
        // Waits until the three contacts are listed and the channel is listening with a last id of
        // at least zero, so the changes below reach a running channel.
        serve(() -> listed(1) != null && listed(102) != null && listed(103) != null && site.channel.get().isListening() && (long) ReflectionHelpers.getField(site.channel.get().getLp(), "mLastId") >= 0);
        Peer web = new Peer("Alisa", "alisa123");
        // Archiving 102, spamming 103 and moving 1 to garbage must each drop that contact from the
        // open list.
        web.call("mail", "archiveContacts", "CoNtacts", "102", "Archive", "1");
        web.call("mail", "spamContacts", "CoNtacts", "103", "Spam", "1");
        web.call("mail", "swapContacts", "CoNtacts", "1", "Garbage", "1");
        serve(() -> listed(1) == null && listed(102) == null && listed(103) == null);
    }
}
