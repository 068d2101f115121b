/*
 * Draws a ring as a faint full-circle track with a brighter arc on top, sized to the smaller side
 * of the bounds. While stopped, the arc's sweep comes from the level. Once started, a
 * self-rescheduling Runnable invalidates about every 33 ms, and each draw places a fixed quarter
 * arc by the current uptime. setAlpha scales the colour's own alpha, so the default colour never
 * becomes fully opaque.
 */
package com.mt.app.spaces.classes;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

/**
 * A ring for ProgressBar. As a progress drawable its arc follows the level (0..10000, set by
 * ProgressBar); as an indeterminate drawable ProgressBar starts it and a quarter arc rotates.
 */
public class CircularProgressDrawable extends Drawable implements Animatable {

	private static final int DEFAULT_COLOR = 0xCCFFFFFF;
	private static final int MAX_LEVEL = 10000;
	/** One turn per second, redrawn about 30 times a second. */
	private static final int TURN_DURATION = 1000;
	private static final int FRAME_DELAY = 1000 / 30;

	private final Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mOval = new RectF();
	private final int mColor;
	private int mAlpha = 255;
	private boolean mRunning = false;

	public CircularProgressDrawable() {
		this(DEFAULT_COLOR);
	}

	public CircularProgressDrawable(int color) {
		mColor = color;
		mTrackPaint.setStyle(Paint.Style.STROKE);
		mArcPaint.setStyle(Paint.Style.STROKE);
		mArcPaint.setStrokeCap(Paint.Cap.ROUND);
		updateColors();
	}

	private void updateColors() {
		// The colour's own alpha (top byte) is scaled by mAlpha. For example, 0xCC = 204 at
		// setAlpha(128) gives 204 * 128 / 255 = 102 for the arc and 34 for the track.
		int alpha = (mColor >>> 24) * mAlpha / 255;
		mArcPaint.setColor(mColor);
		mArcPaint.setAlpha(alpha);
		// The track is the same colour at a third of its alpha.
		mTrackPaint.setColor(mColor);
		mTrackPaint.setAlpha(alpha / 3);
	}

	@Override
	public void draw(Canvas canvas) {
		Rect bounds = getBounds();
		float size = Math.min(bounds.width(), bounds.height());
		if (size <= 0) {
			return;
		}
		// The stroke is a twelfth of the side, at least 1 px, and the radius leaves half a stroke
		// inside each edge. A 48 px box gives stroke 4 and radius 22, so the ring stays within its
		// bounds.
		float stroke = Math.max(1.0F, size / 12);
		mTrackPaint.setStrokeWidth(stroke);
		mArcPaint.setStrokeWidth(stroke);
		float radius = (size - stroke) / 2;
		mOval.set(bounds.exactCenterX() - radius, bounds.exactCenterY() - radius, bounds.exactCenterX() + radius, bounds.exactCenterY() + radius);

		canvas.drawOval(mOval, mTrackPaint);
		if (mRunning) {
			// The angle is the elapsed fraction of the current one-second turn: 250 ms in gives
			// 90, and the arc then starts at 0 (three o'clock), because -90 is the top.
			float start = 360.0F * (SystemClock.uptimeMillis() % TURN_DURATION) / TURN_DURATION;
			canvas.drawArc(mOval, start - 90, 90, false, mArcPaint);
		} else {
			// Level 2500 gives a 90 degree sweep, drawn clockwise from the top; level 0 draws only
			// the track.
			float sweep = 360.0F * getLevel() / MAX_LEVEL;
			if (sweep > 0) {
				canvas.drawArc(mOval, -90, sweep, false, mArcPaint);
			}
		}
	}

	@Override
	protected boolean onLevelChange(int level) {
		invalidateSelf();
		// True reports that the look changed with the level.
		return true;
	}

	@Override
	public void setAlpha(int alpha) {
		mAlpha = alpha;
		updateColors();
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		mTrackPaint.setColorFilter(colorFilter);
		mArcPaint.setColorFilter(colorFilter);
		invalidateSelf();
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public void start() {
		// Without this guard, a second start would post a second frame chain and double the redraw
		// rate.
		if (mRunning) {
			return;
		}
		mRunning = true;
		scheduleSelf(mFrame, SystemClock.uptimeMillis() + FRAME_DELAY);
		invalidateSelf();
	}

	@Override
	public void stop() {
		mRunning = false;
		unscheduleSelf(mFrame);
		invalidateSelf();
	}

	@Override
	public boolean isRunning() {
		return mRunning;
	}

	/**
	 * One animation frame: redraw and schedule the next while running.
	 */
	private final Runnable mFrame = new Runnable() {
		@Override
		public void run() {
			// A frame posted before stop() may still run, so it only reschedules while running;
			// this ends the chain.
			if (mRunning) {
				invalidateSelf();
				scheduleSelf(this, SystemClock.uptimeMillis() + FRAME_DELAY);
			}
		}
	};
}
