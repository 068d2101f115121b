/*
 * Builds a message's attachments view from JSON and checks both tiles. The file tile asks before
 * downloading and then hands a URL to DownloadManager. The external tile shows its name as a link,
 * its size, and its save-to links. The helpers build the JSON, read text and URL spans, and click
 * a tile to return the latest dialog. The second test covers declining, tapping with no current
 * activity, and save-to labels with one link or none.
 */
package com.mt.app.spaces.widgets;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mt.app.spaces.Contact.Message.MessageModel;
import com.mt.app.spaces.R;
import com.mt.app.spaces.SpacesApp;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** A file attachment downloads after confirmation; an external one shows its link and save-to links. */
@RunWith(RobolectricTestRunner.class)
public class AttachmentDownloadTest {
    /**
     * Used both as the file's fullLink and as its preview's downloadLink.
     */
    static final String FILE = "http://spaces.example/f/4004/spisok.txt";

    /** A message's attachments view, as MessageView shows it, with the current activity in front. */
    static ViewGroup attachments(JSONObject file, JSONObject external) throws Exception {
        // The activity is made current because, as the second test shows, a tile shows no dialog
        // without one.
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        SpacesApp.getInstance().setCurrentActivity(activity);
        // The file goes in attaches_widget.attaches and the external one in external_attaches; the
        // tests read them as children 0 and 1.
        return new MessageModel(new JSONObject().put("nid", 1).put("text", "")
                .put("attaches_widget", new JSONObject().put("attaches", new JSONArray().put(file)))
                .put("external_attaches", new JSONArray().put(external))).getAttachmentsView(activity);
    }

    static JSONObject file() throws Exception {
        return new JSONObject().put("id", 4004).put("type", 5).put("name", "spisok.txt").put("icon", "txt")
                .put("link", "http://spaces.example/files/view/4004/").put("fullLink", FILE);
    }

    static JSONObject external(String... saveTo) throws Exception {
        JSONObject json = new JSONObject().put("name", "otchet.pdf").put("size", "1,2 МБ").put("link", "//mail.example/f/otchet.pdf");
        // Takes the arguments in pairs of target name and link; for example ("files",
        // "/files/save/") gives the key save_to_files_link.
        for (int i = 0; i < saveTo.length; i += 2) json.put("save_to_" + saveTo[i] + "_link", saveTo[i + 1]);
        return json;
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static List<String> links(View view, int id) {
        Spanned text = (Spanned) ((TextView) view.findViewById(id)).getText();
        List<String> urls = new ArrayList<>();
        // Collects the URL of every URLSpan in the view's text, in order.
        for (URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) urls.add(span.getURL());
        return urls;
    }

    static AlertDialog confirm(View tile) {
        tile.performClick();
        // The click posts the dialog, so the main looper is idled before the dialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static DownloadManager downloads() {
        return (DownloadManager) SpacesApp.getInstance().getSystemService(Context.DOWNLOAD_SERVICE);
    }

    @Test
    public void aFileDownloadsAfterConfirmationAndAnExternalOneShowsItsLinks() throws Exception {
        ViewGroup view = attachments(file().put("preview", new JSONObject().put("URL", "http://spaces.example/p/4004.128.128.jpg")
                .put("extType", 5).put("downloadLink", FILE)), external("files", "/files/save/?md5sum=0123456789abcdef0123456789abcdef", "photos", "/photos/save/"));
        AlertDialog dialog = confirm(view.getChildAt(0));
        assertEquals("Скачать файл «spisok.txt»?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With a preview that has a downloadLink, the request uses FILE.
        assertEquals(FILE, shadowOf(shadowOf(downloads()).getRequest(0)).getUri().toString());

        View external = view.getChildAt(1);
        assertEquals("otchet.pdf", text(external, R.id.name));
        // The protocol-relative link is shown with http: in front.
        assertEquals(List.of("http://mail.example/f/otchet.pdf"), links(external, R.id.name));
        assertEquals("(1,2 МБ)", text(external, R.id.size));
        assertEquals("Сохранить в Файлы или Фото", text(external, R.id.saveTo));
        // Relative save-to paths resolve against the site host, and the label joins the target
        // names with "или".
        assertEquals(List.of("http://spaces.example/files/save/?md5sum=0123456789abcdef0123456789abcdef", "http://spaces.example/photos/save/"),
                links(external, R.id.saveTo));
    }

    @Test
    public void nothingDownloadsDeclinedOrWithNoActivityAndSaveToListsOnlyTheGivenLinks() throws Exception {
        ViewGroup view = attachments(file(), external("music", "/music/save/"));
        View tile = view.getChildAt(0);
        AlertDialog dialog = confirm(tile);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        SpacesApp.getInstance().clearCurrentActivity(SpacesApp.getInstance().getCurrentActivity());
        // With no current activity the tap opens no new dialog, so the latest one is still the
        // declined dialog and nothing has been downloaded.
        assertEquals(dialog, confirm(tile));
        assertEquals(0, shadowOf(downloads()).getRequestCount());
        // Making the dialog's owner current again lets the next tap confirm.
        SpacesApp.getInstance().setCurrentActivity((AppCompatActivity) dialog.getOwnerActivity());
        confirm(tile).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Without a preview the download uses the file's link, not fullLink.
        assertEquals("http://spaces.example/files/view/4004/", shadowOf(shadowOf(downloads()).getRequest(0)).getUri().toString());

        assertEquals("Сохранить в Музыка", text(view.getChildAt(1), R.id.saveTo));
        // With no save-to links, the label keeps only its prefix.
        assertEquals("Сохранить в ", text(attachments(file(), external()).getChildAt(1), R.id.saveTo));
    }
}
