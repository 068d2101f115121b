/*
 * Covers the Android share path. A share intent is resolved through the package manager to
 * ContactsActivity, a contact row is tapped, and the conversation that activity starts is built
 * from the intent it sent. Shared text shows up in the conversation's text field. Shared images
 * are uploaded as attachments. With ACTION_SEND_MULTIPLE, each image becomes its own attachment,
 * and the sent message carries all of them.
 */
package com.mt.app.spaces.fragments;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;

import com.mt.app.spaces.Attach.AttachModel;
import com.mt.app.spaces.Contact.ContactModel;
import com.mt.app.spaces.SiteRule;
import com.mt.app.spaces.SpacesApp;
import com.mt.app.spaces.Support;
import com.mt.app.spaces.activities.ContactsActivity;
import com.mt.app.spaces.activities.MailDialogActivity;
import com.mt.app.spaces.adapters.BaseRecyclerAdapter;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Android's share reaches ContactsActivity, which picks a contact and hands the shared text or images to the conversation. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    @Rule public SiteRule site = new SiteRule();

    /** Sends Android's share intent to the activity the app's manifest gives it, taps the named contact and opens the conversation it starts. */
    static MailDialogActivity shareTo(Intent share, String name) throws Exception {
        // Resolves the share the way the system does, so the manifest's intent filter is what is
        // being tested.
        ActivityInfo target = SpacesApp.getInstance().getPackageManager().resolveActivity(share, 0).activityInfo;
        assertEquals(ContactsActivity.class.getName(), target.name);
        // Makes the intent explicit for the activity that resolved, so that it is delivered there.
        share.setClassName(target.packageName, target.name);
        ContactsActivity c = Robolectric.buildActivity(ContactsActivity.class, Support.delivered(share)).setup().get();
        RecyclerView list = StickersTest.first(c.findViewById(com.mt.app.spaces.R.id.container), RecyclerView.class);
        BaseRecyclerAdapter<?, ?> rows = (BaseRecyclerAdapter<?, ?>) list.getAdapter();
        // A one-element array lets the lambda below record the row index it finds.
        int[] at = {-1};
        Support.until(() -> {
            // The loop does not break, so if several contacts share the name, the last one wins.
            for (int k = 0; k < rows.size(); k++) if (name.equals(((ContactModel) rows.get(k)).getName())) at[0] = k;
            // Also waits until the row has a view holder, because an unbound row cannot be
            // clicked.
            return at[0] >= 0 && list.findViewHolderForAdapterPosition(rows.getAdapterPosition(at[0])) != null;
        });
        list.findViewHolderForAdapterPosition(rows.getAdapterPosition(at[0])).itemView.performClick();
        Support.until(() -> shadowOf(c).peekNextStartedActivity() != null);
        // Picking a contact finishes ContactsActivity, so the share screen does not stay on the
        // back stack.
        assertTrue(c.isFinishing());
        return Robolectric.buildActivity(MailDialogActivity.class, Support.delivered(shadowOf(c).getNextStartedActivity())).setup().get();
    }

    @Test
    public void sharedTextGoesToThePickedContact() throws Exception {
        Support.signIn("Alisa", "alisa123");
        MailDialogActivity a = shareTo(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Смотри: http://spaces.example/lenta/"), "Boris");
        // The shared text is placed in the field, not sent at once. The user still has to press
        // send.
        assertEquals("Смотри: http://spaces.example/lenta/", a.getTextarea().getEditText().getText().toString());
        a.getTextarea().getView().findViewById(com.mt.app.spaces.R.id.send).performClick();
        Support.until(() -> site.server.lastMessage(102, 101).contains("Смотри"));
    }

    /**
     * Writes a small file in the cache whose bytes are its own name and returns its file Uri.
     * These tests only need a readable stream, not a real image.
     */
    static Uri picture(String name) throws Exception {
        File f = new File(SpacesApp.getInstance().getCacheDir(), name);
        Files.write(f.toPath(), name.getBytes("UTF-8"));
        return Uri.fromFile(f);
    }

    @Test
    public void sharedImagesAreUploadedAndAttached() throws Exception {
        Support.signIn("Alisa", "alisa123");
        MailDialogActivity one = shareTo(new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, picture("odin.jpg")), "Vera");
        List<AttachModel> att1 = one.getTextarea().getAttachmentEditView().getAttachments();
        assertEquals(1, att1.size());
        // A single shared image becomes one attachment, which is uploaded before it counts as
        // loaded.
        Support.until(att1.get(0)::isLoaded);

        ArrayList<Uri> two = new ArrayList<>(Arrays.asList(picture("dva.jpg"), picture("tri.jpg")));
        MailDialogActivity a = shareTo(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, two), "Boris");
        List<AttachModel> att = a.getTextarea().getAttachmentEditView().getAttachments();
        assertEquals(2, att.size());
        // Both uploads must finish before sending, so that the message carries two attachment ids.
        Support.until(() -> att.get(0).isLoaded() && att.get(1).isLoaded());
        a.getTextarea().getView().findViewById(com.mt.app.spaces.R.id.send).performClick();
        // The test waits until the server's message mentions "tri.jpg", the name of the last file.
        Support.until(() -> site.server.lastMessage(102, 101).contains("tri.jpg"));
        assertEquals(2, new JSONObject(site.server.lastMessage(102, 101)).getJSONObject("attaches_widget").getJSONArray("attaches").length());
    }
}
