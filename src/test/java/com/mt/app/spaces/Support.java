package com.mt.app.spaces;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.mt.app.spaces.Api.ApiQuery;
import com.mt.app.spaces.Contact.ContactModel;
import com.mt.app.spaces.Contact.Message.MessageModel;
import com.mt.app.spaces.User.Account.AppAccountManager;
import com.mt.app.spaces.activities.Contacts.fragments.ContactsFragment;
import com.mt.app.spaces.activities.Main.MainActivity;
import com.mt.app.spaces.activities.MailDialogActivity;
import com.mt.app.spaces.adapters.BaseRecyclerAdapter;
import com.mt.app.spaces.classes.OnlineStatusDetector;
import com.mt.app.spaces.classes.SpacCookieManager;
import com.mt.app.spaces.controllers.MessagesController;
import com.mt.app.spaces.controllers.RecyclerController;
import com.mt.app.spaces.fragments.MailDialogFragment;
import com.mt.app.spaces.receivers.ActiveReceiver;
import com.mt.app.spaces.services.GCMService;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * The tests' shared steps: the host's part (main looper, started services, delivered intents),
 * the app's sign-in off the main thread, its statics dropped between tests, another user of the
 * stand-in site over plain HTTP, and the screens' common moves.
 */
public final class Support {
    private Support() { }

    /** Where the app's blocking calls run, as on the app's own worker threads. */
    private static final ExecutorService WORKER = Executors.newCachedThreadPool();
    private static final List<ActivityController<?>> screens = new ArrayList<>();

    /** Drops the account and cookie singletons and the messages handled under an earlier test's site (it numbers them from the same id). */
    public static void forget() {
        ReflectionHelpers.setStaticField(AppAccountManager.class, "INSTANCE", null);
        ReflectionHelpers.setStaticField(SpacCookieManager.class, "INSTANCE", null);
        ReflectionHelpers.<List<?>>getStaticField(MessagesController.class, "sSentMessages").clear();
    }

    /** forget(), and the realtime statics of an earlier test's application; the device plays sounds. */
    public static void reset() {
        forget();
        ReflectionHelpers.setStaticField(ActiveReceiver.class, "mService", null);
        Timer stop = ReflectionHelpers.getStaticField(ActiveReceiver.class, "mTimer");
        if (stop != null) stop.cancel();
        OnlineStatusDetector.stop();
        ContactsFragment.active = MailDialogFragment.active = false;
        ContactsFragment.lastInstance = null;
        MailDialogFragment.lastInstance = null;
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
    }

    /** No account stored, the site's host known. */
    public static void signOut() {
        Const.setHost(Const.SPACES.HOST);
        AppAccountManager.getInstance().removeAccount();
    }

    /** Signs the app in as the sign-in screen does: SpacesApp.userSignIn on a worker thread. */
    public static void signIn(String name, String password) throws Exception {
        forget();
        Const.setHost(Const.SPACES.HOST);
        assertTrue(offMain(() -> SpacesApp.getInstance().userSignIn(name, password)));
    }

    /** Runs a call off the main thread, where the app's ApiQuery answers synchronously. */
    public static <T> T offMain(Callable<T> task) throws Exception {
        try {
            return WORKER.submit(task).get();
        } catch (ExecutionException e) {
            throw (Exception) e.getCause();
        }
    }

    /** Runs an ApiQuery off the main thread (the blocking client) and gives its success answer. */
    public static JSONObject call(ApiQuery q) throws Exception {
        JSONObject[] out = new JSONObject[1];
        WORKER.submit(q.onSuccess((code, json) -> out[0] = json)::execute).get();
        return out[0];
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper (the app's workers post back to it) until the condition holds, at most 60 s. */
    public static void until(BooleanSupplier done) {
        run(done, false);
    }

    /** until(), also starting the services the app asks for, as the platform would. */
    public static void serve(BooleanSupplier done) {
        run(done, true);
    }

    /** Lets the app and its services work for a while when nothing is awaited. */
    public static void settle(long ms) {
        long end = System.currentTimeMillis() + ms;
        serve(() -> System.currentTimeMillis() > end);
    }

    @SuppressWarnings("unchecked")
    private static void run(BooleanSupplier done, boolean services) {
        Application app = RuntimeEnvironment.getApplication();
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            idle();
            try {
                for (Intent i; services && (i = shadowOf(app).getNextStartedService()) != null; )
                    Robolectric.buildService((Class<? extends Service>) Class.forName(i.getComponent().getClassName()), i).create().startCommand(0, 1);
                if (done.getAsBoolean()) return;
                if (System.currentTimeMillis() > end) fail("timed out");
                Thread.sleep(20);
            } catch (ClassNotFoundException | InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** An intent as another process gets it: written to bytes and read back. */
    public static Intent delivered(Intent intent) {
        Parcel out = Parcel.obtain();
        intent.writeToParcel(out, 0);
        byte[] bytes = out.marshall();
        out.recycle();
        Parcel in = Parcel.obtain();
        in.unmarshall(bytes, 0, bytes.length);
        in.setDataPosition(0);
        Intent back = Intent.CREATOR.createFromParcel(in);
        in.recycle();
        back.setExtrasClassLoader(Support.class.getClassLoader());
        return back;
    }

    /** MainActivity built from the launcher's MAIN/LAUNCHER intent plus the given extras, settled. */
    public static MainActivity launch(Intent extras) {
        Context app = SpacesApp.getInstance();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (extras != null) intent.putExtras(extras);
        MainActivity a = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return a;
    }

    /** The main screen of a signed-out user who skips sign-in (extra no_auth), the site's host known. */
    public static MainActivity launchSignedOut() {
        forget();
        Const.setHost(Const.SPACES.HOST);
        return launch(new Intent().putExtra("no_auth", true));
    }

    /** The page's prompt(message, json) on a page at url; returns the first reply, the one the page gets. */
    public static String prompt(MainActivity a, String url, String message, String json) {
        List<String> replies = new ArrayList<>();
        shadowOf(a.webview).getWebChromeClient().onJsPrompt(a.webview, url, message, json,
                new JsPromptResult(r -> replies.add(((JsPromptResult) r).getStringResult())));
        return replies.isEmpty() ? null : replies.get(0);
    }

    /** Puts a recording PageView with the page's clients in place of the activity's WebView. */
    public static PageView pageView(MainActivity a) {
        PageView v = new PageView(a);
        v.setWebViewClient(shadowOf(a.webview).getWebViewClient());
        v.setWebChromeClient(shadowOf(a.webview).getWebChromeClient());
        a.webview = v;
        return v;
    }

    /** A WebView that records the JavaScript it is given and its stopLoading calls. */
    public static class PageView extends WebView {
        public final List<String> js = new ArrayList<>();
        public int stops;

        public PageView(Context context) {
            super(context);
        }

        @Override
        public void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
            js.add(script);
        }

        @Override
        public void stopLoading() {
            stops++;
        }
    }

    /** The message of the app's next alert dialog (one other than the one showing before). */
    public static String alert(Dialog before) {
        until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog() != before);
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Builds and shows an activity (its intent may be null); closeAll destroys it. */
    public static <T extends Activity> ActivityController<T> show(Class<T> activity, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(activity, intent).setup();
        screens.add(c);
        return c;
    }

    /**
     * After a test: its screens are closed (so they leave the app's static listeners) and the
     * app's shared worker queues run out while the test's site is still up.
     */
    public static void closeAll() {
        for (ActivityController<?> c : screens) c.close();
        screens.clear();
        for (String queue : new String[]{"sDbHandler", "sNetworkHandler"})
            shadowOf(ReflectionHelpers.<Handler>getStaticField(RecyclerController.class, queue).getLooper()).idle();
    }

    /** Holds (or lets go) the network queue the app's list controllers share: what shows before the server answers. */
    public static void pauseNetwork(boolean pause) {
        Looper network = ReflectionHelpers.<Handler>getStaticField(RecyclerController.class, "sNetworkHandler").getLooper();
        if (pause) shadowOf(network).pause();
        else shadowOf(network).unPause();
    }

    /** The row of a list (a direct child of the list view) that shows the text, or null. */
    public static View row(ViewGroup list, String text) {
        ArrayList<View> found = new ArrayList<>();
        list.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        if (found.isEmpty()) return null;
        View v = found.get(0);
        while (v.getParent() != list) v = (View) v.getParent();
        return v;
    }

    /** Picks the item of the latest list dialog that reads so. */
    public static void pick(String item) {
        ListView lv = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            if (String.valueOf(lv.getAdapter().getItem(i)).equals(item)) {
                shadowOf(lv).performItemClick(i);
                return;
            }
        throw new AssertionError("no item " + item);
    }

    /** The items of the latest list dialog, joined by ", ". */
    public static String items() {
        ListView lv = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) s.append(i == 0 ? "" : ", ").append(lv.getAdapter().getItem(i));
        return s.toString();
    }

    /** A contact as the server lists it: the peer's user id is its id, the nick its address. */
    public static ContactModel contact(int nid, String name) throws Exception {
        return new ContactModel(new JSONObject().put("nid", nid).put("user_id", nid).put("name", name).put("text_addr", name).put("in_cnt", 1));
    }

    /** The conversation with a contact, shown. */
    public static MailDialogActivity open(ContactModel c) {
        Intent i = new Intent(SpacesApp.getInstance(), MailDialogActivity.class).putExtra("data", c.toContact());
        return Robolectric.buildActivity(MailDialogActivity.class, i).setup().get();
    }

    /** Puts a user into the signed-in user's black list for good, as BanFragment asks the site to. */
    public static void ban(String user) throws Exception {
        RequestParams p = new RequestParams();
        p.put("r", "blacklist/add_form");
        p.put("user", user);
        p.put("Ban_time", 0);
        p.put("CK", SpacesApp.getInstance().getCk());
        call(ApiQuery.post(ApiQuery.getAction("blacklist"), new RequestParams()).setGetParams(p));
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
        JSONObject c = Peer.app().call("mail", "getContactsByIds", "List", "0", "CoNtacts", String.valueOf(peer))
                .getJSONObject("contacts").getJSONObject(String.valueOf(peer));
        Intent i = new Intent(RuntimeEnvironment.getApplication(), MailDialogActivity.class).putExtra("data", new ContactModel(c)).putExtra("list", (byte) 0);
        ActivityController<MailDialogActivity> a = Robolectric.buildActivity(MailDialogActivity.class, i).setup();
        // the channel's first answer sets its cursor; later events are delivered
        serve(() -> channel.get().isListening() && (long) ReflectionHelpers.getField(channel.get().getLp(), "mLastId") >= 0);
        return a;
    }

    /** The message with this text in the open conversation, or null. */
    public static MessageModel shown(String text) {
        if (MailDialogFragment.lastInstance == null) return null;
        BaseRecyclerAdapter<?, ?> adapter = (BaseRecyclerAdapter<?, ?>) MailDialogFragment.lastInstance.getListView().getAdapter();
        for (Object m : adapter.getItems().toArray()) if (text.equals(((MessageModel) m).getText().toString())) return (MessageModel) m;
        return null;
    }

    /** The stand-in site with Alisa signed in, statics of earlier tests dropped, and the realtime service to bind. */
    public static class Realtime extends SiteRule {
        public ServiceController<GCMService> channel;

        @Override
        protected void before() throws Throwable {
            super.before();
            reset();
            signIn("Alisa", "alisa123");
            channel = channel();
        }

        @Override
        protected void after() {
            channel.destroy();
            super.after();
        }
    }

    /** A user of the stand-in site over plain HTTP: what they do, the app's user sees. */
    public static class Peer {
        public final String sid, ck;

        private Peer(String[] session) {
            sid = session[0];
            ck = session[1];
        }

        /** Signs the user in on the site. */
        public Peer(String name, String password) throws Exception {
            JSONObject a = post(null, "session", "method", "login", "login", name, "password", password).getJSONObject("attributes");
            sid = a.getString("sid");
            ck = a.getString("CK");
        }

        /** The app's own session. */
        public static Peer app() {
            return new Peer(new String[]{AppAccountManager.getInstance().getUserSid(), SpacesApp.getInstance().getCk()});
        }

        /** A neoapi call as this user, with its CK: section, method, then key, value pairs. */
        public JSONObject call(String section, String method, String... kv) throws Exception {
            String[] all = new String[kv.length + 4];
            all[0] = "method";
            all[1] = method;
            all[2] = "CK";
            all[3] = ck;
            System.arraycopy(kv, 0, all, 4, kv.length);
            return post(sid, section, all);
        }

        /** A neoapi call with the session (or none): section, then key, value pairs. */
        public static JSONObject post(String sid, String section, String... kv) throws Exception {
            StringBuilder body = new StringBuilder();
            for (int i = 0; i < kv.length; i += 2)
                body.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
            HttpURLConnection c = (HttpURLConnection) new URL("http://spaces.example/neoapi/" + section + "/").openConnection();
            c.setDoOutput(true);
            if (sid != null) c.setRequestProperty("Cookie", "sid=" + sid);
            try (OutputStream out = c.getOutputStream()) { out.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
            try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
                return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
    }
}
