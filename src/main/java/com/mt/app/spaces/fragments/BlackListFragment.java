/*
 * Shows the user's blacklist as a paged list and lets a row be removed from it. The Loader asks
 * the "blacklist" action for one page at a time through its Paginator and appends ItemUser models
 * to the shared Adapter, giving each a running position that compareTo orders by. Tapping a row
 * opens a one-entry dialog whose choice calls delete, which posts to the API and, on success,
 * drops the row and posts ACTION_USER_UNBAN. The layout manager's scroll state is kept in
 * listState across pause and saved state, and is put back in onResume.
 */
package com.mt.app.spaces.fragments;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.mt.app.spaces.Api.ApiQuery;
import com.mt.app.spaces.Api.ApiQuery.ApiResponseHandler;
import com.mt.app.spaces.R;
import com.mt.app.spaces.SpacesApp;
import com.mt.app.spaces.activities.WrapActivity;
import com.mt.app.spaces.adapters.BaseRecyclerAdapter;
import com.mt.app.spaces.base.Model.BaseModel;
import com.mt.app.spaces.base.Model.ModelField;
import com.mt.app.spaces.base.Model.SortedModel;
import com.mt.app.spaces.classes.DividerAdapterItemDecoration;
import com.mt.app.spaces.classes.Observation;
import com.mt.app.spaces.classes.Paginator;
import com.mt.app.spaces.classes.Toolkit;
import com.mt.app.spaces.exceptions.LoadException;
import com.mt.app.spaces.interfaces.FragmentForWrap;
import com.mt.app.spaces.loaders.FragmentLoader;
import com.mt.app.spaces.widgets.RecyclerListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BlackListFragment extends Fragment implements FragmentForWrap {
	private static final String LIST_STATE_KEY = "list_state";
	private Adapter mAdapter;
	private Loader mLoader;
	private RecyclerListView mView;
	private DividerAdapterItemDecoration mDecorator;
	/**
	 * Holds layout manager state taken in onPause or read from saved state in onActivityCreated;
	 * onResume applies it once and then clears it, so a later resume does not jump back to a stale
	 * position.
	 */
	private Parcelable listState;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Adapter, Loader and decorator are built once here, before any view exists;
		// onActivityCreated attaches them to the view. The Loader shares this adapter so its
		// responses can append rows directly.
		mAdapter = new Adapter(getActivity(), this);
		mLoader = new Loader(mAdapter);
		mDecorator = new DividerAdapterItemDecoration(getActivity(), mAdapter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = RecyclerListView.create(inflater, container, false);
		return mView;
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mView.setLayoutManager(new LinearLayoutManager(getActivity()));
		mView.setAdapter(mAdapter);
		mLoader.setListView(mView);
		mView.addItemDecoration(mDecorator);
		// Only read here; applying it waits for onResume, after the layout manager and adapter are
		// set.
		if (savedInstanceState != null) {
			listState = savedInstanceState.getParcelable(LIST_STATE_KEY);
		}
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable(LIST_STATE_KEY, mView.getLayoutManager().onSaveInstanceState());
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	@Override
	public void onResume() {
		super.onResume();
		// Lets a WrapActivity host react to this fragment coming to the front; other hosts are
		// skipped.
		if (getActivity() instanceof WrapActivity) {
			((WrapActivity)getActivity()).onFragmentResume(this);
		}
		if (listState != null) {
			mView.getLayoutManager().onRestoreInstanceState(listState);
			listState = null;
		}
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	@Override
	public void onPause() {
		super.onPause();
		// Capturing on pause lets scroll position come back after returning to the fragment even
		// when no instance state was saved.
		listState = mView.getLayoutManager().onSaveInstanceState();
	}

	@Override
	public boolean isNeedSideMenu() {
		return true;
	}

	@Override
	public boolean isTop() {
		return false;
	}

	@Override
	public CharSequence getTitle() {
		return getString(R.string.black_list);
	}

	@Override
	public CharSequence getSubtitle() {
		return null;
	}

	/**
	 * Shows a progress dialog, sends the request with the user name in the query string, then
	 * hides the dialog either way; only success removes the row, so on failure the list is left as
	 * it was.
	 */
	public void delete(final ItemUser item) {
		Toolkit.showProgressDialog(R.string.loading, getActivity());
		RequestParams getParams = new RequestParams();
		getParams.put("CK", SpacesApp.getInstance().getCk());
		getParams.put("user", item.getName());
		getParams.put("Nn", 1);
		getParams.put("r", "blacklist/delete");
		// All parameters go through setGetParams; the POST body is an empty RequestParams.
		ApiQuery.post(ApiQuery.getAction("blacklist"), new RequestParams())
				.setGetParams(getParams)
				.onSuccess(new ApiResponseHandler() {
					@Override
					public void handle(final int code, final JSONObject json) {
						Toolkit.hideProgressDialog();
						mAdapter.remove(item);
						// Observers get ACTION_USER_UNBAN with the removed user's name.
						Observation.getInstance().post(Observation.ACTION_USER_UNBAN, item.getName());
					}
				})
				.onFailure(new ApiResponseHandler() {
					@Override
					public void handle(final int code, final JSONObject json) {
						Toolkit.hideProgressDialog();
					}
				})
				.execute();
	}

	private static class Loader extends FragmentLoader {
		/**
		 * Kept across createApi calls and refreshed from each response's pagination block, so the
		 * next request asks for the following page.
		 */
		private Paginator mPaginator = new Paginator();

		public Loader(BaseRecyclerAdapter<?, ?> adapter) {
			super(adapter);
		}

		@Override
		protected ApiQuery createApi() {
			return ApiQuery.get(ApiQuery.getAction("blacklist"))
				.setPagination(mPaginator)
				.onSuccess(new ApiResponseHandler() {
					@Override
					public void handle(final int code, final JSONObject json) {
						try {
							JSONObject list_widget = json.getJSONObject("list_widget");
							JSONArray items = list_widget.getJSONArray("items");
							// New rows get positions after those already loaded: with 20 rows
							// present and 3 arriving, they get 20, 21 and 22, so compareTo keeps
							// them after earlier pages in server order.
							int previousCount = getAdapter().size();
							BaseRecyclerAdapter adapter = getAdapter();
							int i = 0;
							for (JSONObject jo : Toolkit.iterateJSONArray(items)) {
								adapter.add(new ItemUser(jo.getJSONObject("text")).setPosition(previousCount + i++));
							}
							// A missing or null pagination block is treated as the last page.
							if (list_widget.has("pagination") && !list_widget.isNull("pagination")) {
								mPaginator.setAttributes(list_widget.getJSONObject("pagination"));
								setNoMore(mPaginator.isLastPage());
							} else {
								setNoMore(true);
							}
							setLoading(false);
						} catch (JSONException e) {
							setError(new LoadException(e.getMessage()));
							setLoading(false);
						}
					}
				})
				.onFailure(new ApiResponseHandler() {
					@Override
					public void handle(final int code, final JSONObject json) {
						setError(new LoadException(ApiQuery.getCodeString(json)));
						setLoading(false);
					}
				});
		}
	}

	private static class Adapter extends BaseRecyclerAdapter<ViewHolder, ItemUser> {
		private Context mContext;
		private BlackListFragment mFragment;
		private LayoutInflater mLayoutInflater;

		public Adapter(final Context context, final BlackListFragment fragment) {
			super(ItemUser.class, false);
			mContext = context;
			mFragment = fragment;
			mLayoutInflater = LayoutInflater.from(mContext);
		}

		@Override
		public ViewHolder onImpCreateViewHolder(ViewGroup viewGroup, final int i) {
			View v = mLayoutInflater.inflate(R.layout.blacklist_row, viewGroup, false);

			return new ViewHolder(v, mContext, mFragment);
		}

		@Override
		public void onImpBindViewHolder(final ViewHolder holder, final int i) {
			// Binds the model at this position so the holder knows which user its dialog acts on.
			holder.bind(get(i));
		}
	}

	/**
	 * The whole row is the click target; the dialog it opens reports its choice back to this same
	 * holder through the DialogInterface listener.
	 */
	private static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, DialogInterface.OnClickListener {
		private Context mContext;
		private TextView name;
		private TextView time;
		private ItemUser item;
		private BlackListFragment mFragment;

		public ViewHolder(final View itemView, Context c, BlackListFragment fragment) {
			super(itemView);
			mContext = c;
			mFragment = fragment;
			name = (TextView) itemView.findViewById(R.id.name);
			time = (TextView) itemView.findViewById(R.id.time);
			itemView.setOnClickListener(this);
		}

		public void bind(final ItemUser item) {
			this.item = item;
			name.setText(item.getName());
			time.setText(item.getTime());
		}

		@Override
		public void onClick(final View v) {
			new AlertDialog.Builder(mContext)
				.setTitle(item.getName())
				.setItems(new CharSequence[]{getString(R.string.delete_from_bl)}, this)
				.show();
		}

		@Override
		public void onClick(final DialogInterface dialog, final int which) {
			// Guards a dialog click arriving before any item has been bound.
			if (item == null) {
				return;
			}
			// Index 0 is the dialog's only entry, the delete-from-blacklist action.
			if (which == 0) {
				mFragment.delete(item);
			}
		}

		private String getString(int resId) {
			return mContext.getString(resId);
		}
	}

	private static class ItemUser extends BaseModel {
		/**
		 * Set by the Loader rather than from JSON; it stays 0 unless setPosition is called.
		 */
		private int mPosition;

		public static class Contract extends BaseModel.Contract {
			public static final String USERNAME = "username";
			public static final String TIME = "time";
		}

		@ModelField(json = Contract.USERNAME)
		private String mName;
		@ModelField(json = Contract.TIME)
		private String mTime;

		public ItemUser(final JSONObject json) {
			super(json);
		}

		@Override
		public ItemUser setAttributes(final JSONObject json) {
			// Reads "text" and "right_text" from the object the Loader passes, not the USERNAME
			// and TIME keys; a JSONException is swallowed, leaving whatever fields were set before
			// it.
			super.setAttributes(json);
			try {
				mName = json.getString("text");
				// drop a leading "HASH(...) " prefix from the name
				mName = mName.replaceAll("HASH\\(\\w+\\) ", "");
				mTime = json.getString("right_text");
			} catch (JSONException e) {
			}
			return this;
		}

		public String getName() {
			return mName;
		}

		public String getTime() {
			return mTime;
		}

		public ItemUser setPosition(final int position) {
			mPosition = position;
			return this;
		}

		@Override
		public int compareTo(final SortedModel sortedModel) {
			if (!(sortedModel instanceof ItemUser)) {
				return -1;
			}
			ItemUser another = (ItemUser) sortedModel;
			if (mPosition > another.mPosition) {
				return 1;
			} else if (mPosition == another.mPosition) {
				return 0;
			} else {
				return -1;
			}
		}
	}

	/**
	 * Opens WrapActivity hosting this fragment with an empty argument bundle.
	 */
	public static void start(final Context context) {
		WrapActivity.start(
			context,
			new Bundle(),
			BlackListFragment.class
		);
	}
}
