/*
 * Routes incoming GCM broadcasts to GCMIntentService by giving its class name to the library's
 * base receiver.
 */
package com.mt.app.spaces.receivers;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;
import com.mt.app.spaces.services.GCMIntentService;

public class SpacesGCMBroadcastReceiver
    extends GCMBroadcastReceiver
{
    @Override
    protected String getGCMIntentServiceClassName(Context context)
    {
        return GCMIntentService.class.getName();
    }
}
