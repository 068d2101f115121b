/*
 * Shows a paged grid or list of server files and folders and lets the user pick files from it,
 * returning them to the calling activity. The arguments bundle (built by startMediaPickerFragment)
 * supplies the folder id, file type, return flag and selection limit; parseBundle turns these into
 * fields that onCreate and onActivityCreated use to set up the adapter and the view. When the base
 * list fragment asks for data, onLoadingStarted restarts a FilesLoader that reads getDefaultParams
 * and mPage at load time; onLoadFinished appends the page to mItems, which the adapter shows, and
 * advances mPage. Tapping a folder opens a nested picker, and tapping a file returns it.
 * Multi-check in the adapter starts an action mode whose attach item returns every checked file.
 */
package com.mt.app.spaces.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.telvelia.list.AbsListFragment;
import com.telvelia.list.views.GridView;
import com.telvelia.list.views.ListView;
import com.loopj.android.http.RequestParams;
import com.mt.app.spaces.Files.BaseFilePickModel;
import com.mt.app.spaces.Files.FileDirPickModel;
import com.mt.app.spaces.Files.FilePickModel;
import com.mt.app.spaces.R;
import com.mt.app.spaces.activities.WrapActivity;
import com.mt.app.spaces.adapters.FilePickAdapter;
import com.mt.app.spaces.base.Model.BaseModel;
import com.mt.app.spaces.classes.AsyncResult;
import com.mt.app.spaces.interfaces.FragmentForWrap;
import com.mt.app.spaces.loaders.FilesLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;

@TargetApi(11)
public class MediaPickerFragment
		extends AbsListFragment
		implements LoaderManager.LoaderCallbacks<AsyncResult<ArrayList<? extends BaseModel>>>
		, AbsListFragment.OnListItemClickListener
		, FragmentForWrap
		, FilePickAdapter.MultiCheckListener {
	
	/**
	 * Non-null once multi-check has started an action mode; onPause, onDisabled and returnMultiple
	 * finish it through this field.
	 */
	private ActionMode mActionMode;
    private ActionModeCallback mActionModeCallback;
	protected  FilePickAdapter mAdapter;
	/**
	 * 1-based page number that the loader reads through getPage; it only advances after a
	 * non-empty page and goes back to 1 in onClear.
	 */
	protected int mPage = 1;
	/**
	 * The same list instance is handed to the adapter in onCreate, so appending here and then
	 * finishing loading is how new rows reach the screen.
	 */
	protected ArrayList<BaseFilePickModel> mItems = new ArrayList<BaseFilePickModel>();
	/**
	 * 0 means "no folder", and getDefaultParams then leaves out the Dir parameter.
	 */
	protected int mRootDirId = 0;
	protected String mRootUrl = null;
	protected boolean mNeedReturn = false;
	protected int mType = 25;
	/**
	 * 1 selects the grid layout and 0 the list layout; it drives setListMode, the column count and
	 * the grid or list styling.
	 */
	protected byte mMode = 0;
	/**
	 * Total item count reported with the last page; comparing it against mItems.size() decides
	 * when paging stops.
	 */
	protected int mCount = 0;
	/**
	 * Passed on unchanged to the adapter and to nested pickers; -1 when the arguments carry no
	 * limit.
	 */
	protected int mLimit = -1;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = super.onCreateView(inflater, container, savedInstanceState);
		view.setFocusableInTouchMode(true);
		view.setBackgroundResource(R.color.dark_bg);
		return view;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// parseBundle must run before setListMode and the adapter are created, because both read
		// mMode and mLimit.
		super.onCreate(savedInstanceState);
		parseBundle(savedInstanceState);
		setListMode(mMode);
		mAdapter = new FilePickAdapter(getActivity(), mItems, isLocal());
		mAdapter.setMultiCheckListener(this);
		mAdapter.setLimit(mLimit);
		setOnListItemClickListener(this);
	}
	
	/**
	 * Saved state wins over the arguments: a copy of the arguments is overwritten key by key. For
	 * example, arguments id=5 with saved id=9 give mRootDirId 9. With neither bundle present, the
	 * field defaults stay.
	 */
	protected void parseBundle(Bundle bundle) {
		if (bundle == null) {
			bundle = getArguments();
		} else if (getArguments() != null) {
			final Bundle merged = new Bundle(getArguments());
			merged.putAll(bundle);
			bundle = merged;
		}
		if (bundle != null) {
			mRootDirId = bundle.getInt("id", mRootDirId);
			mNeedReturn = bundle.getBoolean("ret", mNeedReturn);
			mType = bundle.getInt("type", mType);
			// types 7 and 25 are shown as a grid, everything else as a list
			mMode = mType == 7
					|| mType == 25 ? (byte) 1 : (byte) 0;
			// Unlike the other keys, the fallback here is -1 and not the current field value.
			mLimit = bundle.getInt("limit", -1);
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setNumColumns();
		// The casts match the layout chosen from mMode in onCreate: GridView in mode 1 and
		// ListView otherwise.
		if (mMode == 1) {
			((GridView) getListView()).setVerticalSpacing(8);
			((GridView) getListView()).setHorizontalSpacing(8);
			((GridView) getListView()).setPadding(8, 8, 8, 8);
			((GridView) getListView()).setSelector(new ColorDrawable());
		} else {
			((ListView) getListView()).setDivider(new ColorDrawable(0x66FFFFFF));
			((ListView) getListView()).setDividerHeight(1);
		}

		// Created here and not in onCreate; onEnabled relies on it existing before multi-check can
		// begin.
		mActionModeCallback = new ActionModeCallback(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if (mActionMode != null) {
			// Finishing the action mode runs ActionModeCallback.onDestroyActionMode, which also
			// clears the checked items.
			mActionMode.finish();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setNumColumns();
	}

	private void setNumColumns() {
		if (mMode == 1) {
			// In grid mode the grid has 4 columns in landscape and 3 in any other orientation.
			// List mode is left as it is.
			if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
				((GridView) getListView()).setNumColumns(3);
			} else {
				((GridView) getListView()).setNumColumns(4);
			}
		}
	}
	
	/**
	 * Builds the request as method=select and Ft=mType. Dir is added only for a non-zero folder
	 * id, so the top level sends no Dir.
	 */
	protected RequestParams getDefaultParams() {
		final RequestParams params = new RequestParams();
		params.put("method", "select");
		params.put("Ft", mType);
		if (mRootDirId != 0) {
			params.put("Dir", mRootDirId);
		}
		return params;
	}
	
	@Override
	public Loader<AsyncResult<ArrayList<? extends BaseModel>>> onCreateLoader(int id, Bundle args) {
		// The anonymous loader pulls its parameters and page number from this fragment each time
		// it runs, so it sees the current mPage. forceLoad starts the request right away.
		final FilesLoader loader = new FilesLoader(getActivity(), "neoapi/files") {
			@Override
			protected RequestParams getDefaultParams() {
				return MediaPickerFragment.this.getDefaultParams();
			}

			@Override
			public int getPage() {
				return MediaPickerFragment.this.mPage;
			}

			@Override
			protected void onAfterCreate(BaseModel folder) {

			}
		};
		loader.forceLoad();
		return loader;
	}
	
	@Override
	protected BaseAdapter getAdapter() {
		return mAdapter;
	}
	
	@Override
	public void onClear() {
		// The loader id is this fragment's hashCode(), the same id used in onLoadingStarted and
		// onLoadFinished.
		getLoaderManager().destroyLoader(hashCode());
		mItems.clear();
		// Resetting to page 1 makes the next load start over from the first page.
		mPage = 1;
	}
	
	@Override
	protected void onLoadingStarted() {
		// Restarting under the same id throws away any earlier loader and builds a new one through
		// onCreateLoader.
		getLoaderManager().restartLoader(hashCode(), null, this);
	}
	
	@Override
	protected CharSequence getEmptyText() {
		return getActivity().getString(R.string.no_files);
	}
	
	@Override
	protected CharSequence getLoadMoreText() {
		return getActivity().getString(R.string.load_more);
	}
	
	@Override
	protected CharSequence getLoadingText() {
		return getActivity().getString(R.string.loading);
	}
	
	@Override
	protected CharSequence getTryAgainText() {
		return getActivity().getString(R.string.try_again);
	}
	
	@Override
	protected Drawable getErrorDrawable() {
		return getActivity().getResources().getDrawable(R.drawable.ic_warning_light);
	}
	
	@Override
	public void onLoaderReset(Loader<AsyncResult<ArrayList<? extends BaseModel>>> loader) {

	}
	
	@Override
	public void onLoadFinished(Loader<AsyncResult<ArrayList<? extends BaseModel>>> loader, AsyncResult<ArrayList<? extends BaseModel>> result) {
		// The loader is destroyed as soon as it delivers, so each page needs a fresh restart from
		// onLoadingStarted.
		getLoaderManager().destroyLoader(hashCode());
		if (result.getException() != null) {
			finishLoading(result.getException());
		} else {
			// An empty or null page appends nothing and leaves mPage unchanged, but still ends the
			// loading state.
			if (result.getData() != null && !result.getData().isEmpty()) {
				mItems.addAll((ArrayList<BaseFilePickModel>) result.getData());
				if (result.getObject() != null) {
					// If no count arrives, mCount keeps its old value; while that is still 0, the
					// first non-empty page already meets the size check below.
					mCount = (Integer) result.getObject();
				}
				// Example: with mCount 45 and pages of 20, mItems holds 20, then 40, then 45, and
				// only the third page calls setNoMoreData.
				if (mItems.size() >= mCount) {
					setNoMoreData();
				}
				mPage++;
			}
			finishLoading(null);
		}
	}
	
	@Override
	public void onListItemClick(AdapterView<?> l, View v, int position, long id) {
		BaseFilePickModel m = (BaseFilePickModel) mAdapter.getItem(position);
		if (m instanceof FileDirPickModel) {
			// A folder opens a new picker for that folder's outer id, carrying over type, return
			// flag and limit.
			startMediaPickerFragment(getActivity(), m.getOuterId(), mType, mNeedReturn, mLimit);
		} else if (m instanceof FilePickModel) {
			FilePickModel model = (FilePickModel) m;
			// A file tap does nothing unless the picker was opened for returning and the adapter
			// accepts a click on this view.
			if (mNeedReturn) {
				if (mAdapter.canBeClicked(v)) {
					returnMultiple(new ArrayList<>(Arrays.asList(model)));
				}
			}
		}
	}
	
	public void returnMultiple() {
		// The checked items are copied before the action mode is finished, because finishing it
		// clears the adapter's checked set. If nothing is checked, the activity stays open.
		final ArrayList<FilePickModel> list = new ArrayList<FilePickModel>(mAdapter.getChecked());
		if (mActionMode != null) {
			mActionMode.finish();
		}
		if (list != null && !list.isEmpty()) {
			returnMultiple(list);
		}
	}
	
	/**
	 * Hands the list back under the "list" extra with RESULT_OK and closes the host activity.
	 */
	public void returnMultiple(ArrayList<FilePickModel> list) {
		final Intent i = new Intent();
		i.putExtra("list", list);
		getActivity().setResult(Activity.RESULT_OK, i);
		getActivity().finish();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (getActivity() instanceof WrapActivity) {
			((WrapActivity) getActivity()).onFragmentResume(this);
		}
	}
	
	/**
	 * Writes the same keys that parseBundle reads, then shows this fragment inside WrapActivity.
	 */
	public static void startMediaPickerFragment(Context context, int id, int type, boolean needReturn, int limit) {
		final Bundle b = new Bundle();
		b.putInt("id", id);
		b.putInt("type", type);
		b.putBoolean("ret", needReturn);
		b.putInt("limit", limit);
		WrapActivity.start(context, b, MediaPickerFragment.class);
	}
	
	@Override
	public void onEnabled(FilePickAdapter adapter) {
		// Called when the adapter enters multi-check mode; the host activity must be an
		// AppCompatActivity for this cast.
		mActionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(mActionModeCallback);
	}
	
	@Override
	public void onDisabled(FilePickAdapter adapter) {
		if (mActionMode != null) {
			mActionMode.finish();
		}
	}
	
	@Override
	public void onSelectionChanged(FilePickAdapter adapter, Set<FilePickModel> checked) {
		if (mActionMode != null) {
			final int size = checked.size();
			// The title shows the number of checked files, and is blank when none are checked.
			if (size > 0) {
				mActionMode.setTitle(Integer.toString(checked.size()));
			} else {
				mActionMode.setTitle("");
			}
		}
	}
	
	@Override
	public CharSequence getSubtitle() {
		return null;
	}

	@Override
	public CharSequence getTitle() {
		return null;
	}

	protected boolean isLocal() {
		return false;
	}

	@Override
	public boolean isNeedSideMenu() {
		return false;
	}

	@Override
	public boolean isTop() {
		return false;
	}
	/**
	 * Action bar for multi-select: a single attach item, and any item click returns the checked
	 * files.
	 */
	private static class ActionModeCallback implements ActionMode.Callback {
		private MediaPickerFragment fragment;
		public ActionModeCallback(MediaPickerFragment fragment){
			this.fragment=fragment;
		}
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			final MenuItem attach = menu.add(0,R.id.attach,0,R.string.attach);
			attach.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

			attach.setIcon(R.drawable.ic_ab_add);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return true;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			fragment.returnMultiple();
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// However the mode ends (attach, back, onPause, onDisabled), the adapter's checks are
			// cleared.
			fragment.mAdapter.clearChecked();
		}
	};
}
