/*
 * Asks the feed API for one notification-ready object and shows it as an expanded-text
 * notification with a bold header above the body. When the object names an image, the notification
 * is held in a field while a background task downloads the picture, and the task sends it once the
 * bitmap is set as the large icon. Without an image it is sent at once from the response handler.
 * Objects whose header and body are both empty produce nothing.
 */
package com.mt.app.spaces.Notification.Command;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.Log;

import com.loopj.android.http.RequestParams;
import com.mt.app.spaces.ApiQuery;
import com.mt.app.spaces.Command;
import com.mt.app.spaces.Helpers.Picture;
import com.mt.app.spaces.SpacesApp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LentaUpdate extends Command {

    /**
     * Written by the success handler just before PreviewLoad starts, and read by PreviewLoad after
     * the download; it must be set before the task runs.
     */
    private com.mt.app.spaces.Notification.Object notificationObject;

    public void execute() {
        RequestParams params = new RequestParams();
        params.put("method", "getObjectForNotification");
        // Cnt is 1, and only the first element of "objects" is used below.
        params.put("Cnt", 1);
        params.put("Beacon", 1);
        params.put("Fromapp", 1);
        String apiUrl = ApiQuery.getAction("neoapi/lenta");
        ApiQuery.post(apiUrl, params)
                .onSuccess(new ApiQuery.ApiResponseHandler() {
                    public void handle(int status, JSONObject jsonVars) {
                        try {
                            Log.e("ERRORAERRORAERRORA", jsonVars.toString());
                            Integer code = jsonVars.getInt("code");
                            // Any non-zero code drops the response without notifying.
                            if (code == 0) {
                                JSONArray objects = new JSONArray(jsonVars.getString("objects"));
                                if (objects.length() > 0) {
                                    JSONObject data = objects.getJSONObject(0);
                                    String header = data.optString("header");
                                    String body = data.optString("body");
                                    String image = data.optString("image");
                                    // The notification is skipped only when both parts are empty;
                                    // either one alone is enough.
                                    if (!(header.equals("") && body.equals(""))) {
                                        Spannable sHeader = new SpannableString("");
                                        Spannable sBody = new SpannableString("");
                                        if (!header.equals("")) {
                                            sHeader = new SpannableString(new com.mt.app.spaces.Text.Object(header).prepare());
                                            // Bold covers the whole prepared header from index 0
                                            // to its length.
                                            sHeader.setSpan(new StyleSpan(Typeface.BOLD), 0, sHeader.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        }
                                        if (!body.equals("")) {
                                            sBody = new SpannableString(new com.mt.app.spaces.Text.Object(body).prepare());
                                        }
                                        // The text is header, newline, body, so an empty part
                                        // leaves a lone line break; header "A" with empty body
                                        // gives "A\n". The fixed id 1000 with a null tag makes
                                        // each feed notification replace the previous one.
                                        notificationObject = new com.mt.app.spaces.Notification.Object(SpacesApp.INSTANCE.context, null, 1000, "Популярное в вашей ленте", TextUtils.concat(sHeader, "\n", sBody), "Популярное в вашей ленте", jsonVars.getString("url")).setIsBigText();
                                        if (!image.equals("")) {
                                            // An AsyncTask runs only once, so a fresh instance is
                                            // created for each image.
                                            PreviewLoad previewLoad = new PreviewLoad();
                                            previewLoad.execute(image);
                                        } else {
                                            notificationObject.send();
                                        }
                                    }
                                }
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

    private class PreviewLoad extends AsyncTask<String, Void, Bitmap> {

        protected Bitmap doInBackground(String... strings) {
            // Runs off the main thread, so the network download does not block the UI.
            return Picture.getBitmapFromURL(strings[0]);
        }

        protected void onPostExecute(Bitmap bm) {
            super.onPostExecute(bm);
            // If the download yields null, send() leaves out the large icon, since it sets the
            // icon only when non-null.
            notificationObject.setBigIcon(bm);
            notificationObject.send();
        }
    }
}
