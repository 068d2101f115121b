package com.mt.app.spaces.classes;

import java.lang.reflect.Array;
import java.util.Comparator;
import java.util.HashMap;

/**
 * The project's fork of android.support.v7.util.SortedList (recyclerview-v7 28, Apache License
 * 2.0), cut down to the members the adapters use, plus indexOfCached.
 * <p/>
 * The first mSize slots of mData are the live items in sort order. BaseRecyclerAdapter.NewSortedList
 * reads both fields by reflection, so their names must stay. An added item that the callback finds
 * the same as a stored one (areItemsTheSame) replaces it, moved to its new place if it sorts elsewhere.
 */
public class SortedList<T> {
    public static final int INVALID_POSITION = -1;

    private static final int MIN_CAPACITY = 10;
    private static final int CAPACITY_GROWTH = MIN_CAPACITY;
    private static final int INSERTION = 1;
    private static final int LOOKUP = 1 << 1;

    private T[] mData;
    private int mSize;
    private final Class<T> mTClass;
    private Callback<T> mCallback;
    private BatchedCallback<T> mBatchedCallback;
    /**
     * Item to index, filled by indexOfCached and cleared on every change of mData.
     */
    private final HashMap<T, Integer> mIndexCache = new HashMap<>();

    public SortedList(Class<T> klass, Callback<T> callback) {
        this(klass, callback, MIN_CAPACITY);
    }

    @SuppressWarnings("unchecked")
    public SortedList(Class<T> klass, Callback<T> callback, int initialCapacity) {
        mTClass = klass;
        mData = (T[]) Array.newInstance(klass, initialCapacity);
        mCallback = callback;
        mSize = 0;
    }

    public int size() {
        return mSize;
    }

    /**
     * Returns the index of the item. A stored item the same as this one is replaced (and moved if
     * it sorts elsewhere), and onChanged is called if the contents differ.
     */
    public int add(T item) {
        return add(item, true);
    }

    private int add(T item, boolean notify) {
        int index = findIndexOf(item, INSERTION);
        if (index < mSize) {
            T existing = mData[index];
            if (mCallback.areItemsTheSame(existing, item)) {
                mData[index] = item;
                mIndexCache.clear();
                if (!mCallback.areContentsTheSame(existing, item)) {
                    mCallback.onChanged(index, 1);
                }
                return index;
            }
        }
        for (int i = 0; i < mSize; i++) {
            if (mCallback.areItemsTheSame(mData[i], item)) {
                updateItemAt(i, item);
                return indexOf(item);
            }
        }
        addToData(index, item);
        if (notify) {
            mCallback.onInserted(index, 1);
        }
        return index;
    }

    public boolean remove(T item) {
        int index = findIndexOf(item, LOOKUP);
        if (index == INVALID_POSITION) {
            return false;
        }
        removeItemAtIndex(index, true);
        return true;
    }

    public T removeItemAt(int index) {
        T item = get(index);
        removeItemAtIndex(index, true);
        return item;
    }

    /**
     * Replaces the item at index. If its sort position changed, it is moved and onMoved is called.
     */
    public void updateItemAt(int index, T item) {
        final T existing = get(index);
        final boolean contentsChanged = existing == item || !mCallback.areContentsTheSame(existing, item);
        if (existing != item && mCallback.compare(existing, item) == 0) {
            mData[index] = item;
            mIndexCache.clear();
            if (contentsChanged) {
                mCallback.onChanged(index, 1);
            }
            return;
        }
        if (contentsChanged) {
            mCallback.onChanged(index, 1);
        }
        removeItemAtIndex(index, false);
        int newIndex = add(item, false);
        if (index != newIndex) {
            mCallback.onMoved(index, newIndex);
        }
    }

    public T get(int index) throws IndexOutOfBoundsException {
        if (index >= mSize || index < 0) {
            throw new IndexOutOfBoundsException("Asked to get item at " + index + " but size is " + mSize);
        }
        return mData[index];
    }

    /**
     * Binary search by compare, then areItemsTheSame among the equal-sorting items. Returns
     * INVALID_POSITION when absent.
     */
    public int indexOf(T item) {
        return findIndexOf(item, LOOKUP);
    }

    /**
     * Same result as indexOf. A remembered index is used while it still holds the same item; the
     * cache is dropped whenever the list changes, and a miss falls back to the search.
     */
    public int indexOfCached(T item) {
        Integer cached = mIndexCache.get(item);
        if (cached != null && cached < mSize) {
            T stored = mData[cached];
            if (mCallback.compare(stored, item) == 0 && mCallback.areItemsTheSame(stored, item)) {
                return cached;
            }
        }
        int index = indexOf(item);
        if (index != INVALID_POSITION) {
            mIndexCache.put(item, index);
        }
        return index;
    }

    /**
     * Until endBatchedUpdates, neighbouring inserts, removals and changes are merged into single
     * range notifications.
     */
    public void beginBatchedUpdates() {
        if (mCallback instanceof BatchedCallback) {
            return;
        }
        if (mBatchedCallback == null) {
            mBatchedCallback = new BatchedCallback<>(mCallback);
        }
        mCallback = mBatchedCallback;
    }

    public void endBatchedUpdates() {
        if (mCallback instanceof BatchedCallback) {
            ((BatchedCallback<T>) mCallback).dispatchLastEvent();
        }
        if (mCallback == mBatchedCallback) {
            mCallback = mBatchedCallback.mWrappedCallback;
        }
    }

    /**
     * For INSERTION returns the index to insert at (or of the same item); for LOOKUP the item's
     * index or INVALID_POSITION.
     */
    private int findIndexOf(T item, int reason) {
        int left = 0;
        int right = mSize;
        while (left < right) {
            final int middle = (left + right) >>> 1;
            T myItem = mData[middle];
            final int cmp = mCallback.compare(myItem, item);
            if (cmp < 0) {
                left = middle + 1;
            } else if (cmp == 0) {
                if (mCallback.areItemsTheSame(myItem, item)) {
                    return middle;
                }
                int exact = linearEqualitySearch(item, middle, left, right);
                if (reason == INSERTION) {
                    return exact == INVALID_POSITION ? middle : exact;
                }
                return exact;
            } else {
                right = middle;
            }
        }
        return reason == INSERTION ? left : INVALID_POSITION;
    }

    private int linearEqualitySearch(T item, int middle, int left, int right) {
        for (int next = middle - 1; next >= left; next--) {
            T nextItem = mData[next];
            if (mCallback.compare(nextItem, item) != 0) {
                break;
            }
            if (mCallback.areItemsTheSame(nextItem, item)) {
                return next;
            }
        }
        for (int next = middle + 1; next < right; next++) {
            T nextItem = mData[next];
            if (mCallback.compare(nextItem, item) != 0) {
                break;
            }
            if (mCallback.areItemsTheSame(nextItem, item)) {
                return next;
            }
        }
        return INVALID_POSITION;
    }

    @SuppressWarnings("unchecked")
    private void addToData(int index, T item) {
        if (index > mSize) {
            throw new IndexOutOfBoundsException("cannot add item to " + index + " because size is " + mSize);
        }
        if (mSize == mData.length) {
            T[] newData = (T[]) Array.newInstance(mTClass, mData.length + CAPACITY_GROWTH);
            System.arraycopy(mData, 0, newData, 0, index);
            newData[index] = item;
            System.arraycopy(mData, index, newData, index + 1, mSize - index);
            mData = newData;
        } else {
            System.arraycopy(mData, index, mData, index + 1, mSize - index);
            mData[index] = item;
        }
        mSize++;
        mIndexCache.clear();
    }

    private void removeItemAtIndex(int index, boolean notify) {
        System.arraycopy(mData, index + 1, mData, index, mSize - index - 1);
        mSize--;
        mData[mSize] = null;
        mIndexCache.clear();
        if (notify) {
            mCallback.onRemoved(index, 1);
        }
    }

    /**
     * Sorts the items and receives the list's change notifications.
     */
    public static abstract class Callback<T2> implements Comparator<T2> {
        @Override
        public abstract int compare(T2 o1, T2 o2);

        public abstract void onInserted(int position, int count);

        public abstract void onRemoved(int position, int count);

        public abstract void onMoved(int fromPosition, int toPosition);

        public abstract void onChanged(int position, int count);

        public abstract boolean areContentsTheSame(T2 oldItem, T2 newItem);

        public abstract boolean areItemsTheSame(T2 item1, T2 item2);
    }

    /**
     * Holds back the last notification and merges the next one into it when the ranges touch.
     */
    private static class BatchedCallback<T2> extends Callback<T2> {
        private static final int TYPE_NONE = 0;
        private static final int TYPE_ADD = 1;
        private static final int TYPE_REMOVE = 2;
        private static final int TYPE_CHANGE = 3;

        final Callback<T2> mWrappedCallback;
        private int mLastEventType = TYPE_NONE;
        private int mLastEventPosition = -1;
        private int mLastEventCount = -1;

        BatchedCallback(Callback<T2> wrappedCallback) {
            mWrappedCallback = wrappedCallback;
        }

        @Override
        public int compare(T2 o1, T2 o2) {
            return mWrappedCallback.compare(o1, o2);
        }

        @Override
        public void onInserted(int position, int count) {
            if (mLastEventType == TYPE_ADD && position >= mLastEventPosition
                    && position <= mLastEventPosition + mLastEventCount) {
                mLastEventCount += count;
                mLastEventPosition = Math.min(position, mLastEventPosition);
                return;
            }
            dispatchLastEvent();
            mLastEventPosition = position;
            mLastEventCount = count;
            mLastEventType = TYPE_ADD;
        }

        @Override
        public void onRemoved(int position, int count) {
            if (mLastEventType == TYPE_REMOVE && mLastEventPosition >= position
                    && mLastEventPosition <= position + count) {
                mLastEventCount += count;
                mLastEventPosition = position;
                return;
            }
            dispatchLastEvent();
            mLastEventPosition = position;
            mLastEventCount = count;
            mLastEventType = TYPE_REMOVE;
        }

        @Override
        public void onMoved(int fromPosition, int toPosition) {
            dispatchLastEvent();
            mWrappedCallback.onMoved(fromPosition, toPosition);
        }

        @Override
        public void onChanged(int position, int count) {
            if (mLastEventType == TYPE_CHANGE
                    && !(position > mLastEventPosition + mLastEventCount || position + count < mLastEventPosition)) {
                int previousEnd = mLastEventPosition + mLastEventCount;
                mLastEventPosition = Math.min(position, mLastEventPosition);
                mLastEventCount = Math.max(previousEnd, position + count) - mLastEventPosition;
                return;
            }
            dispatchLastEvent();
            mLastEventPosition = position;
            mLastEventCount = count;
            mLastEventType = TYPE_CHANGE;
        }

        @Override
        public boolean areContentsTheSame(T2 oldItem, T2 newItem) {
            return mWrappedCallback.areContentsTheSame(oldItem, newItem);
        }

        @Override
        public boolean areItemsTheSame(T2 item1, T2 item2) {
            return mWrappedCallback.areItemsTheSame(item1, item2);
        }

        void dispatchLastEvent() {
            switch (mLastEventType) {
                case TYPE_ADD:
                    mWrappedCallback.onInserted(mLastEventPosition, mLastEventCount);
                    break;
                case TYPE_REMOVE:
                    mWrappedCallback.onRemoved(mLastEventPosition, mLastEventCount);
                    break;
                case TYPE_CHANGE:
                    mWrappedCallback.onChanged(mLastEventPosition, mLastEventCount);
                    break;
            }
            mLastEventType = TYPE_NONE;
        }
    }
}
