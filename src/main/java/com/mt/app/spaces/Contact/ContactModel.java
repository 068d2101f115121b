/*
 * Models one messaging contact and carries it through every form the app uses. It fills its fields
 * from server JSON, serializes them to a binary stream, stores them as rows of the SQLite
 * "contact" table and rebuilds them from cursor rows. setAttributes reads the avatar, the nested
 * online status and the can-write error. pack and unpack must write and read fields in the same
 * order, and saveMany stores each contact's packed blob next to its id, type and mtime columns,
 * writing the cached last message to the message table too. getItemActions builds per-list actions
 * that call ContactsController, and weakly held listeners are told when the online flag really
 * changes.
 */
package com.mt.app.spaces.Contact;

import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.text.TextUtils;
import android.util.Log;

import com.loopj.android.http.RequestParams;
import com.mt.app.spaces.Api.ApiQuery;
import com.mt.app.spaces.Contact.Message.MessageModel;
import com.mt.app.spaces.R;
import com.mt.app.spaces.SpacesApp;
import com.mt.app.spaces.User.Account.AppAccountManager;
import com.mt.app.spaces.base.Model.BaseModel;
import com.mt.app.spaces.base.Model.ModelField;
import com.mt.app.spaces.base.Model.SortedModel;
import com.mt.app.spaces.classes.AbstractSerializedData;
import com.mt.app.spaces.classes.ByteBufferDesc;
import com.mt.app.spaces.classes.ItemAction;
import com.mt.app.spaces.controllers.ContactsController;
import com.mt.app.spaces.db.SqlCreator;
import com.mt.app.spaces.interfaces.IOnlineDetectorModel;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactModel extends BaseModel implements IOnlineDetectorModel {

    public static final int MAX_CONTACT_LENGTH = 64;

    public static final byte FEMALE = 1;
    public static final byte MALE = 0;

    public static final byte TYPE_SIMPLE = 0;
    public static final byte TYPE_SYNC = 1;

    public static final byte READ_BY_ME = 0;
    public static final byte READ_BY_PEER = 1;
    public static final byte READ_BY_UNKNOWN = 2;

    /**
     * Value used by init and setCwe when the server sends no can-write error; setCwe writes the
     * literal -1, which equals this.
     */
    public static final byte CWE_NONE = -1;
    //contact is in your black list
    public static final byte CWE_BL_MY = 1;
    //user blocked you
    public static final byte CWE_BL_HIS = 2;
    //you in friendship black list and your friend allowed friendship requests
    public static final byte CWE_FB_EFR = 3;
    public static final byte CWE_FB_EFRFR = 4;
    public static final byte CWE_404 = 5;


    /**
     * Contact list kinds; stored in mContactType (its own table column) and also passed as the
     * type argument of getItemActions, which adds actions per kind.
     */
    public static final byte CT_NORMAL = 0;
    public static final byte CT_SPAM = 2;
    public static final byte CT_ARCHIVE = 3;

    /**
     * Shared row mapper used to rebuild contacts from cursors over the contact table.
     */
    public static final SqlExecutor sqlExecutor = new SqlExecutor();

    /**
     * Weak references, so registering does not keep a listener alive; entries whose referent was
     * collected are pruned lazily by add, remove and notify.
     */
    private ArrayList<WeakReference<OnContactStateChangedListener>> mOnContactStateChangedListeners = new ArrayList<>();

    public interface OnContactStateChangedListener {
        void onContactStateChanged(ContactModel contact);
    }

    public static class SqlExecutor extends BaseModel.SqlExecutor {

        @Override
        public ContactModel execute(SQLiteCursor cursor) {
            ContactModel model = new ContactModel();
            try {
                model.setOuterId(cursor.getInt(0));
                model.setContactType((byte) cursor.getInt(2));
                model.setMtime(cursor.getInt(3));
                // The blob carries the fields written by pack; contact type and mtime come only
                // from their own columns.
                model.unpack(new ByteBufferDesc(cursor.getBlob(4)));
            } catch (Exception e) {
                e.printStackTrace();
            }

            return model;
        }
    }

    /**
     * JSON keys of the server's contact objects; note the id key is "nid", not "id".
     */
    public static class Contract extends BaseModel.Contract {
        public static final String AVATAR = "avatar";
        public static final String BLOCKED = "blocked";
        public static final String CAN_WRITE_ERROR = "can_write_error";
        public static final String CODE = "code";
        public static final String CWE_CODE = "cwe_code";
        public static final String CWE_MESSAGE = "cwe_message";
        public static final String EXTERNAL = "external";
        public static final String FAV_CNT = "fav_cnt";
        public static final String GENDER = "gender";
        public static final String ID = "nid";
        public static final String IN_CNT = "in_cnt";
        public static final String IS_ONLINE = "is_online";
        public static final String LAST_MESSAGE = "last_message_widget";
        public static final String LAST_TIME = "last_time";
        public static final String LIST = "list";
        public static final String MESSAGE = "message";
        public static final String NAME = "name";
        public static final String NEW_CNT = "new_cnt";
        public static final String OFF_IMG = "off_img";
        public static final String OUT_CNT = "out_cnt";
        public static final String ON_IMG = "on_img";
        public static final String PHONE = "phone";
        public static final String SYNC = "sync";
        public static final String UPDATED = "updated";
        public static final String USER_ID = "user_id";
        public static final String OUTSIDE = "_outside";
        public static final String TEXT_ADDR = "text_addr";
        public static final String NEW = "_new";
        public static final String MTIME = "mtime";
        public static final String SYSTEM = "system";
        public static final String CONTACT_TYPE = "contact_type";

        public static final String ONLINE_STATUS = "online_status";

    }

    @ModelField(json = Contract.AVATAR)
    private String mAvatar;
    @ModelField(json = Contract.FAV_CNT)
    private int mFavCnt;
    @ModelField(json = Contract.IN_CNT)
    private int mInCnt;
    @ModelField(json = Contract.NAME)
    private String mName;
    @ModelField(json = Contract.OUT_CNT)
    private int mOutCnt;
    @ModelField(json = Contract.USER_ID)
    private int mUserId;
    @ModelField(json = Contract.OFF_IMG)
    private String mOffImg;
    @ModelField(json = Contract.ON_IMG)
    private String mOnImg;
    @ModelField(json = Contract.IS_ONLINE)
    private boolean mIsOnline;
    @ModelField(json = Contract.NEW_CNT)
    private int mNewCnt;
    /**
     * Cached newest message; packed behind a presence flag and saved to the message table by
     * saveMany.
     */
    @ModelField(json = Contract.LAST_MESSAGE)
    private MessageModel mLastMessage;
    @ModelField(json = Contract.NEW)
    private boolean mNew;
    @ModelField(json = Contract.OUTSIDE)
    private boolean mOutside;
    @ModelField(json = Contract.EXTERNAL)
    private boolean mExternal;
    @ModelField(json = Contract.UPDATED)
    private long mUpdated;
    /**
     * No json key here; setCwe fills this and mCweCode from the nested can_write_error object.
     */
    @ModelField()
    private String mCweMessage;
    @ModelField()
    private byte mCweCode;
    @ModelField(json = Contract.LIST)
    private byte mList;
    @ModelField(json = Contract.LAST_TIME)
    private int mLastTime;
    @ModelField(json = Contract.SYNC)
    private boolean mSync;
    @ModelField(json = Contract.SYSTEM)
    private boolean mSystem;
    @ModelField(json = Contract.GENDER)
    private byte mGender;
    @ModelField(json = Contract.TEXT_ADDR)
    private String mTextAddr;
    /**
     * Sort key for compareTo and part of areContentsTheSame; stored in its own table column, not
     * in the blob written by this class's pack.
     */
    @ModelField(json = Contract.MTIME)
    private int mMtime;
    /**
     * No json key; set from cursor column 2 or setContactType and stored in its own column.
     */
    @ModelField()
    private byte mContactType;
    @ModelField(json = Contract.BLOCKED)
    private boolean mBlocked;

    public ContactModel() {
        super();
    }

    public ContactModel(String jsonData) {
        super(jsonData);
    }

    public ContactModel(AbstractSerializedData stream, boolean exception) {
        super(stream, exception);
    }

    public ContactModel(Parcel source) {
        super(source);
    }

    @Override
    protected void init() {
        // Default user id -1 makes isTalk true until a real user id arrives. The on/off image
        // names match the fallbacks in getOnlineImgOn/Off. mGender, mList, mMtime, mLastTime,
        // mSystem and mBlocked keep Java defaults of zero or false.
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

    public ContactModel(JSONObject json) {
        // Starts from the defaults of the no-arg constructor, then applies the JSON on top.
        this();
        setAttributes(json);
    }

    @Override
    public ContactModel setAttributes(JSONObject json) {
        try {
            // Takes previewURL from the nested avatar object, replaces "41.40" with "129.128" and
            // cuts everything from the first "?"; for example "img/41.40/p.jpg?t=1" becomes
            // "img/129.128/p.jpg". If avatar is missing or not an object, the exception is
            // swallowed and the key stays for the generic pass.
            mAvatar = json.getJSONObject(Contract.AVATAR).getString("previewURL").replace("41.40", "129.128").replaceFirst("\\?.*$", "");
            // Removed before super.setAttributes, so the generic pass never sees the avatar
            // object.
            json.remove(Contract.AVATAR);
        } catch (JSONException e) {
        }
        super.setAttributes(json);
        try {
            // Missing online_status is ignored; present keys overwrite values just set from the
            // top level.
            super.setAttributes(json.getJSONObject(Contract.ONLINE_STATUS));
        } catch (JSONException e) {
        }
        setCwe(json);
        return this;
    }

    @Override
    public ContactModel pack(AbstractSerializedData stream, int flags) {
        super.pack(stream, flags);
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
            // The last message is written as a presence flag followed by the message's own pack
            // with flags 1.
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
    public ContactModel unpack(AbstractSerializedData stream, boolean full, boolean exception) {
        super.unpack(stream, full, exception);
        try {
            mName = stream.readString(exception);
            mUserId = stream.readInt32(exception);
            mAvatar = stream.readString(exception);
            mOnImg = stream.readString(exception);
            mOffImg = stream.readString(exception);
            mIsOnline = stream.readBool(exception);
            mFavCnt = stream.readInt32(exception);
            mInCnt = stream.readInt32(exception);
            mOutCnt = stream.readInt32(exception);
            mNewCnt = stream.readInt32(exception);
            mExternal = stream.readBool(exception);
            mSystem = stream.readBool(exception);
            mBlocked = stream.readBool(exception);
            mUpdated = stream.readInt64(exception);
            mCweMessage = stream.readString(exception);
            mCweCode = (byte) stream.readInt32(exception);
            mSync = stream.readBool(exception);
            mTextAddr = stream.readString(exception);
            mLastTime = stream.readInt32(exception);
        } catch (Exception e) {
            Log.e("ERROR", "bad unpack " + e.toString());
        }
        // The presence flag is read after the try block, so it is read even when a field above
        // failed. The message is always unpacked with full set to true, whatever full was passed
        // in.
        if (stream.readBool(exception)) {
            mLastMessage = new MessageModel().unpack(stream, true, exception);
        }
        return this;
    }

    /**
     * Absent or JSON-null can_write_error resets to CWE_NONE and an empty message. Otherwise
     * message and code are read from the nested object and the code is cast to byte. If reading
     * "message" fails nothing changes. If only "code" fails, the new message is kept with the old
     * code.
     */
    public ContactModel setCwe(JSONObject json) {
        try {
            if (!json.has(Contract.CAN_WRITE_ERROR) || json.isNull(Contract.CAN_WRITE_ERROR)) {
                mCweCode = -1;
                mCweMessage = "";
            } else {
                mCweMessage = json.getJSONObject(Contract.CAN_WRITE_ERROR).getString("message");
                mCweCode = (byte) json.getJSONObject(Contract.CAN_WRITE_ERROR).getInt("code");
            }
        } catch (JSONException e) {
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
     * Any negative user id counts, including the -1 default set by init.
     */
    public boolean isTalk() {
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

    /**
     * Sync contacts always get a fixed drawable URI in place of the stored URL; getAvatarForce
     * returns the stored value regardless.
     */
    public String getAvatar() {
        //hardcode
        if (isSync()) {
            return "drawable://2131165318";
        }
        return mAvatar;
    }

    public String getAvatarForce() {
        return mAvatar;
    }

    public ContactModel setAvatar(String url) {
        // Same rewrite as setAttributes applies to the avatar preview URL; url must be non-null.
        mAvatar = url.replace("41.40", "129.128").replaceFirst("\\?.*$", "");
        return this;
    }

    public Bitmap getAvatarBitmap() {
        // Sync contacts decode the bundled empty-avatar drawable with scaling off (inScaled false,
        // inDensity 1); others are loaded from mAvatar through the image loader's synchronous
        // call.
        Bitmap bitmap;
        if (this.isSync()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;
            options.inDensity = 1;
            bitmap = BitmapFactory.decodeResource(SpacesApp.getInstance().getResources(), R.drawable.ic_empava, options);
        } else {
            bitmap = SpacesApp.getInstance().getImageLoader().loadImageSync(mAvatar);
        }
        return bitmap;
    }

    public String getOnlineImg() {
        return isOnline() ? getOnlineImgOn() : getOnlineImgOff();
    }

    public int getOnlineIcon() {
        // External wins over online state, so an external contact shows the mail icon even when
        // mIsOnline is true.
        return isExternal() ? R.drawable.ic_email : isOnline() ? R.drawable.ic_online : R.drawable.ic_offline;
    }

    public String getOnlineImgOn() {
        // Empty or null values fall back to the same default names init sets.
        return TextUtils.isEmpty(mOnImg) ? "man_on.gif" : mOnImg;
    }

    public ContactModel setOnlineImgOn(String img) {
        mOnImg = img;
        return this;
    }

    public String getOnlineImgOff() {
        return TextUtils.isEmpty(mOffImg) ? "man_off.gif" : mOffImg;
    }

    public ContactModel setOnlineImgOff(String img) {
        mOffImg = img;
        return this;
    }

    public boolean isOnline() {
        return mIsOnline;
    }

    @Override
    public void setOnline(boolean isOnline) {
        if (isOnline == mIsOnline) {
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

    /**
     * Counters have no bounds checks; the dec methods can drive them below zero, and isFavorite
     * treats any value at or below zero as not favorite.
     */
    public ContactModel incIn() {
        ++mInCnt;
        return this;
    }

    public ContactModel incOut() {
        ++mOutCnt;
        return this;
    }

    public ContactModel incNew() {
        ++mNewCnt;
        return this;
    }

    public ContactModel incFav() {
        ++mFavCnt;
        return this;
    }

    public ContactModel decIn() {
        --mInCnt;
        return this;
    }

    public ContactModel decOut() {
        --mOutCnt;
        return this;
    }

    public ContactModel decNew() {
        --mNewCnt;
        return this;
    }

    public ContactModel decFav() {
        --mFavCnt;
        return this;
    }

    public ContactModel setInCnt(int cnt) {
        mInCnt = cnt;
        return this;
    }

    public ContactModel setOutCnt(int cnt) {
        mOutCnt = cnt;
        return this;
    }

    public ContactModel setNewCnt(int cnt) {
        mNewCnt = cnt;
        return this;
    }

    public ContactModel setFavCnt(int cnt) {
        mFavCnt = cnt;
        return this;
    }

    /**
     * Changes memory only: new count to zero and the cached last message marked read; callers must
     * save to persist it.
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

    public ContactModel setLastMessage(MessageModel lastMessage) {
        mLastMessage = lastMessage;
        return this;
    }

    public boolean isFavorite() {
        return mFavCnt > 0;
    }

    @Override
    public String inlineToString() {
        return getName();
    }

    /**
     * A non-positive outer id also counts as new; for example outer id 0 with mNew false still
     * returns true. New contacts get no item actions.
     */
    public boolean isNew() {
        return mNew || getOuterId() <= 0;
    }

    public ContactModel setNew(boolean isNew) {
        mNew = isNew;
        return this;
    }

    public boolean isOutside() {
        return mOutside;
    }

    public ContactModel setOutside(boolean isOutside) {
        mOutside = isOutside;
        return this;
    }

    public boolean isExternal() {
        return mExternal;
    }

    public ContactModel setExternal(boolean isExternal) {
        mExternal = isExternal;
        return this;
    }

    /**
     * Request parameters holding only the app's CK value.
     */
    private RequestParams getDefaultRequestParams() {
        RequestParams params = new RequestParams();
        params.add("CK", SpacesApp.getInstance().getCk());
        return params;
    }

    @Override
    public List<ItemAction> getItemActions(final int type) {
        List<ItemAction> actions = new ArrayList<>();

        if (isNew()) {
            return actions;
        }

        getDefaultRequestParams();

        if (type == CT_NORMAL && isExternal() && !isSync()) {
            actions.add(new ItemAction()
                            .setAct(1)
                            .setName(SpacesApp.getInstance().getResources().getString(R.string.to_spam))
                            .setIcon(R.drawable.ic_action_alerts_and_states_error)
                            .setRemove(true)
                            .setRun(new Runnable() {
                                @Override
                                public void run() {
                                    // Arguments are the new type, the current type and a trailing
                                    // true flag.
                                    ContactsController.onContactTypeChange(ContactModel.this, CT_SPAM, CT_NORMAL, true);
                                }
                            })
            );
        }

        if (type == CT_SPAM) {
            actions.add(new ItemAction()
                            .setAct(2)
                            .setName(SpacesApp.getInstance().getResources().getString(R.string.from_spam))
                            .setRemove(true)
                            .setRun(new Runnable() {
                                @Override
                                public void run() {
                                    ContactsController.onContactTypeChange(ContactModel.this, CT_NORMAL, CT_SPAM, true);
                                }
                            })
            );
        }

        if (type == CT_NORMAL || type == CT_SPAM) {
            actions.add(new ItemAction()
                            .setAct(3)
                            .setName(SpacesApp.getInstance().getResources().getString(R.string.to_archive))
                            .setIcon(R.drawable.ic_action_archive)
                            .setRemove(true)
                            .setRun(new Runnable() {
                                @Override
                                public void run() {
                                    // The second argument records the list being left: spam stays
                                    // spam, and normal is passed otherwise.
                                    ContactsController.onContactTypeChange(ContactModel.this, CT_ARCHIVE, type == CT_SPAM ? CT_SPAM : CT_NORMAL, true);
                                }
                            })
            );
        }
        if (type == CT_ARCHIVE) {
            actions.add(new ItemAction()
                            .setAct(4)
                            .setName(SpacesApp.getInstance().getResources().getString(R.string.from_archive))
                            .setRemove(true)
                            .setRun(new Runnable() {
                                @Override
                                public void run() {
                                    ContactsController.onContactTypeChange(ContactModel.this, CT_NORMAL, CT_ARCHIVE, true);
                                }
                            })
            );
        }

        if (type == CT_NORMAL || type == CT_SPAM || type == CT_ARCHIVE) {
            actions.add(new ItemAction()
                            .setAct(5)
                            .setName(SpacesApp.getInstance().getResources().getString(R.string.delete))
                            .setIcon(R.drawable.ic_action_content_discard)
                            .setRemove(true)
                            .setRun(new Runnable() {
                                @Override
                                public void run() {
                                    ContactsController.onContactSwap(ContactModel.this, true, true);
                                }
                            })
            );
        }

        // This value has no constant in this class; only restore and full delete are offered for
        // it.
        if (type == 4) {
            actions.add(new ItemAction()
                            .setAct(6)
                            .setName(SpacesApp.getInstance().getResources().getString(R.string.restore))
                            .setRemove(true)
                            .setRun(new Runnable() {
                                @Override
                                public void run() {
                                    ContactsController.onContactSwap(ContactModel.this, false, true);
                                }
                            })
            );

            getDefaultRequestParams().put("method", "eraseContacts");
            actions.add(new ItemAction()
                            .setAct(7)
                            .setName(SpacesApp.getInstance().getResources().getString(R.string.full_delete))
                            .setIcon(R.drawable.ic_action_content_discard)
                            .setRemove(true)
                            .setRun(new Runnable() {
                                @Override
                                public void run() {
                                    ContactsController.onContactFullDelete(ContactModel.this, true);
                                }
                            })
            );
        }

        return actions;
    }

    public ContactModel setUpdated(long updated) {
        mUpdated = updated;
        return this;
    }

    public long getUpdated() {
        return mUpdated;
    }

    public byte getList() {
        return mList;
    }

    public void setList(byte list) {
        this.mList = list;
    }

    public void requestFriendship(final OnRequestFriendshipListener l) {

        RequestParams params = new RequestParams();
        params.put("method", "offer");
        params.put("CK", SpacesApp.getInstance().getCk());

        if (isSync()) {
            params.put("Contact", getOuterId());
        } else {
            params.put("user", getName());
        }

        ApiQuery.post(ApiQuery.getAction("neoapi/friends/"), params).onSuccess(new ApiQuery.ApiResponseHandler() {
                    @Override
                    public void handle(int statusCode, JSONObject response) {
                        l.onRequestFriendship(0);
                    }
                }
        ).onFailure(new ApiQuery.ApiResponseHandler() {
                    @Override
                    public void handle(int statusCode, JSONObject response) {
                        int code;
                        try {
                            code = response.getInt("code");
                            l.onRequestFriendship(code);
                        } catch (JSONException e) {
                        }
                    }
                }
        ).execute();
    }

    public int getLastTime() {
        return mLastTime;
    }

    /**
     * Plain assignment; setLastTime below gives the same result and only skips the write when the
     * value is equal.
     */
    public void setLastTimeField(int time) {
        mLastTime = time;
    }

    @Override
    public void setLastTime(int time) {
        if (mLastTime != time) {
            mLastTime = time;
        }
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
        if (!(another instanceof ContactModel) || another == null) {
            return -1;
        }
        ContactModel ct = (ContactModel) another;
        return (ct.getMtime() == getMtime() ? 0 :
            (ct.getMtime() > getMtime() ? 1 : -1));
    }

    @Override
    public boolean areContentsTheSame(Object item) {
        if (item == null || !(item instanceof ContactModel)) {
            return false;
        }
        ContactModel model = (ContactModel) item;
        return getMtime() == model.getMtime()
            && getLastMessage() == null == (model.getLastMessage() == null)
            && (getLastMessage() == null
                || (getLastMessage().getOuterId() == model.getLastMessage().getOuterId()
                    && getLastMessage().isUnread() == model.getLastMessage().isUnread()))
            && getNewCnt() == model.getNewCnt();
    }

    public void updateLastMessage(boolean needSave, boolean forse) {
        // Picks the message row for this contact with the highest _id, that is, the newest
        // inserted. With no row, the cached last message is left unchanged.
        MessageModel lastMessage = (MessageModel) new SqlCreator.Select()
            .from("message")
            .where("contact=?", getOuterId())
            .orderBy("_id DESC")
            .executeSingle(MessageModel.sqlExecutor);
        if (lastMessage != null) {
            // forse marks the fetched message read in memory before caching it.
            if (forse) {
                lastMessage.setUnread(false);
            }
            MessageModel oldLastMessage = getLastMessage();
            setLastMessage(lastMessage);
            // Saves only when asked and when the last message is really different, which avoids a
            // write when the message is unchanged.
            if (needSave && (oldLastMessage == null || !oldLastMessage.areContentsTheSame(lastMessage))) {
                save();
            }
        }
    }

    public boolean isMe() {
        // Compares names with the logged-in user's model; the user model and its name must be
        // non-null.
        return SpacesApp.getInstance().getUserModel().getName().equals(getName());
    }

    public byte getCweCode() {
        return mCweCode;
    }

    public void setCweCode(byte cweCode) {
        mCweCode = cweCode;
    }

    public CharSequence getCweMessage() {
        return mCweMessage;
    }

    public void setCweMessage(String cweMessage) {
        mCweMessage = cweMessage;
    }

    public String getTextAddr() {
        // Falls back to the contact name when no text address is set.
        return TextUtils.isEmpty(mTextAddr) ? getName() : mTextAddr;
    }

    public void setTextAddr(String textAddr) {
        mTextAddr = textAddr;
    }

    public void setSync(boolean sync) {
        mSync = sync;
    }

    public void generateLayout() {

    }

    /**
     * Same value as getOuterId.
     */
    public int getContactId() {
        return getOuterId();
    }

    public int getMtime() {
        return mMtime;
    }

    public void setMtime(int mTime) {
        mMtime = mTime;
    }

    public byte getContactType() {
        return mContactType;
    }

    public void setContactType(byte contactType) {
        mContactType = contactType;
    }

    @Override
    public String toString() {
        return getName() + " " + getLastTime();
    }

    public void addOnContactStateChangedListener(OnContactStateChangedListener listener) {
        // Scans for the listener by identity while dropping cleared references; finding it ends
        // the scan, so it is never added twice.
        Iterator<WeakReference<OnContactStateChangedListener>> iterator = mOnContactStateChangedListeners.iterator();
        while (iterator.hasNext()) {
            WeakReference<OnContactStateChangedListener> reference = iterator.next();
            OnContactStateChangedListener l = reference.get();
            if (l == null) {
                iterator.remove();
            } else if (l == listener) {
                return;
            }
        }
        mOnContactStateChangedListeners.add(new WeakReference<>(listener));
    }

    public void removeOnContactStateChangedListener(OnContactStateChangedListener listener) {
        // Removes the first entry holding this exact listener, pruning cleared references met on
        // the way.
        Iterator<WeakReference<OnContactStateChangedListener>> iterator = mOnContactStateChangedListeners.iterator();
        while (iterator.hasNext()) {
            WeakReference<OnContactStateChangedListener> reference = iterator.next();
            OnContactStateChangedListener l = reference.get();
            if (l == null) {
                iterator.remove();
            } else if (l == listener) {
                iterator.remove();
                return;
            }
        }
    }

    private void notifyOnContactStateChangedListeners() {
        // Calls each live listener on the current thread, in registration order, and drops
        // references whose listener was collected.
        Iterator<WeakReference<OnContactStateChangedListener>> iterator = mOnContactStateChangedListeners.iterator();
        while (iterator.hasNext()) {
            WeakReference<OnContactStateChangedListener> listener = iterator.next();
            OnContactStateChangedListener l = listener.get();
            if (l == null) {
                iterator.remove();
            } else {
                l.onContactStateChanged(this);
            }
        }
    }

    public boolean hasProfile() {
        // Only regular users have a profile; external, sync and system contacts do not.
        return !isExternal() && !isSync() && !isSystem();
    }

    public ContactModel toContact() {
        // Copies all attributes into a fresh model. Its outer id stays this contact's outer id,
        // and its user id is also set to this model's outer id.
        ContactModel contact = new ContactModel();
        contact.mergeAttributesFrom(this);
        contact.setOuterId(getContactId());
        contact.setUserId(getOuterId());
        return contact;
    }

    @Override
    public boolean save() {
        // Goes through saveMany, so the cached last message is written too.
        return saveMany(new ContactModel[]{this});
    }

    public static boolean saveMany(ContactModel[] models) {
        // Capacity is two per contact: one buffer for the contact blob and one for its last
        // message.
        ArrayList<ByteBufferDesc> preallocatedBuffers = new ArrayList<>(models.length * 2);
        SQLiteStatement state = null;
        SQLiteStatement stateMessage = null;
        try {
            SQLiteDatabase database = SpacesApp.getInstance().getSpacDbHelper().getWritableDatabase();
            state = database
                .compileStatement("REPLACE INTO contact VALUES(?, ?, ?, ?, ?)");
            stateMessage = MessageModel.getIgnoreState();
            for (ContactModel contact : models) {
                // Pooled buffer sized for this contact's packed form; all buffers are returned to
                // the pool only in finally.
                ByteBufferDesc buffer = buffersStorage.getFreeBuffer(contact.getObjectSize());
                preallocatedBuffers.add(buffer);
                // A failed bind skips this row without error; the method can still return true.
                if (ContactModel.bindValues(contact, state, buffer)) {
                    state.execute();
                }
                MessageModel message = contact.getLastMessage();
                if (message != null) {
                    // The temporary flag is set only while the message is bound and is cleared
                    // right after, and the message is linked to this contact before binding.
                    message.setTemporary(true);
                    message.setContact(contact);
                    buffer = buffersStorage.getFreeBuffer(message.getObjectSize());
                    preallocatedBuffers.add(buffer);
                    if (MessageModel.bindValues(message, stateMessage, buffer)) {
                        stateMessage.execute();
                    }
                    message.setTemporary(false);
                }
            }

        } catch (Exception e) {
            // Any exception returns false; rows executed before the failure are not undone here.
            return false;
        } finally {
            if (state != null) {
                state.close();
            }
            if (stateMessage != null) {
                stateMessage.close();
            }
            // Buffers go back to the pool on both success and failure paths, after the statements
            // are closed.
            for (ByteBufferDesc buffer : preallocatedBuffers) {
                buffersStorage.reuseFreeBuffer(buffer);
            }
        }
        return true;
    }

    public static boolean saveMany(Collection<? extends ContactModel> c) {
        // Converts to an array sized to the collection and delegates to the array version.
        ContactModel[] models = new ContactModel[c.size()];
        return saveMany(c.toArray(models));
    }

    public static boolean bindValues(ContactModel contact, SQLiteStatement state, ByteBufferDesc buffer) {
        // Packs the contact into buffer, then binds outer id, the account's mail table, contact
        // type, mtime and the packed bytes in the column order SqlExecutor reads. Returns false,
        // leaving the statement unexecuted, if packing or binding throws.
        try {
            contact.pack(buffer);
            state.clearBindings();
            state.bindLong(1, contact.getOuterId());
            state.bindLong(2, AppAccountManager.getInstance().getUserMailTable());
            state.bindLong(3, contact.getContactType());
            state.bindLong(4, contact.getMtime());
            state.bindBlob(5, buffer.array());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean isBlocked() {
        return mBlocked;
    }

    public void setBlocked(boolean blocked) {
        mBlocked = blocked;
    }

    public interface OnRequestFriendshipListener {
        void onRequestFriendship(int code);
    }

    @Override
    public String getNameForMultiCheck() {
        return "contacts";
    }
}
