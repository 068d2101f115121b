/*
 * Holds one mail message that can be filled from server JSON, a Parcel or a binary stream, and
 * saved to the SQLite message table as indexed flag columns plus a packed blob. The raw text is
 * turned into display text lazily by reProcessText, and generateLayout then measures that text
 * with one static TextPaint into a StaticLayout, recording the widths and heights the message view
 * reads through the getters. generateLayout reads mPreparedText directly and treats null as empty,
 * so the prepared text must exist before it is called. The attachments view is built once, cached,
 * and dropped whenever attributes are reloaded or merged with a different attachment list.
 * getItemActions builds the per-message menu and hands the real work to MessagesController,
 * BanFragment or an API request.
 */
package com.mt.app.spaces.models.mail;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Typeface;
import android.os.Parcel;
import android.support.v4.content.ContextCompat;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mt.app.spaces.R;
import com.mt.app.spaces.SpacesApp;
import com.mt.app.spaces.classes.AbstractSerializedData;
import com.mt.app.spaces.classes.AppAccountManager;
import com.mt.app.spaces.classes.ByteBufferDesc;
import com.mt.app.spaces.classes.ItemAction;
import com.mt.app.spaces.classes.Toolkit;
import com.mt.app.spaces.classes.api.ApiParams;
import com.mt.app.spaces.classes.api.ApiQuery;
import com.mt.app.spaces.controllers.MessagesController;
import com.mt.app.spaces.fragments.BanFragment;
import com.mt.app.spaces.models.base.BaseModel;
import com.mt.app.spaces.models.base.ModelField;
import com.mt.app.spaces.models.base.PJModel;
import com.mt.app.spaces.models.base.SortedModel;
import com.mt.app.spaces.models.files.attach.AttachModel;
import com.mt.app.spaces.models.files.attach.ExternalAttachModel;
import com.mt.app.spaces.views.AttachmentsWrapper;
import com.mt.app.spaces.views.MessageView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageModel extends BaseModel implements Cloneable {
    private final static String TAG = "Message";

    public final static int C_LASTM = 1;

    @ModelField
    private boolean mSending;
    @ModelField
    private boolean mError;
    @ModelField(json = Contract.TALKER)
    private String mTalker;
    @ModelField(json = Contract.TEXT)
    private String mText;
    @ModelField(json = Contract.SUBJECT)
    private String mSubject;
    @ModelField(json = Contract.HAS_ATTACHMENTS)
    private boolean mHasAttachments;
    @ModelField(json = Contract.DATE)
    private int mDate;
    @ModelField(json = Contract.RECEIVED)
    private boolean mReceived;
    @ModelField(json = Contract.FAVORITE)
    private boolean mFavorite;
    @ModelField(json = Contract.IN_GARBAGE)
    private boolean mInGarbage;
    @ModelField(json = Contract.NOT_READ)
    private boolean mNotRead;
    @ModelField
    private boolean isShare;
    @ModelField(json = Contract.AUTHOR)
    private ContactModel mAuthor;
    @ModelField(json = Contract.CONTACT)
    private ContactModel mContact;
    @ModelField(json = Contract.SYSTEM)
    private boolean isSystem;
    private boolean mTemporary;

    @ModelField
    private CharSequence mPreparedText;
    @ModelField
    private List<AttachModel> mAttachmentList;
    private List<ExternalAttachModel> mExternalAttachmentList;
    private AttachmentsWrapper mAttachmentsWrapper;
    @ModelField
    private String mAttachmentsInfo;

    @ModelField(json = Contract.BLACKLIST_NAME)
    private String mBlacklistName;

    @ModelField(json = Contract.BLACKLIST_DELETE_NAME)
    private String mBlacklistDeleteName;

    // Our TextPaint for internal uses.
    private static TextPaint mTextPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
    // Width of the laid out text
    private int mTextWidth;
    /**
     * Upper bound on lines placed in one TextLayoutBlock; generateLayout builds a single block
     * holding min(1000, lineCount) lines.
     */
    private static final int LINES_PER_BLOCK = 1000;
    /**
     * Height of the text block in pixels, set from the full layout height and forced to at least 1
     * when the text is not empty.
     */
    private int mBlockHeight;
    // Width of the last line.
    private int mLastLineWidth;
    /**
     * Full pixel height of the laid-out text, including the bold talker header line when one is
     * added.
     */
    private int mTextHeight;
    private ArrayList<TextLayoutBlock> mTextLayoutBlocks;
    /**
     * Height of the last line in the block without its descent, taken from the last line's top and
     * bottom.
     */
    private int mLineHeight = 0;

    public MessageModel() {
    }

    public MessageModel(AbstractSerializedData stream, boolean exception) {
        super(stream, exception);
    }

    /**
     * If po is not valid JSON, the JSONException is swallowed and the user hash and talker stay
     * unset.
     */
    public MessageModel(String po) {
        super(po);
        try {
            JSONObject response = new JSONObject(po);
            if (response.has("hash"))
                setUserHash(response.getInt("hash"));
            setTalker(response);
        } catch (JSONException e) {
        }
    }

    /**
     * setAttributes runs before the hash and talker are read, so full_text, attachments and the
     * system flag are already applied by then.
     */
    public MessageModel(JSONObject message) {
        super(message);
        setAttributes(message);
        try {
            if (message.has("hash"))
                setUserHash(message.getInt("hash"));
            setTalker(message);
        } catch (JSONException e) {
        }
    }

    /**
     * Converts the app's text size setting from dp to pixels and applies it to the shared paint.
     */
    public static void updateTextSize() {
        mTextPaint.setTextSize(Toolkit.dpToPx(SpacesApp.getInstance().getTextSize()));
    }

    static {
        // The static TextPaint field is declared above this block, so it already exists here; the
        // block sets fixed text and link colours and the starting size.
        mTextPaint.setColor(0xff000000);
        mTextPaint.linkColor = 0xFF316F9F;
        updateTextSize();
    }

    @Override
    protected void init() {
        // Every String field gets a non-null value here, which setText, readFromParcel and
        // mergeAttributesFrom rely on when they call equals on the old text.
        super.init();
        mSending = false;
        mError = false;
        mText = "";
        mSubject = "";
        mDate = 0;
        mReceived = false;
        mFavorite = false;
        mInGarbage = false;
        mNotRead = false;
        mTemporary = false;
        isShare = false;
        isSystem = false;
        // Mylist only passes add and addAll straight through to ArrayList.
        mAttachmentList = new Mylist<>();
        mExternalAttachmentList = new ArrayList<>();
        mBlacklistName = "";
        mBlacklistDeleteName = "";
    }

    @Override
    public MessageModel pack(AbstractSerializedData data, int type) {
        // The write order here must match unpack read for read: hash, text, system and share
        // flags, then the fields for the chosen type.
        super.pack(data, type);
        data.writeInt32(getUserHash());
        data.writeString(mText);
        data.writeBool(isSystem);
        data.writeBool(isShare);
        // Type 0 writes the full record (subject, both attachment lists with their counts first,
        // talker and blacklist names); type 1 writes only the id, received and unread flags and
        // the attachments summary.
        if (type == 0) {
            data.writeString(mSubject);
            data.writeBool(isHasAttachments());
            data.writeInt32(mAttachmentList.size());
            for (AttachModel attach : mAttachmentList) {
                attach.pack(data, 0);
            }
            data.writeInt32(mExternalAttachmentList.size());
            for (ExternalAttachModel attach : mExternalAttachmentList) {
                attach.pack(data);
            }
            // A null talker is written as an empty string so that readString always finds a value
            // at this position.
            data.writeString(mTalker != null ? mTalker : "");
            data.writeString(mBlacklistName);
            data.writeString(mBlacklistDeleteName);
        } else if (type == 1) {
            data.writeInt32(getOuterId());
            data.writeBool(mReceived);
            data.writeBool(mNotRead);
            data.writeString(mAttachmentsInfo);
        }
        return this;
    }

    @Override
    public MessageModel unpack(AbstractSerializedData data, boolean flag, boolean exception) {
        // The base unpack sets constructor, which selects the same branch that pack used for its
        // type value.
        super.unpack(data, flag, exception);
        setUserHash(data.readInt32(exception));
        mText = data.readString(exception);
        isSystem = data.readBool(exception);
        isShare = data.readBool(exception);
        if (constructor == 0) {
            mSubject = data.readString(exception);
            mHasAttachments = data.readBool(exception);
            int attachCount = data.readInt32(exception);
            for (int i = 0; i < attachCount; i++) {
                // Entries that factUnpack returns as null are dropped, but the loop still runs
                // attachCount times so the stream position stays in step.
                AttachModel attach = (AttachModel) AttachModel.factUnpack(data, exception);
                if (attach != null) {
                    mAttachmentList.add(attach);
                }
            }
            int externalCount = data.readInt32(exception);
            for (int i = 0; i < externalCount; i++) {
                ExternalAttachModel attach = new ExternalAttachModel().unpack(data, true, exception);
                if (attach != null) {
                    mExternalAttachmentList.add(attach);
                }
            }
            mTalker = data.readString(exception);
            mBlacklistName = data.readString(exception);
            mBlacklistDeleteName = data.readString(exception);
        } else if (constructor == 1) {
            setOuterId(data.readInt32(exception));
            mReceived = data.readBool(exception);
            mNotRead = data.readBool(exception);
            mAttachmentsInfo = data.readString(exception);
        }
        // Rebuilds the display text from the unpacked raw text, so a loaded message is ready for
        // generateLayout.
        reProcessText();
        return this;
    }

    /**
     * Only messages whose contact has a positive talk value and a widget object get a talker, read
     * from widget.siteLink.user_name; a missing siteLink or user_name is logged and leaves mTalker
     * unchanged.
     */
    private void setTalker(JSONObject object) {
        try {
            JSONObject contact = object.optJSONObject("contact");
            if (contact != null && contact.optInt("talk", 0) > 0) {
                JSONObject widget = contact.optJSONObject("widget");
                if (widget != null) {
                    mTalker = widget.getJSONObject("siteLink").getString("user_name");
                }
            }
        } catch (JSONException e) {
            Log.e("ERROR", "BAD TALKER " + e.toString());
        }
    }

    @Override
    public void readFromParcel(Parcel parcel) {
        // Drops the cached attachments view first, because the parcel may carry a different
        // attachment list.
        clearAttachmentsWrapper();
        String oldText = mText;
        super.readFromParcel(parcel);
        // The old text is captured before the parcel is read, so processing runs only when the
        // text really changed.
        if (!oldText.equals(mText)) {
            reProcessText();
        }
    }

    public boolean isSystem() {
        return isSystem;
    }

    @Override
    public MessageModel setAttributes(JSONObject object) {
        // The cached attachments view is cleared before new attributes arrive, so the next
        // getAttachmentsView call builds one from the new lists.
        clearAttachmentsWrapper();
        super.setAttributes(object);
        try {
            // full_text, when present and not null, replaces the text the base class set from the
            // text key.
            if (object.has(Contract.FULL_TEXT) && !object.isNull(Contract.FULL_TEXT)) {
                mText = object.getString(Contract.FULL_TEXT);
            }

            if (object.has(Contract.ATTACHES_WIDGET) && !object.isNull(Contract.ATTACHES_WIDGET)) {
                // parseAttachesWidget clears the list before filling it, so attachments from an
                // earlier load are replaced rather than added to.
                parseAttachesWidget(object.getJSONObject(Contract.ATTACHES_WIDGET));
            }

            if (object.has(Contract.ATTACHES_CNT) && !object.isNull(Contract.ATTACHES_CNT)) {
                mAttachmentsInfo = object.getJSONObject(Contract.ATTACHES_CNT).getString("text");
            }

            if (object.has("share_widget"))
                isShare = true;

            if (object.has(Contract.EXTERNALATTACHMENTS)) {
                JSONArray exts = object.getJSONArray(Contract.EXTERNALATTACHMENTS);
                mExternalAttachmentList.clear();
                for (int i = 0; i < exts.length(); i++) {
                    mExternalAttachmentList.add(new ExternalAttachModel(exts.getJSONObject(i)));
                }
            }

            // A message marked only_attaches that arrives with none of the four attachment keys is
            // turned into a system message showing the attachments-deleted string.
            if (object.has("only_attaches") && !object.has(Contract.EXTERNALATTACHMENTS)
                    && !object.has(Contract.ATTACHES_WIDGET) && !object.has("share_widget")
                    && !object.has(Contract.ATTACHES_CNT)) {
                isSystem = true;
                mText = SpacesApp.getInstance().getString(R.string.attaches_deleted);
            }

            setTalker(object);
        } catch (JSONException e) {
            Log.e("ERROR", "MESSAGE MODEL " + e.toString());
        }
        // Clearing the prepared text makes the next getPreparedText call rebuild it from the new
        // raw text.
        mPreparedText = null;
        return this;
    }

    @Override
    public MessageModel mergeAttributesFrom(PJModel model) {
        if (!(model instanceof MessageModel)) {
            return this;
        }
        MessageModel source = (MessageModel) model;
        // The attachments view is kept only when both messages have the same non-empty attachment
        // list; otherwise its list is emptied and the view dropped so it is rebuilt later.
        if (!getAttachments().isEmpty() && mAttachmentsWrapper != null) {
            if (source.getAttachments().isEmpty() || !(source.getAttachments().equals(getAttachments()))) {
                mAttachmentsWrapper.getList().clear();
                mAttachmentsWrapper = null;
            }
        }

        final String oldText = mText;
        super.mergeAttributesFrom(model);
        // Display text is rebuilt only when the merge changed the raw text, which saves a new
        // processText pass on each refresh.
        if (!oldText.equals(mText)) {
            reProcessText();
        }
        return this;
    }

    private void clearAttachmentsWrapper() {
        if (mAttachmentsWrapper != null) {
            mAttachmentsWrapper.getList().clear();
            mAttachmentsWrapper = null;
        }
    }

    public String getText() {
        return mText;
    }

    /**
     * text must not be null, because a changed value leads to reProcessText, which calls isEmpty
     * on it.
     */
    public MessageModel setText(String text) {
        String oldText = mText;
        mText = text;
        if (!oldText.equals(mText)) {
            reProcessText();
        }
        return this;
    }

    private void reProcessText() {
        reProcessText(false);
    }

    /**
     * Empty raw text yields an empty prepared text without calling Toolkit.processText.
     */
    private void reProcessText(boolean keepEmojis) {
        if (!mText.isEmpty()) {
            mPreparedText = Toolkit.processText(mText, keepEmojis);
        } else {
            mPreparedText = "";
        }
        // For a shared message a grey bracketed unavailable note is appended; for example prepared
        // text "Hi" becomes "Hi\n[...]" with grey starting at index 2, which covers the newline
        // and the note, and with empty text the whole string is grey.
        if (isShare()) {
            String sharedUnavailable = (((mPreparedText != null && mPreparedText.length() > 0) ? mPreparedText+"\n":"") + "[" +
                    SpacesApp.getInstance().getString(R.string.attachments_unavailable) + "]");
            Spannable spe = new SpannableString(sharedUnavailable);
            spe.setSpan(new ForegroundColorSpan(ContextCompat.getColor(SpacesApp.getInstance(), R.color.grey)), (mPreparedText != null) ? mPreparedText.length() : 0, spe.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mPreparedText = spe;
        }
    }
    
    public int getDate() {
        return mDate;
    }

    public MessageModel setDate(int date) {
        mDate = date;
        return this;
    }

    public boolean isTextUnavailable() {
        // True when there is no internal attachment, no external attachment and no text, meaning
        // nothing can be shown.
        return (mAttachmentList == null || mAttachmentList.isEmpty()) && (getExternalAttachmentList() == null || getExternalAttachmentList().isEmpty()) && TextUtils.isEmpty(mText);
    }

    public boolean isReceived() {
        return mReceived;
    }

    /**
     * select 0 matches unread received messages, 1 unread sent ones, 2 any unread one; for example
     * an unread received message with select 1 gives false.
     */
    public boolean needRead(byte select) {
        return isUnread() && ((isReceived() && select == 0) || (!isReceived() && select == 1) || select == 2);
    }

    public MessageModel setReceived(boolean isReceived) {
        mReceived = isReceived;
        return this;
    }

    public boolean isFavorite() {
        return mFavorite;
    }

    public MessageModel setFavorite(boolean isFavorite) {
        mFavorite = isFavorite;
        return this;
    }

    public boolean isInGarbage() {
        return mInGarbage;
    }

    public MessageModel setInGarbage(boolean inGarbage) {
        mInGarbage = inGarbage;
        return this;
    }

    public boolean isUnread() {
        return mNotRead;
    }

    public MessageModel setUnread(boolean isUnread) {
        mNotRead = isUnread;
        return this;
    }


    public ContactModel getAuthor() {
        return mAuthor;
    }

    public MessageModel setAuthor(ContactModel mAuthor) {
        this.mAuthor = mAuthor;
        return this;
    }

    public ContactModel getContact() {
        return mContact;
    }

    public MessageModel setContact(ContactModel mContact) {
        this.mContact = mContact;
        return this;
    }

    public boolean isSending() {
        return mSending;
    }

    public MessageModel setSending(boolean sending) {
        mSending = sending;
        return this;
    }

    public boolean isError() {
        return mError;
    }

    public MessageModel setError(boolean error) {
        mError = error;
        return this;
    }

    /**
     * The date is whole seconds since the epoch; the message starts unread, not received and in
     * the sending state, with the current user as author.
     */
    public static MessageModel newMessage(String text, ContactModel contact) {
        return new MessageModel().setText(text).setDate((int)(new Date().getTime() / 1000))
                .setUnread(true).setReceived(false)
                .setSending(true).setAuthor(SpacesApp.getInstance().getUserModel())
                .setContact(contact);
    }

    @Override
    public List<ItemAction> getItemActions(int windowId) {
        List<ItemAction> actions = new ArrayList<>();
        ApiParams params = getDefaultRequestParams();
        // Retry is offered only for a message whose send failed, and it passes this same instance
        // back to MessagesController.
        if (isError()) {
            actions.add(new ItemAction().setAct(1).setName(SpacesApp.getInstance().getResources().
                    getString(R.string.retry_send)).setRun(new Runnable() {
                @Override
                public void run() {
                    MessagesController.onResend(MessageModel.this);
                }
            }));
        }
        if (isFavorite())
            actions.add(new ItemAction().setAct(1).setName(SpacesApp.getInstance().getResources().
                    getString(R.string.remove_from_favorite)).setRemove(windowId == 1).setRun(new Runnable() {
                @Override
                public void run() {
                    MessagesController.onFavorite(getOuterId(), MessageModel.this, false, true);
                }
            }));
        else {
            params.put("method", "favMessages");
            params.put("Fav", 1);
            actions.add(new ItemAction().setAct(2).setName(SpacesApp.getInstance().getResources().
                    getString(R.string.add_to_favorite)).setIcon(R.drawable.ic_action_rating_important).setRun(new Runnable() {
                @Override
                public void run() {
                    MessagesController.onFavorite(getOuterId(), MessageModel.this, true, true);
                }
            }));
        }
        // System messages get neither the delete nor the restore action.
        if (!isSystem()) {
            ApiParams trash_params = getDefaultRequestParams();
            if (isInGarbage()) {
                trash_params.put("method", "swapMessages");
                trash_params.put("Garbage", 0);
                actions.add(new ItemAction().setAct(3).setName(SpacesApp.getInstance().getResources().
                        getString(R.string.restore)).setRun(new Runnable() {
                    @Override
                    public void run() {
                        MessagesController.onSwap(getOuterId(), MessageModel.this, false, true);
                    }
                }));
            } else {
                trash_params.put("method", "swapMessages");
                trash_params.put("Garbage", 1);
                actions.add(new ItemAction().setAct(4).setName(SpacesApp.getInstance().getResources().
                        getString(R.string.delete)).setIcon(R.drawable.ic_action_content_discard).setRun(new Runnable() {
                    @Override
                    public void run() {
                        MessagesController.onSwap(getOuterId(), MessageModel.this, true, true);
                    }
                }));
            }
        }
        
        // Blocking is offered for a received message outside the garbage whose author is an
        // ordinary other user, or a talk author with a blacklist name, and only if the author is
        // not external and its CWE code is not 1; getAuthor must be non-null here when the message
        // is received.
        if (isReceived() && !isInGarbage() && ((!getAuthor().isMe() && !getAuthor().isSystem() && !getAuthor().isTalk()) || (getAuthor().isTalk() && !"".equals(mBlacklistName))) && !getAuthor().isExternal() && getAuthor().getCweCode() != 1) {
            actions.add(new ItemAction().setAct(5).setName(SpacesApp.getInstance().getResources().
                    getString(R.string.to_block)).setIcon(R.drawable.ic_ban).setRun(new Runnable() {
                @Override
                public void run() {
                    // The blacklist name takes priority over the author's display name when it is
                    // not empty.
                    BanFragment.setupAndShow(MessageModel.this, (!"".equals(mBlacklistName)?mBlacklistName:getAuthor().getName()));
                }
            }));
        }

        actions.add(new ItemAction().setAct(6).setName(SpacesApp.getInstance().getResources().
                getString(R.string.copy)).setIcon(R.drawable.ic_content_content_copy).setRun(new Runnable() {
            @Override
            public void run() {
                // The copy action fetches the raw text from the server instead of using the local
                // text, sending the message id, the contact id and the contact's list.
                ApiParams copyText = new ApiParams();
                copyText.put("method", "getRawText");
                copyText.put("MeSsages",getOuterId());
                copyText.put("Contact",getContact().getOuterId());
                copyText.put("List",getContact().getList());
                ApiQuery.post(ApiQuery.getAction("neoapi/mail"), copyText).onSuccess(new ApiQuery.ApiResponseHandler() {
                    @Override
                    public void handle(int code, JSONObject response) {
                        try {
                            // The response holds a text object keyed by the message id as a
                            // decimal string; a missing key is logged and nothing is copied.
                            final String text = response.getJSONObject("text").getString(Integer.toString(getOuterId()));
                            (SpacesApp.getInstance()).getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    Toolkit.copyToClipboard(text);
                                }
                            });
                        } catch (JSONException e) {
                            Log.e("ERROR", e.toString());
                        }
                    }
                }).execute();
            }
        }));

        return actions;
    }
    
    /**
     * Uses the contact and falls back to the author when the contact is null; the contact
     * parameter is left out only when both are null, while CK is always added.
     */
    private ApiParams getDefaultRequestParams() {
        ApiParams params = new ApiParams();
        ContactModel contact = getContact();
        if (contact == null)
            contact = getAuthor();
        if (contact != null)
            params.put("contact", Integer.toString(contact.getOuterId()));
        params.put("CK", SpacesApp.getInstance().getCk());

        return params;
    }

    /**
     * The message itself goes in as the data extra, and only receivers that hold the named
     * permission get the broadcast.
     */
    public void notifyIsSent() {
        Intent intent = new Intent();
        
        intent.putExtra("data", this);
        intent.setAction("com.mt.app.spaces.NEW_MESSAGE_SENT");
        
        SpacesApp.getInstance().sendBroadcast(intent, "com.mtgroup.app.spaces.permission.ACCESS_DATA");
    }
    
    public CharSequence getPreparedText(TextView mTextView) {
        // Prepared text is built lazily on first request and cached until setAttributes clears it
        // or the text changes.
        if (mPreparedText == null) {
            reProcessText();
        }
        return mPreparedText;
    }

    public CharSequence getPreparedText() {
        return getPreparedText(null);
    }

    /**
     * Always rebuilds the prepared text, whatever value is passed in.
     */
    public CharSequence getPreparedText(boolean reprocess) {
        reProcessText();
        return mPreparedText;
    }

    public MessageModel setPreparedText(CharSequence mPreparedText) {
        this.mPreparedText = mPreparedText;
        return this;
    }

    public List<AttachModel> getAttachments() {
        return mAttachmentList;
    }

    /**
     * Appends to the current list instead of replacing it, so calling it twice with the same list
     * doubles the entries.
     */
    public MessageModel setAttachments(List<AttachModel> attachments) {
        mAttachmentList.addAll(attachments);
        return this;
    }

    public List<ExternalAttachModel> getExternalAttachmentList() {
        return mExternalAttachmentList;
    }

    public void setExternalAttachmentList(List<ExternalAttachModel> externalAttachmentList) {
        mExternalAttachmentList = externalAttachmentList;
    }

    public boolean isShare() {
        return isShare;
    }

    /**
     * The first call builds the wrapper and later calls return the same instance, even with
     * another Context, until it is cleared.
     */
    public AttachmentsWrapper getAttachmentsView(Context context) {
        if (mAttachmentsWrapper != null) {
            return mAttachmentsWrapper;
        }

        mAttachmentsWrapper = new AttachmentsWrapper(context);
        mAttachmentsWrapper.setList(getAttachments(),getExternalAttachmentList());

        LinearLayout.LayoutParams containerLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        mAttachmentsWrapper.setLayoutParams(containerLayoutParams);

        return mAttachmentsWrapper;
    }

    public boolean isHasAttachments() {
        // True when the stored flag is set or either attachment list holds something, so removing
        // attachments does not clear a flag that was set from the server.
        return mHasAttachments || (getAttachments() != null && !getAttachments().isEmpty()) || (getExternalAttachmentList() != null && !getExternalAttachmentList().isEmpty());
    }

    public void setHasAttachments(boolean hasAttachments) {
        this.mHasAttachments = hasAttachments;
    }

    public String getSubject() {
        return mSubject;
    }

    public void setSubject(String subject) {
        mSubject = subject;
    }

    protected void parseAttachesWidget(JSONObject widgetObject) throws JSONException {
        getAttachments().clear();
        Toolkit.getAttachmentsFromMail(widgetObject, getAttachments());
    }

    @Override
    public int compareTo(SortedModel oth) {
        if (oth != null && oth instanceof MessageModel) {
            if (getOuterId() != -1 && oth.getOuterId() != -1) {
                if (getOuterId() > oth.getOuterId()) return 1;
                else if (getOuterId() == oth.getOuterId()) return 0;
                return -1;
            } else {
                if (hashCode() == oth.hashCode()) return 0;
                return (getDate() < ((MessageModel) oth).getDate()) ? -1 : 1;
            }
        }
        // Anything that is not a MessageModel compares as equal.
        return 0;
    }

    public void generateLayout() {
        mTextLayoutBlocks = new ArrayList<TextLayoutBlock>();

        // Reads the cached prepared text without building it, so a message whose text was never
        // prepared lays out as empty.
        CharSequence text = (mPreparedText == null) ? "" : mPreparedText;

        int maxWidth = 0;

        // The widest allowed line is the shorter screen side (or the tablet's minimum side) less
        // the margin for incoming or outgoing bubbles.
        if (Toolkit.isTablet()) {
            maxWidth = (isReceived())? (Toolkit.getMinTabletSide() - MessageView.MIN_IN_MARGIN) : (Toolkit.getMinTabletSide() - MessageView.MIN_OUT_MARGIN);
        } else {
            maxWidth = (isReceived())? (Math.min(Toolkit.displaySize.x, Toolkit.displaySize.y) - MessageView.MIN_IN_MARGIN) : (Math.min(Toolkit.displaySize.x, Toolkit.displaySize.y) - MessageView.MIN_OUT_MARGIN);
        }

        // In talks, the sender's name is shown in bold above the text
        if (getContact() != null && getContact().isTalk() && mTalker != null && !mTalker.equals("") && !mTalker.equalsIgnoreCase(AppAccountManager.getInstance().getAccountUserName())) {
            Spannable h = new SpannableString(mTalker);
            h.setSpan(new StyleSpan(Typeface.BOLD), 0, mTalker.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            CharSequence c[] = {h, "\n", text};
            text = TextUtils.concat(c);
        }

        if (!text.equals("")) {
            StaticLayout blockl;
            try {
                // The first layout at the full width only finds the widest line; the text is laid
                // out again at that width plus 10dp, so for example a widest line of 312.4px gives
                // 313px plus the pixel value of 10dp.
                StaticLayout oneLine = new StaticLayout(text, mTextPaint, maxWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);

                int layoutWidth = (int)(Math.ceil(Toolkit.getMaxLineWidth(oneLine)));

                int symWidth = Toolkit.dpToPx(10);
                layoutWidth += symWidth;
                blockl = new StaticLayout(text, mTextPaint, layoutWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
            } catch (Exception e) {
                Log.e(TAG, e.toString());
                // On a layout failure the method returns early, leaving the block list empty and
                // skipping creation of the attachments view.
                return;
            }
            
            mTextHeight = blockl.getHeight();
            
            int lineCount = blockl.getLineCount();
            
            int start = 0;

            for (int i = 0; i < 1; i++) {
                int currentLines = Math.min(LINES_PER_BLOCK, lineCount - start);
                TextLayoutBlock newBlock = new TextLayoutBlock();
                
                newBlock.textLayout = blockl;
                newBlock.textXOffset = 0;
                newBlock.textYOffset = 0;
                newBlock.charactersOffset = 0;

                mBlockHeight = mTextHeight;
                    
                mTextLayoutBlocks.add(newBlock);
                
                // Index of the last line in the block, used for the last-line width and the line
                // height.
                int line = currentLines - 1 ;

                newBlock.textXOffset = 0;

                float lastLineLeft;
                try {
                    lastLineLeft = newBlock.textXOffset = newBlock.textLayout.getLineLeft(line);
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                    lastLineLeft = 0;
                }

                float lastLineWidth;
                try {
                    lastLineWidth = newBlock.textLayout.getLineWidth(line);
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                    lastLineWidth = 0;
                }

                // Line height is the last line's bottom minus its top, less its descent, giving
                // the distance from the top to the baseline.
                mLineHeight = (newBlock.textLayout.getLineBottom(line) - newBlock.textLayout.getLineTop(line)) - newBlock.textLayout.getLineDescent(line);

                int lastLineRight = (int)(Math.ceil(lastLineWidth));
                if (i == 0) {
                    mLastLineWidth = lastLineRight;
                }
                
                // Right edge of the last line, i.e. its left offset plus its width rounded up,
                // used as the last-line width when lines start at the left edge.
                int left = (int)(Math.ceil(lastLineWidth + lastLineLeft));

                boolean useLineLeft = false;

                // A line starting at x 0 marks the text as left-aligned, which later resets the
                // block's x offset to 0.
                if (lastLineLeft == 0.0f) {
                    useLineLeft = true;
                }

                if (currentLines > 1) {
                    int maxRightCeil = left;
                    float maxRight = 0.0f;
                    float maxLineWidth = 0.0f;
                    
                    for (int a = 0; a < currentLines; a++) {
                        float reduceLineWidth;
                        try {
                            reduceLineWidth = newBlock.textLayout.getLineWidth(a);
                        } catch (Exception e) {
                            Log.e(TAG, e.toString());
                            reduceLineWidth = 0;
                        }
                        
                        // A line wider than maxWidth by more than 100 pixels is clamped to
                        // maxWidth so it cannot stretch the bubble.
                        if (reduceLineWidth > maxWidth + 100) {
                            reduceLineWidth = maxWidth;
                        }
                        
                        float lineLeft;
                        
                        try {
                            lineLeft = newBlock.textLayout.getLineLeft(a);
                        } catch (Exception e) {
                            Log.e(TAG, e.toString());
                            lineLeft = 0;
                        }
                            
                        // The block offset tracks the smallest left edge of any line, so
                        // right-to-left text is shifted by its leftmost line.
                        newBlock.textXOffset = Math.min(newBlock.textXOffset, lineLeft);
                        
                        if (lineLeft == 0.0f) {
                            useLineLeft = true;
                        }
                        
                        maxLineWidth = Math.max(maxLineWidth, reduceLineWidth);

                        float right = lineLeft + reduceLineWidth;
                        maxRight = Math.max(maxRight, right);
                        
                        lastLineRight = Math.max(lastLineRight, (int) Math.ceil(reduceLineWidth));
                        
                        maxRightCeil = Math.max(maxRightCeil, (int)(Math.ceil(right)));
                    }
                    
                    // Left-aligned text uses the last line's right edge; otherwise the last-line
                    // width is the widest rounded line and the text width is the widest line width
                    // instead of the furthest right edge.
                    if (useLineLeft) {
                        if (i == 0) {
                            mLastLineWidth = left;
                        }
                    } else {
                        if (i == 0) {
                            mLastLineWidth = lastLineRight;
                        }
                        
                        maxRight = maxLineWidth;
                    }
                    
                    // mTextWidth only grows here through Math.max, so it keeps any larger value it
                    // already had.
                    mTextWidth = Math.max(mTextWidth, (int) Math.ceil(maxRight));
                } else {
                    // A single line gives a width capped at maxWidth, for example a 420.3px line
                    // with maxWidth 500 gives 421.
                    mTextWidth = Math.max(mTextWidth, Math.min(maxWidth, lastLineRight));
                }
                
                if (useLineLeft) {
                    newBlock.textXOffset = 0;
                }
                
                start += currentLines;
            }
            
            // A zero height is raised to 1, so callers never get 0 for text that is not empty.
            if (mBlockHeight == 0) {
                mBlockHeight = 1;
            }
        }

        // Building the attachments view here means the view is ready before the message is bound
        // to a row.
        if (!getAttachments().isEmpty() || !getExternalAttachmentList().isEmpty()) {
            getAttachmentsView(SpacesApp.getInstance());
        }
    }

    public List<TextLayoutBlock> getTextLayoutBlocks() {
        return mTextLayoutBlocks;
    }

    public int getTextHeight() {
        return mTextHeight;
    }

    public int getBlockHeight() {
        return mBlockHeight;
    }

    public int getLastLineWidth() {
        return mLastLineWidth;
    }

    public int getTextWidth() {
        return mTextWidth;
    }

    public int getLineHeight() {
        return mLineHeight;
    }

    public boolean isTemporary() {
        return mTemporary;
    }

    public void setTemporary(boolean temporary) {
        mTemporary = temporary;
    }

    /**
     * Attachments that failed to load are removed; when both lists end up empty the attachment
     * flag and summary are cleared too, so isHasAttachments returns false.
     */
    public void removeBadAttaches() {
        Iterator<AttachModel> iterator = getAttachments().iterator();
        while (iterator.hasNext()) {
            if (iterator.next().isLoadError()) {
                iterator.remove();
            }
        }
        if (getAttachments().isEmpty() && getExternalAttachmentList().isEmpty()) {
            setHasAttachments(false);
            mAttachmentsInfo = null;
        }
    }

    @Override
    public boolean save() {
        ByteBufferDesc data = null;
        SQLiteStatement replace = null;
        try {
            // The buffer comes from the shared pool and is returned in finally whether saving
            // succeeds or not, and the statement is closed there too.
            data = buffersStorage.getFreeBuffer(getObjectSize());
            replace = getReplaceState();
            if (bindValues(this, replace, data)) {
                replace.execute();
            }
            // Returns true even when bindValues fails; false comes only from an exception thrown
            // here.
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            if (replace != null) {
                replace.close();
            }
            if (data != null) {
                buffersStorage.reuseFreeBuffer(data);
            }
        }
    }

    /**
     * One compiled statement is reused for every model, and each buffer is kept in bufferDescs
     * until finally returns them all to the pool.
     */
    public static boolean saveMany(MessageModel[] models) {
        ArrayList<ByteBufferDesc> bufferDescs = new ArrayList<ByteBufferDesc>(models.length);

        SQLiteStatement replace = null;
        try {
            replace = getReplaceState();
            for (MessageModel entity : models) {
                ByteBufferDesc data = buffersStorage.getFreeBuffer(entity.getObjectSize());
                bufferDescs.add(data);
                if (bindValues(entity, replace, data)) {
                    replace.execute();
                }
            }
        } catch (Exception e) {
            // An exception stops the loop, so models before the failing one stay saved while the
            // call reports false.
            return false;
        } finally {
            if (replace != null) {
                replace.close();
            }
            for (ByteBufferDesc desc : bufferDescs) {
                buffersStorage.reuseFreeBuffer(desc);
            }
        }

        return true;
    }

    /**
     * Packs the model into data and binds the ten columns in table order; a null contact throws
     * inside the try and yields false, so nothing is executed.
     */
    public static boolean bindValues(MessageModel entity, SQLiteStatement stmt, ByteBufferDesc data) {
        try {
            entity.pack(data);

            stmt.clearBindings();
            // id
            stmt.bindLong(1, entity.getOuterId());
            // user mail table
            stmt.bindLong(2, AppAccountManager.getInstance().getUserMailTable());
            // contact id
            stmt.bindLong(3, entity.getContact().getOuterId());
            // is received
            stmt.bindLong(4, entity.isReceived() ? 1 : 0);
            // date
            stmt.bindLong(5, entity.getDate());
            // is favorite
            stmt.bindLong(6, entity.isFavorite() ? 1 : 0);
            // is in garbage
            stmt.bindLong(7, entity.isInGarbage() ? 1 : 0);
            // is temporary
            stmt.bindLong(8, entity.isTemporary() ? 1 : 0);
            // is unread
            stmt.bindLong(9, entity.isUnread() ? 1 : 0);
            // serialized data
            stmt.bindBlob(10, data.array());

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * REPLACE overwrites a row that has the same key, so re-saving a message updates it instead of
     * failing.
     */
    public static SQLiteStatement getReplaceState() {
        return SpacesApp.getInstance().getSpacDbHelper().getWritableDatabase().compileStatement(
                "REPLACE INTO message VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
    }

    /**
     * Unlike getReplaceState, this statement keeps an existing row and skips the new one.
     */
    public static SQLiteStatement getIgnoreState() {
        return SpacesApp.getInstance().getSpacDbHelper().getWritableDatabase().compileStatement(
                "INSERT OR IGNORE INTO message VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
    }
    
    public final static SqlExecutor sqlExecutor = new SqlExecutor();
    
    public static class SqlExecutor extends BaseModel.SqlExecutor {

        @Override
        public MessageModel execute(SQLiteCursor cursor) {
            MessageModel msg = new MessageModel();
            msg.setOuterId(cursor.getInt(0));
            msg.setReceived(cursor.getInt(3) > 0);
            msg.setDate(cursor.getInt(4));
            msg.setFavorite(cursor.getInt(5) > 0);
            msg.setInGarbage(cursor.getInt(6) > 0);
            msg.setTemporary(cursor.getInt(7) > 0);
            msg.setUnread(cursor.getInt(8) > 0);
            // The flags from the columns are set before unpack; a type 1 blob then overwrites id,
            // received and unread with its own copies.
            msg.unpack(new ByteBufferDesc(cursor.getBlob(9)));

            return msg;
        }
        
    }

    /**
     * Overrides add and addAll only to call the ArrayList versions, so it acts as a plain
     * ArrayList.
     */
    public static class Mylist<T> extends ArrayList<T> {
        private static final long serialVersionUID = 7578048096933230031L;

        @Override
        public boolean add(T object) {
            return super.add(object);
        }

        @Override
        public boolean addAll(Collection<? extends T> collection) {
            return super.addAll(collection);
        }
    }

    /**
     * One laid-out slice of the text; generateLayout puts the whole layout in a single block with
     * zero y and character offsets.
     */
    public static class TextLayoutBlock {
        public StaticLayout textLayout;
        /**
         * Horizontal shift for drawing, taken from the smallest line-left value, or 0 when any
         * line starts at the left edge.
         */
        public float textXOffset = 0.0f;
        public float textYOffset = 0.0f;
        public int charactersOffset = 0;
    }

    public String getAttachmentsInfo() {
        // System messages show no attachment summary.
        if (isSystem) {
            return "";
        }
        // With no internal attachments, external ones get the generic attachment word; otherwise
        // the stored server summary is returned, which may be null.
        if (getAttachments().isEmpty()) {
            if (!getExternalAttachmentList().isEmpty()) {
                return SpacesApp.getInstance().getResources().getString(R.string.attachment);
            }
            return mAttachmentsInfo;
        }
        
        // Counts by type: 7 goes to the first slot, 25 the second, 6 the third, 5 the fourth;
        // other types are not counted.
        int [] types = {0, 0, 0, 0};
        
        for (AttachModel m: getAttachments()) {
            switch (m.getType()) {
                case 7:
                    types[0]++;
                    break;
                case 6:
                    types[2]++;
                    break;
                case 5:
                    types[3]++;
                    break;
                case 25:
                    types[1]++;
                    break;
            }
        }
        
        ArrayList<String> elements = new ArrayList<String>(4);
        
        // Image and file counts pick a word form through Toolkit.declination, while video and
        // audio use a single form.
        if (types[0] > 0) {
            elements.add(types[0] + " " + Toolkit.declination(types[0], new String [] {SpacesApp.getInstance().getString(R.string.image), SpacesApp.getInstance().getString(R.string.image_2), SpacesApp.getInstance().getString(R.string.image_5)}));
        }
        if (types[1] > 0) {
            elements.add(types[1] + " " + SpacesApp.getInstance().getString(R.string.video));
        }
        if (types[2] > 0) {
            elements.add(types[2] + " " + SpacesApp.getInstance().getString(R.string.audio));
        }
        if (types[3] > 0) {
            elements.add(types[3] + " " + Toolkit.declination(types[3], new String [] {SpacesApp.getInstance().getString(R.string.file), SpacesApp.getInstance().getString(R.string.file_2), SpacesApp.getInstance().getString(R.string.file_5)}));
        }
        
        return TextUtils.join(", ", elements);
    }

    public void setAttachmentsInfo(String info) {
        mAttachmentsInfo = info;
    }

    @Override
    public String getNameForMultiCheck() {
        // Name under which messages are grouped when several are selected at once.
        return "meSsages";
    }

    @Override
    public boolean areContentsTheSame(Object ob) {
        if (ob == null || !(ob instanceof MessageModel)) {
            return false;
        }

        MessageModel obm = (MessageModel) ob;

        // Used to tell whether a list row needs redrawing; it compares id, flags, text and both
        // attachment lists but not date, author or contact, and getText must be non-null.
        return getOuterId() == obm.getOuterId() && isUnread() == obm.isUnread() && isFavorite() == obm.isFavorite() && isInGarbage() == obm.isInGarbage()
                && isSystem() == obm.isSystem() && isShare() == obm.isShare() && getText().equals(obm.getText()) && ((getAttachments() == null && obm.getAttachments() == null) || getAttachments().equals(obm.getAttachments())) && ((getExternalAttachmentList() == null && obm.getExternalAttachmentList() == null) || getExternalAttachmentList().equals(obm.getExternalAttachmentList()));
    }

    /**
     * JSON keys used by the ModelField annotations and by setAttributes when reading server
     * objects.
     */
    public static class Contract extends BaseModel.Contract {
        public static final String ATTACHES_CNT = "attaches_cnt";
        public static final String ATTACHES_WIDGET = "attaches_widget";
        public static final String ATTACHMENTS = "attachments";
        public static final String AUTHOR = "author";
        public static final String BLACKLIST_DELETE_NAME = "blacklist_delete_name";
        public static final String BLACKLIST_NAME = "blacklist_name";
        public static final String CONTACT = "contact";
        public static final String DATE = "date";
        public static final String EXTERNALATTACHMENTS = "external_attaches";
        public static final String FAVORITE = "favourite";
        public static final String FULL_TEXT = "full_text";
        public static final String HAS_ATTACHMENTS = "has_attaches";
        public static final String IN_GARBAGE = "in_garbage";
        public static final String NOT_READ = "not_read";
        public static final String RECEIVED = "received";
        public static final String SUBJECT = "subject";
        public static final String SYSTEM = "system";
        public static final String TALKER = "talker";
        public static final String TEMP = "tmp";
        public static final String TEXT = "text";
    }
}
