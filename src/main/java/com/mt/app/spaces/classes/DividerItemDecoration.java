/*
 * Decorates a RecyclerView with a divider drawable after every laid-out child, below it in a
 * vertical list or to its right in a horizontal one. getItemOffsets reserves room for the divider
 * plus a margin. onDraw then calls drawVertical or drawHorizontal, chosen by orientation, to paint
 * into that room. Subclasses share mDivider, mOrientation and mMargin and can override either draw
 * method.
 */
package com.mt.app.spaces.classes;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Reuses LinearLayoutManager's constants so callers can pass the layout manager's own
     * orientation value.
     */
    public static final int HORIZONTAL_LIST = LinearLayoutManager.HORIZONTAL;
    public static final int VERTICAL_LIST = LinearLayoutManager.VERTICAL;
    /**
     * Theme attribute read by the three-argument constructor to find the platform's default list
     * divider.
     */
    private static final int[] ATTRS = new int[] { android.R.attr.listDivider };
    protected Drawable mDivider;
    protected int mOrientation;
    /**
     * Extra pixels of gap after each item; half of it, rounded down, comes before the divider
     * line.
     */
    protected int mMargin;

    public DividerItemDecoration(Context context, int orientation, int margin) {
        // Resolves the divider from the context's theme; the TypedArray is recycled right after
        // the drawable is taken, so it must not be used afterwards.
        TypedArray a = context.obtainStyledAttributes(ATTRS);
        mDivider = a.getDrawable(0);
        mMargin = margin;
        a.recycle();
        // Runs after the fields are set; an invalid orientation throws here, so construction
        // fails.
        setOrientation(orientation);
    }

    public DividerItemDecoration(Context context, int orientation, int margin, Drawable divider) {
        mDivider = divider;
        mMargin = margin;
        setOrientation(orientation);
    }

    public void setOrientation(int orientation) {
        // Any value other than the two list constants throws, so onDraw and getItemOffsets can
        // treat every non-vertical value as horizontal.
        if (orientation != HORIZONTAL_LIST && orientation != VERTICAL_LIST) {
            throw new IllegalArgumentException("invalid orientation");
        }
        mOrientation = orientation;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent) {
        if (mOrientation == VERTICAL_LIST) {
            drawVertical(c, parent);
        } else {
            drawHorizontal(c, parent);
        }
    }

    public void drawVertical(Canvas c, RecyclerView parent) {
        // The divider spans the parent's width inside its left and right padding.
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child
                    .getLayoutParams();
            // The top edge is the child's bottom plus its layout margin plus half of mMargin; e.g.
            // bottom 200, bottomMargin 4 and mMargin 10 give 209, and a 1px divider ends at 210.
            final int top = child.getBottom() + params.bottomMargin + mMargin / 2;
            final int bottom = top + mDivider.getIntrinsicHeight();
            mDivider.setBounds(left, top, right, bottom);
            mDivider.draw(c);
        }
    }

    public void drawHorizontal(Canvas c, RecyclerView parent) {
        // The divider spans the parent's height inside its top and bottom padding.
        final int top = parent.getPaddingTop();
        final int bottom = parent.getHeight() - parent.getPaddingBottom();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child
                    .getLayoutParams();
            final int left = child.getRight() + params.rightMargin + mMargin / 2;
            final int right = left + mDivider.getIntrinsicWidth();
            mDivider.setBounds(left, top, right, bottom);
            mDivider.draw(c);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, int itemPosition, RecyclerView parent) {
        // Each item reserves the divider size plus mMargin after itself; a 2px divider with
        // mMargin 10 gives 12px below each item in a vertical list.
        if (mOrientation == VERTICAL_LIST) {
            outRect.set(0, 0, 0, mDivider.getIntrinsicHeight() + mMargin);
        } else {
            outRect.set(0, 0, mDivider.getIntrinsicWidth() + mMargin, 0);
        }
    }
}
