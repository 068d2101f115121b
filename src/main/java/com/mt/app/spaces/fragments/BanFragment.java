package com.mt.app.spaces.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.mt.app.spaces.Api.ApiQuery;
import com.mt.app.spaces.R;
import com.mt.app.spaces.SpacesApp;
import com.mt.app.spaces.classes.Observation;
import com.mt.app.spaces.classes.Toolkit;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Confirmation dialog that adds a user to the blacklist. Arguments "id" and "type" default to -1
 * when missing.
 */
public class BanFragment extends DialogFragment implements View.OnClickListener {
	public static final int SEC_MAIL = 19;
	private View mView;

	private int mObjectId;
	private int mObjectType;
	private String mUsername;
	private CharSequence mFaul;

	private TimeAdapter mAdapter;
	private Spinner mTimeValue;
	private EditText mUserComment;
	private CheckBox mSendComp;

	@Override
	public AppCompatDialog onCreateDialog(Bundle savedInstanceState) {
		super.onCreateDialog(savedInstanceState);
		mObjectId = getArguments().getInt("id", -1);
		mObjectType = getArguments().getInt("type", -1);
		mUsername = getArguments().getString("name");
		mFaul = getArguments().getCharSequence("text");

		mAdapter = new TimeAdapter(getActivity());

		// The positive button gets no listener here, because that would dismiss the dialog on
		// every tap. onStart attaches the real listener so the dialog stays open until the request
		// succeeds.
		return new AlertDialog.Builder(getActivity())
					.setView(createView(LayoutInflater.from(getActivity()),
							savedInstanceState)).setTitle(R.string.black_list)
					.setPositiveButton(R.string.add, null)
					.setNegativeButton(R.string.cancel, null).create();
	}

	@SuppressLint("InflateParams")
	public View createView(LayoutInflater inflater, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.ban_view, null, false);

		((TextView) mView.findViewById(R.id.user_title)).setText(getString(R.string.inhabitant) + ":");
		((TextView) mView.findViewById(R.id.section_title)).setText(getString(R.string.section) + ":");
		((TextView) mView.findViewById(R.id.foul_title)).setText(getString(R.string.foul) + ":");
		((TextView) mView.findViewById(R.id.time_title)).setText(getString(R.string.time) + ":");

		((TextView) mView.findViewById(R.id.user_value)).setText(mUsername);
		((TextView) mView.findViewById(R.id.section_value)).setText(getSectionTitle(mObjectType));
		((TextView) mView.findViewById(R.id.foul_value)).setText(mFaul);

		mTimeValue = (Spinner) mView.findViewById(R.id.time_value);
		mTimeValue.setAdapter(mAdapter);
		// The last entry, "forever" (key 0), is preselected.
		mTimeValue.setSelection(mAdapter.getCount() - 1);

		mUserComment = (EditText) mView.findViewById(R.id.comment_value);

		mSendComp = (CheckBox) mView.findViewById(R.id.send_complaint_to_admin);

		return mView;
	}

	@Override
	public void onStart() {
		// The dialog's buttons exist only once it is shown, so the listener is attached here
		// rather than in onCreateDialog.
		super.onStart();

		((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE)
				.setOnClickListener(this);
	}

	private String getSectionTitle(int type) {
		switch (type) {
		case SEC_MAIL:
			return getString(R.string.mail);
		}
		// Types other than SEC_MAIL show an empty section title.
		return "";
	}

	@Override
	public void onClick(View v) {
		send();
	}

	private void send() {
		Toolkit.showProgressDialog(R.string.loading, getActivity());
		RequestParams params = new RequestParams();
		params.put("user_comment", mUserComment.getText().toString());
		params.put("Ban_time",
				((TimeAdapter.Entry) mTimeValue.getSelectedItem()).key);
		params.put("r", "blacklist/add_form");
		params.put("user", mUsername);
		params.put("Ot", mObjectType);
		params.put("Oid", mObjectId);
		params.put("cfms", 1);
		params.put("Nn", 1);
		params.put("CK", SpacesApp.getInstance().getCk());
		params.put("Complain", mSendComp.isChecked() ? 1 : 0);
		// Every parameter goes in the query string. The POST body is empty.
		ApiQuery.post(
				ApiQuery.getAction("blacklist"), new RequestParams())
				.setGetParams(params)
				.onSuccess(new ApiQuery.ApiResponseHandler() {

					@Override
					public void handle(int code, JSONObject data) {
						Toolkit.hideProgressDialog();
						boolean success = false;
						try {
							// A non-null del_link means the ban was created.
							success = data.has("del_link") && !data.isNull("del_link");
							if(!success){
								// Otherwise look for the user among the returned blacklist entries
								JSONArray array = data.getJSONObject("list_widget").getJSONArray("items");
								for(Object object : Toolkit.iterateJSONArray(array))
									if(((JSONObject) object).getJSONObject("text").getString("text").replaceAll("HASH\\(\\w+\\) ", "").equals(mUsername)){
										success = true;
										break;
									}
							}
						} catch (JSONException e) {
							// On a malformed response the progress dialog is already hidden, an
							// error toast appears and the dialog stays open.
							success = false;
						}
						SpacesApp.getInstance().showToast(
								SpacesApp
										.getInstance()
										.getString(
												success ? R.string.user_has_been_banned
														: R.string.error), Toast.LENGTH_LONG);
						if(success){
							Observation.getInstance().post(Observation.ACTION_USER_BAN, mUsername);
							// The dialog closes only after a confirmed ban, so a failure lets the
							// user retry.
							dismiss();
						}
					}

				}).execute();
	}

	private static class TimeAdapter extends BaseAdapter {
		private Context mContext;
		private ArrayList<Entry> mMap;

		public TimeAdapter(Context context) {
			mContext = context;

			mMap = new ArrayList<>();
			// Keys are ban lengths in hours, and key 0 is the permanent ban. Labels are built as
			// number plus unit, for example "24 " + hour_l.
			mMap.add(new Entry(1, 1 + " " + mContext.getString(R.string.hour_l)));
			mMap.add(new Entry(6, 6 + " " + mContext.getString(R.string.hour_l)));
			mMap.add(new Entry(24, 24 + " " + mContext.getString(R.string.hour_l)));
			mMap.add(new Entry(120, 120 + " " + mContext.getString(R.string.hour_l)));
			mMap.add(new Entry(0, mContext.getString(R.string.forever)));
		}

		@Override
		public int getCount() {
			return mMap.size();
		}

		@Override
		public Entry getItem(int position) {
			return mMap.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so callers must use the position.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Entry item = getItem(position);
			// A recycled row is reused as is. Otherwise the standard spinner item layout is
			// inflated.
			TextView label = (TextView) convertView;
			if (label == null)
				label = (TextView) LayoutInflater.from(mContext).inflate(
						android.R.layout.simple_spinner_item, parent, false);
			label.setText(item.val);
			return label;
		}

		class Entry {
			int key;
			String val;

			Entry(int key, String val) {
				this.key = key;
				this.val = val;
			}
		}
	}
}
