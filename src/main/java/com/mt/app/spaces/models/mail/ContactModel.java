/*
 * Models a mail contact that can be filled from server JSON, a Parcel, a serialized stream or a
 * database row, and saved back as a packed blob in the contact or contact_garbage table.
 * setAttributes flattens the nested avatar and online_status objects and then calls setCwe. pack
 * and unpack share one field order, so a blob written by save can be read back by SqlExecutor.
 * getItemActions builds the actions for the list being shown and hands each one to
 * ContactsController or BanFragment. equals and contactHashCode both use the outer id and whether
 * the list is 4, and online changes go to weakly held listeners.
 */
package com.mt.app.spaces.models.mail;

import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.text.TextUtils;
import android.util.Log;

import com.mt.app.spaces.R;
import com.mt.app.spaces.SpacesApp;
import com.mt.app.spaces.classes.AbstractSerializedData;
import com.mt.app.spaces.classes.AppAccountManager;
import com.mt.app.spaces.classes.ByteBufferDesc;
import com.mt.app.spaces.classes.ItemAction;
import com.mt.app.spaces.classes.api.ApiParams;
import com.mt.app.spaces.classes.api.ApiQuery;
import com.mt.app.spaces.classes.db.SqlCreator;
import com.mt.app.spaces.controllers.ContactsController;
import com.mt.app.spaces.fragments.BanFragment;
import com.mt.app.spaces.interfaces.IOnlineDetectorModel;
import com.mt.app.spaces.models.base.BaseModel;
import com.mt.app.spaces.models.base.ModelField;
import com.mt.app.spaces.models.base.SortedModel;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class ContactModel extends BaseModel implements IOnlineDetectorModel {
    public static final byte TYPE_SIMPLE = 0;
    public static final byte TYPE_SYNC = 1;
    /**
     * Contact types. getItemActions passes them to ContactsController as a new/previous pair, and
     * bindValues stores the current one in column 3 of the contact row.
     */
    public static final byte CT_NORMAL = 0;
    public static final byte CT_SPAM = 2;
    public static final byte CT_ARCHIVE = 3;

    /**
     * Shared row mapper that turns contact rows, optionally joined with their last message, into
     * models.
     */
    public static final SqlExecutor sqlExecutor = new SqlExecutor();


    public static final byte MALE = 0;
    public static final byte FEMALE = 1;
    /**
     * CWE_NONE marks a contact with no write error. setCwe falls back to CWE_TALK when the error
     * object has no code.
     */
    public static final byte CWE_NONE = -1;
    public static final byte CWE_BL_MY = 1;
    public static final byte CWE_BL_HIS = 2;
    public static final byte CWE_FB_EFR = 3;
    public static final byte CWE_FB_EFRFR = 4;
    public static final byte CWE_404 = 5;
    public static final byte CWE_TALK = 6;

    public static final byte READ_BY_ME = 0;
    public static final byte READ_BY_PEER = 1;
    public static final byte READ_BY_UNKNOWN = 2;
    public static final int MAX_CONTACT_LENGTH = 64;

    /**
     * JSON keys read by the annotation-driven mapping in setAttributes, plus keys that are read by
     * hand, such as message, code and online_status.
     */
    public static class Contract extends BaseModel.Contract {
        public static final String USER_ID = "user_id";
        public static final String NAME = "name";
        public static final String AVATAR = "avatar";
        public static final String ON_IMG = "on_img";
        public static final String OFF_IMG = "off_img";
        public static final String IS_ONLINE = "is_online";
        public static final String ONLINE_STATUS = "online_status";
        public static final String FAV_CNT = "fav_cnt";
        public static final String IN_CNT = "in_cnt";
        public static final String OUT_CNT = "out_cnt";
        public static final String NEW_CNT = "new_cnt";
        public static final String BLOCKED = "blocked";
        public static final String UPDATED = "updated";
        public static final String CAN_WRITE_ERROR = "can_write_error";
        public static final String LIST = "list";
        public static final String CODE = "code";
        public static final String MESSAGE = "message";
        public static final String CWE_MESSAGE = "cwe_message";
        public static final String CWE_CODE = "cwe_code";
        public static final String LAST_RECEIVED_MESSAGE_ID = "last_received_msg_id";
        public static final String SYSTEM = "system";
        public static final String EXTERNAL = "external";
        public static final String LAST_MESSAGE = "last_message_widget";
        public static final String NEW = "_new";
        public static final String OUTSIDE = "_outside";
        public static final String TEXT_ADDR = "text_addr";
        public static final String PHONE = "phone";
        public static final String LAST_TIME = "last_time";
        public static final String MTIME = "mtime";
        public static final String GENDER = "gender";
        public static final String SYNC = "sync";
        public static final String CONTACT_TYPE = "contact_type";
        public static final String ID = "nid";
    }

    /**
     * Defaults to -1. When the contact is not external, a negative value makes isTalk true.
     */
    @ModelField(json = Contract.USER_ID)
    private int mUserId;
    @ModelField(json = Contract.NAME)
    private String mName;
    @ModelField(json = Contract.AVATAR)
    private String mAvatar;
    @ModelField(json = Contract.ON_IMG)
    private String mOnImg;
    @ModelField(json = Contract.OFF_IMG)
    private String mOffImg;
    @ModelField(json = Contract.IS_ONLINE)
    private boolean mIsOnline;
    @ModelField(json = Contract.FAV_CNT)
    private int mFavCnt;
    @ModelField(json = Contract.IN_CNT)
    private int mInCnt;
    @ModelField(json = Contract.OUT_CNT)
    private int mOutCnt;
    @ModelField(json = Contract.NEW_CNT)
    private int mNewCnt;
    /**
     * The list number. Value 4 sends saves to contact_garbage instead of contact, and it is the
     * only value that changes equals and contactHashCode.
     */
    @ModelField(json = Contract.LIST)
    private byte mList;

    /**
     * Kept in the blob behind a presence flag, and saved as its own message row by saveMany.
     */
    @ModelField(json = Contract.LAST_MESSAGE)
    private MessageModel mLastMessage;
    @ModelField(json = Contract.NEW)
    private boolean mNew;
    @ModelField(json = Contract.OUTSIDE)
    private boolean mOutside;
    @ModelField(json = Contract.EXTERNAL)
    private boolean mExternal;

    @ModelField(json = Contract.GENDER)
    private byte mGender;

    /**
     * The sort key for compareTo. It is not in the packed blob: it is stored in column 4 and
     * restored from column 3 by SqlExecutor.
     */
    @ModelField(json = Contract.MTIME)
    private int mMtime;

    /**
     * Has no JSON key and is not packed. It only moves through the database type column or the
     * setter.
     */
    @ModelField
    private byte mContactType;

    @ModelField(json = Contract.LAST_TIME)
    private int mLastTime;

    /**
     * Not annotated and not packed, so it exists only while this object lives. getItemActions
     * needs it to be non-null before it offers the block action.
     */
    MessageModel mLastReceivedMessage;

    @ModelField(json = Contract.UPDATED)
    private long mUpdated;
    /**
     * Filled only by setCwe or its setter. An empty value is the condition getItemActions checks
     * before it offers the leave and block actions.
     */
    @ModelField
    private String mCweMessage;
    @ModelField
    private byte mCweCode;
    @ModelField(json = Contract.BLOCKED)
    private boolean mBlocked;
    @ModelField(json = Contract.LAST_RECEIVED_MESSAGE_ID)
    private int mLastReceivedMessageId;
    @ModelField(json = Contract.SYSTEM)
    private boolean mSystem;
    @ModelField(json = Contract.SYNC)
    private boolean mSync;
    @ModelField(json = Contract.TEXT_ADDR)
    private String mTextAddr;

    private CharSequence mPreparedCweMessage;

    public ContactModel() {
        super();
    }

    @Override
    protected void init() {
        // Defaults applied before any JSON is laid over them. The two gif names match the
        // fallbacks used by getOnlineImgOn and getOnlineImgOff.
        super.init();
        mUserId = -1;
        mName = "";
        mAvatar = "";
        mOnImg = "man_on.gif";
        mOffImg = "man_off.gif";
        mIsOnline = false;
        mFavCnt = 0;
        mInCnt = 0;
        mOutCnt = 0;
        mNewCnt = 0;
        mLastMessage = null;
        mNew = false;
        mOutside = false;
        mExternal = false;
        mUpdated = 0;
        mCweMessage = "";
        mCweCode = CWE_NONE;
        mSync = false;
        mTextAddr = "";
        mContactType = CT_NORMAL;
    }

    public ContactModel(Parcel parcel) {
        super(parcel);
        // A hash of 0 means the restored data carried none, so one is derived from the outer id
        // and list. The same check repeats in each constructor below.
        if (getUserHash() == 0) {
            setUserHash(contactHashCode());
        }
    }

    public ContactModel(AbstractSerializedData stream, boolean js) {
        super(stream, js);
        if (getUserHash() == 0) {
            setUserHash(contactHashCode());
        }
    }

    public ContactModel(String data_str) {
        super(data_str);
        if (getUserHash() == 0) {
            setUserHash(contactHashCode());
        }
    }

    public ContactModel(JSONObject data_obj) {
        // Runs init through the no-argument constructor first, so any keys missing from the JSON
        // keep the defaults above.
        this();
        setAttributes(data_obj);
        if (getUserHash() == 0) {
            setUserHash(contactHashCode());
        }
    }

    @Override
    public ContactModel setAttributes(JSONObject data_obj) {
        try {
            // The avatar arrives as an object. Only its previewURL is kept, and the regex drops
            // everything from the first question mark, so "a.jpg?s=1" becomes "a.jpg". If the
            // object or key is missing, a JSONException is thrown and mAvatar keeps its old value.
            mAvatar = data_obj.getJSONObject(Contract.AVATAR).getString("previewURL").replaceFirst("\\?.*$", "");
            // This changes the caller's JSON object. The key is removed before the generic mapping
            // on the next step, so that mapping never sees the nested object.
            data_obj.remove(Contract.AVATAR);
        } catch (JSONException e) {
            // do nothing
        }
        super.setAttributes(data_obj);

        try {
            // Some fields are nested under online_status, so the same annotation-driven mapping
            // runs a second time on that sub-object. If the sub-object is absent, this step is
            // skipped.
            JSONObject os = data_obj.getJSONObject(Contract.ONLINE_STATUS);
            super.setAttributes(os);
        } catch (JSONException e) {
            // do nothing
        }

        // Always runs, so a response without can_write_error clears any earlier error.
        setCwe(data_obj);

        return this;
    }

    @Override
    public ContactModel pack(AbstractSerializedData stream, final int version) {
        // The order of writes here must match unpack exactly, because the stream holds no field
        // names. Byte fields are widened to Int32.
        super.pack(stream, version);
        try {
            stream.writeString(mName);
            stream.writeInt32(mUserId);
            stream.writeString(mAvatar);
            stream.writeString(mOnImg);
            stream.writeString(mOffImg);
            stream.writeBool(mIsOnline);
            stream.writeInt32(mFavCnt);
            stream.writeInt32(mInCnt);
            stream.writeInt32(mOutCnt);
            stream.writeInt32(mNewCnt);
            stream.writeBool(mExternal);
            stream.writeBool(mSystem);
            stream.writeBool(mBlocked);
            stream.writeInt64(mUpdated);
            stream.writeString(mCweMessage);
            stream.writeInt32(mCweCode);
            stream.writeBool(mSync);
            stream.writeString(mTextAddr);
            stream.writeInt32(mLastTime);
            stream.writeInt32(mList);
            stream.writeInt32(mLastReceivedMessageId);

            // A presence flag comes first, so unpack knows whether a nested message follows. The
            // message is always packed with version 1.
            if (mLastMessage == null) {
                stream.writeBool(false);
            } else {
                stream.writeBool(true);
                mLastMessage.pack(stream, 1);
            }
        } catch (Exception e) {
            Log.e("ERROR", e.toString());
        }
        return this;
    }

    @Override
    public ContactModel unpack(AbstractSerializedData stream, boolean js, boolean unsafe) {
        super.unpack(stream, js, unsafe);
        try {
            mName = stream.readString(unsafe);
            mUserId = stream.readInt32(unsafe);
            mAvatar = stream.readString(unsafe);
            mOnImg = stream.readString(unsafe);
            mOffImg = stream.readString(unsafe);
            mIsOnline = stream.readBool(unsafe);
            mFavCnt = stream.readInt32(unsafe);
            mInCnt = stream.readInt32(unsafe);
            mOutCnt = stream.readInt32(unsafe);
            mNewCnt = stream.readInt32(unsafe);
            mExternal = stream.readBool(unsafe);
            mSystem = stream.readBool(unsafe);
            mBlocked = stream.readBool(unsafe);
            mUpdated = stream.readInt64(unsafe);
            mCweMessage = stream.readString(unsafe);
            // Reads back the Int32 written by pack and narrows it to a byte again, the same as
            // mList below.
            mCweCode = (byte) stream.readInt32(unsafe);
            mSync = stream.readBool(unsafe);
            mTextAddr = stream.readString(unsafe);
            mLastTime = stream.readInt32(unsafe);
            mList = (byte) stream.readInt32(unsafe);
            mLastReceivedMessageId = stream.readInt32(unsafe);
        } catch (Exception e) {
            Log.e("ERROR", "bad unpack " + e.toString());
        }

        // Reads the last-message flag written at the end of pack. The flag is read after the try
        // block, and a set flag unpacks the nested message with js set to true.
        if (stream.readBool(unsafe)) {
            mLastMessage = new MessageModel().unpack(stream, true, unsafe);
        }
        return this;
    }

    public ContactModel setCwe(JSONObject obj) {
        try {
            // A missing or JSON-null error resets both fields. If the error object has no message
            // key, getString throws and both fields keep their previous values.
            if (obj.has(Contract.CAN_WRITE_ERROR) && !obj.isNull(Contract.CAN_WRITE_ERROR)) {
                mCweMessage = obj.getJSONObject(Contract.CAN_WRITE_ERROR).getString(Contract.MESSAGE);
                mCweCode = (byte) obj.getJSONObject(Contract.CAN_WRITE_ERROR).optInt(Contract.CODE, CWE_TALK);
            } else {
                mCweMessage = "";
                mCweCode = CWE_NONE;
            }
        } catch (JSONException e) {
            // do nothing
        }
        return this;
    }

    @Override
    public int getUserId() {
        return mUserId;
    }

    public ContactModel setUserId(int userId) {
        mUserId = userId;
        return this;
    }

    /**
     * External contacts are never talks. For any other contact, a negative user id marks a talk:
     * with id -7 this returns true, and so does the default -1.
     */
    public boolean isTalk() {
        if (isExternal()) {
            return false;
        }
        return getUserId() < 0;
    }

    public String getName() {
        return mName;
    }

    public boolean isSync() {
        return mSync;
    }

    public ContactModel setName(String name) {
        mName = name;
        return this;
    }

    public String getAvatar() {
        if (isSync()) {
            return "drawable://" + R.drawable.ic_empava;
        }
        return mAvatar;
    }

    public Bitmap getAvatarBitmap() {
        Bitmap bitmap;
        if (isSync()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Turning off scaling and setting the density to 1 decodes the placeholder at its raw
            // pixel size, with no density adjustment.
            options.inScaled = false;
            options.inDensity = 1;
            bitmap = BitmapFactory.decodeResource(SpacesApp.getInstance().getResources(), R.drawable.ic_empava, options);
        } else {
            // loadImageSync waits for the image to load, so the caller is blocked until it
            // arrives.
            bitmap = SpacesApp.getInstance().getImageLoader().loadImageSync(mAvatar);
        }

        return bitmap;
    }

    public String getAvatarForce() {
        return mAvatar;
    }

    public ContactModel setAvatar(String avatar) {
        mAvatar = avatar;
        return this;
    }

    public String getOnlineImg() {
        return isOnline() ? getOnlineImgOn() : getOnlineImgOff();
    }

    public int getOnlineIcon() {
        // The external check comes first, so an external contact shows the mail icon even while
        // marked online.
        if (isExternal()) {
            return R.drawable.ic_email;
        } else if (isOnline()) {
            return R.drawable.ic_online;
        } else {
            return R.drawable.ic_offline;
        }
    }

    public String getOnlineImgOn() {
        // A null or empty value falls back to the same default name that init uses.
        return TextUtils.isEmpty(mOnImg) ? "man_on.gif" : mOnImg;
    }

    public ContactModel setOnlineImgOn(String imgOn) {
        mOnImg = imgOn;
        return this;
    }

    public String getOnlineImgOff() {
        return TextUtils.isEmpty(mOffImg) ? "man_off.gif" : mOffImg;
    }

    public ContactModel setOnlineImgOff(String imgOff) {
        mOffImg = imgOff;
        return this;
    }

    public boolean isOnline() {
        return mIsOnline;
    }

    @Override
    public void setOnline(boolean isOnline) {
        // Returns early when nothing changes, so listeners are told only about real transitions.
        if(isOnline == mIsOnline){
            return;
        }
        mIsOnline = isOnline;
        notifyOnContactStateChangedListeners();
    }

    public int getFavCnt() {
        return mFavCnt;
    }

    public int getInCnt() {
        return mInCnt;
    }

    public int getOutCnt() {
        return mOutCnt;
    }

    public int getNewCnt() {
        return mNewCnt;
    }

    public ContactModel incIn() {
        mInCnt++;
        return this;
    }

    public ContactModel incOut() {
        mOutCnt++;
        return this;
    }

    public ContactModel incNew() {
        mNewCnt++;
        return this;
    }

    public ContactModel incFav() {
        mFavCnt++;
        return this;
    }

    public ContactModel decIn() {
        mInCnt--;
        return this;
    }

    public ContactModel decOut() {
        mOutCnt--;
        return this;
    }

    public ContactModel decNew() {
        mNewCnt--;
        return this;
    }

    public ContactModel decFav() {
        mFavCnt--;
        return this;
    }

    public ContactModel setInCnt(int inCnt) {
        mInCnt = inCnt;
        return this;
    }

    public ContactModel setOutCnt(int outCnt) {
        mOutCnt = outCnt;
        return this;
    }

    public ContactModel setNewCnt(int newCnt) {
        mNewCnt = newCnt;
        return this;
    }

    public ContactModel setFavCnt(int favCnt) {
        mFavCnt = favCnt;
        return this;
    }

    /**
     * Marks the contact read in memory only: the new count drops to 0 and the last message is
     * marked read. Nothing is saved.
     */
    public ContactModel read() {
        setNewCnt(0);
        if (mLastMessage != null) {
            mLastMessage.setUnread(false);
        }
        return this;
    }

    public MessageModel getLastMessage() {
        return mLastMessage;
    }

    public ContactModel setLastMessage(MessageModel message) {
        mLastMessage = message;
        return this;
    }

    public boolean isFavorite() {
        // Any positive favourite count counts as a favourite.
        return mFavCnt > 0;
    }

    @Override
    public String inlineToString() {
        return getName();
    }

    public void generateLayout() {

    }

    public boolean isNew() {
        // Based on the outer id, not on mNew. A contact with an id of 0 or less is new, and
        // getItemActions then offers no actions at all.
        return getOuterId() <= 0;
    }

    public ContactModel setNew(boolean newItem) {
        mNew = newItem;
        return this;
    }

    public boolean isOutside() {
        return mOutside;
    }

    public ContactModel setOutside(boolean outside) {
        mOutside = outside;
        return this;
    }

    public boolean isExternal() {
        return mExternal;
    }

    public ContactModel setExternal(boolean external) {
        mExternal = external;
        return this;
    }

    /**
     * Builds a fresh parameter set on each call, holding only the CK value from the app instance.
     */
    private ApiParams getDefaultRequestParams() {
        ApiParams params = new ApiParams();
        params.put("CK", SpacesApp.getInstance().getCk());
        return params;
    }

    @Override
    public List<ItemAction> getItemActions(int mEventsType) {
        List<ItemAction> itemActions = new ArrayList<>();
        if (isNew()) {
            return itemActions;
        }

        // Leaving a talk is offered only while it has no write error.
        if (isTalk() && (getCweMessage() == null || getCweMessage().length() == 0)) {
            itemActions.add(new ItemAction()
                            .setAct(9)
                            .setName(SpacesApp.getInstance().getResources().getString(R.string.leave))
                            .setIcon(R.drawable.ic_action_alerts_and_states_error)
                            .setRun(new Runnable() {
                                @Override
                                public void run() {
                                    ContactsController.leaveTalk(ContactModel.this);
                                }
                            })
            );
        }

        ApiParams params = getDefaultRequestParams();
        if (mEventsType == 0 && isExternal() && !isSync()) {
            itemActions.add(new ItemAction()
                    .setAct(1)
                    .setName(SpacesApp.getInstance().getResources().getString(R.string.to_spam))
                    .setIcon(R.drawable.ic_action_alerts_and_states_error)
                    .setRemove(true)
                    .setRun(new Runnable() {
                                @Override
                                public void run() {
                                    ContactsController.onContactTypeChange(ContactModel.this, CT_SPAM, CT_NORMAL, true);
                                }
                            }
                    ));

        } else if (mEventsType == 2) {
            itemActions.add(new ItemAction()
                    .setAct(2)
                    .setName(SpacesApp.getInstance().getResources().getString(R.string.from_spam))
                    .setRemove(true)
                    .setRun(new Runnable() {
                                @Override
                                public void run() {
                                    ContactsController.onContactTypeChange(ContactModel.this, CT_NORMAL, CT_SPAM, true);
                                }
                            }
                    ));
        }

        if (mEventsType == 0 || mEventsType == 2) {
            // Tells the controller which type the contact is leaving: spam when it is shown in
            // list 2, normal when it is shown in list 0.
            final byte prevType = mEventsType == 2 ? CT_SPAM : CT_NORMAL;
            itemActions.add(new ItemAction()
                    .setAct(3)
                    .setName(SpacesApp.getInstance().getResources().getString(R.string.to_archive))
                    .setIcon(R.drawable.ic_action_archive)
                    .setRemove(true)
                    .setRun(new Runnable() {
                                @Override
                                public void run() {
                                    ContactsController.onContactTypeChange(ContactModel.this, CT_ARCHIVE, prevType, true);
                                }
                            }
                    ));
        } else if (mEventsType == 3) {
            itemActions.add(new ItemAction()
                    .setAct(4)
                    .setName(SpacesApp.getInstance().getResources().getString(R.string.from_archive))
                    .setRemove(true)
                    .setRun(new Runnable() {
                                @Override
                                public void run() {
                                    ContactsController.onContactTypeChange(ContactModel.this, CT_NORMAL, CT_ARCHIVE, true);
                                }
                            }
                    ));
        }

        if (mEventsType == 0 ||
                mEventsType == 3 ||
                mEventsType == 2) {

            itemActions.add(new ItemAction()
                    .setAct(5)
                    .setName(SpacesApp.getInstance().getResources().getString(R.string.delete))
                    .setIcon(R.drawable.ic_action_content_discard)
                    .setRemove(true)
                    .setRun(new Runnable() {
                                @Override
                                public void run() {
                                    ContactsController.onContactSwap(ContactModel.this, true, true);
                                }
                            }
                    ));
        } else if (mEventsType == 4) {
            // List 4 offers restore, which swaps back with false, and a full delete instead of the
            // ordinary delete.
            itemActions.add(new ItemAction()
                    .setAct(6)
                    .setName(SpacesApp.getInstance().getResources().getString(R.string.restore))
                    .setRemove(true)
                    .setRun(new Runnable() {
                                @Override
                                public void run() {
                                    ContactsController.onContactSwap(ContactModel.this, false, true);
                                }
                            }
                    ));

            getDefaultRequestParams().put("method", "eraseContacts");
            itemActions.add(new ItemAction()
                    .setAct(7)
                    .setName(SpacesApp.getInstance().getResources().getString(R.string.full_delete))
                    .setIcon(R.drawable.ic_action_content_discard)
                    .setRemove(true)
                    .setRun(new Runnable() {
                                @Override
                                public void run() {
                                    ContactsController.onContactFullDelete(ContactModel.this, true);
                                }
                            }
                    ));
        }

        // Blocking needs a known received message and an ordinary user peer. The Runnable reads
        // getLastReceivedMessage when it runs, so it uses the value current at that time.
        if (getLastReceivedMessage() != null && !isTalk() && !isExternal() && !isSystem()) {
            if (getCweMessage() == null || getCweMessage().length() == 0) {
                itemActions.add(new ItemAction()
                                .setAct(8)
                                .setIcon(R.drawable.ic_spam_blue)
                                .setName(SpacesApp.getInstance().getResources().getString(R.string.to_block))
                                .setRemove(true)
                                .setRun(new Runnable() {
                                    @Override
                                    public void run() {
                                        BanFragment.setupAndShow(getLastReceivedMessage(), getName());
                                    }
                                })
                );
            }
        }

        return itemActions;
    }

    @Override
    public boolean areContentsTheSame(Object o) {
        // Compares only mtime, the last message's presence, outer id and unread flag, the new
        // count and the list. Name, avatar and online state are ignored.
        if (o != null && o instanceof ContactModel) {
            ContactModel contact = (ContactModel) o;

            // The null-equality test makes sure both last messages are null or both are present,
            // before the other contact's message is dereferenced.
            return getMtime() == contact.getMtime()
                    && (getLastMessage() == null) == (contact.getLastMessage() == null)
                    && (getLastMessage() == null || (getLastMessage().getOuterId() == contact.getLastMessage().getOuterId()
                    && getLastMessage().isUnread() == contact.getLastMessage().isUnread()))
                    && getNewCnt() == contact.getNewCnt()
                    && getList() == contact.getList();
        }
        return false;
    }

    public void updateLastMessage(boolean save, boolean hideUnread) {
        // Loads the newest message row for this contact by highest _id. If no row exists, the
        // contact is left unchanged.
        MessageModel message = (MessageModel) new SqlCreator.Select()
                .from("message")
                .where("contact=?", getOuterId())
                .orderBy("_id DESC")
                .executeSingle(MessageModel.sqlExecutor);

        if (message != null) {
            if (hideUnread) {
                // Only marks the loaded copy read. The message row in the database is not
                // rewritten here.
                message.setUnread(false);
            }
            MessageModel oldMessage = getLastMessage();
            setLastMessage(message);
            if (save) {
                // Saves only when the last message changed, judged by
                // MessageModel.areContentsTheSame, so unchanged contacts are not rewritten.
                if (oldMessage == null || !oldMessage.areContentsTheSame(message)) {
                    save();
                }
            }
        }
    }

    @SuppressWarnings("RedundantIfStatement")
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ContactModel)) {
            return false;
        }

        if (!super.equals(o)) {
            return false;
        }

        ContactModel contact = (ContactModel) o;

        // Lists 0, 2 and 3 all map to 0, so only moving into or out of list 4 makes otherwise
        // equal contacts differ. contactHashCode adds the same value, which keeps it consistent
        // with this check.
        if (getSearchList() != contact.getSearchList()) {
            return false;
        }

        return true;
    }

    private int getSearchList() {
        // Collapses the list number into 4 or 0. For example, list 3 gives 0 and list 4 gives 4.
        return getList() == 4 ? 4 : 0;
    }

    public boolean isMe() {
        // Identifies the current user by name only, not by id.
        return SpacesApp.getInstance().getUserModel().getName().equals(getName());
    }

    public byte getCweCode() {
        return mCweCode;
    }

    public void setCweCode(byte cweCode) {
        mCweCode = cweCode;
    }

    public ContactModel setUpdated(long updated) {
        mUpdated = updated;
        return this;
    }

    public long getUpdated() {
        return mUpdated;
    }

    public CharSequence getCweMessage() {
        return mCweMessage;
    }

    public void setCweMessage(String cweMessage) {
        mCweMessage = cweMessage;
    }

    public String getTextAddr() {
        // Falls back to the display name when no text address is set.
        return TextUtils.isEmpty(mTextAddr) ? getName() : mTextAddr;
    }

    public void setTextAddr(String textAddr) {
        mTextAddr = textAddr;
    }

    public byte getList() {
        return mList;
    }

    public void setList(byte list) {
        mList = list;
    }

    public void setSync(boolean sync) {
        mSync = sync;
    }

    public void requestFriendship(final OnRequestFriendshipListener listener) {
        ApiParams params = new ApiParams();
        params.put("method", "offer");
        params.put("CK", SpacesApp.getInstance().getCk());

        // Sync contacts are sent by outer id under Contact, and other contacts by name under user.
        if (isSync()) {
            params.put("Contact", getOuterId());
        } else {
            params.put("user", getName());
        }

        ApiQuery.post(ApiQuery.getAction("neoapi/friends/"), params)
                .onSuccess(new ApiQuery.ApiResponseHandler() {
                    @Override
                    public void handle(int status, JSONObject response) {
                        // Success is reported to the listener as code 0.
                        listener.onRequestFriendship(0);
                    }
                })
                .onFailure(new ApiQuery.ApiResponseHandler() {
                    @Override
                    public void handle(int status, JSONObject response) {
                        try {
                            // Failure passes on the server's code. If the failure body has no
                            // code, the JSONException is swallowed and the listener is never
                            // called.
                            int code = response.getInt("code");
                            listener.onRequestFriendship(code);
                        } catch (JSONException e) {
                            // nothing
                        }
                    }
                })
                .execute();
    }

    public int getContactId() {
        return getOuterId();
    }

    public int getMtime() {
        return mMtime;
    }

    public void setMtime(int mtime) {
        mMtime = mtime;
    }

    public int getLastTime() {
        return mLastTime;
    }

    public void setLastTimeField(int lastTime) {
        mLastTime = lastTime;
    }

    @Override
    public void setLastTime(int newTime) {
        if (mLastTime != newTime) {
            mLastTime = newTime;
        }
    }

    public int getLastReceivedMessageId() {
        return mLastReceivedMessageId;
    }

    public void setLastReceivedMessageId(int lastReceivedMessageId) {
        mLastReceivedMessageId = lastReceivedMessageId;
    }

    public MessageModel getLastReceivedMessage() {
        return mLastReceivedMessage;
    }

    public void setLastReceivedMessage(MessageModel lastReceivedMessage) {
        mLastReceivedMessage = lastReceivedMessage;
    }

    public boolean isSystem() {
        return mSystem;
    }

    public void setSystem(boolean system) {
        mSystem = system;
    }

    public byte getGender() {
        return mGender;
    }

    public ContactModel setGender(byte gender) {
        mGender = gender;
        return this;
    }

    @Override
    public int compareTo(SortedModel another) {
        if (another instanceof ContactModel && another != null) {
            ContactModel contactModel = (ContactModel) another;
            // Sorts by descending mtime. Given this mtime 5 and another's 9, it returns 1, so the
            // newer contact comes first. Anything that is not a ContactModel compares as -1.
            return contactModel.getMtime() == getMtime() ? 0 : contactModel.getMtime() > getMtime() ? 1 : -1;
        } else {
            return -1;
        }
    }

    @Override
    public String getNameForMultiCheck() {
        return "contacts";
    }

    public static class SqlExecutor extends BaseModel.SqlExecutor {

        @Override
        public ContactModel execute(SQLiteCursor cursor) {
            ContactModel contactModel = new ContactModel();
            try {
                contactModel.setOuterId(cursor.getInt(0));

                contactModel.setContactType((byte) cursor.getInt(2));
                contactModel.setMtime(cursor.getInt(3));

                // The blob is unpacked after the id, type and mtime are set. unpack does not touch
                // those fields, so they keep the column values.
                contactModel.unpack(new ByteBufferDesc(cursor.getBlob(4)));

                // joined query: the last message columns follow the contact columns
                if (cursor.getColumnNames().length > 5) {
                    MessageModel messageModel = new MessageModel();
                    messageModel.setOuterId(cursor.getInt(5));
                    messageModel.setReceived(cursor.getInt(8) > 0);
                    messageModel.setDate(cursor.getInt(9));
                    messageModel.setFavorite(cursor.getInt(10) > 0);
                    messageModel.setInGarbage(cursor.getInt(11) > 0);
                    messageModel.setTemporary(cursor.getInt(12) > 0);
                    messageModel.setUnread(cursor.getInt(13) > 0);

                    messageModel.unpack(new ByteBufferDesc(cursor.getBlob(14)));

                    contactModel.setLastMessage(messageModel);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return contactModel;
        }
    }

    public interface OnContactStateChangedListener {
        void onContactStateChanged(ContactModel contact);
    }

    public interface OnRequestFriendshipListener {
        void onRequestFriendship(int code);
    }

    /**
     * Listeners are held weakly, so registering one does not keep it reachable. Entries whose
     * referent is gone are pruned by each of the three methods below.
     */
    private ArrayList<WeakReference<OnContactStateChangedListener>> mOnContactStateChangedListeners = new ArrayList<>();

    public void addOnContactStateChangedListener(OnContactStateChangedListener listener) {
        // Prunes cleared references while it scans, and returns if the same listener instance is
        // already registered, so each listener is held at most once.
        Iterator<WeakReference<OnContactStateChangedListener>> i = mOnContactStateChangedListeners.iterator();
        while (i.hasNext()) {
            OnContactStateChangedListener item = i.next().get();
            if (item == null) {
                i.remove();
            } else if (item == listener) {
                return;
            }
        }

        mOnContactStateChangedListeners.add(new WeakReference<>(listener));
    }

    public void removeOnContactStateChangedListener(OnContactStateChangedListener listener) {
        // Prunes cleared references up to the first match, then removes that match and stops.
        Iterator<WeakReference<OnContactStateChangedListener>> i = mOnContactStateChangedListeners.iterator();
        while (i.hasNext()) {
            OnContactStateChangedListener item = i.next().get();
            if (item == null) {
                i.remove();
            } else if (item == listener) {
                i.remove();
                return;
            }
        }
    }

    private void notifyOnContactStateChangedListeners() {
        // Calls listeners in the order they were registered, on the caller's thread. Because the
        // list's iterator is fail-fast, a listener must not add or remove listeners on this
        // contact from inside its callback.
        Iterator<WeakReference<OnContactStateChangedListener>> i = mOnContactStateChangedListeners.iterator();
        while (i.hasNext()) {
            OnContactStateChangedListener listener = i.next().get();
            if (listener == null) {
                i.remove();
                continue;
            }

            listener.onContactStateChanged(this);
        }
    }

    public byte getContactType() {
        return mContactType;
    }

    public void setContactType(byte contactType) {
        mContactType = contactType;
    }

    public boolean hasProfile() {
        // Only ordinary user contacts have a profile: not external, not sync and not system.
        return !isExternal() && !isSync() && !isSystem();
    }

    public ContactModel toContact() {
        ContactModel contactModel = new ContactModel();
        // The copy takes this contact's attributes, then its outer id becomes getContactId and its
        // user id becomes the outer id. With outer id 42, the copy has outer id 42 and user id 42.
        contactModel.mergeAttributesFrom(this);
        contactModel.setOuterId(getContactId());
        contactModel.setUserId(getOuterId());
        return contactModel;
    }

    @Override
    public boolean save() {
        // Saves a single contact through the same batch path as saveMany.
        return saveMany(new ContactModel[] { this });
    }

    public static boolean saveMany(final ContactModel[] items) {
        // Sized for two buffers per contact: one for the contact blob and one for its last
        // message.
        ArrayList<ByteBufferDesc> bufs = new ArrayList<>(items.length * 2);

        ByteBufferDesc buf;

        try {
            SQLiteStatement state = SpacesApp.getInstance().getSpacDbHelper().getWritableDatabase()
                    .compileStatement("REPLACE INTO contact VALUES(?, ?, ?, ?, ?)");
            SQLiteStatement garbageState = SpacesApp.getInstance().getSpacDbHelper().getWritableDatabase()
                    .compileStatement("REPLACE INTO contact_garbage VALUES(?, ?, ?, ?, ?)");

            SQLiteStatement messageState = MessageModel.getIgnoreState();

            for (ContactModel contact : items) {
                buf = buffersStorage.getFreeBuffer(contact.getObjectSize());
                bufs.add(buf);

                // Contacts in list 4 are written to contact_garbage, which uses the same
                // five-column layout as contact.
                if (contact.getList() == 4) {
                    if (bindValues(contact, garbageState, buf)) {
                        garbageState.execute();
                    }
                } else {
                    if (bindValues(contact, state, buf)) {
                        state.execute();
                    }
                }

                MessageModel lastMessage = contact.getLastMessage();
                if (lastMessage != null) {
                    // The stored message row carries the temporary flag, and the in-memory message
                    // is reset afterwards. setContact links the row to this contact.
                    lastMessage.setTemporary(true);
                    lastMessage.setContact(contact);
                    buf = buffersStorage.getFreeBuffer(lastMessage.getObjectSize());
                    bufs.add(buf);
                    if (MessageModel.bindValues(lastMessage, messageState, buf)) {
                        messageState.execute();
                    }
                    lastMessage.setTemporary(false);
                }
            }

            state.close();
            garbageState.close();
            messageState.close();
        } catch (Exception e) {
            // Any failure returns false. Rows already executed earlier in the loop stay written.
            return false;
        } finally {
            // Returns every borrowed buffer to the pool on both success and failure.
            for (ByteBufferDesc buf1 : bufs) {
                buffersStorage.reuseFreeBuffer(buf1);
            }
        }

        return true;
    }

    public static boolean saveMany(final Collection<? extends ContactModel> items) {
        // Copies the collection into an array and uses the array overload.
        ContactModel arr[] = new ContactModel[items.size()];
        items.toArray(arr);
        return saveMany(arr);
    }

    public static boolean bindValues(ContactModel contact, SQLiteStatement statement, ByteBufferDesc buf) {
        try {
            // Packs into the pooled buffer first, so the blob is ready before binding starts.
            contact.pack(buf);

            // The statement is reused for each contact in saveMany, so earlier bindings are
            // cleared first.
            statement.clearBindings();
            // The bind order matches what SqlExecutor reads: 1 outer id, 2 the account's mail
            // table, 3 contact type, 4 mtime, 5 blob.
            statement.bindLong(1, contact.getOuterId());
            statement.bindLong(2, AppAccountManager.getInstance().getUserMailTable());
            statement.bindLong(3, contact.getContactType());
            statement.bindLong(4, contact.getMtime());
            statement.bindBlob(5, buf.array());
        } catch (Exception e) {
            // Failures from packing are logged inside pack and are not thrown, so false here comes
            // from the getter, account or binding calls.
            return false;
        }

        return true;
    }

    public boolean isBlocked() {
        return mBlocked;
    }

    public void setBlocked(boolean blocked) {
        mBlocked = blocked;
    }

    private int contactHashCode() {
        int hash = 27;

        // A hash that is already set is kept, so the value stays fixed once assigned.
        if (getUserHash() != 0) {
            return getUserHash();
        }

        if (getOuterId() != -1) {
            hash = hash + getOuterId() * 27;
        } else {
            // Without an outer id, falls back to the inherited hashCode.
            return super.hashCode();
        }

        // Computes 27 + id * 27 + the search list. For id 10 in list 4 this is 27 + 270 + 4 = 301,
        // and in list 2 it is 297. Large ids wrap in int arithmetic.
        hash = hash + getSearchList();
        return hash;
    }
}
