/*
 * Draws its text in one fixed color, then a dashed line just below the baseline across the
 * measured width of a separately supplied string. The dash and gap lengths come from dimension
 * resources and are rescaled on each draw so the dash pattern fits that width. The layout calls
 * getSize to get the text width before it calls draw.
 */
package com.mt.app.spaces.html.spans;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.style.ReplacementSpan;

import com.mt.app.spaces.R;
import com.mt.app.spaces.SpacesApp;

public class DottedUnderlineSpan extends ReplacementSpan {

    private Paint mPaint;
    private float mSpanLength;
    private String mSpan;
    private int mWidth;
    private int color;

    private boolean mLengthIsCached = false;

    /**
     * These dimensions are read once, when the class loads, so SpacesApp must already have an
     * instance the first time this class is used.
     */
    private static final float mStrokeWidth = SpacesApp.getInstance().getResources().getDimension(R.dimen.stroke_width);
    private static final float mDashPathEffect = SpacesApp.getInstance().getResources().getDimension(R.dimen.dash_path_effect);
    private static final float mDashPathEffectFill = SpacesApp.getInstance().getResources().getDimension(R.dimen.dash_path_effect_fill);
    private static final float mOffsetY = SpacesApp.getInstance().getResources().getDimension(R.dimen.offset_y);


    public DottedUnderlineSpan(int color, String span) {
        this.color = color;
        mPaint = new Paint();
        mPaint.setColor(color);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(mStrokeWidth);
        mSpan = span;
    }

    @Override
    public int getSize(Paint paint, CharSequence charSequence, int i, int i1, Paint.FontMetricsInt fontMetricsInt) {
        mWidth = (int) paint.measureText(charSequence, i, i1);
        return mWidth;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        // The caller's paint is recolored here and stays that way after draw returns.
        paint.setColor(color);
        float yf = y;
        canvas.drawText(text, start, end, x, yf, paint);
        // The underline length comes from mSpan, measured with the caller's paint, not from the
        // start..end range of the drawn text.
        if (!mLengthIsCached) {
            mSpanLength = paint.measureText(mSpan);
        }
        // Example with dash 4, gap 2 and length 25: mod = 25 % 6 - 4 = -3 and count = 25 / 6 + 1 =
        // 5. That gives pecent = -3 / 5 * 2 = -1.2, so the dash becomes 4 - 0.8 = 3.2 and the gap
        // becomes 2 - 0.4 = 1.6.
        float mod = mSpanLength % (mDashPathEffectFill + mDashPathEffect);
        mod -= mDashPathEffectFill;
        int count = (int) mSpanLength / (int) (mDashPathEffectFill + mDashPathEffect);
        count++;
        float realPathFill;
        float realPathEffect;
        float pecent = mod / count;
        pecent *= 2;
        realPathFill = mDashPathEffectFill;
        realPathFill += pecent * (mDashPathEffectFill / (mDashPathEffectFill + mDashPathEffect));
        realPathEffect = mDashPathEffect;
        realPathEffect += pecent * (mDashPathEffect / (mDashPathEffectFill + mDashPathEffect));
        // The intervals are {dash, gap}, and phase 0 makes the line start with a dash.
        mPaint.setPathEffect(new DashPathEffect(new float[] {realPathFill, realPathEffect}, 0));
        Path path = new Path();
        // The line runs mOffsetY below the baseline y, from x to x plus the underline length.
        path.moveTo(x, yf + mOffsetY);
        path.lineTo(x + mSpanLength, yf + mOffsetY);
        canvas.drawPath(path, mPaint);
    }

}
