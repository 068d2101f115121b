/*
 * Turns a pushed new-message event into a system notification that shows a preview of that
 * message. The push payload holds a JSON string under "data", which itself nests a JSON string
 * under "contact". The contact id and the message id from it are posted to the mail API, and the
 * asynchronous success handler builds the notification from the returned preview. Nothing happens
 * when an id is missing or the contact is flagged as spam.
 */
package com.mt.app.spaces.GCM.Command;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;

import com.loopj.android.http.RequestParams;
import com.mt.app.spaces.ApiQuery;
import com.mt.app.spaces.Const;
import com.mt.app.spaces.GCM.CommandInterface;
import com.mt.app.spaces.SpacesApp;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageReceive implements CommandInterface {

    public void execute(final JSONObject jsonMessage) throws JSONException {
        // Both "data" and the nested "contact" arrive as JSON text, so each is parsed again; a
        // missing key or bad text throws JSONException to the caller.
        final JSONObject contactData = new JSONObject(jsonMessage.getString("data"));
        Integer act = jsonMessage.getInt("act");

        // Despite the names, messageData holds the contact and contactData holds the outer data
        // object, whose "nid" is the message id.
        final JSONObject messageData = new JSONObject(contactData.getString("contact"));
        // A missing "spam" key counts as 0, so only an explicit non-zero value suppresses the
        // request.
        if (messageData.has("nid") && contactData.has("nid") && messageData.optInt("spam", 0) == 0) {
            RequestParams params = new RequestParams();
            params.put("method", "getMessagesByIds");
            params.put("Contact", messageData.getInt("nid"));
            params.put("MeSsages", contactData.getInt("nid"));
            params.put("Fromapp", 1);
            ApiQuery.post(ApiQuery.getAction("neoapi/mail"), params)
                    .onSuccess(new ApiQuery.ApiResponseHandler() {
                        public void handle(int status, JSONObject jsonVars) {
                            try {
                                JSONObject previews = new JSONObject(jsonVars.getString("messages_preview"));
                                // Previews are keyed by the message id as a string.
                                JSONObject data = previews.getJSONObject(contactData.getString("nid"));
                                // This shadows the outer contactData with the contact taken from
                                // the preview, which also supplies the URL's Contact id.
                                JSONObject contactData = new JSONObject(data.getString("contact"));
                                String contactName = contactData.getString("name");
                                String message = "Вложение";
                                // With "only_attaches" present the fixed placeholder text is kept;
                                // otherwise the text is used, or an empty string if it is absent.
                                if (!data.has("only_attaches")) {
                                    message = data.optString("text", "");
                                }
                                message = new com.mt.app.spaces.Text.Object(message).prepare();
                                Spannable spanMessage = new SpannableString(message);
                                if (data.has("only_attaches")) {
                                    // Because the span starts at length minus length, which is 0,
                                    // the underline covers the whole text.
                                    spanMessage.setSpan(new UnderlineSpan(), spanMessage.length() - message.length(), spanMessage.length(),
                                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                }
                                String url = Const.UrlPrefix("mail") + "message_list/?Contact=" + contactData.getString("nid");

                                // The tag is null and the id is act, so a later notification with
                                // the same act replaces this one.
                                new com.mt.app.spaces.Notification.Object(SpacesApp.INSTANCE.context, null, act, contactName, spanMessage, "Новое сообщение от " + contactName, url).send();
                            } catch (JSONException ex) {
                                // Any missing field ends the handler here with a log entry and no
                                // notification.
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
