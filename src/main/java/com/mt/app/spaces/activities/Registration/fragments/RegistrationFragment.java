/*
 * Sends the typed contact to the registration endpoint with method "new" and shows a progress
 * dialog while the request runs. On result code 0 it picks a message from the reply's reg_type
 * field and shows it in a dialog. Confirming that dialog returns the contact to the hosting
 * activity with RESULT_OK and closes it. A non-zero code or a failed request is shown as an error
 * on the login field instead.
 */
package com.mt.app.spaces.activities.Registration.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.mt.app.spaces.Api.ApiQuery;
import com.mt.app.spaces.R;
import com.mt.app.spaces.classes.Toolkit;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationFragment extends Fragment implements View.OnClickListener {

	/**
	 * Known values of the reply's reg_type field; any other value, including the 0 that optInt
	 * returns when the field is absent, selects no message.
	 */
	private static final int REG_TYPE_PHONE = 1;
	private static final int REG_TYPE_EMAIL = 2;

	private Button registerButton;
	private TextView loginTextField;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_registration, container, false);

		loginTextField = (TextView) view.findViewById(R.id.editLogin);
		registerButton = (Button) view.findViewById(R.id.btnRegister);
		registerButton.setOnClickListener(this);

		return view;
	}

	@Override
	public void onClick(View v) {
		// Final so the dialog's button listener can put this same text into the result intent.
		final String login = loginTextField.getText().toString();
		RequestParams params = new RequestParams();

		params.put("method", "new");
		params.put("contact", login);

		Toolkit.showProgressDialog(R.string.loading);

		ApiQuery.post(ApiQuery.getAction("neoapi/reg"), params).onSuccess(new ApiQuery.ApiResponseHandler() {
			public void handle(int statusCode, JSONObject respJson) {
				try {
					// Hidden before any parsing, so the dialog is closed even when getInt throws
					// below.
					Toolkit.hideProgressDialog();
					int resultCode = respJson.getInt("code");

					if (resultCode == 0) {
						int regType = respJson.optInt("reg_type", 0);
						int messageId = 0;

						switch (regType) {
							case REG_TYPE_PHONE:
								messageId = R.string.registration_on_phone;
								break;
							case REG_TYPE_EMAIL:
								messageId = R.string.registration_on_email;
								break;
						}

						// With an unknown or missing reg_type, messageId stays 0, no dialog
						// appears and the activity stays open.
						if (messageId != 0) {
							new AlertDialog.Builder(getActivity())
								.setTitle(R.string.registration)
								.setMessage(String.format(getActivity().getString(messageId), login))
								.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										Intent intent = new Intent();
										// The typed contact goes back under the "authAccount" key
										// together with RESULT_OK, and then the activity is
										// closed.
										intent.putExtra("authAccount", login);
										getActivity().setResult(Activity.RESULT_OK, intent);
										getActivity().finish();
									}
								})
								.create()
								.show();
						}
					} else {
						// The server's result code is turned into text by ApiQuery.getCodeString
						// and shown as the field's error.
						setError(ApiQuery.getCodeString(respJson));
					}
				} catch (JSONException e) {
					// A malformed reply is only logged here; the progress dialog is already
					// closed, but the field shows no error.
					Log.e("ERROR", "Bad registration response: " + e.toString());
				}
			}
		}).onFailure(new ApiQuery.ApiResponseHandler() {
			public void handle(int statusCode, JSONObject respJson) {
				Toolkit.hideProgressDialog();
				setError(getString(R.string.error));
			}
		}).execute();
	}

	/**
	 * Uses the TextView's built-in error indicator on the login field.
	 */
	private void setError(String message) {
		loginTextField.setError(message);
	}
}
