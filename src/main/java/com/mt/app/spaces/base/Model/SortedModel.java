/*
 * Contract for list items: sortable, identified by an outer id, compared for content changes and
 * bound to an adapter.
 */
package com.mt.app.spaces.base.Model;

import com.mt.app.spaces.adapters.BaseRecyclerAdapter;

public interface SortedModel extends Comparable<SortedModel> {

    int getOuterId();

    boolean areContentsTheSame(Object object);

    void attachToAdapter(BaseRecyclerAdapter<?, ? extends SortedModel> adapter);

}
