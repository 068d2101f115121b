package com.mt.app.spaces.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.ColorRes;
import android.text.Layout.Alignment;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.mt.app.spaces.R;
import com.mt.app.spaces.classes.Toolkit;
import com.mt.app.spaces.classes.base.Command;

public class RoundCountView extends View {

    /**
     * Pixel values come from dp/sp once, when the class loads. A radius of 12dp gives a 24dp-wide
     * text layout.
     */
    private static final int DEFAULT_RADIUS = Toolkit.dpToPx(12);
    private static final int TEXT_SIZE = Toolkit.spToPx(10.0f);
    private static final int THREE_SYMBOLS_TEXT_SIZE_DIFF = Toolkit.spToPx(2.0f);

    private int mRadius = DEFAULT_RADIUS;
    private int mTextSize = TEXT_SIZE;
    private Paint mPaint;
    private TextPaint mTextPaint;
    private int mCount = 0;
    private int mColor = 0;
    private boolean mCanTouch = false;
    private StaticLayout mNewLayout;
    private Command mClickCommand;

    public RoundCountView(Context context) {
        super(context);
        setup();
    }

    public RoundCountView(Context context, @ColorRes int colorRes) {
        super(context);
        mColor = getResources().getColor(colorRes);
        setup();
    }

    public RoundCountView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs != null) {
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.RoundCountView);
            // Index 0 is the first attribute in R.styleable.RoundCountView. Without it the default
            // unread color is used.
            mColor = typedArray.getColor(0, getResources().getColor(R.color.contact_view_unread_in_circle));
        }
        setup();
    }

    /**
     * Rebuilds both paints and the text layout with the normal colors, a filled circle with white
     * text. Counts above 99 use text 2sp smaller so three digits fit in the circle.
     */
    private void setup() {
        mPaint = new Paint();
        // A color of 0 means unset here, so a fully transparent color can't be chosen and falls
        // back to the default.
        mPaint.setColor(mColor != 0 ? mColor : getResources().getColor(R.color.contact_view_unread_in_circle));
        mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setTextSize(mCount > 99 ? mTextSize - THREE_SYMBOLS_TEXT_SIZE_DIFF : mTextSize);
        mTextPaint.setColor(Color.WHITE);
        mNewLayout = new StaticLayout(Integer.toString(mCount), mTextPaint, mRadius * 2, Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
        setFocusableInTouchMode(true);
    }

    /**
     * The pressed look swaps the colors: a white circle with text in the unread color.
     */
    private void setupFocused() {
        mPaint = new Paint();
        mPaint.setColor(Color.WHITE);
        mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setTextSize(mCount > 99 ? mTextSize - THREE_SYMBOLS_TEXT_SIZE_DIFF : mTextSize);
        mTextPaint.setColor(getResources().getColor(R.color.contact_view_unread_in_circle));
        mNewLayout = new StaticLayout(Integer.toString(mCount), mTextPaint, mRadius * 2, Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
        setFocusableInTouchMode(true);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Integer halves of the measured size place the circle's center. The circle isn't clipped
        // to the view if the radius exceeds them.
        canvas.drawCircle(getMeasuredWidth() / 2, getMeasuredHeight() / 2, mRadius, mPaint);
        final double centerX = getMeasuredWidth() / 2;
        final double layoutX = Toolkit.getMaxLineWidth(mNewLayout);
        // Centers the text by its widest line and full layout height, not by the font baseline.
        double textX = centerX - layoutX * .5D;
        final double centerY = getMeasuredHeight() / 2;
        final double layoutY = mNewLayout.getHeight();
        double textY = centerY - layoutY * .5D;
        canvas.save();
        canvas.translate((int) textX, (int) textY);
        mNewLayout.draw(canvas);
        canvas.restore();
    }

    /**
     * The text size becomes radius minus 1, so radius 12 gives size 11. It only applies when setup
     * or setupFocused next builds the paint.
     */
    public RoundCountView setRadius(int r) {
        mRadius = r;
        mTextSize = mRadius - 1;
        return this;
    }

    /**
     * The layout is rebuilt and redrawn only when the value actually changes.
     */
    public RoundCountView setCount(int c) {
        final boolean update = mCount != c;
        mCount = c;
        if (update) {
            mNewLayout = new StaticLayout(Integer.toString(mCount), mTextPaint, mRadius * 2, Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
            invalidate();
        }
        return this;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touch is ignored unless canTouch(true) was called, so events pass to the parent.
        if (!mCanTouch) {
            return false;
        }
        final boolean result;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Press shows the swapped colors. Release restores them and clicks. Cancel
                // restores them without a click.
                setFocused();
                result = true;
                break;
            case MotionEvent.ACTION_UP:
                setUnfocused();
                performClick();
                result = true;
                break;
            case MotionEvent.ACTION_CANCEL:
                setUnfocused();
                result = true;
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    /**
     * Guards against re-entry: if the command calls performClick again, the nested call skips the
     * command.
     */
    boolean clickInProcess = false;

    @Override
    public boolean performClick() {
        if (clickInProcess) {
            return super.performClick();
        }
        clickInProcess = true;
        if (mClickCommand != null) {
            mClickCommand.execute();
        }
        clickInProcess = false;
        return super.performClick();
    }

    public void setFocused() {
        setupFocused();
        invalidate();
    }

    public void setUnfocused() {
        setup();
        invalidate();
    }

    public void setClickCommand(Command c) {
        mClickCommand = c;
    }

    public void canTouch(boolean isCan) {
        mCanTouch = isCan;
    }
}
