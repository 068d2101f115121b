package com.mt.app.spaces.services;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.mt.app.spaces.Contact.ContactModel;
import com.mt.app.spaces.Contact.Message.MessageModel;
import com.mt.app.spaces.SpacesApp;
import com.mt.app.spaces.User.Account.AppAccountManager;
import com.mt.app.spaces.activities.Contacts.fragments.ContactsFragment;
import com.mt.app.spaces.activities.MailDialogActivity;
import com.mt.app.spaces.adapters.BaseRecyclerAdapter;
import com.mt.app.spaces.classes.OnlineStatusDetector;
import com.mt.app.spaces.controllers.MessagesController;
import com.mt.app.spaces.fragments.MailDialogFragment;
import com.mt.app.spaces.receivers.ActiveReceiver;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * The host's part in the push and realtime tests: runs the main looper, starts and binds the
 * services the app asks for, as the platform would; and acts on the site as another user over
 * plain HTTP.
 */
public final class Platform {
    private Platform() { }

    /** Runs the main looper and the started services until done holds (15 s at most). */
    @SuppressWarnings("unchecked")
    public static void until(BooleanSupplier done) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
                Robolectric.buildService((Class<? extends Service>) Class.forName(i.getComponent().getClassName()), i).create().startCommand(0, 1);
            Thread.sleep(20);
        }
    }

    /** Lets the app work for a while when nothing is awaited. */
    public static void settle(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        until(() -> System.currentTimeMillis() > end);
    }

    /** Drops what earlier tests' applications left in the app's statics; the device plays sounds. */
    public static void reset() {
        ReflectionHelpers.setStaticField(AppAccountManager.class, "INSTANCE", null);
        ReflectionHelpers.setStaticField(ActiveReceiver.class, "mService", null);
        Timer stop = ReflectionHelpers.getStaticField(ActiveReceiver.class, "mTimer");
        if (stop != null) stop.cancel();
        OnlineStatusDetector.stop();
        ContactsFragment.active = MailDialogFragment.active = false;
        ContactsFragment.lastInstance = null;
        MailDialogFragment.lastInstance = null;
        // the stand-in server numbers messages from the same start in every test
        ((List<?>) ReflectionHelpers.getStaticField(MessagesController.class, "sSentMessages")).clear();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
    }

    /** Signs the app in (SpacesApp.userSignIn, off the main thread as the app does). */
    public static void signIn(String name, String password) throws Exception {
        reset();
        if (!Executors.newSingleThreadExecutor().submit(() -> SpacesApp.getInstance().userSignIn(name, password)).get())
            throw new AssertionError("not signed in");
    }

    /** The app's own session: {sid, CK}. */
    public static String[] session() {
        return new String[]{AppAccountManager.getInstance().getUserSid(), SpacesApp.getInstance().getCk()};
    }

    /** Creates the realtime service, to be handed to the app when it binds it (destroy it after). */
    public static ServiceController<GCMService> channel() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<GCMService> service = Robolectric.buildService(GCMService.class).create();
        Intent bind = new Intent(app, GCMService.class).setAction(GCMService.ACTION_START);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, GCMService.class), service.get().onBind(bind));
        return service;
    }

    /** Opens the signed-in user's conversation with a peer; returns once the channel listens. */
    public static ActivityController<MailDialogActivity> openConversation(ServiceController<GCMService> channel, int peer) throws Exception {
        JSONObject c = post(session(), "mail", "method", "getContactsByIds", "List", "0", "CoNtacts", String.valueOf(peer))
                .getJSONObject("contacts").getJSONObject(String.valueOf(peer));
        Intent i = new Intent(RuntimeEnvironment.getApplication(), MailDialogActivity.class).putExtra("data", new ContactModel(c)).putExtra("list", (byte) 0);
        ActivityController<MailDialogActivity> a = Robolectric.buildActivity(MailDialogActivity.class, i).setup();
        // the channel's first answer sets its cursor; later events are delivered
        until(() -> channel.get().isListening() && (long) ReflectionHelpers.getField(channel.get().getLp(), "mLastId") >= 0);
        return a;
    }

    /** The message with this text in the open conversation, or null. */
    public static MessageModel shown(String text) {
        if (MailDialogFragment.lastInstance == null) return null;
        BaseRecyclerAdapter<?, ?> adapter = (BaseRecyclerAdapter<?, ?>) MailDialogFragment.lastInstance.getListView().getAdapter();
        for (Object m : adapter.getItems().toArray()) if (text.equals(((MessageModel) m).getText().toString())) return (MessageModel) m;
        return null;
    }

    /** Signs a user in on the site (E2): {sid, CK}. */
    public static String[] login(String name, String password) throws Exception {
        JSONObject a = post(null, "session", "method", "login", "login", name, "password", password).getJSONObject("attributes");
        return new String[]{a.getString("sid"), a.getString("CK")};
    }

    /** POSTs neoapi/<section> as the session (null: none); the CK is added. */
    public static JSONObject post(String[] session, String section, String... kv) throws Exception {
        StringBuilder body = new StringBuilder(session == null ? "" : "CK=" + session[1]);
        for (int i = 0; i < kv.length; i += 2)
            body.append('&').append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        HttpURLConnection c = (HttpURLConnection) new URL("http://spaces.example/neoapi/" + section + "/").openConnection();
        c.setDoOutput(true);
        if (session != null) c.setRequestProperty("Cookie", "sid=" + session[0]);
        c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
