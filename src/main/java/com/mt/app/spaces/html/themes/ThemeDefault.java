/*
 * Builds a theme by registering one Style for each short token class name through addStyle, and
 * also sets a font, a white background and a plain style. "pln", "dec" and "nocode" all map to the
 * same plain Style instance, so a change to that object affects all three names.
 */
package com.mt.app.spaces.html.themes;

import android.graphics.Typeface;

/**
 * Default color theme
 *
 */
public class ThemeDefault extends Theme {

    /** Create black on white text theme */
    public ThemeDefault() {

        setFont(new Font("Consolas", Typeface.NORMAL, 12));

        setBackground(0xFFFFFFFF);

        Style plain = new Style();
        plain.setColor(0x00333333);
        addStyle("pln", plain);
        setPlain(plain);

        // The style variable is given a new Style before each other entry, so no two of those
        // names share an object.
        Style style = new Style();
        style.setColor(0x00DD1144);
        addStyle("str", style);

        style = new Style();
        style.setColor(0x00333333);
        style.setTypeface(Typeface.BOLD);
        addStyle("kwd", style);

        style = new Style();
        style.setColor(0x00999988);
        style.setTypeface(Typeface.ITALIC);
        addStyle("com", style);

        style = new Style();
        style.setColor(0x000086b3);
        style.setTypeface(Typeface.BOLD);
        addStyle("typ", style);

        style = new Style();
        style.setColor(0x00008080);
        addStyle("lit", style);

        style = new Style();
        style.setColor(0x00000000);
        addStyle("pun", style);

        style = new Style();
        style.setColor(0x00000088);
        addStyle("tag", style);

        // Reuses plain, so "dec" gets its color and typeface.
        addStyle("dec", plain);

        style = new Style();
        style.setColor(0x000086b3);
        addStyle("atn", style);

        style = new Style();
        style.setColor(0x00008800);
        addStyle("atv", style);

        // Reuses plain again, like "dec".
        addStyle("nocode", plain);

        style = new Style();
        style.setColor(0x00666600);
        addStyle("opn", style);

        style = new Style();
        style.setColor(0x00666600);
        addStyle("clo", style);

        style = new Style();
        style.setColor(0x000086b3);
        addStyle("var", style);

        style = new Style();
        style.setColor(0xFFFF0000);
        addStyle("fun", style);
    }
}
