/*
 * Builds one contact-list row in code: the avatar on the left, and beside it two lines, with the
 * name and time on top and the last message and unread badge below. init creates the views once;
 * setAuthor then fills them from a contact. setAuthor sets every child in both of its branches, so
 * a reused row keeps nothing of the previous contact.
 */
package com.mt.app.spaces.widgets;

import android.content.Context;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mt.app.spaces.Contact.ContactModel;
import com.mt.app.spaces.Contact.Message.MessageModel;
import com.mt.app.spaces.classes.Toolkit;

/**
 * One row of the contact list: the avatar with its online border, the name (after a star for
 * favourites) and the time of the last change, and below them the last message and the unread
 * count.
 */
public class ContactView extends LinearLayout {

	private static final int AVATAR_SIZE = Toolkit.dp(48);
	private static final int PADDING = Toolkit.dp(8);
	private static final int COUNT_SIZE = Toolkit.dpToPx(12) * 2;
	private static final int STAR_SIZE = Toolkit.dp(14);

	private static final int COLOR_NAME = 0xFF222222;
	private static final int COLOR_TIME = 0xFF888888;
	private static final int COLOR_MESSAGE = 0xFF666666;
	private static final int COLOR_STAR = 0xFFFFB300;

	private AvatarView mAvatarView;
	private TextView mNameView;
	private TextView mTimeView;
	private TextView mMessageView;
	private RoundCountView mCountView;
	private ShapeDrawable mStar;

	public ContactView(Context context) {
		super(context);
		init();
	}

	private void init() {
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		setPadding(PADDING, PADDING, PADDING, PADDING);
		// Full width, with height set by the taller of the avatar and the text column.
		setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		mAvatarView = new AvatarView(getContext());
		mAvatarView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		LayoutParams avatarParams = new LayoutParams(AVATAR_SIZE, AVATAR_SIZE);
		avatarParams.rightMargin = PADDING;
		addView(mAvatarView, avatarParams);

		LinearLayout info = new LinearLayout(getContext());
		info.setOrientation(VERTICAL);
		// Zero width with weight 1 gives the text column all the width left beside the avatar.
		addView(info, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0F));

		LinearLayout top = new LinearLayout(getContext());
		top.setOrientation(HORIZONTAL);
		top.setGravity(Gravity.CENTER_VERTICAL);
		info.addView(top, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		mNameView = new TextView(getContext());
		mNameView.setTextSize(16);
		mNameView.setTextColor(COLOR_NAME);
		mNameView.setTypeface(null, Typeface.BOLD);
		mNameView.setSingleLine();
		mNameView.setEllipsize(TextUtils.TruncateAt.END);
		mNameView.setCompoundDrawablePadding(Toolkit.dp(4));
		// The name takes the spare width and ellipsizes, so the time beside it always keeps its
		// full width.
		top.addView(mNameView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0F));

		mTimeView = new TextView(getContext());
		mTimeView.setTextSize(12);
		mTimeView.setTextColor(COLOR_TIME);
		mTimeView.setSingleLine();
		mTimeView.setPadding(PADDING, 0, 0, 0);
		top.addView(mTimeView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		LinearLayout bottom = new LinearLayout(getContext());
		bottom.setOrientation(HORIZONTAL);
		bottom.setGravity(Gravity.CENTER_VERTICAL);
		info.addView(bottom, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		mMessageView = new TextView(getContext());
		mMessageView.setTextSize(14);
		mMessageView.setTextColor(COLOR_MESSAGE);
		mMessageView.setSingleLine();
		mMessageView.setEllipsize(TextUtils.TruncateAt.END);
		bottom.addView(mMessageView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0F));

		mCountView = new RoundCountView(getContext());
		LayoutParams countParams = new LayoutParams(COUNT_SIZE, COUNT_SIZE);
		countParams.leftMargin = PADDING;
		bottom.addView(mCountView, countParams);

		// PathShape scales the 10x10 star path to the drawable's bounds. Bounds must be set here
		// because setCompoundDrawables uses them as they are.
		mStar = new ShapeDrawable(new PathShape(starPath(), 10.0F, 10.0F));
		mStar.getPaint().setColor(COLOR_STAR);
		mStar.setBounds(0, 0, STAR_SIZE, STAR_SIZE);
	}

	/**
	 * A five-pointed star in a 10x10 box.
	 */
	private static Path starPath() {
		// Ten points 36 degrees apart, alternating between radius 5 and radius 2, starting
		// straight up: i=0 gives (5, 0) and i=1 about (6.18, 3.38).
		Path path = new Path();
		for (int i = 0; i < 10; i++) {
			double angle = Math.PI * i / 5 - Math.PI / 2;
			float r = i % 2 == 0 ? 5.0F : 2.0F;
			float x = 5.0F + (float) (r * Math.cos(angle));
			float y = 5.0F + (float) (r * Math.sin(angle));
			if (i == 0) {
				path.moveTo(x, y);
			} else {
				path.lineTo(x, y);
			}
		}
		path.close();
		return path;
	}

	public AvatarView getAvatarView() {
		return mAvatarView;
	}

	public void setAuthor(ContactModel contact) {
		// The tag tells the list whether the avatar already shows this contact.
		mAvatarView.setTag(contact);
		// Talks have no online state.
		mAvatarView.setOnline(!contact.isTalk() && contact.isOnline());

		mNameView.setText(contact.getName());
		mNameView.setCompoundDrawables(contact.isFavorite() ? mStar : null, null, null, null);

		// A time of 0 or less leaves the field blank.
		mTimeView.setText(contact.getMtime() > 0 ? Toolkit.normalizeDate(contact.getMtime(), true) : "");

		MessageModel message = contact.getLastMessage();
		CharSequence text = null;
		boolean unread = false;
		if (message != null) {
			text = message.getPreparedText();
			// A message with attachments only is summed up by them, e.g. "2 изображения".
			if (TextUtils.isEmpty(text) && message.isHasAttachments()) {
				text = message.getAttachmentsInfo();
			}
			// Only received unread messages are bold; the user's own unread ones are not.
			unread = message.isReceived() && message.isUnread();
		}
		mMessageView.setText(text == null ? "" : text);
		mMessageView.setTypeface(null, unread ? Typeface.BOLD : Typeface.NORMAL);

		int count = contact.getNewCnt();
		if (count > 0) {
			mCountView.setCount(count);
			mCountView.setVisibility(View.VISIBLE);
			// Redraws the badge, which may still be showing the previous row's number.
			mCountView.invalidate();
		} else {
			mCountView.setVisibility(View.GONE);
		}
	}
}
