/*
 * A quote span whose leading margin is always a 4dp stripe plus a 4dp gap; only the stripe is
 * painted, in the span's color. The Parcel constructor and CREATOR let the span be rebuilt from a
 * Parcel.
 */
package com.mt.app.spaces.html.spans;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Layout;
import android.text.style.QuoteSpan;

import com.mt.app.spaces.classes.Toolkit;

public class SpacesQuoteSpan extends QuoteSpan {
    private static final int STRIPE_WIDTH = Toolkit.dpToPx(4);
    private static final int GAP_WIDTH = Toolkit.dpToPx(4);

    public SpacesQuoteSpan() {
        super();
    }

    public SpacesQuoteSpan(int color) {
        super(color);
    }

    public SpacesQuoteSpan(Parcel src) {
        super(src);
    }

    @Override
    public int getLeadingMargin(boolean first) {
        return STRIPE_WIDTH + GAP_WIDTH;
    }

    @Override
    public void drawLeadingMargin(Canvas c, Paint p, int x, int dir, int top, int baseline, int bottom, CharSequence text, int start, int end, boolean first, Layout layout) {
        Paint.Style style = p.getStyle();
        int paintColor = p.getColor();

        p.setStyle(Paint.Style.FILL);
        p.setColor(getColor());

        // dir is 1 or -1, so in right-to-left paragraphs the stripe extends to the left of x.
        c.drawRect(x, top, x + dir * STRIPE_WIDTH, bottom, p);

        // The style and color are restored because the same paint is used next to draw the quoted
        // text.
        p.setStyle(style);
        p.setColor(paintColor);
    }

    public static final Parcelable.Creator<SpacesQuoteSpan> CREATOR = new Parcelable.Creator<SpacesQuoteSpan>() {
        @Override
        public SpacesQuoteSpan createFromParcel(Parcel parcel) {
            return new SpacesQuoteSpan(parcel);
        }

        @Override
        public SpacesQuoteSpan[] newArray(int i) {
            return new SpacesQuoteSpan[i];
        }
    };
}
