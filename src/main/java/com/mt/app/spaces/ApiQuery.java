/*
 * Builds and sends POST requests to the site's API and hands the JSON reply to callbacks. A caller
 * gets an instance from post, chains addHeader, onSuccess, onFailure and onProgress, then calls
 * execute. execute attaches the WebView cookie for the domain, the user agent and the extra
 * headers. On API level 9 and above the request goes through the shared asynchronous client; below
 * that it runs synchronously over HttpURLConnection on the calling thread. Any exception inside
 * execute is logged and swallowed, and no callback runs.
 */
package com.mt.app.spaces;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.webkit.CookieManager;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONObject;

public class ApiQuery {
    ApiResponseHandler successHandler;
    ApiResponseHandler failHandler;
    ApiProgressHandler progressHandler;
    Context context;

    RequestHandle rHandle;

    /**
     * Shared by every query: headers and the user agent set on it in execute stay on it for later
     * requests until the same key is set again.
     */
    public static AsyncHttpClient client = new AsyncHttpClient();
    private String action;
    private String ua;
    private RequestParams params;
    /**
     * Extra headers for this query only, copied onto the request in execute; a repeated key keeps
     * its last value.
     */
    Map<String,String> headers = new HashMap<String,String>();

    public void setUserAgent(String ua){
        this.ua = ua;
    }


    public static class API_ACTION {
        public static final String AUTH = "api/auth";
        public static final String LENTA = "neoapi/lenta";
        public static final String MAIL = "neoapi/mail";
        public static final String JOURNAL = "neoapi/journal";
        public static final String COMMON = "neoapi/common";
    }

    /**
     * Codes carried in the act field of push payloads; Commands maps each one to its handler.
     */
    public static class API_ACT {
        public static final Integer MAIL_MESSAGE_RECEIVE = 1;
        public static final Integer NOTIFICATION_SEND = 20;
        public static final Integer TOP_COUNTER_UPDATE = 21;
    }

    public static class API_METHOD {
        public static class AUTH{
            public static final String LOGOUT = "logout";
            public static final String GCM_ADD = "addGCMKey";
            public static final String GCM_REMOVE = "removeGCMKey";
        }
        public static class LENTA{
            public static final String OBJECT_FOR_NOTIFICATION = "getObjectForNotification";
        }

        public static class COMMON {
            public static final String ANDROID_NOTIFICATION_GO = "androidNotificationGo";
        }

        public static class JOURNAL {
            public static final String RECORDS_BY_IDS = "getRecordsWidgetsByIds";
        }

        public static class MAIL {
            public static final String MESSAGES_BY_IDS = "getMessagesByIds";
        }
    }

    public interface ApiResponseHandler {
        void handle(int statusCode, JSONObject result);
    }

    public interface ApiProgressHandler {
        void handle(long bytesWritten, long totalSize);
    }

    /**
     * Joins the domain, the action path and a trailing slash, so AUTH gives the domain followed by
     * api/auth/.
     */
    public static String getAction(String action) {
        return Const.getDomain() + action + "/";
    }

    /**
     * The action is used unchanged as the request URL, so it must already be absolute, such as a
     * value from getAction. The user agent is read from the app singleton, which must exist first.
     */
    public static ApiQuery post(String action, RequestParams params) {
        ApiQuery postQuery = new ApiQuery();
        postQuery.params = params;
        postQuery.action = action;
        postQuery.setUserAgent(SpacesApp.INSTANCE.userAgent);
        return postQuery;
    }

    public ApiQuery addHeader(String key,String value)
    {
         headers.put(key,value);
        return this;
    }

    public void execute() {
        try {
            CookieManager cookieManager = CookieManager.getInstance();
            String cookies = cookieManager.getCookie(Const.getDomain());

            if (Build.VERSION.SDK_INT > 8) {
                client.addHeader("Cookie", cookies);
                if (ua != null) {
                    client.setUserAgent(ua);
                }

                for(String key:headers.keySet())
                {
                    client.addHeader(key,headers.get(key));
                }

                // A null context falls back to the app's context. The callbacks read the handler
                // fields when they fire, and a null handler simply drops that event.
                rHandle =  client.post(context == null ? SpacesApp.INSTANCE.context : context, action, params, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        if (successHandler != null) successHandler.handle(statusCode, response);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        if (failHandler != null) failHandler.handle(statusCode, errorResponse);
                    }

                    @Override
                    public void onProgress(long bytesWritten, long totalSize) {
                        if (progressHandler != null) progressHandler.handle(bytesWritten, totalSize);
                    }
                });
            } else {
                // On this path the request blocks the calling thread and no RequestHandle is
                // stored, so getHandle stays null for this query.
                URL actionURL = new URL(action);
                HttpURLConnection connection = (HttpURLConnection) actionURL.openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Cookie", cookies);

                for(String key:headers.keySet())
                {
                    connection.setRequestProperty(key,headers.get(key));
                }

                connection.setDoOutput(true);
                connection.setDoInput(true);
                if (ua != null) {
                    connection.setRequestProperty("User-Agent", ua);
                }

                String stringParams = params.toString();
                connection.setRequestProperty("Content-Length", "" +
                        Integer.toString(stringParams.getBytes().length));
                OutputStream os = null;
                InputStream is = null;
                try {
                    os = connection.getOutputStream();
                    byte[] data = stringParams.getBytes("UTF-8");
                    os.write(data);

                    connection.connect();

                    // Statuses of 400 and above deliver their body through the error stream
                    int responseCode = connection.getResponseCode();
                    is = responseCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
                    // "\\A" as delimiter reads the whole stream as a single token
                    Scanner s = is == null ? null : new Scanner(is).useDelimiter("\\A");
                    String response = s != null && s.hasNext() ? s.next() : "";

                    // Only status 200 counts as success; any other status, including other 2xx
                    // codes, goes to the fail handler. An empty or non-JSON body makes the
                    // JSONObject constructor throw, so neither handler runs and the error is only
                    // logged.
                    if (connection.getResponseCode() == 200) {
                        if (successHandler != null)
                            successHandler.handle(connection.getResponseCode(), new JSONObject(response));
                    } else {
                        if (failHandler != null)
                            failHandler.handle(connection.getResponseCode(), new JSONObject(response));

                    }
                } finally {
                    closeQuietly(os);
                    closeQuietly(is);
                    connection.disconnect();
                }
            }
        } catch (Exception e) {
            Log.e("ERROR",e.toString());
        }

    }

    /**
     * Closes a stream if present and ignores close errors, so one failed close does not skip the
     * next close or the disconnect.
     */
    private static void closeQuietly(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Handlers are only stored here; on the synchronous path they must be set before execute, or
     * they are not called.
     */
    public ApiQuery onSuccess(ApiResponseHandler handler) {
        successHandler = handler;
        return this;
    }

    public ApiQuery onFailure(ApiResponseHandler handler) {
        failHandler = handler;
        return this;
    }

    public ApiQuery onProgress(ApiProgressHandler handler) {
        progressHandler = handler;
        return this;
    }

    /**
     * Set only on the asynchronous path; it can be used to cancel the pending request.
     */
    public RequestHandle getHandle(){
        return rHandle;
    }
}
