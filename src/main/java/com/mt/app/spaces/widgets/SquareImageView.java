/*
 * ImageView that forces its height to equal its measured width, making a square whose size follows
 * the width it is given.
 */
package com.mt.app.spaces.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

@TargetApi(9)
public class SquareImageView extends AppCompatImageView {

    public SquareImageView(Context context) {
        super(context);
    }

    public SquareImageView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public SquareImageView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Keeps the width from the normal pass; a 120 by 80 result becomes 120 by 120.
        setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());

    }
}
