/*
 * Drives the push path end to end: a GCM RECEIVE broadcast starts GCMIntentService, which posts
 * notifications, and the tests read them back through the notification manager shadow. Before each
 * test, setup points Const at the host, registers with GCM and signs in as Alisa. The tests cover
 * a new-message push and what its tap opens, event and journal pushes, and the daily alarm set
 * when MainActivity pauses. They also cover pushes dropped while an activity is current, and the
 * job queue that passes work on only when no activity is current.
 */
package com.mt.app.spaces.services;

import static com.mt.app.spaces.Support.serve;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gcm.GCMRegistrar;
import com.mt.app.spaces.Const;
import com.mt.app.spaces.SiteRule;
import com.mt.app.spaces.SpacesApp;
import com.mt.app.spaces.Support;
import com.mt.app.spaces.Support.Peer;
import com.mt.app.spaces.activities.Main.MainActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** A GCM push, delivered as the platform's RECEIVE broadcast, ends in a notification. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    @Rule public SiteRule site = new SiteRule();

    private Application app;
    private ShadowNotificationManager notifications;

    @Before
    public void signIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        Const.setHost(Const.SPACES.HOST);
        GCMRegistrar.register(app, GCMIntentService.SENDER_ID);
        // Registration completes later, so setup waits for it before resetting and signing in.
        serve(() -> GCMRegistrar.isRegistered(app));
        Support.reset();
        Support.signIn("Alisa", "alisa123");
    }

    /**
     * Sends a push the way the platform delivers one: the payload goes in the text extra, with the
     * app's package as category. Idling the main looper then lets the receiver run.
     */
    private void push(String text) {
        app.sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName()).putExtra("text", text), null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void newMessagePushNotifiesAndOpensTheConversation() throws Exception {
        Peer boris = new Peer("Boris", "boris123");
        boris.call("mail", "sendMessage", "user", "Alisa", "texttT", "Привет, Алиса");
        // Replays the newest push queued for id 101, since nothing delivers it here on its own.
        List<String> pushes = site.server.pushes(101);
        push(pushes.get(pushes.size() - 1));
        // Message pushes post under id 1 with no tag.
        serve(() -> notifications.getNotification(null, 1) != null);
        Notification n = notifications.getNotification(null, 1);
        assertEquals("Boris", shadowOf(n).getContentTitle().toString());
        assertEquals("Привет, Алиса", shadowOf(n).getContentText().toString());
        assertEquals("Новое сообщение от Boris", n.tickerText.toString());
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // The tap carries the conversation URL for contact 102 and the notification id; the last
        // assertion shows MainActivity loads that URL into its web view.
        assertEquals(Const.UrlPrefix("mail") + "message_list/?Contact=102", tap.getStringExtra("url"));
        assertEquals(1, tap.getIntExtra("id", 0));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        // Gives the web view time to load before its last URL is read.
        Support.settle(1000);
        assertEquals(Const.UrlPrefix("mail") + "message_list/?Contact=102", shadowOf(main.webview).getLastLoadedUrl());
    }

    @Test
    public void eventAndJournalPushesNotifyAndJournalCountsUp() throws Exception {
        push("{\"act\":20,\"text\":\"Вас пригласили в сообщество\"}");
        push("{\"act\":21,\"recordsIds\":[7001],\"type\":1,\"cnt\":4}");
        // Act 20 posts an event under id 20; act 21 posts a journal notification under tag 9001
        // and id 21.
        serve(() -> notifications.getNotification(null, 20) != null && notifications.getNotification("9001", 21) != null);
        Notification event = notifications.getNotification(null, 20);
        assertEquals("Новое событие", shadowOf(event).getContentTitle().toString());
        assertEquals("Вас пригласили в сообщество", shadowOf(event).getContentText().toString());
        Notification journal = notifications.getNotification("9001", 21);
        assertEquals("Журнал", shadowOf(journal).getContentTitle().toString());
        // The push holds only record id 7001, a type and a count, so this text and the URL below
        // are not taken from it.
        assertEquals("оценил ваше фото Boris", shadowOf(journal).getContentText().toString());
        assertEquals("http://spaces.example/journal/?Ext=1&F=0&S=2", shadowOf(journal.contentIntent).getSavedIntent().getStringExtra("url"));
        // The push's cnt of 4 becomes the top counter for type 1.
        assertEquals(4, SpacesApp.getInstance().getTopCount(1));
    }

    @Test
    public void dailyAlarmSetOnPauseBringsTheFeedItem() throws Exception {
        // Pausing MainActivity is what schedules the alarm read below.
        Robolectric.buildActivity(MainActivity.class).setup().pause();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm daily = alarms.peekNextScheduledAlarm();
        // 86400000 ms is one day, so the alarm repeats daily.
        assertEquals(86400000L, daily.getIntervalMs());
        // Fires the alarm now, without moving the clock a day ahead.
        alarms.fireAlarm(daily);
        // The feed item posts under id 1000.
        serve(() -> notifications.getNotification(null, 1000) != null);
        Notification n = notifications.getNotification(null, 1000);
        assertEquals("Популярное в вашей ленте", shadowOf(n).getContentTitle().toString());
        assertEquals("Vera\nПост про осенний лес", shadowOf(n).getBigText().toString());
        assertEquals("http://spaces.example/lenta/", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("url"));
    }

    @Test
    public void pushesInFrontAndUnknownActsAreDropped() throws Exception {
        // Making an activity current puts the app in front for the next push.
        SpacesApp.getInstance().setCurrentActivity(Robolectric.buildActivity(AppCompatActivity.class).get());
        push("{\"act\":20,\"text\":\"в фоне\"}");
        // the service's worker thread drops it while the app is in front
        GCMIntentService front = Robolectric.buildService(GCMIntentService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
        // mServiceLooper is the IntentService's private worker looper; idling it runs the queued
        // intent.
        shadowOf(ReflectionHelpers.<Looper>getField(front, "mServiceLooper")).idle();
        SpacesApp.getInstance().clearCurrentActivity(SpacesApp.getInstance().getCurrentActivity());
        push("{\"act\":99,\"text\":\"неизвестно\"}");
        push("{\"act\":20,\"text\":\"после\"}");
        // settle after the first notification leaves room for a second one to appear if either
        // dropped push were posted.
        serve(() -> notifications.size() > 0);
        Support.settle(300);
        // Exactly one notification: the in-front push and act 99 posted nothing.
        assertEquals(1, notifications.size());
        assertEquals("после", shadowOf(notifications.getNotification(null, 20)).getContentText().toString());
    }

    @Test
    public void jobQueueForwardsAPushOnlyWhenNotInFront() throws Exception {
        Intent work = new Intent().putExtra("text", "{\"act\":20,\"text\":\"из очереди\"}");
        GCMIntentJob.enqueueWork(app, work);
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The work is queued as job 50.
        assertEquals(50, jobs.getAllPendingJobs().get(0).getId());
        // the platform runs the queued work
        GCMIntentJob job = Robolectric.buildService(GCMIntentJob.class).create().get();
        SpacesApp.getInstance().setCurrentActivity(Robolectric.buildActivity(AppCompatActivity.class).get());
        // With an activity current, the job starts no service.
        job.onHandleWork(work);
        assertNull(shadowOf(app).peekNextStartedService());
        SpacesApp.getInstance().clearCurrentActivity(SpacesApp.getInstance().getCurrentActivity());
        // Once no activity is current, the same work starts the service and the notification
        // follows.
        job.onHandleWork(work);
        serve(() -> notifications.getNotification(null, 20) != null);
        assertEquals("из очереди", shadowOf(notifications.getNotification(null, 20)).getContentText().toString());
    }
}
