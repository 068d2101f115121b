/*
 * Groups a named set of Emoji with one emoji that serves as the category's icon, as built by
 * Emoji.getAll.
 */
package com.mt.app.spaces.classes;

import java.util.List;

public class EmojiCategory {
    private List<Emoji> list;
    private String name;
    private Emoji mainEmoji;

    /**
     * The list is stored as passed, so later changes to it show through getList.
     */
    public EmojiCategory(String name, List<Emoji> list, Emoji mainEmoji) {
        this.name = name;
        this.list = list;
        this.mainEmoji = mainEmoji;
    }

    public String getName() {
        return name;
    }

    public Emoji getMainEmoji() {
        return mainEmoji;
    }

    public List<Emoji> getList() {
        return list;
    }
}
