/*
 * A dialog for picking a mail contact by typing a user name or email address, with suggestions
 * fetched from the mail API as the user types. The positive button, or a "name" argument given at
 * creation, runs onClick, which takes one of three paths: it reuses the suggestion picked from the
 * dropdown, accepts a well-formed external address, or resolves the name with a getUser request
 * followed by a findContact request. Every successful path ends in choose, which clears the field,
 * dismisses the dialog and passes the ContactModel to the OnContactSelected listener if one is
 * set. The lastContact field links a dropdown pick to the button; afterTextChanged clears it.
 */
package com.mt.app.spaces.activities.Contacts.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialog;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.mt.app.spaces.Api.ApiConst;
import com.mt.app.spaces.Api.ApiQuery;
import com.mt.app.spaces.Contact.ContactModel;
import com.mt.app.spaces.R;
import com.mt.app.spaces.SpacesApp;
import com.mt.app.spaces.adapters.SuggestionAdapter;
import com.mt.app.spaces.base.Model.BaseModel;
import com.mt.app.spaces.classes.Toolkit;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewContactFragment extends DialogFragment implements AdapterView.OnItemClickListener, TextWatcher, DialogInterface.OnShowListener, View.OnClickListener {
    /**
     * Supplies the autocomplete dropdown, with one ContactModel per distinct name returned by the
     * mail API's getContacts method.
     */
    private static class NewContactSuggestionAdapter extends SuggestionAdapter {
        public NewContactSuggestionAdapter(Context context, int layout) {
            super(context, layout);
        }

        /**
         * An empty or null query returns an empty list without any request. Otherwise the returned
         * list is the one that the success handler of the getContacts request fills.
         */
        @Override
        protected List<BaseModel> getList(CharSequence query) {
            final List<BaseModel> list = new ArrayList<>();
            if (TextUtils.isEmpty(query))
                return list;
            final RequestParams params = new RequestParams();
            params.put("method", "getContacts");
            params.put("q", query.toString());
            ApiQuery.post(ApiQuery.getAction("neoapi/mail"), params)
                    .onSuccess(new ApiQuery.ApiResponseHandler() {
                        @Override
                        public void handle(int status, JSONObject response) {
                            try {
                                // A response with no "contacts" array throws JSONException, which
                                // is caught, so the list keeps whatever was added before the
                                // failure.
                                JSONArray contacts = response.getJSONArray("contacts");
                                int max = contacts.length();
                                for (int i = 0; i < max; i++) {
                                    try {
                                        ContactModel c = new ContactModel(contacts.getJSONObject(i));
                                        // skip contacts whose name is already in the list
                                        boolean f = false;
                                        // A linear scan over the entries kept so far, so for names
                                        // "ann", "bob", "ann" the list ends as ann, bob.
                                        for (BaseModel m : list) {
                                            if (((ContactModel)m).getName().equals(c.getName())) {
                                                f = true;
                                                break;
                                            }
                                        }
                                        if (!f)
                                            list.add(c);
                                    } catch (Fragment.InstantiationException e) {
                                    }
                                }
                            } catch (JSONException e) {

                            }
                        }
                    }).execute();
            return list;
        }
    }

    private AutoCompleteTextView mContact;
    private TextView mError;
    private SuggestionAdapter mAdapter;
    private NewContactFragment.OnContactSelected onContactSelected;
    private static final String EMAIL_PATTERN = "^[_A-Za-zА-Яа-я0-9-\\+]+(\\.[_A-Za-zА-Яа-я0-9-]+)*@[A-Za-zА-Яа-я0-9-]+(\\.[A-Za-zА-Яа-я0-9]+)*(\\.[A-Za-zА-Яа-я]{2,})$";
    private static final Pattern pattern = Pattern.compile(EMAIL_PATTERN);
    private static final int PADDING = Toolkit.dp(8);
    /**
     * The suggestion last picked from the dropdown. onClick uses it only while the field text
     * still equals its name.
     */
    private ContactModel lastContact;

    /**
     * Builds the view in code as a vertical layout holding the input field and an error label. The
     * positive button gets a null listener here, and onShow attaches the real one.
     */
    @Override
    public AppCompatDialog onCreateDialog(Bundle savedInstanceState) {
        mAdapter = new NewContactSuggestionAdapter(getActivity(), R.layout.simple_dropdown_item_1line);
        LinearLayout l = new LinearLayout(getActivity());
        l.setOrientation(LinearLayout.VERTICAL);

        mContact = new AutoCompleteTextView(getActivity());
        mContact.setHint(R.string.contact_email);
        mContact.setAdapter(mAdapter);
        mContact.setMaxLines(1);
        // Input is capped at 64 characters.
        mContact.setFilters(new InputFilter[]{new InputFilter.LengthFilter(64)});
        mContact.setOnItemClickListener(this);
        mContact.addTextChangedListener(this);

        mError = new TextView(getActivity());


        final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        lp.leftMargin = Toolkit.dp(10);
        lp.rightMargin = Toolkit.dp(10);

        l.addView(mContact, lp);
        l.addView(mError, lp);


        // The error label takes no space until setError shows it.
        mError.setVisibility(View.GONE);
        mError.setTextColor(getActivity().getResources().getColor(R.color.error));
        mError.setTypeface(null, Typeface.ITALIC);
        mError.setPadding(PADDING, 0, PADDING, 0);

        final AlertDialog d = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.new_contact)
                .setView(l)
                .setPositiveButton(R.string.write, null)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        d.setOnShowListener(this);


        // getArguments() must not be null, so the fragment needs an arguments Bundle even when no
        // name is passed. A given name is filled in and looked up at once. Removing the key means
        // a later onCreateDialog with the same arguments does not repeat the lookup.
        if(getArguments().containsKey("name")) {
            mContact.setText(getArguments().getString("name"));
            getArguments().remove("name");
            onClick(mContact);
        }

        return d;
    }

    /**
     * Resolves the typed text to a contact and hands it to choose. On bad input it shows an error
     * instead and leaves the dialog open.
     */
    @Override
    public void onClick(View v) {
        final Context context = getActivity();
        // Each attempt starts by hiding the error left from the previous one.
        mError.setVisibility(View.GONE);
        String name = mContact.getText().toString();
        // The text still matches the picked suggestion, so that model is used without any request.
        if(lastContact != null && name.equals(lastContact.getName())) {
            choose(lastContact);

        } else {
            if (TextUtils.isEmpty(name)) {
                setError(context.getString(R.string.need_contact_name));
                return;
            }
            if (name.contains("@")) {
                // addresses on the service's own domains are looked up as user names
                if (name.substring(name.lastIndexOf("@")).equalsIgnoreCase("@spaces.ru") || name.substring(name.lastIndexOf("@")).equalsIgnoreCase("@spcs.me")) {
                    name = name.replaceAll("(?i)@(spaces\\.ru|spcs\\.me)$", "");
                } else {
                    // Any other address never reaches the server. A valid one becomes a new
                    // external contact, an invalid one shows the format error, and both paths
                    // return.
                    if (pattern.matcher(name).matches())
                        choose(new ContactModel().setNew(true).setExternal(true).setName(name));
                    else
                        setError(context.getString(R.string.wrong_email_format));
                    return;
                }
            }
            // Two-step lookup: getUser resolves the name to a user, then findContact checks that
            // user against the mail contacts.
            Toolkit.showProgressDialog(R.string.searching_user, context);
            final RequestParams params = new RequestParams();
            params.put("method", "getUser");
            params.put("user", name);
            ApiQuery.post(ApiQuery.getAction("neoapi/mysite"), params)
                    .onSuccess(new ApiQuery.ApiResponseHandler() {
                        @Override
                        public void handle(int status, final JSONObject userResponse) {
                            Toolkit.hideProgressDialog();
                            try {
                                // A code other than 0 is reported as user not found.
                                if (userResponse.getInt("code") == 0) {
                                    final RequestParams params = new RequestParams();
                                    params.put("method", "findContact");
                                    params.put("User_id", userResponse.getInt("user_id"));
                                    params.put("List", 0);
                                    Toolkit.showProgressDialog(R.string.searching_contact, context);
                                    ApiQuery.post(ApiQuery.getAction("neoapi/mail"), params)
                                            .onSuccess(new ApiQuery.ApiResponseHandler() {
                                                @Override
                                                public void handle(int status, JSONObject response) {
                                                    Toolkit.hideProgressDialog();
                                                    try {
                                                        final int code = response.getInt("code");
                                                        // Code 0 returns the existing contact.
                                                        // ERR_CONTACT_NOT_FOUND builds a new contact from
                                                        // the getUser response. Any other code is shown as a
                                                        // toast, and no contact is chosen.
                                                        if (code == 0) {
                                                            final ContactModel contact = new ContactModel(
                                                                    response.getJSONObject("contact")
                                                            );
                                                            choose(contact);
                                                        } else if (code == ApiConst.API_CODE.MAIL.ERR_CONTACT_NOT_FOUND) {
                                                            final ContactModel contact = new ContactModel().setNew(true).setName(userResponse.getString("name"));
                                                            // If avatar or user_id cannot be read, the contact
                                                            // is still chosen with only its name set.
                                                            try {
                                                                contact.setAvatar(userResponse.getString("avatar"));
                                                                contact.setUserId(userResponse.getInt("user_id"));
                                                            } catch (Exception e) {

                                                            }
                                                            choose(contact);
                                                        } else
                                                            SpacesApp.getInstance().showToast(ApiQuery.getCodeString(response), Toast.LENGTH_SHORT);
                                                    } catch (JSONException e) {
                                                        Log.e("ERROR", e.toString());
                                                    }
                                                }
                                            })
                                            .onFailure(new ApiQuery.ApiResponseHandler() {
                                                @Override
                                                public void handle(int status, JSONObject response) {
                                                    Toolkit.hideProgressDialog();
                                                    try {
                                                        final ContactModel contact = new ContactModel().setNew(true).setName(response.getString("name"));
                                                        contact.setAvatar(userResponse.getString("avatar"));
                                                        contact.setUserId(response.getInt("user_id"));
                                                        choose(contact);
                                                    } catch (Exception e) {

                                                    }
                                                }
                                            })
                                            .execute();

                                } else
                                    setError(context.getString(R.string.user_not_found));
                            } catch (JSONException e) {
                                // A parse error only closes the progress dialog. No error is
                                // shown, and nothing is chosen.
                                Toolkit.hideProgressDialog();
                            }
                        }
                    })
                    .onFailure(new ApiQuery.ApiResponseHandler() {
                        @Override
                        public void handle(int status, JSONObject response) {
                            Toolkit.hideProgressDialog();
                            try {
                                final ContactModel contact = new ContactModel().setNew(true).setName(response.getString("owner_name"));
                                contact.setAvatar(response.getJSONObject("owner_widget").getJSONObject("photo_widget").getString("previewURL"));
                                contact.setUserId(response.getInt("owner_id"));
                                choose(contact);
                            } catch (Exception e) {

                            }
                        }
                    })
                    .execute();
        }
    }

    /**
     * Clears the picked suggestion and the field before dismissing, so a reused dialog starts
     * empty. The listener call is skipped when no listener is set.
     */
    public void choose(ContactModel contact) {
        lastContact = null;
        mContact.setText(null);
        dismiss();
        if(getOnContactSelected() != null)
            getOnContactSelected().onContactSelected(contact);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }

    public NewContactFragment.OnContactSelected getOnContactSelected() {
        return onContactSelected;
    }

    public void setOnContactSelected(NewContactFragment.OnContactSelected onContactSelected) {
        this.onContactSelected = onContactSelected;
    }

    /**
     * Stores the model at the clicked position for onClick to reuse while the text is unchanged.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        lastContact = ((ContactModel) mAdapter.getModel(position));
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Any edit drops the picked suggestion, so text changed after a pick goes through the server
     * lookup again.
     */
    @Override
    public void afterTextChanged(Editable s) {
        lastContact = null;
    }

    /**
     * The positive button exists only once the dialog is shown. Setting this fragment as its click
     * listener replaces the default handler, which would dismiss the dialog, so validation errors
     * keep it open.
     */
    @Override
    public void onShow(DialogInterface dialog) {
        final AlertDialog d = ((AlertDialog) dialog);
        d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(this);
    }

    /**
     * Receives the chosen contact. It is called once per successful choose, after dismiss.
     */
    public interface OnContactSelected {
        void onContactSelected(ContactModel contact);
    }

    /**
     * Shows the message under the input field until the next onClick hides it.
     */
    private void setError(CharSequence error) {
        mError.setVisibility(View.VISIBLE);
        mError.setText(error);
    }
}
