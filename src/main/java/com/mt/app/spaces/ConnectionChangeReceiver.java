/*
 * Stops the main WebView's page load when a connectivity change leaves no active or connecting
 * network.
 */
package com.mt.app.spaces;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectionChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The first broadcast only clears the app flag, so only later changes can stop the load.
        if (SpacesApp.INSTANCE.firstInternetState) {
            SpacesApp.INSTANCE.firstInternetState = false;
        } else {
            ConnectivityManager connectivityManager =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
                if (netInfo == null || !netInfo.isConnectedOrConnecting()) {
                    SpacesApp.INSTANCE.mainActivity.webview.stopLoading();
                }
            } else {
                // Without a ConnectivityManager the device is treated as offline. Both stop calls
                // need the main activity and its WebView to exist.
                SpacesApp.INSTANCE.mainActivity.webview.stopLoading();
            }
        }
    }
}
