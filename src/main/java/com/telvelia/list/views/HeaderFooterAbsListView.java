package com.telvelia.list.views;

/**
 * The list views AbsListFragment shows its items in, list or grid.
 */
public interface HeaderFooterAbsListView {

    void setSelectionFromTop(int position, int y);
}
