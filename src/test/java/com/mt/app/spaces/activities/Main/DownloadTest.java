/*
 * Checks that a download started by the web page first asks for storage permission with request
 * code 2, and reaches the DownloadManager only if that permission is granted. mainScreen fires the
 * WebView's download listener and confirms nothing is queued yet. answer() replays the permission
 * result, and each test then checks the queue.
 */
package com.mt.app.spaces.activities.Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.mt.app.spaces.R;
import com.mt.app.spaces.Support;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** A download the page starts goes to the DownloadManager once storage may be written. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    static final String FILE = "http://spaces.example/f/4004/spisok.txt";
    MainActivity a;
    ShadowDownloadManager downloads;

    @Before
    public void mainScreen() {
        a = Support.launchSignedOut();
        downloads = shadowOf((DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE));
        // The arguments follow DownloadListener.onDownloadStart: the URL, user agent, content
        // disposition, MIME type and a length of 20 bytes.
        shadowOf(a.webview).getDownloadListener().onDownloadStart(FILE, "UA", "attachment", "text/plain", 20);
        // Request code 2 must match the code answer() passes back.
        assertEquals(2, shadowOf(a).getLastRequestedPermission().requestCode);
        assertEquals(0, downloads.getRequestCount());
    }

    void answer(int grant) {
        // Also grants the permission in the shadow, so any permission check the activity makes
        // agrees with the callback's result.
        if (grant == PackageManager.PERMISSION_GRANTED) shadowOf(a).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        a.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{grant});
    }

    @Test
    public void grantedDownloadIsQueuedIntoDownloads() {
        answer(PackageManager.PERMISSION_GRANTED);
        assertEquals(1, downloads.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(
                ReflectionHelpers.<Long>getStaticField(ShadowDownloadManager.class, "queueCounter")));
        assertEquals(FILE, request.getUri().toString());
        // The file name comes from the URL's last segment and is saved in the public Downloads
        // directory.
        assertTrue(request.getDestination().getPath().endsWith(Environment.DIRECTORY_DOWNLOADS + "/spisok.txt"));
        assertEquals(a.getString(R.string.file_downloading), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deniedDownloadIsNotQueued() {
        answer(PackageManager.PERMISSION_DENIED);
        assertEquals(0, downloads.getRequestCount());
    }
}
