/*
 * Receives GCM push callbacks through the library base service, which is constructed with a fixed
 * sender id. A new registration id is sent to the backend only when a user is signed in. Incoming
 * pushes are copied into an intent for GCMService unless the app is in the foreground. The
 * remaining callbacks do nothing or defer to the base class.
 */
package com.mt.app.spaces.services;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.CookieManager;

import com.google.android.gcm.GCMBaseIntentService;
import com.mt.app.spaces.SpacesApp;
import com.mt.app.spaces.User.Account.AppAccountManager;

public class GCMIntentService extends GCMBaseIntentService {
    public final static String SENDER_ID = "401024100239";

    public GCMIntentService() {
        super(SENDER_ID);
    }
    CookieManager cookieManager;

    @Override
    protected void onRegistered(final Context context, final String registrationId) {

        if (AppAccountManager.getInstance().isAuth())
            SpacesApp.getInstance().registerGcmToBackend(this);

    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        cookieManager = CookieManager.getInstance();

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onDeletedMessages(final Context context, final int total) { }

    @Override
    protected void onMessage(final Context context, Intent intent) {
        // Pushes that arrive while the app is in the foreground are dropped here and are not
        // forwarded.
        if (SpacesApp.getInstance() != null && SpacesApp.getInstance().isForeground())
            return;
        final Intent gcmIntent = new Intent(context, GCMService.class);
        // All push extras, including the JSON under "text", are copied so GCMService can parse
        // them.
        gcmIntent.putExtras(intent);
        getApplicationContext().startService(gcmIntent);
    }

    @Override
    public void onError(final Context context, final String errorId) { }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        return super.onRecoverableError(context, errorId);
    }

    /**
     * Private preferences stored under the GCM library's own file name.
     */
    public static SharedPreferences getGCMPreferences(final Context context) {
        return context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
    }

    @Override
    protected void onUnregistered(final Context context, final String registrationId) { }

}
