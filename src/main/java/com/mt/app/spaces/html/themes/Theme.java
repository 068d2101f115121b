package com.mt.app.spaces.html.themes;

import java.util.HashMap;
import java.util.Map;

/**
 * Colour theme for highlighted code: a font, a background and a style per prettify key
 *
 */
public abstract class Theme {

    private Font font = new Font();

    private int background = 0xFFFFFFFF;

    /** Used for every key without a style of its own */
    private Style plain = new Style();

    private final Map<String, Style> styles = new HashMap<String, Style>();

    /**
     * Assign font
     * @param font font of the theme
     */
    public void setFont(Font font) {
        this.font = font;
    }

    /**
     * Assign background
     * @param background background color in integer value
     */
    public void setBackground(int background) {
        this.background = background;
    }

    /**
     * Assign the style of plain text
     * @param plain style used for unknown keys
     */
    public void setPlain(Style plain) {
        if (plain != null) {
            this.plain = plain;
        }
    }

    /**
     * Assign style to a prettify key
     * @param key style key, e.g. "str"
     * @param style area style
     */
    public void addStyle(String key, Style style) {
        styles.put(key, style);
    }

    /**
     * Get style of a prettify key
     * @param key style key
     * @return the key's style, or the plain style for an unknown key; never null
     */
    public Style getStyle(String key) {
        Style style = styles.get(key);
        return style != null ? style : plain;
    }
}
