package com.mt.app.spaces.fragments;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;

import com.loopj.android.http.RequestParams;
import com.mt.app.spaces.Api.ApiQuery;
import com.mt.app.spaces.Const;
import com.mt.app.spaces.Contact.ContactModel;
import com.mt.app.spaces.SiteRule;
import com.mt.app.spaces.SpacesApp;
import com.mt.app.spaces.User.Account.AppAccountManager;
import com.mt.app.spaces.activities.MailDialogActivity;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * The stand-in site for one test, and the shared steps of the mail tests: sign-in off the main
 * thread, waiting on the app's workers. The account manager singleton outlives the test's
 * application, so it is dropped around each test and bound again to the current one.
 */
final class Rig extends SiteRule {
    /** Where the app's blocking calls run, as on the app's own worker threads. */
    static final ExecutorService WORKER = Executors.newCachedThreadPool();

    @Override
    protected void after() {
        super.after();
        forgetAccount();
    }

    static void forgetAccount() {
        try {
            Field f = AppAccountManager.class.getDeclaredField("INSTANCE");
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static void signIn(String name, String password) throws Exception {
        Const.setHost(Const.SPACES.HOST);
        forgetAccount();
        assertTrue(WORKER.submit(() -> SpacesApp.getInstance().userSignIn(name, password)).get());
    }

    /** Idles the main looper until the condition holds (the app's workers post back to it). */
    static void until(BooleanSupplier done) throws InterruptedException {
        for (int k = 0; k < 400; k++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(25);
        }
        fail("timed out");
    }

    /** A contact as the server lists it: the peer's user id is its id, the nick its address. */
    static ContactModel contact(int nid, String name) throws Exception {
        return new ContactModel(new JSONObject().put("nid", nid).put("user_id", nid).put("name", name).put("text_addr", name).put("in_cnt", 1));
    }

    /** Runs a call off the main thread (the blocking client) and gives its success answer. */
    static JSONObject call(ApiQuery q) throws Exception {
        JSONObject[] out = new JSONObject[1];
        WORKER.submit(q.onSuccess((code, json) -> out[0] = json)::execute).get();
        return out[0];
    }

    /** Puts a user into the signed-in user's black list for good, as BanFragment asks the site to (E39). */
    static void ban(String user) throws Exception {
        RequestParams p = new RequestParams();
        p.put("r", "blacklist/add_form");
        p.put("user", user);
        p.put("Ban_time", 0);
        p.put("CK", SpacesApp.getInstance().getCk());
        call(ApiQuery.post(ApiQuery.getAction("blacklist"), new RequestParams()).setGetParams(p));
    }

    /** An intent as the platform hands it to the started activity: a copy made through a Parcel. */
    static Intent delivered(Intent i) {
        Parcel p = Parcel.obtain();
        i.writeToParcel(p, 0);
        p.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(p);
        p.recycle();
        return copy;
    }

    static MailDialogActivity open(ContactModel c) {
        Intent i = new Intent(SpacesApp.getInstance(), MailDialogActivity.class).putExtra("data", c.toContact());
        return Robolectric.buildActivity(MailDialogActivity.class, i).setup().get();
    }
}
