/*
 * Builds a list or grid with a footer under it and three centred states over it, all driven by
 * four flags and the adapter's item count. startLoading sets the loading flag and calls the
 * subclass's onLoadingStarted; the subclass answers with finishLoading, and may call setNoMoreData
 * once the last page is in. Each change ends in updateViews, which shows exactly one centred view
 * while the adapter is empty and at most one footer view once it has items. The first load runs
 * once per fragment instance, from onActivityCreated; later loads come from the footer and
 * try-again buttons.
 */
package com.telvelia.list;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telvelia.list.views.GridView;
import com.telvelia.list.views.ListView;

/**
 * A paged list or grid. The subclass loads a page in onLoadingStarted and reports the end with
 * finishLoading; setNoMoreData ends paging. Until the first items arrive the centre shows the
 * loading, empty or error state; afterwards a footer under the list offers "load more", shows the
 * loading of the next page, or offers "try again" after an error.
 */
public abstract class AbsListFragment extends Fragment {

    public interface OnListItemClickListener {
        void onListItemClick(AdapterView<?> parent, View view, int position, long id);
    }

    private static final int TEXT_COLOR = 0xFFEEEEEE;

    /**
     * 1 shows a grid, anything else a list.
     */
    private byte mListMode = 0;
    private OnListItemClickListener mOnListItemClickListener;

    private AbsListView mListView;
    private View mCenterProgress;
    private TextView mEmptyView;
    private View mErrorView;
    private View mFooterProgress;
    private Button mLoadMoreButton;
    private Button mFooterTryAgainButton;

    /**
     * Stays true for the life of the fragment instance, so when the view is rebuilt and
     * onActivityCreated runs again the first page is not started a second time.
     */
    private boolean mStarted = false;
    private boolean mLoading = false;
    private boolean mError = false;
    /**
     * Set by setNoMoreData and cleared only when try again starts over from an empty list; it
     * hides "load more" but not the loading or error footers.
     */
    private boolean mNoMoreData = false;

    protected abstract BaseAdapter getAdapter();

    /**
     * Loads the next page (the first one after a clear); the result comes through finishLoading.
     */
    protected abstract void onLoadingStarted();

    protected abstract CharSequence getEmptyText();

    protected abstract CharSequence getLoadMoreText();

    protected abstract CharSequence getLoadingText();

    protected abstract CharSequence getTryAgainText();

    protected abstract Drawable getErrorDrawable();

    /**
     * Called before the list is loaded again from its first page; subclasses drop their items and
     * reset their page here.
     */
    public void onClear() {
    }

    /**
     * Read only in onCreateView, so it must be set before the view is created; a later call
     * changes nothing until the view is built again.
     */
    public void setListMode(byte mode) {
        mListMode = mode;
    }

    public void setOnListItemClickListener(OnListItemClickListener listener) {
        mOnListItemClickListener = listener;
    }

    public AbsListView getListView() {
        return mListView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Context context = getActivity();
        final FrameLayout root = new FrameLayout(context);

        final LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        root.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        mListView = mListMode == 1 ? new GridView(context) : new ListView(context);
        mListView.setAdapter(getAdapter());
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mOnListItemClickListener != null) {
                    mOnListItemClickListener.onListItemClick(parent, view, position, id);
                }
            }
        });
        // Zero height with weight 1: the list takes whatever height the wrap-height footer leaves.
        content.addView(mListView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0F));

        // Footer under the list: one of "load more", the next page's progress or "try again".
        final FrameLayout footer = new FrameLayout(context);
        content.addView(footer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mLoadMoreButton = createButton(context, getLoadMoreText());
        mLoadMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoading();
            }
        });
        footer.addView(mLoadMoreButton, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mFooterTryAgainButton = createButton(context, getTryAgainText());
        mFooterTryAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tryAgain();
            }
        });
        footer.addView(mFooterTryAgainButton, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mFooterProgress = createProgress(context, LinearLayout.HORIZONTAL);
        footer.addView(mFooterProgress, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        // Centre states while there are no items.
        final FrameLayout.LayoutParams center = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        // The centred views sit in the root frame on top of the content, so they overlay the list
        // area rather than replacing it; all three share one set of layout params.
        mCenterProgress = createProgress(context, LinearLayout.VERTICAL);
        root.addView(mCenterProgress, center);

        mEmptyView = createText(context, getEmptyText());
        root.addView(mEmptyView, center);

        final LinearLayout error = new LinearLayout(context);
        error.setOrientation(LinearLayout.VERTICAL);
        error.setGravity(Gravity.CENTER_HORIZONTAL);
        final ImageView errorImage = new ImageView(context);
        errorImage.setImageDrawable(getErrorDrawable());
        error.addView(errorImage);
        final Button tryAgain = createButton(context, getTryAgainText());
        tryAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tryAgain();
            }
        });
        error.addView(tryAgain);
        mErrorView = error;
        root.addView(mErrorView, center);

        // Applies the current flags right away, since a load may already have finished or failed
        // before the view existed.
        updateViews();
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (!mStarted) {
            mStarted = true;
            startLoading();
        }
    }

    /**
     * Ends the current load. With an exception the error state offers "try again"; otherwise the
     * adapter is refreshed and the empty text shows when there are no items.
     */
    protected void finishLoading(Exception e) {
        // The no-more-data flag is left as it is; a subclass that has reached the last page calls
        // setNoMoreData on its own.
        mLoading = false;
        mError = e != null;
        // On failure the adapter is not notified, so items already shown stay as they were.
        if (e == null) {
            getAdapter().notifyDataSetChanged();
        }
        updateViews();
    }

    protected void setNoMoreData() {
        mNoMoreData = true;
        updateViews();
    }

    private void startLoading() {
        // A second tap or call while a page is loading is ignored, so only one onLoadingStarted
        // runs at a time.
        if (mLoading) {
            return;
        }
        // The flags are set and the views updated before onLoadingStarted, so a subclass that
        // calls finishLoading synchronously still ends in the finished state instead of having it
        // overwritten.
        mLoading = true;
        mError = false;
        updateViews();
        onLoadingStarted();
    }

    /**
     * A failed next page is asked for again; with no items the list starts over.
     */
    private void tryAgain() {
        // Example: a failed first page leaves zero items, so the subclass clears and paging is
        // reset; a failed third page keeps its items and only calls startLoading again.
        if (getAdapter().getCount() == 0) {
            onClear();
            mNoMoreData = false;
        }
        startLoading();
    }

    private void updateViews() {
        // Before onCreateView the views are null; the flags still change and are applied by the
        // updateViews call at the end of onCreateView.
        if (mListView == null) {
            return;
        }
        // A missing adapter counts as empty. Example: with items present, not loading, no error
        // and no more data, every footer view is gone and the list simply ends.
        final boolean empty = getAdapter() == null || getAdapter().getCount() == 0;
        mCenterProgress.setVisibility(empty && mLoading ? View.VISIBLE : View.GONE);
        mErrorView.setVisibility(empty && !mLoading && mError ? View.VISIBLE : View.GONE);
        mEmptyView.setVisibility(empty && !mLoading && !mError ? View.VISIBLE : View.GONE);
        mFooterProgress.setVisibility(!empty && mLoading ? View.VISIBLE : View.GONE);
        mFooterTryAgainButton.setVisibility(!empty && !mLoading && mError ? View.VISIBLE : View.GONE);
        mLoadMoreButton.setVisibility(!empty && !mLoading && !mError && !mNoMoreData ? View.VISIBLE : View.GONE);
    }

    private static int dp(Context context, float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics());
    }

    private static TextView createText(Context context, CharSequence text) {
        final TextView view = new TextView(context);
        view.setText(text);
        view.setTextColor(TEXT_COLOR);
        view.setGravity(Gravity.CENTER);
        final int padding = dp(context, 8);
        view.setPadding(padding, padding, padding, padding);
        return view;
    }

    private static Button createButton(Context context, CharSequence text) {
        final Button button = new Button(context);
        button.setText(text);
        return button;
    }

    /**
     * Not static because it asks the subclass for the loading text; used for both the centred
     * (vertical) and the footer (horizontal) progress.
     */
    private View createProgress(Context context, int orientation) {
        final LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(orientation);
        layout.setGravity(Gravity.CENTER);
        layout.addView(new ProgressBar(context));
        layout.addView(createText(context, getLoadingText()));
        return layout;
    }
}
