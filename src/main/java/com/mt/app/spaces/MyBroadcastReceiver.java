/*
 * Receives push broadcasts through the GCM library, which forwards them to GCMIntentService as
 * named here.
 */
package com.mt.app.spaces;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

/**
 * Class for notification
 *
 */
public class MyBroadcastReceiver extends GCMBroadcastReceiver{
    @Override
    protected String getGCMIntentServiceClassName(Context context) {
        return GCMIntentService.class.getName();
    }
}
