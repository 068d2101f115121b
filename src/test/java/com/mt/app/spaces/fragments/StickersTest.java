/*
 * Covers the emoji popup of the conversation's text field. The first tab holds the bundled emoji;
 * each later tab is a sticker category that comes from the site's catalogue or from the copy
 * cached in preferences. The tests check that an emoji span and a sticker cell both insert text
 * into the field, and that a cached catalogue is used without a site fetch adding more tabs. A
 * category with no stickers gets no tab, and the tags of the later categories keep their catalogue
 * positions.
 */
package com.mt.app.spaces.fragments;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.mt.app.spaces.SiteRule;
import com.mt.app.spaces.SpacesApp;
import com.mt.app.spaces.Support;
import com.mt.app.spaces.Text.StickerModel;
import com.mt.app.spaces.activities.MailDialogActivity;
import com.mt.app.spaces.widgets.EmojiView;
import com.mt.app.spaces.widgets.SpacViewPager;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTabHost;

/** The emoji popup of the text field (widgets/EmojiView): bundled emoji, stickers from the site. */
@RunWith(RobolectricTestRunner.class)
public class StickersTest {
    @Rule public SiteRule site = new SiteRule();

    /**
     * Depth-first, preorder search that can return the view itself. Returns null if nothing in the
     * tree matches.
     */
    static <T extends View> T first(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) {
            T t = first(((ViewGroup) v).getChildAt(k), type);
            if (t != null) return t;
        }
        return null;
    }

    /**
     * Opens the popup with the emoji button and finds the EmojiView inside the most recent popup
     * window.
     */
    static EmojiView popup(MailDialogActivity a) {
        a.getTextarea().getBtnEmoji().performClick();
        return first(shadowOf(SpacesApp.getInstance()).getLatestPopupWindow().getContentView(), EmojiView.class);
    }

    @Test
    public void emojiAndStickersGoIntoTheText() throws Exception {
        Support.signIn("Alisa", "alisa123");
        MailDialogActivity a = Support.open(Support.contact(102, "Boris"));
        EmojiView v = popup(a);
        ShadowTabHost tabs = Shadow.extract(v);
        Support.until(() -> tabs.getSpecByTag("sticker1") != null); // emoji, then the server's two categories
        // After the fetch, the catalogue is cached in preferences under STICKERS_CACHE with both
        // categories.
        assertEquals(2, new JSONArray(SpacesApp.getInstance().getSharedPreferences("com.mt.app.spaces.SpacesSettings", Context.MODE_PRIVATE)
                .getString(EmojiView.STICKERS_CACHE, null)).length());
        SpacViewPager pager = first(v.getCurrentView(), SpacViewPager.class); // the page the pager shows first
        // Builds page 0 of the pager and takes its first TextView, where the emoji are clickable
        // spans.
        TextView page = first((View) pager.getAdapter().instantiateItem(pager, 0), TextView.class);
        // The page's emoji are filled in later, so the test waits for four clickable spans.
        Support.until(() -> page.getText() instanceof Spanned && ((Spanned) page.getText()).getSpans(0, page.length(), ClickableSpan.class).length == 4);
        ((Spanned) page.getText()).getSpans(0, page.length(), ClickableSpan.class)[0].onClick(page);
        // Tab 0 holds the emoji, so tab 1 is the first sticker category.
        v.setCurrentTab(1);
        GridView grid = (GridView) v.getCurrentView();
        grid.getAdapter().getView(2, null, grid).performClick();
        // The emoji span clicked first and the sticker in grid position 2 together give the text
        // asserted here, in the order they were tapped.
        assertEquals(":) :cat ", a.getTextarea().getEditText().getText().toString());
    }

    @Test
    public void aCachedCatalogueIsUsedWithoutAsking() throws Exception {
        Support.signIn("Alisa", "alisa123");
        // Seeds the cache with a single category holding one sticker, before the popup is opened.
        SpacesApp.getInstance().getSharedPreferences("com.mt.app.spaces.SpacesSettings", Context.MODE_PRIVATE).edit()
                .putString(EmojiView.STICKERS_CACHE, "[{\"id\":9,\"bought\":true,\"stickers\":[{\"descr\":\"Ёж\",\"img\":\"ezh\",\"index\":0,\"name\":\"ezh\"}]}]").commit();
        EmojiView v = popup(Support.open(Support.contact(102, "Boris")));
        ShadowTabHost tabs = Shadow.extract(v);
        Support.until(() -> tabs.getSpecByTag("sticker0") != null);
        v.setCurrentTab(1);
        GridView grid = (GridView) v.getCurrentView();
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals("ezh", ((StickerModel) grid.getAdapter().getItem(0)).getName());
        // There is no second category tab, so only the cached catalogue was used.
        assertNull(tabs.getSpecByTag("sticker1"));
    }

    @Test
    public void anEmptyCategoryGetsNoTabAndTheNextOnesStillDo() throws Exception {
        Support.signIn("Alisa", "alisa123");
        SpacesApp.getInstance().getSharedPreferences("com.mt.app.spaces.SpacesSettings", Context.MODE_PRIVATE).edit()
                .putString(EmojiView.STICKERS_CACHE, "[{\"id\":8,\"bought\":true,\"stickers\":[]},"
                        + "{\"id\":9,\"bought\":true,\"stickers\":[{\"descr\":\"Ёж\",\"img\":\"ezh\",\"index\":0,\"name\":\"ezh\"}]}]").commit();
        EmojiView v = popup(Support.open(Support.contact(102, "Boris")));
        ShadowTabHost tabs = Shadow.extract(v);
        Support.until(() -> tabs.getSpecByTag("sticker1") != null);
        // The empty category at index 0 gets no tab, and the next keeps its tag "sticker1", so
        // tags follow catalogue positions.
        assertNull(tabs.getSpecByTag("sticker0"));
        v.setCurrentTab(1);
        // With no tab for the empty category, tab 1 is the category that does have stickers.
        GridView grid = (GridView) v.getCurrentView();
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals("ezh", ((StickerModel) grid.getAdapter().getItem(0)).getName());
    }
}
