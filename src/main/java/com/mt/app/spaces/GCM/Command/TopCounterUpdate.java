/*
 * Handles a pushed counter update by fetching the widget for one journal record and posting it as
 * a notification. Only payloads whose "recordsIds" array holds exactly one id start the request.
 * The asynchronous success handler looks up that id in the returned "widgets" and builds the
 * notification. Request failures and missing fields are only logged.
 */
package com.mt.app.spaces.GCM.Command;

import android.util.Log;

import com.loopj.android.http.RequestParams;
import com.mt.app.spaces.ApiQuery;
import com.mt.app.spaces.GCM.CommandInterface;
import com.mt.app.spaces.SpacesApp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopCounterUpdate implements CommandInterface {
    @Override
    public void execute(JSONObject jsonMessage) throws JSONException {
        Integer act = jsonMessage.getInt("act");
        // A missing array, an empty one, or one holding several ids all end here with no request
        // and no notification.
        if (jsonMessage.has("recordsIds")) {
            JSONArray recordsIds = jsonMessage.getJSONArray("recordsIds");
            if (recordsIds.length() == 1) {
                RequestParams params = new RequestParams();
                params.put("method", "getRecordsWidgetsByIds");
                params.put("RiDs", recordsIds.getInt(0));
                params.put("Fromapp", 1);
                ApiQuery.post(ApiQuery.getAction("neoapi/journal"), params)
                        .onSuccess(new ApiQuery.ApiResponseHandler() {
                            public void handle(int status, JSONObject jsonVars) {
                                try {
                                    JSONObject widgets = jsonVars.getJSONObject("widgets");
                                    // Widgets are keyed by the record id as a string; an unknown
                                    // id is skipped silently.
                                    if (widgets.has(recordsIds.getString(0))) {
                                        JSONObject data = widgets.getJSONObject(recordsIds.getString(0));

                                        String name = data.optString("name", "");
                                        name = new com.mt.app.spaces.Text.Object(name).prepare();
                                        // Unlike "name", "message" is required, so its absence
                                        // throws and is logged by the catch below.
                                        String title = data.getString("message");
                                        title = new com.mt.app.spaces.Text.Object(title).prepare();

                                        // The event id becomes the notification tag, so events
                                        // sharing the same act still show separately instead of
                                        // replacing one another.
                                        int nid = data.getInt("event_id");
                                        // The title argument is empty; the body is the message and
                                        // name joined by a space, and the ticker is the message
                                        // alone.
                                        new com.mt.app.spaces.Notification.Object(SpacesApp.INSTANCE.context, Integer.toString(nid), act, "", title + " " + name, title, data.getString("link")).send();
                                    }
                                } catch (JSONException ex) {
                                    Log.e("JSON", ex.toString());
                                }
                            }
                        })
                        .onFailure(new ApiQuery.ApiResponseHandler() {
                            public void handle(int status, JSONObject jsonVars) {
                                Log.e("JSON", "Api Query die " + Integer.toString(status));
                            }
                        })
                        .addHeader("x-proxy", "spaces")
                        .execute();
            }
        }
    }
}
