/*
 * Pairs an emoji's text with a file name and builds the emoji categories from the bundled
 * emoji.json asset. getAll walks the "Categories" array. It turns each category's "smiles" object
 * into Emoji entries, then wraps them with the category name and icon into EmojiCategory objects.
 */
package com.mt.app.spaces.classes;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Emoji {
    private String fileName;
    private String text;

    public Emoji(String text, String fileName) {
        this.fileName = fileName;
        this.text = text;
    }

    public String getFileName() {
        return fileName;
    }

    public String getText() {
        return text;
    }

    /**
     * Returning the text lets an Emoji be shown directly where a string is expected.
     */
    public String toString() {
        return getText();
    }

    public static List<EmojiCategory> getAll() {
        List<EmojiCategory> result = new ArrayList<EmojiCategory>();
        try {
            JSONObject jsonObject = Toolkit.loadJSONFromAsset("emoji.json");
            JSONArray res = jsonObject.getJSONArray("Categories");
            for (int i = 0; i < res.length(); i++) {
                JSONObject c = res.getJSONObject(i);
                JSONObject smiles = c.getJSONObject("smiles");
                Iterator<String> iter = smiles.keys();
                List<Emoji> list = new ArrayList<Emoji>();
                while (iter.hasNext()) {
                    String t = iter.next();
                    // Each key is the emoji text and its value is the file name, hence new
                    // Emoji(t, f).
                    String f = smiles.getString(t);
                    list.add(new Emoji(t, f));
                }

                // The category icon is an Emoji with empty text that carries only the icon file
                // name.
                result.add(new EmojiCategory(c.getString("name"), list, new Emoji("", c.getString("icon"))));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }
}
