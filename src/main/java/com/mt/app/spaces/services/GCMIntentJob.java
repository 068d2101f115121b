/*
 * Queues incoming work under a fixed job id and, when that work runs, passes the intent's extras
 * on to GCMService unless the app is in the foreground. On Android O and later the service is
 * started as a foreground service, on older versions as a plain started service.
 */
package com.mt.app.spaces.services;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;

import com.mt.app.spaces.SpacesApp;

public class GCMIntentJob extends JobIntentService {
    /**
     * Идентификатор проекта в Google Developer Console.
     */
    public static final String SENDER_ID = "YOUR_SENDER_ID";
    /**
     * All work sent through enqueueWork shares this id, so it lands in one queue.
     */
    static final int SERVICE_JOB_ID = 50;

    public GCMIntentJob() {
    }

    public static void enqueueWork(Context context, Intent work){
        enqueueWork(context, GCMIntentJob.class, SERVICE_JOB_ID, work);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        onHandleIntent(intent);
    }

    private void onHandleIntent(Intent intent) {
        if (SpacesApp.getInstance() != null && SpacesApp.getInstance().isForeground()) {
            return;
        }

        Intent i = new Intent(SpacesApp.getInstance(), GCMService.class);
        i.putExtras(intent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            SpacesApp.getInstance().startForegroundService(i);
        } else {
            SpacesApp.getInstance().startService(i);
        }
    }
}
