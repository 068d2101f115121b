/*
 * Guides the user through recovering an account name in up to four screens: enter a contact, pick
 * a delivery channel, enter the code that was sent, then pick one of the accounts found. onClick
 * works out which request to send from which containers are visible. Without a visible code field
 * it posts restore_request; otherwise it posts restore_confirm with the code plus the values saved
 * in requestParams from the first reply. showStage switches section visibility and records the
 * stage being left in prevStages, and OnBackPressed pops that history to step back. finish returns
 * the chosen account's name and password to the hosting activity and closes it.
 */
package com.mt.app.spaces.activities.RestoreNick.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.mt.app.spaces.Api.ApiConst;
import com.mt.app.spaces.Api.ApiQuery;
import com.mt.app.spaces.R;
import com.mt.app.spaces.classes.Toolkit;
import com.mt.app.spaces.widgets.ErrorEditText;
import com.mt.app.spaces.widgets.containers.TabsField;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RestoreNickFragment extends Fragment implements View.OnClickListener{
	/**
	 * Stage ids used by showStage, nextStage and OnBackPressed; nextStage walks them in numeric
	 * order and wraps from ENTER_NICK back to ENTER_CONTACT.
	 */
	private static final int ENTER_CONTACT = 1;
	private static final int ENTER_TYPE = 2;
	private static final int ENTER_CODE = 3;
	private static final int ENTER_NICK = 4;

    /**
     * Tab values: one is sent as the type parameter, and both are compared with the type field in
     * replies.
     */
    private static final String EMAIL = "email";
    private static final String PHONE = "phone";

	/**
	 * Upper bound on prevStages; when a fifth entry is added, the oldest one is dropped.
	 */
	private static final int __STAGE_COUNT__ = 4;

	/**
	 * Starts at ENTER_CONTACT without a showStage call, so apart from the type tabs, initial
	 * visibility comes from the layout.
	 */
	private int currentStage = ENTER_CONTACT;
	/**
	 * Stages shown before the current one, newest last; showStage appends unless restoring, and
	 * OnBackPressed removes from the end.
	 */
	ArrayList<Integer> prevStages = new ArrayList<Integer>(1);

	ErrorEditText restoreTextField;
	Button restoreButton;
	TabsField typeChoose;
	ErrorEditText codeTextField;
	TextView codeTitle;
	LinearLayout usersList;
	LinearLayout blockedUsersList;
	TextView usersListTitle;
	TextView blockedUsersListTitle;
    LinearLayout codeContainer;
    LinearLayout usersContainer;
    LinearLayout typeChooseContainer;

	/**
	 * Set only by a successful restore_request reply; it holds type and, when the server sent
	 * them, name and contact. The confirm branch of onClick reads it directly and copies every key
	 * into its request.
	 */
	Bundle requestParams;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_restore_nick, container, false);

		restoreTextField = (ErrorEditText)view.findViewById(R.id.restoreNickEdit);
		codeTextField = (ErrorEditText)view.findViewById(R.id.codeEdit);
		codeTitle = (TextView)view.findViewById(R.id.code_text_view);
		restoreButton = (Button)view.findViewById(R.id.btnRestore);
		restoreButton.setOnClickListener(this);

        usersList = (LinearLayout)view.findViewById(R.id.users_list);
		usersListTitle = (TextView)view.findViewById(R.id.users_list_title);
		blockedUsersListTitle = (TextView)view.findViewById(R.id.blocked_users_title);
        blockedUsersList = (LinearLayout)view.findViewById(R.id.blocked_users_list);

        codeContainer = (LinearLayout)view.findViewById(R.id.code_container);
        usersContainer = (LinearLayout)view.findViewById(R.id.users_container);

        LinearLayout container_ = (LinearLayout)view.findViewById(R.id.container);

        // Built only while typeChoose is null, so the tab selector is created and added to the
        // container at most once per fragment instance.
        if (typeChoose == null) {
            TabsField.Tab[] tabs = new TabsField.Tab[] {
                    new TabsField.Tab(getString(R.string.phone), PHONE),
                    new TabsField.Tab(getString(R.string.email), EMAIL),
            };
            typeChoose = createTabsField(getString(R.string.code_get_way), tabs, false);
            typeChooseContainer = typeChoose.Render();
            // Kept hidden until a reply requires a delivery channel and showStage moves to
            // ENTER_TYPE.
            typeChooseContainer.setVisibility(View.GONE);
            container_.addView(typeChooseContainer);
        }

		return view;
	}

	/**
	 * Builds a tab selector with the given title and tabs, sized by the login_width dimension;
	 * canEnterCustomData is passed straight to setTabs.
	 */
	protected TabsField createTabsField(CharSequence title, TabsField.Tab[] tabs, boolean canEnterCustomData) {
		return new TabsField(getContext()).setTabs(tabs, canEnterCustomData).setTitle(title).setTabsWidth(getResources().getDimensionPixelSize(R.dimen.login_width));
	}

	/**
	 * Puts the account into ACCOUNT_NAME and ACCOUNT_PASS extras with RESULT_OK, advances the
	 * stage, then closes the hosting activity.
	 */
	private void finish(String name, String password) {
	    Intent intent = new Intent();

	    intent.putExtra("ACCOUNT_NAME", name);
	    intent.putExtra("ACCOUNT_PASS", password);

	    getActivity().setResult(Activity.RESULT_OK, intent);
        showStage(nextStage(currentStage), false);
        getActivity().finish();
    }

    public void onClick(View v) {
        // Read on every press, but only the restore_request branch sends it.
        final String contact = restoreTextField.getText().toString();
		String type = null;
		String code = null;

        // Visibility stands for the stage: type is read while the tabs or the code field show, and
        // code only while the code field shows. A null code means the restore_request branch runs.
        if ((codeContainer.getVisibility()==View.VISIBLE || typeChooseContainer.getVisibility()==View.VISIBLE)) {
            type = typeChoose.getValue();
        }
        if (codeContainer.getVisibility()==View.VISIBLE) {
            code = codeTextField.getText().toString();
        }

        if (code == null) {
            RequestParams params = new RequestParams();

            params.put("method", "restore_request");
            params.put("contact", contact);
            // type and Submit are added only once the tabs are showing, so the first press sends
            // just method and contact.
            if (type != null) {
                params.put("type", type);
                params.put("Submit", 1);
            }

            Toolkit.showProgressDialog(R.string.loading);

            ApiQuery.post(ApiQuery.getAction("neoapi/reg"), params).onSuccess(new ApiQuery.ApiResponseHandler() {
                public void handle(int statusCode, JSONObject respJson) {
                    try {
                        int resultCode = respJson.getInt("code");

                        if (resultCode == 0) {
                            // The reply's type sets the code prompt; a value other than email or
                            // phone leaves the prompt text unchanged.
                            String type = respJson.getString("type");
                            showStage(ENTER_CODE, false);
                            if (type.equals(EMAIL)) {
                                codeTitle.setText(getString(R.string.send_code_on_email));
                            } else if (type.equals(PHONE)) {
                                codeTitle.setText(getString(R.string.send_code_on_phone));
                            }
                            // A new Bundle on each successful reply, so values from an earlier
                            // request never carry over.
                            requestParams = new Bundle();
                            requestParams.putString("type", type);
                            // Android's getString turns a JSON null into the text "null", so that
                            // text counts as absent and is not stored.
                            if (respJson.has("name") && !respJson.getString("name").equals("null")) {
                                requestParams.putString("name", respJson.getString("name"));
                            }
                            if (respJson.has("contact") && !respJson.getString("contact").equals("null")) {
                                requestParams.putString("contact", respJson.getString("contact"));
                            }
                        } else if (resultCode == ApiConst.API_CODE.REG.ERR_RESTORE_TYPE_REQUIRED) {
                            // The server asks for a delivery channel: from ENTER_CONTACT,
                            // nextStage gives ENTER_TYPE, which shows the tabs so the next press
                            // sends a type.
                            showStage(nextStage(currentStage), false);
                        } else {
                            restoreTextField.setError(ApiQuery.getCodeString(respJson));
                        }

                        // Closed here after the UI is updated, and again in the catch, so both
                        // paths end the progress dialog.
                        Toolkit.hideProgressDialog();
                    } catch (JSONException e) {
                        Log.e("ERROR", "Bad nick restore response: " + e.toString());
                        Toolkit.hideProgressDialog();
                        restoreTextField.setError(getString(R.string.error));
                    }
                }
            }).onFailure(new ApiQuery.ApiResponseHandler() {
                public void handle(int statusCode, JSONObject respJson) {
                    Toolkit.hideProgressDialog();
                    restoreTextField.setError(getString(R.string.error));
                }
            }).execute();
        }
        else {
            // user have entered recovery code; finally we get list of his profiles
            RequestParams params = new RequestParams();

            params.put("method", "restore_confirm");
            params.put("code", code);

            // Forwards type and, when present, name and contact saved from the restore_request
            // reply.
            for (String key : requestParams.keySet()) {
                params.put(key, requestParams.get(key));
            }

            Toolkit.showProgressDialog(R.string.loading);

            ApiQuery.post(ApiQuery.getAction("neoapi/reg"), params).onSuccess(new ApiQuery.ApiResponseHandler() {
                public void handle(int statusCode, JSONObject respJson) {
                    try {
                        // Hidden first, so later parse errors and every branch below leave the
                        // dialog closed.
                        Toolkit.hideProgressDialog();

                        final int resultCode = respJson.getInt("code");
                        if (resultCode == 0) {
                            final JSONArray users = respJson.getJSONArray("users_list");

                            // A saved name means the user already gave an account name, so it is
                            // matched directly and no list is shown.
                            if (requestParams.containsKey("name")) {
                                // this user already knows his login, search for it in the list of all users
                                String knownName = requestParams.getString("name");
                                boolean found = false;
                                int usersLength = users.length();
                                for (int i=0; i < usersLength; ++i) {
                                    JSONObject userObj = (JSONObject)users.get(i);
                                    String name = userObj.getString("name");
                                    // The match ignores case: a saved "nick" matches a listed
                                    // "Nick", and the listed spelling is the one returned.
                                    if (name.equalsIgnoreCase(knownName)) {
                                        found = true;
                                        finish(name, userObj.getString("password"));
                                        break;
                                    }
                                }
                                // No listed account matched the saved name, so a generic error
                                // shows and the stage stays at ENTER_CODE.
                                if (!found) {
                                    codeTextField.setError(getString(R.string.error));
                                }
                            }
                            else {
                                // we don't know user's login, show users list for user to choose one
                                int usersLength = users.length();

                                List<String> usersSelectList = new ArrayList<String>();

                                for (int i=0; i < usersLength; ++i) {
                                    JSONObject userObj = (JSONObject)users.get(i);
                                    usersSelectList.add(userObj.getString("name"));
                                }

                                // Exactly one account finishes at once without a list; an empty
                                // users_list falls into the else branch and shows an empty list.
                                if (usersSelectList.size()==1) {
                                    JSONObject u = (JSONObject)users.get(0);
                                    finish(u.getString("name"), u.getString("password"));
                                }
                                else {
                                    // From ENTER_CODE, nextStage gives ENTER_NICK: the button and
                                    // code field are hidden and the users container is shown.
                                    showStage(nextStage(currentStage), false);

                                    // The code field just disappeared, so the soft keyboard is
                                    // hidden as well.
                                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);

                                    // Cleared first so a repeated confirm does not add duplicate
                                    // rows.
                                    usersList.removeAllViews();
                                    LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                    for (int i=0; i < usersLength; ++i){
                                        TextView row = (TextView) inflater.inflate(R.layout.list_view_element, null);
                                        row.setText(usersSelectList.get(i));
                                        // A click looks the account up again by its exact
                                        // displayed name in the captured users array and finishes
                                        // with that entry's password.
                                        row.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                TextView view = (TextView) v;
                                                String selectedUser = view.getText().toString();
                                                try {
                                                    int usersLength = users.length();
                                                    for (int i=0;i<usersLength; ++i) {
                                                        JSONObject obj = (JSONObject) users.get(i);
                                                        if (obj.getString("name").equals(selectedUser)) {
                                                            finish(obj.getString("name"), obj.getString("password"));
                                                        }
                                                    }
                                                } catch (JSONException e) {
                                                    // A malformed entry is only logged; the list stays
                                                    // on screen.
                                                    Log.e("ERROR", "Something very strange");
                                                }
                                            }
                                        });
                                        usersList.addView(row);
                                    }

                                    // The list title depends on the channel saved from the
                                    // restore_request reply.
                                    String type = requestParams.getString("type");
                                    if(type.equals(EMAIL)){
                                        usersListTitle.setText(getString(R.string.nick_list_title_email));
                                    } else if(type.equals((PHONE))){
                                        usersListTitle.setText(getString(R.string.nick_list_title_phone));
                                    }

                                    // now show blocked users
                                    if (respJson.has("blocked_users_list")) {
                                        // Blocked accounts get rows without click listeners, so
                                        // they are listed but cannot be chosen.
                                        JSONArray blockedUsers = respJson.getJSONArray("blocked_users_list");
                                        int blockedUsersCount = blockedUsers.length();
                                        if (blockedUsersCount>0) {
                                            blockedUsersListTitle.setVisibility(View.VISIBLE);
                                            List<String> blockedUsersSelectList = new ArrayList<String>();

                                            for (int i=0; i < blockedUsers.length(); ++i) {
                                                JSONObject userObj = (JSONObject)blockedUsers.get(i);
                                                blockedUsersSelectList.add(userObj.getString("name"));
                                            }
                                            blockedUsersList.removeAllViews();
                                            for (int i=0; i < blockedUsersCount; ++i){
                                                TextView row = (TextView) inflater.inflate(R.layout.list_view_element, null);
                                                row.setText(blockedUsersSelectList.get(i));
                                                blockedUsersList.addView(row);
                                            }

                                            blockedUsersList.setVisibility(View.VISIBLE);
                                        } else {
                                            // An empty blocked list hides both the title and the
                                            // list, the same as when the field is absent.
                                            blockedUsersListTitle.setVisibility(View.GONE);
                                            blockedUsersList.setVisibility(View.GONE);
                                        }
                                    } else {
                                        blockedUsersListTitle.setVisibility(View.GONE);
                                        blockedUsersList.setVisibility(View.GONE);
                                    }
                                }
                            }
                        }
                        else {
                            // The server's result code becomes text on the code field, and the
                            // stage does not change.
                            codeTextField.setError(ApiQuery.getCodeString(respJson));
                        }
                    } catch (JSONException e) {
                        // The progress dialog was already hidden at the top of the try, so only
                        // the error needs showing.
                        Log.e("ERROR", "Bad nick restore response: " + e.toString());
                        codeTextField.setError(getString(R.string.error));
                    }

                }
            }).onFailure(new ApiQuery.ApiResponseHandler() {
                public void handle(int statusCode, JSONObject respJson) {
                    // Transport failure: the dialog closes and a generic error shows on the code
                    // field.
                    Toolkit.hideProgressDialog();
                    codeTextField.setError(getString(R.string.error));
                }
            }).execute();
        }
	}

	/**
	 * Sets each section's visibility for the target stage; an unknown value changes no views but
	 * still becomes currentStage. restoring is true only for moves from OnBackPressed, which must
	 * not add to the history.
	 */
	private void showStage(int stage, boolean restoring) {
		switch (stage) {
		case RestoreNickFragment.ENTER_NICK:
			restoreTextField.setVisibility(View.GONE);
            typeChooseContainer.setVisibility(View.GONE);
            codeContainer.setVisibility(View.GONE);
            usersContainer.setVisibility(View.VISIBLE);
            restoreButton.setVisibility(View.GONE);
			break;
		case RestoreNickFragment.ENTER_CODE:
            restoreTextField.setVisibility(View.GONE);
            typeChooseContainer.setVisibility(View.GONE);
            codeContainer.setVisibility(View.VISIBLE);
            usersContainer.setVisibility(View.GONE);
            restoreButton.setVisibility(View.VISIBLE);
			break;
        case RestoreNickFragment.ENTER_CONTACT:
            restoreTextField.setVisibility(View.VISIBLE);
            typeChooseContainer.setVisibility(View.GONE);
            codeContainer.setVisibility(View.GONE);
            usersContainer.setVisibility(View.GONE);
            restoreButton.setVisibility(View.VISIBLE);
            break;
		case RestoreNickFragment.ENTER_TYPE:
			restoreTextField.setVisibility(View.GONE);
            typeChooseContainer.setVisibility(View.VISIBLE);
            codeContainer.setVisibility(View.GONE);
            usersContainer.setVisibility(View.GONE);
            restoreButton.setVisibility(View.VISIBLE);
			break;
		}

		if (!restoring) {
			// Records the stage being left; going ENTER_CONTACT, then ENTER_TYPE, then ENTER_CODE
			// leaves [ENTER_CONTACT, ENTER_TYPE].
			prevStages.add(currentStage);
			if (prevStages.size() > __STAGE_COUNT__)
				prevStages.remove(0);
		}

		currentStage = stage;
	}

	/**
	 * Returns true after restoring the newest recorded stage and removing it; returns false at
	 * ENTER_CONTACT or when there is no history, so the caller handles back itself. With history
	 * [ENTER_CONTACT, ENTER_TYPE] at ENTER_CODE, it shows ENTER_TYPE and leaves [ENTER_CONTACT].
	 */
	public boolean OnBackPressed() {
		if (currentStage != RestoreNickFragment.ENTER_CONTACT && prevStages.size() > 0) {
			// showStage runs with restoring set before the entry is removed, so the stage being
			// left is not pushed back.
			showStage(prevStages.get(prevStages.size()-1), true);
			prevStages.remove(prevStages.size()-1);
			return true;
		}
		return false;
	}

	/**
	 * Makes a ListView as tall as all its items by summing their measured heights, the dividers
	 * between them and a fixed 100; it returns without change when there is no adapter. For
	 * example, 3 items of 40 px with 2 px dividers give 120 + 4 + 100 = 224.
	 */
	public void setListViewHeightBasedOnChildren(ListView listView) {
	    ListAdapter listAdapter = listView.getAdapter();
	    if (listAdapter == null) {
	        return;
	    }

	    // Built from the list's current width in UNSPECIFIED mode; the same value is used as the
	    // width spec for measuring every item.
	    int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
	    View view = null;
	    int totalHeight = 0;
	    for (int i = 0; i < listAdapter.getCount(); i++) {
	        // The previous item's view is passed back as convertView, so the adapter may reuse one
	        // view for all measurements.
	        view = listAdapter.getView(i, view, listView);
	        if (i == 0) {
	            view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
	        }
	        view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
	        totalHeight += view.getMeasuredHeight();
	    }
	    ViewGroup.LayoutParams params = listView.getLayoutParams();
	    params.height = totalHeight+ (listView.getDividerHeight() * (listAdapter.getCount()-1)) + 100;
	    listView.setLayoutParams(params);
	}

	/**
	 * Successor in the stage order; any unknown value falls to default and gives ENTER_CONTACT,
	 * the same as ENTER_NICK.
	 */
	int nextStage(int currentStage) {
		int newStage;
	
		switch (currentStage) {
		case RestoreNickFragment.ENTER_CONTACT:
			newStage = RestoreNickFragment.ENTER_TYPE;
			break;
		case RestoreNickFragment.ENTER_TYPE:
			newStage = RestoreNickFragment.ENTER_CODE;
			break;
		case RestoreNickFragment.ENTER_CODE:
			newStage = RestoreNickFragment.ENTER_NICK;
			break;
		default:
		case RestoreNickFragment.ENTER_NICK:
			newStage = RestoreNickFragment.ENTER_CONTACT;
			break;
		}
	
		return newStage;
	}
	
	/**
	 * Reverses nextStage for the three later stages; ENTER_CONTACT or any unknown value gives
	 * ENTER_NICK.
	 */
	int prevStage(int currentStage) {
		int newStage;
	
		switch (currentStage) {
		case RestoreNickFragment.ENTER_TYPE:
			newStage = RestoreNickFragment.ENTER_CONTACT;
			break;
		case RestoreNickFragment.ENTER_CODE:
			newStage = RestoreNickFragment.ENTER_TYPE;
			break;
		case RestoreNickFragment.ENTER_NICK:
			newStage = RestoreNickFragment.ENTER_CODE;
			break;
		default:
			newStage = RestoreNickFragment.ENTER_NICK;
			break;
		}
	
		return newStage;
	}
}
