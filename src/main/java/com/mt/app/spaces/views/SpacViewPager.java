/*
 * A ViewPager that ignores all touch input while it is disabled. Any exception thrown while the
 * pager decides whether to intercept a touch counts as not intercepting.
 */
package com.mt.app.spaces.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class SpacViewPager extends ViewPager {

    public SpacViewPager(Context context) {
        super(context);
    }

    public SpacViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // The exception is caught and false is returned, so the touch passes on to the child views
        // instead of crashing the touch dispatch.
        try {
            return isEnabled() && super.onInterceptTouchEvent(event);
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false when disabled means the pager neither consumes nor pages on touches.
        return isEnabled() && super.onTouchEvent(event);
    }
}
