/*
 * Keeps the signed-in user's session in the Android account store under one account type: the
 * account holds the user name, the password, a JSON string of user attributes and an optional
 * vendor value. Each getter and setter looks the account up again through getAccount, and returns
 * null or 0, or does nothing, when no account exists. addAccount creates the account and turns on
 * periodic contact sync; removeAccount and clearUserAuth delete it. A single instance is created
 * lazily from SpacesApp's instance.
 */
package com.mt.app.spaces.User.Account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.mt.app.spaces.SpacesApp;

import org.json.JSONException;
import org.json.JSONObject;

public class AppAccountManager {

    public static final String ACCOUNT_NAME = "Spaces";
    /**
     * Sync authority for contacts; addAccount registers periodic sync for it on the new account.
     */
    private static final String AUTHORITY = "com.android.contacts";
    /**
     * User-data key for the attributes JSON that getUserId, getUserSid and getUserMailTable parse.
     */
    private static final String KEY_USER_ATTRS = "USER_ATTRS";
    private static final String ACCOUNT_TYPE = "com.mt.app.spaces";

    private final AccountManager accountManager;
    private static AppAccountManager INSTANCE;

    public static AppAccountManager getInstance() {
        if(INSTANCE == null) INSTANCE = new AppAccountManager(SpacesApp.getInstance());
        return INSTANCE;
    }

    private AppAccountManager(Context context) {
        accountManager = AccountManager.get(context);
    }

    /**
     * Returns false without changes when an account already counts as signed in (see isAuth) or
     * the name is empty. Otherwise it adds the account, stores the JSON and password, and
     * schedules contact sync. The result is that of addAccountExplicitly; a SecurityException from
     * the account store is logged and gives false.
     */
    public boolean addAccount(String accountName, String password, String user_info_string, Bundle bundle) {
        if(isAuth()) return false;
        if(TextUtils.isEmpty(accountName)) return false;
        final Account account = new Account(accountName, ACCOUNT_TYPE);
        try{
            boolean res = accountManager.addAccountExplicitly(account, password, bundle);
            // Both setters find the account through getAccount, so they take effect only after
            // addAccountExplicitly has stored it.
            setAccountUserJson(user_info_string);
            setAccountPassword(password);

            //синхронизация контактов
            Bundle settingsBundle = new Bundle();
            // The period is in seconds: 60*60*4 = 14400, so contacts sync every four hours with an
            // empty extras bundle.
            ContentResolver.addPeriodicSync(
                    account,
                    AUTHORITY,
                    settingsBundle,
                    60*60*4);

            // The periodic sync needs the account marked syncable, global auto-sync on and
            // auto-sync on for this account.
            ContentResolver.setIsSyncable(account, AUTHORITY, 1);
            ContentResolver.setMasterSyncAutomatically(true);
            ContentResolver.setSyncAutomatically(account, AUTHORITY, true);
            return res;
        } catch (SecurityException e) {
            Log.e("ERROR", "Cache auth token different from just created "+e.getMessage());
            return false;
        }
    }

    /**
     * With several accounts of the type, only the first one is read or written by the accessors
     * below.
     */
    public Account getAccount() {
        final Account[] accounts = accountManager.getAccountsByType(ACCOUNT_TYPE);
        if (accounts.length != 0)
            return accounts[0];
        else
            return null;
    }

    public String getAccountPassword(){
        String result = null;
        final Account account = getAccount();
        if (account != null) {
            result = accountManager.getPassword(account);
        }
        return result;
    }

    public String getAccountUserName(){
        String result = null;
        final Account account = getAccount();
        if (account != null) {
            result = account.name;
        }
        return result;
    }

    public String getAccountVendor(){
        String result = null;
        final Account account = getAccount();
        if (account != null) {
            result = accountManager.getUserData(account, "vendor");
        }
        return result;
    }

    /**
     * Starts removal of every account of the type; no callback or handler is passed, so completion
     * is not awaited.
     */
    public void removeAccount() {
        final Account[] accounts = accountManager.getAccountsByType(ACCOUNT_TYPE);
        for (Account acc : accounts) {
            accountManager.removeAccount(acc, null, null);
        }
    }

    public void setAccountPassword(String password) {
        final Account account = getAccount();
        if (account != null) {
            accountManager.setPassword(account, password);
        }
    }

    public void setAccountVendor(String vendorId) {
        final Account account = getAccount();
        if (account != null) {
            accountManager.setUserData(account, "vendor", vendorId);
        }
    }

    public String getAccountUserJson(){
        String res = null;
        final Account account = getAccount();
        if (account != null) {
            final String s = accountManager.getUserData(account, KEY_USER_ATTRS);
            res = s;
        }
        return res;
    }

    /**
     * Returns 0 when there is no account or no JSON. It also returns 0 when the JSON cannot be
     * parsed or lacks a numeric "nid", since getInt throws JSONException then.
     */
    public Integer getUserId(){
        String u = getAccountUserJson();
        if (u == null) { return 0; }
        try {
            JSONObject userAttributes = new JSONObject(u);
            return userAttributes.getInt("nid");
        } catch (JSONException e) {
            Log.e("ERROR", "Strange info in user account json");
            return 0;
        }
    }

    /**
     * Same pattern as getUserId for the string "sid", giving null instead of 0.
     */
    public String getUserSid() {
        String u = getAccountUserJson();
        if (u == null) { return null; }
        try {
            JSONObject userAttributes = new JSONObject(u);
            return userAttributes.getString("sid");
        } catch (JSONException e) {
            Log.e("ERROR", "Strange info in user account json");
            return null;
        }
    }

    /**
     * Same pattern for the integer "mailTbNm", with 0 on any failure.
     */
    public int getUserMailTable() {
        String u = getAccountUserJson();
        if (u == null) { return 0; }
        try {
            JSONObject userAttributes = new JSONObject(u);
            return userAttributes.getInt("mailTbNm");
        } catch (JSONException e) {
            Log.e("ERROR", "Strange info in user account json");
            return 0;
        }
    }

    public void setAccountUserJson(String user_info) {
        final Account account = getAccount();
        if (account != null) {
            accountManager.setUserData(account, KEY_USER_ATTRS, user_info);
        }
    }

    /**
     * On API 11 and up, signed in means at least one account of the type exists. On older versions
     * it falls back to SpacesApp's userId, so userId 0 counts as signed out.
     */
    public boolean isAuth(){
        if(Build.VERSION.SDK_INT >= 11) {
            final Account[] accounts = accountManager.getAccountsByType(ACCOUNT_TYPE);
            return (accounts.length > 0);
        } else {
            return (SpacesApp.getInstance().userId > 0);
        }
    }

    public void clearUserAuth(){
        removeAccount();
    }
}
