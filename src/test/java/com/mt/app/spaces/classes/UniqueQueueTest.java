/*
 * Checks the image-load queue inside RecyclerFragment. Each displayImage call is queued, and when
 * the main looper drains the queue, only the latest request for each view reaches the loader.
 * RecordingLoader, a SpacImageLoader subclass, records each uri with its view's tag and keeps the
 * listener it was given. That lets the test finish a load by hand and then watch queued requests
 * for the same url being served without a new load.
 */
package com.mt.app.spaces.classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

import com.mt.app.spaces.SpacesApp;
import com.mt.app.spaces.fragments.RecyclerFragment;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** UniqueQueue as RecyclerFragment's image-load queue uses it: one pending load per view, the latest. */
@RunWith(RobolectricTestRunner.class)
public class UniqueQueueTest {

    /** Records what the fragment's drain hands to the loader, and the listener it passes. */
    static class RecordingLoader extends SpacImageLoader {
        final List<String> loads = new ArrayList<>();
        ImageLoadingListener listener;

        @Override
        public void displayImage(String uri, ImageView view, ImageLoadingListener l) {
            // Records uri>tag, so one string shows which view each load was for.
            loads.add(uri + ">" + view.getTag());
            // Only the latest listener is kept, and the test uses it to complete a load.
            listener = l;
        }
    }

    @Test
    public void aLaterLoadForTheSameViewReplacesThePendingOne() {
        // No adapter is created, because the queue is used without a list attached.
        RecyclerFragment fragment = new RecyclerFragment() {
            @Override
            protected RecyclerView.Adapter<? extends RecyclerView.ViewHolder> createAdapter() {
                return null;
            }
        };
        ImageView a = new ImageView(SpacesApp.getInstance()), b = new ImageView(SpacesApp.getInstance()), c = new ImageView(SpacesApp.getInstance());
        // The tags tell the views apart in the recorded strings.
        a.setTag("a");
        b.setTag("b");
        c.setTag("c");
        RecordingLoader loader = new RecordingLoader();

        fragment.displayImage("http://spaces.example/1.png", a, loader);
        fragment.displayImage("http://spaces.example/2.png", b, loader);
        fragment.displayImage("http://spaces.example/3.png", a, loader); // the row of view a was recycled
        // The queue drains on the main looper, so nothing reaches the loader before this idle.
        shadowOf(Looper.getMainLooper()).idle();
        // The list is sorted because the drain order is not what this test checks.
        Collections.sort(loader.loads);
        assertEquals("[http://spaces.example/2.png>b, http://spaces.example/3.png>a]", loader.loads.toString());

        // a finished image is shown at once; its queued entry (no url) drops the pending load for that view
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        // Completes b's 2.png load by hand, handing over the bitmap that c receives below.
        loader.listener.onLoadingComplete("http://spaces.example/2.png", b, bitmap);
        loader.loads.clear();
        fragment.displayImage("http://spaces.example/4.png", c, loader);
        // 2.png is already loaded, so it replaces c's pending 4.png request, and the loader
        // receives neither.
        fragment.displayImage("http://spaces.example/2.png", c, loader);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[]", loader.loads.toString());
        // c shows the very bitmap that b's load delivered.
        assertSame(bitmap, ((BitmapDrawable) c.getDrawable()).getBitmap());
    }
}
