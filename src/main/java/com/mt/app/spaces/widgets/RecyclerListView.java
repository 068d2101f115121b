/*
 * RecyclerView that keeps its adapter's empty view in step with the data and works out vertical
 * scrollability itself. setAdapter moves one shared observer from the old adapter to the new one,
 * and each insert, remove or full change then runs checkIfEmpty. The create methods inflate
 * vertical_recycler_view, whose root must be this class for the cast to succeed.
 */
package com.mt.app.spaces.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.mt.app.spaces.R;
import com.mt.app.spaces.adapters.BaseRecyclerAdapter;

@TargetApi(9)
public class RecyclerListView extends RecyclerView {

    public RecyclerListView(Context context) {
        super(context);
    }

    public RecyclerListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecyclerListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public static RecyclerView create(Context context) {
        return create(context, null, false);
    }

    public static RecyclerListView create(Context context, ViewGroup parent, boolean attachToRoot) {
        return create(LayoutInflater.from(context), parent, attachToRoot);
    }

    public static RecyclerListView create(LayoutInflater inflater, ViewGroup parent, boolean attachToRoot) {
        return (RecyclerListView) inflater.inflate(R.layout.vertical_recycler_view, parent, attachToRoot);
    }

    /**
     * The adapter must be a BaseRecyclerAdapter or the cast throws. Once it has an empty view and
     * reports its first load, the empty view shows only with zero items and no more data, so an
     * empty list that is still paging keeps it hidden.
     */
    private void checkIfEmpty() {
        RecyclerView.Adapter adapter = getAdapter();
        if (adapter != null) {
            BaseRecyclerAdapter baseRecyclerAdapter = (BaseRecyclerAdapter)adapter;
            if (baseRecyclerAdapter.getEmptyView() != null && baseRecyclerAdapter.isFirstLoaded()) {
                boolean showEmptyView = baseRecyclerAdapter.getItems().size() == 0 && baseRecyclerAdapter.isNoMoreData();
                if (showEmptyView) {
                    baseRecyclerAdapter.showEmptyView();
                } else {
                    baseRecyclerAdapter.hideEmptyView();
                }
            }
        }
    }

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

    @Override
    public void setAdapter(Adapter adapter) {
        Adapter oldAdapter = getAdapter();
        // Unregistering first stops the old adapter from toggling this view's empty state later.
        if (oldAdapter != null) {
            oldAdapter.unregisterAdapterDataObserver(observer);
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(observer);
        }

        // Checked now because registering fires no change for data already present.
        checkIfEmpty();
    }

    @TargetApi(11)
    @Override
    public boolean canScrollVertically(int direction) {
        final int offset = computeVerticalScrollOffset();
        // E.g. scroll range 1000 and extent 400 give 600: down reports true while offset is below
        // 599, up while it is above 0; equal range and extent give 0 and no scrolling either way.
        final int range = computeVerticalScrollRange() - computeVerticalScrollExtent();
        if (range == 0) return false;
        if (direction < 0) {
            return offset > 0;
        } else {
            return offset < range - 1;
        }
    }

}
