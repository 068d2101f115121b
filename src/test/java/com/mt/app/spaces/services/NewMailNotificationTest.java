/*
 * Checks how mail arriving over the realtime channel becomes notifications on the emulated Android
 * runtime. Each test opens a conversation through Support and has other accounts act through Peer
 * calls. It then waits with serve until the notification manager shadow reaches the expected
 * count, calling settle before a count is asserted so late events have time to land. The first
 * test follows one notification from posting, through its tap intent, to its removal; the second
 * expects nothing for the open conversation or for a spammed contact.
 */
package com.mt.app.spaces.services;

import static com.mt.app.spaces.Support.serve;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.mt.app.spaces.Contact.ContactModel;
import com.mt.app.spaces.Support;
import com.mt.app.spaces.Support.Peer;
import com.mt.app.spaces.activities.MailDialogActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

/** New mail from the channel for a conversation that is not open notifies; reading it clears that. */
@RunWith(RobolectricTestRunner.class)
public class NewMailNotificationTest {
    @Rule public Support.Realtime site = new Support.Realtime();

    /**
     * Shadow of the app's notification manager, which both tests read to count and inspect posted
     * notifications.
     */
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));

    @Test
    public void mailForAnotherConversationNotifiesUntilThatConversationIsRead() throws Exception {
        ActivityController<MailDialogActivity> vera = Support.openConversation(site.channel, 103);
        new Peer("Boris", "boris123").call("mail", "sendMessage", "user", "Alisa", "texttT", "Зайди в почту");
        // The notification comes some time after the peer's call, so this waits for it instead of
        // asserting at once.
        serve(() -> notifications.size() == 1);
        Notification n = notifications.getAllNotifications().get(0);
        assertEquals("Почта: Boris", shadowOf(n).getContentTitle().toString());
        assertEquals("Зайди в почту", shadowOf(n).getBigText().toString());
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MailDialogActivity.class.getName(), tap.getComponent().getClassName());
        // The tap targets the sender's conversation, 102, not 103, which is the one open.
        assertEquals(102, ((ContactModel) tap.getParcelableExtra("data")).getOuterId());
        // reading another conversation leaves it
        vera.pause().resume();
        // Gives any clearing a chance to run before the count is read; the notification must still
        // be there.
        Support.settle(300);
        assertEquals(1, notifications.size());

        // Opening the conversation with the tap's own intent is what must remove the notification.
        Robolectric.buildActivity(MailDialogActivity.class, tap).setup();
        serve(() -> notifications.size() == 0);
    }

    @Test
    public void noNotificationForTheOpenConversationNorForSpam() throws Exception {
        Support.openConversation(site.channel, 102);
        // Contact 103 is marked spam before Vera writes, so her mail must post nothing.
        new Peer("Alisa", "alisa123").call("mail", "spamContacts", "CoNtacts", "103", "Spam", "1");
        new Peer("Vera", "vera123").call("mail", "sendMessage", "user", "Alisa", "texttT", "Спам");
        new Peer("Boris", "boris123").call("mail", "sendMessage", "user", "Alisa", "texttT", "Я здесь");
        // Waiting for Boris's message to show, then settling, gives both mails time to be handled
        // before a count of zero is trusted.
        serve(() -> Support.shown("Я здесь") != null);
        Support.settle(300);
        assertEquals(0, notifications.size());
    }
}
