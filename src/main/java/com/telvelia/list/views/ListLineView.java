/*
 * A FrameLayout that can be collapsed in place: while hidden it measures itself as 1 by 1 pixel
 * instead of measuring its children. show and hide flip a flag and request a new layout only when
 * the state really changes.
 */
package com.telvelia.list.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ListLineView extends FrameLayout {
    /**
     * Visible by default, so a new view measures normally.
     */
    private boolean mVisible = true;

    public ListLineView(Context context) {
        super(context);
    }

    public ListLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListLineView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void show() {
        if (mVisible) return;
        mVisible = true;
        requestLayout();
    }

    public void hide() {
        if (!mVisible) return;
        mVisible = false;
        requestLayout();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Children are not measured while hidden.
        if (mVisible) super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        else setMeasuredDimension(1, 1);
    }
}
