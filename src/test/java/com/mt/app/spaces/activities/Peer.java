package com.mt.app.spaces.activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.mt.app.spaces.Const;
import com.mt.app.spaces.SpacesApp;
import com.mt.app.spaces.User.Account.AppAccountManager;
import com.mt.app.spaces.controllers.MessagesController;
import com.mt.app.spaces.controllers.RecyclerController;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * Another user of the stand-in site, signed in over plain HTTP: what they do, the app's user sees.
 * Also the mail tests' shared steps: the app's sign-in, waiting, finding a row, picking a menu item.
 */
public class Peer {
    private static final List<ActivityController<?>> screens = new ArrayList<>();
    final String sid, ck;

    public Peer(String name, String password) throws Exception {
        JSONObject a = post(null, "session", "method", "login", "login", name, "password", password).getJSONObject("attributes");
        sid = a.getString("sid");
        ck = a.getString("CK");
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

    /**
     * Signs the app in as the app does it: SpacesApp.userSignIn on a worker thread. Statics of an
     * earlier test are dropped first: the account store (on that test's AccountManager) and the
     * messages already handled (each stand-in site numbers its messages from the same id).
     */
    public static void signIn(String name, String password) throws Exception {
        Const.setHost(Const.SPACES.HOST);
        ReflectionHelpers.setStaticField(AppAccountManager.class, "INSTANCE", null);
        ReflectionHelpers.<List<?>>getStaticField(MessagesController.class, "sSentMessages").clear();
        assertTrue(Executors.newSingleThreadExecutor().submit(() -> SpacesApp.getInstance().userSignIn(name, password)).get());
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
        for (ActivityController<?> c : screens) {
            c.close();
        }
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

    /** Runs the main looper (the app's worker threads go on meanwhile) until the condition holds or 5 s pass. */
    public static void waitFor(BooleanSupplier ok) throws InterruptedException {
        for (int i = 0; i < 500 && !ok.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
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
}
