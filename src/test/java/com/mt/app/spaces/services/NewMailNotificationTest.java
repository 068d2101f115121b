package com.mt.app.spaces.services;

import static com.mt.app.spaces.services.Platform.until;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.mt.app.spaces.Const;
import com.mt.app.spaces.Contact.ContactModel;
import com.mt.app.spaces.SiteRule;
import com.mt.app.spaces.activities.MailDialogActivity;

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
import org.robolectric.shadows.ShadowNotificationManager;

/** J28b: new mail from the channel for a conversation that is not open notifies; reading it clears that. */
@RunWith(RobolectricTestRunner.class)
public class NewMailNotificationTest {
    @Rule public SiteRule site = new SiteRule();

    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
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
    public void mailForAnotherConversationNotifiesUntilThatConversationIsRead() throws Exception {
        ActivityController<MailDialogActivity> vera = Platform.openConversation(channel, 103);
        Platform.post(Platform.login("Boris", "boris123"), "mail", "method", "sendMessage", "user", "Alisa", "texttT", "Зайди в почту");
        until(() -> notifications.size() == 1);
        Notification n = notifications.getAllNotifications().get(0);
        assertEquals("Почта: Boris", shadowOf(n).getContentTitle().toString());
        assertEquals("Зайди в почту", shadowOf(n).getBigText().toString());
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MailDialogActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(102, ((ContactModel) tap.getParcelableExtra("data")).getOuterId());
        // reading another conversation leaves it
        vera.pause().resume();
        Platform.settle(300);
        assertEquals(1, notifications.size());

        Robolectric.buildActivity(MailDialogActivity.class, tap).setup();
        until(() -> notifications.size() == 0);
    }

    @Test
    public void noNotificationForTheOpenConversationNorForSpam() throws Exception {
        Platform.openConversation(channel, 102);
        Platform.post(Platform.login("Alisa", "alisa123"), "mail", "method", "spamContacts", "CoNtacts", "103", "Spam", "1");
        Platform.post(Platform.login("Vera", "vera123"), "mail", "method", "sendMessage", "user", "Alisa", "texttT", "Спам");
        Platform.post(Platform.login("Boris", "boris123"), "mail", "method", "sendMessage", "user", "Alisa", "texttT", "Я здесь");
        until(() -> Platform.shown("Я здесь") != null);
        Platform.settle(300);
        assertEquals(0, notifications.size());
    }
}
