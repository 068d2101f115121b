/*
 * Handles one push payload per start: it parses the JSON from the text extra, runs the matching
 * command and then stops itself.
 */
package com.mt.app.spaces;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import org.json.JSONObject;

public class GCMService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            JSONObject data = new JSONObject(intent.getStringExtra("text"));

            // A positive notification_type selects a notification command. A missing or
            // non-positive one falls back to the required act field; getInt throws if it is
            // absent, and that error is only logged.
            Integer notificationType = data.optInt("notification_type", 0);
            if (notificationType > 0) {
                Commands.INSTANCE.processNotify(notificationType).execute();
            } else {
                Integer act = data.getInt("act");
                Commands.INSTANCE.processGCM(act).execute(data);
            }

        } catch (Exception e) {
            Log.e("ERROR",e.toString());
        }
        // One payload a start: the service stops once it is handled.
        stopSelf(startId);

        return super.onStartCommand(intent, flags, startId);

    }
}
