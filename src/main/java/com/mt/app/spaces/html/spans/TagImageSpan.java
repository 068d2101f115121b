/*
 * An image span that carries an arbitrary tag object and paints a background rectangle behind the
 * image. The rectangle's color is the background color that the text's character styles would
 * apply over the image's range. getSize stores the width it returns, and draw reuses that width
 * for the rectangle, so the layout must measure the span before drawing it.
 */
package com.mt.app.spaces.html.spans;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.ImageSpan;

public class TagImageSpan extends ImageSpan {

    /**
     * An opaque object held for callers through getTag and setTag; the span itself never reads it.
     */
    private Object mTag;

    private int mSize;

    public TagImageSpan(Drawable b) {
        super(b);
    }

    public TagImageSpan(Context context, Bitmap b) {
        super(context, b);
    }

    public TagImageSpan(Drawable b, int verticalAlignment) {
        super(b, verticalAlignment);
    }

    public TagImageSpan(Drawable b, String source) {
        super(b, source);
    }

    public TagImageSpan(Context context, Uri uri) {
        super(context, uri);
    }

    public TagImageSpan(Context context, int resourceId) {
        super(context, resourceId);
    }

    public TagImageSpan(Context context, Bitmap b, int verticalAlignment) {
        super(context, b, verticalAlignment);
    }

    public TagImageSpan(Drawable b, String source, int verticalAlignment) {
        super(b, source, verticalAlignment);
    }

    public TagImageSpan(Context context, Uri uri, int verticalAlignment) {
        super(context, uri, verticalAlignment);
    }

    public TagImageSpan(Context context, int resourceId, int verticalAlignment) {
        super(context, resourceId, verticalAlignment);
    }

    public Object getTag() {
        return mTag;
    }

    public void setTag(Object mTag) {
        this.mTag = mTag;
    }

    public int getSize(Paint paint, CharSequence text,
            int start, int end,
            Paint.FontMetricsInt fm) {
        mSize = super.getSize(paint, text, start, end, fm);
        return mSize;
    }

    public void draw(Canvas canvas, CharSequence text,
            int start, int end, float x,
            int top, int y, int bottom, Paint paint) {
        if (text instanceof Spanned) {
            CharacterStyle[] chars = ((Spanned) text).getSpans(start, end, CharacterStyle.class);
            // A new TextPaint starts with bgColor 0, so if no style sets a background, the
            // rectangle is drawn fully transparent.
            TextPaint tpaint = new TextPaint();
            // Styles are applied in the order getSpans returns them, so a later style's bgColor
            // replaces an earlier one's.
            for (CharacterStyle ch: chars) {
                ch.updateDrawState(tpaint);
            }
            Paint p = new Paint();
            p.setColor(tpaint.bgColor);
            canvas.drawRect(x, top, x+mSize, bottom, p);
        }
        // The image is drawn after the rectangle so that it sits on top of it.
        super.draw(canvas, text, start, end, x, top, y, bottom, paint);
    }
}
