/*
 * Draws a filled circle in the view's bottom-right corner with a white count number centred inside
 * it. setup creates the paints and an initial layout for the count, and setCount rebuilds that
 * StaticLayout. onDraw draws the circle, then translates the canvas so the layout's text sits at
 * the circle's centre.
 */
package com.mt.app.spaces.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.mt.app.spaces.R;
import com.mt.app.spaces.classes.Toolkit;

public class RoundCountView extends View {

    private static final int DEFAULT_RADIUS = Toolkit.dpToPx(12);
    private static final int TEXT_SIZE = Toolkit.spToPx(10.0f);
    private static final int THREE_SYMBOLS_TEXT_SIZE_DIFF = Toolkit.spToPx(2.0f);

    private Paint mPaint;
    private TextPaint mTextPaint;

    private int mRadius = DEFAULT_RADIUS;
    private int mTextSize = TEXT_SIZE;
    private int mCount = 0;

    private StaticLayout mNewLayout;

    public RoundCountView(Context context) {
        super(context);
        setup();
    }

    public RoundCountView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    private void setup() {
        mPaint = new Paint();
        mPaint.setColor(getResources().getColor(R.color.contact_view_unread_in_circle));
        mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setTextSize(mCount > 99 ? (mTextSize - THREE_SYMBOLS_TEXT_SIZE_DIFF) : mTextSize);
        mTextPaint.setColor(0xFFFFFFFF);

        // Builds a layout for "0" two radii wide so onDraw has text to draw before setCount runs.
        mNewLayout = new StaticLayout(Integer.toString(mCount), mTextPaint, mRadius * 2, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
    }

    @Override
    public void onDraw(Canvas canvas) {
        canvas.drawCircle(getMeasuredWidth() - mRadius, getMeasuredHeight() - mRadius, mRadius, mPaint);

        // Centres text on the circle centre: with width 48, radius 12 and a 10-pixel line, x is 48
        // - 12 - 5 = 31.
        int xPos = (int)(getMeasuredWidth() - mRadius - Toolkit.getMaxLineWidth(mNewLayout) * 0.5);
        int yPos = (int)(getMeasuredHeight() - mRadius - mNewLayout.getHeight() * 0.5);

        canvas.save();
        canvas.translate(xPos, yPos);
        mNewLayout.draw(canvas);
        canvas.restore();
    }

    public RoundCountView setRadius(int radius) {
        this.mRadius = radius;
        this.mTextSize = radius - 1;
        return this;
    }

    public RoundCountView setCount(int count) {
        this.mCount = count;
        // Uses the current mRadius as the layout width, so setRadius must come first for a new
        // radius to apply.
        mNewLayout = new StaticLayout(Integer.toString(mCount), mTextPaint, mRadius * 2, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
        return this;
    }

}
