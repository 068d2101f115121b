/*
 * Covers picking the user's files from the server in MediaPickerFragment, hosted by WrapActivity.
 * In the first test, the picker is opened from a conversation, a folder is entered and a photo is
 * chosen. The folder's result then passes up through the root picker and back to the conversation,
 * which attaches the photo and sends it. The second test ticks two files and returns them in the
 * order they were ticked, and shows that a folder owned by another user gives an error with an
 * empty grid. The third measures a grid cell whose count text grows and checks that the laid-out
 * width of that text matches its measured width.
 */
package com.mt.app.spaces.fragments;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.AbsListView;

import com.mt.app.spaces.Attach.AttachModel;
import com.mt.app.spaces.Files.BaseFilePickModel;
import com.mt.app.spaces.Files.FilePickModel;
import com.mt.app.spaces.R;
import com.mt.app.spaces.SiteRule;
import com.mt.app.spaces.SpacesApp;
import com.mt.app.spaces.Support;
import com.mt.app.spaces.activities.MailDialogActivity;
import com.mt.app.spaces.activities.WrapActivity;
import com.mt.app.spaces.widgets.FilePickCell;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;

/** My files on the server (MediaPickerFragment in WrapActivity, loaders/FilesLoader). */
@RunWith(RobolectricTestRunner.class)
public class MediaPickerTest {
    @Rule public SiteRule site = new SiteRule();

    /**
     * Creates and fully sets up a WrapActivity from the given intent, whether it comes from a
     * captured start request or from picker().
     */
    static WrapActivity start(Intent i) {
        return Robolectric.buildActivity(WrapActivity.class, i).setup().get();
    }

    /**
     * Returns the fragment's grid only after the adapter has at least one item, so the index reads
     * that follow are valid.
     */
    static AbsListView grid(WrapActivity w) throws InterruptedException {
        AbsListView g = ((MediaPickerFragment) w.getSupportFragmentManager().findFragmentById(R.id.fragment_wrapper)).getListView();
        Support.until(() -> g.getAdapter().getCount() > 0);
        return g;
    }

    /**
     * Reads the server id of the item at grid position k.
     */
    static int id(AbsListView g, int k) {
        return ((BaseFilePickModel) g.getAdapter().getItem(k)).getOuterId();
    }

    @Test
    public void aPhotoFromAFolderIsAttachedAndSent() throws Exception {
        Support.signIn("Alisa", "alisa123");
        MailDialogActivity a = Support.open(Support.contact(102, "Boris"));
        UploadTest.choose(a, 0).getListView().performItemClick(null, 2, 0); // photos from Spaces
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        WrapActivity root = start(pick.intent);
        AbsListView g = grid(root);
        assertEquals(3001, id(g, 0)); // the folder "Фото" first, then the photo outside folders
        assertEquals(4006, id(g, 1));
        // Tapping a folder starts a nested picker for a result instead of opening the folder in
        // place.
        g.performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult nested = shadowOf(root).getNextStartedActivityForResult();
        WrapActivity folder = start(nested.intent);
        AbsListView files = grid(folder);
        assertEquals(2, files.getAdapter().getCount());
        // Tapping a file in the folder closes that picker with the file as its result.
        files.performItemClick(null, 0, 0);
        assertTrue(folder.isFinishing());
        // Passes the folder's result to the root picker, which then finishes and forwards it.
        shadowOf(root).receiveResult(nested.intent, shadowOf(folder).getResultCode(), shadowOf(folder).getResultIntent());
        assertTrue(root.isFinishing());
        // as the system does (receiveResult would match the two WrapActivity intents to one request code)
        ReflectionHelpers.callInstanceMethod(a, "onActivityResult", ClassParameter.from(int.class, pick.requestCode),
                ClassParameter.from(int.class, shadowOf(root).getResultCode()), ClassParameter.from(Intent.class, shadowOf(root).getResultIntent()));
        AttachModel att = a.getTextarea().getAttachmentEditView().getAttachments().get(0);
        // The attachment comes from a file already on the server, so it is marked loaded without
        // an upload.
        assertTrue(att.isLoaded());
        ComposeTest.send(a, "Кот");
        Support.until(() -> site.server.lastMessage(102, 101).contains("Кот"));
        // The message sent carries the server id of the file picked in the folder.
        assertEquals(4001, new JSONObject(site.server.lastMessage(102, 101)).getJSONObject("attaches_widget").getJSONArray("attaches").getJSONObject(0).getInt("id"));
    }

    /**
     * Builds the picker intent directly. The bundle says to return results ("ret"), which folder
     * to open ("id") and how many files may be ticked ("limit"), plus the fixed type 7 these tests
     * use.
     */
    static Intent picker(int dir, int limit) {
        Bundle b = new Bundle();
        b.putBoolean("ret", true);
        b.putInt("type", 7);
        b.putInt("id", dir);
        b.putInt("limit", limit);
        return new Intent(SpacesApp.getInstance(), WrapActivity.class).putExtra("fragment", MediaPickerFragment.class.getName()).putExtra("extra_bundle", b);
    }

    /**
     * Searches depth first for a visible TextView with exactly this text and returns true on the
     * first match.
     */
    static boolean shows(View v, String text) {
        if (v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString())) return true;
        if (v instanceof ViewGroup) for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) if (shows(((ViewGroup) v).getChildAt(k), text)) return true;
        return false;
    }

    @Test
    public void checkedFilesGoBackTogetherAndAForeignFolderShowsTheError() throws Exception {
        Support.signIn("Alisa", "alisa123");
        WrapActivity w = start(picker(3001, 2));
        AbsListView g = grid(w);
        // Ticks position 1 first and then position 0, so that tick order and grid order differ.
        g.getAdapter().getView(1, null, g).findViewById(R.id.check).performClick();
        g.getAdapter().getView(0, null, g).findViewById(R.id.check).performClick();
        ((MediaPickerFragment) w.getSupportFragmentManager().findFragmentById(R.id.fragment_wrapper)).returnMultiple(); // the "attach" action
        ArrayList<FilePickModel> back = shadowOf(w).getResultIntent().getParcelableArrayListExtra("list");
        // The limit of 2 lets both ticked files through.
        assertEquals(2, back.size());
        assertEquals(4002, back.get(0).getOuterId()); // in the order they were ticked
        assertEquals(4001, back.get(1).getOuterId());

        WrapActivity foreign = start(picker(3005, 10)); // Boris's folder
        Support.until(() -> shows(foreign.getWindow().getDecorView(), a(R.string.try_again)));
        // The failed load leaves the grid empty, with only the retry prompt shown.
        assertEquals(0, ((MediaPickerFragment) foreign.getSupportFragmentManager().findFragmentById(R.id.fragment_wrapper)).getListView().getAdapter().getCount());
    }

    @Test
    public void aGridCellGivenALongerCountLaysItOutWhole() {
        View cell = new FilePickCell(SpacesApp.getInstance()); // a device folder's cell
        TextView count = cell.findViewById(R.id.count);
        int exactly = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY);
        for (String shown : new String[] {"2", "1250"}) { // rebound to a bigger folder: same size, longer count
            count.setText(shown);
            cell.measure(exactly, exactly);
            cell.layout(0, 0, 300, 300);
        }
        // After the cell is laid out again at the same 300 by 300 size, the count view must get
        // its full measured width, so a longer count is not clipped.
        assertEquals(count.getMeasuredWidth(), count.getWidth());
    }

    /**
     * Resolves a string resource through the app, as BanTest.s does.
     */
    static String a(int res) {
        return SpacesApp.getInstance().getString(res);
    }
}
