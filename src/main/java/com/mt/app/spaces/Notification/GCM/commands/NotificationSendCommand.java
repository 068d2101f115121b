/*
 * Shows a generic 'new event' notification straight from the push payload with no API call,
 * passing 'text' and 'act' on with no tag and no link.
 */
package com.mt.app.spaces.Notification.GCM.commands;

import com.mt.app.spaces.Notification.GCM.GCMCommandInterface;
import com.mt.app.spaces.Notification.NotificationObject;
import com.mt.app.spaces.SpacesApp;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationSendCommand implements GCMCommandInterface {

    @Override
    public void execute(final JSONObject obj) throws JSONException {

        // Either key missing throws JSONException before anything is shown.
        String text = obj.getString("text");
        Integer act = obj.getInt("act");
        new NotificationObject(SpacesApp.getInstance().context, null, act, "Новое событие", text, "Новое событие", null).send();

    }

}
