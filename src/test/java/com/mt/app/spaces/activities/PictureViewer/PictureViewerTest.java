/*
 * Covers PictureViewerActivity from two ends. In one test, a picture attachment taken from a real
 * server message is clicked to produce the start intent. In the others, hand-built PictureModel
 * lists are opened directly at a position. Tests find each pager page through the fragment tag the
 * pager adapter assigns and look among that page's direct children for the image view type. They
 * poll with Support.until because images and GIFs load off the main thread.
 */
package com.mt.app.spaces.activities.PictureViewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.loopj.android.http.RequestParams;
import com.mt.app.spaces.Api.ApiQuery;
import com.mt.app.spaces.Attach.AttachModel;
import com.mt.app.spaces.Const;
import com.mt.app.spaces.Contact.Message.MessageModel;
import com.mt.app.spaces.Files.PictureModel;
import com.mt.app.spaces.R;
import com.mt.app.spaces.SiteRule;
import com.mt.app.spaces.SpacesApp;
import com.mt.app.spaces.Support;
import com.mt.app.spaces.User.Account.AppAccountManager;
import com.mt.app.spaces.activities.PictureViewer.fragments.PictureFullViewFragment;
import com.mt.app.spaces.activities.PictureViewerActivity;
import com.mt.app.spaces.classes.Toolkit;
import com.mt.app.spaces.widgets.AttachmentsWrapper;
import com.mt.app.spaces.widgets.PictureView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.FutureTask;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;
import uk.co.senab.photoview.PhotoView;

/** A picture attachment opens the viewer: pager, title, preview and full image, GIFs, download. */
@RunWith(RobolectricTestRunner.class)
public class PictureViewerTest {
    @Rule public SiteRule site = new SiteRule();

    /** The message with a picture that Alisa sent Boris, as the server sends it. */
    static JSONObject catMessage() throws Exception {
        Const.setHost(Const.SPACES.HOST);
        AppAccountManager.getInstance().removeAccount(); // an account left by another test would keep its session
        // Runs any main-looper work still pending before the sign-in starts.
        shadowOf(Looper.getMainLooper()).idle();
        Support.offMain(() -> SpacesApp.getInstance().userSignIn("Alisa", "alisa123"));
        // One-element array so the success lambda can store the response; it is read right after
        // offMain returns, so the query must have called onSuccess by then.
        JSONObject[] got = new JSONObject[1];
        RequestParams params = new RequestParams();
        params.put("method", "getMessages");
        params.put("Contact", 102);
        Support.offMain(() -> {
            ApiQuery.post(ApiQuery.getAction("neoapi/mail"), params).onSuccess((code, r) -> got[0] = r).execute();
            return null;
        });
        JSONArray messages = got[0].getJSONArray("messages");
        // Returns the first message with an attachments widget; with none, getJSONObject runs past
        // the end and throws JSONException.
        for (int i = 0; ; i++) if (messages.getJSONObject(i).has("attaches_widget")) return messages.getJSONObject(i);
    }

    /**
     * Test pictures share one preview thumbnail and differ only in their full-size link.
     */
    static PictureModel picture(String fullLink) {
        return new PictureModel().setLink("http://spaces.example/i/p.128.128.png").setFullLink(fullLink);
    }

    /**
     * The viewer reads its list from the "urls" extra and its starting page from "pos"; setup()
     * takes it through creation to a resumed, visible state.
     */
    static PictureViewerActivity open(ArrayList<PictureModel> pictures, int pos) {
        Intent intent = new Intent(SpacesApp.getInstance(), PictureViewerActivity.class)
                .putParcelableArrayListExtra("urls", pictures).putExtra("pos", pos);
        return Robolectric.buildActivity(PictureViewerActivity.class, intent).setup().get();
    }

    static PictureFullViewFragment page(PictureViewerActivity activity, int position) {
        // FragmentPagerAdapter tags its fragments "android:switcher:<pager id>:<position>", so
        // this finds a position's fragment, or null if the pager has not created it.
        return (PictureFullViewFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
    }

    static <T extends View> T child(Fragment page, Class<T> type) {
        // Looks only at direct children of the page's root view and returns the first match, or
        // null while that view is not added; the polling conditions rely on that null.
        ViewGroup view = (ViewGroup) page.getView();
        for (int i = 0; i < view.getChildCount(); i++) if (type.isInstance(view.getChildAt(i))) return type.cast(view.getChildAt(i));
        return null;
    }

    @Test
    public void aTappedPictureOpensAtItsPlaceAndShowsTheFullImage() throws Exception {
        AttachModel cat = new MessageModel(catMessage()).getAttachments().get(0), first = Toolkit.getAttachmentFromMail(new JSONObject()
                .put("type", 7).put("link", "http://spaces.example/p/4002.128.128.png").put("fullLink", "http://spaces.example/f/4002/more.png"));
        // The list holds two attachments with the cat second, so the viewer should open at the
        // second page and title itself with that place out of the count.
        new AttachmentsWrapper(SpacesApp.getInstance()).setList(new ArrayList<>(Arrays.asList(first, cat)));
        ((PictureView) cat.getMainView(null)).performClick();

        Intent started = shadowOf(SpacesApp.getInstance()).getNextStartedActivity();
        PictureViewerActivity activity = Robolectric.buildActivity(PictureViewerActivity.class, started).setup().get();
        assertEquals("2 из 2", activity.getSupportActionBar().getTitle().toString());
        PictureFullViewFragment page = page(activity, 1);
        // Waits until the page shows a PhotoView and the image loader's memory cache holds a key
        // for file 4001's 500x500 image.
        Support.until(() -> child(page, PhotoView.class) != null && SpacesApp.getInstance().getImageLoader().getMemoryCache().keys()
                .stream().anyMatch(key -> key.startsWith("http://spaces.example/p/4001.500.500.jpg")));
        assertEquals(View.GONE, child(page, ProgressBar.class).getVisibility());

        // The download menu item queues a DownloadManager request for the full-size link rather
        // than the preview.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.download));
        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals("http://spaces.example/f/4001/kot.jpg", shadowOf(shadowOf(dm).getRequest(0)).getUri().toString());
    }

    @Test
    public void aGifIsDownloadedWithProgressAndPlaysOnlyOnItsPage() throws Exception {
        String gif = "http://spaces.example/i/tanets.gif";
        PictureViewerActivity activity = open(new ArrayList<>(Arrays.asList(picture(gif), picture("http://spaces.example/f/4002/more.png"))), 0);
        PictureFullViewFragment page = page(activity, 0);
        Support.until(() -> child(page, GifImageView.class) != null);
        GifDrawable drawable = (GifDrawable) child(page, GifImageView.class).getDrawable();
        assertTrue(drawable.isRunning());
        assertEquals(100, child(page, ProgressBar.class).getProgress());
        // The GIF is cached in the activity's cache directory under the URL's String.hashCode()
        // plus ".gif"; a negative hash gives a name like "-123.gif".
        assertTrue(new File(activity.getCacheDir(), gif.hashCode() + ".gif").length() > 0);

        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        // Leaving page 0 stops its GIF and coming back restarts it, so only the visible page
        // animates.
        pager.setCurrentItem(1);
        assertEquals("2 из 2", activity.getSupportActionBar().getTitle().toString());
        assertFalse(drawable.isRunning());
        pager.setCurrentItem(0);
        assertTrue(drawable.isRunning());
    }

    @Test
    public void aGifThatFailsToDownloadLeavesNoCachedFileToShow() throws Exception {
        String gif = "http://spaces.example/f/9999/net.gif";
        PictureViewerActivity activity = open(new ArrayList<>(Arrays.asList(picture(gif))), 0);
        FutureTask<Void> tried = new FutureTask<>(() -> null);
        // A Looper runs posted messages in order, so once this empty task has run, everything
        // posted earlier to the background looper has run too; idling the main looper then runs
        // what that work posted back.
        new Handler(SpacesApp.mBackgroundThread.getLooper()).post(tried);
        tried.get();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(activity.getCacheDir(), gif.hashCode() + ".gif").exists());
        assertNull(child(page(activity, 0), GifImageView.class));
    }
}
