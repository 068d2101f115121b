/*
 * Reacts to a counter push by fetching the widget of one journal record, showing it as a
 * notification, and storing the new top counter. Nothing happens unless 'recordsIds' is present
 * with exactly one entry. The request runs through ApiQuery callbacks, and setTopCount is called
 * right after execute returns rather than inside the success callback. The success callback looks
 * up the widget by record id and sends a NotificationObject tagged with the event id and pointing
 * to the widget's link.
 */
package com.mt.app.spaces.Notification.GCM.commands;

import android.util.Log;

import com.loopj.android.http.RequestParams;
import com.mt.app.spaces.Api.ApiQuery;
import com.mt.app.spaces.Notification.GCM.GCMCommandInterface;
import com.mt.app.spaces.Notification.NotificationObject;
import com.mt.app.spaces.SpacesApp;
import com.mt.app.spaces.Text.TextObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopCounterUpdateCommand implements GCMCommandInterface {

    @Override
    public void execute(final JSONObject obj) throws JSONException {

        // 'act' is read before the checks, so a payload without it throws even when no record
        // would be handled.
        final Integer act = obj.getInt("act");
        if (obj.has("recordsIds")) {
            final JSONArray recordsIds = obj.getJSONArray("recordsIds");
            // Zero or several ids skip both the request and the counter update.
            if (recordsIds.length() == 1) {
                RequestParams params = new RequestParams();
                params.put("method", "getRecordsWidgetsByIds");
                params.put("RiDs", recordsIds.getInt(0));
                params.put("Fromapp", 1);
                ApiQuery
                        .post(ApiQuery.getAction("neoapi/journal"), params)
                        .onSuccess(new ApiQuery.ApiResponseHandler() {
                            @Override
                            public void handle(int code, JSONObject json) {
                                try {
                                    JSONObject data = json.getJSONObject("widgets");
                                    // Widgets are keyed by record id as a string; if the response
                                    // lacks that key, no notification is sent.
                                    if (data.has(recordsIds.getString(0))) {
                                        JSONObject message = data.getJSONObject(recordsIds.getString(0));
                                        String title_n = message.optString("name", "");
                                        String title2 = new TextObject(title_n).prepare();
                                        String title_n2 = message.getString("message");
                                        String title = new TextObject(title_n2).prepare();
                                        int event_id = message.getInt("event_id");
                                        String messageTxt = message.getString("header");
                                        // The header becomes the title and the body joins the
                                        // prepared message and name with a space, so 'Hi' and
                                        // 'Ann' give 'Hi Ann'; the prepared message alone is
                                        // passed as the third text.
                                        new NotificationObject(
                                                SpacesApp.getInstance().context,
                                                Integer.toString(event_id),
                                                act, messageTxt,
                                                title + " " + title2,
                                                title,
                                                message.getString("link")
                                        ).send();
                                    }
                                } catch (JSONException e) {
                                    Log.e("JSON", e.toString());
                                }
                            }
                        })
                        .onFailure(new ApiQuery.ApiResponseHandler() {
                            @Override
                            public void handle(int code, JSONObject json) {
                                Log.e("JSON", "Api Query die " + Integer.toString(code));
                            }
                        })
                        .execute();
                // 'type' and 'cnt' are read here, so if either key is missing this throws after
                // the request has already been started.
                SpacesApp.getInstance().setTopCount(obj.getInt("type"), obj.getInt("cnt"));
            }
        }

    }

}
