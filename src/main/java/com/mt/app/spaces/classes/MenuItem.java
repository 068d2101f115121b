/*
 * Builds menu entries from the app's menu XML resource: fillFromXml scans the document and turns
 * each "item" tag into a MenuItem through getFromXml. Each item carries a resource id, display
 * text, an optional drawable resource and an integer type matching one of the TYPE_ constants.
 * getDrawable resolves the icon when asked and falls back to a transparent drawable.
 */
package com.mt.app.spaces.classes;

import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.mt.app.spaces.R;
import com.mt.app.spaces.SpacesApp;

import java.util.List;

public class MenuItem {

    /**
     * Attributes are read from the app's own resource namespace, not the android one.
     */
    private static final String NAMESPACE = "http://schemas.android.com/apk/res-auto";

    public static final int TYPE_ITEM = 0;
    public static final int TYPE_SEPARATOR = 1;
    public static final int TYPE_USER = 2;
    public static final int TYPE_VERSION = 3;
    public static final int TYPE_MUTE = 4;
    public static final int TYPE_ADVERT = 5;

    private CharSequence mText;
    /**
     * -1 marks an item whose XML gave no id or no drawable.
     */
    private int mId = -1;
    private int mDrawableResource = -1;
    private int mType;

    public int getId() {
        return mId;
    }

    public int getType() {
        return mType;
    }

    public CharSequence getText() {
        return mText;
    }

    public int getDrawableResource() {
        return mDrawableResource;
    }

    public static void fillFromXml(List<MenuItem> list) {
        XmlResourceParser parser = SpacesApp.getInstance().getResources().getXml(R.xml.menu);
        try {
            while (true) {
                // Any error ends the whole scan and keeps the items added so far; the parser is
                // closed in every case.
                int res = parser.next();
                if (res == XmlResourceParser.END_DOCUMENT) break;
                if (res == XmlResourceParser.START_TAG) {
                    String name = parser.getName();
                    if (name.equals("item")) {
                        list.add(MenuItem.getFromXml(parser));
                    }
                }
            }
        } catch (Exception e) {
            Log.e("ERROR", e.toString());
        } finally {
            parser.close();
        }
    }

    public static MenuItem getFromXml(XmlResourceParser parser) {
        MenuItem item = new MenuItem();
        item.mId = parser.getAttributeResourceValue(NAMESPACE, "id", -1);
        // A missing text attribute gives the R.string.error text instead.
        item.mText = SpacesApp.getInstance().getResources().getString(parser.getAttributeResourceValue(
                NAMESPACE, "text", R.string.error));

        item.mDrawableResource = parser.getAttributeResourceValue(NAMESPACE, "drawable", -1);
        // The type attribute is required: when it is absent or not a number, Integer.valueOf
        // throws and fillFromXml reads no further items.
        item.mType = Integer.valueOf(parser.getAttributeValue(NAMESPACE, "type"));

        return item;
    }

    public Drawable getDrawable() {
        // Only positive resource ids are loaded; the -1 default gets a transparent drawable
        // instead of null.
        if (mDrawableResource > 0) {
            Drawable mDrawable = SpacesApp.getInstance().getResources().getDrawable(mDrawableResource);
            // Bounds are set to the intrinsic size so the drawable can be drawn without further
            // setup.
            mDrawable.setBounds(0, 0, mDrawable.getIntrinsicWidth(),
                    mDrawable.getIntrinsicHeight());
            return mDrawable;
        } else {
            return new ColorDrawable(Color.TRANSPARENT);
        }
    }

    public int getCount() {
        return 0;
    }
}
