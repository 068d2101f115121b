/*
 * Handles a pushed mail event by fetching the message preview from the mail API and showing a
 * notification for it. execute parses the nested 'data' and 'contact' JSON strings. It posts a
 * getMessagesByIds request only when both carry an 'nid' and the contact has no spam flag. The
 * success callback builds the title and body through TextObject, underlines the body when only
 * attachments were sent, and sends a NotificationObject carrying the push's 'act' value that links
 * to the contact's message list. Failed requests are only logged.
 */
package com.mt.app.spaces.Notification.GCM.commands;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.util.Log;

import com.loopj.android.http.RequestParams;
import com.mt.app.spaces.Api.ApiQuery;
import com.mt.app.spaces.Const;
import com.mt.app.spaces.Notification.GCM.GCMCommandInterface;
import com.mt.app.spaces.Notification.NotificationObject;
import com.mt.app.spaces.R;
import com.mt.app.spaces.SpacesApp;
import com.mt.app.spaces.Text.TextObject;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageReceiveCommand implements GCMCommandInterface {

    @Override
    public void execute(final JSONObject obj) throws JSONException {

        // 'data' and 'contact' arrive as JSON-encoded strings rather than nested objects, so each
        // is parsed again; a missing key throws JSONException to the caller before any request is
        // made.
        final JSONObject messageData = new JSONObject(obj.getString("data"));
        final Integer act = obj.getInt("act");
        final JSONObject contact = new JSONObject(messageData.getString("contact"));
        // A missing 'spam' counts as 0, so only contacts with a nonzero spam flag are skipped;
        // without both ids no request is sent and nothing is shown.
        if (contact.has("nid") && messageData.has("nid") && contact.optInt("spam", 0) == 0) {
            RequestParams params = new RequestParams();
            params.put("method", "getMessagesByIds");
            params.put("Contact", contact.getInt("nid"));
            params.put("MeSsages", messageData.getInt("nid"));
            params.put("Fromapp", 1);
            ApiQuery
                    .post(ApiQuery.getAction("neoapi/mail"), params)
                    .onSuccess(new ApiQuery.ApiResponseHandler() {
                        @Override
                        public void handle(int code, JSONObject json) {
                            try {
                                JSONObject messageData2 = new JSONObject(json.getString("messages_preview"));
                                // The preview map is keyed by the message id as a string, which is
                                // why 'nid' is read with getString here.
                                JSONObject previewData = messageData2.getJSONObject(messageData.getString("nid"));
                                // This contact shadows the outer one and comes from the API
                                // response; its 'nid' builds the link below.
                                JSONObject contact = new JSONObject(previewData.getString("contact"));
                                String title = new TextObject(contact.getString("name")).prepare();
                                String message_str = "";
                                if (previewData.has("only_attaches")) {
                                    message_str = SpacesApp.getInstance().getString(R.string.attachment);
                                } else {
                                    message_str = previewData.optString("text", "");
                                }
                                String messageText = new TextObject(message_str).prepare();
                                Spannable message = new SpannableString(messageText);
                                if (previewData.has("only_attaches")) {
                                    // Because message wraps messageText unchanged, the start
                                    // offset works out to 0, so the underline covers the whole
                                    // attachment label.
                                    message.setSpan(
                                            new UnderlineSpan(),
                                            message.length() - messageText.length(),
                                            message.length(),
                                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                                    );
                                }
                                String url = Const.UrlPrefix("mail") + "message_list/?Contact=" + contact.getString("nid");
                                new NotificationObject(
                                        SpacesApp.getInstance().context,
                                        null,
                                        act,
                                        title,
                                        message,
                                        "Новое сообщение от " + title,
                                        url
                                ).send();
                            } catch (JSONException e) {
                                // A malformed response drops the notification, leaving only this
                                // log entry.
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
        }

    }

}
