/*
 * Square grid cell used when picking files. An image fills the cell, a checkbox sits in the
 * top-right corner, and a translucent strip along the bottom holds a one-line name and a count.
 * Children are drawn in the order they are added, so the overlay covers the image, the strip and
 * both texts, with only the checkbox above it. onMeasure sizes everything from the width and saves
 * it in mWidth and mHeight, and onLayout places the children from those fields and their measured
 * sizes. setDark, applied at construction, and setLight switch the strip and text colours.
 */
package com.mt.app.spaces.widgets;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.mt.app.spaces.R;
import com.mt.app.spaces.classes.Toolkit;

@TargetApi(9)
public class FilePickCell extends ViewGroup {

    private static int num = 0;

    /**
     * Check margin
     */
    private static final int CHECK_MARGIN = 0;

    /**
     * Gap between the texts and the cell edges, and between the name and the count.
     */
    private static final int PADDING = Toolkit.dp(4);

    private SquareImageView mSquareImageView;
    private TextView mTextView;
    private TextView mCountView;
    private View mOverlay;
    private View mInfo;

    private CheckBox mCheckBox;

    public FilePickCell(Context context) {
        super(context);
        init();
    }

    public FilePickCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FilePickCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @SuppressLint("NewApi")
    public FilePickCell(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        init();
    }

    private void init() {
        mSquareImageView = new SquareImageView(getContext());
        mSquareImageView.setId(R.id.image);
        mSquareImageView.setImageResource(R.drawable.no_image);
        addView(mSquareImageView);

        mInfo = new View(getContext());
        addView(mInfo);

        mTextView = new TextView(getContext());
        mTextView.setId(R.id.text);
        mTextView.setTextSize(12);
        mTextView.setLines(1);
        mTextView.setEllipsize(TextUtils.TruncateAt.END);
        addView(mTextView);

        mCountView = new TextView(getContext());
        mCountView.setId(R.id.count);
        mCountView.setTextSize(12);

        addView(mCountView);

        mOverlay = new View(getContext());
        mOverlay.setBackgroundResource(R.drawable.overlay_dark);
        addView(mOverlay);

        mCheckBox = new CheckBox(getContext());
        mCheckBox.setId(R.id.check);
        mCheckBox.setFocusable(false);
        mCheckBox.setFocusableInTouchMode(false);
        addView(mCheckBox);

        setDark();

    }

    private int mWidth;
    private int mHeight;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        mWidth = mHeight = 0;

        // The height is taken from the width spec, which makes the cell square: a width of 300
        // gives a 300x300 cell whatever height the parent offers.
        mWidth = mHeight = MeasureSpec.getSize(widthMeasureSpec);

        widthMeasureSpec = MeasureSpec.makeMeasureSpec(mWidth, MeasureSpec.EXACTLY);
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(mHeight, MeasureSpec.EXACTLY);

        mSquareImageView.measure(widthMeasureSpec, heightMeasureSpec);
        mOverlay.measure(widthMeasureSpec, heightMeasureSpec);

        // UNSPECIFIED lets the count and the checkbox take their natural size.
        int fixWidth = MeasureSpec.makeMeasureSpec(mWidth, MeasureSpec.UNSPECIFIED);
        int fixHeight = MeasureSpec.makeMeasureSpec(mHeight, MeasureSpec.UNSPECIFIED);

        mCountView.measure(fixWidth, fixHeight);
        mCheckBox.measure(fixWidth, fixHeight);


        // The name gets the width left over after the count and three paddings (left edge, gap,
        // right edge). With a width of 300, a count 40 wide and a PADDING of 12, that is 300 - 40
        // - 36 = 224.
        fixWidth = MeasureSpec.makeMeasureSpec(mWidth - mCountView.getMeasuredWidth() - PADDING - PADDING - PADDING, MeasureSpec.EXACTLY);

        mTextView.measure(fixWidth, fixHeight);

        // The strip's height is the taller of the two texts plus padding above and below.
        int maxHeight = Math.max(mTextView.getMeasuredHeight(), mCountView.getMeasuredHeight()) + PADDING + PADDING;

        fixWidth = MeasureSpec.makeMeasureSpec(mWidth, MeasureSpec.EXACTLY);
        fixHeight = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.EXACTLY);

        mInfo.measure(fixWidth, fixHeight);

        setMeasuredDimension(mWidth, mHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Children are repositioned on every pass, as a text change remeasures them without
        // changing this view's bounds.
        mSquareImageView.layout(0, 0, mWidth, mHeight);
        mOverlay.layout(0, 0, mWidth, mHeight);

        // The name is anchored bottom-left, inside the padding.
        mTextView.layout(PADDING, mHeight - mTextView.getMeasuredHeight() - PADDING, mTextView.getMeasuredWidth() + PADDING, mHeight - PADDING);
        mCountView.layout(mWidth - mCountView.getMeasuredWidth() - PADDING, mWidth - mCountView.getMeasuredHeight() - PADDING, mWidth - PADDING, mHeight - PADDING);
        // The strip spans the full width at the bottom, as tall as onMeasure made it.
        mInfo.layout(0, mHeight - mInfo.getMeasuredHeight(),  mWidth, mHeight);

        // CHECK_MARGIN is 0, so the checkbox sits flush against the top-right corner.
        mCheckBox.layout(mWidth - CHECK_MARGIN - mCheckBox.getMeasuredWidth(), 0 + CHECK_MARGIN, mWidth - CHECK_MARGIN, mCheckBox.getMeasuredHeight() + CHECK_MARGIN);

    }

    public void setLight() {
        // Alpha 0x80 makes the strip half-transparent white with the main text colour, while
        // setDark uses half-transparent black with white text.
        mInfo.setBackgroundColor(0x80ffffff);
        int color = getContext().getResources().getColor(R.color.mainTextColor);
        mTextView.setTextColor(color);
        mCountView.setTextColor(color);
    }

    public void setDark() {
        mInfo.setBackgroundColor(0x80000000);
        int color = getContext().getResources().getColor(android.R.color.white);
        mTextView.setTextColor(color);
        mCountView.setTextColor(color);
    }

    /**
     * GONE hides only the strip background; the name and count are separate views and stay
     * visible.
     */
    public void setInfoVisibility(boolean visible) {
        mInfo.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

}
