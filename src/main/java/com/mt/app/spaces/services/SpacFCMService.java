/*
 * Handles Firebase Cloud Messaging callbacks. A new token is saved in private preferences under
 * "fcm" and sent to the backend when an account is signed in. Each data message with at least one
 * entry is copied into a Bundle and scheduled as a job that FCMJobService runs. getToken_2 reads
 * the saved token back, giving an empty string until one has been stored.
 */
package com.mt.app.spaces.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.mt.app.spaces.classes.AppAccountManager;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

public class SpacFCMService extends FirebaseMessagingService {
    private static final String TOKEN_SP = "fcm";

    @Override
    public void onNewToken(String s) {
        // The preferences file name and key must match those read in getToken_2, or the saved
        // token is never found.
        SharedPreferences p = getSharedPreferences("_", MODE_PRIVATE);
        p.edit().putString(TOKEN_SP, s).apply();

        if (AppAccountManager.getInstance().isAuth()) {
            AppAccountManager.registerGcmToBackend(this);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Messages with an empty data map schedule no job.
        if (remoteMessage.getData().size() > 0) {
            scheduleJob(remoteMessage.getData());
        }
    }

    /**
     * Copies every data entry into a string extra under the same key, so FCMJobService reads the
     * payload from these extras.
     */
    private void scheduleJob(Map<String,String> data) {
        Bundle extras = new Bundle();

        Iterator<Map.Entry<String, String>> iterator = data.entrySet().iterator();
        Map.Entry<String, String> entry;
        while (iterator.hasNext()) {
            entry = iterator.next();
            extras.putString(entry.getKey(), entry.getValue());
        }


        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(this.getApplicationContext()));
        // Each job gets a random tag, so no two messages share a tag.
        Job myJob = dispatcher.newJobBuilder()
                .setService(FCMJobService.class)
                .setExtras(extras)
                .setTag("FCMJob-" + UUID.randomUUID().toString())
                .build();
        dispatcher.schedule(myJob);
    }

    public static String getToken_2(Context context) {
        SharedPreferences p = context.getSharedPreferences("_", MODE_PRIVATE);
        return p.getString(TOKEN_SP, "");
    }
}
