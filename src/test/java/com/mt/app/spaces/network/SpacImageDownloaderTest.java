/*
 * Checks that the app's shared image loader fetches an image from the SiteRule server and decodes
 * it to a bitmap of the expected size.
 */
package com.mt.app.spaces.network;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import com.mt.app.spaces.SiteRule;
import com.mt.app.spaces.SpacesApp;
import com.mt.app.spaces.classes.SpacImageLoader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

/** Images in the app: SpacesApp's loader fetches through SpacImageDownloader (ApiQuery's OkHttp callback) from the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SpacImageDownloaderTest {
    @Rule public SiteRule site = new SiteRule();

    static <T> T offMain(Callable<T> task) throws Exception {
        // Blocks on a fresh single-thread executor so the synchronous load runs off the main
        // thread. A failure comes back wrapped in ExecutionException.
        return Executors.newSingleThreadExecutor().submit(task).get();
    }

    @Test
    public void loaderGetsTheServersImage() throws Exception {
        SpacImageLoader loader = SpacesApp.getInstance().getImageLoader();
        // Clears the disc cache so the image is not taken from an earlier run.
        loader.clearDiscCache();
        Bitmap bitmap = offMain(() -> loader.loadImageSync("http://spaces.example/i/kot.120.80.png"));
        assertEquals(120, bitmap.getWidth());
        assertEquals(80, bitmap.getHeight());
    }
}
