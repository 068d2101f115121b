/*
 * Holds one mail message and converts it between server JSON, a binary blob, a Parcel, a SQLite
 * row and drawable text. JSON arrives through setAttributes and setTalker, and the blob through
 * pack and unpack, whose field order must match. Rows are written by save, saveMany and bindValues
 * and read back by SqlExecutor, which restores the flag columns and then unpacks the blob. Text
 * changes go through reProcessText, which refreshes the cached mPreparedText. generateLayout
 * measures that cache with the shared static mTextPaint and stores width, height and last-line
 * metrics, so it must run after the text is set. getItemActions builds the context menu, whose
 * runnables call MessagesController or the mail API.
 */
package com.mt.app.spaces.Contact.Message;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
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

import com.loopj.android.http.RequestParams;
import com.mt.app.spaces.Api.ApiQuery;
import com.mt.app.spaces.Attach.AttachModel;
import com.mt.app.spaces.Attach.ExternalAttachModel;
import com.mt.app.spaces.Contact.ContactModel;
import com.mt.app.spaces.R;
import com.mt.app.spaces.SpacesApp;
import com.mt.app.spaces.User.Account.AppAccountManager;
import com.mt.app.spaces.activities.AppActivity;
import com.mt.app.spaces.base.Model.BaseModel;
import com.mt.app.spaces.base.Model.ModelField;
import com.mt.app.spaces.base.Model.PJModel;
import com.mt.app.spaces.base.Model.SortedModel;
import com.mt.app.spaces.classes.AbstractSerializedData;
import com.mt.app.spaces.classes.ByteBufferDesc;
import com.mt.app.spaces.classes.ItemAction;
import com.mt.app.spaces.classes.Toolkit;
import com.mt.app.spaces.controllers.MessagesController;
import com.mt.app.spaces.fragments.BanFragment;
import com.mt.app.spaces.widgets.AttachmentsWrapper;
import com.mt.app.spaces.widgets.MessageView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageModel
	extends BaseModel
	implements Cloneable {

	/**
	 * Shared row mapper that turns message table cursors into models; see the nested SqlExecutor
	 * below.
	 */
	public static final SqlExecutor sqlExecutor = new SqlExecutor();
	/**
	 * One paint serves every message's layout, so a text size change reaches only layouts
	 * generated after updateTextSize runs. It is declared before the static block, so it already
	 * exists when that block configures it.
	 */
	private static TextPaint mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

	private static final String TAG = "Message";
	/**
	 * Caps the lines counted in a layout block. With 1500 lines, generateLayout measures only 1000
	 * and takes its last-line metrics from line index 999.
	 */
	private static final int LINES_PER_BLOCK = 1000;
	public static final int C_LASTM = 1;
	/**
	 * Set by setAttributes when the server reports an attachments-only message without any
	 * attachment data. It greys the text and blanks getAttachmentsInfo.
	 */
	private boolean isSystem;
	private int mBlockHeight;
	/**
	 * содержит размер формы исключительно с текстом
	 */
	private int mTextHeight;
	private int mTextWidth;
	private int mLastLineWidth;
	private int mLineHeight = 0;
	/**
	 * Stored in its own table column by bindValues and restored by SqlExecutor; it is not carried
	 * in the packed blob.
	 */
	private boolean mTemporary;
	@ModelField
	private boolean isShare;
	@ModelField
	private boolean mSending;
	@ModelField
	private boolean mError;
	@ModelField(json = "text")
	private String mText;
	@ModelField(json = "subject")
	private String mSubject;
	@ModelField(json = "date")
	private int mDate;
	@ModelField(json = "received")
	private boolean mReceived;
	@ModelField(json = "favourite")
	private boolean mFavorite;
	@ModelField(json = "in_garbage")
	private boolean mInGarbage;
	@ModelField
	private List<AttachModel> mAttachmentList;
	@ModelField(json = "external_attaches")
	private List<ExternalAttachModel> mExternalAttachmentList;
	@ModelField(json = "has_attaches")
	private boolean mHasAttachments;
	@ModelField(json = "author")
	private ContactModel mAuthor;
	/**
	 * Lazily built attachments view, cached for reuse. It is cleared whenever the model is
	 * refilled or its attachments change.
	 */
	private AttachmentsWrapper mAttachmentsWrapper;
	@ModelField(json = "not_read")
	private boolean mNotRead;
	/**
	 * Cached result of Toolkit.processText, or the greyed variant built by getPreparedText. Null
	 * means stale, and the cache is rebuilt lazily.
	 */
	@ModelField
	private CharSequence mPreparedText;
	@ModelField(json = "contact")
	private ContactModel mContact;
	/**
	 * Display name of the conversation participant, taken from contact.widget.siteLink.user_name
	 * for talk contacts and shown in bold above the text.
	 */
	@ModelField(json = "talker")
	private String mTalker;
	/**
	 * Server-provided attachments summary, returned by getAttachmentsInfo when the local list is
	 * empty.
	 */
	@ModelField
	private String mAttachmentsInfo;
	/**
	 * Filled by generateLayout and stays null until its first call.
	 */
	private ArrayList<TextLayoutBlock> mTextLayoutBlocks;

	static {
		mTextPaint.setColor(Color.BLACK);
		mTextPaint.linkColor = 0xFF316F9F;

		// Applies the user's text size setting when the class loads.
		MessageModel.updateTextSize();
	}

	public MessageModel() {
	}

	/**
	 * After the base constructor, reapplies setAttributes and reads the optional integer "hash".
	 * If "hash" is present but not an int, the exception also skips setTalker.
	 */
	public MessageModel(JSONObject o) {
		super(o);
		setAttributes(o);
		try {
			if (o.has("hash")) {
				setUserHash(o.getInt("hash"));
			}
			setTalker(o);
		}
		catch (JSONException e) {
			// Ignore
		}
	}

	/**
	 * Parses the string a second time to pick up hash and talker. Malformed JSON is swallowed and
	 * leaves both unset.
	 */
	public MessageModel(String s) {
		super(s);
		try {
			JSONObject o = new JSONObject(s);
			if (o.has("hash")) {
				setUserHash(o.getInt("hash"));
			}
			setTalker(o);
		}
		catch (JSONException e) {
			// Ignore
		}
	}

	/**
	 * Converts the app's text size setting from dp to pixels on the shared paint. Call it after
	 * that setting changes and before layouts are regenerated.
	 */
	public static void updateTextSize() {
		mTextPaint.setTextSize(Toolkit.dpToPx(SpacesApp.getInstance().getTextSize()));
	}

	@Override
	protected void init() {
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

		mAttachmentList = new Mylist<>();
		mExternalAttachmentList = new ArrayList<>();
	}

	public MessageModel(AbstractSerializedData d, boolean justInfo) {
		super(d, justInfo);
	}

	@Override
	public MessageModel pack(AbstractSerializedData d, int constructor) {
		super.pack(d, constructor);
		d.writeInt32(getUserHash());
		d.writeString(mText);

		if (constructor == 0) {
			d.writeString(mSubject);
			// Writes the derived flag, so a message with a non-empty list comes back as having
			// attachments even when mHasAttachments was false.
			d.writeBool(isHasAttachments());
			d.writeInt32(mAttachmentList.size());
			for (AttachModel f : mAttachmentList) {
				f.pack(d, 0);
			}

			d.writeInt32(mExternalAttachmentList.size());
			for (ExternalAttachModel f : mExternalAttachmentList) {
				f.pack(d);
			}

			// A null talker is written as an empty string, so after unpack mTalker is "" rather
			// than null; generateLayout treats both as no name.
			d.writeString(mTalker == null ? "" : mTalker);
		}
		else if (constructor == 1) {
			d.writeInt32(getOuterId());
			d.writeBool(mReceived);
			d.writeBool(mNotRead);
			d.writeString(mAttachmentsInfo);
		}
		return this;
	}

	@Override
	public MessageModel unpack(AbstractSerializedData d, boolean fillFields, boolean justInfo) {
		super.unpack(d, fillFields, justInfo);
		setUserHash(d.readInt32(justInfo));
		mText = d.readString(justInfo);

		if (constructor == 0) {
			mSubject = d.readString(justInfo);
			mHasAttachments = d.readBool(justInfo); //has attachments
			int limit = d.readInt32(justInfo);
			int i;
			for (i = 0; i < limit; i++) {
				// Entries that unpack to null are still consumed but dropped, which keeps the
				// stream aligned: a count of 3 with one null entry leaves 2 attachments.
				AttachModel request = (AttachModel) AttachModel.factUnpack(d, justInfo);
				if (request != null) {
					// Appends to whatever list init created; unpack does not clear it first.
					mAttachmentList.add(request);
				}
			}
			limit = d.readInt32(justInfo);
			for (i = 0; i < limit; i++) {
				ExternalAttachModel request = (ExternalAttachModel) new ExternalAttachModel().unpack(d, true, justInfo);
				if (request != null) {
					mExternalAttachmentList.add(request);
				}
			}
			mTalker = d.readString(justInfo);
		}
		else if (constructor == 1) {
			setOuterId(d.readInt32(justInfo));
			mReceived = d.readBool(justInfo);
			mNotRead = d.readBool(justInfo);
			mAttachmentsInfo = d.readString(justInfo);
		}
		reProcessText();
		return this;
	}

	/**
	 * Only talk contacts (contact.talk greater than 0) that carry a widget yield a name. A widget
	 * without siteLink or user_name throws; the exception is logged and mTalker is left unchanged.
	 */
	private void setTalker(JSONObject o) {
		try {
			JSONObject contact = o.optJSONObject("contact");
			if (contact != null && contact.optInt("talk", 0) > 0) {
				JSONObject widget = contact.optJSONObject("widget");
				if (widget != null) {
					JSONObject siteLink = widget.getJSONObject("siteLink");
					mTalker = siteLink.getString("user_name");
				}
			}
		}
		catch (JSONException e) {
			Log.e("ERROR", "BAD TALKER " + e.toString());
		}
	}

	@Override
	public void readFromParcel(Parcel source) {
		clearAttachmentsWrapper();
		String before = mText;
		super.readFromParcel(source);
		if (!before.equals(mText)) {
			reProcessText();
		}
	}

	@Override
	public MessageModel setAttributes(JSONObject attributes) {
		clearAttachmentsWrapper();
		super.setAttributes(attributes);
		try {
			if (attributes.has("full_text") && !attributes.isNull("full_text")) {
				mText = attributes.getString("full_text");
			}

			if (attributes.has("attaches_widget") && !attributes.isNull("attaches_widget")) {
				parseAttachesWidget(attributes.getJSONObject("attaches_widget"));
			}
			if (attributes.has("attaches_cnt") && !attributes.isNull("attaches_cnt")) {
				// attaches_cnt must be an object holding a "text" string. Otherwise the
				// JSONException skips every later key, including share_widget and talker, though
				// mPreparedText is still reset.
				mAttachmentsInfo = attributes.getJSONObject("attaches_cnt").getString("text");
			}
			if (attributes.has("share_widget")) {
				isShare = true;
			}

			// A message flagged only_attaches with all attachment keys absent becomes a system
			// notice. This runs after full_text, so the notice text wins.
			if (attributes.has("only_attaches") &&
				!attributes.has("external_attaches") &&
				!attributes.has("attaches_widget") &&
				!attributes.has("share_widget") &&
				!attributes.has("attaches_cnt")) {
				isSystem = true;
				mText = SpacesApp.getInstance().getString(R.string.attaches_deleted);
			}
			setTalker(attributes);

		}
		catch (JSONException e) {
			Log.e("ERROR", "MESSAGE MODEL " + e.toString());
		}
		mPreparedText = null;
		return this;
	}

	@Override
	public MessageModel mergeAttributesFrom(PJModel another) {
		if (!(another instanceof MessageModel)) {
			return this;
		}

		MessageModel mAnother = (MessageModel) another;
		// Throws away the cached attachments view when this message has attachments and the other
		// has none or a different list, so getAttachmentsView builds a fresh one.
		if (!getAttachments().isEmpty() && mAttachmentsWrapper != null &&
			(mAnother.getAttachments().isEmpty() || !mAnother.getAttachments().equals(getAttachments()))) {
			// подчищаем вложения
			mAttachmentsWrapper.getList().clear();
			mAttachmentsWrapper = null;
		}

		// проверяем текст на изменения
		String before = mText;
		super.mergeAttributesFrom(another);
		if (!before.equals(mText)) {
			reProcessText();
		}

		return this;
	}

	private void clearAttachmentsWrapper() {
		// зачищаем виджет с вложениями при перезаливке модели
		if (mAttachmentsWrapper != null) {
			mAttachmentsWrapper.getList().clear();
			mAttachmentsWrapper = null;
		}
	}

	public String getText() {
		return mText;
	}

	/**
	 * Setting identical text keeps the cached prepared text; only a real change reprocesses it.
	 */
	public MessageModel setText(String text) {
		String before = mText;
		mText = text;
		if (!before.equals(mText)) {
			reProcessText();
		}
		return this;
	}

	private void reProcessText() {
		reProcessText(false);
	}

	/**
	 * noSpec is passed through to Toolkit.processText; the no-argument form always passes false.
	 */
	private void reProcessText(boolean noSpec) {
		mPreparedText = Toolkit.processText(mText, noSpec);
	}

	public int getDate() {
		return mDate;
	}

	/**
	 * The value is in seconds; newMessage stores the epoch milliseconds divided by 1000.
	 */
	public MessageModel setDate(int offset) {
		mDate = offset;
		return this;
	}

	/**
	 * True only when there are no attachments and the text is null or empty.
	 */
	public boolean isTextUnavailable() {
		return (mAttachmentList == null || mAttachmentList.isEmpty()) && TextUtils.isEmpty(mText);
	}

	public boolean isReceived() {
		return mReceived;
	}

	/**
	 * side selects which unread messages qualify: 0 takes received ones, 1 takes sent ones, 2
	 * takes any. Example: an unread received message gives false for side 1 and true for side 0 or
	 * 2.
	 */
	public boolean needRead(byte side) {
		//если не прочитано и есть непрочитанные пришедшие и нужно получить
		return isUnread() && ((isReceived() && side == 0) //получено происходит с пришедших
							  || (!isReceived() && side == 1) //или отправлено с отправленных
							  || side == 2); //или принудительно
	}

	public MessageModel setReceived(boolean bool) {
		mReceived = bool;
		return this;
	}

	public boolean isFavorite() {
		return mFavorite;
	}

	public MessageModel setFavorite(boolean favorite) {
		mFavorite = favorite;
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

	public MessageModel setUnread(boolean unread) {
		mNotRead = unread;
		return this;
	}

	public ContactModel getAuthor() {
		return mAuthor;
	}

	public MessageModel setAuthor(ContactModel author) {
		mAuthor = author;
		return this;
	}

	public ContactModel getContact() {
		return mContact;
	}

	public MessageModel setContact(ContactModel contact) {
		mContact = contact;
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
	 * Builds a local outgoing message: dated now in epoch seconds, unread, not received, sending,
	 * and authored by the current user.
	 */
	public static MessageModel newMessage(String s, ContactModel contact) {
		return new MessageModel()
			.setText(s)
			.setDate((int) (new Date().getTime() / 1000))
			.setUnread(true)
			.setReceived(false)
			.setSending(true)
			.setAuthor(SpacesApp.getInstance().getUserModel())
			.setContact(contact);
	}

	@Override
	public List<ItemAction> getItemActions(final int labelCode) {
		List<ItemAction> actions = new ArrayList<>();
		final RequestParams params = getDefaultRequestParams();

		if (isError()) {
			actions.add(new ItemAction()
				.setAct(1)
				.setName(SpacesApp.getInstance().getResources().getString(R.string.retry_send))
				.setRun(new Runnable() {
					@Override
					public void run() {
						MessagesController.onResend(MessageModel.this);
					}
				})
			);
		}

		if (isFavorite()) {
			actions.add(new ItemAction()
				.setAct(1)
				.setName(SpacesApp.getInstance().getResources().getString(R.string.remove_from_favorite))
				.setRemove(labelCode == 1)
				.setRun(new Runnable() {
					@Override
					public void run() {
						MessagesController.onFavorite(getOuterId(), MessageModel.this, false, true);
					}
				}));
		}
		else {
			params.put("method", "favMessages");
			params.put("Fav", 1);
			actions.add(new ItemAction()
				.setAct(2)
				.setName(SpacesApp.getInstance().getResources().getString(R.string.add_to_favorite))
				.setIcon(R.drawable.ic_action_rating_important)
				.setRun(new Runnable() {
					@Override
					public void run() {
						MessagesController.onFavorite(getOuterId(), MessageModel.this, true, true);
					}
				}));
		}

		final RequestParams garbageParams = getDefaultRequestParams();
		if (isInGarbage()) {
			garbageParams.put("method", "swapMessages");
			garbageParams.put("Garbage", 0);
			actions.add(new ItemAction()
				.setAct(3)
				.setName(SpacesApp.getInstance().getResources().getString(R.string.restore))
				.setRun(new Runnable() {
					@Override
					public void run() {
						MessagesController.onSwap(getOuterId(), MessageModel.this, false, true);
					}
				})
			);
		}
		else {
			garbageParams.put("method", "swapMessages");
			garbageParams.put("Garbage", 1);
			actions.add(new ItemAction()
				.setAct(4)
				.setName(SpacesApp.getInstance().getResources().getString(R.string.delete))
				.setIcon(R.drawable.ic_action_content_discard)
				.setRun(new Runnable() {
					@Override
					public void run() {
						MessagesController.onSwap(getOuterId(), MessageModel.this, true, true);
					}
				}));
		}

		//занесение в бан: только для полученных сообщений не из корзины от обычного собеседника
		if (isReceived() && !isInGarbage() && !getAuthor().isMe() && !getAuthor().isSystem() && !getAuthor().isExternal() && !getAuthor().isTalk() && getAuthor().getCweCode() != 1) {
			actions.add(new ItemAction()
				.setAct(5)
				.setName(SpacesApp.getInstance().getResources().getString(R.string.ban))
				.setIcon(R.drawable.ic_ban)
				.setRun(new Runnable() {
					@Override
					public void run() {
						// The dialog gets the message id, the mail section type, the author name
						// and the formatted text.
						Bundle args = new Bundle();
						args.putInt("id", getOuterId());
						args.putInt("type", BanFragment.SEC_MAIL);
						args.putString("name", getAuthor().getName());
						args.putCharSequence("text", getPreparedText(null));
						BanFragment fragment = new BanFragment();
						fragment.setArguments(args);
						fragment.show(((AppActivity) SpacesApp.getInstance().getCurrentActivity()).getSupportFragmentManager(), BanFragment.class.getName());
					}
				}));
		}

		actions.add(new ItemAction()
			.setAct(6)
			.setName(SpacesApp.getInstance().getResources().getString(R.string.copy))
			.setIcon(R.drawable.ic_content_content_copy)
			.setRun(new Runnable() {
				@Override
				public void run() {
					// Asks neoapi/mail for the raw text of this message in its contact's list. The
					// answer's "text" object is keyed by the id as a string, so id 123 reads
					// text["123"], and that value goes to the clipboard.
					RequestParams p = new RequestParams();
					p.put("method", "getRawText");
					p.put("MeSsages", getOuterId());
					p.put("Contact", getContact().getOuterId());
					p.put("List", getContact().getList());
					ApiQuery.post(ApiQuery.getAction("neoapi/mail"), p)
						.onSuccess(new ApiQuery.ApiResponseHandler() {
							@Override
							public void handle(int statusCode, JSONObject response) {
								try {
									response = response.getJSONObject("text");
									Toolkit.copyToClipboard(response.getString(Integer.toString(getOuterId())));
								}
								catch (JSONException e) {
									Log.e("ERROR", e.toString());
								}
							}
						}).execute();
				}
			})
		);

		return actions;
	}

	/**
	 * Uses the contact's id, falling back to the author's. The CK value is added in every case.
	 */
	private RequestParams getDefaultRequestParams() {
		RequestParams p = new RequestParams();
		ContactModel contact = getContact();
		if (contact == null) {
			contact = getAuthor();
		}
		if (contact != null) {
			p.add("contact", Integer.toString(contact.getOuterId()));
		}
		p.add("CK", SpacesApp.getInstance().getCk());
		return p;
	}

	/**
	 * Broadcasts this message as a parcelable extra; only receivers holding the app's data-access
	 * permission get it.
	 */
	public void notifyIsSent() {
		Intent intent = new Intent();
		intent.putExtra("data", this);
		intent.setAction("com.mt.app.spaces.NEW_MESSAGE_SENT");
		SpacesApp.getInstance().sendBroadcast(intent, "com.mt.app.spaces.permission.ACCESS_DATA");
	}

	public CharSequence getPreparedText() {
		return getPreparedText(null);
	}

	/**
	 * Lazily rebuilds the prepared text when it was cleared. For shared or system messages, each
	 * call then builds a fresh greyed string and caches it.
	 */
	public CharSequence getPreparedText(TextView tv) {
		if (mPreparedText == null && !TextUtils.isEmpty(mText)) {
			reProcessText();
		}
		if (isShare() || isSystem) {
			CharSequence text;
			int offset;
			if (isShare()) {
				CharSequence base = TextUtils.isEmpty(mText) ? null : Toolkit.processText(mText, false);
				String notice = "[" + SpacesApp.getInstance().getString(R.string.attachments_unavailable) + "]";
				// Example: a base text of 5 characters gives offset 5, so the grey span covers
				// "\n[notice]" and leaves the message text as processed. With no text, only the
				// notice is shown, fully grey.
				offset = base != null ? base.length() : 0;
				text = base != null ? TextUtils.concat(base, "\n", notice) : notice;
			}
			else {
				text = mText;
				offset = 0;
			}
			SpannableString s = new SpannableString(text);
			s.setSpan(new ForegroundColorSpan(ContextCompat.getColor(SpacesApp.getInstance(), R.color.grey)), offset, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			mPreparedText = s;
		}
		return mPreparedText;
	}

	public MessageModel setPreparedText(CharSequence text) {
		mPreparedText = text;
		return this;
	}

	public List<AttachModel> getAttachments() {
		return mAttachmentList;
	}

	/**
	 * Appends to the existing list rather than replacing it, so the list instance handed to an
	 * attachments view stays the same.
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
	 * Created once and cached. The wrapper gets the model's own attachment list, then one inflated
	 * view is appended per external attachment.
	 */
	public AttachmentsWrapper getAttachmentsView(Context context) {
		if (mAttachmentsWrapper != null) {
			return mAttachmentsWrapper;
		}

		mAttachmentsWrapper = new AttachmentsWrapper(context);
		mAttachmentsWrapper.setList(getAttachments());
		for (ExternalAttachModel external : getExternalAttachmentList()) {
			mAttachmentsWrapper.addView(external.inflateView(android.view.LayoutInflater.from(context), mAttachmentsWrapper));
		}

		LinearLayout.LayoutParams wrapperParams =
			new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		mAttachmentsWrapper.setLayoutParams(wrapperParams);

		return mAttachmentsWrapper;
	}

	public boolean isHasAttachments() {
		// True when the server flag says so or when the local list is non-empty.
		return mHasAttachments || (getAttachments() != null && !getAttachments().isEmpty());
	}

	public void setHasAttachments(boolean hasAttachments) {
		mHasAttachments = hasAttachments;
	}

	public String getSubject() {
		return mSubject;
	}

	public void setSubject(String subject) {
		mSubject = subject;
	}

	/**
	 * Clears and refills the list in place, so the list object itself is kept.
	 */
	protected void parseAttachesWidget(JSONObject object) throws JSONException {
		getAttachments().clear();
		Toolkit.getAttachmentsFromMail(object, getAttachments());
	}

	@Override
	public int compareTo(SortedModel another) {
		if (another != null && another instanceof MessageModel) {
			if (getOuterId() != -1 && another.getOuterId() != -1) {
				return getOuterId() > another.getOuterId() ? 1 : (getOuterId() == another.getOuterId() ? 0 : -1);
			}
			else {
				return hashCode() == another.hashCode() ? 0 : (getDate() < ((MessageModel) another).getDate() ? -1 : 1);
			}
		}
		return 0;
	}

	/**
	 * Measures the prepared text for drawing and stores the metrics read by the getters below. It
	 * reads mPreparedText as is, so getPreparedText or a text setter must run first; a null cache
	 * leaves only the talker name, if any.
	 */
	public void generateLayout() {
		mTextLayoutBlocks = new ArrayList<>();
		CharSequence sourceText = mPreparedText == null ? "" : mPreparedText;

		StaticLayout myStaticLayout;
		int availableWidth;
		TextLayoutBlock block;

		//если это планшет, то компенсируем разницу с телефоном
		if (Toolkit.isTablet()) {
			if (isReceived()) {
				availableWidth = Toolkit.getMinTabletSide() - MessageView.MIN_IN_MARGIN;
			}
			else {
				availableWidth = Toolkit.getMinTabletSide() - MessageView.MIN_OUT_MARGIN;
			}
		}
		else {
			if (isReceived()) {
				availableWidth = Math.min(Toolkit.displaySize.x, Toolkit.displaySize.y) - MessageView.MIN_IN_MARGIN;
			}
			else {
				availableWidth = Math.min(Toolkit.displaySize.x, Toolkit.displaySize.y) - MessageView.MIN_OUT_MARGIN;
			}
		}

		//это сообщение беседы, требуется отображать имя, и оно не совпадает с именем аккаунта
		if (getContact() != null && getContact().isTalk() && mTalker != null && !mTalker.equals("") && !(mTalker.equalsIgnoreCase(AppAccountManager.getInstance().getAccountUserName()))) {
			Spannable spannable = new SpannableString(mTalker);
			spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, mTalker.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			// The name sits on its own line before the text, so it is measured and wrapped
			// together with the text.
			sourceText = TextUtils.concat(spannable, "\n", sourceText);
		}

		// If the combined text equals the empty string, the block list stays empty and the earlier
		// size fields are left untouched.
		if (!sourceText.equals("")) {

			//необходимо прогнать сначала минимальный лейаут, далее вычислить нужный размер и уже
			//строить окончательный лейаут для ограничения переноса слов и высчитывания корректной
			//ширины текста на основе размера строк
			try {
				myStaticLayout = new StaticLayout(
					sourceText,
					mTextPaint,
					availableWidth,
					Layout.Alignment.ALIGN_NORMAL,
					1.0f,
					0.0f,
					false);

				// Example: if the first pass wraps at 600 px and its widest line is 412.3 px, the
				// second pass wraps at 413 px plus 10 dp.
				int maxLineWidth = (int) Math.ceil(Toolkit.getMaxLineWidth(myStaticLayout));

				myStaticLayout = new StaticLayout(
					sourceText,
					mTextPaint,
					maxLineWidth + Toolkit.dpToPx(10), //в некоторых случаях слова переносятся и нужны доп пиксли для резерва
					Layout.Alignment.ALIGN_NORMAL,
					1.0f,
					0.0f,
					false);
			}
			catch (Exception e) {
				Log.e(TAG, e.toString());
				// A layout failure returns with an empty block list and no attachments view
				// prepared.
				return;
			}

			mTextHeight = myStaticLayout.getHeight();
			mTextWidth = 0;
			int linesCount = myStaticLayout.getLineCount();

			int currentLine = 0;
			// Runs exactly once, so the message is a single block holding the whole layout, and
			// mBlockHeight equals the full text height.
			for (int i = 0; i < 1; i++) {
				int lines = Math.min(LINES_PER_BLOCK, linesCount - currentLine);

				block = new TextLayoutBlock();
				block.textLayout = myStaticLayout;
				block.textYOffset = 0;
				block.charactersOffset = 0;

				mBlockHeight = mTextHeight;

				mTextLayoutBlocks.add(block);

				boolean hasNonRtl;
				float lineLogicalLeft;
				float width;
				int integerWidth;

				int lastLine = lines - 1;

				block.textXOffset = 0.0f;
				try {
					// Starts from the last line's left edge; the multi-line loop below lowers it
					// to the smallest left edge.
					lineLogicalLeft = block.textLayout.getLineLeft(lastLine);

					block.textXOffset = lineLogicalLeft;
				}
				catch (Exception e) {
					Log.e(TAG, e.toString());
					lineLogicalLeft = 0.0f;
				}
				try {
					width = block.textLayout.getLineWidth(lastLine);
				}
				catch (Exception e) {
					Log.e(TAG, e.toString());
					width = 0.0f;
				}
				// The last line's height without its descent, which is the distance from the
				// line's top to its baseline.
				mLineHeight = block.textLayout.getLineBottom(lastLine) - block.textLayout.getLineTop(lastLine) - block.textLayout.getLineDescent(lastLine);
				integerWidth = (int) Math.ceil(width);
				if (i == 0) {
					mLastLineWidth = integerWidth;
				}
				int lastLineWidthWithLeft = (int) Math.ceil(width + lineLogicalLeft);
				// A line whose left edge is 0 counts as left-aligned; a single such line is enough
				// to set the flag for the block.
				hasNonRtl = lineLogicalLeft == 0.0f;

				if (lines > 1) {
					int maxGreatestLeft = lastLineWidthWithLeft;
					float maxLineWithLeft = 0.0f;
					float maxLine = 0.0f;
					for (int l = 0; l < lines; l++) {
						float lineWidth;
						try {
							lineWidth = block.textLayout.getLineWidth(l);
						}
						catch (Exception e) {
							Log.e(TAG, e.toString());
							lineWidth = 0.0f;
						}
						// Line widths more than 100 px beyond the available width are clamped to
						// it.
						if (lineWidth > availableWidth + 100) {
							lineWidth = availableWidth;
						}
						float lineLeft;
						try {
							lineLeft = block.textLayout.getLineLeft(l);
						}
						catch (Exception e) {
							Log.e(TAG, e.toString());
							lineLeft = 0.0f;
						}
						block.textXOffset = Math.min(block.textXOffset, lineLeft);
						if (lineLeft == 0.0f) {
							hasNonRtl = true;
						}
						maxLine = Math.max(maxLine, lineWidth);
						float widthWithLeft = lineLeft + lineWidth;
						maxLineWithLeft = Math.max(maxLineWithLeft, widthWithLeft);
						integerWidth = Math.max(integerWidth, (int) Math.ceil(lineWidth));
						maxGreatestLeft = Math.max(maxGreatestLeft, (int) Math.ceil(widthWithLeft));
					}
					// When any line is left-aligned, the last-line width includes its left offset
					// and the text width is the widest left-plus-width value; otherwise both use
					// plain widths. Example: lines of 200 and 150 px at left 0 give mTextWidth 200
					// and mLastLineWidth 150.
					if (hasNonRtl) {
						if (i == 0) {
							mLastLineWidth = lastLineWidthWithLeft;
						}
						maxLine = maxLineWithLeft;
					}
					else if (i == 0) {
						mLastLineWidth = integerWidth;
					}
					// Takes the max with the value set earlier in this layout pass.
					mTextWidth = Math.max(mTextWidth, (int) Math.ceil(maxLine));
				}
				else {
					// A single line is capped at the available width: 120.3 px rounds to 121 and
					// stays 121 on a 600 px budget.
					mTextWidth = Math.max(mTextWidth, Math.min(availableWidth, integerWidth));
				}
				// Left-aligned text is drawn from x 0; otherwise the block is shifted by the
				// smallest line left.
				if (hasNonRtl) {
					block.textXOffset = 0.0f;
				}

				currentLine += lines;
			}
			// Keeps the block height positive, so zero-height text still counts as one pixel.
			if (mBlockHeight == 0) {
				mBlockHeight = 1;
			}
		}
		// Builds the attachments view ahead of time with the application context.
		if (!getAttachments().isEmpty()) {
			//заранее создаем виджет с вложениями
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

	@Override
	public boolean areContentsTheSame(Object another) {
		if (another == null || !(another instanceof MessageModel)) {
			return false;

		}
		MessageModel m = (MessageModel) another;
		return getOuterId() == m.getOuterId()
			   && isUnread() == m.isUnread()
			   && isFavorite() == m.isFavorite()
			   && isInGarbage() == m.isInGarbage()
			   && getText().equals(m.getText())
			   && ((getAttachments() == null && m.getAttachments() == null) || getAttachments().equals(m.getAttachments()));
	}

	@Override
	public boolean save() {
		ByteBufferDesc data = null;
		SQLiteStatement state = null;
		try {
			data = buffersStorage.getFreeBuffer(getObjectSize());
			state = getReplaceState();
			boolean bound = bindValues(this, state, data);
			if (bound) {
				state.execute();
			}
			return bound;
		}
		catch (Exception e) {
			return false;
		}
		finally {
			if (state != null) {
				state.close();
			}
			if (data != null) {
				buffersStorage.reuseFreeBuffer(data);
			}
		}
	}

	/**
	 * Reuses one compiled statement for each model and returns all buffers in finally. A model
	 * that fails to bind is skipped without changing the result. False comes only from an
	 * exception, which stops at that model. An empty array returns true.
	 */
	public static boolean saveMany(MessageModel[] models) {
		ArrayList<ByteBufferDesc> buffers = new ArrayList<>(models.length);
		SQLiteStatement state = null;
		try {
			state = getReplaceState();

			for (MessageModel m : models) {
				ByteBufferDesc data = buffersStorage.getFreeBuffer(m.getObjectSize());
				buffers.add(data);
				if (bindValues(m, state, data)) {
					state.execute();
				}
			}
		}
		catch (Exception e) {
			return false;
		}
		finally {
			if (state != null) {
				state.close();
			}
			for (ByteBufferDesc desc : buffers) {
				buffersStorage.reuseFreeBuffer(desc);
			}
		}
		return true;
	}

	/**
	 * Parameter order must match the message table's columns: id, account mail table, contact id,
	 * received, date, favourite, garbage, temporary, unread, then the packed blob. SqlExecutor
	 * reads the same order with zero-based indexes. A null contact throws and yields false.
	 */
	public static boolean bindValues(MessageModel m, SQLiteStatement state, ByteBufferDesc data) {
		try {
			m.pack(data);
			// Drops values left from the previous model when saveMany reuses the statement.
			state.clearBindings();
			state.bindLong(1, m.getOuterId());
			state.bindLong(2, AppAccountManager.getInstance().getUserMailTable());
			state.bindLong(3, m.getContact().getOuterId());
			state.bindLong(4, m.isReceived() ? 1 : 0);
			state.bindLong(5, m.getDate());
			state.bindLong(6, m.isFavorite() ? 1 : 0);
			state.bindLong(7, m.isInGarbage() ? 1 : 0);
			state.bindLong(8, m.isTemporary() ? 1 : 0);
			state.bindLong(9, m.isUnread() ? 1 : 0);
			state.bindBlob(10, data.array());
		}
		catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * REPLACE overwrites a row that conflicts on a unique key, whereas the INSERT OR IGNORE
	 * variant keeps the existing row.
	 */
	public static SQLiteStatement getReplaceState() {
		return SpacesApp.getInstance().getSpacDbHelper().getWritableDatabase().compileStatement("REPLACE INTO message VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
	}

	public static SQLiteStatement getIgnoreState() {
		return SpacesApp.getInstance().getSpacDbHelper().getWritableDatabase().compileStatement("INSERT OR IGNORE INTO message VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
	}

	/**
	 * System messages show no summary, and without local attachments the server-provided text is
	 * returned. Otherwise counts go into slots in display order: pictures, video, audio, files;
	 * types outside these four are not counted.
	 */
	public String getAttachmentsInfo() {
		if (isSystem) {
			return "";
		}
		if (getAttachments().isEmpty()) {
			return mAttachmentsInfo;
		}
		int typesCount[] = new int[]{0, 0, 0, 0};
		for (AttachModel a : getAttachments()) {
			switch (a.getType()) {
				case AttachModel.TYPE_PICTURE:
					++typesCount[0];
					break;
				case AttachModel.TYPE_MUSIC:
					++typesCount[2];
					break;
				case AttachModel.TYPE_VIDEO:
					++typesCount[1];
					break;
				case AttachModel.TYPE_FILE:
					++typesCount[3];
					break;
			}
		}
		ArrayList<String> arrayList = new ArrayList<>(4);
		if (typesCount[0] > 0) {
			arrayList.add(typesCount[0] + " " + Toolkit.declination(typesCount[0], new String[]{SpacesApp.getInstance().getString(R.string.image), SpacesApp.getInstance().getString(R.string.image_2), SpacesApp.getInstance().getString(R.string.image_5)}));
		}
		if (typesCount[1] > 0) {
			arrayList.add(typesCount[1] + " " + SpacesApp.getInstance().getString(R.string.video));
		}
		if (typesCount[2] > 0) {
			arrayList.add(typesCount[2] + " " + SpacesApp.getInstance().getString(R.string.audio));
		}
		if (typesCount[3] > 0) {
			arrayList.add(typesCount[3] + " " + Toolkit.declination(typesCount[3], new String[]{SpacesApp.getInstance().getString(R.string.file), SpacesApp.getInstance().getString(R.string.file_2), SpacesApp.getInstance().getString(R.string.file_5)}));
		}
		return TextUtils.join(", ", arrayList);
	}

	public void setAttachmentsInfo(String attachmentsInfo) {
		mAttachmentsInfo = attachmentsInfo;
	}

	@Override
	public String getNameForMultiCheck() {
		return "meSsages";
	}

	/**
	 * An ArrayList whose add and addAll only call the superclass.
	 */
	public static class Mylist<T>
		extends ArrayList<T> {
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

	public static class SqlExecutor
		extends BaseModel.SqlExecutor {
		@Override
		public MessageModel execute(SQLiteCursor cursor) {
			MessageModel m = new MessageModel();
			m.setOuterId(cursor.getInt(0));
			m.setReceived(cursor.getInt(3) > 0);
			m.setDate(cursor.getInt(4));
			m.setFavorite(cursor.getInt(5) > 0);
			m.setInGarbage(cursor.getInt(6) > 0);
			m.setTemporary(cursor.getInt(7) > 0);
			m.setUnread(cursor.getInt(8) > 0);
			m.unpack(new ByteBufferDesc(cursor.getBlob(9)));
			return m;
		}
	}

	/**
	 * One laid-out chunk of text and where to draw it. generateLayout sets the x offset from the
	 * lines' left edges and leaves the y and character offsets at 0.
	 */
	public static class TextLayoutBlock {
		public float textXOffset = 0;
		public float textYOffset = 0;
		public StaticLayout textLayout;
		public int charactersOffset = 0;
	}

	/**
	 * JSON keys and storage names. FAVORITE keeps the "favourite" spelling that the mFavorite
	 * field mapping also uses.
	 */
	public static class Contract
		extends BaseModel.Contract {
		public static final String SUBJECT = "subject";
		public static final String FULL_TEXT = "full_text";
		public static final String DATE = "date";
		public static final String RECEIVED = "received";
		public static final String FAVORITE = "favourite";
		public static final String IN_GARBAGE = "in_garbage";
		public static final String TEMP = "tmp";
		public static final String NOT_READ = "not_read";
		public static final String AUTHOR = "author";
		public static final String CONTACT = "contact";
		public static final String TEXT = "text";
		public static final String ATTACHMENTS = "attachments";
		public static final String EXTERNALATTACHMENTS = "external_attaches";
		public static final String HAS_ATTACHMENTS = "has_attaches";
		public static final String TALKER = "talker";
		public static final String ATTACHES_WIDGET = "attaches_widget";
		public static final String ATTACHES_CNT = "attaches_cnt";
	}


}
