/*
 * Lists local media files and folders for picking, building on MediaPickerFragment. parseBundle
 * merges the arguments with saved state to get the root folder id or URL, the return flag, type,
 * mode and limit. The loader asks LocalImagesController for data only on the first pages and
 * returns an empty list otherwise. A folder click opens a new instance of this fragment carrying
 * the same settings, and a file click returns that single file when a return is requested; the
 * first visible row and its offset are kept across pause and saved state and restored on resume.
 */
package com.mt.app.spaces.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.telvelia.list.views.HeaderFooterAbsListView;
import com.loopj.android.http.RequestParams;
import com.mt.app.spaces.Files.BaseFilePickModel;
import com.mt.app.spaces.Files.FileDirPickModel;
import com.mt.app.spaces.Files.FilePickModel;
import com.mt.app.spaces.R;
import com.mt.app.spaces.activities.WrapActivity;
import com.mt.app.spaces.base.Model.BaseModel;
import com.mt.app.spaces.classes.AsyncResult;
import com.mt.app.spaces.controllers.Controller;
import com.mt.app.spaces.controllers.LocalImagesController;
import com.mt.app.spaces.loaders.FilesLoader;

import java.util.ArrayList;
import java.util.Arrays;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class LocalMediaPickerFragment extends MediaPickerFragment {
	/**
	 * mIndex is the first visible list position and mTop the pixel offset of the top child, used
	 * together by setSelectionFromTop.
	 */
	private int mIndex;
	private int mTop;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	protected void parseBundle(final Bundle savedInstanceState) {
		Bundle bundle;
		// With both present, saved state wins: putAll writes its entries over a copy of the
		// arguments, so matching keys take the saved values.
		if (savedInstanceState != null) {
			bundle = savedInstanceState;
			if (getArguments() != null) {
				bundle = new Bundle(getArguments());
				bundle.putAll(savedInstanceState);
			}
		} else {
			bundle = getArguments();
		}
		// Defaults to -1 when the bundle has no "id"; mMode becomes 1 for types 7 and 25 and 0 for
		// any other type, and mLimit is -1 when missing.
		mRootDirId = -1;
		if (bundle != null) {
			mRootDirId = bundle.getInt("id", mRootDirId);
			mRootUrl = bundle.getString("url");
			mNeedReturn = bundle.getBoolean("ret", mNeedReturn);
			mType = bundle.getInt("type", mType);
			mMode = mType == 7 || mType == 25 ? (byte) 1 : (byte) 0;
			mLimit = bundle.getInt("limit", -1);
		}
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (savedInstanceState != null) {
			mIndex = savedInstanceState.getInt("pos", 0);
			mTop = savedInstanceState.getInt("top", 0);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Measured first so the saved values match the current scroll.
		detectPositions();
		outState.putInt("pos", mIndex);
		outState.putInt("top", mTop);
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater menuInflater) {
		// The "more" action is shown only for types 7 and 5. SHOW_AS_ACTION_ALWAYS keeps it always in
		// the bar.
		if (mType == 7 || mType == 5) {
			MenuItem menuItem = menu.add(Menu.NONE, Menu.NONE, Menu.NONE, R.string.more);
			menuItem.setIcon(R.drawable.ic_action_navigation_more_horiz);
			menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Any selected item finishes the activity with RESULT_OK, action=true and the current
		// type; the only item this fragment adds is "more".
		Intent intent = new Intent();
		intent.putExtra("action", true);
		intent.putExtra("type", mType);
		getActivity().setResult(Activity.RESULT_OK, intent);
		getActivity().finish();
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Restore is skipped only when mIndex is -1; otherwise the list scrolls to the saved row
		// and offset.
		if (mIndex != -1) {
			((HeaderFooterAbsListView) getListView()).setSelectionFromTop(mIndex, mTop);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		detectPositions();
	}

	private void detectPositions() {
		mIndex = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		// An empty list has no child, so the offset falls back to 0.
		mTop = (v == null) ? 0 : v.getTop();
	}

	@Override
	public Loader<AsyncResult<ArrayList<? extends BaseModel>>> onCreateLoader(int id, Bundle args) {
		final FilesLoader loader = new FilesLoader(getActivity(), "neoapi/files") {
			@Override
			protected RequestParams getDefaultParams() {
				return null;
			}

			@Override
			public int getPage() {
				// Post-increments the fragment's mPage, so each call moves it on by one and
				// returns the value it had before.
				return LocalMediaPickerFragment.this.mPage++;
			}

			@Override
			public AsyncResult<ArrayList<? extends BaseModel>> loadInBackground() {
				final AsyncResult<ArrayList<? extends BaseModel>> result = new AsyncResult<ArrayList<? extends BaseModel>>();
				result.setData(new ArrayList<FilePickModel>());
				// The result holds whatever the listener has copied by the time getMedia returns;
				// loads at page 2 and later return an empty list.
				if (getPage() < 2) {
					Controller.OnDataLoadedListener<ArrayList<? extends BaseModel>> listener = new Controller.OnDataLoadedListener<ArrayList<? extends BaseModel>>() {
						@Override
						public void onDataLoaded(final AsyncResult<ArrayList<? extends BaseModel>> result2) {
							result.setAll(result2);
						}
					};
					// Type 5 is looked up by root URL; every other type is looked up by root
					// folder id.
					if (LocalMediaPickerFragment.this.mType == 5) {
						LocalImagesController.getInstance().getMedia((byte) LocalMediaPickerFragment.this.mType, LocalMediaPickerFragment.this.mRootUrl, listener);
					} else {
						LocalImagesController.getInstance().getMedia((byte) LocalMediaPickerFragment.this.mType, LocalMediaPickerFragment.this.mRootDirId, listener);
					}
				}
				return result;
			}

			@Override
			protected void onAfterCreate(final BaseModel model) {
			}
		};
		// Starts loading right away instead of waiting for the loader manager.
		loader.forceLoad();
		return loader;
	}

	@Override
	public void onClear() {
		super.onClear();
		// Also drops the controller's cached images after the base clear.
		LocalImagesController.getInstance().flushImages();
	}

	@Override
	public void onListItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
		BaseFilePickModel item = (BaseFilePickModel) mAdapter.getItem(position);
		if (item instanceof FileDirPickModel) {
			Bundle bundle = new Bundle();
			// A folder with outer id -1 and no URL is handled as a step back rather than opening a
			// new level.
			if (item.getOuterId() == -1 && TextUtils.isEmpty(((FileDirPickModel) item).getUrl())) {
				((WrapActivity) getActivity()).goBack();
				return;
			}
			bundle.putInt("id", item.getOuterId());
			FileDirPickModel m = (FileDirPickModel) item;
			if (!TextUtils.isEmpty(m.getUrl())) {
				bundle.putString("url", m.getUrl());
			}
			bundle.putBoolean("ret", mNeedReturn);
			bundle.putInt("type", mType);
			bundle.putInt("limit", mLimit);
			WrapActivity.start(getActivity(), bundle, LocalMediaPickerFragment.class, false);
		} else if (item instanceof FilePickModel) {
			// A single file is wrapped in a one-element list so it can go through returnMultiple.
			if (mNeedReturn && mAdapter.canBeClicked(view)) {
				returnMultiple(new ArrayList<FilePickModel>(Arrays.asList((FilePickModel) item)));
			}
		}
	}

	@Override
	protected boolean isLocal() {
		return true;
	}
}
