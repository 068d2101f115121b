/*
 * Serves as an abstract base for fragments that show a RecyclerListView inside a FrameLayout,
 * using a LinearLayoutManager and the adapter returned by createAdapter. The scroll listener does
 * two jobs. It enables an attached SwipyRefreshLayout only at the list edge that matches the
 * refresh direction. It also holds back image loads while the list scrolls. displayImage serves
 * bitmaps from a static weak-reference cache or queues an entry per image view; CHandler drains
 * the queue on message 0 and caches each completed load. loadData, clear, onClear and
 * onLoadingStarted are empty hooks for subclasses.
 */
package com.mt.app.spaces.fragments;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.mt.app.spaces.adapters.BaseRecyclerAdapter;
import com.mt.app.spaces.classes.UniqueQueue;
import com.mt.app.spaces.widgets.RecyclerListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import java.lang.ref.WeakReference;
import java.util.HashMap;

@TargetApi(9)
public abstract class RecyclerFragment extends Fragment {
	
	/**
	 * Static, so every instance shares it. Keys are image urls, and the weak values let bitmaps be
	 * collected when nothing else holds them.
	 */
	private static HashMap<String, WeakReference<Bitmap>> mCache = new HashMap<String, WeakReference<Bitmap>>();
	
	private RecyclerView.Adapter<? extends RecyclerView.ViewHolder> mAdapter;
    private RecyclerListView mListView;
	private LinearLayoutManager mLayoutManager;
    protected SwipyRefreshLayout mSwipeRefreshLayout;
	/**
	 * Entries compare equal only by image view, so a view has at most one pending entry here.
	 */
	private UniqueQueue<ImageLoaderEntry> mQueue = new UniqueQueue<>();
	/**
	 * The handler holds the fragment only weakly and stops draining once the fragment has been
	 * collected.
	 */
	private CHandler mHandler = new CHandler(this);
	/**
	 * True during drag or settle; while it is set, displayImage queues entries but does not start
	 * the drain.
	 */
	private boolean mScrolling = false;
	private boolean mFromBottom = false;
	private RecyclerView.OnScrollListener mOnScrollListener = new RecyclerView.OnScrollListener() {
		@Override
		public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
			changePositionProcessing();
		}

		@Override
		public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
			// Any pending drain is dropped first, so at most one message 0 waits. The queue is
			// drained only when scrolling comes to rest.
			mHandler.removeMessages(0);
			if (newState != RecyclerView.SCROLL_STATE_IDLE) {
				mScrolling = true;
			} else {
				mScrolling = false;
				mHandler.sendEmptyMessage(0);
			}
		}
	};

	/**
	 * With a TOP refresher, pull is enabled only when the list cannot scroll up any further. With
	 * BOTTOM, it is enabled only when the list cannot scroll down. Without a refresher, nothing
	 * happens.
	 */
	public void changePositionProcessing() {
		if (mSwipeRefreshLayout != null) {
			if (mSwipeRefreshLayout.getDirection() == SwipyRefreshLayoutDirection.TOP) {
				mSwipeRefreshLayout.setEnabled(!mListView.canScrollVertically(-1));
			} else if (mSwipeRefreshLayout.getDirection() == SwipyRefreshLayoutDirection.BOTTOM) {
				mSwipeRefreshLayout.setEnabled(!mListView.canScrollVertically(1));
			}
		}
	}

	protected abstract RecyclerView.Adapter<? extends RecyclerView.ViewHolder> createAdapter();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final FrameLayout.LayoutParams listLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		listLp.gravity = Gravity.CENTER;
		mListView = RecyclerListView.create(inflater, container, false);
		final FrameLayout root = new FrameLayout(getActivity());
		root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		root.addView(mListView, listLp);
		return root;
	}

	protected void refreshData() {
		loadData();
	}

    public void setRefresher(final SwipyRefreshLayout refresher) {
        mSwipeRefreshLayout = refresher;
        // A pull calls refreshData, which calls loadData; that does nothing unless a subclass
        // overrides it.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(SwipyRefreshLayoutDirection direction) {
                refreshData();
            }
        });
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The adapter is created here, after onCreateView has made mListView, so createAdapter may
		// rely on the fragment's activity.
		mAdapter = createAdapter();
		mListView.setAdapter(mAdapter);
		mLayoutManager = new LinearLayoutManager(getActivity());
		mListView.setLayoutManager(mLayoutManager);
        mListView.setHasFixedSize(true);
		mListView.addOnScrollListener(mOnScrollListener);
		// setFromBottom has to be called before this point to take effect; later calls only change
		// the flag.
		if (mFromBottom) {
			mLayoutManager.setStackFromEnd(true);
		}
		final String emptyText = getEmptyText();
		// The cast means that a subclass returning non-empty empty text must also return a
		// BaseRecyclerAdapter from createAdapter.
		if (!TextUtils.isEmpty(emptyText)) {
			((BaseRecyclerAdapter) mAdapter).setEmptyText(emptyText);
		}
	}

	protected String getEmptyText() {
		return null;
	}

	public RecyclerView getListView() {
		return mListView;
	}

	public LinearLayoutManager getListLayoutManager() {
		return mLayoutManager;
	}

	/**
	 * On a cache hit the bitmap is set at once and no drain is scheduled. On a miss the view is
	 * first cleared to transparent, so a recycled row does not keep its old image, and a drain is
	 * requested unless the list is scrolling.
	 */
	public void displayImage(String url, ImageView imageView, ImageLoader loader) {
		Bitmap bitmap = null;
		boolean finished = false;
		final WeakReference<Bitmap> weak = mCache.get(url);
		if (weak != null) {
			bitmap = weak.get();
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
				finished = true;
			}
		}
		// a cached bitmap still queues an entry with no url, replacing any pending load for this view
		mQueue.add(new ImageLoaderEntry(
				bitmap == null ? url : null
				, imageView
				, loader));
		if (!finished) {
			imageView.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
			mHandler.removeMessages(0);
			if (!mScrolling) {
				mHandler.sendEmptyMessage(0);
			}
		}
	}

	public boolean isFromBottom() {
		return mFromBottom;
	}

	public void setFromBottom(boolean mFromBottom) {
		this.mFromBottom = mFromBottom;
	}

	public void onClear() {

	}

	protected void clear() {

	}

	protected void onLoadingStarted() {
	}

	protected void loadData() {

	}
	
	/**
	 * Describes one pending image load. equals and hashCode look only at the view, so a newer
	 * request for the same view counts as the same entry whatever its url.
	 */
	public static class ImageLoaderEntry {
		public String url;
		public ImageView view;
		public ImageLoader imageLoader;
		
		public ImageLoaderEntry(String url, ImageView view, ImageLoader imageLoader) {
			this.url = url;
			this.view = view;
			this.imageLoader = imageLoader;
		}
		
		@Override
		public boolean equals(Object o) {
			if (o == null) {
				return false;
			}
			if (!(o instanceof ImageLoaderEntry)) {
				return false;
			}
			final ImageLoaderEntry entry = (ImageLoaderEntry) o;
			return view == entry.view;
		}
		
		@Override
		public int hashCode() {
			return view.hashCode();
		}
	}
	
	private static class CHandler extends Handler implements ImageLoadingListener {
		private WeakReference<RecyclerFragment> mRecyclerFragment;
		
		public CHandler(RecyclerFragment fragment) {
			mRecyclerFragment = new WeakReference<RecyclerFragment>(fragment);
		}
		
		@Override
		public void handleMessage(Message msg) {
			final RecyclerFragment fragment = mRecyclerFragment.get();
			if (fragment == null) {
				return;
			}
			
			ImageLoaderEntry entry;
			// Empties the whole queue in one pass. Entries missing a view, loader or url (such as
			// cache hits) are dropped without loading.
			while ((entry = fragment.mQueue.poll()) != null) {
				if (entry.view == null
						|| entry.imageLoader == null
						|| entry.url == null) {
					continue;
				}
				// Passing this handler as the listener is what puts finished bitmaps into the
				// static cache.
				entry.imageLoader.displayImage(entry.url, entry.view, this);
			}
		}

		@Override
		public void onLoadingStarted(String imageUri, View view) {
			
		}

		@Override
		public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			
		}

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			// Keyed by the uri the loader reports, which is the url that displayImage looks up.
			mCache.put(imageUri, new WeakReference<Bitmap>(loadedImage));
		}

		@Override
		public void onLoadingCancelled(String imageUri, View view) {
			
		}
	}
}
