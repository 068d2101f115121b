/*
 * Contract for commands that act on the JSON data of a push payload.
 */
package com.mt.app.spaces.Notification.GCM;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * Интерфейс комманд
 */
public interface GCMCommandInterface {

    void execute(JSONObject data) throws JSONException;

}
