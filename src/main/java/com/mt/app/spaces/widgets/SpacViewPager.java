/*
 * ViewPager that ignores touches while disabled, so swipe paging stops without removing the pager.
 */
package com.mt.app.spaces.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

@TargetApi(9)
public class SpacViewPager extends ViewPager {
    public SpacViewPager(Context context) {
        super(context);
    }

    public SpacViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            // Any exception from the pager's interception is swallowed and treated as not
            // intercepting, leaving the event to the children.
            return isEnabled() && super.onInterceptTouchEvent(ev);
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return isEnabled() && super.onTouchEvent(ev);
    }
}
