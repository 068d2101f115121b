/*
 * Provides the side navigation menu: a ListFragment whose items are filled from XML into mList and
 * shown through MenuAdapter. A tap first asks the hosting AppActivity to close the menu. Only
 * after the close does it open the main screen or contacts on top of the existing task, or log
 * out. The fragment registers with the Observation singleton for two new-version actions in
 * onCreate and unregisters in onDestroy, though its onAction does nothing. ProgressRunnable maps a
 * progress event code onto the optional progress bar.
 */
package com.mt.app.spaces.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mt.app.spaces.R;
import com.mt.app.spaces.SpacesApp;
import com.mt.app.spaces.activities.AppActivity;
import com.mt.app.spaces.activities.ContactsActivity;
import com.mt.app.spaces.activities.Main.MainActivity;
import com.mt.app.spaces.adapters.MenuAdapter;
import com.mt.app.spaces.classes.MenuItem;
import com.mt.app.spaces.classes.Observation;

import java.util.ArrayList;
import java.util.List;

public class MenuFragment extends ListFragment implements View.OnClickListener, Observation.OnActionListener {

    private MenuAdapter mAdapter;
    /**
     * Shared with the adapter; it is filled in onActivityCreated, and refresh() redraws it after
     * any change.
     */
    private List<MenuItem> mList = new ArrayList<MenuItem>();
    private LinearLayout mUpgradeLayout;
	private TextView mAvailableVersionView;
	private TextView mYourVersionView;
	private ProgressBar mProgressView;

	private DrawerLayout mDrawer;

	@Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAdapter = new MenuAdapter((AppCompatActivity)getActivity(), mList);
		// Paired with removeListener in onDestroy, so the singleton's listener registration lasts
		// only as long as this fragment.
		Observation.getInstance().addListener(this, Observation.ACTION_NEW_VERSION_CHANGED);
		Observation.getInstance().addListener(this, Observation.ACTION_NEW_VERSION_PROGRESS);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Observation.getInstance().removeListener(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final LinearLayoutCompat root = new LinearLayoutCompat(getActivity());
		root.setOrientation(LinearLayoutCompat.VERTICAL);
		root.setLayoutParams(new LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.MATCH_PARENT, LinearLayoutCompat.LayoutParams.MATCH_PARENT));
		final View v = super.onCreateView(inflater, container, savedInstanceState);
		root.setBackgroundResource(R.color.menu_bg);
		v.findViewById(android.R.id.list).setBackgroundResource(R.color.menu_bg);
		// Height 0 with weight 1 lets the list fill whatever height the vertical root has left.
		LinearLayoutCompat.LayoutParams p = new LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.MATCH_PARENT, 0);
		p.weight = 1;
		root.addView(v, p);
		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The list is filled before the adapter is attached, so the first layout already shows
		// every item.
		MenuItem.fillFromXml(mList);
		setListAdapter(mAdapter);
		getListView().setDividerHeight(0);
	}

    public void refresh() {
        mAdapter.notifyDataSetChanged();
    }

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		final MenuItem item = mAdapter.getItem(position);
		((AppActivity) getActivity()).closeMenu(new AppActivity.OnMenuClosedListener() {
			@Override
			public void onMenuClosed() {
				switch (item.getId()) {
					case R.id.site:
						Intent intent = new Intent(getActivity(), MainActivity.class);
						// With CLEAR_TOP, an instance already in the task is brought forward and
						// the activities above it are removed.
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						break;
					case R.id.mail:
						intent = new Intent(getActivity(), ContactsActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						break;
					case R.id.exit:
						SpacesApp.getInstance().logout(null);
						break;
				}
			}
		});
	}

	@Override
	public void onAction(int what, Object... objects) {}

	@Override
	public void onClick(View v) {}

	/**
	 * Applies one progress event to mProgressView: 0 shows the bar, 1 sets the percentage and
	 * shows it, and 2 hides it. Any other code, or a null view, changes nothing.
	 */
	private class ProgressRunnable implements Runnable {

		private int mEvent;
		private int mTotal;
		private int mProgress;

		public ProgressRunnable(int event, int total, int progress) {
			mEvent = event;
			mTotal = total;
			mProgress = progress;
		}

		@Override
		public void run() {
			if (mProgressView != null) {
				switch (mEvent) {
					case 0:
						if (mProgressView.getVisibility() != View.VISIBLE) {
							mProgressView.setVisibility(View.VISIBLE);
						}
						break;
					case 1:
						// Example: progress 30 of total 120 gives 3000/120 = 25. With a total of
						// 0, the float division gives infinity (or NaN when progress is also 0),
						// which the int cast turns into Integer.MAX_VALUE or 0.
						mProgressView.setProgress((int) (((float) mProgress * 100) / mTotal));
						if (mProgressView.getVisibility() != View.VISIBLE) {
							mProgressView.setVisibility(View.VISIBLE);
						}
						break;
					case 2:
						if (mProgressView.getVisibility() == View.VISIBLE) {
							mProgressView.setVisibility(View.GONE);
						}
						break;
				}
			}
		}
	}
}
