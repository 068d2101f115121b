/*
 * A platform GridView that also counts as a HeaderFooterAbsListView. It adds no code of its own,
 * so the interface's setSelectionFromTop comes from the inherited class, and each constructor only
 * forwards to the matching parent constructor.
 */
package com.telvelia.list.views;

import android.content.Context;
import android.util.AttributeSet;

public class GridView extends android.widget.GridView implements HeaderFooterAbsListView {

    public GridView(Context context) {
        super(context);
    }

    public GridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
