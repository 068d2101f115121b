/*
 * Shows the app's menu entries as a list, building full rows for TYPE_ITEM entries and plain text
 * rows for the others. The constructor subscribes the adapter to five Observation actions. Each
 * action posts a notifyDataSetChanged through the app handler, so entries and counts are redrawn.
 * Only item, user and mute entries are enabled for clicks.
 */
package com.mt.app.spaces.adapters;

import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mt.app.spaces.R;
import com.mt.app.spaces.SpacesApp;
import com.mt.app.spaces.classes.MenuItem;
import com.mt.app.spaces.classes.Observation;
import com.mt.app.spaces.widgets.AvatarView;

import java.util.List;

public class MenuAdapter extends BaseAdapter implements Observation.OnActionListener {

	private List<MenuItem> mList;
	private AppCompatActivity mActivity;

	public MenuAdapter(AppCompatActivity activity, List<MenuItem> list) {
		mActivity = activity;
		mList = list;
		// Every one of these actions triggers the same refresh in onAction, which ignores the code
		// and arguments.
		Observation.getInstance().addListener(this, Observation.ACTION_SYNC_SEEN);
		Observation.getInstance().addListener(this, Observation.ACTION_SYNC_COMPLETE);
		Observation.getInstance().addListener(this, Observation.ACTION_MUTE_CHANGED);
		Observation.getInstance().addListener(this, Observation.ACTION_USER_CHANGED);
		Observation.getInstance().addListener(this, Observation.ACTION_SYNC_SEEN_CHANGED);
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public MenuItem getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return getItem(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MenuItem item = getItem(position);
		ViewHolder vh;
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(mActivity);

			vh = new ViewHolder();
			int type = getItemViewType(position);
			// Every type other than TYPE_ITEM uses the separator layout, whose root view is itself
			// the TextView kept in vh.text.
			switch (type) {
			case MenuItem.TYPE_ITEM:
				convertView = inflater.inflate(R.layout.menu_item, parent, false);
				vh.text      = (TextView) convertView.findViewById(R.id.text);
				vh.image     = (ImageView) convertView.findViewById(R.id.image);
				vh.count     = (TextView) convertView.findViewById(R.id.count);
				break;
			default:
				convertView = vh.text = (TextView) inflater.inflate(R.layout.menu_separator, parent, false);
				break;
			}
			convertView.setTag(vh);
		}
		else {
			vh = (ViewHolder) convertView.getTag();
		}
		int type = getItemViewType(position);
		// Only TYPE_ITEM and TYPE_SEPARATOR receive data here; other types keep the layout as
		// inflated.
		switch (type) {
			case MenuItem.TYPE_ITEM:
				vh.text.setText(item.getText());
				vh.image.setImageDrawable(item.getDrawable());
				// A positive count shows with a plus sign, for example 3 becomes "+3"; zero or
				// less clears the text.
				vh.count.setText(item.getCount() > 0 ? "+" + item.getCount() : "");
			break;
			case MenuItem.TYPE_SEPARATOR:
				vh.text.setText(item.getText());
				break;
		}
		return convertView;
	}

	@Override
	public int getViewTypeCount() {
		// MenuItem types must lie between 0 and 4, because the list keeps recycled views per type
		// index.
		return 5;
	}

	@Override
	public int getItemViewType(int position) {
		return getItem(position).getType();
	}

	@Override
	public boolean areAllItemsEnabled() {
		// Returning false makes the list ask isEnabled for each row.
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		int type = getItemViewType(position);
		return type == MenuItem.TYPE_ITEM || type == MenuItem.TYPE_USER || type == MenuItem.TYPE_MUTE;
	}

	@Override
	public void onAction(int code, Object... args) {
		// The refresh is posted through the app's handler instead of running directly, so it
		// happens on that handler's thread whichever thread sent the action.
		SpacesApp.getInstance().getHandler().post(new Runnable() {
			@Override
			public void run() {
				MenuAdapter.this.notifyDataSetChanged();
			}
		});
	}

	public class ViewHolder {
		public TextView text;
		public AvatarView avatar;
		public ImageView image;
		public TextView count;
	}
}
