/*
 * Runs when a push command arrives and asks the lenta API for one object to show as a
 * notification. The handler builds the notification text from the object's header, shown in bold,
 * and its body, and uses the reply's url. If the object has an image, the PreviewLoad task
 * downloads it off the main thread and attaches it before sending; otherwise the notification is
 * sent at once. The field no carries the built notification from the success handler to the task,
 * so it must be assigned before the task starts.
 */
package com.mt.app.spaces.notification.GCM.commands;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.Log;

import com.mt.app.spaces.SpacesApp;
import com.mt.app.spaces.classes.Picture;
import com.mt.app.spaces.classes.api.ApiParams;
import com.mt.app.spaces.classes.api.ApiQuery;
import com.mt.app.spaces.classes.text.TextObject;
import com.mt.app.spaces.notification.GCM.GCMCommandInterface;
import com.mt.app.spaces.notification.NotificationObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LentaPopularCommand implements GCMCommandInterface {

    /**
     * Assigned in the success handler just before PreviewLoad starts; PreviewLoad then reads it to
     * attach the icon and send.
     */
    private NotificationObject no;

    @Override
    public void execute(JSONObject data) throws JSONException {
        ApiParams params = new ApiParams();
        params.put("method", "getObjectForNotification");
        params.put("Cnt", 1);
        params.put("Beacon", 1);
        params.put("Fromapp", 1);

        // The request is asynchronous, so execute() returns before either handler runs.
        ApiQuery.post(ApiQuery.getAction("neoapi/lenta"), params)
                .onSuccess(new ApiQuery.ApiResponseHandler() {
                    public void handle(int responseCode, JSONObject response) {
                        try {
                            // Only code 0 proceeds; any other code ends without a notification or
                            // a log line.
                            if (Integer.valueOf(response.getInt("code")) == 0) {
                                // The array is parsed again from the string form of "objects".
                                JSONArray objects = new JSONArray(response.getString("objects"));

                                int l = objects.length();
                                if (l > 0) {
                                    // Only the first object is used, even if more come back.
                                    JSONObject first = objects.getJSONObject(0);

                                    // optString yields an empty string for a missing key, so
                                    // absent fields count as empty below.
                                    String header = first.optString("header");
                                    String body = first.optString("body");
                                    String image_preview = first.optString("image");
                                    {
                                        // If both header and body are empty, no notification is
                                        // built.
                                        if (!header.equals("") || !body.equals("")) {
                                            // Both start empty so the concat below still works
                                            // when one part is missing, e.g. a header of "Hi" with
                                            // no body gives "Hi\n".
                                            Spannable spannedHeader = new SpannableString("");
                                            Spannable spannedBody = new SpannableString("");

                                            if (!header.equals("")) {
                                                spannedHeader = new SpannableString((new TextObject(header)).prepare());
                                                // The bold span covers the whole prepared header.
                                                spannedHeader.setSpan(new StyleSpan(Typeface.BOLD), 0, spannedHeader.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                            }

                                            if (!body.equals(""))
                                                spannedBody = new SpannableString((new TextObject(body)).prepare());

                                            // The url comes from the top-level reply, not from the
                                            // object.
                                            no = new NotificationObject(SpacesApp.getInstance().getApplicationContext(), null, 1000, "Популярное в вашей ленте", TextUtils.concat(spannedHeader, "\n", spannedBody), "Популярное в вашей ленте", response.getString("url"))
                                                    .setIsBigText();
                                            // With an image, sending is deferred to
                                            // PreviewLoad.onPostExecute.
                                            if (!image_preview.equals(""))
                                                new PreviewLoad().execute(image_preview);
                                            else
                                                no.send();

                                        }
                                    }
                                }
                            }

                        } catch (JSONException jsex) {
                            Log.e("JSON", jsex.toString());
                        }
                    }
                })
                .onFailure(new ApiQuery.ApiResponseHandler() {
                    public void handle(int responseCode, JSONObject response) {
                        Log.e("JSON", "Api Query die " + Integer.toString(responseCode));
                    }
                })
                .execute();
    }

    /**
     * doInBackground runs on a worker thread and onPostExecute on the main thread, so sending
     * happens after the download finishes.
     */
    private class PreviewLoad extends AsyncTask<String, Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(String... url) {
            // Only the first URL argument is read.
            Bitmap bitmap = Picture.getBitmapFromURL(url[0]);
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            no.setBigIcon(bitmap);
            no.send();
        }
    }
}
