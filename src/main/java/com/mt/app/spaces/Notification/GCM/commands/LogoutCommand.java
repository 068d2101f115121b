/*
 * Clears the stored account when the push data has an "others" or "all" key, whatever its value;
 * otherwise does nothing.
 */
package com.mt.app.spaces.Notification.GCM.commands;

import com.mt.app.spaces.SpacesApp;
import com.mt.app.spaces.Notification.GCM.GCMCommandInterface;

import org.json.JSONException;
import org.json.JSONObject;

public class LogoutCommand implements GCMCommandInterface {


    @Override
    public void execute(JSONObject data) throws JSONException {
        if (data.has("others") || data.has("all"))
            SpacesApp.getInstance().clearAccount();
    }
}
