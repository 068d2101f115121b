/*
 * Builds one ViewPager page per emoji category, each a ScrollView holding one text view of emoji
 * images. The text is built on a background AsyncTask: each emoji becomes an image string wrapped
 * in a ClickableSpan, and the finished text is set on the main thread. Tapping an emoji sends its
 * text plus a trailing space to the KeyClickListener. The page title is the image string of the
 * category's main emoji.
 */
package com.mt.app.spaces.adapters;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import com.mt.app.spaces.classes.Emoji;
import com.mt.app.spaces.classes.EmojiCategory;
import com.mt.app.spaces.classes.Toolkit;
import com.mt.app.spaces.widgets.AnimatedTextView;

import java.util.List;

public class EmojiPagerAdapter extends PagerAdapter {
    Context mContext;
    List<EmojiCategory> categories;
    KeyClickListener mListener;

    /**
     * Receives the text to insert for a tapped emoji.
     */
    public interface KeyClickListener {
        void keyClickedIndex(CharSequence charSequence);
    }

    public EmojiPagerAdapter(Context context, List<EmojiCategory> categories, KeyClickListener listener) {
        super();
        this.categories = categories;
        mContext = context;
        mListener = listener;
    }

    @Override
    public int getCount() {
        return categories.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        ScrollView scrollView = new ScrollView(mContext);
        scrollView.setLayoutParams(lp);

        FrameLayout.LayoutParams textViewLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        final AnimatedTextView textView = new AnimatedTextView(mContext);
        textView.setLayoutParams(textViewLp);
        // The margins and the bottom padding are raw pixel values, not converted with Toolkit.dp.
        textViewLp.setMargins(8, 8, 8, 8);
        textView.setPadding(0, 0, 0, 16);
        // The spans are built off the main thread; onPostExecute then applies them on the main
        // thread.
        AsyncTask<AnimatedTextView, Void, SpannableStringBuilder> task = new AsyncTask<AnimatedTextView, Void, SpannableStringBuilder>() {
            private AnimatedTextView mAnimatedTextView;

            @Override
            protected SpannableStringBuilder doInBackground(AnimatedTextView... textViews) {
                if (textViews.length == 0) {
                    return null;
                }
                // The view is saved in a field on the background thread so onPostExecute can reach
                // it.
                mAnimatedTextView = textViews[0];
                final SpannableStringBuilder text = new SpannableStringBuilder();
                ClickableSpan cSpan;
                Spanned emojAsString;
                int i = 0;
                for (final Emoji emoji : categories.get(position).getList()) {
                    cSpan = new ClickableSpan() {
                        @Override
                        public void onClick(View widget) {
                            // The emoji's text is sent with a trailing space.
                            mListener.keyClickedIndex(emoji.getText() + " ");
                        }
                    };
                    // Each emoji's image file becomes a Spanned string; the clickable span covers
                    // exactly those characters and leaves out the separating space.
                    emojAsString = Toolkit.stringFromImage(emoji.getFileName());
                    text.append(emojAsString);
                    text.append(' ');
                    text.setSpan(cSpan, i, i + emojAsString.length(), 0);
                    // i advances by the emoji string's length plus the space. Example with two
                    // emoji strings of length 1: the spans cover 0 to 1 and 2 to 3.
                    i += emojAsString.length() + 1;
                }
                return text;
            }

            @Override
            protected void onPostExecute(SpannableStringBuilder text) {
                if (mAnimatedTextView != null && text != null) {
                    mAnimatedTextView.setText(text);
                }
                // The background turns white once the task finishes, even when no text was set.
                scrollView.setBackgroundColor(Color.WHITE);
            }
        };
        task.execute(textView);
        // LinkMovementMethod is what passes taps on to the ClickableSpans.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        scrollView.addView(textView);
        ((ViewPager) container).addView(scrollView);
        // The ScrollView itself is the page key, which isViewFromObject compares by identity.
        return scrollView;
    }

    /**
     * Removes the page's ScrollView, the same object instantiateItem returned.
     */
    @TargetApi(9)
    @Override
    public void destroyItem(View container, int position, Object object) {
        ((ViewPager) container).removeView((View) object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // The title is an image string rather than plain text.
        return Toolkit.stringFromImage(categories.get(position).getMainEmoji().getFileName());
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }
}
