/*
 * Checks the mail cache by storing and reading contacts and messages through ContactsController
 * and MessagesController subclasses, always under the account's current mail table number.
 * useMailTable signs in or updates the account so that later reads and writes use the given table.
 * fromServer prepares messages the way a network page does. The tests cover round trips kept apart
 * per table, a shared message's notice added only once, and a contact's deletion taking its
 * messages with it. A final test covers a schema version change that empties the cache and leaves
 * it usable.
 */
package com.mt.app.spaces.db;

import static com.mt.app.spaces.base.Model.ModelFields.assertSameFields;
import static com.mt.app.spaces.base.Model.ModelFields.contact;
import static com.mt.app.spaces.base.Model.ModelFields.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.mt.app.spaces.Contact.ContactModel;
import com.mt.app.spaces.Contact.Message.MessageModel;
import com.mt.app.spaces.R;
import com.mt.app.spaces.SpacesApp;
import com.mt.app.spaces.User.Account.AppAccountManager;
import com.mt.app.spaces.adapters.BaseRecyclerAdapter;
import com.mt.app.spaces.base.Model.BaseModel;
import com.mt.app.spaces.controllers.ContactsController;
import com.mt.app.spaces.controllers.MessagesController;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/** The mail cache (SpacDbHelper's tables) as the contact and message controllers store and read it. */
@RunWith(RobolectricTestRunner.class)
public class CacheDbTest {
    /** Not in the contact's row: its gender (pack leaves it out), and its last message is kept in brief (checked apart). */
    static final String[] CONTACT_ROW = {"ContactModel.mGender", "ContactModel.mLastMessage"};
    /**
     * Not in a message's row: the server's attachments summary (kept in a contact's brief last
     * message; a full one counts its attachments), and a music attachment's track id
     * (MusicModel.pack leaves it out; the attachment keeps it).
     */
    static final String[] MESSAGE_ROW = {"MessageModel.mAttachmentsInfo", "MusicModel.mId"};

    /**
     * Creates no holders, because the tests read the controllers' results, not views.
     */
    static <M extends BaseModel> BaseRecyclerAdapter<RecyclerView.ViewHolder, M> adapter(Class<M> type) {
        return new BaseRecyclerAdapter<RecyclerView.ViewHolder, M>(type, false) {
            @Override
            public RecyclerView.ViewHolder onImpCreateViewHolder(ViewGroup parent, int viewType) {
                return null;
            }

            @Override
            public void onImpBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }
        };
    }

    /** The contact list (folder 0): saveItemsToDB after a network page, loadFromDB on the next start. */
    static class Contacts extends ContactsController {
        Contacts() {
            // (byte) 0 selects folder 0, as the class comment says.
            super(adapter(ContactModel.class), new ContactsController.InitParam((byte) 0, null));
        }

        /**
         * Writes, then reads back the whole folder with the default load parameters. The result
         * shows what the cache holds, not only what was just written.
         */
        List<ContactModel> store(ContactModel... items) {
            saveItemsToDB(Arrays.asList(items));
            return read();
        }

        List<ContactModel> read() {
            return loadFromDB(createDefaultLoadParams());
        }
    }

    /** A conversation (folder 0) the same way. */
    static class Messages extends MessagesController {
        Messages(ContactModel contact) {
            super(adapter(MessageModel.class), new MessagesController.InitParam(contact, (byte) 0));
        }

        List<MessageModel> store(MessageModel... items) {
            saveItemsToDB(Arrays.asList(items));
            return read();
        }

        List<MessageModel> read() {
            return loadFromDB(createDefaultLoadParams());
        }
    }

    /**
     * The first call signs in; later calls only replace the account's user JSON. The assert shows
     * that the new table number took effect.
     */
    static void useMailTable(int mailTbNm) throws Exception {
        JSONObject user = new JSONObject("{nid:101,name:'Alisa',user_id:101,sid:'s101',CK:'ck101',channel_id:'c101a1'}").put("mailTbNm", mailTbNm);
        if (AppAccountManager.getInstance().isAuth()) {
            AppAccountManager.getInstance().setAccountUserJson(user.toString());
        } else {
            SpacesApp.getInstance().signAccount("Alisa", "alisa123", user);
        }
        assertEquals(mailTbNm, AppAccountManager.getInstance().getUserMailTable());
    }

    /** As MessagesController.loadFromNetwork makes a message of a page. */
    static MessageModel fromServer(JSONObject json, ContactModel contact) {
        MessageModel m = new MessageModel(json);
        m.setContact(contact);
        // Received messages are authored by the contact, and sent ones by the signed-in user.
        m.setAuthor(m.isReceived() ? contact : SpacesApp.getInstance().getUserModel());
        // Text and layout are prepared before storing, as they are after a network load.
        m.getPreparedText(null);
        m.generateLayout();
        return m;
    }

    @Test
    public void contactAndItsMessagesComeBackEqualPerMailTable() throws Exception {
        // The test uses table 11, then 12, then 11 again: rows must be kept apart by table number.
        useMailTable(11);
        ContactModel vera = new ContactModel(contact(103, "Vera", 1700000600, 502));
        MessageModel first = fromServer(message(501, true), vera);
        MessageModel last = fromServer(message(502, false), vera);

        List<ContactModel> contacts = new Contacts().store(vera);
        assertEquals(1, contacts.size());
        assertSameFields(vera, contacts.get(0), CONTACT_ROW);
        // The contact's last message comes back in brief: id 502, its text, the received and
        // unread flags, and the server's attachments summary.
        MessageModel brief = contacts.get(0).getLastMessage();
        assertEquals(502, brief.getOuterId());
        assertEquals("Последнее", brief.getText());
        assertTrue(brief.isReceived() && brief.isUnread());
        assertEquals("1 влож.", brief.getAttachmentsInfo());

        List<MessageModel> messages = new Messages(vera).store(first, last);
        assertEquals(2, messages.size());
        // Messages come back newest first, so 502 is before 501.
        assertSameFields(last, messages.get(0), MESSAGE_ROW);
        assertSameFields(first, messages.get(1), MESSAGE_ROW);

        // another mail table sees none of it and keeps its own copy of the same contact id
        useMailTable(12);
        assertTrue(new Contacts().read().isEmpty());
        assertTrue(new Messages(vera).read().isEmpty());
        // The same contact id 103 appears in table 12, with its own name and last message.
        ContactModel other = new ContactModel(contact(103, "Vera2", 1700000900, 601));
        assertSameFields(other, new Contacts().store(other).get(0), CONTACT_ROW);
        assertEquals(601, new Messages(other).store(fromServer(message(601, false), other)).get(0).getOuterId());

        useMailTable(11);
        // Back on table 11, the first copy is untouched by the writes to table 12.
        assertSameFields(vera, new Contacts().read().get(0), CONTACT_ROW);
        List<MessageModel> again = new Messages(vera).read();
        assertEquals(2, again.size());
        assertSameFields(first, again.get(1), MESSAGE_ROW);
    }

    @Test
    public void aSharedMessageGetsTheUnavailableNoticeOnce() throws Exception {
        useMailTable(11);
        ContactModel vera = new ContactModel(contact(103, "Vera", 1700000600, 501));
        MessageModel shared = fromServer(message(501, false).put("share_widget", new JSONObject()), vera); // its text prepared once
        // The notice is a newline followed by the bracketed resource string.
        String notice = "\n[" + SpacesApp.getInstance().getString(R.string.attachments_unavailable) + "]";
        String text = shared.getPreparedText(null).toString();
        // The text from the notice's first occurrence to the end equals the notice alone, so the
        // notice is at the end and appears once.
        assertEquals(notice, text.substring(text.indexOf(notice))); // at the end, once
        // Preparing the text a second time returns the same text, so the notice is not appended
        // again.
        assertEquals(text, shared.getPreparedText(null).toString());
    }

    @Test
    public void deletingAContactDropsItsMessages() throws Exception {
        useMailTable(11);
        ContactModel vera = new ContactModel(contact(103, "Vera", 1700000600, 502));
        ContactModel boris = new ContactModel(contact(102, "Boris", 1700000500, 402));
        new Contacts().store(vera, boris);
        new Messages(vera).store(fromServer(message(501, false), vera), fromServer(message(502, false), vera));
        new Messages(boris).store(fromServer(message(402, false), boris));

        // as MessagesController.onSwapDone drops a contact's row
        new SqlCreator.Delete().from("contact").where("_id=? AND table_number=?", 103, 11).execute();
        assertEquals(1, new Contacts().read().size());
        // Vera's messages are gone along with her row, while Boris keeps his one message.
        assertTrue(new Messages(vera).read().isEmpty());
        assertEquals(1, new Messages(boris).read().size());
    }

    @Test
    public void aVersionChangeRebuildsTheTables() throws Exception {
        useMailTable(11);
        SpacDbHelper helper = SpacesApp.getInstance().getSpacDbHelper();
        // One version below the current and one above must both lead to a rebuild.
        for (int version : new int[]{SpacDbHelper.DATABASE_VERSION - 1, SpacDbHelper.DATABASE_VERSION + 1}) {
            ContactModel vera = new ContactModel(contact(103, "Vera", 1700000600, 502));
            assertEquals(1, new Contacts().store(vera).size());
            assertEquals(1, new Messages(vera).store(fromServer(message(501, false), vera)).size());
            // an older (or newer) build's schema under its own version
            SQLiteDatabase db = helper.getWritableDatabase();
            db.execSQL("DROP TABLE contact");
            // Replaces contact with a table of a different shape, as another build might leave
            // behind.
            db.execSQL("CREATE TABLE contact (_id INT NOT NULL, data BLOB)");
            db.setVersion(version);
            // Closing the helper makes the next get open the file again and see the changed
            // version.
            helper.close();

            // After reopening, both tables read empty, a store works again, and the database
            // version is back to the current one.
            assertTrue(new Contacts().read().isEmpty());
            assertTrue(new Messages(vera).read().isEmpty());
            assertEquals(1, new Contacts().store(vera).size());
            assertEquals(SpacDbHelper.DATABASE_VERSION, helper.getReadableDatabase().getVersion());
        }
    }
}
