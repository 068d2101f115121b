/*
 * Stops the main web view's loading when a connectivity broadcast finds no network that is
 * connected or connecting. The first broadcast after startup only clears the app's
 * firstInternetState flag.
 */
package com.mt.app.spaces.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.mt.app.spaces.SpacesApp;

public class ConnectionChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (SpacesApp.getInstance().firstInternetState) {
            SpacesApp.getInstance().firstInternetState = false;
        } else {
            ConnectivityManager cm = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A missing ConnectivityManager is treated the same as having no network.
            if (cm != null) {
                NetworkInfo netInfo = cm.getActiveNetworkInfo();
                if (netInfo == null || !netInfo.isConnectedOrConnecting()) {
                    SpacesApp.getInstance().mainActivity.webview.stopLoading();
                }
            } else {
                SpacesApp.getInstance().mainActivity.webview.stopLoading();
            }
        }
    }
}
