/*
 * Lets a user sign in with a login and password, or leave for the main screen through a guest or
 * social-provider link, and reports the outcome to an AccountManager caller when one started this
 * screen. onCreate registers two broadcast receivers, prefills the fields from intent extras and
 * fetches provider links into a shared static map. submit signs in on a background thread; on
 * success finishLogin stores the account bundle, starts the main screen and calls finish, which
 * hands the bundle (or a cancel) to the authenticator response. The registration and nick-restore
 * screens return through onActivityResult, which prefills the fields, and a received SMS can
 * supply a password and submit.
 */
package com.mt.app.spaces.activities;

import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.telephony.SmsMessage;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.mt.app.spaces.Api.ApiQuery;
import com.mt.app.spaces.Const;
import com.mt.app.spaces.R;
import com.mt.app.spaces.SpacesApp;
import com.mt.app.spaces.User.Account.AppAccountManager;
import com.mt.app.spaces.activities.Main.MainActivity;
import com.mt.app.spaces.classes.Toolkit;
import com.mt.app.spaces.oauth.OAuthConst;
import com.mt.app.spaces.widgets.ErrorEditText;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthenticatorActivity extends AppActivity implements View.OnClickListener, View.OnKeyListener
{
    /**
     * Request codes passed to startActivityForResult in onClick and matched in onActivityResult.
     */
    public static final int REQUEST_REGISTRATION = 0;
    public static final int REQUEST_RESTORE_NICK = 1;

    public static final String PARAM_USER_PASS = "USER_PASS";
    public static final String KEY_ERROR_MESSAGE = "ERR_MSG";
    public static final String KEY_USER_ATTRS = "USER_ATTRS";
    public static final String ARG_REVALIDATE = "ARG_REVALIDATE";
    public static final String ARG_ACCOUNT_NAME = "ACCOUNT_NAME";
    public static final String ARG_ACCOUNT_PASSWORD = "ACCOUNT_PASS";
    public static final String ARG_ACCOUNT_TYPE = "ACCOUNT_TYPE";
    public static final String ARG_AUTH_TYPE = "AUTH_TYPE";
    public static final String ARG_IS_ADDING_NEW_ACCOUNT = "IS_ADDING_ACCOUNT";

    public static final String CACHE_ONLY = "CACHE_ONLY";


    private ErrorEditText loginTextField;
    private ErrorEditText passwordTextField;

    private Button mainButton;
    private TextView registrationButton;
    private TextView restoreNickButton;
    private ImageButton mWithoutLoginButton;
    private ImageView vkLoginButton;
    private ImageView odnkLoginButton;
    private ImageView myMirLoginButton;
    private ImageView fbLoginButton;

    /**
     * Extra data for MainActivity, set only after a nick restore; finishLogin passes it on and
     * clears it, so it is null on an ordinary login.
     */
    Bundle finishBundle;

    /**
     * Taken from the launching intent when AccountManager started this screen; finish reports to
     * it once and then drops it.
     */
    private AccountAuthenticatorResponse accountAuthenticatorResponse = null;
    /**
     * Bundle given to that response in finish; if it stays null the caller is told the request was
     * canceled.
     */
    private Bundle accountAuthenticatorResultBundle = null;

    private String authType;

    private SmsListener smsListener = new SmsListener();

    /**
     * Static, so links fetched by one instance stay for later ones; keyed by provider id, filled
     * in onCreate and read by the provider buttons, which do nothing until their key is present.
     */
    public static final Map<Integer, String> mProvidersLinks = new HashMap<>();

    /**
     * Watches incoming SMS for a password text and offers to log in with it.
     */
    private class SmsListener extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent _intent) {
            Toolkit.getSms(_intent, new Toolkit.OnSmsListener() {
                @Override
                public void onSms(SmsMessage sms) {
                    // Takes the word characters after "Parol: ", and an SMS with no match is
                    // ignored; for example, a body "Parol: ab12" yields ab12.
                    Pattern mPattern = Pattern.compile("Parol: ([\\w]+)");
                    Matcher matcher = mPattern.matcher(sms.getMessageBody());
                    if (matcher.find()) {
                        final String newPassword = matcher.group(1);
                        AlertDialog dialog = new AlertDialog.Builder(AuthenticatorActivity.this)
                                .setTitle(R.string.registration)
                                .setMessage(R.string.registration_pass_received)
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        passwordTextField.setText(newPassword);
                                        // Submits with whatever login is in the field; submit
                                        // rejects an empty one.
                                        submit();
                                    }
                                })
                                .setNegativeButton(android.R.string.no, null)
                                .create();
                        dialog.show();
                    }
                }
            });
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    public void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
            IntentFilter authFilter = new IntentFilter("com.mt.app.spaces.FINISH_AUTH");
            // Only senders holding this permission can deliver the finish broadcast, which closes
            // the screen through authReceiver.
            registerReceiver(authReceiver, authFilter, "com.mt.app.spaces.permission.ACCESS_DATA", null);

            IntentFilter smsFilter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
            // Priority orders this receiver among receivers of the same broadcast; both receivers
            // are unregistered in onDestroy.
            smsFilter.setPriority(1000);
            registerReceiver(smsListener, smsFilter);
            accountAuthenticatorResponse =
                    getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);

            if (accountAuthenticatorResponse != null) {
                // Tells AccountManager the request is still being handled while the user fills in
                // the form.
                accountAuthenticatorResponse.onRequestContinued();
            }
            SpacesApp.getInstance().onActivityCreated(this, savedInstanceState);
        setContentView(R.layout.fragment_login);

        mainButton = (Button) findViewById(R.id.btnLogin);
        mainButton.setOnClickListener(this);

        registrationButton = (TextView) findViewById(R.id.registration);
        registrationButton.setOnClickListener(this);
        restoreNickButton = (TextView) findViewById(R.id.restore_nick);
        restoreNickButton.setOnClickListener(this);

        mWithoutLoginButton = (ImageButton)findViewById(R.id.without_login);
        mWithoutLoginButton.setOnClickListener(this);

        vkLoginButton = (ImageView)findViewById(R.id.vk);
        vkLoginButton.setOnClickListener(this);
        odnkLoginButton = (ImageView)findViewById(R.id.odnk);
        odnkLoginButton.setOnClickListener(this);
        myMirLoginButton = (ImageView)findViewById(R.id.my_mir);
        myMirLoginButton.setOnClickListener(this);
        fbLoginButton = (ImageView)findViewById(R.id.fb);
        fbLoginButton.setOnClickListener(this);


        passwordTextField = (ErrorEditText) findViewById(R.id.editPassword);
        passwordTextField.setOnKeyListener(this);
        passwordTextField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // The keyboard's Go action submits like the login button; other actions are left
                // to the default handling.
                if(id == EditorInfo.IME_ACTION_GO) {
                    onClick(mainButton);
                    return true;
                }
                return false;
            }
        });
        loginTextField = (ErrorEditText) findViewById(R.id.editLogin);
        loginTextField.setOnKeyListener(this);

        // A tap outside the fields reaches onClick, which clears focus from the password field.
        findViewById(android.R.id.content).setOnClickListener(this);




        String accountName = getIntent().getStringExtra(ARG_ACCOUNT_NAME);
        String accountPass = getIntent().getStringExtra(ARG_ACCOUNT_PASSWORD);
        authType = getIntent().getStringExtra(ARG_AUTH_TYPE);
        // Defaults to "Full access" when the caller passed no auth type.
        if (authType == null) authType = "Full access";

        // When an account name is supplied, the login is fixed to it and only the password can be
        // edited; removeAccount re-enables the field.
        if (accountName != null) {
            loginTextField.setText(accountName);
            loginTextField.setEnabled(false);
            passwordTextField.setText(accountPass);
        }

        RequestParams params = new RequestParams();
        params.put("method", "getOAuthLinks");
        // Fetches provider links asynchronously, and the provider buttons do nothing until it
        // returns.
        ApiQuery query = ApiQuery.post(ApiQuery.getAction("neoapi/common"), params);
        query.onSuccess(new ApiQuery.ApiResponseHandler() {
            @Override
            public void handle(int statusCode, JSONObject response)
            {
                try {
                    JSONObject urls = response.getJSONObject("urls");
                    // Each provider's URL is read under its link name; getString throws on a
                    // missing name, so the loop stops there and keeps only the links stored before
                    // it.
                    for (Map.Entry<Integer, String> entry : OAuthConst.PROVIDER_TO_LINK_NAME.entrySet()) {
                        mProvidersLinks.put(entry.getKey(), urls.getString(entry.getValue()));
                    }
                } catch (JSONException e) {
                    Log.e("ERROR", e.toString());
                }
            }
        }).execute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result that isn't OK falls through to the default handling
        switch (requestCode) {
            case REQUEST_REGISTRATION:
                if (resultCode == Activity.RESULT_OK) {
                    String authAccount = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    // An empty name leaves the fields as they were and skips the default handling.
                    if (TextUtils.isEmpty(authAccount)) break;
                    // Drops the stored account and clears both fields before showing the new
                    // login, so the password has to be typed.
                    removeAccount();
                    loginTextField.setText(authAccount);

                    break;
                }

            case REQUEST_RESTORE_NICK:
                if (resultCode == Activity.RESULT_OK) {
                    String accountName = data.getStringExtra(ARG_ACCOUNT_NAME);
                    String accountPass = data.getStringExtra(ARG_ACCOUNT_PASSWORD);

                    loginTextField.setText(accountName);
                    passwordTextField.setText(accountPass);

                    // Makes the main screen open the password settings page after this login;
                    // finishLogin consumes it.
                    finishBundle = new Bundle();
                    finishBundle.putInt("type", MainActivity.RESTORE_INTENT);
                    finishBundle.putString("url", Const.getDomain() + "settings/password/?daopv=1");

                    // Logs in with the restored credentials at once.
                    onClick(mainButton);
                    break;
                }
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Validates both fields, marking each empty one, then signs in on a background thread behind a
     * progress dialog. Success goes to finishLogin; on failure it shows the exception message, or
     * a generic error when sign-in returned false without throwing.
     */
    public void submit() {
        final String userName = loginTextField.getText().toString();
        final String userPass = passwordTextField.getText().toString();
        if (TextUtils.isEmpty(userName))
            loginTextField.setError(getString(R.string.empty_login));
        if (TextUtils.isEmpty(userPass))
            passwordTextField.setError(getString(R.string.empty_password));
        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(userPass))
            return;

        Toolkit.showProgressDialog(R.string.loading,this);

        new AsyncTask<String, Void, Boolean>() {
            // Written on the worker thread and read in onPostExecute, which runs after
            // doInBackground has finished.
            private Exception exception;

            protected Boolean doInBackground(String... urls) {
                boolean result = false;
                try {
                    result = SpacesApp.getInstance().userSignIn(userName, userPass);
                } catch (Exception e) {
                    this.exception = e;
                }
                return result;
            }
            @Override
            protected void onPostExecute(Boolean result) {
                Toolkit.hideProgressDialog();
                if (result) {

                    finishLogin();
                } else {
                    if(exception != null){
                        SpacesApp.getInstance().setError(exception.getMessage());
                    } else {
                        SpacesApp.getInstance().setError(getString(R.string.error));
                    }
                }
            }
        }.execute();
    }

    private void finishLogin() {
        // The stored account is the result handed to the AccountManager caller in finish().
        Bundle result = new Bundle();
        result.putString(AccountManager.KEY_ACCOUNT_NAME, AppAccountManager.getInstance().getAccountUserName());
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, AppAccountManager.getInstance().getAccount().type);
        setAccountAuthenticatorResult(result);
        // finishBundle is null on an ordinary login and carries the restore target after a nick
        // restore; clearing it keeps a later login from reusing it.
        MainActivity.startMainActivity(this, finishBundle);
        finishBundle = null;
        // finish must run after the result is set, or the caller is told the login was canceled.
        finish();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the two registerReceiver calls in onCreate.
        unregisterReceiver(smsListener);
        unregisterReceiver(authReceiver);
    }
    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Also undoes the field lock that onCreate sets when it prefills an account.
     */
    private void removeAccount() {
        AppAccountManager.getInstance().removeAccount();
        loginTextField.setText("");
        loginTextField.setEnabled(true);
        passwordTextField.setText("");
    }

    /**
     * Only stores the bundle; it reaches the caller when finish runs.
     */
    public final void setAccountAuthenticatorResult(Bundle result) {
        this.accountAuthenticatorResultBundle = result;
    }


    @Override
    public void finish() {
        // On any exit through finish, including the finish broadcast, the caller gets the stored
        // bundle, or a cancel error if none was set.
        if (accountAuthenticatorResponse != null) {
            if (accountAuthenticatorResultBundle != null)
                accountAuthenticatorResponse.onResult(accountAuthenticatorResultBundle);
            else
                accountAuthenticatorResponse.onError(AccountManager.ERROR_CODE_CANCELED, "canceled");
            // Cleared so a second finish call reports nothing.
            accountAuthenticatorResponse = null;
        }
        Log.i("AUTH", "Finish auth activity");
        super.finish();
    }

    @Override
    public void onClick(View v) {
        // Dispatches clicks from every button and from the content root.
        switch (v.getId()) {
            case R.id.btnLogin:
                submit();
                break;
            case R.id.registration:
                Intent i = new Intent(this, RegistrationActivity.class);
                // CLEAR_TOP removes activities above an existing instance of the target, so
                // repeated taps do not stack copies.
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(i, REQUEST_REGISTRATION);
                break;
            case R.id.restore_nick:
                i = new Intent(this, RestoreNickActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(i, REQUEST_RESTORE_NICK);
                break;
            case R.id.without_login:
                // Opens the main screen at the site root without logging in.
                SpacesApp.getInstance().startMainWithURL(Const.getDomain(), true);
                break;
            case R.id.vk:
                // Each provider button does nothing until the links query has stored its URL.
                if (mProvidersLinks.containsKey(OAuthConst.PROVIDER.VK)) {
                    String url = mProvidersLinks.get(OAuthConst.PROVIDER.VK);
                    SpacesApp.getInstance().startMainWithURL(url, true);
                }
                break;
            case R.id.odnk:
                if (mProvidersLinks.containsKey(OAuthConst.PROVIDER.ODNOKLASSNIKI)) {
                    String url = mProvidersLinks.get(OAuthConst.PROVIDER.ODNOKLASSNIKI);
                    SpacesApp.getInstance().startMainWithURL(url, true);
                }
                break;
            case R.id.my_mir:
                if (mProvidersLinks.containsKey(OAuthConst.PROVIDER.MY_MIR)) {
                    String url = mProvidersLinks.get(OAuthConst.PROVIDER.MY_MIR);
                    SpacesApp.getInstance().startMainWithURL(url, true);
                }
                break;
            case R.id.fb:
                if (mProvidersLinks.containsKey(OAuthConst.PROVIDER.FACEBOOK)) {
                    String url = mProvidersLinks.get(OAuthConst.PROVIDER.FACEBOOK);
                    SpacesApp.getInstance().startMainWithURL(url, true);
                }
                break;
            case android.R.id.content:
                passwordTextField.clearFocus();
                break;
        }
    }

    /**
     * Closes this screen when the finish broadcast arrives, so the AccountManager caller gets its
     * result; other actions are ignored.
     */
    private BroadcastReceiver authReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent _intent) {
            String action = _intent.getAction();
            if ("com.mt.app.spaces.FINISH_AUTH".equals(action)) finish();
        }
    };

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Acts only on Enter key-up, so one press triggers one action; other keys fall through to
        // the default handling.
        if (keyCode != KeyEvent.KEYCODE_ENTER || event.getAction() != KeyEvent.ACTION_UP) return false;
        switch (v.getId()) {
            case R.id.editLogin:
                // Enter in the login field moves focus to the password field, and Enter in the
                // password field submits.
                passwordTextField.requestFocus();
                return true;
            case R.id.editPassword:
                onClick(mainButton);
                return true;
        }

        return false;
    }
}
