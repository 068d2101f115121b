/*
 * Starts GCMService with every extra of the received broadcast copied over, so that service does
 * the notification work.
 */
package com.mt.app.spaces.receivers;

import android.content.BroadcastReceiver;
import com.mt.app.spaces.services.GCMService;
import android.content.Context;
import android.content.Intent;

public class NotificationReceiver extends BroadcastReceiver{

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service1 = new Intent(context, GCMService.class);
        service1.putExtras(intent);
        context.startService(service1);
    }
}
