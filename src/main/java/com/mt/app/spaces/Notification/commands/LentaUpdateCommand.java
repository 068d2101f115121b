/*
 * Fetches one popular feed object from the lenta API and turns it into a big-text notification,
 * optionally with a downloaded picture. execute posts the request with an 'x-proxy' header. The
 * success callback builds a bold header and a plain body from the first object, stores the
 * notification in a field, and either sends it at once or hands the image URL to PreviewLoad.
 * PreviewLoad downloads the bitmap in doInBackground and sends the stored notification from
 * onPostExecute, so the field is the state the two steps share.
 */
package com.mt.app.spaces.Notification.commands;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.Log;

import com.loopj.android.http.RequestParams;
import com.mt.app.spaces.Api.ApiQuery;
import com.mt.app.spaces.Notification.NotificationObject;
import com.mt.app.spaces.SpacesApp;
import com.mt.app.spaces.Text.TextObject;
import com.mt.app.spaces.base.Command;
import com.mt.app.spaces.classes.Picture;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LentaUpdateCommand extends Command {

    /**
     * Holds the most recently built notification; PreviewLoad sends whatever this holds when its
     * download ends.
     */
    private NotificationObject notificationObject;

    @Override
    public void execute() {
        RequestParams params = new RequestParams();
        params.put("method", "getObjectForNotification");
        params.put("Cnt", 1);
        params.put("Beacon", 1);
        params.put("Fromapp", 1);
        ApiQuery
                .post(ApiQuery.getAction("neoapi/lenta"), params)
                .onSuccess(new ApiQuery.ApiResponseHandler() {
                    @Override
                    public void handle(int code, JSONObject json) {
                        Integer responseCode;
                        try {
                            // Only a response code of 0 is handled; any other code ends the
                            // callback without a notification or a log entry.
                            responseCode = json.getInt("code");
                            if (responseCode == 0) {
                                // 'objects' arrives as a JSON-encoded string and is parsed again;
                                // only the first item is used even if more come back.
                                JSONArray items = new JSONArray(json.getString("objects"));
                                if (items.length() > 0) {
                                    JSONObject item = items.getJSONObject(0);
                                    String messageHeader = item.optString("header");
                                    String messageText = item.optString("body");
                                    String image = item.optString("image");
                                    // optString yields an empty string for missing keys, so an
                                    // item with neither header nor body produces no notification.
                                    if (!messageHeader.equals("") || !messageText.equals("")) {
                                        Spannable header = new SpannableString("");
                                        Spannable body = new SpannableString("");
                                        if (!messageHeader.equals("")) {
                                            header = new SpannableString(new TextObject(messageHeader).prepare());
                                            // The span covers the whole prepared header, e.g. a
                                            // 12-character header is bold over offsets 0 to 12.
                                            header.setSpan(new StyleSpan(Typeface.BOLD), 0, header.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        }
                                        if (!messageText.equals("")) {
                                            body = new SpannableString(new TextObject(messageText).prepare());
                                        }
                                        // The fixed 1000 stands where the push commands pass
                                        // 'act'; the concatenation puts a newline between header
                                        // and body even when one of them is empty.
                                        notificationObject = new NotificationObject(
                                                SpacesApp.getInstance().context,
                                                null,
                                                1000,
                                                "Популярное в вашей ленте",
                                                TextUtils.concat(header, "\n", body),
                                                "Популярное в вашей ленте",
                                                json.getString("url")
                                        ).setIsBigText();
                                        // With an image, sending waits until the download
                                        // finishes; with none, the notification goes out at once.
                                        if (!image.equals("")) {
                                            new PreviewLoad().execute(image);
                                        } else {
                                            notificationObject.send();
                                        }
                                    }
                                }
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
                .addHeader("x-proxy", "spaces")
                .execute();
    }

    private class PreviewLoad extends AsyncTask<String, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(String... urls) {
            return Picture.getBitmapFromURL(urls[0]);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            // The bitmap is attached before send so that the picture appears in the same
            // notification.
            notificationObject.setBigIcon(result);
            notificationObject.send();
        }

    }

}
