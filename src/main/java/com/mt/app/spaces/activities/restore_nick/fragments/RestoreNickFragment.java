/*
 * Runs a multi-stage form that recovers an account's nick and hands the chosen account back to the
 * calling activity as ACCOUNT_NAME and ACCOUNT_PASS result extras. The user enters a contact, may
 * then pick a delivery type (phone or email), enters the received code, and finally picks an
 * account from a list. A single button drives every step: onClick checks which containers are
 * visible to decide whether to send a restore_request or a restore_confirm call to the neoapi/reg
 * action. The restore_request response is saved in requestParams and replayed in the confirm call.
 * showStage switches visibility and records a stage history, which OnBackPressed pops; the host
 * must call OnBackPressed for back navigation to step through stages.
 */
package com.mt.app.spaces.activities.restore_nick.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.mt.app.spaces.R;
import com.mt.app.spaces.SpacesApp;
import com.mt.app.spaces.classes.Toolkit;
import com.mt.app.spaces.classes.api.ApiParams;
import com.mt.app.spaces.classes.api.ApiQuery;
import com.mt.app.spaces.views.ErrorEditText;
import com.mt.app.spaces.views.containers.TabsField;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the click listener of the restore button, so every stage's submit goes through
 * onClick.
 */
public class RestoreNickFragment extends Fragment implements OnClickListener {

    /**
     * Tab values sent as the request "type" and compared with the type the server returns.
     */
    private static final String PHONE = "phone";
    private static final String EMAIL = "email";

    /**
     * Stage ids run 1 to 4 in flow order; nextStage and prevStage step through them.
     */
    private static final int ENTER_CONTACT = 1;
    private static final int ENTER_TYPE = 2;
    private static final int ENTER_CODE = 3;
    private static final int ENTER_NICK = 4;
    /**
     * Upper bound on the number of entries kept in prevStages.
     */
    private static final int __STAGE_COUNT__ = 4;

    /**
     * The stage shown by this instance. Each new fragment instance starts at ENTER_CONTACT.
     */
    private int currentStage = ENTER_CONTACT;

    /**
     * Contact input, visible only in ENTER_CONTACT; also receives errors from restore_request.
     */
    ErrorEditText restoreTextField;

    /**
     * Built once per fragment instance; typeChooseContainer is its rendered view and is what
     * showStage toggles.
     */
    TabsField typeChoose;
    LinearLayout typeChooseContainer;

    /**
     * Read only while codeContainer is visible, and receives restore_confirm errors.
     */
    ErrorEditText codeTextField;
    TextView codeTitle;
    LinearLayout codeContainer;

    /**
     * Holds one clickable row per account; inside onClick a local list of the same name shadows
     * it, hence the RestoreNickFragment.this qualifier there.
     */
    LinearLayout usersList;
    TextView usersListTitle;

    /**
     * Wraps both account lists and is visible only in ENTER_NICK.
     */
    ScrollView usersContainer;

    /**
     * Rows added here get no click listener, so blocked accounts are listed but cannot be picked.
     */
    LinearLayout blockedUsersList;
    TextView blockedUsersListTitle;

    Button restoreButton;

    /**
     * Null until a restore_request succeeds; then holds "type" plus optional "name" and "contact",
     * which the confirm call copies as parameters.
     */
    Bundle requestParams;

    /**
     * Stages left when moving forward, newest last, holding at most __STAGE_COUNT__ entries.
     */
    ArrayList<Integer> prevStages = new ArrayList<Integer>(1);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_restore_nick, container, false);

        restoreTextField = (ErrorEditText) view.findViewById(R.id.restoreNickEdit);
        codeTextField = (ErrorEditText) view.findViewById(R.id.codeEdit);
        codeTitle = (TextView) view.findViewById(R.id.code_text_view);
        restoreButton = (Button) view.findViewById(R.id.btnRestore);
        restoreButton.setOnClickListener(this);

        usersList = (LinearLayout) view.findViewById(R.id.users_list);
        usersListTitle = (TextView) view.findViewById(R.id.users_list_title);
        blockedUsersListTitle = (TextView) view.findViewById(R.id.blocked_users_title);
        blockedUsersList = (LinearLayout) view.findViewById(R.id.blocked_users_list);

        codeContainer = (LinearLayout) view.findViewById(R.id.code_container);
        usersContainer = (ScrollView) view.findViewById(R.id.users_container);

        LinearLayout container = (LinearLayout) view.findViewById(R.id.container);

        // The tabs field is built and appended to the container only when this instance has none
        // yet; it starts hidden until ENTER_TYPE is shown.
        if (typeChoose == null) {
            typeChoose = createTabsField(getString(R.string.code_get_way), new TabsField.Tab[]{
                            new TabsField.Tab(getString(R.string.phone), PHONE),
                            new TabsField.Tab(getString(R.string.email), EMAIL)
                    }, false
            );
            typeChooseContainer = typeChoose.Render();
            typeChooseContainer.setVisibility(View.GONE);
            container.addView(typeChooseContainer);
        }

        return view;
    }

    /**
     * Builds a TabsField with the given tabs, layout flag and title, sized to the login_width
     * dimension.
     */
    protected TabsField createTabsField(CharSequence title, TabsField.Tab[] tabs, boolean verticalLayout) {
        return new TabsField(getContext())
                .setTabs(tabs, verticalLayout)
                .setTitle(title)
                .setTabsWidth(getResources().getDimensionPixelSize(R.dimen.login_width));
    }

    /**
     * Posts to the app handler, so the result and finish run there rather than in the network
     * callback. The stage is advanced before finishing, which also records the current stage in
     * the history.
     */
    private void finish(final String name, final String pass) {
        SpacesApp.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                Intent startIntent = new Intent();
                startIntent.putExtra("ACCOUNT_NAME", name);
                startIntent.putExtra("ACCOUNT_PASS", pass);
                getActivity().setResult(Activity.RESULT_OK, startIntent);
                showStage(nextStage(currentStage), false);
                getActivity().finish();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Read on every click, though only the restore_request branch sends it.
        final String contact = restoreTextField.getText().toString();
        // Null in ENTER_CONTACT, where both containers are hidden, so the first request carries no
        // type. Once the tabs or the code field are shown, the selected tab value is used.
        String requestType = typeChooseContainer.getVisibility() == View.VISIBLE || codeContainer.getVisibility() == View.VISIBLE ? typeChoose.getValue() : null;
        // Non-null exactly when the code field is visible; this picks the confirm branch over the
        // request branch.
        final String code = codeContainer.getVisibility() == View.VISIBLE ? codeTextField.getText().toString() : null;

        if (code != null) {
            // Post code
            ApiParams params = new ApiParams();
            params.put("method", "restore_confirm");
            params.put("code", code);
            // Forwards the type, name and contact saved from the restore_request response.
            for (String key : requestParams.keySet())
                params.put(key, requestParams.get(key));

            Toolkit.showProgressDialog(R.string.loading);
            ApiQuery.post(ApiQuery.getAction("neoapi/reg"), params).onSuccess(new ApiQuery.ApiResponseHandler() {
                @Override
                public void handle(int code, final JSONObject response) {
                    try {
                        // Hidden first, so every path below, including a parse failure, leaves no
                        // dialog showing.
                        Toolkit.hideProgressDialog();
                        // Zero means success; any other code puts the server's message on the code
                        // field.
                        if (response.getInt("code") == 0) {
                            final JSONArray usersArray = response.getJSONArray("users_list");
                            // When the server named an account, only that nick is accepted,
                            // compared case-insensitively. If no entry matches, the loop ends and
                            // nothing else happens.
                            if (requestParams.containsKey("name")) {
                                String nameNeedToSave = requestParams.getString("name");

                                int usersLength = usersArray.length();
                                for (int i = 0; i < usersLength; ++i) {
                                    JSONObject object = (JSONObject) usersArray.get(i);
                                    String nick = object.getString("name");
                                    if (nick.equalsIgnoreCase(nameNeedToSave)) {
                                        // optString yields "" for a missing or empty password, and
                                        // then "/tm/" is prefixed to the tm field instead.
                                        String password = object.optString("password").equals("") ? "/tm/" + object.getString("tm") : object.optString("password");
                                        finish(nick, password);
                                        return;
                                    }
                                }
                            } else {
                                // With no saved name, every returned account is offered.
                                final int usersLength = usersArray.length();
                                final List<String> usersList;

                                usersList = new ArrayList<String>();

                                for (int i = 0; i < usersLength; ++i)
                                    usersList.add(((JSONObject) usersArray.get(i)).getString("name"));

                                // A single account finishes at once. Zero or several accounts go
                                // to the list stage, where zero gives an empty list.
                                if (usersList.size() == 1) {
                                    JSONObject object = (JSONObject)usersArray.get(0);
                                    String password = object.optString("password").equals("") ? "/tm/" + object.getString("tm") : object.optString("password");
                                    finish(object.getString("name"), password);
                                } else {
                                    SpacesApp.getInstance().getHandler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Called from ENTER_CODE, this moves to ENTER_NICK and
                                            // shows the users container.
                                            showStage(nextStage(currentStage), false);

                                            // Hides the soft keyboard left open by the code field.
                                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);

                                            // Clears rows from any earlier response before adding
                                            // the new ones.
                                            RestoreNickFragment.this.usersList.removeAllViews();
                                            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                            for (int i = 0; i < usersLength; ++i) {
                                                TextView newTextView = (TextView) inflater.inflate(R.layout.list_view_element, null);
                                                newTextView.setText(usersList.get(i));
                                                newTextView.setOnClickListener(new OnClickListener() {

                                                    @Override
                                                    public void onClick(View v) {
                                                        // Finds the account whose name equals the tapped
                                                        // row's text exactly. The loop does not stop at the
                                                        // first match, so finish runs once for each equal
                                                        // name.
                                                        TextView textView = (TextView) v;
                                                        String text = textView.getText().toString();
                                                        try {
                                                            for (int i = 0; i < usersLength; ++i) {
                                                                JSONObject object = (JSONObject) usersArray.get(i);
                                                                if (object.getString("name").equals(text)) {
                                                                    String password = object.optString("password").equals("") ? "/tm/" + object.getString("tm") : object.optString("password");
                                                                    finish(object.getString("name"), password);
                                                                }
                                                            }
                                                        } catch (JSONException e) {
                                                            Log.e("ERROR", "Something very strange");
                                                        }
                                                    }

                                                });
                                                RestoreNickFragment.this.usersList.addView(newTextView);
                                            }

                                            // The list title follows the saved type; a value other
                                            // than email or phone leaves the title as it was.
                                            String type = requestParams.getString("type");
                                            if (type.equals(EMAIL))
                                                usersListTitle.setText(getString(R.string.nick_list_title_email));
                                            else if (type.equals(PHONE))
                                                usersListTitle.setText(getString(R.string.nick_list_title_phone));

                                            // The blocked list is optional; when it is absent or
                                            // empty, both its title and its list are hidden.
                                            if (response.has("blocked_users_list")) {
                                                try {
                                                    final JSONArray blockedUsersArray = response.getJSONArray("blocked_users_list");
                                                    final int blockedUsersLength = blockedUsersArray.length();

                                                    if (blockedUsersLength > 0) {
                                                        blockedUsersListTitle.setVisibility(View.VISIBLE);
                                                        final List<String> blockedUsersList = new ArrayList<String>();

                                                        // Names are collected before the old rows are
                                                        // removed, so a parse error in this loop leaves the
                                                        // earlier rows in place.
                                                        for (int i = 0; i < blockedUsersArray.length(); ++i)
                                                            blockedUsersList.add(((JSONObject) blockedUsersArray.get(i)).getString("name"));

                                                        RestoreNickFragment.this.blockedUsersList.removeAllViews();
                                                        for (int i = 0; i < blockedUsersLength; ++i) {
                                                            TextView newTextView = (TextView) inflater.inflate(R.layout.list_view_element, null);
                                                            newTextView.setText(blockedUsersList.get(i));
                                                            RestoreNickFragment.this.blockedUsersList.addView(newTextView);
                                                        }
                                                        RestoreNickFragment.this.blockedUsersList.setVisibility(View.VISIBLE);
                                                    } else {
                                                        blockedUsersListTitle.setVisibility(View.GONE);
                                                        blockedUsersList.setVisibility(View.GONE);
                                                    }
                                                } catch (JSONException e) {
                                                }
                                            } else {
                                                blockedUsersListTitle.setVisibility(View.GONE);
                                                blockedUsersList.setVisibility(View.GONE);
                                            }
                                        }
                                    });
                                }
                            }
                        } else {
                            // Posted so that the error is set on the handler, like the other view
                            // changes.
                            SpacesApp.getInstance().getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    codeTextField.setError(ApiQuery.getCodeString(response));
                                }
                            });
                        }
                    } catch (JSONException ex) {
                        // Only logged; the user gets no message and stays on the code stage.
                        Log.e("ERROR", "Bad nick restore response: " + ex.toString());
                    }
                }
            }).onFailure(new ApiQuery.ApiResponseHandler() {
                @Override
                public void handle(int code, JSONObject response) {
                    // A failed call, unlike a non-zero code, shows only the generic error string.
                    Toolkit.hideProgressDialog();
                    SpacesApp.getInstance().getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            codeTextField.setError(getString(R.string.error));
                        }
                    });
                }
            }).execute();
        } else {
            // Sent from ENTER_CONTACT or ENTER_TYPE, that is, whenever the code field is hidden.
            ApiParams params = new ApiParams();
            params.put("method", "restore_request");
            params.put("contact", contact);

            // Type and Submit are added only after the type chooser has appeared. For example, the
            // first call from ENTER_CONTACT sends just method and contact.
            if (requestType != null) {
                params.put("type", requestType);
                params.put("Submit", 1);
            }

            Toolkit.showProgressDialog(R.string.loading);
            ApiQuery.post(ApiQuery.getAction("neoapi/reg"), params).onSuccess(new ApiQuery.ApiResponseHandler() {
                @Override
                public void handle(int code, final JSONObject response) {
                    try {
                        final int responseCode = response.getInt("code");
                        if (responseCode == 0) {
                            // The type the server reports picks the code prompt and is stored for
                            // the confirm call.
                            final String apiRegType = response.getString("type");
                            SpacesApp.getInstance().getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    // Jumps straight to ENTER_CODE from either earlier stage; the
                                    // stage it came from is pushed onto the history.
                                    showStage(ENTER_CODE, false);

                                    if (apiRegType.equals(EMAIL))
                                        codeTitle.setText(getString(R.string.send_code_on_email));
                                    else if (apiRegType.equals(PHONE))
                                        codeTitle.setText(getString(R.string.send_code_on_phone));
                                }
                            });

                            // Save request params for code posting
                            requestParams = new Bundle();
                            requestParams.putString("type", apiRegType);
                            // The literal string "null" counts as absent. A stored name later
                            // limits confirmation to that one account.
                            if (response.has("name") && !response.getString("name").equals("null"))
                                requestParams.putString("name", response.getString("name"));
                            if (response.has("contact") && !response.getString("contact").equals("null"))
                                requestParams.putString("contact", response.getString("contact"));
                        } else {
                            SpacesApp.getInstance().getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    // For code 3007 no error is shown; the form advances instead.
                                    // From ENTER_CONTACT that reveals the type tabs, so the next
                                    // click sends a type.
                                    if (responseCode == 3007)
                                        showStage(nextStage(currentStage), false);
                                    else
                                        restoreTextField.setError(ApiQuery.getCodeString(response));
                                }
                            });
                        }
                        Toolkit.hideProgressDialog();
                    } catch (JSONException ex) {
                        Log.e("ERROR", "Bad nick restore response: " + ex.toString());
                    }
                }
            }).onFailure(new ApiQuery.ApiResponseHandler() {
                @Override
                public void handle(int code, JSONObject response) {
                    // A transport failure shows only the generic error on the contact field.
                    Toolkit.hideProgressDialog();
                    SpacesApp.getInstance().getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            restoreTextField.setError(getString(R.string.error));
                        }
                    });
                }
            }).execute();
        }
    }

    /**
     * Steps forward through the four stages. ENTER_NICK and any unknown value wrap back to
     * ENTER_CONTACT.
     */
    int nextStage(int currentStage) {
        switch (currentStage) {
            case ENTER_CONTACT:
                return ENTER_TYPE;
            case ENTER_TYPE:
                return ENTER_CODE;
            case ENTER_CODE:
                return ENTER_NICK;
            default:
                return ENTER_CONTACT;
        }
    }

    /**
     * Steps backward through the stages. ENTER_CONTACT and any unknown value wrap to ENTER_NICK.
     */
    int prevStage(int currentStage) {
        switch (currentStage) {
            case ENTER_TYPE:
                return ENTER_CONTACT;
            case ENTER_CODE:
                return ENTER_TYPE;
            case ENTER_NICK:
                return ENTER_CODE;
            default:
                return ENTER_NICK;
        }
    }

    /**
     * Each known stage shows its own input and hides the rest, and the button is hidden in
     * ENTER_NICK. An unknown stage changes no visibility but is still stored as the current stage.
     */
    private void showStage(int stage, boolean fromHistory) {
        switch (stage) {
            case ENTER_CONTACT:
                restoreTextField.setVisibility(View.VISIBLE);
                typeChooseContainer.setVisibility(View.GONE);
                codeContainer.setVisibility(View.GONE);
                usersContainer.setVisibility(View.GONE);
                restoreButton.setVisibility(View.VISIBLE);
                break;
            case ENTER_TYPE:
                restoreTextField.setVisibility(View.GONE);
                typeChooseContainer.setVisibility(View.VISIBLE);
                codeContainer.setVisibility(View.GONE);
                usersContainer.setVisibility(View.GONE);
                restoreButton.setVisibility(View.VISIBLE);
                break;
            case ENTER_CODE:
                restoreTextField.setVisibility(View.GONE);
                typeChooseContainer.setVisibility(View.GONE);
                codeContainer.setVisibility(View.VISIBLE);
                usersContainer.setVisibility(View.GONE);
                restoreButton.setVisibility(View.VISIBLE);
                break;
            case ENTER_NICK:
                restoreTextField.setVisibility(View.GONE);
                typeChooseContainer.setVisibility(View.GONE);
                codeContainer.setVisibility(View.GONE);
                usersContainer.setVisibility(View.VISIBLE);
                restoreButton.setVisibility(View.GONE);
                break;
        }

        // Forward moves push the stage being left. For example, ENTER_CONTACT to ENTER_TYPE to
        // ENTER_CODE leaves the history as [1, 2].
        if (!fromHistory) {
            prevStages.add(currentStage);

            // After a fifth push the oldest entry is dropped, so only the last four stages can be
            // returned to.
            if (prevStages.size() > __STAGE_COUNT__)
                prevStages.remove(0);
        }

        currentStage = stage;
    }

    /**
     * Returns false at ENTER_CONTACT or with an empty history, leaving the back press to the host.
     * Otherwise it shows the last recorded stage without pushing it again, then pops it; from [1,
     * 2] this shows stage 2 and leaves [1].
     */
    public boolean OnBackPressed() {
        if (currentStage == ENTER_CONTACT || prevStages.size() <= 0)
            return false;

        showStage(prevStages.get(prevStages.size() - 1), true);
        prevStages.remove(prevStages.size() - 1);
        return true;
    }

    /**
     * Resizes the list to the summed measured height of all its rows, so it needs no scrolling of
     * its own. A missing adapter leaves it unchanged.
     */
    public void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null)
            return;

        int totalHeight = 0;
        // The width spec uses UNSPECIFIED mode, so the list width travels in the spec without
        // constraining the row.
        int width = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        View listItem = null;
        for (int i = 0; i < listAdapter.getCount(); ++i) {
            // The previous row is passed back as the convert view, so the adapter may reuse one
            // view for measuring.
            listItem = listAdapter.getView(i, listItem, listView);
            // Layout params are set only on the first row; a reused view keeps them.
            if (i == 0)
                listItem.setLayoutParams(new LayoutParams(width, LayoutParams.WRAP_CONTENT));

            listItem.measure(width, View.MeasureSpec.UNSPECIFIED);
            totalHeight += listItem.getMeasuredHeight();
        }

        LayoutParams params = listView.getLayoutParams();
        // Adds one divider per gap between rows, plus a fixed 100 px. For example, three 50 px
        // rows with a 2 px divider give 150 + 4 + 100 = 254.
        params.height = (int) (totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1))) + 100;
        listView.setLayoutParams(params);
    }

}
