package com.mt.app.spaces.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * Image view drawn inside a shape: square (0), rounded corners (1) or a circle (2), with a border
 * stroked along the shape. The border is read through getBorderColor and getBorderWidth on each
 * setup, so subclasses can return their own values.
 */
public class CorneredImageView extends AppCompatImageView {

	private int mBorderWidth = 0;
	private int mBorderColor = 0xFFDDDDDD;
	private byte mSquare = 0;
	private int mRadius = -1;
	private int mWidth = -1;
	private int mHeight = -1;

	private Paint mBorderPaint;
	private Path mPath;
	private RectF mRect;

	public CorneredImageView(Context context) {
		super(context);
		init();
	}

	public CorneredImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CorneredImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init() {
		mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mBorderPaint.setStyle(Paint.Style.STROKE);
		mPath = new Path();
		mRect = new RectF();
		// Default corner radius of the rounded mode: 6dp.
		mRadius = (int) Math.ceil(6 * getResources().getDisplayMetrics().density);
		setup();
	}

	public void setBorderWidth(int width) {
		mBorderWidth = width;
		setup();
	}

	public int getBorderColor() {
		return mBorderColor;
	}

	public int getBorderWidth() {
		return mBorderWidth;
	}

	/**
	 * 0 leaves the image square, 1 rounds its corners by the radius, 2 makes it a circle.
	 */
	public void setSquare(byte square) {
		mSquare = square;
		setup();
	}

	public void setRadius(int radius) {
		mRadius = radius;
		setup();
	}

	public void setWidth(int width) {
		mWidth = width;
		requestLayout();
	}

	public void setHeight(int height) {
		mHeight = height;
		requestLayout();
	}

	/**
	 * Rebuilds the border paint and the shape for the current size, then redraws.
	 */
	public void setup() {
		// Also reached from the superclass constructor, before this class has its fields.
		if (mPath == null) {
			return;
		}
		mBorderPaint.setColor(getBorderColor());
		mBorderPaint.setStrokeWidth(getBorderWidth());

		mPath.reset();
		mRect.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
		if (mRect.width() > 0 && mRect.height() > 0) {
			if (mSquare == 2) {
				mPath.addCircle(mRect.centerX(), mRect.centerY(), Math.min(mRect.width(), mRect.height()) / 2, Path.Direction.CW);
			} else if (mSquare == 1) {
				float r = Math.min(mRadius, Math.min(mRect.width(), mRect.height()) / 2);
				mPath.addRoundRect(mRect, r, r, Path.Direction.CW);
			} else {
				mPath.addRect(mRect, Path.Direction.CW);
			}
		}
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (mWidth > 0 && mHeight > 0) {
			setMeasuredDimension(mWidth, mHeight);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			if (mWidth > 0 || mHeight > 0) {
				setMeasuredDimension(mWidth > 0 ? mWidth : getMeasuredWidth(), mHeight > 0 ? mHeight : getMeasuredHeight());
			}
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		setup();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mPath == null || mPath.isEmpty()) {
			super.onDraw(canvas);
			return;
		}
		canvas.save();
		canvas.clipPath(mPath);
		super.onDraw(canvas);
		canvas.restore();
		// The stroke is centred on the clip edge and hides its stairs.
		if (getBorderWidth() > 0) {
			canvas.drawPath(mPath, mBorderPaint);
		}
	}
}
