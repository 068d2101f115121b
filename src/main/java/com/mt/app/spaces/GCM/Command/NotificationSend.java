/*
 * Shows the pushed "text" directly as a notification with a fixed ticker and title, using "act" as
 * its id.
 */
package com.mt.app.spaces.GCM.Command;

import com.mt.app.spaces.GCM.CommandInterface;
import com.mt.app.spaces.SpacesApp;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationSend implements CommandInterface {
    @Override
    public void execute(JSONObject jsonMessage) throws JSONException {
        String message = jsonMessage.getString("text");
        String ticker = "Новое событие";
        Integer act = jsonMessage.getInt("act");

        // A null tag and id act let a later push with the same act replace this notification; with
        // no redirect URL, tapping it opens the main activity without a "url" extra.
        com.mt.app.spaces.Notification.Object notificationSend = new com.mt.app.spaces.Notification.Object(SpacesApp.INSTANCE.context, null, act, ticker, message, ticker, null);
        notificationSend.send();
    }
}
