package com.mt.app.spaces.html.themes;

/**
 * appearance of fonts in the theme
 *
 */
public class Font {

    /** Create a default font */
    public Font() {
        /* no implementation */
    }

    /**
     * Initialize a font
     * @param family name of font family, e.g. Arial
     * @param style typeface style
     * @param size font size
     */
    public Font(String family, int style, int size) {
        /* no implementation */
    }
}
