package com.mt.app.spaces.services;

import static com.mt.app.spaces.services.Platform.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.mt.app.spaces.Const;
import com.mt.app.spaces.Contact.ContactModel;
import com.mt.app.spaces.R;
import com.mt.app.spaces.SiteRule;
import com.mt.app.spaces.SpacesApp;
import com.mt.app.spaces.User.Account.AppAccountManager;
import com.mt.app.spaces.activities.ContactsActivity;
import com.mt.app.spaces.activities.Contacts.fragments.ContactsFragment;
import com.mt.app.spaces.activities.MailDialogActivity;
import com.mt.app.spaces.adapters.BaseRecyclerAdapter;
import com.mt.app.spaces.classes.OnlineStatusDetector;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/** J20: the long-poll channel while the app is in front, fed by the stand-in server's event queue. */
@RunWith(RobolectricTestRunner.class)
public class RealtimeTest {
    @Rule public SiteRule site = new SiteRule();

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<GCMService> channel;

    @Before
    public void signIn() throws Exception {
        Const.setHost(Const.SPACES.HOST);
        Platform.signIn("Alisa", "alisa123");
        channel = Platform.channel();
    }

    @After
    public void endProcess() {
        channel.destroy();
    }

    @Test
    public void mailFromAnotherUserReachesTheOpenConversation() throws Exception {
        ActivityController<MailDialogActivity> conversation = Platform.openConversation(channel, 102);
        TextView subtitle = conversation.get().findViewById(R.id.subtitle);
        String[] boris = Platform.login("Boris", "boris123");
        Platform.post(boris, "mail", "method", "typing", "contact", "101");
        until(() -> subtitle.getText().toString().equals(app.getString(R.string.typing)));
        Platform.post(boris, "mail", "method", "sendMessage", "user", "Alisa", "texttT", "Как дела?");
        int unread = Platform.post(Platform.session(), "common", "method", "getTopCounts").getInt("3");
        until(() -> Platform.shown("Как дела?") != null && SpacesApp.getInstance().getTopCount(3) == unread);
        assertFalse(subtitle.getText().toString().equals(app.getString(R.string.typing)));

        // in the background the app lets the service go, and the platform ends it
        conversation.pause();
        until(() -> !shadowOf(app).getUnboundServiceConnections().isEmpty());
        assertFalse(OnlineStatusDetector.isActive());
        channel.destroy();
        assertFalse(channel.get().isListening());
    }

    @Test
    public void changesMadeElsewhereReachTheOpenConversation() throws Exception {
        Platform.openConversation(channel, 102);
        String[] web = Platform.login("Alisa", "alisa123"), boris = Platform.login("Boris", "boris123");
        Platform.post(web, "mail", "method", "sendMessage", "user", "Boris", "texttT", "Ты тут?");
        until(() -> Platform.shown("Ты тут?") != null && Platform.shown("Ты тут?").isUnread() && !Platform.shown("Ты тут?").isReceived());
        Platform.post(boris, "mail", "method", "markContactsAsRead", "contacts", "101");
        Platform.post(web, "mail", "method", "favMessages", "Fav", "0", "MeSsages", "1005", "Contact", "102");
        Platform.post(web, "mail", "method", "swapMessages", "Garbage", "1", "MeSsages", "1004", "Contact", "102");
        until(() -> !Platform.shown("Ты тут?").isUnread() && !Platform.shown("Привет! Как дела?").isFavorite() && Platform.shown("Привет, Борис!") == null);
    }

    @Test
    public void eachEventIsHandledOnceByItsTagAndLogoutEndsTheSession() throws Exception {
        Platform.openConversation(channel, 102);
        site.server.queueEvent(101, "{\"act\":21,\"type\":2,\"cnt\":7,\"_e_tag\":5}");
        site.server.queueEvent(101, "{\"act\":21,\"type\":2,\"cnt\":8,\"_e_tag\":5}");
        // another session's logout leaves this one
        site.server.queueEvent(101, "{\"act\":30,\"data\":{\"current\":1,\"sid\":\"other\"}}");
        site.server.queueEvent(101, "{\"act\":21,\"type\":1,\"cnt\":3}");
        until(() -> SpacesApp.getInstance().getTopCount(1) == 3);
        assertEquals(7, SpacesApp.getInstance().getTopCount(2));
        assertTrue(AppAccountManager.getInstance().isAuth());
        site.server.queueEvent(101, "{\"act\":30,\"data\":{\"all\":1}}");
        until(() -> !AppAccountManager.getInstance().isAuth());
    }

    private static ContactModel listed(int nid) {
        if (ContactsFragment.lastInstance == null) return null;
        BaseRecyclerAdapter<?, ?> adapter = (BaseRecyclerAdapter<?, ?>) ContactsFragment.lastInstance.getListView().getAdapter();
        for (Object c : adapter.getItems().toArray()) if (((ContactModel) c).getOuterId() == nid) return (ContactModel) c;
        return null;
    }

    @Test
    public void folderMovesElsewhereUpdateTheOpenList() throws Exception {
        Robolectric.buildActivity(ContactsActivity.class, new Intent(app, ContactsActivity.class).putExtra("list", (byte) 0)).setup();
        until(() -> listed(1) != null && listed(102) != null && listed(103) != null && channel.get().isListening() && (long) ReflectionHelpers.getField(channel.get().getLp(), "mLastId") >= 0);
        String[] web = Platform.login("Alisa", "alisa123");
        Platform.post(web, "mail", "method", "archiveContacts", "CoNtacts", "102", "Archive", "1");
        Platform.post(web, "mail", "method", "spamContacts", "CoNtacts", "103", "Spam", "1");
        Platform.post(web, "mail", "method", "swapContacts", "CoNtacts", "1", "Garbage", "1");
        until(() -> listed(1) == null && listed(102) == null && listed(103) == null);
    }
}
