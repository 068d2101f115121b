/*
 * Wraps a caller-supplied list of models for a list view and keeps two lookup indexes, one by
 * outer id and one by hashCode. Both indexes are rebuilt only inside notifyDataSetChanged, so
 * lookups reflect the list as of the last notify. addItem notifies by itself, but setItems does
 * not, so after replacing the list the caller must call notifyDataSetChanged before lookups see
 * the new items. Registered listeners run after every rebuild.
 */
package com.mt.app.spaces.adapters;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;
import android.widget.BaseAdapter;

import com.mt.app.spaces.base.Model.BaseModel;

import java.util.ArrayList;

public abstract class BaseModelsAdapter extends BaseAdapter {

    public interface OnDataSetChangedListener {
        void onDataSetChanged();
    }

    private Context mContext;
    /**
     * The list is the caller's own object: addItem inserts into it in place, so the caller sees
     * the additions too.
     */
    private ArrayList<? extends BaseModel> mItems = null;
    /**
     * Keyed by getOuterId; if two items share an id, the later one in list order wins, because put
     * overwrites.
     */
    private SparseArray<BaseModel> mIds;
    private SparseArray<BaseModel> mHashes;
    private ArrayList<OnDataSetChangedListener> mListeners = new ArrayList<OnDataSetChangedListener>();

    public BaseModelsAdapter(Context context, ArrayList<? extends BaseModel> items) {
        mContext = context;
        mItems = items;
        mIds = new SparseArray<BaseModel>();
        mHashes = new SparseArray<BaseModel>();
    }

    public int getCount() {
        return mItems.size();
    }

    public BaseModel getItem(int position) {
        // A negative or out-of-range position returns null instead of throwing.
        if (position >= 0 && !mItems.isEmpty() && mItems.size() > position) {
            return mItems.get(position);
        } else {
            return null;
        }
    }

    /**
     * Reads the index, so an item put into the list without a later notify is not found until the
     * next rebuild.
     */
    public BaseModel getItemById(int id) {
        return mIds.get(id);
    }

    public BaseModel getItemByHash(int hash) {
        return mHashes.get(hash);
    }

    /**
     * The unchecked cast allows insertion into a wildcard-typed list; ArrayList.add always returns
     * true, so the notify always runs.
     */
    @SuppressWarnings("unchecked")
    public boolean addItem(BaseModel model) {
        boolean ok = ((ArrayList<BaseModel>) mItems).add(model);
        if (ok) {
            notifyDataSetChanged();
        }
        return ok;
    }

    /**
     * Position must be in 0..size; otherwise ArrayList throws before any notify happens.
     */
    public boolean addItem(int position, BaseModel model) {
        ((ArrayList<BaseModel>) mItems).add(position, model);
        notifyDataSetChanged();
        return true;
    }

    public boolean hasId(int id) {
        return mIds.get(id) != null;
    }

    /**
     * The outer id serves as the stable row id promised by hasStableIds.
     */
    public long getItemId(int position) {
        return getItem(position).getOuterId();
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        Log.i("ADAPTER", "notifyDataSetChanged " + getClass().getName());
        // Clearing first drops items that have left the list since the last rebuild.
        mIds.clear();
        mHashes.clear();
        for (BaseModel item : mItems) {
            mIds.put(item.getOuterId(), item);
            mHashes.put(item.hashCode(), item);
        }
        // Listeners run after the indexes are rebuilt, so they can already use getItemById and
        // hasId.
        for (OnDataSetChangedListener listener : mListeners) {
            if (listener != null) {
                listener.onDataSetChanged();
            }
        }
    }

    public Context getContext() {
        return mContext;
    }

    public void addOnDataSetChangedListener(OnDataSetChangedListener listener) {
        if (listener != null) {
            mListeners.add(listener);
        }
    }

    public boolean hasStableIds() {
        return true;
    }

    /**
     * Does not notify or rebuild the indexes.
     */
    public void setItems(ArrayList<? extends BaseModel> items) {
        mItems = items;
    }
}
