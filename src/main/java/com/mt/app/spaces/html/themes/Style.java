package com.mt.app.spaces.html.themes;

/**
 * class area style
 *
 */
public class Style {

    /**
     * Holds a Typeface style constant. The default 0 is Typeface.NORMAL.
     */
    private int typeface;
    /**
     * Defaults to 0 until setColor is called.
     */
    private int color;

    /**
     * Assign area color
     * @param color color in integer value
     */
    public void setColor(int color) {
        this.color = color;
    }

    /**
     * Get color of area
     * @return area color
     */
    public int getColor() {
        return color;
    }

    /**
     * Get style
     * @return style in integer value
     */
    public int getTypeface() {
        return typeface;
    }

    /**
     * Assign style
     * @param style area style in integer value
     */
    public void setTypeface(int style) {
        typeface = style;
    }
}
