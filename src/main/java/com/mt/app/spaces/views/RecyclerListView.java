/*
 * A vertical RecyclerView that shows or hides its adapter's empty view as the adapter's data
 * changes. The create factories inflate it from a layout resource. An observer registered on the
 * current adapter calls checkIfEmpty on full changes, insertions and removals, and setAdapter
 * moves that observer from the previous adapter to the new one. canScrollVertically is computed
 * from the scroll offset and the scroll range.
 */
package com.mt.app.spaces.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.mt.app.spaces.R;
import com.mt.app.spaces.adapters.BaseRecyclerAdapter;

@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class RecyclerListView extends RecyclerView {

    /**
     * Shared by every adapter this view is given. It is registered on only one adapter at a time,
     * so updates from an adapter that has been replaced never reach this view.
     */
    private final AdapterDataObserver observer = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            checkIfEmpty();
        }
        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            checkIfEmpty();
        }
        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            checkIfEmpty();
        }
    };

    public RecyclerListView(Context context) {
        super(context);
    }

    public RecyclerListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecyclerListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Inflates with no parent and without attaching, so the caller must add the returned view to a
     * parent itself.
     */
    public static RecyclerView create(Context context) {
        return create(context, null, false);
    }

    public static RecyclerListView create(Context context, ViewGroup root, boolean attach) {
        return create(LayoutInflater.from(context), root, attach);
    }

    public static RecyclerListView create(LayoutInflater inflater, ViewGroup root, boolean attach) {
        return (RecyclerListView) inflater.inflate(R.layout.vertical_recycler_view, root, attach);
    }

    /**
     * The adapter must be a BaseRecyclerAdapter, or the cast throws ClassCastException. Nothing
     * changes until the adapter has an empty view and has finished its first load.
     */
    private void checkIfEmpty() {
        Adapter adapter = getAdapter();
        if (adapter != null) {
            BaseRecyclerAdapter baseAdapter = (BaseRecyclerAdapter) adapter;
            if (baseAdapter.getEmptyView() != null && baseAdapter.isFirstLoaded()) {
                // An empty list alone does not count as empty: the adapter must also report that
                // there is no more data. This stops the empty view from showing while more pages
                // may still arrive.
                boolean isEmpty = baseAdapter.getItems().size() == 0 && baseAdapter.isNoMoreData();
                if (isEmpty) {
                    baseAdapter.showEmptyView();
                } else {
                    baseAdapter.hideEmptyView();
                }
            }
        }
    }

    @Override
    public void setAdapter(Adapter oldAdapter) {
        // Unregistering from the outgoing adapter first keeps the shared observer from being
        // registered on two adapters at once.
        Adapter adapter = getAdapter();
        if (adapter != null) {
            adapter.unregisterAdapterDataObserver(observer);
        }
        super.setAdapter(oldAdapter);
        if (oldAdapter != null) {
            oldAdapter.registerAdapterDataObserver(observer);
        }
        // Runs right away so a newly set adapter that is already empty, or already filled, shows
        // the right state without waiting for a data event.
        checkIfEmpty();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public boolean canScrollVertically(int dir) {
        final int offset = computeVerticalScrollOffset();
        // Range is how far the content can scroll: for a total range of 1000 and a visible extent
        // of 400, range is 600.
        final int range = computeVerticalScrollRange() - computeVerticalScrollExtent();

        if (range == 0){
            return false;
        }
        if (dir < 0){
            return offset > 0;
        } else {
            // With range 600, offset 599 returns false, so the last pixel already counts as the
            // bottom. Any negative dir checks scrolling up, and zero or a positive dir checks
            // scrolling down.
            return offset < range - 1;
        }
    }
}
