/*
 * Exercises the page's ways of picking and sending files in MainActivity: the modern file chooser
 * callback, the older openFileChooser with an accept type and a capture hint, and the KitKat path
 * where the page asks through prompt() and hears back through JavaScript. Each chooser in these
 * tests is started for result with request code 3 and finished by calling onActivityResult with
 * that code. The Media provider answers the activity's media-store queries, so a picked content
 * URI resolves to a real file on disk.
 */
package com.mt.app.spaces.activities.Main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import com.mt.app.spaces.SiteRule;
import com.mt.app.spaces.Support;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** A file input of the page, UploadHandler's choices, and the KitKat upload through prompt(). */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    @Rule public SiteRule site = new SiteRule();
    /**
     * Static because Robolectric builds the Media provider itself, so the test can only tell it
     * which file to report through a field it reads directly; only the KitKat test sets it.
     */
    static File picked;
    MainActivity a;
    MainWebChromeClient chrome;
    /**
     * Records whatever each page callback receives, in arrival order, so a test checks both the
     * values and their order.
     */
    final List<Object> got = new ArrayList<>();

    /** The host's media store: scans the camera's output file, tells a picked file's path and size. */
    public static class Media extends ContentProvider {
        public boolean onCreate() { return true; }
        /**
         * Answers every method name and argument with the same fixed content URI under
         * EXTRA_STREAM.
         */
        public Bundle call(String method, String arg, Bundle in) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
            return out;
        }
        /**
         * Ignores the URI, projection and selection and returns one row with the picked file's
         * path and byte length, so any content URI resolves to that file.
         */
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.SIZE});
            c.addRow(new Object[]{picked.getPath(), picked.length()});
            return c;
        }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void mainScreen() {
        // Registered under the media store's authority before the activity starts, so the
        // activity's media-store lookups reach Media.
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        a = Support.launchSignedOut();
        chrome = (MainWebChromeClient) shadowOf(a.webview).getWebChromeClient();
    }

    /**
     * Fetches the next activity started for result and fails if it did not use request code 3.
     */
    ShadowActivity.IntentForResult started() {
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(3, r.requestCode);
        return r;
    }

    @Test
    public void fileInputAsksPermissionsThenHandsThePickedFileToThePage() {
        chrome.onShowFileChooser(a.webview, v -> got.add(v), new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        });
        // The file input first leads to a permission request with request code 1; the chooser is
        // fetched only after that request is answered below.
        assertEquals(1, shadowOf(a).getLastRequestedPermission().requestCode);
        shadowOf(a).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        a.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Intent chooser = started().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("image/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());

        Uri file = Uri.parse("content://media/external/images/media/5");
        // The modern callback takes an array, so one picked URI arrives as a one-element Uri[].
        a.onActivityResult(3, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[]{file}, (Uri[]) got.get(0));
    }

    @Test
    public void handlerPicksCaptureByTypeAndReturnsTheCameraFileOrNothing() throws Exception {
        // The older callback takes a single Uri, and got::add records it as delivered, null
        // included.
        ValueCallback<Uri> page = got::add;
        chrome.openFileChooser(page, "video/*", "camcorder");
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, started().intent.getAction());
        chrome.openFileChooser(page, "audio/*", "microphone");
        assertEquals(MediaStore.Audio.Media.RECORD_SOUND_ACTION, started().intent.getAction());
        chrome.openFileChooser(page, "*/*", "");
        Intent any = started().intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, any.getAction());
        // A cancelled result reaches the page as null, and it is the first value got records
        // although three choosers were started before it.
        a.onActivityResult(3, Activity.RESULT_CANCELED, null);
        assertNull(got.get(0));

        // The capture hint inside the accept string leads to the camera here, even with
        // "filesystem" as the third argument.
        chrome.openFileChooser(page, "image/*;capture=camera", "filesystem");
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started().intent.getAction());
        File photo = new File(a.getUploadHandler().getFilePath());
        assertTrue(photo.getParent().endsWith("DCIM/browser-photos"));
        // The file is created, as a camera would, before the OK result arrives with no data; the
        // handler then gives the page the file URI of that path.
        photo.createNewFile();
        a.onActivityResult(3, Activity.RESULT_OK, null);
        assertEquals(Uri.fromFile(photo), got.get(1));
    }

    @Test
    public void kitKatPageChoosesPreviewsAndUploadsAFileWithProgress() throws Exception {
        picked = new File(a.getCacheDir(), "kot.jpg");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Support.PageView page = Support.pageView(a);
        // SDK_INT is a static field, so setting it to 19 puts the activity on its KitKat path; the
        // finally block resets it so later tests in the same JVM do not run with 19.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 19);
        try {
            Support.prompt(a, "http://spaces.example/", "selectFile", "");
            assertEquals(Intent.ACTION_PICK, ((Intent) started().intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
            // This URI goes through Media.query, which reports the picked file's path and size;
            // JSONObject.quote builds the same quoted path the activity writes into onFile.
            a.onActivityResult(3, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/file/9")));
            String path = org.json.JSONObject.quote(picked.getPath());
            assertEquals("SpacesApp.onFile(" + path + ", '" + picked.length() + "');void(0);", page.js.get(0));

            Support.prompt(a, "http://spaces.example/", "getPreview", "{\"file\":" + path + "}");
            assertTrue(page.js.get(1).startsWith("SpacesApp.onPreview(" + path + ", '/9j/"));

            Support.prompt(a, "http://spaces.example/", "upload", "{\"name\":\"photo\",\"file\":" + path
                    + ",\"params\":{\"album\":\"5\"},\"action\":\"http://spaces.example/photos/upload/\"}");
            // The upload runs asynchronously, so the test polls the page's latest JavaScript call
            // until the success callback appears.
            Support.until(() -> page.js.get(page.js.size() - 1).startsWith("SpacesApp.onUploadSuccess("));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
        // Index 2 follows onFile and onPreview, so the first call after the upload starts has to
        // be a progress report.
        assertTrue(page.js.get(2), page.js.get(2).startsWith("SpacesApp.onUploadProgress("));
        String success = page.js.get(page.js.size() - 1);
        // The success payload names the form field, the file's own name and byte size, and carries
        // the extra params back.
        assertTrue(success, success.contains("\"field\":\"photo\",\"name\":\"kot.jpg\",\"size\":" + picked.length()));
        assertTrue(success, success.contains("\"album\":\"5\""));
    }
}
