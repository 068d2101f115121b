/*
 * Animates every Animatable drawable held in the text's ImageSpans and handles taps on
 * ClickableSpans directly. Animations start when the view is attached and again on each text
 * change, and stop when it is detached. While an animation runs, the drawable's frame scheduling
 * goes through a Handler. That Handler is the application's when an instance exists, otherwise one
 * bound to the main looper. In onTouchEvent, a press on a link selects the link's text range and a
 * release calls its onClick. Any other touch goes to the superclass.
 */
package com.mt.app.spaces.widgets;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.AppCompatTextView;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.mt.app.spaces.SpacesApp;

public class AnimatedTextView extends AppCompatTextView {

	/**
	 * Runs drawable frame callbacks; init does not set it while the view is shown in the layout
	 * editor.
	 */
	private Handler mHandler;

	public AnimatedTextView(Context context){
		super(context);
		init();
	}

	public AnimatedTextView(Context context, AttributeSet attrs){
		super(context, attrs);
		init();
	}

	public AnimatedTextView(Context context, AttributeSet attrs, int defStyleAttr){
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init(){
		if (!isInEditMode()){
			mHandler = (SpacesApp.getInstance() == null) ? new Handler(Looper.getMainLooper()) : SpacesApp.getInstance().getHandler();
		}
	}

	@Override
	@TargetApi(11)
	protected void onDraw(Canvas canvas){
		super.onDraw(canvas);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			if (isTextSelectable()){
				getLayout().draw(canvas);
			}
		}
	}

	@Override
	protected void onAttachedToWindow(){
		super.onAttachedToWindow();
		handleAnimationDrawable(true);
	}

	@Override
	protected void onDetachedFromWindow(){
		super.onDetachedFromWindow();
		handleAnimationDrawable(false);
	}

	/**
	 * Scans the whole text for ImageSpans and acts only on Animatable drawables; text that is not
	 * Spanned leaves everything untouched. Attaching makes this view the drawable's callback, so
	 * its frame requests reach invalidateDrawable and scheduleDrawable here; detaching stops it
	 * and drops that callback.
	 */
	public void handleAnimationDrawable(boolean isAttachedToWindow){
		CharSequence cs = this.getText();
		if (cs instanceof Spanned){
			Spanned s = (Spanned) cs;
			ImageSpan[] spans = s.getSpans(0, s.length(), ImageSpan.class);
			for (ImageSpan span : spans){
				Drawable d = span.getDrawable();
				if (d instanceof Animatable){
					Animatable animatable = (Animatable) d;
					if (isAttachedToWindow){
						// this sets proper callback
						d.setCallback(this);
						d.setVisible(true, true);
						animatable.start();
					} else {
						animatable.stop();
						d.setCallback(null);
					}
				}
			}
		}
	}

	@Override
	public void invalidateDrawable(Drawable drawable){
		super.invalidateDrawable(drawable);
		// The whole view is redrawn, so frames of span drawables appear even though they are not
		// the view's own compound drawables.
		this.invalidate();
	}

	@Override
	public void scheduleDrawable(Drawable who, Runnable what, long when){
		if (who == null || what == null){
			return;
		}
		// Drawable schedule times are uptime-based, which is the clock postAtTime expects.
		mHandler.postAtTime(what, when);
	}

	@Override
	public void unscheduleDrawable(Drawable who, Runnable what){
		if (who == null || what == null){
			return;
		}
		// Removes every pending post of this runnable from the shared handler, whichever drawable
		// scheduled it.
		mHandler.removeCallbacks(what);
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int before, int after){
		super.onTextChanged(text, start, before, after);
		handleAnimationDrawable(true);
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event){

		CharSequence content = getText();
		if (content instanceof Spanned){


			Spanned spanned = (Spanned) content;
			int action = event.getAction();

			// Only press and release are examined; moves and cancels always fall through to the
			// superclass.
			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN){
				int x = (int) event.getX();
				int y = (int) event.getY();

				// Converts the touch point into layout coordinates by removing padding and adding
				// scroll; for example x=50 with left padding 10 and no scroll becomes 40.
				x -= getTotalPaddingLeft();
				y -= getTotalPaddingTop();

				x += getScrollX();
				y += getScrollY();

				Layout layout = getLayout();
				int line = layout.getLineForVertical(y);
				int off = layout.getOffsetForHorizontal(line, x);

				// A zero-length range returns the spans covering that offset; when several
				// overlap, only the first is used.
				ClickableSpan[] link = spanned.getSpans(off, off, ClickableSpan.class);
				if (link.length != 0){
					if (action == MotionEvent.ACTION_UP){
						link[0].onClick(this);
					} else
						if (action == MotionEvent.ACTION_DOWN){
							if (spanned instanceof Spannable){
								Selection.setSelection((Spannable) spanned, spanned.getSpanStart(link[0]), spanned.getSpanEnd(link[0]));
							}
						}

					// Consuming the event keeps the superclass from also handling a tap that
					// landed on a link.
					return true;
				}


			}
		}
		return super.onTouchEvent(event);
	}
}
