/*
 * Extends the platform ListView so that a bottom-stacked list keeps its last visible row in place
 * when it shrinks. onLayout compares the new height with the one stored on the previous pass and,
 * on a shrink, re-anchors that row after layout.
 */
package com.telvelia.list.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class ListView extends android.widget.ListView implements HeaderFooterAbsListView {

    /**
     * -1 means no layout pass has stored a height yet.
     */
    private int height = -1;

    public ListView(Context context) {
        super(context);
    }

    public ListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (!isStackFromBottom()) {
            super.onLayout(changed, l, t, r, b);
        } else {
            View container = getChildAt(getChildCount() - 1);
            // Plain layout when there are no children, no earlier height, no change, or no shrink;
            // errors here are only printed.
            if (container == null || height <= 0 || !changed || ((b - t) >= height)) {
                try {
                    super.onLayout(changed, l, t, r, b);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Example: old height 800 and last child top 700 give dif 100; new height 500
                // gives offset 400, placing that row 100 px above the new bottom, less the top
                // padding.
                int dif = height - container.getTop();
                final int scrollTo = getLastVisiblePosition();
                super.onLayout(changed, l, t, r, b);
                final int offset = (b - t) - dif;
                // Posted so the selection runs after the current layout pass has finished.
                post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            setSelectionFromTop(scrollTo, offset - getPaddingTop());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
        // Stored on every pass, top-stacked ones included, so the next comparison uses the latest
        // height.
        height = b - t;
    }
}
