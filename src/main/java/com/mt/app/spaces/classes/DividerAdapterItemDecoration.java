/*
 * Draws divider drawables between RecyclerView children, like its parent class. In vertical lists
 * it also asks the adapter's isItem check for each child and draws no line for children that fail
 * it. Every child still gets the same trailing space from getItemOffsets, so a skipped child
 * leaves an empty gap instead of a line.
 */
package com.mt.app.spaces.classes;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.mt.app.spaces.R;
import com.mt.app.spaces.adapters.BaseRecyclerAdapter;

/**
 * This class select only models with 'item'
 */
public class DividerAdapterItemDecoration extends DividerItemDecoration {

    /**
     * Adapter asked about each visible child view while vertical dividers are drawn.
     */
    private BaseRecyclerAdapter<?, ?> mAdapter;

    /**
     * Uses a vertical list, no margin and the app's list_divider drawable.
     */
    public DividerAdapterItemDecoration(Context context, BaseRecyclerAdapter<?, ?> adapter) {
        this(context, VERTICAL_LIST, 0, adapter);
    }

    public DividerAdapterItemDecoration(Context context, int orientation, int margin, BaseRecyclerAdapter<?, ?> adapter) {
        // Loads the divider from app resources instead of the theme's listDivider attribute, which
        // the parent's three-argument constructor reads.
        super(context, orientation, margin, context.getResources().getDrawable(R.drawable.list_divider));
        mAdapter = adapter;
    }

    public DividerAdapterItemDecoration(Context context, int orientation, int margin, Drawable divider, BaseRecyclerAdapter<?, ?> adapter) {
        super(context, orientation, margin, divider);
        mAdapter = adapter;
    }

    @Override
    public void drawVertical(Canvas c, RecyclerView parent) {
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            // Only children the adapter reports as items get a line; the space reserved for the
            // others stays empty.
            if (mAdapter.isItem(child)) {
                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child
                        .getLayoutParams();
                // The line sits halfway into the margin gap; e.g. child bottom 100, bottomMargin 0
                // and mMargin 9 give top 104, since 9 / 2 is 4 in integer division.
                final int top = child.getBottom() + params.bottomMargin + mMargin / 2;
                final int bottom = top + mDivider.getIntrinsicHeight();
                mDivider.setBounds(left, top, right, bottom);
                mDivider.draw(c);
            }
        }
    }

    @Override
    public void drawHorizontal(Canvas c, RecyclerView parent) {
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

    /**
     * Reserves the same space as the parent: one divider plus the margin after each child, below
     * it in vertical lists and to its right otherwise.
     */
    @Override
    public void getItemOffsets(Rect outRect, int itemPosition, RecyclerView parent) {
        if (mOrientation == VERTICAL_LIST) {
            outRect.set(0, 0, 0, mDivider.getIntrinsicHeight() + mMargin);
        } else {
            outRect.set(0, 0, mDivider.getIntrinsicWidth() + mMargin, 0);
        }
    }
}
