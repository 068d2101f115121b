/*
 * Pauses the image loader by drag or fling state and resumes it at idle.
 */
package com.mt.app.spaces.classes;

import android.support.v7.widget.RecyclerView;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * RecyclerView counterpart of UIL's PauseOnScrollListener: pauses the loader while the list is
 * dragged (pauseOnScroll) or flung (pauseOnFling), resumes it when the list stops, and passes
 * every event on to the custom listener.
 */
public class RecyclerPauseOnScrollListener extends RecyclerView.OnScrollListener {
    private final ImageLoader mImageLoader;
    private final boolean mPauseOnScroll;
    private final boolean mPauseOnFling;
    private final RecyclerView.OnScrollListener mCustomListener;

    public RecyclerPauseOnScrollListener(ImageLoader imageLoader, boolean pauseOnScroll, boolean pauseOnFling, RecyclerView.OnScrollListener customListener) {
        mImageLoader = imageLoader;
        mPauseOnScroll = pauseOnScroll;
        mPauseOnFling = pauseOnFling;
        mCustomListener = customListener;
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        switch (newState) {
            case RecyclerView.SCROLL_STATE_IDLE:
                // Idle resumes even when neither flag is set, which undoes a pause from either
                // moving state.
                mImageLoader.resume();
                break;
            case RecyclerView.SCROLL_STATE_DRAGGING:
                if (mPauseOnScroll) {
                    mImageLoader.pause();
                }
                break;
            case RecyclerView.SCROLL_STATE_SETTLING:
                if (mPauseOnFling) {
                    mImageLoader.pause();
                }
                break;
        }
        // The custom listener is optional and hears each state only after the loader has been
        // paused or resumed.
        if (mCustomListener != null) {
            mCustomListener.onScrollStateChanged(recyclerView, newState);
        }
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        if (mCustomListener != null) {
            mCustomListener.onScrolled(recyclerView, dx, dy);
        }
    }
}
