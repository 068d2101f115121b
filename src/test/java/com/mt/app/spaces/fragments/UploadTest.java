/*
 * Drives the message screen's attach flow under Robolectric. Each test signs in, opens a
 * conversation and picks an attach type and a source through choose. It then answers the
 * permission request and the picker or camera with synthetic activity results, and waits on the
 * attachment tile until the upload settles. The shared static helpers do the answering: grant
 * finishes a permission request, pick and pickFile return a local file as the picker's result, and
 * rows and texts read dialogs and views. Uploads go to the SiteRule server, whose record of sent
 * messages lets a test check what actually left the app.
 */
package com.mt.app.spaces.fragments;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.mt.app.spaces.Attach.AttachModel;
import com.mt.app.spaces.Files.FilePickModel;
import com.mt.app.spaces.R;
import com.mt.app.spaces.SiteRule;
import com.mt.app.spaces.SpacesApp;
import com.mt.app.spaces.Support;
import com.mt.app.spaces.activities.MailDialogActivity;
import com.mt.app.spaces.classes.Uploader;
import com.mt.app.spaces.exceptions.FileSizeLimitException;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;

/** The attach menu of the text field, classes/Uploader, AttachModel.upload to upload.example. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    @Rule public SiteRule site = new SiteRule();

    /** Attach menu entry (0 picture, 1 video, 2 file, 3 audio), then the row of the source dialog. */
    static AlertDialog choose(MailDialogActivity a, int entry) {
        a.getTextarea().getAttachButton().performClick();
        // The ListView found in the popup's content is the type menu. Clicking position entry
        // opens the source dialog, which is then the latest dialog the shadow reports.
        ListView menu = StickersTest.first(shadowOf(SpacesApp.getInstance()).getLatestPopupWindow().getContentView(), ListView.class);
        menu.performItemClick(null, entry, 0);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Finishes the activity's last permission request. It checks that the first permission asked
     * for is the expected one, grants it in the shadow app so later checks pass, and calls
     * onRequestPermissionsResult with the same request code so the activity goes on with the
     * pending action.
     */
    static void grant(MailDialogActivity a, String permission) {
        ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
        assertEquals(permission, r.requestedPermissions[0]);
        shadowOf(SpacesApp.getInstance()).grantPermissions(permission);
        a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
    }

    @Test
    public void aPickedPictureIsUploadedAndSent() throws Exception {
        Support.signIn("Alisa", "alisa123");
        MailDialogActivity a = Support.open(Support.contact(102, "Boris"));
        choose(a, 0).getListView().performItemClick(null, 0, 0); // from the device
        // The picker intent is read only after the grant, because the test expects the activity to
        // start it once the request is answered.
        grant(a, Manifest.permission.READ_EXTERNAL_STORAGE);
        ShadowActivity.IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(LocalMediaPickerFragment.class.getName(), picker.intent.getStringExtra("fragment"));
        File photo = new File(SpacesApp.getInstance().getCacheDir(), "sad.png");
        // Four bytes are enough: the test checks the upload and the sent message, not the image.
        Files.write(photo.toPath(), new byte[]{1, 2, 3, 4});
        pick(a, picker, photo);
        AttachModel tile = a.getTextarea().getAttachmentEditView().getAttachments().get(0);
        // Once loaded, the tile holds the id the server gave the file and a full progress bar.
        Support.until(tile::isLoaded);
        assertTrue(tile.getOuterId() > 0);
        assertEquals(100, ((ProgressBar) tile.getEditView().findViewById(R.id.progress)).getProgress());
        ComposeTest.send(a, "Фото");
        Support.until(() -> site.server.lastMessage(102, 101).contains("Фото"));
        // The message is read back from the server's record and parsed. Its first attachment must
        // carry the picked file's name and the same id the tile received.
        JSONObject sent = new JSONObject(site.server.lastMessage(102, 101)).getJSONObject("attaches_widget").getJSONArray("attaches").getJSONObject(0);
        assertEquals("sad.png", sent.getString("name"));
        assertEquals(tile.getOuterId(), sent.getInt("id"));
    }

    /**
     * Returns the dialog's rows in adapter order, each as its item's toString, so whole menus can
     * be compared with assertArrayEquals.
     */
    static String[] rows(AlertDialog d) {
        String[] r = new String[d.getListView().getAdapter().getCount()];
        for (int k = 0; k < r.length; k++) r[k] = d.getListView().getAdapter().getItem(k).toString();
        return r;
    }

    @Test
    public void eachTypeOffersItsSourcesAndSpacesPickersGetTheFreeSlots() throws Exception {
        Support.signIn("Alisa", "alisa123");
        MailDialogActivity a = Support.open(Support.contact(102, "Boris"));
        String device = a.getString(R.string.choose_from_device);
        // Every type starts with the device row. Picture and video add a capture row before their
        // Spaces row, while files and audio have only the Spaces row after it.
        assertArrayEquals(new String[]{device, a.getString(R.string.take_photo), a.getString(R.string.photo_spaces)}, rows(choose(a, 0)));
        assertArrayEquals(new String[]{device, a.getString(R.string.take_video), a.getString(R.string.video_spaces)}, rows(choose(a, 1)));
        assertArrayEquals(new String[]{device, a.getString(R.string.files_spaces)}, rows(choose(a, 2)));
        assertArrayEquals(new String[]{device, a.getString(R.string.music_spaces)}, rows(choose(a, 3)));
        ArrayList<FilePickModel> three = new ArrayList<>();
        for (int k = 0; k < 3; k++) {
            FilePickModel f = new FilePickModel();
            f.setOuterId(4001 + k);
            f.setPreviewUrl("http://spaces.example/p/" + (4001 + k) + ".128.128.jpg");
            three.add(f);
        }
        // Three picks are fed through the textarea's onActivityResult with RESULT_OK and the list
        // under "list", so three attachments exist before the file picker opens.
        a.getTextarea().onActivityResult(1006, Activity.RESULT_OK, new Intent().putExtra("list", three));
        choose(a, 2).getListView().performItemClick(null, 1, 0); // files from Spaces
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(MediaPickerFragment.class.getName(), picker.getStringExtra("fragment"));
        // With those three attachments present, the Spaces picker is asked for type 5 and a limit
        // of 7.
        assertEquals(5, picker.getBundleExtra("extra_bundle").getInt("type"));
        assertEquals(7, picker.getBundleExtra("extra_bundle").getInt("limit"));
    }

    @Test
    public void aCameraShotIsUploaded() throws Exception {
        Support.signIn("Alisa", "alisa123");
        MailDialogActivity a = Support.open(Support.contact(102, "Boris"));
        choose(a, 0).getListView().performItemClick(null, 1, 0); // take a photo
        grant(a, Manifest.permission.CAMERA);
        ShadowActivity.IntentForResult camera = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri out = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output target is a content Uri from the app's provider, not a file Uri, so the shot
        // is written where that provider maps it.
        assertEquals("com.mt.app.spaces.provider", out.getAuthority());
        // the camera writes where the provider's content Uri points: <external files>/Pictures/<name>
        Files.write(new File(a.getExternalFilesDir(Environment.DIRECTORY_PICTURES), out.getLastPathSegment()).toPath(), new byte[]{9, 8, 7});
        // The result carries no data intent, so the app can find the shot only through the Uri it
        // handed to the camera.
        shadowOf(a).receiveResult(camera.intent, Activity.RESULT_OK, null);
        AttachModel tile = a.getTextarea().getAttachmentEditView().getAttachments().get(0);
        Support.until(tile::isLoaded);
        assertEquals(7, tile.getType());
    }

    @Test
    public void aFailedUploadRetriesOnTapTilesCanBeDeletedAndOversizedFilesAreRefused() throws Exception {
        Support.signIn("Alisa", "alisa123");
        // The storage permission is granted up front, so pickFile starts the picker with no
        // request to answer.
        shadowOf(SpacesApp.getInstance()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MailDialogActivity a = Support.open(Support.contact(102, "Boris"));
        File empty = new File(SpacesApp.getInstance().getCacheDir(), "pusto.txt");
        Files.write(empty.toPath(), new byte[0]);
        pickFile(a, empty);
        AttachModel tile = a.getTextarea().getAttachmentEditView().getAttachments().get(0);
        View error = tile.getEditView().findViewById(R.id.error);
        Support.until(() -> error.getVisibility() == View.VISIBLE); // the server refuses an empty file
        assertFalse(tile.isLoaded());
        // The same file now has content. Tapping the error view uploads it again, and the retry
        // succeeds only because it reads the file as it is now.
        Files.write(empty.toPath(), "текст".getBytes("UTF-8"));
        error.performClick();
        Support.until(tile::isLoaded);
        tile.getEditView().findViewById(R.id.delete).performClick();
        assertTrue(a.getTextarea().getAttachmentEditView().getAttachments().isEmpty());

        File huge = new File(SpacesApp.getInstance().getCacheDir(), "huge.bin");
        try (RandomAccessFile f = new RandomAccessFile(huge, "rw")) {
            // setLength makes a file exactly one byte over Uploader.MAX_FILE_SIZE without writing
            // its bytes.
            f.setLength(Uploader.MAX_FILE_SIZE + 1);
        }
        pickFile(a, huge);
        Support.until(() -> a.getTextarea().getAttachmentEditView().getAttachments().isEmpty());
        // The oversized tile is removed, and the latest dialog must contain
        // FileSizeLimitException's message for that limit; texts searches every text in the
        // dialog's window.
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(new FileSizeLimitException(Uploader.MAX_FILE_SIZE).getMessage()));
        huge.delete();
    }

    @Test
    public void aFileNameWithAPercentSignShowsAsItIs() throws Exception {
        Support.signIn("Alisa", "alisa123");
        shadowOf(SpacesApp.getInstance()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MailDialogActivity a = Support.open(Support.contact(102, "Boris"));
        File file = new File(SpacesApp.getInstance().getCacheDir(), "100%.txt");
        Files.write(file.toPath(), "текст".getBytes("UTF-8"));
        pickFile(a, file);
        AttachModel tile = a.getTextarea().getAttachmentEditView().getAttachments().get(0);
        Support.until(tile::isLoaded);
        // Uri.fromFile encodes the percent sign as %25 in the picked url, so the tile must show
        // the decoded name. The newline that texts appends makes the match end exactly at the
        // name.
        assertTrue(texts(tile.getEditView()).contains("100%.txt\n"));
    }

    /**
     * Flattens a view tree depth-first into one line per TextView, each text followed by a
     * newline. Leaf views that are not TextViews add nothing.
     */
    static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder b = new StringBuilder();
        if (v instanceof ViewGroup) for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) b.append(texts(((ViewGroup) v).getChildAt(k)));
        return b.toString();
    }

    /**
     * Opens the file type and its device row, then answers the picker that click started. The
     * storage permission must already be granted, as both callers do first.
     */
    static void pickFile(MailDialogActivity a, File file) {
        choose(a, 2).getListView().performItemClick(null, 0, 0); // a file from the device
        pick(a, shadowOf(a).getNextStartedActivityForResult(), file);
    }

    /** The device picker's answer: the chosen file under "list". */
    static void pick(MailDialogActivity a, ShadowActivity.IntentForResult picker, File file) {
        FilePickModel picked = new FilePickModel();
        picked.setUrl(Uri.fromFile(file).toString());
        ArrayList<FilePickModel> list = new ArrayList<>();
        list.add(picked);
        // receiveResult matches the answer to the picker by its intent, so picker must be the
        // request taken from getNextStartedActivityForResult.
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("list", list));
    }
}
