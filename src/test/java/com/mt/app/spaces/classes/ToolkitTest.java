/*
 * Checks Toolkit's helpers through the app code that calls them. The cases are site links made
 * absolute in message HTML and in external attachments, Russian plural forms in a message's
 * attachments summary, video durations, and the server clock offset. The last case is a password
 * read from an incoming SMS on the sign-in screen, which leads to sign-in. SiteRule wraps every
 * test. The SMS helpers build a raw 3GPP PDU, broadcast it, and idle the main looper so receivers
 * have run before the asserts.
 */
package com.mt.app.spaces.classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.mt.app.spaces.Attach.ExternalAttachModel;
import com.mt.app.spaces.Const;
import com.mt.app.spaces.Contact.Message.MessageModel;
import com.mt.app.spaces.Files.VideoModel;
import com.mt.app.spaces.R;
import com.mt.app.spaces.SiteRule;
import com.mt.app.spaces.SpacesApp;
import com.mt.app.spaces.activities.AuthenticatorActivity;
import com.mt.app.spaces.activities.Main.MainActivity;
import com.mt.app.spaces.widgets.VideoAttachmentView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The Toolkit rules jobs rest on, each through the code that calls it. */
@RunWith(RobolectricTestRunner.class)
public class ToolkitTest {
    /**
     * Applied around every test in this class.
     */
    @Rule public SiteRule site = new SiteRule();

    /**
     * Collects the URL of every URLSpan in the text, in span order. The text must be a Spanned.
     */
    static List<String> urls(CharSequence text) {
        List<String> l = new ArrayList<>();
        for (URLSpan s : ((Spanned) text).getSpans(0, text.length(), URLSpan.class)) l.add(s.getURL());
        return l;
    }

    @Test
    public void siteLinksBecomeAbsoluteInMessageTextAndExternalAttachments() throws Exception {
        // The host is set first, because the absolute links below are built from it.
        Const.setHost(Const.SPACES.HOST);
        // There are four kinds of link: root-relative, relative, protocol-relative, and absolute
        // to another host. The first three gain the site's scheme and host; the last is kept as it
        // is.
        assertEquals("[http://spaces.example/mail/, http://spaces.example/files/, http://spaces.example/x, https://ya.ru/a]",
                urls(Toolkit.processText("<a href=\"/mail/\">m</a> <a href=\"files/\">f</a> <a href=\"//spaces.example/x\">x</a> <a href=\"https://ya.ru/a\">y</a>")).toString());

        ExternalAttachModel attach = new ExternalAttachModel(new JSONObject().put("name", "kot.jpg").put("size", "1 КБ")
                .put("link", "/files/view/4001/").put("save_to_photos_link", "//spaces.example/save/?md5sum=00"));
        FrameLayout parent = new FrameLayout(SpacesApp.getInstance());
        // Only this first call has an inflater. The later calls pass null and must still return a
        // view with name and saveTo filled in.
        attach.inflateView(LayoutInflater.from(SpacesApp.getInstance()), parent);
        assertEquals("[http://spaces.example/files/view/4001/]", urls(((TextView) attach.inflateView(null, parent).findViewById(R.id.name)).getText()).toString());
        assertEquals("[http://spaces.example/save/?md5sum=00]", urls(((TextView) attach.inflateView(null, parent).findViewById(R.id.saveTo)).getText()).toString());
    }

    /**
     * Attachments of type 7 are counted as pictures and type 5 as files, matching the counts
     * expected below. The nids start at 5000, so each one is distinct.
     */
    static MessageModel withAttachments(int pictures, int files) throws Exception {
        JSONArray a = new JSONArray();
        for (int i = 0; i < pictures + files; i++) a.put(new JSONObject().put("nid", 5000 + i).put("type", i < pictures ? 7 : 5));
        return new MessageModel(new JSONObject().put("nid", 1).put("text", "").put("attaches_widget", new JSONObject().put("attaches", a)));
    }

    @Test
    public void pluralsDurationsAndServerClock() throws Exception {
        // Russian plurals: 21 and 1 take the "one" form, 3 and 24 the "few" form, and 11 and 12
        // the "many" form.
        assertEquals("21 картинка, 12 файлов", withAttachments(21, 12).getAttachmentsInfo());
        assertEquals("3 картинки, 1 файл", withAttachments(3, 1).getAttachmentsInfo());
        assertEquals("11 картинок, 24 файла", withAttachments(11, 24).getAttachmentsInfo());

        VideoAttachmentView view = new VideoAttachmentView(SpacesApp.getInstance());
        // 3725 s is 1 h 2 min 5 s, which is shown with an hour part.
        view.setVideo(new VideoModel(new JSONObject().put("nid", 4005).put("durationValue", 3725)));
        assertEquals("1:02:05", ((TextView) view.findViewById(R.id.duration)).getText().toString());
        // 65 s is 1 min 5 s, which has no hour part.
        view.setVideo(new VideoModel(new JSONObject().put("nid", 4005).put("durationValue", 65)));
        assertEquals("1:05", ((TextView) view.findViewById(R.id.duration)).getText().toString());

        // the server's clock an hour behind this one, as an API answer's "time" reports it
        int server = (int) (System.currentTimeMillis() / 1000) - 3600;
        // This passes the server's absolute time. getServerTime must then track it within one
        // second, which allows for the clock ticking between the two reads.
        SpacesApp.getInstance().setServerTimeDiff(server);
        assertTrue(Math.abs(Toolkit.getServerTime() - server) <= 1);
    }

    /** An SMS-DELIVER PDU (3GPP) from a phone number with a UCS-2 body. */
    static byte[] pdu(String phone, String body) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(0);    // no SMSC
        o.write(0x04); // SMS-DELIVER
        // The address length counts digits, not bytes.
        o.write(phone.length());
        // 0x91 marks the address as an international number.
        o.write(0x91);
        // An odd number of digits is padded with F to fill the last byte.
        String d = phone.length() % 2 == 0 ? phone : phone + "F";
        // The digits are written as semi-octets: each byte holds two digits in swapped order, so
        // "79" is written as 0x97.
        for (int i = 0; i < d.length(); i += 2) o.write(Integer.parseInt("" + d.charAt(i + 1) + d.charAt(i), 16));
        o.write(0);    // protocol
        o.write(0x08); // UCS-2
        // The seven-byte service-centre timestamp that the format requires; the tests never read
        // its value.
        o.writeBytes(new byte[]{0x42, 0x10, 0x10, 0x21, 0x43, 0x00, 0x00});
        byte[] ud = body.getBytes(StandardCharsets.UTF_16BE);
        // The user data length is in bytes, which for UCS-2 is two per character of this body.
        o.write(ud.length);
        o.writeBytes(ud);
        return o.toByteArray();
    }

    /**
     * Broadcasts the SMS as the system would on arrival, then idles the main looper so the
     * receiver has run by the time the caller asserts.
     */
    static void sms(String body) {
        SpacesApp.getInstance().sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{pdu("79000000101", body)}).putExtra("format", "3gpp"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void passwordSmsFillsThePasswordAndSignsIn() throws Exception {
        Const.setHost(Const.SPACES.HOST);
        // setup() runs the activity through create, start and resume, so its views and receivers
        // are live.
        AuthenticatorActivity activity = Robolectric.buildActivity(AuthenticatorActivity.class).setup().get();
        ((TextView) activity.findViewById(R.id.editLogin)).setText("Alisa");
        // An SMS that is not a password message must not bring up any dialog.
        sms("Kod: 1234");
        assertNull(ShadowDialog.getLatestDialog());

        sms("Parol: alisa123");
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("alisa123", ((TextView) activity.findViewById(R.id.editPassword)).getText().toString());
        // Sign-in completes asynchronously. The main looper is idled in a loop for up to 20 s,
        // until the activity finishes or the time runs out.
        for (long end = System.currentTimeMillis() + 20000; !activity.isFinishing() && System.currentTimeMillis() < end; Thread.sleep(50))
            shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        // A successful sign-in starts MainActivity from the sign-in screen.
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
