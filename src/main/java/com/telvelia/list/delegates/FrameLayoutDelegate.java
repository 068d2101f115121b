package com.telvelia.list.delegates;

import android.view.View;

import uk.co.senab.actionbarpulltorefresh.library.viewdelegates.ViewDelegate;

/**
 * Implementation of ViewDelegate which works for any View. This
 * implementation simply returns true all of the time, allowing pull-to-refresh
 * from any point in the View.
 */
public class FrameLayoutDelegate implements ViewDelegate {

    @Override
    public boolean isReadyForPull(View view, float x, float y) {
        return true;
    }

}
