/*
 * Stand-in for ColorPickerView (its artifact is not served by any registry): a hue strip over a
 * brightness strip; a touch picks the colour under the finger, getColor() returns it.
 */
package com.github.danielnilsson9.colorpickerview.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

public class ColorPickerView extends View {
    private final Paint mPaint = new Paint();
    private int mColor = Color.BLACK;

    public ColorPickerView(Context context) {
        super(context);
        setMinimumHeight((int) (160 * context.getResources().getDisplayMetrics().density));
    }

    public int getColor() {
        return mColor;
    }

    private int colorAt(float x, float y) {
        float hue = 360f * Math.max(0, Math.min(1, x / Math.max(1, getWidth())));
        float value = 1f - Math.max(0, Math.min(1, y / Math.max(1, getHeight())));
        return Color.HSVToColor(new float[]{hue, 1f, value});
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight(), step = 8;
        for (int x = 0; x < w; x += step)
            for (int y = 0; y < h; y += step) {
                mPaint.setColor(colorAt(x, y));
                canvas.drawRect(x, y, x + step, y + step, mPaint);
            }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mColor = colorAt(event.getX(), event.getY());
        return true;
    }
}
