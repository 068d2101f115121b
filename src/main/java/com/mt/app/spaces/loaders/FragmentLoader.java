/*
 * Drives paged loading for a RecyclerView adapter. It starts a request when the list is attached,
 * and again whenever scrolling or the end of a load leaves the viewport near the end of the data,
 * or near the top when loading from the bottom. A load starts only while no other is in flight,
 * more data may exist and no error is stored. Subclasses build the query, call setLoading(false)
 * when it finishes and use checkPagination to decide whether more pages remain. An error blocks
 * loading until a retry clears it.
 */
package com.mt.app.spaces.loaders;

import android.annotation.TargetApi;
import android.os.Build;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;

import com.mt.app.spaces.Api.ApiQuery;
import com.mt.app.spaces.SpacesApp;
import com.mt.app.spaces.adapters.BaseRecyclerAdapter;
import com.mt.app.spaces.base.Model.BaseModel;
import com.mt.app.spaces.classes.RecyclerPauseOnScrollListener;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for fragment
 * Uses for load data to fragment
 */

@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public abstract class FragmentLoader implements BaseRecyclerAdapter.OnRetryListener {

    /**
     * Reference to adapter
     */
    private BaseRecyclerAdapter<?, ?> mAdapter;

    /**
     * List view context
     */
    private RecyclerView mView;

    /**
     * Loading status
     * If is loading - true
     * else - false
     */
    private boolean mLoading;

    /**
     * All data loaded flag
     */
    private boolean mNoMore;

    /**
     * Load more when the list is scrolled near its top instead of its bottom
     */
    private boolean mFromBottom;

    /**
     * Every scroll event re-checks whether the next page is needed.
     */
    private RecyclerView.OnScrollListener mOnScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            tryLoadData();
        }
    };

    /**
     * Declared after mOnScrollListener so that listener is already set when it is passed in here.
     */
    private RecyclerView.OnScrollListener mOnImageScrollListener = new RecyclerPauseOnScrollListener(SpacesApp.getInstance().getImageAvatarLoader(), true, false, mOnScrollListener);

    /**
     * Models marked as being removed; lookups depend on how BaseModel defines equality and
     * hashCode.
     */
    private Set<BaseModel> mRemoving = new HashSet<BaseModel>();

    /**
     * A non-null error stops loadData until clearError or onRetry resets it.
     */
    private Exception mError;

    public FragmentLoader(BaseRecyclerAdapter<?, ?> adapter) {
        this(adapter, false);
    }

    public FragmentLoader(BaseRecyclerAdapter<?, ?> adapter, boolean fromBottom) {
        mAdapter = adapter;
        // Registers itself with the adapter both as its loader and as its retry handler.
        mAdapter.setLoader(this);
        mAdapter.setOnRetryListener(this);
        mLoading = false;
        mNoMore = false;
        mFromBottom = fromBottom;
    }

    /**
     * Must be called before any setLoading(false) or scroll check, because tryLoadData reads
     * mView. It also starts the first load.
     */
    public void setListView(RecyclerView view) {
        mView = view;
        mView.addOnScrollListener(mOnImageScrollListener);
        loadData();
    }

    /**
     * Load data to fragment
     */
    public final void loadData() {
        if (!mLoading && !mNoMore && mError == null) {
            // Set before the request so a scroll during it cannot start a second one. The subclass
            // must call setLoading(false) when the request is done, or no later page loads.
            mLoading = true;
            performLoading();
        }
    }

    protected void performLoading() {
        createApi().execute();
    }

    /**
     * Create api
     */
    protected abstract ApiQuery createApi();

    protected boolean isRemoving(BaseModel model) {
        return mRemoving.contains(model);
    }

    protected void setRemoving(BaseModel model, boolean add) {
        if (add)
            mRemoving.add(model);
        else
            mRemoving.remove(model);
    }

    /**
     * Only the no-more flag is reset, so a load still in flight or a stored error keeps this
     * reload from starting.
     */
    public void clear() {
        mAdapter.clear();
        mNoMore = false;
        loadData();
    }

    public BaseRecyclerAdapter<?, ?> getAdapter() {
        return mAdapter;
    }

    protected void setLoading(boolean isLoading) {
        if (mLoading == isLoading)
            return;

        mLoading = isLoading;

        // After a load ends without error the viewport is checked again, so short pages keep
        // loading until the screen is full or no data remains.
        if (!mLoading && mError == null) {
            tryLoadData();
        }
    }

    protected void setNoMore(boolean noMore) {
        if (noMore == mNoMore)
            return;

        mNoMore = noMore;
        getAdapter().setNoMoreData(noMore);
    }

    /**
     * A pagination object with a non-null next_link_url means more pages. Otherwise the top-level
     * current_page and last_page decide: 3 of 3 ends loading and 2 of 3 does not. Without a
     * pagination object, or without those page fields, loading ends.
     */
    protected void checkPagination(JSONObject data) throws JSONException {
        if (!data.has("pagination") || data.isNull("pagination") || !(data.get("pagination") instanceof JSONObject)) {
            setNoMore(true);
        } else if (data.getJSONObject("pagination").has("next_link_url") && !data.getJSONObject("pagination").isNull("next_link_url")) {
            setNoMore(false);
        } else if (data.has("current_page") && data.has("last_page")) {
            if (data.getInt("current_page") >= data.getInt("last_page")) {
                setNoMore(true);
            } else {
                setNoMore(false);
            }
        } else {
            setNoMore(true);
        }
    }

    private void tryLoadData() {
        RecyclerView.LayoutManager layoutManager = mView.getLayoutManager();
        int totalItemCount = layoutManager.getItemCount();
        int visibleItemCount = layoutManager.getChildCount();
        // Stays 0 for any layout manager other than LinearLayoutManager.
        int firstVisibleItem = 0;
        if (layoutManager instanceof LinearLayoutManager) {
            firstVisibleItem = ((LinearLayoutManager)layoutManager).findFirstVisibleItemPosition();
        } else if (layoutManager instanceof StaggeredGridLayoutManager) {
            // first visible position is not tracked for staggered grids
        }

        if (mFromBottom) {
            // Loads while any of the first ten positions is visible.
            if (firstVisibleItem < 10) {
                loadData();
            }
        } else {
            // Loads when less than one screen of items lies past the visible ones. With 10 visible
            // from position 30 of 50 the sum is 50 and it loads; from position 29 the sum is 49
            // and it does not. When firstVisibleItem stays 0, this compares twice the visible
            // count with the total.
            if (visibleItemCount + firstVisibleItem + visibleItemCount >= totalItemCount) {
                loadData();
            }
        }
    }

    @Override
    public void onRetry() {
        clearError();
        loadData();
    }

    public void clearError() {
        setError(null);
    }

    public void setError(final Exception e) {
        mError = e;
        // The error is stored at once, so loading stops immediately, while the adapter update is
        // posted through the app handler.
        SpacesApp.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                mAdapter.setError(e);
            }
        });
    }

}
