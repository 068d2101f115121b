/*
 * Fills each line's whole box, from left to right and top to bottom, with one fixed color. It then
 * restores the shared paint's original color so the line's text is drawn unaffected.
 */
package com.mt.app.spaces.html.spans;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.style.LineBackgroundSpan;

public class ParagraphBackgroundSpan implements LineBackgroundSpan {

    private final int color;

    public ParagraphBackgroundSpan(int color) {
        this.color = color;
    }

    @Override
    public void drawBackground(Canvas c, Paint p, int left, int right, int top, int baseline, int bottom, CharSequence text, int start, int end, int lnum) {
        int paintColor = p.getColor();
        p.setColor(color);
        c.drawRect(new Rect(left, top, right, bottom), p);
        p.setColor(paintColor);
    }
}
