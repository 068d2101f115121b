/*
 * Keeps the app's single login as an Android system account of its own type and runs sign-in and
 * logout against the session API. signIn starts SignInTask, which posts the credentials (or a
 * token carried in the password). When the response has attributes, signAccount stores the account
 * with that JSON as user data, then refreshes the user model, auth cookies, badge count and
 * current screen. Getters and setters act on the first account of the type, and the sid, nid and
 * mail table are parsed from the stored JSON on every call. clearAccount undoes the local
 * signed-in state and returns the user to the login screen unless forced.
 */
package com.mt.app.spaces.classes;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.mt.app.spaces.R;
import com.mt.app.spaces.SpacesApp;
import com.mt.app.spaces.activities.AppActivity;
import com.mt.app.spaces.activities.AuthenticatorActivity;
import com.mt.app.spaces.classes.api.ApiParams;
import com.mt.app.spaces.classes.api.ApiQuery;
import com.mt.app.spaces.classes.base.Command;
import com.mt.app.spaces.classes.media.AudioCenter;
import com.mt.app.spaces.consts.Const;
import com.mt.app.spaces.controllers.ContactsController;
import com.mt.app.spaces.notification.NotificationUtils;
import com.mt.app.spaces.services.SpacFCMService;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @notice
 *      Account user data (USER_ATTRS) is the JSON of the login "attributes", containing among others:
 *          {"nid":,"sid":,"mailTbNm":,"name":}
 */
public class AppAccountManager
{
  public static final String ACCOUNT_NAME = "Spaces";
  /**
   * Account type under which every account of this class is created, looked up and removed.
   */
  private static final String ACCOUNT_TYPE = "com.mt.app.spaces";
  /**
   * User-data key holding the login attributes JSON; getUserId, getUserSid and getUserMailTable
   * parse it on each call.
   */
  private static final String KEY_USER_ATTRS = "USER_ATTRS";
  /**
   * Sync authority the account is registered with in addAccount, the system contacts provider.
   */
  private static final String AUTHORITY = "com.android.contacts";
  private final AccountManager accountManager;
  private int userId = 0;
  private static AppAccountManager INSTANCE;


  public static AppAccountManager getInstance()
  {
    if (INSTANCE == null)
    {
      // Built from the application context, so the held AccountManager does not tie the singleton
      // to an activity.
      INSTANCE = new AppAccountManager(SpacesApp.getInstance().getApplicationContext());
    }

    return INSTANCE;
  }


  private AppAccountManager (Context context)
  {
    accountManager = AccountManager.get(context);
  }


  /**
   * Replaces any existing account of the type with a new one named userName. Returns false for an
   * empty name or when the platform throws SecurityException; otherwise it returns the result of
   * addAccountExplicitly.
   */
  public boolean addAccount(String userName, String password, String userData, Bundle userDataBundle)
  {
    if (TextUtils.isEmpty(userName))
    {
      return false;
    }

    // Only one account is kept: the previous login is cleared with force=false, which runs the
    // full logout cleanup and may also open the login screen.
    if (this.isAuth())
    {
      this.clearAccount(false);
    }

    Account account = new Account(userName, ACCOUNT_TYPE);
    try {
      boolean addResult = accountManager.addAccountExplicitly(account, password, userDataBundle);

      // User JSON and password are written to the account just added, not to the first account of
      // the type.
      accountManager.setUserData(account, KEY_USER_ATTRS, userData);
      accountManager.setPassword(account, password);

      // Contacts sync every 4 * 60 * 60 = 14400 seconds (four hours), with the account made
      // syncable and automatic sync turned on both globally and for this account.
      ContentResolver.addPeriodicSync(account, AUTHORITY, new Bundle(), (4 * 60 * 60));
      ContentResolver.setIsSyncable(account, AUTHORITY, 1);
      ContentResolver.setMasterSyncAutomatically(true);
      ContentResolver.setSyncAutomatically(account, AUTHORITY, true);

      return addResult;
    } catch(SecurityException se) {

      // authtoken for the same account name and account type has been cached to a different authenticator's cache.
      Log.e("ERROR", "Cache auth token different from just created " + se.getMessage());
      return false;
    }
  }


  //
  // Getter
  //

  public Account getAccount()
  {
    Account[] accounts = accountManager.getAccountsByType(ACCOUNT_TYPE);

    // With several accounts of the type, the first one returned is used; null means no one is
    // signed in.
    if (accounts.length != 0)
    {
      return accounts[0];
    }

    return null;
  }


  public String getAccountPassword()
  {
    Account account = this.getAccount();
    if (account != null)
    {
      return accountManager.getPassword(account);
    }

    return null;
  }


  public String getAccountUserName()
  {
    Account account = this.getAccount();
    if (account != null)
    {
      return account.name;
    }

    return null;
  }


  public String getAccountVendor()
  {
    Account account = this.getAccount();
    if (account != null)
    {
      // The vendor is its own user-data key beside the attributes JSON and is written by
      // setAccountVendor.
      return accountManager.getUserData(account, "vendor");
    }

    return null;
  }


  public void removeAccount()
  {
    Account[] accounts = accountManager.getAccountsByType(ACCOUNT_TYPE);

    // Removes every account of the type: on API 22 and later through removeAccountExplicitly,
    // earlier through removeAccount with no callback.
    for (Account account : accounts)
    {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
      {
        accountManager.removeAccountExplicitly(account);
      }
      else
      {
        accountManager.removeAccount(account, null, null);
      }
    }
  }


  public void setAccountPassword(String password)
  {
    Account account = this.getAccount();
    if (account != null)
    {
      accountManager.setPassword(account, password);
    }
  }


  public void setAccountVendor(String vendor)
  {
    Account account = this.getAccount();
    if (account != null)
    {
      accountManager.setUserData(account, "vendor", vendor);
    }
  }

  public String getAccountUserJson ()
  {
    Account account = getAccount();
    if (account != null)
    {
      return accountManager.getUserData(account, KEY_USER_ATTRS);
    }
    return null;
  }

  public Integer getUserId ()
  {
    // Returns 0 both when no account exists and when the JSON has no integer nid. It reads the
    // stored JSON, not the userId field written by setUserId.
    String json = getAccountUserJson();

    if(json == null)
    {
      return 0;
    }
    try {
      return (new JSONObject(json)).getInt("nid");
    }catch (JSONException e)
    {
      // something is wrong in account info
      Log.e("ERROR", "Strange info in user account json");
      return 0;
    }
  }

  public void setUserId ( int userId )
  {
    // Only stores the field; none of the getters here read it.
    this.userId = userId;
  }

  public String getUserSid ()
  {
    String json = getAccountUserJson();

    if(json == null)
    {
      return null;
    }
    try {
      return (new JSONObject(json)).getString("sid");
    }catch (JSONException e)
    {
      // something is wrong in account info
      Log.e("ERROR", "Strange info in user account json");
      return null;
    }
  }

  public int getUserMailTable()
  {
    // Same parsing as getUserId, with 0 for no account or no integer mailTbNm.
    String json = getAccountUserJson();

    if(json == null)
    {
      return 0;
    }
    try {
      return (new JSONObject(json)).getInt("mailTbNm");
    }catch (JSONException e)
    {
      // something is wrong in account info
      Log.e("ERROR", "Strange info in user account json");
      return 0;
    }
  }

  public void setAccountUserJson (String json)
  {
    Account account = getAccount();
    if (account != null)
    {
      // Passing null, as clearAccount does, empties the stored attributes.
      accountManager.setUserData(account, KEY_USER_ATTRS, json);
    }
  }

  //
  // Users actions
  //

  public boolean isAuth()
  {
    // Signed in means at least one account of the type exists; neither the stored JSON nor the
    // password is checked.
    Account[] accounts = accountManager.getAccountsByType(ACCOUNT_TYPE);

    return accounts.length > 0;
  }


  public void clearUserAuth()
  {
    this.removeAccount();
  }


  public void signIn( Context context, String username, String password, Command afterLoginCommand, Command afterFailCommand)
  {
    // The dialog is shown on the given context and hidden by SignInTask, which then runs one of
    // the two commands on the main thread.
    Toolkit.showProgressDialog(R.string.loading, context);
    new SignInTask(username, password, afterLoginCommand, afterFailCommand).execute();
  }


  /**
   * Static nested task, so it holds no reference to the manager instance.
   */
  private static class SignInTask extends AsyncTask<String, Void, Boolean>
  {
    String username;
    String password;
    Command afterLoginCommand;
    Command afterFailCommand;

    private Boolean signInSuccess;
    private Exception exception;

    SignInTask( String username, String password, Command afterLoginCommand, Command afterFailCommand)
    {
      this.username = username;
      this.password = password;
      this.afterLoginCommand = afterLoginCommand;
      this.afterFailCommand = afterFailCommand;
    }

    protected Boolean doInBackground(String... urls)
    {
      // Any exception from the network or account code becomes a false result, so onPostExecute
      // still runs the failure command.
      try {
        return userSignIn(username, password);
      } catch (Exception e) {
        this.exception = e;
        return false;
      }
    }

    /**
     * Runs the login request on the background thread and returns signInSuccess, which the success
     * handler sets before execute returns.
     */
    private boolean userSignIn (final String username, final String password)
    {
      SpacCookieManager.getInstance().regenerateCookies();

      ApiParams params = new ApiParams();
      params.put("method", "login");

      // Usage of token
      java.util.regex.Matcher m = Pattern.compile("^(.*?)/tm/([a-f0-9]{32})/?$").matcher(password);

      if (m.matches()) {
        params.put("tm", m.group(2));
      } else {
        params.put("login", username);
        params.put("password", password);
      }

      String rid = null;
      // The push token is sent as rid only when Play services are available and a non-empty token
      // exists.
      if(Toolkit.isGooglePlayServicesAvailable(SpacesApp.getInstance().getApplicationContext()))
      {
        rid = SpacFCMService.getToken_2(SpacesApp.getInstance().getApplicationContext());
      }

      if (!TextUtils.isEmpty(rid))
      {
        params.put("rid", rid);
      }

      // force_http=1 is added when the app is set to plain HTTP.
      if (Const.PROTOCOL_HTTP.equals(Const.getProtocol())) {
        params.put("force_http", 1);
      }
      // Starts false; only the success handler, after storing the account, sets it to true.
      signInSuccess = false;

      // forceSync makes the request synchronous, so signInSuccess can be read right after execute.
      ApiQuery.post(ApiQuery.getAction("neoapi/session"), params)
      .forceSync()
      .onSuccess(new ApiQuery.ApiResponseHandler()
      {
        public void handle(int statusCode, JSONObject response)
        {
          try
          {
            int code = response.getInt("code");

            String attrsJson = null;
            // A response without an attributes object is a failed login: the toast shows the text
            // for its code, or the site-unavailable message when code is -1.
            JSONObject userData = response.optJSONObject("attributes");

            if (userData != null)
            {
              attrsJson = userData.toString();
              // The account is named from attributes.name, not the typed username, and stores the
              // password as typed, token form included.
              if(!AppAccountManager.signAccount(userData.getString("name"), password, userData))
              {
                signInSuccess = false;
                return;
              }
            }
            if (attrsJson == null)
            {
              String message = code != -1 ? ApiQuery.getCodeString(code) : SpacesApp.getInstance().getString(R.string.site_not_avail);
              SpacesApp.getInstance().showToast(message, Toast.LENGTH_SHORT);
            } else {
              signInSuccess = true;
            }
          }
          catch (JSONException jse)
          {
            // something is wrong :(
            Log.e("ERROR", "Bad login response: " + jse.toString());
          }
        }
      })
      .onFailure(new ApiQuery.ApiResponseHandler()
      {
        @Override
        public void handle(int statusCode, JSONObject json)
        {
          // Failure only logs, leaving signInSuccess false.
          Log.e("ERROR", "STATUS CODE "+Integer.toString(statusCode));
        }
      })
      .execute();

      return signInSuccess;
    }

    /**
     * Runs on the main thread; both commands are called without null checks, so callers must pass
     * both.
     */
    protected void onPostExecute(Boolean success)
    {
      Toolkit.hideProgressDialog();

      if (success)
      {
        afterLoginCommand.execute();
      }
      else
      {
        afterFailCommand.execute();
      }
    }
  }

  public static boolean signAccount(String userName, String password, JSONObject userData)
  {
    // Delegates with force=false, so the push token is not registered here.
    return signAccount(userName, password, userData, false);
  }

  /**
   * Stores the account and updates the signed-in state: user model attributes, user id, sid and
   * user_id cookies, this user's badge, and the current screen's action bar and sidebar. Returns
   * false for null data or when addAccount fails, and then none of this runs.
   */
  public static boolean signAccount(String userName, String password, JSONObject userData, boolean force)
  {
    if(userData == null)
    {
      return false;
    }
    if(AppAccountManager.getInstance().addAccount(userName, password, userData.toString(), Bundle.EMPTY))
    {
      SpacesApp.getInstance().getUserModel().setAttributes(userData);
      AppAccountManager.getInstance().setUserId(SpacesApp.getInstance().getUserModel().getOuterId());
      AppAccountManager.getInstance().addAuthCookieToStore();

      try {
        IconCountManager.getInstance().onLogin(SpacesApp.getInstance().getUserModel().getUserId());
        // The badge shows the number of distinct counter keys loaded for the user; a
        // SecurityException from badging is ignored.
        ShortcutBadger.applyCount(SpacesApp.getInstance(), IconCountManager.getInstance().getCount());
      }catch (SecurityException se){}

      AppCompatActivity currentAct = SpacesApp.getInstance().getCurrentActivity();

      if(currentAct instanceof AppActivity)
      {
        ((AppActivity) currentAct).reloadActionBar();
        ((AppActivity) currentAct).updateSidebar();
      }

      // Only forced callers register the push token here; the login request in SignInTask already
      // carries rid.
      if(force)
      {
        AppAccountManager.registerGcmToBackend(SpacesApp.getInstance().getApplicationContext());
      }

      return true;
    }

    return false;
  }



  public void logout(String rid)
  {
    logout(rid, null);
  }

  /**
   * Posts a logout; rid defaults to the current push token when Play services are available, and
   * delay is sent as T when given. The local account is cleared only on code 0; any other code or
   * a failed request leaves it and reports an error. The progress dialog is hidden on every path.
   */
  public void logout(String rid, Integer delay)
  {
    if(rid == null && Toolkit.isGooglePlayServicesAvailable(SpacesApp.getInstance().getApplicationContext()))
    {
      rid = SpacFCMService.getToken_2(SpacesApp.getInstance().getApplicationContext());
    }

    ApiParams params = new ApiParams();
    params.put("method", "logout");

    if (rid != null)
    {
      params.put("rid", rid);
    }

    if(delay != null)
    {
      params.put("T", delay);
    }

    Toolkit.showProgressDialog(R.string.loading);
    ApiQuery.post(ApiQuery.getAction("neoapi/session"), params)
    .onSuccess(new ApiQuery.ApiResponseHandler()
    {
      public void handle(int statusCode, JSONObject response)
      {
        try
        {
          if (response.getInt("code") == 0)
          {
            // force=false, so the user is sent to the login screen.
            AppAccountManager.this.clearAccount(false);
          }
          else
          {
            SpacesApp.getInstance().setError(ApiQuery.getCodeString(response));
          }
          Toolkit.hideProgressDialog();
        }
        catch (JSONException jse)
        {
          // something is wrong :(
          Toolkit.hideProgressDialog();
          Log.e("ERROR", "Bad logout response: " + jse.toString());
        }
      }
    })
    .onFailure(new ApiQuery.ApiResponseHandler()
    {
      @Override
      public void handle(int statusCode, JSONObject result)
      {
        Toolkit.hideProgressDialog();
        SpacesApp.getInstance().setError(SpacesApp.getInstance().getString(R.string.error));
      }
    })
    .execute();
  }

  /**
   * Synchronized so that cleanup runs one call at a time; the isAuth check makes the call a no-op
   * when no account exists.
   */
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  public synchronized void clearAccount(boolean force)
  {
    if (!this.isAuth())
    {
      return;
    }

    SpacesApp.getInstance().getUserModel().clearAttributes();

    // These setters act only while an account exists, so they must run before clearUserAuth
    // removes it.
    AppAccountManager.getInstance().setAccountPassword(null);
    AppAccountManager.getInstance().setAccountUserJson(null);
    AppAccountManager.getInstance().clearUserAuth();

    SpacCookieManager.getInstance().regenerateCookies();

    ContactsController.onLogout();

    NotificationUtils.cancel();

    SpacesApp.getInstance().getTopPanelCounterModel().reset();

    if(AudioCenter.getInstance() != null)
    {
      AudioCenter.getInstance().forceStop();
    }

    // On API 14 and later, the badge counters are saved and cleared for user 0 and the badge is
    // set to 0; a SecurityException is ignored.
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    {
      try {
        IconCountManager.getInstance().onLogout();
        ShortcutBadger.applyCount(SpacesApp.getInstance(), 0);
      }catch (SecurityException se){}
    }

    Intent intent = new Intent();
    intent.setAction("com.mt.app.spaces.LOGOUT");
    // Logout is broadcast with a required permission, so only receivers holding it get the intent.
    SpacesApp.getInstance().sendBroadcast(intent,"com.mtgroup.app.spaces.permission.ACCESS_DATA");

    AppCompatActivity currentAct = SpacesApp.getInstance().getCurrentActivity();
    // force suppresses the redirect. It is also skipped when no activity is current or the login
    // screen is already showing; NEW_TASK with CLEAR_TASK drops the back stack.
    if (!force && currentAct != null && (!(currentAct instanceof AuthenticatorActivity)))
    {
      Intent it = new Intent(currentAct, AuthenticatorActivity.class);
      it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
      SpacesApp.getInstance().startActivity(it);
    }
  }


  /**
   * Sends the push token with method addGCMKey; does nothing without Play services or a token, and
   * the response is not handled.
   */
  public static synchronized void registerGcmToBackend(Context context)
  {
    if (!Toolkit.isGooglePlayServicesAvailable(context))
    {
      return;
    }


    String rid = SpacFCMService.getToken_2(SpacesApp.getInstance().getApplicationContext());

    if (!TextUtils.isEmpty(rid))
    {
      ApiParams params = new ApiParams();
      params.put("method", "addGCMKey");
      params.put("rid", rid);

      ApiQuery.post(ApiQuery.getAction("neoapi/session"), params).execute();
    }
  }


  /**
   * Writes sid and user_id cookies for Const.getHost() from the stored JSON, then syncs them into
   * the default cookie manager. Skipped when no one is signed in or no domain is set; with a JSON
   * lacking nid, user_id is "0".
   */
  public void addAuthCookieToStore()
  {
    if (AppAccountManager.getInstance().isAuth() && Const.getDomain() != null)
    {
      SpacCookieManager.getInstance().addCookie("sid", AppAccountManager.getInstance().getUserSid(), Const.getHost());
      SpacCookieManager.getInstance().addCookie("user_id", Integer.toString(AppAccountManager.getInstance().getUserId()), Const.getHost());
      SpacCookieManager.getInstance().syncDefaultCookieManager();
    }
  }
}
