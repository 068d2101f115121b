package com.mt.app.spaces;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.mt.app.spaces.User.Account.AppAccountManager;
import com.mt.app.spaces.activities.Main.MainActivity;
import com.mt.app.spaces.classes.SpacCookieManager;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/** Web shell test helpers: sign-in, the launcher start, waiting on the main looper, the page's prompt(). */
public final class Shell {
    private Shell() { }

    /** Drops the account and cookie singletons a previous test's application left behind. */
    public static void fresh() {
        ReflectionHelpers.setStaticField(AppAccountManager.class, "INSTANCE", null);
        ReflectionHelpers.setStaticField(SpacCookieManager.class, "INSTANCE", null);
    }

    /** Signs in on a worker thread, as the sign-in screen does. */
    public static void signIn(String login, String password) throws Exception {
        fresh();
        Const.setHost(Const.SPACES.HOST);
        Executors.newSingleThreadExecutor().submit(() -> SpacesApp.getInstance().userSignIn(login, password)).get();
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
        fresh();
        Const.setHost(Const.SPACES.HOST);
        return launch(new Intent().putExtra("no_auth", true));
    }

    /** Runs the main looper until the condition holds (worker replies arrive meanwhile), at most 15 s. */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(50);
        }
        idle();
        assertTrue("timed out", done.getAsBoolean());
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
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
}
