/*
 * Checks that contact, message and picture models come through three trips unchanged. The first
 * trip is into Intent extras and back, the second is out of server JSON with missing, null or
 * wrongly typed fields, and the third is out of a packed byte blob that was cut short. Each test
 * builds its models with the ModelFields helpers and sends them along an app path: an Intent
 * handed through Support.delivered, or a PictureView click. It then compares the results field by
 * field with assertSameFields, or reads single getters.
 */
package com.mt.app.spaces.base.Model;

import static com.mt.app.spaces.base.Model.ModelFields.assertSameFields;
import static com.mt.app.spaces.base.Model.ModelFields.contact;
import static com.mt.app.spaces.base.Model.ModelFields.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Parcel;

import com.mt.app.spaces.Contact.ContactModel;
import com.mt.app.spaces.Contact.Message.MessageModel;
import com.mt.app.spaces.Files.PictureModel;
import com.mt.app.spaces.R;
import com.mt.app.spaces.SpacesApp;
import com.mt.app.spaces.Support;
import com.mt.app.spaces.activities.MailDialogActivity;
import com.mt.app.spaces.classes.ByteBufferDesc;
import com.mt.app.spaces.widgets.PictureView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

/** The models' base: Intent extras (PJModel's Parcelable), JSON with gaps, and blobs cut short. */
@RunWith(RobolectricTestRunner.class)
public class ModelParcelTest {

    /**
     * The contact carries its last message, and that message points back to the contact. The
     * identity check after the round trip shows this cycle comes back as one object graph.
     */
    @Test
    public void contactAndPicturesComeBackFromIntentExtras() throws Exception {
        SpacesApp app = SpacesApp.getInstance();
        ContactModel vera = new ContactModel(contact(103, "Vera", 1700000600, 501));
        MessageModel last = new MessageModel(message(501, true));
        // The text is prepared before the model is passed on, the same way fromServer in
        // CacheDbTest prepares a message after a network load.
        last.getPreparedText(null);
        // as saveMany and the new-message paths join them: contact -> last message -> contact
        vera.setLastMessage(last.setContact(vera).setAuthor(vera));
        // The extra is read from the delivered Intent, not from the Intent built on this line.
        ContactModel data = Support.delivered(new Intent(app, MailDialogActivity.class).putExtra("data", vera)).getParcelableExtra("data");
        assertSameFields(vera, data);
        // This checks identity, not equality: the unparceled message's contact must be the
        // unparceled contact itself.
        assertTrue(data.getLastMessage().getContact() == data);

        // The two pictures have different JSON shapes. The first has a ratio and direct links; the
        // second has only a link and a preview object. This puts both kinds through the parcel.
        ArrayList<PictureModel> pictures = new ArrayList<>(Arrays.asList(
                new PictureModel(new JSONObject("{id:4001,dir_id:3001,ratio:1.5,link:'http://spaces.example/files/view/4001/?x=1',"
                        + "fullLink:'http://spaces.example/f/4001/kot.jpg',thumbLink:'http://spaces.example/p/4001.128.128.jpg'}")),
                new PictureModel(new JSONObject("{id:4002,link:'http://spaces.example/files/view/4002/',"
                        + "preview:{extType:7,downloadLink:'http://spaces.example/f/4002/more.png'}}"))));
        PictureView view = new PictureView(app, pictures.get(1));
        view.setList(pictures);
        view.setPositionInList(1);
        // Clicking the second picture's view starts the viewer with the whole list and this
        // picture's position. That is how the list gets into Intent extras.
        view.performClick();
        Intent started = Support.delivered(shadowOf(app).getNextStartedActivity());
        ArrayList<PictureModel> urls = started.getParcelableArrayListExtra("urls");
        assertSameFields(pictures, urls);
        // The default is 0, so a missing pos extra fails against the expected 1.
        assertEquals(1, started.getIntExtra("pos", 0));
    }

    @Test
    public void missingNullOrBadJsonFieldsKeepTheDefaults() throws Exception {
        // An empty JSON object must leave every field at the value the no-argument constructor
        // gives.
        assertSameFields(new ContactModel(), new ContactModel(new JSONObject()));
        // Null strings must read as empty. A non-numeric user_id gives -1, the string '1' counts
        // as online, and null widgets leave no error code and no last message.
        ContactModel c = new ContactModel(new JSONObject("{nid:104,name:null,avatar:null,user_id:'x',is_online:'1',"
                + "can_write_error:null,last_message_widget:null,online_status:null}"));
        assertEquals(104, c.getOuterId());
        assertEquals("", c.getName());
        assertEquals("", c.getAvatarForce());
        assertEquals(-1, c.getUserId());
        assertTrue(c.isOnline());
        assertEquals(ContactModel.CWE_NONE, c.getCweCode());
        assertNull(c.getLastMessage());

        // A null text falls back to full_text, and a date given as a string is read as the number
        // 1700000000.
        MessageModel m = new MessageModel(new JSONObject("{nid:7,text:null,full_text:'Полный',date:'1700000000',"
                + "attaches_widget:null,external_attaches:null,contact:null,author:null}"));
        assertEquals("Полный", m.getText());
        assertEquals(1700000000, m.getDate());
        assertTrue(m.getAttachments().isEmpty() && m.getExternalAttachmentList().isEmpty());
        assertNull(m.getContact());
        // attachments gone from the server: only_attaches and nothing to show
        MessageModel gone = new MessageModel(new JSONObject("{nid:8,text:'',only_attaches:1}"));
        // Empty text with only_attaches set shows the attaches_deleted resource string instead.
        assertEquals(SpacesApp.getInstance().getString(R.string.attaches_deleted), gone.getText());
    }

    @Test
    public void aBlobCutShortThrowsOrReadsDefaults() throws Exception {
        ContactModel vera = new ContactModel(contact(103, "Vera", 1700000600, 502));
        ByteBufferDesc out = new ByteBufferDesc(false);
        vera.pack(out);
        // getObjectSize must equal the exact byte count that pack wrote.
        assertEquals(vera.getObjectSize(), out.length());
        // Per the assertions below, the first 20 bytes hold the name but not the counters or the
        // last message.
        byte[] cut = Arrays.copyOf(out.array(), 20);

        // Built with false, the constructor reads what fits and leaves the rest at their defaults:
        // in-count 0 and no last message.
        ContactModel lenient = new ContactModel(new ByteBufferDesc(cut), false);
        assertEquals("Vera", lenient.getName());
        assertEquals(0, lenient.getInCnt());
        assertNull(lenient.getLastMessage());
        try {
            // unpack on the same short bytes must throw a RuntimeException. If it reaches fail(),
            // it read past the end without complaint.
            new ContactModel().unpack(new ByteBufferDesc(cut));
            fail();
        } catch (RuntimeException expected) {
        }
    }
}
