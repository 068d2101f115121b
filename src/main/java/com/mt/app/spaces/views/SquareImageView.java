/*
 * An image view whose measured height always equals its measured width, so it is always drawn as a
 * square.
 */
package com.mt.app.spaces.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class SquareImageView extends AppCompatImageView {

    public SquareImageView(Context context) {
        super(context);
    }

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The width comes from the normal measure pass, and the height is then forced to match it,
        // whatever height spec the parent gave.
        setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
    }
}
