package com.mt.app.spaces.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.Layout;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;

import com.mt.app.spaces.Contact.Message.MessageModel;
import com.mt.app.spaces.classes.Toolkit;

import java.util.List;

/**
 * One message of a conversation: a bubble on the left for received messages and on the right for
 * sent ones. It draws the text blocks the model laid out, holds the attachments view below the
 * text, and ends with a status line: a star for favourites, the date, and for sent messages a mark
 * for sending, error, delivered (one check) or read (two checks). The status line shares the last
 * text line when it fits there. Taps on links in the text go to their ClickableSpan.
 */
public class MessageView extends ViewGroup {

	/** Between the bubble and the edge of the row on its own side. */
	private static final int SIDE_MARGIN = Toolkit.dp(8);
	/** Kept free on the other side, so the two sides stay apart. */
	private static final int OPPOSITE_MARGIN = Toolkit.dp(40);
	private static final int PADDING_H = Toolkit.dp(10);
	private static final int PADDING_V = Toolkit.dp(6);
	private static final int MARGIN_V = Toolkit.dp(3);
	/** Between the text, the attachments and the status line. */
	private static final int GAP = Toolkit.dp(6);
	private static final int RADIUS = Toolkit.dp(8);
	private static final int MARK_SIZE = Toolkit.dp(10);
	private static final int MARK_WIDTH = Toolkit.dp(14);
	private static final int MARK_GAP = Toolkit.dp(3);

	/**
	 * Width of a row that is not available to the text of a received (in) or sent (out) message.
	 */
	public static final int MIN_IN_MARGIN = SIDE_MARGIN + OPPOSITE_MARGIN + 2 * PADDING_H;
	public static final int MIN_OUT_MARGIN = SIDE_MARGIN + OPPOSITE_MARGIN + 2 * PADDING_H;

	private static final int COLOR_IN = 0xFFEEEEEE;
	private static final int COLOR_IN_UNREAD = 0xFFFFF1C2;
	private static final int COLOR_OUT = 0xFFD6E8F7;
	private static final int COLOR_OUT_ERROR = 0xFFF8D4D4;
	private static final int COLOR_STATUS = 0xFF888888;
	private static final int COLOR_READ = 0xFF316F9F;
	private static final int COLOR_ERROR = 0xFFD32F2F;
	private static final int COLOR_STAR = 0xFFFFB300;
	private static final int COLOR_LINK_PRESSED = 0x33316F9F;

	private MessageModel mMessage;
	private View mAttachmentsView;

	private final Paint mBubblePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mMarkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final TextPaint mStatusPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mLinkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path mPath = new Path();
	private final Path mStar = new Path();
	private final RectF mBubble = new RectF();

	private String mDate = "";
	private int mStatusWidth;
	private int mStatusHeight;

	private boolean mHasText;
	private int mTextLeft;
	private int mTextTop;
	private int mAttachmentsLeft;
	private int mAttachmentsTop;
	private int mStatusLeft;
	private int mStatusTop;

	private ClickableSpan mPressedLink;
	private final Path mPressedPath = new Path();
	private MessageModel.TextLayoutBlock mPressedBlock;

	public MessageView(Context context) {
		super(context);
		setWillNotDraw(false);
		mStatusPaint.setTextSize(Toolkit.spToPx(11));
		mStatusPaint.setColor(COLOR_STATUS);
		mLinkPaint.setColor(COLOR_LINK_PRESSED);
		starPath(mStar, MARK_SIZE);
	}

	/**
	 * A five-pointed star in a size x size box.
	 */
	private static void starPath(Path path, float size) {
		path.reset();
		float c = size / 2;
		for (int i = 0; i < 10; i++) {
			double angle = Math.PI * i / 5 - Math.PI / 2;
			float r = i % 2 == 0 ? c : c * 0.4F;
			float x = c + (float) (r * Math.cos(angle));
			float y = c + (float) (r * Math.sin(angle));
			if (i == 0) {
				path.moveTo(x, y);
			} else {
				path.lineTo(x, y);
			}
		}
		path.close();
	}

	/**
	 * Binds a message whose text layout is already generated.
	 */
	public void setMessage(MessageModel message) {
		mMessage = message;
		resetPressedLink();

		View attachments = message.getAttachments() != null && !message.getAttachments().isEmpty() || !message.getExternalAttachmentList().isEmpty()
			? message.getAttachmentsView(getContext()) : null;
		if (attachments != mAttachmentsView) {
			if (mAttachmentsView != null) {
				removeView(mAttachmentsView);
			}
			mAttachmentsView = attachments;
			if (attachments != null) {
				// The model keeps one view for its attachments, so a recycled row may still hold it.
				ViewGroup parent = (ViewGroup) attachments.getParent();
				if (parent != null) {
					parent.removeView(attachments);
				}
				addView(attachments);
			}
		}

		mDate = message.getDate() > 0 ? Toolkit.normalizeDate(message.getDate(), true) : "";
		Paint.FontMetrics fm = mStatusPaint.getFontMetrics();
		mStatusHeight = Math.max(MARK_SIZE, (int) Math.ceil(fm.descent - fm.ascent));
		mStatusWidth = (int) Math.ceil(mStatusPaint.measureText(mDate));
		if (message.isFavorite()) {
			mStatusWidth += MARK_SIZE + MARK_GAP;
		}
		if (!message.isReceived()) {
			mStatusWidth += MARK_GAP + MARK_WIDTH;
		}

		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
			? Toolkit.displaySize.x : MeasureSpec.getSize(widthMeasureSpec);
		if (mMessage == null) {
			setMeasuredDimension(width, 0);
			return;
		}
		boolean received = mMessage.isReceived();
		int maxContent = Math.max(0, width - (received ? MIN_IN_MARGIN : MIN_OUT_MARGIN));

		List<MessageModel.TextLayoutBlock> blocks = mMessage.getTextLayoutBlocks();
		mHasText = blocks != null && !blocks.isEmpty();
		int textWidth = mHasText ? mMessage.getTextWidth() : 0;
		int textHeight = mHasText ? mMessage.getTextHeight() : 0;

		int attachWidth = 0;
		int attachHeight = 0;
		if (mAttachmentsView != null) {
			mAttachmentsView.measure(MeasureSpec.makeMeasureSpec(maxContent, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			attachWidth = mAttachmentsView.getMeasuredWidth();
			attachHeight = mAttachmentsView.getMeasuredHeight();
		}

		int contentWidth = Math.max(textWidth, attachWidth);
		boolean inline = false;
		if (mHasText && mAttachmentsView == null) {
			// The status line goes after the last text line when it fits in the bubble's width.
			int need = mMessage.getLastLineWidth() + GAP + mStatusWidth;
			if (need <= Math.max(contentWidth, maxContent)) {
				inline = true;
				contentWidth = Math.max(contentWidth, need);
			}
		}
		if (!inline) {
			contentWidth = Math.max(contentWidth, mStatusWidth);
		}

		int contentHeight = textHeight;
		if (mAttachmentsView != null) {
			contentHeight += (mHasText ? GAP : 0) + attachHeight;
		}
		if (inline) {
			contentHeight = Math.max(contentHeight, mStatusHeight);
		} else {
			contentHeight += (mHasText || mAttachmentsView != null ? GAP : 0) + mStatusHeight;
		}

		int bubbleWidth = contentWidth + 2 * PADDING_H;
		int bubbleHeight = contentHeight + 2 * PADDING_V;
		int bubbleLeft = received ? SIDE_MARGIN : width - SIDE_MARGIN - bubbleWidth;
		mBubble.set(bubbleLeft, MARGIN_V, bubbleLeft + bubbleWidth, MARGIN_V + bubbleHeight);

		mTextLeft = bubbleLeft + PADDING_H;
		mTextTop = MARGIN_V + PADDING_V;
		mAttachmentsLeft = mTextLeft;
		mAttachmentsTop = mTextTop + (mHasText ? textHeight + GAP : 0);
		mStatusLeft = mTextLeft + contentWidth - mStatusWidth;
		// Inline or not, the status line ends at the bottom of the content.
		mStatusTop = mTextTop + contentHeight - mStatusHeight;

		setMeasuredDimension(width, bubbleHeight + 2 * MARGIN_V);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (mAttachmentsView != null) {
			mAttachmentsView.layout(mAttachmentsLeft, mAttachmentsTop,
				mAttachmentsLeft + mAttachmentsView.getMeasuredWidth(), mAttachmentsTop + mAttachmentsView.getMeasuredHeight());
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mMessage == null) {
			return;
		}
		boolean received = mMessage.isReceived();
		if (received) {
			mBubblePaint.setColor(mMessage.isUnread() ? COLOR_IN_UNREAD : COLOR_IN);
		} else {
			mBubblePaint.setColor(mMessage.isError() ? COLOR_OUT_ERROR : COLOR_OUT);
		}
		canvas.drawRoundRect(mBubble, RADIUS, RADIUS, mBubblePaint);

		if (mHasText) {
			for (MessageModel.TextLayoutBlock block : mMessage.getTextLayoutBlocks()) {
				canvas.save();
				canvas.translate(mTextLeft - block.textXOffset, mTextTop + block.textYOffset);
				if (block == mPressedBlock) {
					canvas.drawPath(mPressedPath, mLinkPaint);
				}
				block.textLayout.draw(canvas);
				canvas.restore();
			}
		}

		drawStatus(canvas, received);
	}

	private void drawStatus(Canvas canvas, boolean received) {
		float x = mStatusLeft;
		float centerY = mStatusTop + mStatusHeight / 2.0F;
		if (mMessage.isFavorite()) {
			canvas.save();
			canvas.translate(x, centerY - MARK_SIZE / 2.0F);
			mMarkPaint.setStyle(Paint.Style.FILL);
			mMarkPaint.setColor(COLOR_STAR);
			canvas.drawPath(mStar, mMarkPaint);
			canvas.restore();
			x += MARK_SIZE + MARK_GAP;
		}
		Paint.FontMetrics fm = mStatusPaint.getFontMetrics();
		canvas.drawText(mDate, x, centerY - (fm.ascent + fm.descent) / 2, mStatusPaint);
		x += mStatusPaint.measureText(mDate);
		if (received) {
			return;
		}
		x += MARK_GAP;
		float top = centerY - MARK_SIZE / 2.0F;
		float stroke = Math.max(1.0F, MARK_SIZE / 6.0F);
		mMarkPaint.setStrokeWidth(stroke);
		mMarkPaint.setStrokeCap(Paint.Cap.ROUND);
		if (mMessage.isError()) {
			// A red dot with an exclamation mark.
			float cx = x + MARK_SIZE / 2.0F;
			mMarkPaint.setStyle(Paint.Style.FILL);
			mMarkPaint.setColor(COLOR_ERROR);
			canvas.drawCircle(cx, centerY, MARK_SIZE / 2.0F, mMarkPaint);
			mMarkPaint.setColor(0xFFFFFFFF);
			canvas.drawRect(cx - stroke / 2, top + MARK_SIZE * 0.2F, cx + stroke / 2, top + MARK_SIZE * 0.6F, mMarkPaint);
			canvas.drawRect(cx - stroke / 2, top + MARK_SIZE * 0.7F, cx + stroke / 2, top + MARK_SIZE * 0.8F, mMarkPaint);
		} else if (mMessage.isSending()) {
			// A small clock.
			float cx = x + MARK_SIZE / 2.0F;
			mMarkPaint.setStyle(Paint.Style.STROKE);
			mMarkPaint.setColor(COLOR_STATUS);
			canvas.drawCircle(cx, centerY, (MARK_SIZE - stroke) / 2, mMarkPaint);
			canvas.drawLine(cx, centerY, cx, top + MARK_SIZE * 0.25F, mMarkPaint);
			canvas.drawLine(cx, centerY, cx + MARK_SIZE * 0.25F, centerY, mMarkPaint);
		} else {
			// One grey check while the other side has not read it, two coloured checks after.
			mMarkPaint.setStyle(Paint.Style.STROKE);
			boolean read = !mMessage.isUnread();
			mMarkPaint.setColor(read ? COLOR_READ : COLOR_STATUS);
			drawCheck(canvas, x, top);
			if (read) {
				drawCheck(canvas, x + MARK_WIDTH - MARK_SIZE, top);
			}
		}
	}

	private void drawCheck(Canvas canvas, float left, float top) {
		mPath.reset();
		mPath.moveTo(left + MARK_SIZE * 0.05F, top + MARK_SIZE * 0.55F);
		mPath.lineTo(left + MARK_SIZE * 0.35F, top + MARK_SIZE * 0.85F);
		mPath.lineTo(left + MARK_SIZE * 0.95F, top + MARK_SIZE * 0.2F);
		canvas.drawPath(mPath, mMarkPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			if (findLink(event.getX(), event.getY(), true) != null) {
				return true;
			}
		} else if (mPressedLink != null) {
			if (action == MotionEvent.ACTION_UP) {
				ClickableSpan link = mPressedLink;
				if (findLink(event.getX(), event.getY(), false) == link) {
					playSoundEffect(SoundEffectConstants.CLICK);
					link.onClick(this);
				}
				resetPressedLink();
			} else if (action == MotionEvent.ACTION_CANCEL) {
				resetPressedLink();
			}
			return true;
		}
		return super.onTouchEvent(event);
	}

	/**
	 * The link under the point, if any. With press set, it becomes the pressed link and is
	 * highlighted.
	 */
	private ClickableSpan findLink(float x, float y, boolean press) {
		if (mMessage == null || !mHasText) {
			return null;
		}
		for (MessageModel.TextLayoutBlock block : mMessage.getTextLayoutBlocks()) {
			Layout layout = block.textLayout;
			if (!(layout.getText() instanceof Spanned)) {
				continue;
			}
			float lx = x - mTextLeft + block.textXOffset;
			float ly = y - mTextTop - block.textYOffset;
			if (ly < 0 || ly >= layout.getHeight()) {
				continue;
			}
			int line = layout.getLineForVertical((int) ly);
			if (lx < layout.getLineLeft(line) || lx > layout.getLineRight(line)) {
				continue;
			}
			int offset = layout.getOffsetForHorizontal(line, lx);
			Spanned text = (Spanned) layout.getText();
			ClickableSpan[] links = text.getSpans(offset, offset, ClickableSpan.class);
			if (links.length == 0) {
				continue;
			}
			if (press) {
				mPressedLink = links[0];
				mPressedBlock = block;
				layout.getSelectionPath(text.getSpanStart(links[0]), text.getSpanEnd(links[0]), mPressedPath);
				invalidate();
			}
			return links[0];
		}
		return null;
	}

	private void resetPressedLink() {
		if (mPressedLink != null) {
			mPressedLink = null;
			mPressedBlock = null;
			mPressedPath.reset();
			invalidate();
		}
	}
}
