/*
 * Builds a tab host that serves as an input picker: one emoji tab followed by one tab per sticker
 * category, with the content frame stacked above the tab row. init() builds the view tree and adds
 * the emoji tab, then starts a ThreadPool task. That task reads the sticker categories from a JSON
 * string cached in shared preferences, or requests them from the API and caches the reply when no
 * usable cache exists. Each parsed category is appended to mStickersCategories, and its tab is
 * added on the main thread through mHandler. createTabContent builds each tab's view from its tag,
 * either an emoji pager or a sticker grid, and both send clicks to the same KeyClickListener.
 */
package com.mt.app.spaces.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TabHost.TabContentFactory;

import com.loopj.android.http.RequestParams;
import com.mt.app.spaces.Api.ApiQuery;
import com.mt.app.spaces.R;
import com.mt.app.spaces.SpacesApp;
import com.mt.app.spaces.Text.StickerCategoryModel;
import com.mt.app.spaces.Text.StickerModel;
import com.mt.app.spaces.adapters.EmojiPagerAdapter;
import com.mt.app.spaces.classes.Emoji;
import com.mt.app.spaces.classes.EmojiCategory;
import com.mt.app.spaces.classes.ThreadPool;
import com.mt.app.spaces.classes.Toolkit;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EmojiView extends TabHost implements TabContentFactory {

    /**
     * TAB_STICKER is only a prefix: each sticker tab's tag is this prefix plus the category's
     * index in mStickersCategories, and createTabContent strips it to get that index back.
     */
    protected static final String TAB_EMOJI = "emoji",
            TAB_STICKER = "sticker";

    /**
     * Key in the "com.mt.app.spaces.SpacesSettings" preferences whose value is the categories JSON
     * array stored as a string.
     */
    public final static String STICKERS_CACHE = "stickers_cache";

    /**
     * Pixel side of each sticker cell, also used as the grid's column width.
     */
    public static final int STICKER_SIZE = Toolkit.dp(40);

    private static final int
            TAB_IMAGE_SIZE = Toolkit.dp(32);


    /**
     * Filled from Emoji.getAll() the first time the emoji tab's content is created, then reused.
     */
    private volatile List<EmojiCategory> mEmojiCollection = new ArrayList<>();

    /**
     * Holds every category parsed, including those with no stickers, so that the index in each tab
     * tag lines up with this list.
     */
    private volatile List<StickerCategoryModel> mStickersCategories = new ArrayList<>();

    /**
     * Bound to the main looper because tabs and images must be attached on the UI thread, while
     * the loading task runs on a pool thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    private LinearLayout mLinear;
    private FrameLayout mFrame;
    private TabWidget mTabs;
    private ProgressBar mProgressBar;
    /**
     * Stays null when a one- or two-argument constructor gets a context that does not implement
     * the interface.
     */
    private EmojiPagerAdapter.KeyClickListener mKeyClickListener;


    public EmojiView(Context context) {
        super(context);

        // The hosting context is used as the click target when it implements the listener
        // interface.
        if (context instanceof EmojiPagerAdapter.KeyClickListener) mKeyClickListener = (EmojiPagerAdapter.KeyClickListener) context;

        init();
    }

    public EmojiView(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (context instanceof EmojiPagerAdapter.KeyClickListener) mKeyClickListener = (EmojiPagerAdapter.KeyClickListener) context;

        init();
    }

    public EmojiView(Context context, EmojiPagerAdapter.KeyClickListener listener) {
        super(context);

        mKeyClickListener = listener;

        init();
    }

    private void init() {
        mLinear = new LinearLayout(getContext());
        mFrame = new FrameLayout(getContext());
        mTabs = new TabWidget(getContext());
        mProgressBar = new ProgressBar(getContext());

        FrameLayout.LayoutParams progressParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        progressParams.gravity = Gravity.CENTER;

        mProgressBar.setLayoutParams(progressParams);

        // Weight 1 gives the content frame all height left over by the tab row, whose weight 0
        // keeps it at its wrap-content height.
        LinearLayout.LayoutParams contentLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        contentLayoutParams.weight = 1f;

        LinearLayout.LayoutParams tabLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tabLayoutParams.weight = 0f;


        // TabHost.setup() finds its content frame and tab widget by these framework ids, so they
        // must be set before setup() runs.
        mFrame.setId(android.R.id.tabcontent);
        mTabs.setId(android.R.id.tabs);

        mFrame.setLayoutParams(contentLayoutParams);
        mTabs.setLayoutParams(tabLayoutParams);

        mLinear.setOrientation(LinearLayout.VERTICAL);

        mLinear.addView(mFrame);
        mLinear.addView(mTabs);

        // The progress bar is added first, so the tab layout is drawn over it.
        addView(mProgressBar);
        addView(mLinear);
        setup();

        TabSpec emojiTabSpec = newTabSpec(TAB_EMOJI);
        ImageView emojiImage = createIndicatorImage();
        emojiImage.setImageResource(R.drawable.ic_emoji);

        ViewGroup emojiIndicatorImage = createIndicator();
        emojiIndicatorImage.addView(emojiImage);
        emojiTabSpec.setIndicator(emojiIndicatorImage);
        emojiTabSpec.setContent(this);
        addTab(emojiTabSpec);

        ThreadPool.post(new Runnable() {

            // Kept as a field of the task rather than a local so the response handler can assign
            // it.
            private JSONArray categories = null;

            @Override
            public void run() {


                String s = SpacesApp.getInstance().getSharedPreferences("com.mt.app.spaces.SpacesSettings", Context.MODE_PRIVATE).getString(STICKERS_CACHE,
                        null);
                // If the cached string fails to parse, categories stays null and the request below
                // is made instead.
                if(!TextUtils.isEmpty(s)) {
                    try {
                        categories = new JSONArray(s);
                    } catch (JSONException e) {
                    }
                }

                if(null == categories) {
                    RequestParams params = new RequestParams();
                    params.put("method", "getStickers");


                    ApiQuery.post(ApiQuery.getAction("neoapi/common"), params).onSuccess(new ApiQuery.ApiResponseHandler() {
                        @Override
                        public void handle(int statusCode, JSONObject jsonObject) {
                            try {
                                categories = jsonObject.getJSONArray("categories");
                                SpacesApp.getInstance().getSharedPreferences("com.mt.app.spaces.SpacesSettings", Context.MODE_PRIVATE).edit().putString(STICKERS_CACHE, categories.toString()).commit();

                            } catch (JSONException e) {
                            }
                        }
                    }).execute();
                }

                // With no categories from the cache or the request, only the emoji tab remains.
                if(null == categories) return;

                for(int i = 0, c = categories.length(); i < c; i++) {

                    // Taken before the add, this is the index the category will get in the list:
                    // the third category parsed gets num 2 and the tag "sticker2". A parse failure
                    // adds nothing, so the next category reuses the index.
                    final int num = mStickersCategories.size();

                    try {
                        final StickerCategoryModel item = new StickerCategoryModel(categories.getJSONObject(i));

                        mStickersCategories.add(item);
                        // An empty category still takes a list slot, keeping later indices
                        // aligned, but gets no tab.
                        if(item.getStickers().isEmpty()) continue;

                        final TabSpec stickerSpec = EmojiView.this.newTabSpec(TAB_STICKER + Integer.toString(num));
                        ImageView stickerImage = null;
                        if(!item.getStickers().isEmpty()) {
                            stickerImage = createIndicatorImage();
                            ViewGroup stickerIndicator = createIndicator();
                            stickerIndicator.addView(stickerImage);
                            stickerSpec.setIndicator(stickerIndicator);
                        }
                        stickerSpec.setContent(EmojiView.this);
                        final ImageView finalStickerImage = stickerImage;
                        // The first sticker's image becomes the tab icon.
                        final String path = item.getStickers().get(0).getPath();
                        // Handler posts run in the order they were posted, so tabs appear in
                        // category order.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if(finalStickerImage != null) SpacesApp.getInstance().getImageLoader().displayImage(path, finalStickerImage);
                                EmojiView.this.addTab(stickerSpec);
                                Log.i("TAB", "TAB ready Tab " + Integer.toString(num + 1));
                            }
                        });

                        System.gc();

                    } catch (JSONException e) {
                    }
                }
            }
        });
    }

    @Override
    @TargetApi(9)
    public View createTabContent(String tag) {
        if(TAB_EMOJI.equals(tag)) {
            if(mEmojiCollection.isEmpty()) mEmojiCollection.addAll(Emoji.getAll());
            ViewGroup emojiView = (ViewGroup)LayoutInflater.from(getContext()).inflate(R.layout.emoji_view, mFrame, false);
            final SpacViewPager pager = (SpacViewPager)emojiView.findViewById(R.id.emoticons_pager);
            // Keeps up to three pages on each side of the current one alive.
            pager.setOffscreenPageLimit(3);
            pager.setAdapter(new EmojiPagerAdapter(getContext(), mEmojiCollection, mKeyClickListener));
            PagerSlidingTabStrip indicator = (PagerSlidingTabStrip)emojiView.findViewById(R.id.pager_tabs);
            indicator.setViewPager(pager);

            return emojiView;
        } else {
            // For example, "sticker4" becomes 4, which selects the fifth entry in
            // mStickersCategories.
            final int num = Integer.parseInt(tag.replace(TAB_STICKER, ""));
            final StickerCategoryModel item = mStickersCategories.get(num);
            GridView v = new GridView(getContext());
            v.setBackgroundColor(Color.WHITE);
            v.setColumnWidth(STICKER_SIZE);
            v.setNumColumns(GridView.AUTO_FIT);
            // Spacing and padding are raw pixels, not converted through Toolkit.dp.
            v.setHorizontalSpacing(8);
            v.setVerticalSpacing(8);
            v.setPadding(8, 8, 8, 8);

            v.setAdapter(new StickersAdapter(getContext(), item.getStickers(), mKeyClickListener));

            return v;
        }

    }

    /**
     * Icon image TAB_IMAGE_SIZE square, centred in the indicator frame with 8 px margins above and
     * below.
     */
    private ImageView createIndicatorImage() {
        ImageView v = new ImageView(getContext());

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(TAB_IMAGE_SIZE, TAB_IMAGE_SIZE);
        params.setMargins(0, 8, 0, 8);
        params.gravity = Gravity.CENTER;

        v.setLayoutParams(params);
        return v;
    }

    /**
     * Frame around a tab icon, with the emoji_tab background.
     */
    private ViewGroup createIndicator() {
        FrameLayout v = new FrameLayout(getContext());
        v.setBackgroundResource(R.drawable.emoji_tab);
        return v;
    }



    /**
     * Grid adapter over one category's stickers; getView builds a new STICKER_SIZE ImageView for
     * each cell and does not reuse convertView.
     */
    private static class StickersAdapter  extends BaseAdapter {

        public StickersAdapter(Context context, List<StickerModel> items, EmojiPagerAdapter.KeyClickListener listener) {
            mContext = context;
            mItems = items;
            mKeyClickListener = listener;
        }

        private Context mContext;
        private List<StickerModel> mItems;
        private EmojiPagerAdapter.KeyClickListener mKeyClickListener;

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public StickerModel getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final StickerModel item = getItem(position);
            ImageView v = new ImageView(mContext);
            v.setLayoutParams(new AbsListView.LayoutParams(STICKER_SIZE, STICKER_SIZE));
            // Uses the attachments image loader, while the tab icon uses the default loader, and
            // replaces every "/t/" in the path with "/".
            SpacesApp.getInstance().getAttachmentsImageLoader().displayImage(item.getPath().replace("/t/", "/"), v);

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap sends ":" + name + " " to the listener, so a sticker named cat yields
                    // ":cat ".
                    mKeyClickListener.keyClickedIndex(":" + item.getName() + " ");
                }
            });

            return v;
        }

    }

}
