/*
 * Shows a sorted list of models in a RecyclerView, with extra rows around and between them. The
 * adapter positions are laid out as [headers][items merged with info rows][footers]. Info rows are
 * keyed by their index inside the middle section, and getSortListPosition and getAdapterPosition
 * convert between that layout and sorted-list indexes. AdapterCallback runs every sorted-list
 * change through getAdapterPosition, so RecyclerView is told about the right rows. One progress
 * row holds a spinner, a load-more button or a retry button, swapped by loadMoreClicked,
 * newDataLoaded and setError, and fromBottom decides whether that row and the empty view sit at
 * the top or the bottom.
 */
package com.mt.app.spaces.adapters;

import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mt.app.spaces.R;
import com.mt.app.spaces.SpacesApp;
import com.mt.app.spaces.base.Model.SortedModel;
import com.mt.app.spaces.classes.SortedList;
import com.mt.app.spaces.classes.Toolkit;
import com.mt.app.spaces.loaders.FragmentLoader;
import com.mt.app.spaces.widgets.ListLineView;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.TreeMap;

public abstract class BaseRecyclerAdapter<T extends RecyclerView.ViewHolder, P extends SortedModel> extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {
    /**
     * View types for the non-item rows; a subclass's getImplItemViewType must not return 999, -999
     * or 998, or its rows are treated as header, footer or info rows.
     */
    private static final int TYPE_HEADER = 999;
    private static final int TYPE_FOOTER = -999;
    private static final int TYPE_INFO = 998;

    /**
     * The view must come from a holder created by this adapter, since the type tag is only set in
     * onCreateViewHolder.
     */
    public boolean isItem(View view) {
        int type = (int) view.getTag(R.id.view_type);
        return !(type == TYPE_HEADER || type == TYPE_FOOTER || type == TYPE_INFO);
    }

    public static interface OnRetryListener {
        void onRetry();
    }

    private boolean mNoMoreData = false;
    private NewSortedList<P> mItems;
    private FragmentLoader mLoader;
    private ProgressBar mProgressView;
    private ListLineView mProgressViewWrapper;
    private Button mErrorView;
    private OnRetryListener mOnRetryListener;
    private Button mNeedMoreData;
    private ArrayList<View> mHeaders;
    private ArrayList<View> mFooters;
    private ListLineView mEmptyView;
    private TextView mEmptyText;
    /**
     * Keys are positions within the middle section, with headers excluded; the TreeMap keeps them
     * ascending, which the position conversions rely on to stop early.
     */
    private TreeMap<Integer, View> mInfoItems;
    private boolean mFromBottom = false;
    private static final int NEED_MORE_MARGIN = Toolkit.dpToPx(4);

    public BaseRecyclerAdapter(Class<P> tClass, boolean fromBottom) {
        this(tClass, fromBottom, true, true);
    }

    public BaseRecyclerAdapter(Class<P> tClass, boolean fromBottom, boolean showProgress, boolean showEmpty) {
        // The callback holds this adapter, so every insert, removal, move or change in the sorted
        // list becomes an adapter notification.
        mItems = new NewSortedList<>(tClass, new AdapterCallback(this));

        // All the built-in views are created on the application instance rather than on an
        // activity.
        mNeedMoreData = new Button(SpacesApp.getInstance(), null);
        mNeedMoreData.setText(R.string.load_more);
        mNeedMoreData.setBackgroundDrawable(SpacesApp.getInstance().getResources().getDrawable(R.drawable.btn_need_more));
        mNeedMoreData.setTextColor(SpacesApp.getInstance().getResources().getColor(R.color.btn_load_more_text_color));
        mNeedMoreData.setTextSize(TypedValue.COMPLEX_UNIT_PX, SpacesApp.getInstance().getResources().getDimension(R.dimen.btn_need_more_text_size));
        mNeedMoreData.setTypeface(null, Typeface.BOLD);
        mNeedMoreData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadMoreClicked();
            }
        });

        mProgressView = new ProgressBar(SpacesApp.getInstance());
        mErrorView = new Button(SpacesApp.getInstance());

        mErrorView.setId(R.id.error);
        mErrorView.setText(R.string.load_more);
        mErrorView.setPadding(MARGIN, MARGIN, MARGIN, MARGIN);
        mErrorView.setOnClickListener(this);
        mErrorView.setBackgroundResource(R.drawable.tab_button);
        // These layout params are shared by the load-more button and the empty text: full width,
        // 50dp tall, centered.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Toolkit.dp(50.0F));
        lp.gravity = Gravity.CENTER;
        mNeedMoreData.setLayoutParams(lp);
        mNeedMoreData.setGravity(Gravity.CENTER);

        mProgressViewWrapper = new ListLineView(SpacesApp.getInstance());
        mProgressViewWrapper.addView(mProgressView);
        mProgressViewWrapper.setPadding(NEED_MORE_MARGIN, NEED_MORE_MARGIN, NEED_MORE_MARGIN, NEED_MORE_MARGIN);

        mEmptyView = new ListLineView(SpacesApp.getInstance());
        mEmptyText = new TextView(SpacesApp.getInstance());
        mEmptyText.setLayoutParams(lp);
        mEmptyText.setGravity(Gravity.CENTER);
        mEmptyText.setTextColor(SpacesApp.getInstance().getResources().getColor(R.color.colorBlack));
        mEmptyView.addView(mEmptyText);
        mEmptyView.setVisibility(View.GONE);

        mHeaders = new ArrayList<>();
        mFooters = new ArrayList<>();

        mInfoItems = new TreeMap<>();

        // With fromBottom, the progress row goes first and the empty view last; otherwise the
        // empty view leads and the progress row trails, so the progress row always sits at the end
        // where more data is loaded.
        if (fromBottom) {
            if (showProgress) {
                addHeader(mProgressViewWrapper);
            }
            if (showEmpty) {
                addFooter(mEmptyView);
            }
        } else {
            if (showEmpty) {
                addHeader(mEmptyView);
            }
            if (showProgress) {
                addFooter(mProgressViewWrapper);
            }
        }
        mFromBottom = fromBottom;
    }

    /**
     * After a page arrives, the spinner gives way to the load-more button; the empty view shows
     * only when the list is empty and no more data is expected, so an empty page with more to come
     * shows no empty text.
     */
    public void newDataLoaded() {
        mProgressViewWrapper.removeAllViews();
        mProgressViewWrapper.addView(mNeedMoreData);
        if (getItems().size() == 0 && isNoMoreData()) {
            showEmptyView();
        } else {
            hideEmptyView();
        }
    }

    /**
     * Hidden headers are still counted in getItemCount; this only reports how many of them are
     * GONE.
     */
    public int hiddenHeadersCount() {
        int result = 0;
        for (int i = 0; i < mHeaders.size(); i++) {
            if (mHeaders.get(i).getVisibility() == View.GONE) {
                result++;
                int h = mHeaders.get(i).getHeight();
            }
        }
        return result;
    }

    public int hiddenFootersCount() {
        int result = 0;
        for (int i = 0; i < mFooters.size(); i++) {
            if (mFooters.get(i).getVisibility() == View.GONE) {
                result++;
            }
        }
        return result;
    }

    public View getEmptyView() {
        return mEmptyView;
    }

    /**
     * hideEmptyView takes the view out of the header or footer list, so it is added back here; the
     * indexOf check keeps it from being added twice.
     */
    public void showEmptyView() {
        mEmptyView.setVisibility(View.VISIBLE);
        if (mFromBottom) {
            if (mFooters.indexOf(mEmptyView) == -1) {
                addFooter(mEmptyView);
            }
        } else {
            if (mHeaders.indexOf(mEmptyView) == -1) {
                addHeader(mEmptyView);
            }
        }
    }

    /**
     * The view is taken out of the list rather than just hidden. For a footer, its adapter
     * position is offset by all the rows before the footers: with 1 header, 5 items, no info rows
     * and the empty view at footer index 0, the removed row is 6.
     */
    public void hideEmptyView() {
        mEmptyView.setVisibility(View.GONE);
        int position = -1;
        if (mFromBottom) {
            position = mFooters.indexOf(mEmptyView);
            if (position != -1) {
                mFooters.remove(position);
                notifyItemRemoved(mHeaders.size() + mItems.size() + mInfoItems.size() + position);
            }
        } else {
            position = mHeaders.indexOf(mEmptyView);
            if (position != -1) {
                mHeaders.remove(position);
                notifyItemRemoved(position);
            }
        }
    }

    public void setEmptyText(CharSequence text) {
        mEmptyText.setText(text);
    }

    protected void setEmptyText(int textId) {
        mEmptyText.setText(textId);
    }

    public NewSortedList<P> getItems() {
        return mItems;
    }

    public abstract T onImpCreateViewHolder(ViewGroup parent, int viewType);

    public abstract void onImpBindViewHolder(T holder, int position);

    @Override
    public final int getItemCount() {
        // Must agree with the layout used by getItemViewType and the getHeader, getFooter and
        // getInfo lookups.
        return mItems.size() + mHeaders.size() + mFooters.size() + mInfoItems.size();
    }


    public void onItemAdd() {

    }

    protected void onItemRemove() {
    }

    public void loadMoreClicked() {
        mProgressViewWrapper.removeAllViews();
        mProgressViewWrapper.addView(mProgressView);
    }

    @Override
    public final int getItemViewType(int position) {
        int type;

        // Example with 2 headers, 3 items, one info key 1 and 1 footer: positions 0 and 1 are
        // headers; position 3 is local 1, an info row; position 6 is at least 3 + 2 + 1, so it is
        // a footer.
        if (position < mHeaders.size()) {
            type = TYPE_HEADER;
        } else if (position >= mItems.size() + mHeaders.size() + mInfoItems.size()) {
            type = TYPE_FOOTER;
        } else {
            if (mInfoItems.containsKey(position - mHeaders.size())) {
                type = TYPE_INFO;
            } else {
                // The subclass is asked about the sorted-list index, not the adapter position.
                position = getSortListPosition(position);
                type = getImplItemViewType(position);
            }
        }
        return type;
    }


    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        // All three special types share one holder class; the actual view is put into its frame at
        // bind time.
        if (viewType == TYPE_HEADER || viewType == TYPE_FOOTER || viewType == TYPE_INFO) {
            holder = new HeaderFooterHolder(new FrameLayout(SpacesApp.getInstance()), viewType);
        } else {
            holder = onImpCreateViewHolder(parent, viewType);
        }
        // Read back by isItem.
        holder.itemView.setTag(R.id.view_type, viewType);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof BaseRecyclerAdapter.HeaderFooterHolder) {
            View header = null;
            HeaderFooterHolder h = (HeaderFooterHolder) holder;
            if (h.viewType == TYPE_HEADER) {
                header = getHeader(position);
            } else if (h.viewType == TYPE_FOOTER) {
                header = getFooter(position);
            } else if (h.viewType == TYPE_INFO) {
                header = getInfo(position - mHeaders.size());
            }

            // The same header, footer and info View objects are bound again and again, and a View
            // can only have one parent, so it is detached from any previous frame before it is
            // added to this one.
            if (header != null && header.getParent() == null) {
                h.frame.removeAllViews();
                h.frame.addView(header);
            } else {
                ViewGroup group = (ViewGroup) header.getParent();
                if (group != null) {
                    group.removeView(header);
                }
                h.frame.removeAllViews();
                h.frame.addView(header);
            }

        } else {
            // The subclass receives the sorted-list index, with header and info rows taken out.
            onImpBindViewHolder((T) holder, getSortListPosition(position));
        }
    }

    private View getHeader(int position) {
        return mHeaders.get(position);
    }

    private View getFooter(int position) {
        // The footer index is the position minus every row that comes before the footers.
        return mFooters.get(position - mItems.size() - mHeaders.size() - mInfoItems.size());
    }

    private View getInfo(int localPosition) {
        return mInfoItems.get(localPosition);
    }

    private static final int MARGIN = Toolkit.dp(8.0F);

    public void addHeader(View view) {
        mHeaders.add(view);
        // The new header is the last one in the header block, so every later row shifts down by
        // one.
        notifyItemInserted(mHeaders.size() - 1);
    }

    public void addHeader(View view, int pos) {
        mHeaders.add(pos, view);
        notifyItemInserted(pos);
    }

    public void addFooter(View view) {
        mFooters.add(view);
        // The new footer is the last row of the adapter.
        notifyItemInserted(mHeaders.size() + mItems.size() + mInfoItems.size() + mFooters.size() - 1);
    }

    /**
     * Position is local to the middle section; replacing an existing key only changes that row,
     * while a new key inserts a row and shifts every later item and info row.
     */
    public void addInfo(int position, View view) {
        View previous = mInfoItems.put(position, view);
        if (previous != null) {
            notifyItemChanged(mHeaders.size() + position);
        } else {
            notifyItemInserted(mHeaders.size() + position);
        }
    }

    /**
     * The removal is notified whether or not the key existed, so only keys added by addInfo should
     * be passed.
     */
    public void removeInfo(int position) {
        mInfoItems.remove(position);
        notifyItemRemoved(mHeaders.size() + position);
    }

    public Integer getContentItemsCount() {
        return mItems.size();
    }

    /**
     * Subtracts the headers, then takes off one for each info key strictly below the local
     * position, stopping at the first key that is not, since keys ascend. Example with no headers
     * and keys {2, 5}: local 4 becomes 3 and local 6 becomes 4.
     */
    public int getSortListPosition(int adapterPosition) {
        adapterPosition -= mHeaders.size();
        if (mInfoItems.isEmpty()) {
            return adapterPosition;
        } else {
            Iterator<Integer> iterator = mInfoItems.keySet().iterator();
            int infoPosition, result = adapterPosition;
            while (iterator.hasNext()) {
                infoPosition = iterator.next();
                if (infoPosition < adapterPosition) {
                    result--;
                } else {
                    return result;
                }
            }
            return result;
        }
    }

    /**
     * Moves forward once for each key at or below the running result, so one shift can carry the
     * result onto a later key, then adds the headers. Example: no headers, keys {2, 5}: index 3
     * becomes 4, and index 4 becomes 5 and then 6.
     */
    public int getAdapterPosition(int sortListPosition) {
        if (mInfoItems.isEmpty()) {
            return sortListPosition + mHeaders.size();
        } else {
            Iterator<Integer> iterator = mInfoItems.keySet().iterator();
            int result = sortListPosition;
            while (iterator.hasNext()) {
                if (iterator.next() <= result) {
                    result++;
                } else {
                    break;
                }
            }
            return result + mHeaders.size();
        }
    }

    /**
     * Default single item type; overrides must avoid the three reserved values.
     */
    public int getImplItemViewType(int position) {
        return 0;
    }

    public int size() {
        return mItems.size();
    }

    /**
     * Indexes the sorted list directly and returns that item's outer id.
     */
    public long getItemId(int position) {
        return get(position).getOuterId();
    }

    public P get(int position) {
        return mItems.get(position);
    }

    /**
     * Linear scan over a reflective copy of the list, so each call costs O(n).
     */
    public P getItemById(int serverId) {
        return mItems.getItemById(serverId);
    }

    public boolean hasId(int id) {
        return getItemById(id) != null;
    }

    /**
     * The model is attached to this adapter before it enters the list.
     */
    public int add(P item) {
        item.attachToAdapter(this);
        return mItems.add(item);
    }

    public int indexOf(SortedModel item) {
        return ((NewSortedList) mItems).indexOf(item);
    }

    public int indexOfCached(SortedModel item) {
        return ((NewSortedList) mItems).indexOfCached(item);
    }

    public void updateItemAt(int index, SortedModel item) {
        ((NewSortedList) mItems).updateItemAt(index, item);
    }

    /**
     * The cast to P is unchecked, so an element of the wrong type is not caught here.
     */
    public void addAll(Collection<? extends SortedModel> items) {
        mItems.beginBatchedUpdates();
        for (SortedModel item : items) {
            add((P) item);
        }
        mItems.endBatchedUpdates();
    }

    public void addAll(SortedModel[] items) {
        addAll(Arrays.asList(items));
    }

    public boolean remove(SortedModel item) {
        boolean resp = ((NewSortedList) mItems).remove(item);
        onItemRemove();
        return resp;
    }

    public boolean removeAll(Collection<? extends SortedModel> items) {
        boolean resp = false;
        mItems.beginBatchedUpdates();
        for (SortedModel item : items) {
            // remove is evaluated first in the condition, so it runs for every item even after
            // resp is already true; resp ends up true if any removal succeeded.
            if (((NewSortedList) mItems).remove(item) || resp) {
                resp = true;
            }
        }
        mItems.endBatchedUpdates();
        // The hook runs once per call, even when nothing was removed.
        onItemRemove();
        return resp;
    }

    public void removeAll(SortedModel[] items) {
        removeAll(Arrays.asList(items));
    }

    public P removeItemAt(int index) {
        SortedModel removedItem = mItems.removeItemAt(index);
        onItemRemove();
        return (P) removedItem;
    }

    public void clear() {
        mItems.beginBatchedUpdates();
        // Items are removed from the end one at a time, all inside a single batch.
        while (mItems.size() > 0) {
            mItems.removeItemAt(mItems.size() - 1);
        }
        mItems.endBatchedUpdates();
        onItemRemove();
    }

    public void notifyItemChanged(P item) {
        // Turns the item's sorted-list index into its adapter row before notifying.
        notifyItemChanged(getAdapterPosition(getItems().indexOf(item)));
    }

    /**
     * Only hides or shows the progress row's content; that row stays counted among the footers or
     * headers.
     */
    public void setNoMoreData(boolean noMoreData) {
        mNoMoreData = noMoreData;
        if (noMoreData) {
            mProgressViewWrapper.hide();
        } else {
            mProgressViewWrapper.show();
        }
        getItems().size();
    }

    public boolean isNoMoreData() {
        return mNoMoreData;
    }

    public boolean isFirstLoaded() {
        return true;
    }

    /**
     * Returns this so the call can be chained.
     */
    public BaseRecyclerAdapter<T, P> setLoader(FragmentLoader loader) {
        mLoader = loader;
        return this;
    }

    public FragmentLoader getLoader() {
        return mLoader;
    }

    public void setOnRetryListener(OnRetryListener onRetryListener) {
        mOnRetryListener = onRetryListener;
    }

    @Override
    public void onClick(View v) {
        // Only the retry button carries the R.id.error id; the load-more button has its own
        // listener.
        if (v.getId() == R.id.error && mOnRetryListener != null) {
            mOnRetryListener.onRetry();
        }
    }

    /**
     * A null exception brings back the load-more button; a non-null one shows the retry button and
     * toasts the exception's message.
     */
    public void setError(Exception e) {
        mProgressViewWrapper.removeAllViews();
        if (e == null) {
            mProgressViewWrapper.addView(mNeedMoreData);
        } else {
            mProgressViewWrapper.addView(mErrorView);
            if (e != null) {
                SpacesApp.getInstance().showToast(e.getMessage(), Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * The stored viewType tells onBindViewHolder which list (headers, footers or info rows) to
     * take the view from.
     */
    private class HeaderFooterHolder extends RecyclerView.ViewHolder {
        protected FrameLayout frame;
        private int viewType;

        public HeaderFooterHolder(FrameLayout itemView, int viewType) {
            super(itemView);
            frame = itemView;
            this.viewType = viewType;
            frame.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    public static class NewSortedList<P extends SortedModel> extends SortedList<P> {
        private Class<P> mTClass;
        private Callback<P> mCallback;

        public NewSortedList(Class<P> klass, Callback<P> callback) {
            super(klass, callback);
            mTClass = klass;
            mCallback = callback;
        }

        public NewSortedList(Class<P> klass, Callback<P> callback, int initialCapacity) {
            super(klass, callback, initialCapacity);
            mTClass = klass;
            mCallback = callback;
        }

        /**
         * Copies the first mSize entries of the backing array into a P[] of exactly that length;
         * if a reflection step fails, an empty array is returned instead.
         */
        public P[] toArray() {
            P[] result = null;
            try {
                // SortedList keeps its backing array and size private
                Field field = SortedList.class.getDeclaredField("mData");
                field.setAccessible(true);
                Object[] tempResult = (Object[]) field.get(this);

                field = SortedList.class.getDeclaredField("mSize");
                field.setAccessible(true);
                int size = (int) field.get(this);

                result = (P[]) Array.newInstance(mTClass, size);
                System.arraycopy(tempResult, 0, result, 0, size);

            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }

            if (result == null) {
                result = (P[]) new SortedModel[0];
            }
            return result;
        }

        /**
         * Null slots are skipped; the first item with a matching outer id wins.
         */
        public P getItemById(int serverId) {
            P[] items = toArray();
            for (P item : items) {
                if (item != null && item.getOuterId() == serverId) {
                    return item;
                }
            }
            return null;
        }

    }

    /**
     * Orders items by compareTo, treats them as the same item by equals, and as unchanged by
     * areContentsTheSame; every position it reports is converted from a sorted-list index to an
     * adapter row.
     */
    public static class AdapterCallback<P extends SortedModel> extends SortedList.Callback<P> {
        BaseRecyclerAdapter<?, P> mAdapter;

        public AdapterCallback(BaseRecyclerAdapter<?, P> adapter) {
            mAdapter = adapter;
        }

        @Override
        public int compare(P o1, P o2) {
            return o1.compareTo(o2);
        }

        @Override
        public void onInserted(int position, int count) {
            mAdapter.notifyItemRangeInserted(mAdapter.getAdapterPosition(position), count);
        }

        @Override
        public void onRemoved(int position, int count) {
            mAdapter.notifyItemRangeRemoved(mAdapter.getAdapterPosition(position), count);
        }

        @Override
        public void onMoved(int fromPosition, int toPosition) {
            // Both ends of the move are converted separately through the current info-row layout.
            mAdapter.notifyItemMoved(mAdapter.getAdapterPosition(fromPosition), mAdapter.getAdapterPosition(toPosition));
        }

        @Override
        public void onChanged(int position, int count) {
            mAdapter.notifyItemRangeChanged(mAdapter.getAdapterPosition(position), count);
        }

        @Override
        public boolean areContentsTheSame(P oldItem, P newItem) {
            return oldItem.areContentsTheSame(newItem);
        }

        @Override
        public boolean areItemsTheSame(P item1, P item2) {
            return item1.equals(item2);
        }
    }
}
