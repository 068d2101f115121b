/*
 * Feeds autocomplete suggestions from models that subclasses supply through getList, showing each
 * as its inlineToString text. The filter stores the returned models in mSuggestions, and getCount,
 * getItem and getModel read that list instead of ArrayAdapter's own storage.
 */
package com.mt.app.spaces.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import com.mt.app.spaces.base.Model.BaseModel;

import java.util.ArrayList;
import java.util.List;

public abstract class SuggestionAdapter extends ArrayAdapter<String> {

    private List<BaseModel> mSuggestions = new ArrayList<>();

    public SuggestionAdapter(Context context, int resource) {
        super(context, resource);
    }

    @Override
    public int getCount() {
        return mSuggestions.size();
    }

    @Override
    public String getItem(int position) {
        return mSuggestions.get(position).inlineToString();
    }

    public BaseModel getModel(int position) {
        return mSuggestions.get(position);
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence str) {
                // Android runs performFiltering on a background thread, so getList executes there.
                // getList must not return null, because its size is read.
                FilterResults result = new FilterResults();
                List<BaseModel> list = getList(str);
                result.values = list;
                result.count = list.size();
                return result;
            }

            @Override
            protected void publishResults(CharSequence str, FilterResults filterResults) {
                // A null result keeps the previous suggestions. An empty list replaces them and,
                // with a count of 0, invalidates the dropdown instead of just refreshing it.
                if (filterResults != null && filterResults.values != null) mSuggestions = (List<BaseModel>) filterResults.values;
                if (filterResults != null && filterResults.count > 0) {
                    notifyDataSetChanged();
                }
                else {
                    notifyDataSetInvalidated();
                }
            }
        };
    }

    protected abstract List<BaseModel> getList(CharSequence input);
}
